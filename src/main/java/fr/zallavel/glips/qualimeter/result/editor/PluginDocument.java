/*
 * Holds the parsed DOM of the XML result file shown by PluginEditorPart and carries out every edit
 * the editor offers on it. These edits are marking findings corrected or uncorrected, justifying
 * them, copying their names, sorting, and saving as gqre, html or csv. Loading parses the editor
 * input's file, resets the id index and undo history, reloads the viewer and registers this object
 * as a workspace listener. After that, a disk change to the file triggers a reload unless this
 * object is the one writing it. Edits go through undoRedo and are closed by endAction, and
 * documentModified then derives the dirty flag from whether anything can be undone.
 */
package fr.zallavel.glips.qualimeter.result.editor;

import fr.zallavel.glips.apis.GlipsEntityInfo;
import fr.zallavel.glips.apis.eclipse.PLCProgram;
import fr.zallavel.glips.core.CsvDocumentWriter;
import fr.zallavel.glips.core.HtmlDocumentWriter;
import fr.zallavel.glips.core.XmlDocumentWriter;
import fr.zallavel.glips.pac.Message;
import fr.zallavel.glips.qualimeter.result.editor.sorters.ChildSorter;
import fr.zallavel.glips.qualimeter.result.editor.utils.PluginConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.part.FileEditorInput;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * 
 * A document which registers the whole operations which can be performed on an
 * xml document edited with this plugin
 * 
 */
