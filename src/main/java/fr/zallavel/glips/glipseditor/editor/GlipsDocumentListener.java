package fr.zallavel.glips.glipseditor.editor;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

/**
 * This class represents the Glips document listener listening on changes on the
 * Glips document.
 *
 */
public class GlipsDocumentListener implements IDocumentListener {
	/*
	 * the boolean value indicating the fact that the Glips editor file has been modified
	 */
	private boolean dirty = true;

	/*
	 * the counter of 100 ms ticks waited since the last modification;
	 * the outline view is updated once this counter exceeds 10
	 */
	private byte waitCounter = 10;

	/*
	 * the associated Glips editor
	 */
	private GlipsEditor glipsEditor;

	/*
	 * the boolean for indicating the state of the thread
	 * that updates the outline view
	 */
	private boolean threadRunning = true;

	/*
	 * the thread that updates the outline view
	 */
	UpdateOutlineViewThread updateOutlineViewThread = new UpdateOutlineViewThread();

	// constructor
	/**
	 * Creates a new GlipsDocumentListener instance
	 *
	 * @param glipsEditor
	 */
	GlipsDocumentListener(GlipsEditor glipsEditor) {
		// The update thread is already running when this line runs. It first reads glipsEditor
		// only after its second 100 ms tick, since it starts dirty with the counter at 10.
		this.glipsEditor = glipsEditor;
	}

	// overridden
	public void documentAboutToBeChanged(DocumentEvent event) {
		// the Glips file is modified from now
		// set up the counter value and the dirty state
		// so that the thread that monitors the Glips file
		// updates the outline view shortly
		waitCounter = 0;
		// Each edit resets the counter, so the outline is rescanned only after 11 quiet ticks,
		// about 1.2 s after the last edit.
		dirty = true;
	}

	// overridden
	public void documentChanged(DocumentEvent event) {}

	// disposing
	public void dispose() {
		// This only clears the flag, so the thread stops after its current sleep or update ends,
		// without an interrupt.
		threadRunning = false;
	}

	// thread class
	private class UpdateOutlineViewThread extends Thread {
		private GlipsToken rootToken;

		boolean updateDone = true;

		private GlipsCodeCompleteScanner glipsCodeScanner = new GlipsCodeCompleteScanner();

		// constructor
		UpdateOutlineViewThread() {
			super("UpdateOutline View Thread");
			start();
		}

		public void run() {
			while (threadRunning) {
				// An exception during the scan sets dirty again with the counter above 10, so
				// the scan is retried on the next tick.
				try {
					// sleep 100 ms
					Thread.sleep(100);

					// if the document has been modified
					if (dirty) {
						// the outline is only rescanned once the counter is greater than 10
						// this is done to avoid updating the outline view too much
						// meaning after every character typed in the Glips editor file
						// otherwise the editor can be slow when using the auto-completion
						if (waitCounter > 10) {

							System.out.println("Update Outline");

							if(glipsCodeScanner == null) {
								glipsCodeScanner = new GlipsCodeCompleteScanner();
							}

							// cleared before scanning so that an edit made meanwhile sets it again
							dirty = false;

							// we build the hierarchical tree of the Glips file
							// and update this tree in the outline view
							rootToken = glipsCodeScanner
									.getOutlinePageTree(glipsEditor
											.getDocumentProvider()
											.getDocument(glipsEditor.getEditorInput()));

							// Cleared before posting and set again on the UI thread; the wait loop
							// below keeps rootToken from being replaced while the outline page
							// reads it.
							updateDone = false;

							// the UI thread of the outline content page is
							// updated
							Display.getDefault().asyncExec(new Runnable() {

								public void run() {
									GlipsContentOutlinePage glipsContentOutlinePage = (GlipsContentOutlinePage) glipsEditor
											.getAdapter(IContentOutlinePage.class);
									glipsContentOutlinePage.setInput(rootToken);
									updateDone = true;
								}
							});

							// must wait that the update
							// is done to scan again
							while (!updateDone) {
								Thread.sleep(100);
							}

							waitCounter = 0;
						} else
							waitCounter++;
					}
				} catch (Exception er) {
					dirty = true;
				}
			}
		}
	}
}
