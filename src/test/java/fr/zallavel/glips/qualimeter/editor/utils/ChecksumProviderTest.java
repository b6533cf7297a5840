package fr.zallavel.glips.qualimeter.editor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * J10 save: the checksum written in the root is the MD5 of the document without its checksum and
 * date, so a reader of the saved file finds it again; any edit changes it.
 */
public class ChecksumProviderTest {

	@Test
	public void savedChecksumCanBeCheckedBack() throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("bundles/fr.zallavel.glips.qualimeter.editor/new.gqr"));
		String checksum = ChecksumProvider.getMD5FileChecksum(document);
		assertTrue(checksum, checksum.matches("[0-9a-f]{32}"));

		// as RulesDocument.doSave: checksum and date added, then the document is written
		document.getDocumentElement().setAttribute("checksum", checksum);
		document.getDocumentElement().setAttribute("date", "2024-01-02 03:04:05");
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(saved));

		Document read = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(saved.toByteArray()));
		read.getDocumentElement().removeAttribute("checksum");
		read.getDocumentElement().removeAttribute("date");
		assertEquals(checksum, ChecksumProvider.getMD5FileChecksum(read));

		read.getDocumentElement().setAttribute("version", "1.1");
		assertNotEquals(checksum, ChecksumProvider.getMD5FileChecksum(read));
	}
}
