/*
 * Tests PluginDocument's mark corrected, mark uncorrected, undo, redo and revert on a fresh temp
 * copy of sample.gqre for each test. open builds the editor context: an IFile reading the copy,
 * and a part whose dirty flag lives in a one-element array so setDirty and isDirty agree. It also
 * takes the Revert action from the handler that PluginActionBarContributor registers on its action
 * bars. In the file the root starts at errorCount 4 and correctedCount 0, and one mark moves two
 * errors at the root, one for each twin.
 */
package fr.zallavel.glips.qualimeter.result.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.w3c.dom.Element;

/**
 * Marking messages of a .gqre in the result viewer's model moves the counters of their
 * ancestors, through undo, redo and revert.
 */
public class PluginDocumentTest
{
	/**
	 * Set by open before each test; revert is the action whose enabled state the revert test
	 * follows.
	 */
	private PluginEditorPart part;
	private PluginDocument document;
	private IAction revert;

	/**
	 * Opens a copy of sample.gqre as the editor would: a file input on a workspace file.
	 */
	@Before
	public void open() throws Exception
	{
		final File gqre = File.createTempFile("sample", ".gqre");
		gqre.deleteOnExit();
		try (InputStream sample = getClass().getResourceAsStream("sample.gqre"))
		{
			Files.copy(sample, gqre.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		IFile file = mock(IFile.class);
		when(file.getContents()).thenAnswer(i -> new FileInputStream(gqre));
		when(file.getLocation()).thenReturn(new Path(gqre.getAbsolutePath()));
		when(file.getWorkspace()).thenReturn(mock(IWorkspace.class));
		IFileEditorInput input = mock(IFileEditorInput.class);
		when(input.getFile()).thenReturn(file);
		part = mock(PluginEditorPart.class);
		when(part.getEditorInput()).thenReturn(input);
		when(part.getInput()).thenReturn(input);
		// An array so the lambdas can write the flag: setDirty stores it and isDirty reads it
		// back, which is what the revert test checks.
		final boolean[] dirty = { false };
		doAnswer(a -> dirty[0] = a.getArgument(0)).when(part).setDirty(anyBoolean());
		when(part.isDirty()).thenAnswer(a -> dirty[0]);
		IActionBars bars = mock(IActionBars.class);
		new PluginActionBarContributor().init(bars, mock(IWorkbenchPage.class));
		ArgumentCaptor<IAction> handler = ArgumentCaptor.forClass(IAction.class);
		// Captures the handler registered under "revert"; verify fails if init registered none.
		verify(bars).setGlobalActionHandler(eq("revert"), handler.capture());
		revert = handler.getValue();
		document = new PluginDocument(part);
	}

	private Element byId(String id)
	{
		return DocumentParserUtils.getElementById(document.getDocument(), id);
	}

	/**
	 * Mark corrected moves one error from errorCount to correctedCount on every ancestor of the
	 * message and of its twin; undo puts them back, redo again.
	 */
	@Test
	public void markCorrectedMovesCountersAndUndoRestoresThem()
	{
		// Worked: the root goes from 4 errors and 0 corrected to 2 and 2, because it holds both r1
		// and its twin s1; rule 3 and folder MAIN each end at one error and one corrected.
		document.doMarkCorrected(new StructuredSelection(byId("r1")));

		assertEquals("true", byId("s1").getAttribute("corrected"));
		assertEquals("1", byId("3").getAttribute("errorCount"));
		assertEquals("1", byId("3").getAttribute("correctedCount"));
		assertEquals("1", byId("MAIN").getAttribute("errorCount"));
		assertEquals("1", byId("MAIN").getAttribute("correctedCount"));
		Element root = document.getDocument().getDocumentElement();
		assertEquals("2", root.getAttribute("errorCount"));
		assertEquals("2", root.getAttribute("correctedCount"));
		verify(part).setDirty(true);

		document.doUndo();
		assertNotEquals("true", byId("s1").getAttribute("corrected"));
		// Undo restores the file's counts, 4 and 0, and marks the part clean again.
		assertEquals("4", root.getAttribute("errorCount"));
		assertEquals("0", root.getAttribute("correctedCount"));
		verify(part).setDirty(false);

		document.doRedo();
		// Redo repeats the mark, bringing the root back to 2 errors.
		assertEquals("2", root.getAttribute("errorCount"));
	}

	/**
	 * A selection holding both twins, or a message already corrected, counts each error once;
	 * mark to correct moves it back.
	 */
	@Test
	public void twinsAndRepeatedMarksCountOnce()
	{
		// Both twins selected, then s1 marked again: the root still ends at 2 and 2, the same as
		// after a single mark.
		document.doMarkCorrected(new StructuredSelection(new Object[] { byId("r1"), byId("s1") }));
		document.doMarkCorrected(new StructuredSelection(byId("s1")));
		Element root = document.getDocument().getDocumentElement();
		assertEquals("2", root.getAttribute("errorCount"));
		assertEquals("2", root.getAttribute("correctedCount"));

		// Unmarking through s1 also clears r1, writing corrected="false" rather than removing the
		// attribute.
		document.doMarkUncorrected(new StructuredSelection(byId("s1")));
		assertEquals("4", root.getAttribute("errorCount"));
		assertEquals("0", byId("MAIN").getAttribute("correctedCount"));
		assertEquals("false", byId("r1").getAttribute("corrected"));
	}

	/**
	 * The first mark enables Revert; Revert reloads the file: the edit is gone, nothing is left to
	 * undo, the editor is clean, and a new mark moves the counters of the reloaded twins.
	 */
	@Test
	public void revertStartsAfreshFromTheFile()
	{
		document.doMarkCorrected(new StructuredSelection(byId("r1")));
		assertTrue(revert.isEnabled());
		// After reload, corrected is absent again (getAttribute gives ""), there is no undo
		// history, the part is clean and Revert is disabled.
		document.doRevert();

		assertEquals("", byId("s1").getAttribute("corrected"));
		assertFalse(document.canUndo());
		assertFalse(part.isDirty());
		assertFalse(revert.isEnabled());

		// A new mark on r3 acts on the reloaded nodes: its twin s3 is marked and MAIN's
		// correctedCount goes to 1.
		document.doMarkCorrected(new StructuredSelection(byId("r3")));
		assertEquals("true", byId("s3").getAttribute("corrected"));
		assertEquals("1", byId("MAIN").getAttribute("correctedCount"));
	}
}
