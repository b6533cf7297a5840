/*
 * Builds an organization block text from the AWL files and writes it as PDIAG.S7 next to the first
 * AWL file. The static generateS7PdiagSimulator writes the block header and then, for each AWL
 * file, refreshes it and lets a new instance scan its lines. Each line of the form <At
 * id="...">text</At> adds one assignment. After the footer is appended, writePDiagFile stores the
 * text and returns the file handle, or null when the array holds no AWL file.
 */
package fr.zallavel.glips.qualimeter.step7.core;

import fr.zallavel.glips.core.LineReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public class S7PdiagGenerator {

	private Pattern pattern;
	private IFile awlFile;

	private S7PdiagGenerator(final IFile awlFile) {
		// Only whole lines with id 6100B, 6100C or 61103 and a text not starting with '#' match,
		// e.g. <At id="6100C">foo</At> adds glips_emulation_s7pdiag:=foo;.
		pattern = Pattern.compile("^<At id=\"61(00B|00C|103)\">([^#].*)</At>$");
		this.awlFile = awlFile;
	}

	private void generateS7PdiagSimulator(final StringBuffer pdiagFileContents) {
		InputStream is = null;

		try {
			is = awlFile.getContents();
			final LineReader reader = new LineReader(is);

			String line = reader.readLine();
			while (line != null) {
				final Matcher matcher = pattern.matcher(line);
				if (matcher.matches()) {
					pdiagFileContents.append("glips_emulation_s7pdiag:=");
					pdiagFileContents.append(matcher.group(2));
					pdiagFileContents.append(";\n");
				}
				line = reader.readLine();
			}

			// Setting the stream to null stops the catch block from closing it a second time.
			is.close();
			is = null;

		} catch (final Exception e) {
			if (is != null) {
				try {
					is.close();
				} catch (final Exception e1) {
					e1.printStackTrace();
				}
			}
			// On failure, lines appended before the error stay in the shared buffer.
			e.printStackTrace();
		}
	}

	private static IFile getPDiagFile(final IFile awlFile) {
		// The generated file always has the name PDIAG.S7 and sits in the AWL file's folder.
		final IPath path = awlFile.getParent().getProjectRelativePath().append("PDIAG.S7");
		final IProject project = awlFile.getProject();
		return project.getFile(path);
	}

	private static IFile writePDiagFile(final IFile[] files, final StringBuffer pDiagCode) {
		IFile pDiagFile = null;
		for (int index = 0; index < files.length; index++) {
			if (files[index].getFileExtension().equalsIgnoreCase("AWL")) {
				pDiagFile = getPDiagFile(files[index]);
				// The text is encoded with the platform default charset.
				ByteArrayInputStream is = new ByteArrayInputStream(pDiagCode.toString().getBytes());
				try {
					if (pDiagFile.exists()) {
						// An existing file is overwritten with force set and without keeping local
						// history.
						pDiagFile.setContents(is, true, false, null);
					} else {
						pDiagFile.create(is, true, null);
					}
					is.close();
					is = null;
				} catch (final CoreException e) {
					if (is != null) {
						try {
							is.close();
						} catch (final IOException e1) {
							// DO NOTHING
						}
					}
				} catch (final IOException e) {
					// DO NOTHING
				}
				// Only the first AWL file's folder receives the file; a CoreException still
				// returns the handle.
				break;
			}
		}
		return pDiagFile;
	}

	public static IFile generateS7PdiagSimulator(final IFile[] awlFiles) {
		final StringBuffer pdiagFileContents = new StringBuffer();
		pdiagFileContents.append("ORGANIZATION_BLOCK glips_emulation_OBS7PDIAG\n");
		pdiagFileContents.append("VAR_TEMP\n");
		pdiagFileContents.append("glips_emulation_s7pdiag : ANY;\n");
		pdiagFileContents.append("END_VAR\n");
		pdiagFileContents.append("BEGIN\n");

		for (int index = 0; index < awlFiles.length; index++) {
			if (awlFiles[index].getFileExtension().equalsIgnoreCase("AWL")) {
				try {
					// The refresh lets getContents see changes made on disk; a failed refresh is
					// ignored.
					awlFiles[index].refreshLocal(IResource.DEPTH_ONE, null);
				} catch (final CoreException e1) {
					// DO NOTHING
				}
				final S7PdiagGenerator generator = new S7PdiagGenerator(awlFiles[index]);
				generator.generateS7PdiagSimulator(pdiagFileContents);
			}
		}
		
		pdiagFileContents.append("END_ORGANIZATION_BLOCK\n");
		return writePDiagFile(awlFiles, pdiagFileContents);
	}
}
