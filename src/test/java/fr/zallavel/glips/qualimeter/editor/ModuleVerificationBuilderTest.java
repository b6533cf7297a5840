/*
 * Drives ModuleVerificationBuilder as the .gqr popup would: setActivePart, then selectionChanged
 * on the file, then run. Its private idMap is then read by reflection, the only output of the
 * action here. The sample has ids at the root, in the modules root, in nested modules and in a
 * rules group, plus one element without an id.
 */
package fr.zallavel.glips.qualimeter.editor;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * "Verify the modules" on a .gqr parses the file and maps every element that has an id, in
 * and outside the modules root; it shows nothing, so its id map is read back.
 */
public class ModuleVerificationBuilderTest {

	@Test
	public void theGqrIdsAreMapped() throws Exception {
		String gqr = "<rules id=\"rules\"><modulesRoot id=\"modules\"><module id=\"main\">"
				+ "<module id=\"inner\"/><readCheck name=\"no id\"/></module></modulesRoot>"
				+ "<rulesGroup id=\"naming\"><symbolCheck id=\"prefix\"/></rulesGroup></rules>";
		IFile file = mock(IFile.class);
		// thenReturn gives the same stream on every call, so the contents can be read only once.
		when(file.getContents()).thenReturn(new ByteArrayInputStream(gqr.getBytes(StandardCharsets.UTF_8)));
		IAction action = mock(IAction.class);

		// as the popup on a .gqr does
		ModuleVerificationBuilder builder = new ModuleVerificationBuilder();
		builder.setActivePart(action, mock(IWorkbenchPart.class));
		builder.selectionChanged(action, new StructuredSelection(file));
		builder.run(action);

		Field field = ModuleVerificationBuilder.class.getDeclaredField("idMap");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, Element> idMap = (Map<String, Element>) field.get(builder);
		// The readCheck without an id is left out, while ids outside the modules root, such as
		// naming and prefix, are mapped too.
		assertEquals(Set.of("rules", "modules", "main", "inner", "naming", "prefix"), idMap.keySet());
		assertEquals("module", idMap.get("inner").getNodeName());
	}
}
