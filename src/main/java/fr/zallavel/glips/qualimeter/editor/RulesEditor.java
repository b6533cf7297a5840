/*
 * Hosts a rules document from a workspace file in an Eclipse editor. init accepts only file
 * inputs; when the file exists it creates the RulesDocument and a workspace listener that closes
 * the editor once the input file is gone. createPartControl splits the area into an upper elements
 * pane and a lower attributes pane, then addViewer fills them with a tab folder and three viewers
 * that share the document. Dirty state lives in a local flag, and listeners learn of changes
 * through property-change events queued on the UI thread. dispose clears the file's problem
 * markers and releases the drop target, the listener, the viewers and the document.
 */
package fr.zallavel.glips.qualimeter.editor;

import fr.zallavel.glips.qualimeter.editor.actions.URLTransferDropTargetListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.URLTransfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public class RulesEditor extends EditorPart {

    private final boolean DEBUG = false;

    public static final String ID = "fr.zallavel.glips.qualimeter.ruleseditor";

    private Logger logger = Logger.getLogger(RulesEditor.class.getName());

    /**
     * Unsaved-changes flag returned by isDirty; setDirty is the only method that changes it.
     */
    private boolean dirty = false;

    /**
     * Stays null unless init finds the input file exists; createPartControl, isSaveAsAllowed,
     * refresh and dispose check for null before using it.
     */
    private RulesDocument document = null;

    private NodesTreeViewer nodesViewer;

    private StyledText text;

    private ResourceChangeListener resourceChangeListener;

    private AttributesTableViewers attributesViewers;

    private MetaInfoViewer metaInfoViewer;

    /**
     * Upper pane, which holds the nodes tree viewer.
     */
    private Composite elementsComposite;

    /**
     * Lower pane, which holds the tab folder with the attribute and meta-info viewers; addViewer
     * does nothing until this exists.
     */
    private Composite attributesComposite;

    private URLTransferDropTargetListener dropListener;

    /**
     * Set only when createPartControl finds a document, so dispose checks it for null.
     */
    private DropTarget target;

    private TabFolder tabFolder;

    private TabFolderSelectionListener tabFolderSelectionListener;

    public RulesEditor() {
        logger.info("RulesEditor launched !");
    }

    /**
     * On a tab change, the meta-info and attribute viewers are told the active tab first, so that
     * the setInput and refresh which follow already know it.
     */
    private class TabFolderSelectionListener implements SelectionListener {

        @Override
        public void widgetSelected(SelectionEvent e) {
            // A TabFolder has one selected item at a time, so the first entry is the tab just
            // chosen.
            TabItem selectedTab = tabFolder.getSelection()[0];
            tabFolder.getItems();
            updateActiveTableView(selectedTab);
            if (attributesViewers != null) {
                attributesViewers.setInput();
                attributesViewers.refresh();
            }
        }

        public void widgetDefaultSelected(SelectionEvent e) {
        }

        private void updateActiveTableView(TabItem tabItem) {
            if (metaInfoViewer != null) {
                metaInfoViewer.updateIsTabActive(tabItem);
            }
            if (attributesViewers != null) {
                attributesViewers.updateCurrentActiveTab(tabItem);
            }
        }
    }

    /**
     * The flag is stored before the notifications are queued, so listeners reading isDirty from
     * the queued runnable see the new value.
     */
    public void setDirty(boolean dirty) {
        // The cast holds because init rejects any input that is not an IFileEditorInput.
        setPartName(((IFileEditorInput) getEditorInput()).getFile().getName());
        this.dirty = dirty;
        // asyncExec runs the property-change events on the UI thread, whichever thread calls
        // setDirty.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                firePropertyChange(IWorkbenchPartConstants.PROP_TITLE);
                firePropertyChange(IEditorPart.PROP_DIRTY);
            }
        });
    }

    public RulesDocument getDocument() {
        return document;
    }

    /**
     * Clears the problem markers of the current file, switches to the new input, clears the dirty
     * flag and revalidates; a marker failure is logged and rethrown before the input changes.
     */
    public void setInput(IFileEditorInput file) throws Exception {
        try {
            ((IFileEditorInput) getEditorInput()).getFile().deleteMarkers("org.eclipse.core.resources.problemmarker",
                    true, IResource.DEPTH_INFINITE);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
            throw e;
        }
        // getEditorInput still returns the previous input before this call, so the markers deleted
        // above belong to the file being replaced.
        super.setInput(file);
        setDirty(false);
        // Needs a document, which init creates only for an existing file.
        document.validate();
    }

    public IFileEditorInput getInput() {
        return (IFileEditorInput) super.getEditorInput();
    }

    /**
     * Unlike refresh, this does not check the viewers for null, so it relies on createPartControl
     * having built them.
     */
    public void doSave(IProgressMonitor monitor) {
        document.doSave(monitor);
        nodesViewer.refresh();
        metaInfoViewer.refresh();
        attributesViewers.refresh();
    }

    /**
     * Save-as failures are shown in an error dialog, not thrown to the caller.
     */
    public void doSaveAs() {
        try {
            document.doSaveAs();
        } catch (CoreException e) {
            MessageBox messageBox = new MessageBox(getSite().getShell(), SWT.ICON_ERROR | SWT.OK);
            messageBox.setMessage(e.getLocalizedMessage());
            messageBox.setText(GLIPSConverterMessages.getString("GLIPSConverter.FileSavingMsg"));
            messageBox.open();
        }
    }

    /**
     * Registers itself with the workspace on construction; on each change it checks whether the
     * editor's input still exists and, if not, closes the editor.
     */
    private class ResourceChangeListener implements IResourceChangeListener {

        private IEditorSite site;

        /**
         * Holds the editor part to close, not an editor input.
         */
        private IEditorPart input;

        private IWorkspace iWorkspace;

        ResourceChangeListener(IWorkspace iWorkspace, IEditorSite site, IEditorPart input) {
            this.iWorkspace = iWorkspace;
            this.site = site;
            this.input = input;
            iWorkspace.addResourceChangeListener(this);
        }

        /**
         * Must be called to unregister, or the workspace keeps sending events to this listener.
         */
        void dispose() {
            iWorkspace.removeResourceChangeListener(this);
        }

        public void resourceChanged(IResourceChangeEvent event) {
            logger.info("RulesEditor.ResourceChangeListener.resourceChanged");
            if (!((IFileEditorInput) getEditorInput()).exists()) {
                Display display = getSite().getShell().getDisplay();
                // Resource events may arrive off the UI thread, so closing is queued on the
                // display; false closes without saving.
                display.asyncExec(new Runnable() {
                    public void run() {
                        site.getPage().closeEditor(input, false);
                    }
                });
            }
        }
    }

    /**
     * A file input that does not exist passes init but leaves the document null, so
     * createPartControl then builds no viewers.
     */
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        if (input instanceof IFileEditorInput) {
            setSite(site);
            setInput(input);

            if (getInput().getFile().exists()) {
                document = new RulesDocument(this);
                resourceChangeListener = new ResourceChangeListener(EditorPlugin.getWorkspace(), site, this);
                if (document == null) {
                    logger.log(Level.SEVERE, "Exception in RulesEditor > Document object is null");
                    throw new PartInitException("Exception in RulesEditor > Document object is null");
                }
            }
        } else {
            // Any input that is not file-based is rejected.
            throw new PartInitException("EXception in RulesEditor > Wrong input");
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Save As is offered only when a document exists and reports that it can save under a new
     * name.
     */
    public boolean isSaveAsAllowed() {
        if (document == null || !document.canSaveAs()) {
            return false;
        }
        return true;
    }

    /**
     * Accepts URL drops by copy, move or link and hands them to a listener bound to the current
     * document.
     */
    private void addDropListener(Composite parent) {
        Transfer[] types = new Transfer[] {URLTransfer.getInstance()};
        int operations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK;
        target = new DropTarget(parent, operations);
        target.setTransfer(types);
        dropListener = new URLTransferDropTargetListener(document);
        target.addDropListener(dropListener);
    }

    /**
     * Builds only the widgets still missing, so repeated calls through changeDocument reuse them
     * and just refresh. The attribute viewers are created before the meta-info and tree viewers
     * because both receive them.
     */
    private void addViewer() {
        if (attributesComposite != null && !attributesComposite.isDisposed()) {
            // A disposed tab folder is rebuilt, but the viewers are only tested for null.
            if (tabFolder == null || tabFolder.isDisposed()) {
                tabFolder = new TabFolder(attributesComposite, 8650752);
                tabFolderSelectionListener = new TabFolderSelectionListener();
                tabFolder.addSelectionListener(tabFolderSelectionListener);
            }
            if (attributesViewers == null) {
                attributesViewers = new AttributesTableViewers(tabFolder, document);
            }
            if (metaInfoViewer == null) {
                metaInfoViewer = new MetaInfoViewer(tabFolder, attributesViewers, document);
            }
            if (nodesViewer == null) {
                nodesViewer = new NodesTreeViewer(elementsComposite, document, attributesViewers, text);
            }
            refresh();
        }
    }

    /**
     * Builds any viewers still missing and refreshes them all, as addViewer does.
     */
    public void changeDocument() {
        addViewer();
    }

    /**
     * Each viewer is refreshed only if built; the document then reinitialises its radio groups and
     * rechecks its elements.
     */
    public void refresh() {
        if (nodesViewer != null)
            nodesViewer.refresh();
        if (attributesViewers != null)
            attributesViewers.refresh();
        if (metaInfoViewer != null)
            metaInfoViewer.refresh();
        if (document != null) {
            document.initRadioGroups();
            document.checkElements(null);
        }
    }

    public void createPartControl(Composite parent) {
        // Both panes become children of a vertical sash, which lets the user drag the split.
        parent = new SashForm(parent, SWT.VERTICAL);

        FormLayout formLayout = new FormLayout();
        parent.setLayout(formLayout);

        elementsComposite = new Composite(parent, SWT.NONE);
        attributesComposite = new Composite(parent, 8388608);

        elementsComposite.setLayout(new FillLayout());
        attributesComposite.setLayout(new FillLayout());

        FormData formData = new FormData();
        formData.left = new FormAttachment(0, 0);
        formData.right = new FormAttachment(100, 0);
        formData.top = new FormAttachment(0, 0);
        // The preference is a percentage of the height; for a ratio of 30 the upper pane ends at
        // 30% and the lower one starts there.
        formData.bottom = new FormAttachment(GLIPSConverterPreferencePage.getVerticalSplitRatio(), 0);
        elementsComposite.setLayoutData(formData);

        formData = new FormData();
        formData.left = new FormAttachment(0, 0);
        formData.right = new FormAttachment(100, 0);
        formData.top = new FormAttachment(GLIPSConverterPreferencePage.getVerticalSplitRatio(), 0);
        formData.bottom = new FormAttachment(100, 0);
        attributesComposite.setLayoutData(formData);
        // A SashForm lays out its children by weights, not by their FormData.
        ((SashForm) parent).setWeights(GLIPSConverterPreferencePage.getVerticalSplitRatio(),
                100 - GLIPSConverterPreferencePage.getVerticalSplitRatio());

        // The viewers and the drop target need the document, so none are built when init found no
        // file.
        if (document != null) {
            addViewer();
            // The drop target is attached to the sash, so drops on either pane reach it.
            addDropListener(parent);
        }
    }

    @Override
    public void setFocus() {}

    /**
     * Marker errors are ignored so that the drop target, listener, viewers and document are still
     * released before the superclass disposes the part.
     */
    @Override
    public void dispose() {
        try {
            ((IFileEditorInput) getEditorInput()).getFile().deleteMarkers("org.eclipse.core.resources.problemmarker",
                    true, IResource.DEPTH_INFINITE);
        } catch (Exception e) {
        }
        if (target != null) {
            target.dispose();
        }
        if (resourceChangeListener != null) {
            resourceChangeListener.dispose();
        }
        if (attributesViewers != null) {
            attributesViewers.dispose();
        }
        if (metaInfoViewer != null) {
            metaInfoViewer.dispose();
        }
        if (nodesViewer != null) {
            nodesViewer.dispose();
        }
        if (document != null) {
            document.dispose();
        }
        super.dispose();
    }
}
