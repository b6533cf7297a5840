package fr.zallavel.glips.qualimeter.editor.rules.dialogs;

import fr.zallavel.glips.qualimeter.editor.GLIPSConverterMessages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Element;

public class PatternMatchingRuleDialog extends Dialog {
	/**
	 * Object that represents the {@link Text} area for writing/entering the
	 * rule
	 */
	private Text textArea;

	/**
	 * The initial value of the text area
	 */
	private String initialValue;

	/**
	 * The rule value that will be set after clicking OK button
	 */
	private String returnValue;

	private Element element;

	/**
	 * 
	 * @param parentShell
	 *            the parent shell
	 * @param element
	 *            the rule element whose first child holds the initial value
	 */
	public PatternMatchingRuleDialog(Shell parentShell, Element element) {
		super(parentShell);
		// Adds resizing to the inherited shell style instead of replacing it.
		super.setShellStyle(super.getShellStyle() | SWT.RESIZE);
		// The element must have a child node: getFirstChild() returns null on a childless element
		// and this line then throws NullPointerException.
		this.initialValue = element.getFirstChild().getTextContent();
		this.element = element;
	}

	/**
	 * 
	 * @return the value of the dialog
	 */
	public String getValue() {
		// Stays null until OK is pressed, so a cancelled dialog yields null.
		return returnValue;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(GLIPSConverterMessages.getString("GlipsPatternRuleDialog_0")); //$NON-NLS-1$
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// The text is copied before super.okPressed() closes the dialog and disposes the text
		// widget, after which it can no longer be read.
		returnValue = textArea.getText();
		super.okPressed();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridData gd = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gd);

		this.textArea = new Text(composite, SWT.V_SCROLL | SWT.H_SCROLL
				| SWT.MULTI | SWT.BORDER);
		this.textArea.setText(this.initialValue);
		gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = convertHorizontalDLUsToPixels(300);
		gd.heightHint = convertHorizontalDLUsToPixels(150);
		this.textArea.setLayoutData(gd);
		applyDialogFont(composite);
		return composite;
	}

	public Element getElement() {
		return element;
	}

	public void setElement(Element element) {
		this.element = element;
	}
}
