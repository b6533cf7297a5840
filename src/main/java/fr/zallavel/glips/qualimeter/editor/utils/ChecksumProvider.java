/*
 * Serialises a DOM document to UTF-8 bytes with a default JAXP transformer, hashes those bytes
 * with MD5 and renders the digest as hexadecimal text.
 */
package fr.zallavel.glips.qualimeter.editor.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Computes the checksum stored in the root of a rules document.
 */
public final class ChecksumProvider {

	private ChecksumProvider() {
	}

	/**
	 * Returns the MD5 of the document serialised in UTF-8, as 32 lower-case hexadecimal digits.
	 */
	public static String getMD5FileChecksum(final Document document) throws IOException, TransformerException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
		// The checksum depends on the serialised bytes, so the same document only gives the same
		// value while the transformer settings stay as set here.
		transformer.transform(new DOMSource(document), new StreamResult(outputStream));
		try {
			StringBuilder checksum = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(outputStream.toByteArray())) { //$NON-NLS-1$
				// "%02x" keeps leading zeros and prints negative bytes unsigned, e.g. 10 gives
				// "0a" and -1 gives "ff", so the 16 digest bytes give 32 characters.
				checksum.append(String.format("%02x", b)); //$NON-NLS-1$
			}
			return checksum.toString();
		} catch (NoSuchAlgorithmException e) {
			// The checked exception is wrapped, so callers handle only IOException and
			// TransformerException.
			throw new IOException(e);
		}
	}
}
