/*
 * A wizard page that collects either an existing program code or a PLC choice for a new program,
 * together with a project name and an application name, and checks them as the user types. Every
 * text field and the PLC combo call dialogChanged on each change; it runs its checks in a fixed
 * order and passes the first failure to updateStatus, which also sets whether the page is
 * complete. After completion the wizard's performFinish reads the values back through the four
 * public getters. createControl must run first, because those getters read the widgets it builds.
 */
package fr.zallavel.glips.remote.wizards;

import fr.zallavel.glips.remote.Messages;

import java.util.HashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * a wizard page providing the creation of a Glips remote project
 * 
 */
public class NewGlipsRemoteProjectWizardPage extends WizardPage {
	/**
	 * the buttons choosing between a new and an existing program
	 */
	private Button newProgram;

	/**
	 * This radio button starts selected and newProgram starts disabled, so the page opens in
	 * existing-program mode.
	 */
	private Button existingProgram;

	private Text newProgramCode;

	private Combo newProgramPLC;

	private Text newProjectName;

	private Text newApplicationName;

	/**
	 * the hash map containing the plc names, for the ui and for the intern,
	 * connected to the ias
	 */
	private HashMap<String, String> plc_ui_ias;

	/**
	 * the plc names
	 */
	private static final String PL7PRO_UI = "PL7 Pro";
	private static final String UNITYPRO_UI = "Unity Pro";
	private static final String STEP7_UI = "STEP 7";
	private static final String RSLOGIX5000_UI = "RSLogix 5000";

	/**
	 * These identifiers are what getPLC returns, looked up by the matching display name, so
	 * choosing "STEP 7" in the combo yields "s7".
	 */
	private static final String PL7PRO_IAS = "pl7";
	private static final String UNITYPRO_IAS = "unity";
	private static final String STEP7_IAS = "s7";
	private static final String RSLOGIX5000_IAS = "rockwell";

	/**
	 * a space
	 */
	private static final String SPACE = " ";
	/**
	 * The name getters replace double spaces with single ones in one pass, so three spaces become
	 * two and four spaces also become two.
	 */
	private static final String SPACESPACE = "  ";
	private static final String EMPTY = "";

	/**
	 * the current selection
	 */
	private ISelection selection;

