/*
 * Wizard page that collects the settings for a checker project, either tied to an existing program
 * by its code or describing a new program by PLC type, application, right and rule set.
 * createControl builds the widgets, and every edit goes to dialogChanged, which reloads the right
 * and rule-set lists when the PLC selection changed, then validates the fields and sets the error
 * message and page completion. The field structure is only filled by checkSelectedFeatures, so
 * that call has to come before createControl or the PLC combo stays empty and an error dialog is
 * queued. The public getters turn the displayed combo text back into PLC names, ids, right values
 * and rule-set paths using structure, rights and rulesMap.
 */
package fr.zallavel.glips.qualimeter.core.wizards;

import fr.zallavel.glips.core.IasSupportedFeatures;
import fr.zallavel.glips.core.IasSupportedFeatures.Type;
import fr.zallavel.glips.remote.AssociateRights;
import fr.zallavel.glips.remote.AssociateRules;
import fr.zallavel.glips.remote.RuleSetFile;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class NewPlcCheckerProjectWizardPage extends WizardPage {

	/**
	 * Marks category header entries in the rule-set combo; picking a header clears the combo text
	 * so a category can never be returned as a rule set.
	 */
	private static final String CATEGORY_PREFIX = "--"; //$NON-NLS-1$

	private static final String SPACE = " "; //$NON-NLS-1$

	/**
	 * Used as a regular expression in a single replaceAll pass, so runs of spaces are only partly
	 * collapsed: three spaces between words become two, because matching resumes after each
	 * replaced pair.
	 */
	private static final String SPACESPACE = "  "; //$NON-NLS-1$

	private static final String EMPTY = ""; //$NON-NLS-1$

	/**
	 * Key passed to every structure lookup for supported PLC types and tool names.
	 */
	private static final String QUAL = "qual"; //$NON-NLS-1$

	private Button newProgram;

	private Button existingProgram;

	private Combo newProgramPLC;

	private Combo newProgramRight;

	private Combo newProgramRuleSet;

	private Text newProjectName;

	private Text newProgramCode;

	private Text newApplicationName;

	private Text newApplicationDescription;

	/**
	 * Starts true so the first dialogChanged call fills the right and rule-set lists; the PLC
	 * combo listener sets it again, and only the rule-set block of dialogChanged clears it.
	 */
	private Boolean plcChanged = true;

	private ISelection selection;

	/**
	 * Maps each right shown in the combo to the value returned by getIasRight; replaced on each
	 * PLC reload.
	 */
	private Map<String, String> rights;

	private IasSupportedFeatures structure;

	/**
	 * Category name to its rule-set files, used both to build the combo entries and to resolve a
	 * chosen filename to its path.
	 */
	private Map<String, List<RuleSetFile>> rulesMap;



	public NewPlcCheckerProjectWizardPage(ISelection selection) {
		super(EMPTY);
		setTitle(Messages.NewGlipsRemoteProjectWizardPage_1);
		setDescription(EMPTY);
		rights = new HashMap<String, String>();
		rulesMap = new HashMap<String, List<RuleSetFile>>();

		this.selection = selection;
	}


	/**
	 * Returns true on failure, when IasSupportedFeatures.getInstance yields null; in either case
	 * structure is updated, which createControl and the PLC getters read.
	 */
	public boolean checkSelectedFeatures() {
		// returns true when the supported features could not be loaded
		structure = IasSupportedFeatures.getInstance();
		if (structure == null) {
			return true;
		}
		return false;
	}


	/**
	 * True means existing-program mode: only the code field shows and the new-program fields are
	 * hidden; their labels stay visible.
	 */
	private void handleControls(boolean showCode) {
		newProgramCode.setVisible(showCode);
		newProgramPLC.setVisible(!showCode);
		newApplicationDescription.setVisible(!showCode);
		newProgramRight.setVisible(!showCode);
		newProgramRuleSet.setVisible(!showCode);
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 3;
		layout.verticalSpacing = 9;

		SelectionListener selectionListener;

		existingProgram = new Button(container, SWT.RADIO | SWT.WRAP);
		existingProgram.setText(Messages.NewPlcCheckerProjectWizardPage_10);
		// The existing-program radio starts selected, matching the handleControls(true) call
		// further down.
		existingProgram.setSelection(true);
		Label label = new Label(container, SWT.NULL);
		label.setText(Messages.NewGlipsRemoteProjectWizardPage_3);

		newProgramCode = new Text(container, SWT.BORDER | SWT.WRAP);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		newProgramCode.setLayoutData(gd);
		newProgramCode.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		newProgram = new Button(container, SWT.RADIO | SWT.WRAP);
		newProgram.setText(Messages.NewPlcCheckerProjectWizardPage_11);

		label = new Label(container, SWT.NULL);
		label.setText(Messages.NewPlcCheckerProjectWizardPage_12);

		newProgramPLC = new Combo(container, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		// types stays null when features were not loaded; the error dialog is posted with
		// asyncExec so it opens after this method returns instead of in the middle of building the
		// page.
		Vector<Type> types = null;
		if (structure != null) {
			types = structure.getSupportedPLC(QUAL);
		}
		else {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					MessageDialog.openError(
							new Shell(Display.getDefault()), 
							Messages.NewPlcCheckerProjectWizard_ConnectionIssue, 
							Messages.NewPlcCheckerProjectWizard_ConnectionIssueMessage);
				}
			});

		}

		//Feed the combo list
		if (types != null && types.size() > 0) {
			for (Type type : types) {
				newProgramPLC.add(type.getDescription());
			}
			// Selecting the first entry here does not run the modify listener, which is only added
			// below; the first list load relies on plcChanged starting true.
			newProgramPLC.select(0);
		}

		gd = new GridData(GridData.FILL_HORIZONTAL);
		newProgramPLC.setLayoutData(gd);
		newProgramPLC.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				plcChanged = true;
				dialogChanged();
			}
		});

		// Switching the radio shows the matching fields and revalidates, since the required fields
		// differ between the two modes.
		selectionListener = new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				if (existingProgram.getSelection()) {
					handleControls(true);
				}
				else {
					handleControls(false);
				}
				dialogChanged();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}

		};

		newProgram.addSelectionListener(selectionListener);

		label = new Label(container, SWT.NULL);
		label.setText(Messages.NewGlipsRemoteProjectWizardPage_7);

		newProjectName = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		newProjectName.setLayoutData(gd);
		newProjectName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		label = new Label(container, SWT.NULL);
		label.setText(Messages.NewGlipsRemoteProjectWizardPage_8);

		newApplicationName = new Text(container, SWT.BORDER | SWT.SINGLE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		newApplicationName.setLayoutData(gd);
		newApplicationName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dialogChanged();
			}
		});

		label = new Label(container, SWT.NULL);
		label.setText(Messages.NewGlipsRemoteProjectWizardPage_16);

		newApplicationDescription = new Text(container, SWT.BORDER | SWT.MULTI);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		newApplicationDescription.setLayoutData(gd);

		label = new Label(container, SWT.NULL);
		label.setText(Messages.NewGlipsRemoteProjectWizardPage_17);

		newProgramRight = new Combo(container, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		newProgramRight.setLayoutData(gd);

		label = new Label(container, SWT.NULL);
		label.setText(Messages.NewGlipsRemoteProjectWizardPage_18);

		newProgramRuleSet = new Combo(container, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		newProgramRuleSet.setLayoutData(gd);

		// Category headers are selectable entries in the read-only list, so a header pick is
		// cleared back to empty.
		newProgramRuleSet.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String text = newProgramRuleSet.getText();
				if (text != null && text.startsWith(CATEGORY_PREFIX)) {
					newProgramRuleSet.setText(EMPTY);
				}
			}
		});


		// These steps run only after every widget exists, because dialogChanged reads all of them;
		// initialize may set the project name, which also fires the project-name listener.
		handleControls(true);

		initialize();

		dialogChanged();

		setControl(container);
	}

	/**
	 * Pre-fills the project name from the current workbench selection.
	 */
	private void initialize() {
		// Only a single selected resource pre-fills the name; a multiple selection leaves the
		// field empty.
		if (selection != null && !selection.isEmpty() && selection instanceof IStructuredSelection) {
			IStructuredSelection ssel = (IStructuredSelection) selection;
			if (ssel.size() > 1) {
				return;
			}

			Object obj = ssel.getFirstElement();
			if (obj instanceof IResource) {
				IProject project = ((IResource) obj).getProject();
				newProjectName.setText(project.getName());
			}
		}
	}

	/**
	 * Refreshes the rights and rule set lists and validates the fields.
	 */
	private void dialogChanged() {
		// read from fields
		String projectName = getProjectName();
		String applicationName = getApplicationName();
		String code = getCode();
		String plcName = getPLCTypeName();

		// reload program rights when the PLC type changed
		if (newProgramRight != null) {
			// Rights are reloaded only for a known, non-empty PLC name while plcChanged is set;
			// the flag is left untouched here so the rule-set block below also reloads. The
			// leading empty entry lets the user choose no right.
			if (plcName != null && plcChanged && plcName.length() != 0) {
				AssociateRights rightsReader = new AssociateRights(structure.getToolName(QUAL, plcName));
				rightsReader.getAvailableKeys(structure.getToolName(QUAL, plcName));
				this.rights = rightsReader.getAvailableKeysMap();
				newProgramRight.removeAll();
				// fill right list of iasMonitoring
				newProgramRight.add(EMPTY);
				for (String right : this.rights.keySet()) {
					newProgramRight.add(right);
				}
			}
		}

		if (newProgramRuleSet != null) {
			if (plcName != null && plcChanged && plcName.length() != 0) {
				// Cleared here, after both lists are rebuilt, so later edits to other fields do
				// not query the readers again.
				plcChanged = false;
				AssociateRules rulesReader = new AssociateRules(plcName);
				rulesMap = rulesReader.getRulesSetMap();
				newProgramRuleSet.removeAll();
				newProgramRuleSet.add(EMPTY);
				if (rulesMap != null && !rulesMap.isEmpty()) {
					Iterator<Entry<String, List<RuleSetFile>>> it = rulesMap.entrySet().iterator();
					while (it.hasNext()) {
						Entry<String, List<RuleSetFile>> entry = it.next();
						String rule = entry.getKey();
						List<RuleSetFile> list = entry.getValue();
						// Each category adds a header, for example category "safety" becomes "--
						// SAFETY", followed by its filenames in list order.
						newProgramRuleSet.add(CATEGORY_PREFIX + SPACE + rule.toUpperCase());
						for (int i=0; i<list.size(); i++) {
							newProgramRuleSet.add(list.get(i).getFilename());
						}
					}
				}
			}
		}

		setMessage(null);

		IWorkspace workspace = ResourcesPlugin.getWorkspace();

		// Existing-program mode requires a code; a code already stored in a .programdata file of
		// any top-level folder of the named project only gives a warning, and the page can still
		// complete.
		if (existingProgram.getSelection()) {
			if (newProgramCode.getText().length() == 0) {
				updateStatus(Messages.NewPlcCheckerProjectWizardPage_13);
				return;
			}
			else {
				if (projectName.length() != 0) {
					// check code not already used for that project
					IResource projectResource = workspace.getRoot().findMember(
							projectName);
					if (projectResource instanceof IProject) {
						IProject project = (IProject) projectResource;
						IResource[] memebrs;
						try {
							memebrs = project.members(IContainer.INCLUDE_HIDDEN);
							for (IResource r : memebrs) {
								if (r instanceof IFolder) {
									if (checkProgramDataCode((IFolder) r, code)) {
										setMessage(Messages.NewPlcCheckerProjectWizardPage14 + projectName, WARNING);
										break;
									}
								}
							}
						} catch (CoreException e) {
							e.printStackTrace();
						}



					}

				}
			}
		}
		// In existing-program mode the project name is optional but must be a valid project name
		// when given; in new-program mode it is required.
		if (existingProgram.getSelection()) {
			if (projectName.length() != 0) {
				IStatus status = workspace.validateName(projectName, IResource.PROJECT);
				if (status.getCode() != IStatus.OK) {
					updateStatus("Please choose another name for your project."); //$NON-NLS-1$
					return;
				}
			}
		}
		else {
			if (projectName.length() == 0) {
				updateStatus(Messages.NewGlipsRemoteProjectWizardPage_9);
				return;
			}
			else {
				IStatus status = workspace.validateName(projectName, IResource.PROJECT);
				if (status.getCode() != IStatus.OK) {
					updateStatus("Please choose another name for your project."); //$NON-NLS-1$
					return;
				}
			}
		}
		// A given application name must be a valid folder name and must not match a top-level
		// folder of the named project; an empty one is only an error in new-program mode.
		if (applicationName.length() != 0) {
			IStatus status = workspace.validateName(applicationName, IResource.FOLDER);
			if (status.getCode() != IStatus.OK) {
				updateStatus("Please choose another name for your application."); //$NON-NLS-1$
				return;
			}
			else {
				try {
					IResource resource = workspace.getRoot().findMember(
							projectName);
					if (resource instanceof IProject) {
						IProject project = (IProject) resource;
						IResource[] members = project.members();
						if (members != null) {
							for (IResource r : members) {
								if (r instanceof IFolder) {
									if (applicationName.equals(r.getName())) {
										updateStatus(Messages.NewPlcCheckerProjectWizardPage1);
										return;
									}
								}
							}
						}
					}
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			if(!existingProgram.getSelection()) {
				updateStatus(Messages.NewGlipsRemoteProjectWizardPage_10);
				return;
			}
		}

		// Reached only when no check returned early, which clears the error and marks the page
		// complete.
		updateStatus(null);
	}

	/**
	 * Looks only at files directly in the folder; the first .programdata that loads decides the
	 * result by comparing its "key" entry with the code, and a file that fails to load is printed
	 * and skipped.
	 */
	private boolean checkProgramDataCode(IFolder folder, String code) throws CoreException {
		Properties properties;
		for (IResource r : folder.members(IContainer.INCLUDE_HIDDEN)) {
			if (r instanceof IFile) {
				if (".programdata".equals(r.getName())) { //$NON-NLS-1$
					properties = new Properties();
					try {
						properties.loadFromXML(((IFile) r).getContents());
						return code.equals(properties.get("key")); //$NON-NLS-1$
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	/**
	 * A null message means no error, so the page is complete exactly when message is null.
	 */
	private void updateStatus(String message) {
		setErrorMessage(message);
		setPageComplete(message == null);
	}

	public String getCode() {
		return newProgramCode.getText();
	}

	/**
	 * Maps the shown description back to the type name by exact match, the first match winning;
	 * returns null when features were not loaded or nothing matches, for example with an empty
	 * combo.
	 */
	public String getPLCTypeName() {
		String plc = newProgramPLC.getText();

		Vector<Type> types = null;
		if (structure != null) {
			types = structure.getSupportedPLC(QUAL);
		}
		if (types != null && types.size() > 0) {
			for (Type type : types) {
				if (type.getDescription().equals(plc)) {
					return type.getName();
				}
			}
		}
		return null;
	}

	public String getPLCTYpeDescription() {
		return newProgramPLC.getText();
	}

	/**
	 * Same lookup as getPLCTypeName, returning the type id instead.
	 */
	public String getPLCTypeId() {
		String plc = newProgramPLC.getText();

		Vector<Type> types = null;
		if (structure != null) {
			types = structure.getSupportedPLC(QUAL);
		}
		if (types != null && types.size() > 0) {
			for (Type type : types) {
				if (type.getDescription().equals(plc)) {
					return type.getId();
				}
			}
		}
		return null;
	}


	public String getProjectName() {
		return newProjectName.getText().replaceAll(SPACESPACE, SPACE);
	}

	public String getApplicationName() {
		return newApplicationName.getText().replaceAll(SPACESPACE, SPACE);
	}

	public String getApplicationDescription() {
		return newApplicationDescription.getText();
	}

	/**
	 * An empty choice is returned as the empty string; otherwise the mapped value from rights,
	 * which is null if the key is absent.
	 */
	public String getIasRight() {
		String right = newProgramRight.getText();
		if (right.length() != 0) {
			right = rights.get(right);
		}
		return right;
	}	

	/**
	 * Returns the empty string for no choice. The break only leaves the inner loop, so when
	 * several categories hold the same filename the path from the last one iterated wins.
	 */
	public String getRulesSet() {		
		String filename = newProgramRuleSet.getText();
		String filePath = EMPTY;
		if (filename.isEmpty())
			return filePath;

		Iterator<String> it = rulesMap.keySet().iterator();
		while (it.hasNext()) {			
			String key = it.next();
			List<RuleSetFile> list = rulesMap.get(key);
			for (int i=0; i<list.size(); i++) {
				RuleSetFile file = list.get(i);
				if (file.getFilename().equals(filename)) {
					filePath = file.getPath();
					break;
				}
			}
		}

		return filePath;
	}

	/**
	 * Uses the current PLC name; needs structure to have been loaded by checkSelectedFeatures.
	 */
	public String getToolName() {
		return structure.getToolName(QUAL, getPLCTypeName());
	}

}
