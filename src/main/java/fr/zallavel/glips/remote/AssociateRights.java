package fr.zallavel.glips.remote;

import fr.zallavel.glips.apis.IAutomationSquareServerAccess;
import fr.zallavel.glips.apis.IProgressMonitor;
import fr.zallavel.glips.apis.PLCProgram;
import fr.zallavel.glips.core.GlipsPlugin;
import fr.zallavel.glips.pac.Message;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Class for choosing a right key
 * 
 */
public class AssociateRights implements IStructuredContentProvider, ILabelProvider, Runnable {

	/**
	 * the caption of the error message alerting the user when the alert has
	 * failed
	 */
	private static final String CAPTION = "error"; //$NON-NLS-1$

	/**
	 * the "right" string
	 */
	private static final String RIGHT = "right"; //$NON-NLS-1$

	/**
	 * the "name" string
	 */
	private static final String NAME = "name"; //$NON-NLS-1$

	/**
	 * the "action" string
	 */
	private static final String ACTION = "action"; //$NON-NLS-1$

	/**
	 * the "tool" string
	 */
	private static final String TOOL = "tool"; //$NON-NLS-1$

	/**
	 * the "id" string
	 */
	private static final String ID = "id"; //$NON-NLS-1$

	/**
	 * an empty string
	 */
	private static final String EMPTY = ""; //$NON-NLS-1$

	/**
	 * the separator string
	 */
	private static final String SEPARATOR = " - "; //$NON-NLS-1$

	/**
	 * the "type" string
	 */
	private static final String TYPE = "type"; //$NON-NLS-1$

	/**
	 * map linking names to values
	 */
	private Map<String, String> availableKeysMap = new HashMap<String, String>();

	/**
	 * keys
	 */
	private Vector<String> availableKeys = new Vector<String>();

	/**
	 * the rights key
	 */
	private String rightKey = null;

	/**
	 * the name of the remote tool
	 */
	private String toolName = EMPTY;

	/**
	 * The tool name is sent with the key requests and with associate, but getAvailableKeys(String)
	 * uses its own argument instead.
	 */
	public AssociateRights(String toolName) {
		super();
		this.toolName = toolName;
	}

	/**
	 * handles an exception thrown during the opening of the dialog
	 * 
	 * @param e
	 *            the thrown exception
	 */
	private void handleException(Exception e) {

		// logs an error message
		GlipsPlugin
						.getDefault()
						.getLog()
						.log(new Status(IStatus.ERROR, "fr.zallavel.glips.platform", 0, EMPTY, e)); //$NON-NLS-1$

		new Message(CAPTION, e.toString(), SWT.ICON_ERROR);
	}

	/**
	 * @return the toolName
	 */
	private String getToolName() {
		return toolName;
	}

	/**
	 * gets the fields map
	 * 
	 * @param element
	 * @return
	 */
	private Map<String, String> getFields(Element element) {

		Map<String, String> fieldsMap = new HashMap<String, String>();

		// Keeps only element children whose first child is text, mapped by element name to that
		// text, untrimmed. Empty elements, and elements whose first child is another element, are
		// left out. A repeated name keeps the last value.
		NodeList fields = element.getChildNodes();
		for (int fieldIndex = 0; fieldIndex < fields.getLength(); fieldIndex++) {
			Node field = fields.item(fieldIndex);

			if (!(field instanceof Element)) {
				continue;
			}

			Node child = field.getFirstChild();

			if (child instanceof Text) {
				String value = field.getFirstChild().getNodeValue();
				fieldsMap.put(field.getNodeName(), value);
			}

		}

		return fieldsMap;
	}

	/**
	 * gets a field text part. If not null nor empty, surrounds the trimmed
	 * value with the prefix and the postfix.
	 * 
	 * @param fields
	 * @param attribute
	 * @param prefix
	 * @param postfix
	 * @return
	 */
	private String getFieldTextPart(Map<String, String> fields, String attribute, String prefix, String postfix) {

		String returnValue = EMPTY;

		// For example, tool " plc " with prefix " - " gives " - plc". A missing or blank value
		// gives an empty string with no prefix.
		String attributeValue = fields.get(attribute);
		if (attributeValue != null) {
			attributeValue = attributeValue.trim();

			if (attributeValue.length() != 0) {
				returnValue = (new StringBuilder()).append(prefix).append(attributeValue).append(postfix).toString();
			}
		}
		return returnValue;
	}

