/*
 * Seeds program D1 with a CRLF checker.log, registers one deferredActions contributor through a
 * mocked extension registry, and runs DeferredActionJob on a selection of main.awl. The job reads
 * the log's command line from the server, asks the program folder for each named file, and calls
 * the contributor whose isBinaryName accepts the program type "s7". The registry stub lives on the
 * Context's static Platform mock, so it must be set inside the try block.
 */
package fr.zallavel.glips.remote.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import fr.zallavel.glips.remote.ProgramFiles;
import fr.zallavel.glips.remote.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * DeferredActionJob asks the stand-in for the last command line of the selected
 * file's program, copies the files it names into the program folder and hands over to the
 * deferredActions contributor that takes the program's type.
 */
public class DeferredActionJobTest
{
	@Test
	public void theLastCheckIsHandedToTheContributorOfTheProgramType() throws Exception
	{
		// a checker.log written on Windows (CRLF); the checker's name leads its command line
		StandInServer.seed("D1", "s7", "main.awl", "FUNCTION FC 1\r\nEND_FUNCTION\r\n", "rules.gqr", "<rules/>",
				"checker.log", "INFO:Command line = s7qual\t--rules\trules.gqr\tmain.awl\r\nProgress : 5 %\r\n");
		IFolder folder = mock(IFolder.class);
		List<String> copied = new ArrayList<String>();
		// Records every file name the job requests from the folder, in order, and returns a fresh
		// file mock for each.
		when(folder.getFile(anyString())).thenAnswer(i ->
		{
			copied.add(i.getArgument(0));
			return mock(IFile.class);
		});
		IFile selected = ProgramFiles.file("D1", folder, "main.awl");
		IDeferredAction step7 = mock(IDeferredAction.class);
		// Selected because the seeded program type is "s7".
		when(step7.isBinaryName("s7")).thenReturn(true);
		// Without this, the contributor would decline the deferred run.
		when(step7.isDeferredRunEnabled(any())).thenReturn(true);
		IAction action = mock(IAction.class);
		IWorkbenchPart part = mock(IWorkbenchPart.class);

		try (StandInServer.Context context = StandInServer.install(StandInServer.PASSWORD))
		{
			IConfigurationElement element = mock(IConfigurationElement.class);
			// The job instantiates the contributor through the "class" attribute; here that
			// returns the mock.
			when(element.createExecutableExtension("class")).thenReturn(step7);
			IExtension extension = mock(IExtension.class);
			when(extension.getConfigurationElements()).thenReturn(new IConfigurationElement[] { element });
			IExtensionPoint point = mock(IExtensionPoint.class);
			when(point.getExtensions()).thenReturn(new IExtension[] { extension });
			IExtensionRegistry registry = mock(IExtensionRegistry.class);
			// Looked up by plug-in id and point name; the point holds one extension with one
			// element.
			when(registry.getExtensionPoint("fr.zallavel.glips.remote", "deferredActions")).thenReturn(point);
			context.platform.when(Platform::getExtensionRegistry).thenReturn(registry);

			DeferredActionJob job = new DeferredActionJob("", action, part, new StructuredSelection(selected));
			// The job runs synchronously in the test, and its status must be OK.
			assertTrue(job.run(new NullProgressMonitor()).isOK());
		}

		// From "s7qual\t--rules\trules.gqr\tmain.awl\r" the tool name and the flag are not copied,
		// and the trailing CR is dropped, giving ["rules.gqr", "main.awl"]. The "Progress" line
		// names no files.
		assertEquals(List.of("rules.gqr", "main.awl"), copied);
		ArgumentCaptor<ISelection> usedFiles = ArgumentCaptor.forClass(ISelection.class);
		// The contributor gets the same action and part, the log name, and a selection of the used
		// files.
		verify(step7).runDeferred(eq(action), eq(part), eq("checker.log"), usedFiles.capture());
		// Two entries, one per copied file.
		assertEquals(2, ((IStructuredSelection) usedFiles.getValue()).size());
	}
}
