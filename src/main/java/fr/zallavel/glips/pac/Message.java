/*
 * Shows an SWT message box without blocking the caller: the constructor starts a thread that runs
 * this object, which sets inside and reschedules itself on the display thread, where the second
 * run opens the box.
 */
package fr.zallavel.glips.pac;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("restriction")
public class Message implements Runnable {

	private String caption;
	private String message;
	private int icon;
	private boolean inside = false;
	
	public Message(String caption, String message, int icon) {
		this.caption = caption;
		this.message = message;
		this.icon = icon;

		new Thread(this).start();
	}

	@Override
	public void run() {
		if (inside) {
			MessageBox mb = new MessageBox(new Shell(), icon);
			mb.setText(caption);
			mb.setMessage(message);
			mb.open();
		} else {
			inside = true;
			Display.getDefault().asyncExec(this);
		}
	}
}