	/**
	 * initializes the map of keys
	 * 
	 * @param keys
	 *            the string containing the list of keys
	 * @param pattern
	 *            the pattern to match the right tool with
	 * @throws ParserConfigurationException
	 * @throws IOException
	 * @throws SAXException
	 */
	private void initKeys(String keys, String pattern) throws SAXException, IOException, ParserConfigurationException {

		// creating the DOM document, without resolving external entities
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// setFeature throws ParserConfigurationException if the parser does not support the
		// feature, and that reaches the caller.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		Document document = factory.newDocumentBuilder()
						.parse(new ByteArrayInputStream(keys.getBytes()));

		// getting the number of rights
		NodeList list = document.getElementsByTagName(RIGHT);

		// creating each key
		for (int rightIndex = 0; rightIndex < list.getLength(); rightIndex++) {
			Map<String, String> fields = getFields((Element) list.item(rightIndex));

			// A right without a non-blank id is dropped before the tool is checked.
			String id = fields.get(ID);
			if (id == null) {
				continue;
			}
			id = id.trim();
			if (id.length() == 0) {
				continue;
			}

			// Pattern.matches must match the whole tool text, not just a part of it. The pattern
			// ".*" accepts every tool.
			String tool = fields.get(TOOL);
			if (!Pattern.matches(pattern.trim(), tool == null ? EMPTY : tool.trim())) {
				continue;
			}

			// The label joins name, tool, id and type, for example "Admin - plc - 7 - full". When
			// the name is blank, the label starts with the separator.
			String keyText = (new StringBuilder()).append(getFieldTextPart(fields, NAME, EMPTY, EMPTY))
							.append(getFieldTextPart(fields, TOOL, SEPARATOR, EMPTY))
							.append(getFieldTextPart(fields, ID, SEPARATOR, EMPTY))
							.append(getFieldTextPart(fields, TYPE, SEPARATOR, EMPTY)).toString();

			// The label is both the list entry and the map key. Two rights with the same label
			// appear twice in the list but map to the id of the later one.
			availableKeys.add(keyText);
			availableKeysMap.put(keyText, id);
		}

	}

