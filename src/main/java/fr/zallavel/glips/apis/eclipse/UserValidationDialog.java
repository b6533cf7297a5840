package fr.zallavel.glips.apis.eclipse;

import fr.zallavel.glips.apis.security.GlipsAuthenticator;

import java.net.PasswordAuthentication;
import java.util.HashMap;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Ask for user name and password, to access data through the http API of a
 * Glips PLC
 * 
 */
public class UserValidationDialog extends Dialog {

	/**
	 * Ensure only one occurence can be invoked at a time
	 */
	private static Boolean inside=new Boolean(false);

	/**
	 * Guards the inside flag
	 */
	private static final Object insideLock = new Object();
	 
	protected Text usernameField;
	protected Text passwordField;
	protected EclipseAuthenticator authenticator;
	private Button passwordCachedField;
	/**
	 * The result of the dialog
	 */
	protected PasswordAuthentication userPasswordAuthentication = null;

	/**
	 * Remember here which user gave the data
	 * 
	 */
	private static HashMap<String, AuthenticatorReply> replyCache = new HashMap<String, AuthenticatorReply>();

	/**
	 * Builds the cache key from host, port and prompt of the authenticator
	 */
	private static String authenticatorString(
			EclipseAuthenticator authenticator) {
		// The key joins host, port and prompt with no separator, e.g. host "plc", port 80 and
		// prompt "P" give "plc80P".
		return authenticator.getHost() + authenticator.getPort()
				+ authenticator.getPrompt();
	}

	/**
	 * @return true if the user has to be asked for the data
	 */
	private static boolean askUser(EclipseAuthenticator authenticator) {
		boolean ask = true;
		// If what is asked by the authenticator is in the cache
		// we can use the cached data without asking the user
		AuthenticatorReply ar = replyCache.get(authenticatorString(authenticator));
		// On the first request for this key, the authenticator's own user name and password seed
		// the cache, and the new entry then decides whether to ask.
		if (ar == null) {
			// If there is no cache information
			// then first set Authenticator parameters
			ar = cacheReply(authenticator, new PasswordAuthentication(
					authenticator.getUsername(),authenticator. getPassword()
							.toCharArray()));
		}
		// When this is false, getPasswordAuthentication returns the cached credentials without
		// opening a dialog.
		ask = ar.askUser();
		return ask;
	}

	/**
	 * Stores the reply for this authenticator in the cache
	 */
	private static AuthenticatorReply cacheReply(
			EclipseAuthenticator authenticator,
			PasswordAuthentication authentication) {
		AuthenticatorReply ar = replyCache.get(authenticatorString(authenticator));
		if (ar == null) {
			ar = new AuthenticatorReply();
			replyCache.put(authenticatorString(authenticator), ar);
		}
		ar.setReply(authentication);
		return ar;
	}

	/**
	 * @return the cached reply for this authenticator, or null
	 */
	private static PasswordAuthentication getReply(
			EclipseAuthenticator authenticator) {
		PasswordAuthentication reply = null;
		AuthenticatorReply ar = replyCache.get(authenticatorString(authenticator));
		if (ar != null) {
			reply = ar.getReply();
		}
		return reply;
	}

	/**
	 * Asks the user for validation data. It uses authenticator information for
	 * default settings of the dialog. This call must be <i>synchronous</i>,
	 * which means, we may not return before the user has entered data
	 * 
	 * @param eclipseAuthenticator
	 *            The set of default values for username, host, port etc.
	 */
	public static PasswordAuthentication getPasswordAuthentication(final EclipseAuthenticator eclipseAuthenticator) {
		PasswordAuthentication result=null;
		try {
			boolean enter=false;
			// Polls in 100 ms steps until the flag is free, so only one call at a time asks the
			// user or reads the cache. On the UI thread pending events are dispatched while waiting.
			// An interrupt only leads to another try.
			while (!enter) {
				synchronized (insideLock) {
					if (inside== false) {
						inside =true;
						enter=true;
					}
				}
				if (!enter) {
					Display display = Display.getCurrent();
					if (display == null || !display.readAndDispatch()) try {Thread.sleep(100);}catch (InterruptedException e) {};
				}
			}
			if (askUser(eclipseAuthenticator)) {
				// Run the dialog in the UI thread
				class UIOperation implements Runnable {
					public PasswordAuthentication PasswordAuthentication;

					public void run() {
						PasswordAuthentication = askForPasswordAuthentication(eclipseAuthenticator);
					}
				}
				;
				UIOperation uio = new UIOperation();

				// On the UI thread the dialog runs in place. From any other thread, syncExec
				// blocks until the UI thread has run it, which keeps this call synchronous.
				if (Display.getCurrent() != null) {
					uio.run();
				} else {
					Display.getDefault().syncExec(uio);
				}
				result= uio.PasswordAuthentication;
				// After a cancel the result is null, and that null is passed to the cache as well.
				cacheReply(eclipseAuthenticator, result);
			} else {
				result = getReply(eclipseAuthenticator);
			}
			return result;
		} finally {
			synchronized (insideLock) {
				inside=false;
			}
		}
	}


