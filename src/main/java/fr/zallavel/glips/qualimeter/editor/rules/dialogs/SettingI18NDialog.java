/*
 * Dialog that asks for the default language of a rules file and hands it back in lowercase. When
 * the dialog is built, the title area shows an informational prompt, a label sits above a single
 * text field, and the OK button starts disabled. Each edit of the field runs fieldChanged, which
 * turns OK on or off and shows or clears an error in the title area. When OK is pressed, the text
 * is lowercased and stored. getDefaultLanguage returns null if the dialog was cancelled or never
 * confirmed.
 */
package fr.zallavel.glips.qualimeter.editor.rules.dialogs;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SettingI18NDialog extends TitleAreaDialog {

	private static final String DIALOG_TITLE = "PLC Checker"; //$NON-NLS-1$

	private static final String DEFAULT_LANGUAGE_MESSAGE = "Please, set the default language of the rules file (e.g. fr for french, en for english)"; //$NON-NLS-1$
	private static final String DEFAULT_LANGUAGE_TITLE = "Set default language"; //$NON-NLS-1$

	private Text txtI18N;
	private String defaultLang;
	private Button okBtn;
	private Label lbtLang;

	/**
	 * 
	 * @param parentShell
	 *            the parent shell
	 */
	public SettingI18NDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Runs on every edit of the field. Empty text shows an error and disables OK. Any non-empty
	 * text, even a single space, enables OK and clears the error.
	 */
	private void fieldChanged() {
		String selectedLang = getSelectedLang();
		if ((selectedLang == null) || selectedLang.length() == 0) {
			updateStatus("The default language is required.");
			okBtn.setEnabled(false);
		} else {
			okBtn.setEnabled(true);
			updateStatus(null);
		}
	}

	/**
	 * Passing null removes the error line from the title area.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
	}

	/**
	 * The title and message are set after super.create() because the title area widgets exist only
	 * once the shell contents have been built.
	 */
	@Override
	public void create() {
		super.create();
		setTitle(DEFAULT_LANGUAGE_TITLE);
		setMessage(DEFAULT_LANGUAGE_MESSAGE, IMessageProvider.INFORMATION);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL, GridData.FILL,
				true, true));

		// With one column, the label sits above the text field, and the field stretches across the
		// full width through dataLang.
		GridLayout layout = new GridLayout(1, false);
		container.setLayout(layout);

		lbtLang = new Label(container, SWT.NONE);
		lbtLang.setText("Default language");
		GridData dataLang = new GridData();
		dataLang.grabExcessHorizontalSpace = true;
		dataLang.horizontalAlignment = GridData.FILL;

		txtI18N = new Text(container, SWT.BORDER | SWT.WRAP);

		txtI18N.setLayoutData(dataLang);
		txtI18N.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				fieldChanged();
			}
		});

		applyDialogFont(container);
		return area;
	}

	/**
	 * The text is read before super.okPressed() closes the dialog and disposes the widget.
	 * Lowercasing turns "FR" into "fr".
	 */
	@Override
	protected void okPressed() {
		defaultLang = StringUtils.lowerCase(txtI18N.getText());
		super.okPressed();
	}

	/**
	 * Creates the OK and Cancel buttons. The OK button starts disabled and is
	 * enabled by the {@link #fieldChanged} method once a language is entered.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okBtn = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		okBtn.setEnabled(false);

	}

	/**
	 * Reads the live widget, so it is only usable while the dialog is open. Use getDefaultLanguage
	 * after it closes.
	 */
	public String getSelectedLang() {
		return txtI18N.getText();
	}

	public String getDefaultLanguage() {
		return defaultLang;
	}

	@Override
	protected boolean isResizable() {
		return false;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(DIALOG_TITLE);
	}
}
