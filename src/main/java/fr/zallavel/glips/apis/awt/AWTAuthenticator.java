/*
 * Asks the user for a username and password in a modal AWT dialog and returns them as a
 * PasswordAuthentication, or null when the user presses Cancel. The constructors only store the
 * prefilled username and an optional parent frame. createGuiAndWaitUserReply builds the dialog and
 * then blocks until a button is pressed. Each button listener writes the shared canceled field and
 * then disposes the dialog, which releases the blocked call so it can read that field.
 */
package fr.zallavel.glips.apis.awt;

import fr.zallavel.glips.apis.security.GlipsAuthenticator;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.PasswordAuthentication;

/**
 * A Glips authenticator with awt based interface,
 */
public class AWTAuthenticator extends GlipsAuthenticator {

	/**
	 * the initial value for the username
	 */
	private String initialUsername = DEFAULT_USERNAME;

	/**
	 * the parent frame, may be null
	 */
	private Frame frame = null;

	/**
	 * whether the dialog was canceled
	 */
	private boolean canceled = false;

	/**
	 * the class constructor
	 */
	public AWTAuthenticator() {
	}

	/**
	 * @param initialUsername
	 * 		the initial value for the username
	 */
	public AWTAuthenticator(String initialUsername) {
		this.initialUsername = initialUsername;
	}

	/**
	 * @param frame
	 * 		the parent frame, may be null
	 */
	public AWTAuthenticator(Frame frame) {
		this.frame = frame;
	}

	/**
	 * @param initialUsername
	 * 		the initial value for the username
	 * @param frame
	 * 		the parent frame, may be null
	 */
	public AWTAuthenticator(Frame frame, String initialUsername) {
		this.initialUsername = initialUsername;
		this.frame = frame;
	}

	/**
	 * The dialog is modal, so dialog.setVisible(true) blocks until a listener calls dispose;
	 * canceled is read only after that.
	 */
	@Override
	protected PasswordAuthentication createGuiAndWaitUserReply() {
		// A missing parent is replaced by a new, never-shown Frame, which is kept in the field and
		// reused on later calls.
		if (frame == null) {
			frame = new Frame();
		}
		final Dialog dialog = new Dialog(frame, TITLE, true);
		final GridBagLayout layout = new GridBagLayout();
		final GridBagConstraints constraints = new GridBagConstraints();
		dialog.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
		dialog.setLayout(layout);

		Label label = new Label(new StringBuilder(MESSAGE_BEGIN).append(getRequestingPrompt()).append(MESSAGE_END)
				.toString());
		// The constraints object is reused for every component, so gridwidth is set again before
		// each add.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 0.0;
		// REMAINDER puts the prompt label alone on the first row.
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		layout.setConstraints(label, constraints);
		dialog.add(label);

		label = new Label(USERNAME);
		// RELATIVE places the label in the next-to-last cell, so it shares a row with the field
		// that follows it, which is added with REMAINDER.
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		layout.setConstraints(label, constraints);
		dialog.add(label);
		final TextField username = new TextField();
		username.setBackground(Color.lightGray);
		username.setText(initialUsername);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		layout.setConstraints(username, constraints);
		dialog.add(username);
		label = new Label(PASSWORD);
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		layout.setConstraints(label, constraints);
		dialog.add(label);
		final TextField password = new TextField();
		password.setEchoChar('*');
		password.setBackground(Color.lightGray);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		layout.setConstraints(password, constraints);
		dialog.add(password);
		Button button = new Button(OK);
		constraints.gridwidth = GridBagConstraints.RELATIVE;
		layout.setConstraints(button, constraints);
		dialog.add(button);
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The OK button must reset canceled, because the field keeps a Cancel choice from
				// an earlier prompt.
				canceled = false;
				dialog.dispose();
			}
		});
		button = new Button(CANCEL);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		layout.setConstraints(button, constraints);
		dialog.add(button);
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				canceled = true;
				dialog.dispose();
			}
		});
		dialog.pack();
		dialog.setVisible(true);
		if (canceled) {
			return null;
		} else {
			return new PasswordAuthentication(username.getText(), password.getText().toCharArray());
		}
	}

}