	/**
	 * This is not the normal JFace call. We do not use the createAndOpen()
	 * call. So we ensure we stay in the same thread
	 * 
	 * @param eclipseAuthenticator
	 */
	protected static PasswordAuthentication askForPasswordAuthentication(EclipseAuthenticator eclipseAuthenticator) {
		PasswordAuthentication result;
		UserValidationDialog ui;
		ui = new UserValidationDialog(eclipseAuthenticator);
		// Returns only after the dialog is closed, because the constructor sets block-on-open.
		ui.open();
		// Null unless OK was pressed.
		result= ui.getPasswordAuthentication();
		return result;
	}

	/**
	 * Creates a dialog instance
	 * 
	 * @param authenticator
	 *            The set of default values for username, host, port etc.
	 */
	protected UserValidationDialog(EclipseAuthenticator authenticator) {
		// A new top-level Shell is the parent, so the dialog is not tied to any open window.
		super(new Shell());
		this.authenticator = authenticator;
		this.setBlockOnOpen(true);
	}

	/**
	 * Sets the title bar
	 * 
	 * @param newShell
	 *            the shell
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(GlipsAuthenticator.TITLE);
	}

	/**
	 * Default implementation of the JFace dialog framework, inits the control
	 * by calling <code>createDialogArea()</code>
	 * 
	 * @see org.eclipse.jface.window.Window#create()
	 */
	public void create() {
		super.create();
		// Must run after super.create(), which builds the fields. With a user name already known,
		// focus goes to the password and its text is selected, so typing replaces it.
		if (usernameField.getText().length() == 0) {
			usernameField.setFocus();
		} else {
			passwordField.selectAll();
			passwordField.setFocus();
		}
	}

	/**
	 * Default implementation of the JFace dialog framework, creates the control
	 * by calling <code>createUsernameFields()</code> and
	 * <code>createPasswordsFields()</code>
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		Composite main = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Each row has a label, a text field and an empty filler label. Full-width rows span all
		// three columns.
		layout.numColumns = 3;
		main.setLayout(layout);
		main.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(main, SWT.WRAP);
		String text = GlipsAuthenticator.MESSAGE_BEGIN
				+ authenticator.getPrompt()
				+ GlipsAuthenticator.MESSAGE_END;
		label.setText(text);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		label.setLayoutData(data);

		createUsernameFields(main);
		createPasswordFields(main);
		createPasswordCachedFields(main);

		return main;
	}

	/**
	 * Creates fields for caching password decission
	 */
	protected void createPasswordCachedFields(Composite parent) {
		passwordCachedField = new Button(parent, SWT.CHECK | SWT.LEFT | SWT.MULTI);
		passwordCachedField.setSelection(authenticator.isPasswordCached());
		passwordCachedField.setText(GlipsAuthenticator.PASSWORD_CACHED);
		GridData data = new GridData();
		data.horizontalSpan = 3;
		passwordCachedField.setLayoutData(data);
	}

	/**
	 * Creates fields for password
	 */
	protected void createPasswordFields(Composite parent) {
		new Label(parent, SWT.NONE).setText(GlipsAuthenticator.PASSWORD);
		passwordField = new Text(parent, SWT.PASSWORD | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = convertHorizontalDLUsToPixels(200);
		passwordField.setLayoutData(data);
		passwordField.setText(authenticator.getPassword());
		// Filler label for the third column.
		new Label(parent, SWT.NONE);
	}

	/**
	 * Creates fields for user name
	 */
	protected void createUsernameFields(Composite parent) {
		new Label(parent, SWT.NONE).setText(GlipsAuthenticator.USERNAME);
		usernameField = new Text(parent, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = convertHorizontalDLUsToPixels(200);
		usernameField.setLayoutData(data);
		usernameField.setText(authenticator.getUsername());
		new Label(parent, SWT.NONE);
	}

	/**
	 * Gets the user name and password as typed in by the user
	 * 
	 * @return The entered credentials, or null if the dialog was not confirmed
	 */
	public PasswordAuthentication getPasswordAuthentication() {
		return userPasswordAuthentication;
	}

	/**
	 * Remember what the user has entered Default implementation of the JFace
	 * dialog framework, calls super.okPressed()
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	protected void okPressed() {
		// The entries are also written back to the authenticator.
		authenticator.setUsername(usernameField.getText());
		authenticator.setPassword(passwordField.getText());
		authenticator.setPasswordCached(passwordCachedField.getSelection());
		// This must be set before super.okPressed(), which closes the dialog and disposes the text
		// fields.
		userPasswordAuthentication = new PasswordAuthentication(usernameField
				.getText(), passwordField.getText().toCharArray());
		super.okPressed();
	}

}