public class PluginDocument implements IResourceChangeListener,
		IResourceDeltaVisitor {

	/**
	 * the class validating the input text into the justification dialog box
	 */
	private final class JustificationValidator implements IInputValidator {
		/**
		 * Returns an error text for null or empty input, which keeps the dialog's OK button
		 * disabled; returning null accepts the text.
		 */
		@Override
		public String isValid(final String newText) {
			if (newText == null || newText.length() <= 0) {
				return Messages.getString("PluginDocument.JustificationValidation"); //$NON-NLS-1$
			} else {
				return null;
			}
		}
	}

	// the sign used to separate justified variables
	private final static String VARIABLES_SEPARATOR = ","; //$NON-NLS-1$

	// the maximum number of messages which can be displayed in justify
	// dialog box
	private final static int MAX_DISPLAYED_MESSAGE = 3;

	// the maximum number of variables which can be displayed in justify
	// dialog box
	private final static int MAX_DISPLAYED_VARIABLES = 7;

	/**
	 * Parsed DOM of the editor input; stays null until a non-empty file has been parsed.
	 */
	private Document document;
	/**
	 * Index from id attribute to element, built lazily by createIdMap on the first idref lookup
	 * and set back to null on each load.
	 */
	private HashMap<String, Element> idMap;
	private PluginEditorPart editorPart;
	private UndoRedo undoRedo = new UndoRedo();
	/**
	 * True while doSave writes a file, so visit ignores the change event caused by this editor's
	 * own write instead of reloading.
	 */
	private boolean inside = false;
	/**
	 * Set to this object while it is registered with the workspace; doLoad and dispose check it so
	 * the listener is removed before being added again.
	 */
	IResourceChangeListener changeListener = null;

	/**
	 * Parses the input at once, so editorPart must already have its editor input set.
	 */
	public PluginDocument(final PluginEditorPart editorPart) {
		this.editorPart = editorPart;
		doLoad();
	}

	/**
	 * Unregisters any earlier listener first so a reload never leaves two registrations. An empty
	 * file is skipped entirely, with no parse and no listener, and document keeps its previous
	 * value. Every failure is shown in an error dialog rather than thrown, so the caller carries
	 * on with the old document.
	 */
	private void doLoad() {
		try {
			IFile iFile;

			if (changeListener != null) {
				editorPart.getInput().getFile().getWorkspace()
						.removeResourceChangeListener(changeListener);
				changeListener = null;
			}
			iFile = ((IFileEditorInput) editorPart.getEditorInput()).getFile();

			// Syncs the workspace with the disk first, so getContents does not fail on a resource
			// that is out of date.
			iFile.refreshLocal(IResource.DEPTH_ZERO, null);

			// The stream is opened only to test for emptiness and is closed at once; the parse
			// below reads the file from disk through its location.
			final InputStream contents = iFile.getContents();
			final int available;
			try {
				available = contents.available();
			} finally {
				contents.close();
			}
			if (available != 0) {
				final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
						.newInstance();
				documentBuilderFactory.setValidating(false);
				// no external entities or DTDs are resolved while parsing
				documentBuilderFactory.setFeature(
						"http://xml.org/sax/features/external-general-entities", false);
				documentBuilderFactory.setFeature(
						"http://xml.org/sax/features/external-parameter-entities", false);
				documentBuilderFactory.setFeature(
						"http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

				final File gqreFile = iFile.getLocation().toFile();

				if (gqreFile != null) {
					document = documentBuilderFactory.newDocumentBuilder()
							.parse(gqreFile);
					// twins and undo steps of the previous DOM no longer apply
					idMap = null;
					undoRedo = new UndoRedo();

					// The viewer is reloaded only after the new DOM and the reset state are in
					// place.
					editorPart.changeDocument();

					changeListener = this;

					editorPart.getInput().getFile().getWorkspace()
							.addResourceChangeListener(changeListener,
									IResourceChangeEvent.POST_CHANGE);
				}
			}
		} catch (final SAXParseException e) {
			MessageDialog.openError(
					Display.getDefault().getActiveShell(),
					"Loading GQRE file error",
					"Error while loading gqre file. More detail: "
							+ e.toString());
		} catch (final IOException e) {
			MessageDialog.openError(
					Display.getDefault().getActiveShell(),
					"Loading GQRE file error",
					"Error while loading gqre file. More detail: "
							+ e.toString());
		} catch (final ParserConfigurationException e) {
			MessageDialog.openError(
					Display.getDefault().getActiveShell(),
					"Loading GQRE file error",
					"Error while loading gqre file. More detail: "
							+ e.toString());
		} catch (final CoreException e) {
			MessageDialog.openError(
					Display.getDefault().getActiveShell(),
					"Loading GQRE file error",
					"Error while loading gqre file. More detail: "
							+ e.toString());
		} catch (final SAXException e) {
			MessageDialog.openError(
					Display.getDefault().getActiveShell(),
					"Loading GQRE file error",
					"Error while loading gqre file. More detail: "
							+ e.toString());
		}
	}

	/**
	 * The target's extension chooses the writer, and any other extension writes nothing. Only a
	 * gqre save rebinds the editor to the target and clears the dirty flag through setInput; html
	 * and csv are exports that leave the editor on its current file. The inside flag covers the
	 * whole write and is cleared in finally even when writing fails.
	 */
	private void doSave(final IFileEditorInput file) {
		try {
			inside = true;

			if (file.getFile().getFileExtension().equals("gqre")) {
				XmlDocumentWriter.write(file.getFile(), document, null);

				file.getFile().refreshLocal(IResource.DEPTH_ZERO, null);

				editorPart.setInput(file);
			}
			if (file.getFile().getFileExtension().equals("html")) {
				HtmlDocumentWriter.write(file.getFile(), document, null, true);

				file.getFile().refreshLocal(IResource.DEPTH_ZERO, null);
			}
			if (file.getFile().getFileExtension().equals("csv")) {
				CsvDocumentWriter.write(file.getFile(), document, null, true);

				file.getFile().refreshLocal(IResource.DEPTH_ZERO, null);
			}
		} catch (final Exception e) {
			MessageDialog.openError(
					Display.getDefault().getActiveShell(),
					"Saving GQRE file error",
					"Error while saving file. More detail: "
							+ e.toString());
		} finally {
			inside = false;
		}
	}

	/**
	 * Saves to the current input; the progress monitor is not used.
	 */
	public void doSave(final IProgressMonitor monitor) {
		doSave((IFileEditorInput) editorPart.getEditorInput());
	}

	/**
	 * Cancelling does nothing. If the chosen file does not exist, it is first created as a copy of
	 * the current file's contents. doSave then overwrites it in the format its extension selects.
	 */
	public void doSaveAs() throws CoreException {
		final SaveAsDialog dialog = new SaveAsDialog(editorPart.getSite()
				.getShell());
		dialog.setOriginalFile(((IFileEditorInput) editorPart.getEditorInput())
				.getFile());

		// setMessage is called after create so the dialog's title area it writes into already
		// exists.
		dialog.create();

		dialog.setMessage(Messages.getString("PluginDocument.SaveAsMessage")); //$NON-NLS-1$

		if (dialog.open() != Window.CANCEL) {
			final IFile file = EditorPlugin.getWorkspace().getRoot().getFile(
					dialog.getResult());

			if (!file.exists()) {
				file.create(
						((IFileEditorInput) editorPart.getEditorInput())
								.getFile().getContents(), false, null);
			}

			final IFileEditorInput newInput = new FileEditorInput(file);
			doSave(newInput);
		}
	}

	/**
	 * Returns the root element, or null when nothing has been loaded.
	 */
	public Object getDocumentElement() {
		if (document != null) {
			return document.getDocumentElement();
		} else {
			return null;
		}
	}

	/**
	 * An empty selection yields the root, a single selection yields its node, and a multiple
	 * selection yields null. The first element is cast to Node before the size is checked, so the
	 * selection must hold DOM nodes.
	 */
	public Node getSelectedNode(final IStructuredSelection selection) {

		IStructuredSelection selectionElement = selection;

		if (!selectionElement.isEmpty()) {
			// if only one element is selected, then we return it

			Node selected = (Node) selectionElement.getFirstElement();

			if (selectionElement.size() == 1) {
				return selected;
			} else {
				return null;
			}
		} else {
			// if no element is selected, we return the document root

			return document.getDocumentElement();
		}
	}

	public Document getDocument() {
		return document;
	}

	/**
	 * Revert is offered only while there are unsaved changes.
	 */
	public boolean canRevert() {
		return editorPart.isDirty();
	}

	public boolean canUndo() {
		return undoRedo.canUndo();
	}

	public boolean canRedo() {
		return undoRedo.canRedo();
	}

	/**
	 * Re-reading the file also replaces the undo history, so documentModified recomputes the dirty
	 * flag from the fresh history.
	 */
	public void doRevert() {
		doLoad();
		documentModified();
	}

	public void doUndo() {
		// documentModified runs only when doUndo reports that a step was undone; doRedo below
		// follows the same rule.
		if (undoRedo.doUndo()) {
			documentModified();
		}
	}

	public void doRedo() {
		if (undoRedo.doRedo()) {
			documentModified();
		}
	}

	/**
	 * Only fatal, error, warning and info elements are changed; anything else, including null,
	 * returns doEndAction as passed in. A missing or non-true corrected attribute counts as false.
	 * On a real change, it sets the new value, shifts one finding between the level count and
	 * correctedCount on every ancestor, and, with doReferencedElement, repeats once for the
	 * element named by idref. Returns true if this call changed something or doEndAction was
	 * already true.
	 */
	private boolean doMarkCorrected(Object element, boolean doEndAction,
			final boolean corrected, final boolean doReferencedElement) {
		if (element != null && element instanceof Element) {
			String level = ((Element) element).getNodeName();

			if (level.equals("fatal")
					|| level.equals("error")
					|| level.equals(PluginConstants.WARNING)
					|| level.equals(PluginConstants.INFO)) {
				String correctedAttribute = ((Element) element).getAttribute("corrected");

				if (!correctedAttribute.equalsIgnoreCase("true")) { //$NON-NLS-1$
					correctedAttribute = "false"; //$NON-NLS-1$
				} else {
					correctedAttribute = "true"; //$NON-NLS-1$
				}

				String oldValue = "true"; //$NON-NLS-1$
				String newValue = "false"; //$NON-NLS-1$
				int increment = -1;

				// Example: marking an error whose corrected attribute is absent reads it as false.
				// newValue true differs, so the attribute is set, and increment 1 raises
				// correctedCount by one and lowers errorCount by one on each ancestor.
				if (corrected) {
					oldValue = "false"; //$NON-NLS-1$
					newValue = "true"; //$NON-NLS-1$
					increment = 1;
				}

				// Already in the requested state: nothing is recorded, so marking twice is a
				// no-op.
				if (!correctedAttribute.equals(newValue)) {
					undoRedo.setAttribute((Element) element,
							"corrected", oldValue, newValue);

					doEndAction = true;

					adjustUncorrectedErrorCount((Element) element, level,
							increment);

					// The recursive call passes false, so the idref link is followed only one step
					// and two elements referencing each other cannot loop.
					if (doReferencedElement) {
						element = getReferencedElement((Element) element);
						doMarkCorrected(element, doEndAction, corrected, false);
					}
				}
			}
		}

		return doEndAction;
	}

	/**
	 * Applies the mark to every selected item and closes a single undo action for all of them. If
	 * no item changed, no action is closed and the viewer is not refreshed.
	 */
	private void doMark(final IStructuredSelection selection,
			final boolean corrected) {
		if (!selection.isEmpty()) {
			// if one or many element are selected, then we launch the operation
			// over each of them

			final Iterator<?> iterator = selection.iterator();
			Boolean doEndAction = false;

			while (iterator.hasNext()) {
				doEndAction = doMarkCorrected(iterator.next(), doEndAction,
						corrected, true);
			}

			if (doEndAction) {
				undoRedo.endAction();
				documentModified();
				editorPart.refresh();
			}
		}
	}

	public void doMarkCorrected(final IStructuredSelection selection) {
		doMark(selection, true);
	}

	public void doMarkUncorrected(final IStructuredSelection selection) {
		doMark(selection, false);
	}

	/**
	 * Before the element is detached, each ancestor's counters are lowered to keep totals
	 * consistent. A corrected finding decrements correctedCount, where a missing value counts as
	 * 0. Any other finding decrements the attribute named after its level, so an error turns
	 * errorCount 5 into 4, while an absent level count stays empty. The caller closes the undo
	 * action.
	 */
	private void removeElement(final Element element) {
		final String level = element.getNodeName();
		final String corrected = element.getAttribute("corrected");

		// updating the counters of the ancestors, then removing the element
		Node parent = element.getParentNode();

		// Walks every ancestor up to the document node; non-element nodes such as the Document
		// itself are skipped.
		while (parent != null) {
			if (parent instanceof Element) {
				if (corrected.equalsIgnoreCase("true")) { //$NON-NLS-1$
					String oldCorrectedErrorCount = ((Element) parent).getAttribute("correctedCount");

					if (oldCorrectedErrorCount.length() == 0) {
						oldCorrectedErrorCount = "0"; //$NON-NLS-1$
					}

					String newCorrectedErrorCount = Integer
							.toString(Integer.parseInt(oldCorrectedErrorCount) - 1);

					undoRedo.setAttribute((Element) parent,
							"correctedCount", oldCorrectedErrorCount,
							newCorrectedErrorCount);
				} else {
					String oldCount = ((Element) parent).getAttribute(level + "Count"); //$NON-NLS-1$
					final String newCount;

					if (!"".equals(oldCount)) { //$NON-NLS-1$
						newCount = Integer.toString(Integer.parseInt(oldCount) - 1);
					} else {
						newCount = oldCount;
					}

					undoRedo.setAttribute((Element) parent, level + "Count", //$NON-NLS-1$
							oldCount, newCount);
				}
			}

			parent = parent.getParentNode();
		}
		undoRedo.removeNode(element);
	}

	/**
	 * Moves delta findings between the two counters on every ancestor element: correctedCount
	 * rises by delta, with a missing value read as 0, and the level count falls by delta. With
	 * delta -1 on an error, correctedCount 3 becomes 2 and errorCount 1 becomes 2.
	 */
	private void adjustUncorrectedErrorCount(final Element element,
			final String level, final int delta) {
		Node parent = element.getParentNode();

		while (parent != null) {
			if (parent instanceof Element) {
				String oldCorrectedErrorCount = ((Element) parent).getAttribute("correctedCount");

				if (oldCorrectedErrorCount.length() == 0) {
					oldCorrectedErrorCount = "0"; //$NON-NLS-1$
				}

				String newCorrectedErrorCount = Integer
						.toString(Integer.parseInt(oldCorrectedErrorCount) + delta);

				undoRedo.setAttribute((Element) parent,
						"correctedCount", oldCorrectedErrorCount,
						newCorrectedErrorCount);

				String oldCount = ((Element) parent).getAttribute(level + "Count"); //$NON-NLS-1$

				String newCount = Integer.toString(Integer.parseInt(oldCount)
						- delta);

				undoRedo.setAttribute((Element) parent, level + "Count", //$NON-NLS-1$
						oldCount, newCount);
			}

			parent = parent.getParentNode();
		}
	}

	/**
	 * Resolves idref through the id index, building the index on first use. Returns null when
	 * idref is absent or matches no id, because empty ids are never indexed.
	 */
	public Element getReferencedElement(final Element element) {
		if (idMap == null) {
			createIdMap();
		}
		return idMap.get(element.getAttribute("idref"));
	}

	/**
	 * Setting the current value does nothing; any real change is recorded as its own undo action
	 * and marks the document modified.
	 */
	public void changeAttribute(final Element element,
			final String attributeName, final String newAttributeValue) {
		String oldAttributeValue = element.getAttribute(attributeName);

		if (!oldAttributeValue.equals(newAttributeValue)) {
			undoRedo.setAttribute(element, attributeName, oldAttributeValue,
					newAttributeValue);
			undoRedo.endAction();
			documentModified();
		}
	}

	/**
	 * Depth-first walk that indexes every element with a non-empty id; when ids repeat, the
	 * element visited last wins.
	 */
	private void treatElement(final Element element) {
		final String id = element.getAttribute("id");

		if (id.length() != 0) {
			idMap.put(id, element);
		}

		for (Node child = element.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (child instanceof Element) {
				treatElement((Element) child);
			}
		}
	}

	private void createIdMap() {
		idMap = new HashMap<String, Element>();
		treatElement(document.getDocumentElement());
	}

	private void documentModified() {
		// The editor is dirty exactly when undoRedo has something to undo, so undoing back to the
		// load point clears the flag.
		if (!undoRedo.canUndo()) {
			editorPart.setDirty(false);
		} else {
			editorPart.setDirty(true);
		}

		// after the dirty flag, which Revert's enablement reads
		PluginActionBarContributor.getInstance().enableGlobalActions(this);
	}

	@Override
	public void resourceChanged(final IResourceChangeEvent event) {
		// Only POST_CHANGE events are handled; the delta tree is walked with visit, and a failure
		// there is only printed.
		if (event.getType() != IResourceChangeEvent.POST_CHANGE) {
			return;
		}

		try {
			IResourceDelta d = event.getDelta();
			d.accept(this);
		} catch (final CoreException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean visit(final IResourceDelta delta) throws CoreException {
		IResource res = delta.getResource();

		switch (delta.getKind()) {
			case IResourceDelta.CHANGED :
				if (res.equals(editorPart.getInput().getFile())) {

					if (!inside) {
						// a refresh from the disk notifies on a worker thread, and the viewer is
						// reloaded on the UI thread, unless the editor was closed meanwhile
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								if (editorPart != null) {
									doLoad();
									editorPart.refresh();
								}
							}
						});
					}
				}
				break;
		}

		return true;
	}

	/**
	 * Unregisters from the workspace and drops the editor reference. The runnable queued in visit
	 * checks that reference, so a reload scheduled before disposal is skipped.
	 */
	public void dispose() {
		if (changeListener != null) {
			editorPart.getInput().getFile().getWorkspace()
					.removeResourceChangeListener(this);
		}
		editorPart = null;
		changeListener = null;
	}

	/**
	 * This method justifies the given selected entities
	 * 
	 * @param selection
	 *            the list of selected entities
	 */
	@SuppressWarnings("unchecked")
	public void doJustify(IStructuredSelection selection) {

		if (selection == null || selection.isEmpty()) {
			return;
		}
		// justifyMap maps each rule id to its comma-joined variables, myEntityInfoMap keeps the
		// entity details per rule, and myEntityInfo gathers all items for the dialog text.
		final Map<String, String> justifyMap = new HashMap<String, String>();
		final Map<String, GlipsEntityInfo> myEntityInfoMap = new HashMap<String, GlipsEntityInfo>();
		final GlipsEntityInfo myEntityInfo = new GlipsEntityInfo();
		myEntityInfo.initialize();

		String variablesList = "";
		String messages = "";
		String message = "";

		Element element;
		String variable;
		String ruleId;

		String location;

		// collecting the variables to justify for each selected element

		boolean canBeJustified = true;
		for (Iterator iterator2 = selection.iterator(); iterator2.hasNext();) {
			Object element2 = iterator2.next();

			if (element2 instanceof Element) {
				element = (Element) element2;

				// An element whose id starts with s takes its rule id, variable and location from
				// the element its idref points to. Its message is still its own name attribute.
				if (((Element) element2).hasAttribute("id")
						&& ((Element) element2).getAttribute("id").startsWith(
								"s")) {
					// we get the rule id from the referenced node(r element)
					// this node is not selected
					ruleId = getBrotherElementRuleId(element);

					// the element variable is in the referenced node (r
					// element)
					Element referencedElement = getReferencedElement(element);
					variable = referencedElement
							.getAttribute("variable");

					location = referencedElement.getAttribute("location");
					message = ((Element) element2)
							.getAttribute("name");

				} else {
					// Any other element carries its own variable and location and takes the rule
					// id from its parent.
					variable = element.getAttribute("variable");
					location = element.getAttribute("location");
					message = ((Element) element2)
							.getAttribute("name");

					ruleId = getElementRuleId(element);
				}

				// An item is used only if a rule id was found and it has a variable or a message.
				// Otherwise canBeJustified becomes false and the item is left out, while the
				// remaining items are still processed.
				if (ruleId != null && !"".equals(ruleId)
						&& (variable.length() > 0 || message.length() > 0)) {
					String variables = justifyMap.get(ruleId);

					// Example: items of rule R1 with variables A, empty and C produce A,C, since
					// an empty variable adds nothing.
					if ((variables == null) || (variables.isEmpty())) {
						// adding the first variable of a rule to justify
						variables = variable;
					} else if (!variable.isEmpty()) {
						// concatenating variables
						variables += VARIABLES_SEPARATOR + variable;
					}

					if ((variablesList == null) || (variablesList.isEmpty())) {
						// adding the first variable of all the rules to justify
						variablesList = variable;
					} else if (!variable.isEmpty()) {
						// concatenating variables
						variablesList += VARIABLES_SEPARATOR + variable;
					}

					// updating justification info for the matching rule
					justifyMap.put(ruleId, variables);

					// A blank location is replaced by NO_LOCATION before being recorded.
					if ((location == null) || ("".equals(location.trim()))) {
						location = "NO_LOCATION";
					}
					myEntityInfo.Add(variable, location, message);
					// Each rule gets its own GlipsEntityInfo, created on the first item of that
					// rule and reused for later ones.
					GlipsEntityInfo entityInfo = myEntityInfoMap.get(ruleId);
					if (entityInfo != null) {
						entityInfo.Add(variable, location, message);
					} else {
						entityInfo = new GlipsEntityInfo();
						entityInfo.initialize();
						entityInfo.Add(variable, location, message);
					}

					myEntityInfoMap.put(ruleId, entityInfo);

				} else {
					canBeJustified = false;
				}
			}
		}

		// Excluded items are reported, yet the dialog is still offered for the usable ones.
		if (!canBeJustified) {
			MessageDialog
					.openInformation(
							editorPart.getSite().getShell(),
							"Attention", Messages.getString("PluginDocument.JustifyImpossibleMessage")); //$NON-NLS-1$
		}

		InputDialog dialog = null;

		// With no variables at all, the text shows the messages, capped by MAX_DISPLAYED_MESSAGE.
		// If some items have only a message, getVariables is given four (MAX_DISPLAYED_VARIABLES -
		// 3) and those messages follow. Otherwise getVariables is given seven.
		if (variablesList.isEmpty()) {
			messages = myEntityInfo.getMessages(MAX_DISPLAYED_MESSAGE);
		} else if (!myEntityInfo.getMessagesForEmptyVar(MAX_DISPLAYED_MESSAGE)
				.isEmpty()) {
			variablesList = myEntityInfo
					.getVariables(MAX_DISPLAYED_VARIABLES - 3);
			variablesList += VARIABLES_SEPARATOR
					+ myEntityInfo
							.getMessagesForEmptyVar(MAX_DISPLAYED_MESSAGE);
		} else {
			variablesList = myEntityInfo
					.getVariables(MAX_DISPLAYED_VARIABLES);
		}

		final String dialogMessage = Messages
				.getString("PluginDocument.JustifyDialogMessage")
				+ (!variablesList.isEmpty() ? variablesList : messages);

		// When there is neither a variable nor a message to show, dialog stays null and nothing is
		// justified.
		if (!variablesList.isEmpty() || (messages.length() > 0)) {
			dialog = new InputDialog(editorPart.getSite().getShell(),
					Messages.getString("PluginDocument.JustifyDialogTitle"), //$NON-NLS-1$
					dialogMessage, null, new JustificationValidator());
		}

		// Only after OK: each rule is justified through a PLCProgram on the edited file, using the
		// dialog text and that rule's variables and entity info. Then every selected element and
		// its referenced element are removed, with ancestor counts updated.
		if ((dialog != null) && dialog.open() == InputDialog.OK) {
			try {
				// searching for the rules having variables to
				// justify
				for (Iterator<Map.Entry<String, String>> iterator = justifyMap
						.entrySet().iterator(); iterator.hasNext();) {
					Map.Entry<String, String> entry = iterator.next();

					ruleId = entry.getKey();
					final PLCProgram program = new PLCProgram(editorPart
							.getInput().getFile(), new NullProgressMonitor());

					program.justify(program.getKey(), ruleId,
							dialog.getValue(), entry.getValue(),
							myEntityInfoMap.get(ruleId));
				}

				// at the end, if the justification ended with success,
				// then we unmark the selected justified elements

				for (Iterator iterator = selection.iterator(); iterator
						.hasNext();) {
					Object element2 = iterator.next();

					if (element2 instanceof Element) {
						element = (Element) element2;

						// getting the referenced node
						Element refElement = getReferencedElement(element);

						// remove selected element
						removeElement(element);

						// remove referenced element
						if (refElement != null) {
							removeElement(refElement);
						}
					}
				}

			} catch (final Exception e) {
				// Any failure is logged to the plugin log and shown in a message. Removals made
				// before the failure stay in the history.
				EditorPlugin
						.getDefault()
						.getLog()
						.log(new Status(
								IStatus.ERROR,
								"fr.zallavel.glips.qualimeter.result.editor", 0, "", e)); //$NON-NLS-1$ //$NON-NLS-2$
				new Message("" + "error", e.toString(), SWT.ICON_ERROR);

			} finally {
				// Runs on success and on failure, closing all removals as one undo action and
				// refreshing the dirty state and the viewer.
				undoRedo.endAction();
				documentModified();
				editorPart.refresh();
			}
		}
	}

	/**
	 * 
	 * This method allows to copy selection
	 * 
	 * @param selection
	 *            the list of selected entities
	 */
	public void doCopy(IStructuredSelection selection) {
		// Puts the name attribute of each selected element on the clipboard as plain text, one per
		// line with a trailing newline; non-element items are skipped.
		if (selection.isEmpty()) {
			return;
		}
		String textToCopy = "";
		Iterator iterator;
		Object element;

		iterator = selection.iterator();
		while (iterator.hasNext()) {
			element = iterator.next();
			if (element instanceof Element) {
				textToCopy += ((Element) element)
						.getAttribute("name") + "\n";
			}

		}
		Clipboard cb = new Clipboard(Display.getDefault());
		TextTransfer textTransfer = TextTransfer.getInstance();
		cb.setContents(new Object[] { textToCopy },
				new Transfer[] { textTransfer });

	}

	/**
	 * This method returns the rule identifier for the given element
	 * 
	 * @param element
	 *            the element
	 * @return the rule identifier
	 */
	private String getElementRuleId(Element element) {
		// The rule id is read from the parent, not from the element itself. Returns null for a
		// null element or for a parent without ruleId.
		if (element == null) {
			return null;
		}
		// the sub-element doesn't have the rule id
		// we return the sub-elemnt parent'rule id
		if (!((Element) element.getParentNode())
				.hasAttribute("ruleId")) {
			return null;
		}
		return ((Element) element.getParentNode())
				.getAttribute("ruleId");
	}

	/**
	 * used to get rule id of the connected element ! connection by using the
	 * referenced element : exple <s> <r id=rj> <r idref=rj>
	 */
	private String getBrotherElementRuleId(Element element) {
		// referenced element is in the <s> sarch the same in the <m>
		if (element == null) {
			return null;
		}
		final String idref = element.getAttribute("idref");
		// Without an idref there is nothing to look up.
		if (idref == null || idref.length() == 0) {
			return null;
		}

		// Create XPathFactory object
		Document document = element.getOwnerDocument();
		XPathFactory xFactory = XPathFactory.newInstance();

		// Create XPath object
		XPath xpath = xFactory.newXPath();

		// the idref value is bound as a variable, not concatenated into the
		// expression
		xpath.setXPathVariableResolver(new XPathVariableResolver() {
			// Every variable in the expression resolves to idref, which is fine because only
			// $idref is used.
			@Override
			public Object resolveVariable(QName variableName) {
				return idref;
			}
		});

		try {
			// create XPathExpression object
			XPathExpression expr = xpath.compile("//*[@id=$idref]");

			// evaluate expression result on XML document
			Object result = expr.evaluate(document, XPathConstants.NODE);

			// When no element has that id, the result is not a Node and null is returned.
			// Otherwise the rule id comes from the found element's parent, as getElementRuleId
			// reads it.
			if (!(result instanceof Node)) {
				return null;
			}

			return getElementRuleId((Element) result);

		} catch (final XPathExpressionException e) {
			// A compile or evaluation error is printed, and the method falls through to null.
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Method to sort the attribute "attribute" with the value getted in the
	 * selection
	 * 
	 * @param attribute
	 *            : the name of the attribute on which we want to sort.
	 * @param selection
	 *            : the tree element currently selected
	 */
	public void doSort(String attribute, IStructuredSelection selection) {
		// Sorts the children of the node chosen by getSelectedNode by the given attribute. A null
		// or empty attribute does nothing.
		if (selection == null || selection.isEmpty()) {
			return;
		}
		if (attribute != null && attribute.length() != 0) {
			PluginLog.logDebug("DoSort :" + attribute);
			ChildSorter.sort(getSelectedNode(selection), attribute, null);
		}
	}
}
