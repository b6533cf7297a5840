/*
 * Builds an SWT login shell that asks for a username, a password and a cached-password checkbox,
 * pre-filled with the values given at construction, and blocks the caller in an event loop until
 * the shell is disposed. The OK listener copies the widget contents into the fields that the
 * getters return and clears canceled, while Cancel only disposes the shell. Call
 * createGuiAndWaitUserReply first; it runs the dialog directly on a UI thread, or through syncExec
 * from any other thread, so the getters reflect the user's answer once it returns.
 */
package fr.zallavel.glips.apis.swt;

import fr.zallavel.glips.apis.security.GlipsAuthenticator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AuthentificationDialog extends Dialog implements Runnable
{
	private Shell shell;
	private Text usernameField;
	private Text passwordField;
	private Button passwordCachedField;
	private boolean passwordCached;
	
	/**
	 * Starts true, so any disposal of the shell other than through OK reports a cancellation.
	 */
	private boolean canceled = true;
	
	private String username;
	private char[] password;
	
	private SWTAuthenticator authenticator;
	
	public AuthentificationDialog(Shell parent, SWTAuthenticator authenticator,String username, String password, 
								  boolean passwordCached)
	{
		super(parent, 133136);
		this.username = username;
		// A null password throws NullPointerException here, at construction, before any widget
		// exists.
		this.password = password.toCharArray();
		this.authenticator = authenticator;
		this.passwordCached = passwordCached;
	}
	
	public void run()
    {
		Shell parent = getParent();
		shell = new Shell(parent, SWT.BORDER | SWT.TITLE);
		
		shell.setText(GlipsAuthenticator.TITLE);
		GridLayout gl = new GridLayout(2, false);
		shell.setLayout(gl);
		
		Label label = new Label(shell, SWT.NONE);
		// The prompt comes back from the SWTAuthenticator passed in, which returns its requesting
		// prompt.
		label.setText(GlipsAuthenticator.MESSAGE_BEGIN + 
					  authenticator.getPrompt() + GlipsAuthenticator.MESSAGE_END);
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		label.setLayoutData(gd);
		
		label = new Label(shell, SWT.NONE);
		label.setText(GlipsAuthenticator.USERNAME);
		usernameField = new Text(shell, SWT.SINGLE | SWT.BORDER);
		usernameField.setText(username);
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		usernameField.setLayoutData(gd);
		
		label = new Label(shell, SWT.NONE);
		label.setText(GlipsAuthenticator.PASSWORD);
		passwordField = new Text(shell, SWT.PASSWORD | SWT.SINGLE | SWT.BORDER);
		passwordField.setText(new String(password));
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		passwordField.setLayoutData(gd);
		
		passwordCachedField = new Button(shell, 16418);
		passwordCachedField.setSelection(passwordCached);
		passwordCachedField.setText(GlipsAuthenticator.PASSWORD_CACHED);
		gd = new GridData();
		gd.horizontalSpan = 2;
		passwordCachedField.setLayoutData(gd);
		
		Button buttonOK = new Button(shell, SWT.PUSH);
		buttonOK.setText(GlipsAuthenticator.OK);
		buttonOK.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		
		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText(GlipsAuthenticator.CANCEL);
		
		buttonOK.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event) 
			{
				canceled = false;
				// The values are copied before dispose because a disposed Text can no longer be
				// read; the getters only ever see these copies.
				username = usernameField.getText();
				password = passwordField.getText().toCharArray();
				// The checkbox state is saved only on OK; on Cancel passwordCached keeps the value
				// given to the constructor.
				passwordCached = passwordCachedField.getSelection();
				shell.dispose();
			}
		});
		
		buttonCancel.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event) 
			{
				canceled = true;
				shell.dispose();
			}
		});
		
		shell.pack();
		
		shell.open();
		
		// readAndDispatch returns false when no event is pending, and sleep then waits for the
		// next one; the loop ends only once a button listener disposes the shell, which is what
		// makes run block.
		while (!shell.isDisposed()) 
		{
			if (!shell.getDisplay().readAndDispatch())
			      shell.getDisplay().sleep();
		}
    } //run()
	
	/**
     * Creates the gui
     */
    public void createGuiAndWaitUserReply()
    {
		// A non-null current display means this thread is a UI thread and can build widgets
		// directly; otherwise syncExec runs this on the default display's UI thread and waits for
		// it to return.
		if (Display.getCurrent() != null)
			run();
		else
			Display.getDefault().syncExec(this);
    } //public void createGuiAndWaitUserReply()
    
    public String getUsername()
    {
        return this.username;
    }
    
    public char[] getPassword()
    {
        return this.password;
    }
    
    public boolean isCanceled()
    {
    	return this.canceled;
    }
    
    public boolean isPasswordCached()
    {
    	return passwordCached;
    }
}
