/*
 * Preference page for the remote server address, credentials, proxy settings and the local-mode
 * flag. Each field editor starts from a value read from AutomationSquareAccess: instance getters
 * supply the strings and static methods the flags. The custom editors' doStore writes nothing, so
 * the preference store is not where values end up. Apply passes the widget values to
 * AutomationSquareAccess.setAutomationSquareAccessData. OK applies first and then calls
 * storeAutomationSquareAccessData with the same values. Restore Defaults resets
 * AutomationSquareAccess and reloads every widget from it.
 */
package fr.zallavel.glips.remote.preferences;

import fr.zallavel.glips.core.GlipsPlugin;
import fr.zallavel.glips.remote.AutomationSquareAccess;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This page is used to modify preferences only. They
 * are stored in the preference store that belongs to
 * the Core plugin
 * 
 * The fields used are either existing field editors (StringFieldEditor) or
 * derivative field editors (GlipsStringFieldEditor and GlipsBooleanFieldEditor)
 * 
 */
public class SamplePreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Declared as StringFieldEditor, but every string field holds a GlipsStringFieldEditor, so its
	 * load shows the value given at creation.
	 */
	private StringFieldEditor automationSquareServer;
	private GlipsBooleanFieldEditor useWebBrowserProxy;
	private GlipsBooleanFieldEditor useHTTPProxy;
	private GlipsBooleanFieldEditor useHTTPSProxy;
	private StringFieldEditor proxyHost;
	private StringFieldEditor proxyPort;
	private GlipsBooleanFieldEditor useProxyAuthentication;
	private StringFieldEditor proxyAuthenticationScheme;
	private StringFieldEditor proxyUserName;
	private GlipsStringFieldEditor proxyPassword;
	private StringFieldEditor automationSquareUserName;
	private GlipsStringFieldEditor automationSquarePassword;
	private GlipsBooleanFieldEditor localModeRequested;
	
	public SamplePreferencePage() {
		// GRID lays out each editor as a row, with the label and the control in adjacent columns.
		super(GRID);
		// The page is bound to the core plugin's store, but the Glips editors' doStore writes
		// nothing to it.
		setPreferenceStore(GlipsPlugin.getDefault().getPreferenceStore());
		setDescription(Messages.getString("SamplePreferencePage.0")); //$NON-NLS-1$
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createFieldEditors()
	 */
	public void createFieldEditors() {
		
		//initializes the automation square server access
		AutomationSquareAccess instance = new AutomationSquareAccess();
		
		//creates the field editors
		automationSquareServer = new GlipsStringFieldEditor(
				PreferenceConstants.P_URL,
				Messages.getString("SamplePreferencePage.1"), //$NON-NLS-1$
				getFieldEditorParent(),
				instance.getAutomationSquareServerAddress());
		
		// Widgets appear in the parent composite in the order they are created, which sets the
		// on-screen order of the fields.
		automationSquareUserName = new GlipsStringFieldEditor(
				PreferenceConstants.P_USERNAME,
				Messages.getString("SamplePreferencePage.2"), //$NON-NLS-1$
				getFieldEditorParent(),
				instance.getAutomationSquareUserName());
		
		// The password variant adds SWT.PASSWORD to the text style, so the input is masked.
		automationSquarePassword = new GlipsPasswordStringFieldEditor(
				PreferenceConstants.P_PASSWORD,
				Messages.getString("SamplePreferencePage.3"), //$NON-NLS-1$
				getFieldEditorParent(),
				instance.getAutomationSquarePassword());
		
		useWebBrowserProxy = new GlipsBooleanFieldEditor(
				PreferenceConstants.P_USE_WEB_BROWSER_PROXY,
				Messages.getString("SamplePreferencePage.4"), //$NON-NLS-1$
				getFieldEditorParent(),
				AutomationSquareAccess.useWebBrowserProxy());
		
		useHTTPProxy = new GlipsBooleanFieldEditor(
				PreferenceConstants.P_USE_HTTP_PROXY,
				Messages.getString("SamplePreferencePage.5"), //$NON-NLS-1$
				getFieldEditorParent(),
				AutomationSquareAccess.useHTTPProxy());
		
		useHTTPSProxy = new GlipsBooleanFieldEditor(
				PreferenceConstants.P_USE_HTTPS_PROXY,
				Messages.getString("SamplePreferencePage.6"), //$NON-NLS-1$
				getFieldEditorParent(),
				AutomationSquareAccess.useHTTPSProxy());
		
		proxyHost = new GlipsStringFieldEditor(
				PreferenceConstants.P_PROXY_HOST,
				Messages.getString("SamplePreferencePage.7"), //$NON-NLS-1$
				getFieldEditorParent(),
				instance.getAutomationSquareServerHttpsProxyHost());
		
		proxyPort = new GlipsStringFieldEditor(
				PreferenceConstants.P_PROXY_PORT,
				Messages.getString("SamplePreferencePage.8"), //$NON-NLS-1$
				getFieldEditorParent(),
				instance.getAutomationSquareServerHttpsProxyPort());
		
		useProxyAuthentication = new GlipsBooleanFieldEditor(
				PreferenceConstants.P_USE_PROXY_AUTHENTICATION,
				Messages.getString("SamplePreferencePage.9"), //$NON-NLS-1$
				getFieldEditorParent(),
				AutomationSquareAccess.useProxyAuthentication());
		
		proxyAuthenticationScheme = new GlipsStringFieldEditor(
				PreferenceConstants.P_PROXY_AUTHENTICATION_SCHEME,
				Messages.getString("SamplePreferencePage.10"), //$NON-NLS-1$
				getFieldEditorParent(),
				instance.getAutomationSquareServerProxyType());
		
		proxyUserName = new GlipsStringFieldEditor(
				PreferenceConstants.P_PROXY_USERNAME,
				Messages.getString("SamplePreferencePage.11"), //$NON-NLS-1$
				getFieldEditorParent(),
				instance.getAutomationSquareServerProxyUserName());
		
		proxyPassword = new GlipsPasswordStringFieldEditor(
				PreferenceConstants.P_PROXY_PASSWORD,
				Messages.getString("SamplePreferencePage.12"), //$NON-NLS-1$
				getFieldEditorParent(),
				instance.getAutomationSquareServerProxyPassword());
		
		localModeRequested = new GlipsBooleanFieldEditor(
				PreferenceConstants.P_LOCAL_MODE_REQUESTED,
				Messages.getString("SamplePreferencePage.13"), //$NON-NLS-1$
				getFieldEditorParent(),
				AutomationSquareAccess.localModeRequested());
		
		//adds the field editor
		addField(automationSquareServer);
		// FieldEditorPreferencePage loads each added editor after createFieldEditors, which
		// triggers the doLoad that shows its construction value.
		addField(automationSquareUserName);
		addField(automationSquarePassword);
		addField(useWebBrowserProxy);
		addField(useHTTPProxy);
		addField(useHTTPSProxy);
		addField(proxyHost);
		addField(proxyPort);
		addField(useProxyAuthentication);
		addField(proxyAuthenticationScheme);
		addField(proxyUserName);
		addField(proxyPassword);
		addField(localModeRequested);
	}

	/**
	 * Pushes fresh values into widgets that already exist, so it must run only after
	 * createFieldEditors. A new AutomationSquareAccess instance is made so the getters return the
	 * data as it is now.
	 */
	private void initializeFieldEditors() {
		
		//get the automation square access
		AutomationSquareAccess instance = new AutomationSquareAccess();
		
		//sets their default value
		automationSquareServer.setStringValue(instance.getAutomationSquareServerAddress());
		automationSquareUserName.setStringValue(instance.getAutomationSquareUserName());
		automationSquarePassword.setStringValue(instance.getAutomationSquarePassword());
		// setBooleanValue on these editors changes only the check state of the button.
		useWebBrowserProxy.setBooleanValue(AutomationSquareAccess.useWebBrowserProxy());
		useHTTPProxy.setBooleanValue(AutomationSquareAccess.useHTTPProxy());
		useHTTPSProxy.setBooleanValue(AutomationSquareAccess.useHTTPSProxy());
		proxyHost.setStringValue(instance.getAutomationSquareServerProxyHost());
		proxyPort.setStringValue(instance.getAutomationSquareServerProxyPort());
		useProxyAuthentication.setBooleanValue(AutomationSquareAccess.useProxyAuthentication());
		proxyAuthenticationScheme.setStringValue(instance.getAutomationSquareServerProxyType());
		proxyUserName.setStringValue(instance.getAutomationSquareServerProxyUserName());
		proxyPassword.setStringValue(instance.getAutomationSquareServerProxyPassword());
		localModeRequested.setBooleanValue(AutomationSquareAccess.localModeRequested());
	}
	
	/**
	 * Nothing is needed; the preference store is already set in the constructor.
	 */
	public void init(IWorkbench workbench) {
		//nothing to do
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	protected void performDefaults() {
		// Reset comes first so that the reload reads default values. super.performDefaults is not
		// called, so the editors' own store defaults are never loaded.
		AutomationSquareAccess.restoreDefaults();
		initializeFieldEditors();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferencePage#performOk()
	 */
	public boolean performOk() {
		//writes the preferences to the store
		performApply();
		// performApply has just passed these same values in the same argument order. Both calls
		// must keep that order: local mode, the three proxy flags, server, user, password, proxy
		// host, proxy port, authentication flag, scheme, proxy user and proxy password.
		AutomationSquareAccess.storeAutomationSquareAccessData(
				localModeRequested.getBooleanValue(),
				useWebBrowserProxy.getBooleanValue(),
				useHTTPProxy.getBooleanValue(),
				useHTTPSProxy.getBooleanValue(),
				automationSquareServer.getStringValue(),
				automationSquareUserName.getStringValue(),
				automationSquarePassword.getStringValue(),
				proxyHost.getStringValue(),
				proxyPort.getStringValue(),
				useProxyAuthentication.getBooleanValue(),
				proxyAuthenticationScheme.getStringValue(),
				proxyUserName.getStringValue(),
				proxyPassword.getStringValue());
		// Always true, so the dialog closes. super.performOk is not called, so the field editors'
		// store step is skipped.
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performApply()
	 */
	protected void performApply() {
		//passes the field values to the automation square access
		AutomationSquareAccess.setAutomationSquareAccessData(
				localModeRequested.getBooleanValue(),
				useWebBrowserProxy.getBooleanValue(),
				useHTTPProxy.getBooleanValue(),
				useHTTPSProxy.getBooleanValue(),
				automationSquareServer.getStringValue(),
				automationSquareUserName.getStringValue(),
				automationSquarePassword.getStringValue(),
				proxyHost.getStringValue(),
				proxyPort.getStringValue(),
				useProxyAuthentication.getBooleanValue(),
				proxyAuthenticationScheme.getStringValue(),
				proxyUserName.getStringValue(),
				proxyPassword.getStringValue());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performCancel()
	 */
	public boolean performCancel() {
		// Nothing here reverts values that an earlier Apply already passed to
		// AutomationSquareAccess.
		return super.performCancel();
	}
}
