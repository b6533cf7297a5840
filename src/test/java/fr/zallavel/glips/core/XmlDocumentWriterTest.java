package fr.zallavel.glips.core;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * A rules or result document saved by the editors keeps its DOCTYPE, which the editors need to
 * validate it when they open it again, and its non-ASCII text.
 */
public class XmlDocumentWriterTest
{
	@Test
	public void theDoctypeAndTheTextAreKept() throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE rules SYSTEM \"rules.dtd\">\n<rules name=\"Règles\"/>"
						.getBytes(StandardCharsets.UTF_8)));
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		IFile file = mock(IFile.class);
		when(file.exists()).thenReturn(true);
		doAnswer(i -> { ((InputStream) i.getArgument(0)).transferTo(written); return null; }).when(file)
				.setContents(any(InputStream.class), anyBoolean(), anyBoolean(), any());

		XmlDocumentWriter.write(file, document, null);

		String xml = written.toString(StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<!DOCTYPE rules SYSTEM \"rules.dtd\">"));
		assertTrue(xml, xml.contains("<rules name=\"Règles\"/>"));
	}
}