	/**
	 * Constructor for NewGlipsRemoteProjectWizardPage.
	 * 
	 * @param selection
	 */
	public NewGlipsRemoteProjectWizardPage(ISelection selection) {
		super("wizardPage");
		setTitle(Messages
				.getString("NewGlipsRemoteProjectWizardPage.1"));
		setDescription(EMPTY);
		this.selection = selection;
		// The map stays empty until createControl fills it.
		plc_ui_ias = new HashMap<String, String>();
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();

		// numColumns is set after setLayout, which still works because the layout object is read
		// only when the container is laid out. The three columns hold a radio button, a label and
		// an input; the name rows put a label in the first column and an input spanning the other
		// two.
		container.setLayout(layout);
		layout.numColumns = 3;
		layout.verticalSpacing = 9;

		Label label = null;
		GridData gd = null;

		// project code
		existingProgram = new Button(container, SWT.RADIO | SWT.WRAP);
		existingProgram.setText("Exiting program");
		// With this selected, dialogChanged's first check rejects an empty program code.
		existingProgram.setSelection(true);
		label = new Label(container, SWT.NULL);
		label
				.setText(Messages
						.getString("NewGlipsRemoteProjectWizardPage.3"));
		newProgramCode = new Text(container, SWT.BORDER | SWT.WRAP);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		newProgramCode.setLayoutData(gd);
		newProgramCode.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		// plc
		newProgram = new Button(container, SWT.RADIO | SWT.WRAP);
		newProgram.setText("New program");
		// The combo below is also disabled on creation, so only the code field is editable at
		// first.
		newProgram.setEnabled(false);
		label = new Label(container, SWT.NULL);
		label.setText("PLC");

		plc_ui_ias.put(PL7PRO_UI, PL7PRO_IAS);
		plc_ui_ias.put(UNITYPRO_UI, UNITYPRO_IAS);
		plc_ui_ias.put(STEP7_UI, STEP7_IAS);
		plc_ui_ias.put(RSLOGIX5000_UI, RSLOGIX5000_IAS);

		newProgramPLC = new Combo(container, SWT.BORDER | SWT.DROP_DOWN
				| SWT.READ_ONLY);
		newProgramPLC.add(PL7PRO_UI);
		newProgramPLC.add(UNITYPRO_UI);
		newProgramPLC.add(STEP7_UI);
		newProgramPLC.add(RSLOGIX5000_UI);
		// This selects the first entry before the modify listener is attached, so it does not
		// trigger dialogChanged.
		newProgramPLC.setText(PL7PRO_UI);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		newProgramPLC.setLayoutData(gd);
		newProgramPLC.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});
		newProgramPLC.setEnabled(false);

		// the listener managing a new program button
		newProgram.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Radio buttons in one parent form a group, so existingProgram's state here already
			// reflects the user's new choice.
			public void widgetSelected(SelectionEvent e) {
				if (existingProgram.getSelection()) {
					if (!newProgramCode.isEnabled())
						newProgramCode.setEnabled(true);

					if (newProgramPLC.isEnabled())
						newProgramPLC.setEnabled(false);
				} else {
					if (newProgramCode.isEnabled())
						newProgramCode.setEnabled(false);

					if (!newProgramPLC.isEnabled())
						newProgramPLC.setEnabled(true);

					// Clearing the code matters: performFinish treats a non-empty code as the
					// existing-program path and only uses the PLC when the code is empty.
					if (newProgramCode.getText().length() != 0)
						newProgramCode.setText(EMPTY);

					newProgramPLC.setEnabled(true);
				}

				dialogChanged();
			}
		});

		// project name
		label = new Label(container, SWT.NULL);
		label
				.setText(Messages
						.getString("NewGlipsRemoteProjectWizardPage.7"));
		newProjectName = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		newProjectName.setLayoutData(gd);
		newProjectName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		// application name
		label = new Label(container, SWT.NULL);
		label.setText(Messages
				.getString("NewGlipsRemoteProjectWizardPage.8"));
		newApplicationName = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		newApplicationName.setLayoutData(gd);
		newApplicationName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		// initialize may prefill the project name, which fires that field's listener; the explicit
		// dialogChanged call then sets the initial status even when nothing was prefilled.
		initialize();
		dialogChanged();
		setControl(container);
	}

	/**
	 * Fills the project name from the current workbench selection, if it is a
	 * single resource.
	 */
	private void initialize() {
		if (selection != null && !selection.isEmpty()
				&& selection instanceof IStructuredSelection) {
			IStructuredSelection ssel = (IStructuredSelection) selection;

			// When several items are selected, the project name is left empty.
			if (ssel.size() > 1)
				return;

			Object obj = ssel.getFirstElement();
			if (obj instanceof IResource) {
				IProject project = ((IResource) obj).getProject();
				newProjectName.setText(project.getName());
			}
		}
	}

	/**
	 * Validates the fields and updates the page status.
	 */
	private void dialogChanged() {
		final String projectName = getProjectName();
		final String applicationName = getApplicationName();
		final String code = getCode();

		Platform.getLogFileLocation();

		// The first failing check sets the message and returns, so only one error shows at a time.
		if (existingProgram.getSelection()) {
			if (newProgramCode.getText().length() == 0) {
				updateStatus("You must give a program code");
				return;
			}
		}

		if (projectName.length() != 0) {
			IStatus status = ResourcesPlugin.getWorkspace().validateName(
					projectName, IResource.PROJECT);
			// A code of 0 is IStatus.OK; any other code reports the workspace's message, for
			// example for a name containing a slash.
			if (status.getCode() != 0) {
				updateStatus(status.getMessage());
				return;
			}
		}

		if (applicationName.length() != 0) {
			IStatus status = ResourcesPlugin.getWorkspace().validateName(
					applicationName, IResource.FOLDER);
			if (status.getCode() != 0) {
				updateStatus(status.getMessage());
				return;
			}
		}

		// The names are only required without a code, because doFinish falls back to the project
		// and program names the server returns. With code "X" and both names empty, the page is
		// complete.
		if (code.length() == 0 && projectName.length() == 0) {
			updateStatus(Messages
					.getString("NewGlipsRemoteProjectWizardPage.9"));
			return;
		}

		if (code.length() == 0 && applicationName.length() == 0) {
			updateStatus(Messages
					.getString("NewGlipsRemoteProjectWizardPage.10"));
			return;
		}

		updateStatus(null);
	}

	/**
	 * Updates the status line and the ok button according to the given message.
	 * 
	 * @param message
	 *            an error message or <code>null</code>
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		// A null message clears the error and marks the page complete; any message blocks Finish.
		setPageComplete(message == null);
	}

	/**
	 * @return the program code entered by the user
	 */
	public String getCode() {
		return newProgramCode.getText();
	}

	/**
	 * @return the plc of the new program if no program code given
	 */
	public String getPLC() {
		String plc = newProgramPLC.getText();

		// Returns null when the combo text is not one of the four map keys.
		return plc_ui_ias.get(plc);
	}

	/**
	 * @return the name of the new Glips remote project
	 */
	public String getProjectName() {
		// The text is not trimmed here; performFinish trims it.
		return (newProjectName.getText()).replaceAll(SPACESPACE, SPACE);
	}

	/**
	 * @return the name of the first application of the new project
	 */
	public String getApplicationName() {
		return (newApplicationName.getText()).replaceAll(SPACESPACE, SPACE);
	}
}