	/**
	 * gets the possible keys for the current user
	 * 
	 * @param toolName
	 *            the name of the tool whose keys are requested
	 */
	public void getAvailableKeys(String toolName) {
		try {
			// list of keys
			availableKeysMap.clear();
			availableKeys.clear();

			String server = GlipsPlugin.getGlipsServer();
			Authenticator authenticator = new EclipseGlipsAuthenticator();
			IAutomationSquareServerAccess access = new AutomationSquareAccess();
			IProgressMonitor monitor = null;

			PLCProgram program = new PLCProgram(server, authenticator, access, monitor);

			// sending the request to the server
			String keys = program.getAvailableKeys(toolName, EMPTY);
			initKeys(keys, ".*"); //$NON-NLS-1$

		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * gets the possible keys for the current user
	 * 
	 * @param program
	 *            the program whose available keys are to be gotten
	 * @param tool
	 *            a regular expression (pattern) that the keys must match
	 */
	public void getAvailableKeys(PLCProgram program, String tool) {
		try {
			// list of keys
			availableKeysMap.clear();
			availableKeys.clear();

			// sending the request to the server
			String toolName = getToolName();
			// The request uses the tool name given to the constructor, and the tool parameter is
			// used only as the filter pattern.
			String keys = program.getAvailableKeys(toolName, program.getKey());
			initKeys(keys, tool);

		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * gets the count of available keys
	 * 
	 * @return
	 */
	public int getAvailableKeysCount() {
		return availableKeys.size();
	}

	/**
	 * gets the map mapping right key names and ids
	 * 
	 * @return
	 */
	public Map<String, String> getAvailableKeysMap() {
		return availableKeysMap;
	}

	/**
	 * opens a dialog box for selecting the keys, and returns the key chosen by
	 * the user
	 * 
	 * @return the key chosen by the user
	 */
	public String selectRightKey() {
		// Reset so that a cancelled dialog or a failure returns null.
		rightKey = null;

		// getting the display
		Display.getDefault().syncExec(this);
		return rightKey;
	}

	/**
	 * asks the remote server of the current automation square tool to associate
	 * a key with the tool
	 * 
	 * @param program
	 *            the program
	 * @param key
	 *            the key with which the program will be associate
	 */
	public void associate(PLCProgram program, String key) {

		try {
			String toolName = getToolName();
			program.associate(program.getKey(), toolName, key);

		} catch (Exception e) {
			handleException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java
	 * .lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		// The elements are the display labels; getText shows them as they are, and run maps the
		// chosen one back to its id.
		return availableKeys.toArray();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface
	 * .viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
	 */
	public Image getImage(Object element) {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
	 */
	public String getText(Object element) {
		return element.toString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse.jface
	 * .viewers.ILabelProviderListener)
	 */
	public void addListener(ILabelProviderListener listener) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang.Object
	 * , java.lang.String)
	 */
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(org.eclipse.jface
	 * .viewers.ILabelProviderListener)
	 */
	public void removeListener(ILabelProviderListener listener) {
	}

	/**
	 * a dialog box in which the user may type a key
	 * 
	 */
	private static class ListDialogWithSelector extends ListDialog {

		public ListDialogWithSelector(Shell parent) {
			super(parent);
		}

		/**
		 * the custom key
		 */
		private String myCustomKey = EMPTY;

		/**
		 * the text widget
		 */
		private org.eclipse.swt.widgets.Text mytext;

		@Override
		protected Control createDialogArea(Composite container) {

			Control ctrl = super.createDialogArea(container);

			GridLayout myGrid = new GridLayout();
			myGrid.numColumns = 2;

			// The custom key row is added under the list inside the dialog area built by
			// ListDialog.
			Composite customKey = new Composite((Composite) ctrl, SWT.NONE);

			customKey.setLayout(myGrid);
			customKey.setLayoutData(new GridData(GridData.FILL_BOTH));

			Label myLabel = new Label(customKey, SWT.NONE);
			mytext = new org.eclipse.swt.widgets.Text(customKey, SWT.NONE);

			myLabel.setText("Custom key:"); //$NON-NLS-1$

			mytext.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			return ctrl;

		}

		private String getCustomKey() {
			return myCustomKey;
		}

		@Override
		protected void okPressed() {

			// The text must be read here, because its widget is disposed once the dialog closes
			// and getCustomKey is called after that.
			myCustomKey = mytext.getText();
			super.okPressed();

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {

		try {
			// creating the dialog
			ListDialogWithSelector dialog = new ListDialogWithSelector(new Shell());
			dialog.setAddCancelButton(true);
			dialog.setContentProvider(this);
			dialog.setLabelProvider(this);
			dialog.setInput(this);
			dialog.setBlockOnOpen(true);
			dialog.setMessage(Messages.AssociateRights_10);
			dialog.setTitle(Messages.AssociateRights_11);

			dialog.open();
			if (dialog.getReturnCode() == Window.OK) {

				// a typed custom key takes precedence over the selection
				String customKey = dialog.getCustomKey();
				// Any non-empty typed text, even only spaces, is returned exactly as typed and is
				// not looked up in the map. Otherwise the selected label is turned into its id.
				if (customKey.length() > 0) {
					rightKey = customKey;

				} else {
					Object selection[] = dialog.getResult();
					// Only a single selection yields a key; otherwise rightKey stays null.
					if (selection.length == 1) {
						rightKey = availableKeysMap.get(selection[0]);
					}
				}

			}

		} catch (Exception e) {
			handleException(e);
		}

	}

}
