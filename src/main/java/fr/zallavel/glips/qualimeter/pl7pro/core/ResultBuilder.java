package fr.zallavel.glips.qualimeter.pl7pro.core;

import fr.zallavel.glips.core.CumulativeProgressMonitor;
import fr.zallavel.glips.qualimeter.core.AbstractResultBuilder;
import fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument;
import fr.zallavel.glips.qualimeter.core.LocationHelper;
import fr.zallavel.glips.qualimeter.pl7pro.Messages;
import fr.zallavel.glips.qualimeter.pl7pro.Pl7ProQualPlugin;
import fr.zallavel.glips.qualimeter.pl7pro.fef.CheckApplicationStructure;
import fr.zallavel.glips.qualimeter.pl7pro.fef.CheckFEFAttributes;
import fr.zallavel.glips.qualimeter.pl7pro.fef.FEF;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * classe qui traite la sortie standard de l'executable qualimaster
 */
public class ResultBuilder extends AbstractResultBuilder {

	/** monitor pour le process d'affichage des données */
	private CumulativeProgressMonitor monitor;

	/**
	 * le constructeur
	 * 
	 * @param rulesFile
	 *            le fichier de regles
	 * @param encoding
	 *            l'encodage des donnees du fichier resultat
	 * @param sourceFile
	 *            le fichier FEF correspondant au programme à vérifier
	 * @param resultFile
	 *            le fichier resultat a afficher
	 */
	public ResultBuilder(IFile rulesFile, String encoding, IFile sourceFile,
			IFile resultFile) {
		super(rulesFile, encoding, sourceFile, resultFile);
	}

	/**
	 * classe interne gerant la lecture du fichier FEF et l'ajout de sa
	 * structure au document resultat
	 */
	private class FEF4ResultFile {

		/** la liste des blocs du fichier fef */
		private List list;

		/**
		 * le constructeur
		 * 
		 * @param file
		 *            le fichier contenant les donnees a traiter
		 * @param inputFileLength
		 *            la longueur du fichier
		 */
		FEF4ResultFile(IFile file, long inputFileLength) {

			// readFEF reports to the outer monitor, so start must set it before building this
			// object. list is null if reading threw.
			list = readFEF(file, inputFileLength);
		}

		/**
		 * Cette methode permet le remplacement des caracteres accentues
		 * et la conversion en majuscules d'une chaine
		 * @param name une chaine
		 * @return la chaine en majuscules
		 */
		private String toUpperCase(String name) {
			// readLine turns each byte into the char of the same value, so bytes 0x80-0x9F arrive
			// as these low chars. Each one is mapped by the Windows-1252 meaning shown beside it.
			char[] returnValue = name.toCharArray();
			StringBuffer buffer = new StringBuffer();

			for (int index = 0; index < returnValue.length; index++) {
				switch (returnValue[index]) {
				case '\u0083': /*
								 * ƒ
								 */
					buffer.append('F');
					break;
				case '\u008A': /*
								 * Š
								 */
				case '\u009A': /*
								 * š
								 */
				case '\u00A7': /*
								 * §
								 */
					buffer.append('S');
					break;
				case '\u008E': /*
								 * Ž
								 */
				case '\u009E': /*
								 * ž
								 */
					buffer.append('Z');
					break;
				case '\u009F': /*
								 * Ÿ
								 */
				case '\u00A5': /*
								 * ¥
								 */
				case '\u00DD': /*
								 * Ý
								 */
				case '\u00FD': /*
								 * ý
								 */
				case '\u00FF': /*
								 * ÿ
								 */
					buffer.append('Y');
					break;
				case '\u00A2': /*
								 * ¢
								 */
				case '\u00A4': /*
								 * ¤
								 */
				case '\u00A9': /*
								 * ©
								 */
				case '\u00C7': /*
								 * Ç
								 */
				case '\u00E7': /*
								 * ç
								 */
					buffer.append('C');
					break;
				case '\u00A3': /*
								 * £
								 */
					buffer.append('L');
					break;
				case '\u00AE': /*
								 * ®
								 */
					buffer.append('R');
					break;
				case '\u00AA': /*
								 * ª
								 */
				case '\u00C0': /*
								 * À
								 */
				case '\u00C1': /*
								 * Á
								 */
				case '\u00C2': /*
								 * Â
								 */
				case '\u00C3': /*
								 * Ã
								 */
				case '\u00C4': /*
								 * Ä
								 */
				case '\u00C5': /*
								 * Å
								 */
				case '\u00E0': /*
								 * à
								 */
				case '\u00E1': /*
								 * á
								 */
				case '\u00E2': /*
								 * â
								 */
				case '\u00E3': /*
								 * ã
								 */
				case '\u00E4': /*
								 * ä
								 */
				case '\u00E5': /*
								 * å
								 */
					buffer.append('A');
					break;
				case '\u00C6': /*
								 * Æ
								 */
				case '\u00E6': /*
								 * æ
								 */
					buffer.append("AE");
					break;
				case '\u00C8': /*
								 * È
								 */
				case '\u00C9': /*
								 * É
								 */
				case '\u00CA': /*
								 * Ê
								 */
				case '\u00CB': /*
								 * Ë
								 */
				case '\u00E8': /*
								 * è
								 */
				case '\u00E9': /*
								 * é
								 */
				case '\u00EA': /*
								 * ê
								 */
				case '\u00EB': /*
								 * ë
								 */
				case '\u0080':
					buffer.append('E');
					break;
				case '\u00CC': /*
								 * Ì
								 */
				case '\u00CD': /*
								 * Í
								 */
				case '\u00CE': /*
								 * Î
								 */
				case '\u00CF': /*
								 * Ï
								 */
				case '\u00EC': /*
								 * ì
								 */
				case '\u00ED': /*
								 * í
								 */
				case '\u00EE': /*
								 * î
								 */
				case '\u00EF': /*
								 * ï
								 */
					buffer.append('I');
					break;
				case '\u00D0': /*
								 * Ð
								 */
				case '\u00F0': /*
								 * ð
								 */
					buffer.append('D');
					break;
				case '\u00D1': /*
								 * Ñ
								 */
				case '\u00F1': /*
								 * ñ
								 */
					buffer.append('N');
					break;
				case '\u00D2': /*
								 * Ò
								 */
				case '\u00D3': /*
								 * Ó
								 */
				case '\u00D4': /*
								 * Ô
								 */
				case '\u00D5': /*
								 * Õ
								 */
				case '\u00D6': /*
								 * Ö
								 */
				case '\u00F2': /*
								 * ò
								 */
				case '\u00F3': /*
								 * ó
								 */
				case '\u00F4': /*
								 * ô
								 */
				case '\u00F5': /*
								 * õ
								 */
				case '\u00F6': /*
								 * ö
								 */
					buffer.append('O');
					break;
				case '\u00D7': /*
								 * ×
								 */
					buffer.append('X');
					break;
				case '\u00D8': /*
								 * Ø
								 */
				case '\u00F8': /*
								 * ø
								 */
					buffer.append('0');
					break;
				case '\u00D9': /*
								 * Ù
								 */
				case '\u00DA': /*
								 * Ú
								 */
				case '\u00DB': /*
								 * Û
								 */
				case '\u00DC': /*
								 * Ü
								 */
				case '\u00F9': /*
								 * ù
								 */
				case '\u00FA': /*
								 * ú
								 */
				case '\u00FB': /*
								 * û
								 */
				case '\u00FC': /*
								 * ü
								 */
					buffer.append('U');
					break;
				case '\u009C': /*
								 * œ
								 */
				case '\u008C': /*
								 * Œ
								 */
					buffer.append("OE");
					break;
				case '\u0099': /*
								 * ™
								 */
					buffer.append("TM");
					break;
				case '\u0089': /*
								 * ‰
								 */
					buffer.append("0/00");
					break;
				case '\u00DF': /*
								 * ß
								 */
					buffer.append('B');
					break;
				default:
					buffer.append(returnValue[index]);
					break;
				}
			}

			// Remaining letters are upper-cased last, e.g. "cuvée" gives "CUVEE" and "Æb" gives
			// "AEB". This keeps ids in line with the upper-cased FUNCTION token.
			return buffer.toString().toUpperCase();
		}
		
		/**
		 * Ajoute au document resultat les elements correspondant aux
		 * blocs lus dans le fichier FEF
		 * @param document le document resultat
		 */
		protected void addFEF(GlipsQualimeterResultDocument document) {
			
			// Order of sections matters. CHART, POST and Xm entries look up the
			// "Mast.Sections.grafcet" folder, which only an earlier MAST PRL entry creates.
			for (int index = 0; list != null && index < list.size(); index++) {
				Map map = (Map) list.get(index);
				String sectionName = (String) map.get("SECTION_NAME");
				
				if (sectionName.equals("[APPLICATION]")) {
					String name = (String) map.get("NAME");
					// The first and last characters of NAME are dropped, e.g. "[Appli]" gives
					// "Appli". A value shorter than two characters throws.
					name = name.substring(1, name.length() - 1);
					Element element = document.getElementById("station");
					element.setAttribute("name", name);
				}
				
				else if (sectionName.equals("[SOURCE_UNIT]")) {
					String sourceUnitType = (String) map.get("SU_TYPE");
					
					//si c'est un type de bloc structure
					if (sourceUnitType.equals("F_B")) {
						String name = (String) map.get("FUNCTION_BLOCK");
						String language = (String) map.get("LANGUAGE");

						Element element = document.getElementById("typeDFB");
						Element newChild = document.createElement("typeDFB");
					
						newChild.setAttribute("name", name);
						// F_B entries take their name from FUNCTION_BLOCK as read, without
						// stripping. The id "DFB.<NAME>" matches TASK "DFB" set in
						// Pl7ProLocationHelper.
						newChild.setAttribute("id", "DFB." + toUpperCase(name));
						element.appendChild(newChild);
						document.addId(newChild);
					
					}
					
					else if (sourceUnitType.equals("PROG")) {
						String name = (String) map.get("NAME");
						name = name.substring(1, name.length() - 1);
						String language = (String) map.get("LANGUAGE");

						Element newChild = null;
						if (language.equals("ST"))
							newChild = document.createElement("structuredText");
						else if (language.equals("LD"))
							newChild = document.createElement("ladder");
						else if (language.equals("IL"))
							newChild = document.createElement("instructionList");
						else if (language.equals("OTHERS")) {
							newChild = document.createElement("grafcet");
						}

						String address = (String) map.get("ADDRESS");

						// Matched by address prefix. MAIN and Sr sections hang under different
						// parents but share the "MAST.<NAME>" and "FAST.<NAME>" id form.
						if (address.startsWith("MAST MAIN")) {
							Element element = document.getElementById("taskMastSections");
							newChild.setAttribute("name", name);
							newChild.setAttribute("id", "MAST." + toUpperCase(name));
							element.appendChild(newChild);
							document.addId(newChild);
						}

						else if (address.startsWith("FAST MAIN")) {
							Element element = document.getElementById("taskFastSections");
							newChild.setAttribute("name", name);
							newChild.setAttribute("id", "FAST." + toUpperCase(name));
							element.appendChild(newChild);
							document.addId(newChild);
						}

						else if (address.startsWith("MAST Sr")) {
							Element element = document.getElementById("taskMastSr");
							newChild.setAttribute("name", name);
							newChild.setAttribute("id", "MAST." + toUpperCase(name));
							element.appendChild(newChild);
							document.addId(newChild);
						}

						else if (address.startsWith("FAST Sr")) {
							Element element = document.getElementById("taskFastSr");
							newChild.setAttribute("name", name);
							newChild.setAttribute("id", "FAST." + toUpperCase(name));
							element.appendChild(newChild);
							document.addId(newChild);
						}

						else if (address.startsWith("MAST PRL")) {
							Element element = document.getElementById("taskMastSections");

							//creation du folder "Grafcet"
							Element grafcetFolder = document.createElement("pl7proGrafcetFolder");
							grafcetFolder.setAttribute("name", name);
							// The folder id is fixed, and the folder takes the program name while
							// the child is named "Prl".
							grafcetFolder.setAttribute("id", "Mast.Sections.grafcet");
							element.appendChild(grafcetFolder);
							document.addId(grafcetFolder);

							newChild.setAttribute("name", "Prl");
							newChild.setAttribute("id", "MAST." + "GRAFCET_PRL");
							grafcetFolder.appendChild(newChild);
							document.addId(newChild);
						}

						else if (address.startsWith("MAST CHART")) {
							Element element = document.getElementById("Mast.Sections.grafcet");
							newChild.setAttribute("name", "Chart");
							newChild.setAttribute("id", "MAST." + "GRAFCET_CHART");
							element.appendChild(newChild);
							document.addId(newChild);
						}

						else if (address.startsWith("MAST POST")) {
							Element element = document.getElementById("Mast.Sections.grafcet");
							newChild.setAttribute("name", "Post");
							newChild.setAttribute("id", "MAST." + "GRAFCET_POST");
							element.appendChild(newChild);
							document.addId(newChild);
						}

						else if (address.startsWith("MAST Xm")) {
							Element element = document.getElementById("Mast.Sections.grafcet");
							// "MAST Xm" is 7 characters, so "MAST Xm3" gives the name "Macro3" and
							// the id "MAST.GRAFCET_XM3".
							newChild.setAttribute("name", "Macro" + address.substring(7));
							newChild.setAttribute("id", "MAST." + "GRAFCET_XM" + address.substring(7));
							element.appendChild(newChild);
							document.addId(newChild);
						}

						//ajout des evenements
						else if (address.startsWith("EVT")) {
							Element element = document.getElementById("evenements");
							newChild.setAttribute("name", name);
							newChild.setAttribute("id", "DFB." + toUpperCase(name));
							element.appendChild(newChild);
							document.addId(newChild);
						}
					}
				}

				// A cancel ends the loop after the current section is done.
				if (monitor.isCanceled())
					index = list.size();
			}
		}

		/**
		 * cette methode permet de lire une ligne du data input stream
		 * 
		 * @param input
		 *            le inputstream
		 * @return la chaine lue
		 */
		private String readLine(InputStream input) {
			try {
				StringBuffer buffer = new StringBuffer(256);

				String r = null;
				boolean ok = false;
				int i;
				while (!ok) {

					i = input.read();

					// (byte) ' ' is 32, so this catches end of stream (-1) and every control byte.
					if (i < (byte) ' ') {
						switch (i) {
						case -1: {
							ok = true;
							if (buffer.length() != 0) {
								r = buffer.toString();
							}
						}
							break;

						case 0x0d:
						case 0x0a: {
							// An empty buffer ignores CR and LF, so CRLF pairs and blank lines
							// never produce empty strings.
							if (buffer.length() != 0) {
								ok = true;
								r = buffer.toString();
							}
						}
							break;

						default:
							// Other control bytes, such as tab, become a space.
							buffer.append(' ');
							break;
						}
					}

					else {
						buffer.append((char) i);
					}
				}

				return r;
			} catch (Exception e) {
				// Returns null at end of stream with nothing buffered, or on any read error. The
				// caller treats both as end of file.
				return null;
			}
		}

		/**
		 * methode qui permet de lire le fichier fef
		 * 
		 * @param file
		 *            le fichier contenant les donnees
		 * @param inputFileLength
		 *            la longueur du fichier
		 */
		private List readFEF(IFile file, long inputFileLength) {
			List list = new ArrayList();

			InputStream input = null;

			try {

				long inputFileAlreadyLoaded = 0;

				// The scale of 500 must match the 500L factor used for progress below.
				monitor.beginTask(null, 500);
				monitor
						.subTask(Messages.getString("GlipsQualimeterThread.Phase_1___lecture_du_programme_automate._126"));

				String line;
				HashMap map = null;

				if (!file.isSynchronized(IResource.DEPTH_ZERO)) {
					// getContents fails on a resource that is out of sync with the file system, so
					// the file is refreshed first.
					file.refreshLocal(IResource.DEPTH_ZERO, null);
				}

				input = file.getContents();

				line = readLine(input);

				while (line != null) {

					// The +1 counts one terminator per line, e.g. 1000 bytes read of a 4000-byte
					// file gives 500 * 1000 / 4000 = 125. CRLF and skipped blank lines make this
					// count low.
					inputFileAlreadyLoaded += line.length() + 1;

					monitor
					.setCumulativeAmountOfWorkDoneToDate((int) (500L * inputFileAlreadyLoaded / inputFileLength));

					line = line.trim();

					// A header opens a new map. Key prefixes must match exactly, including the
					// space before '='. map is null until the first header, so a key line before
					// it ends reading with a null list.
					if (line.startsWith("[") && line.endsWith("]")) {

						//creation d'une nouvelle map
						map = new HashMap();
						list.add(map);

						//ajout de l'entree SECTION_NAME
						map.put("SECTION_NAME", line);
					} else if (line.startsWith("NAME =")) {

						//ajout de l'entree NAME
						map.put("NAME", line.substring(line.indexOf('=') + 1).trim());

					} else if (line.startsWith("SU_TYPE =")) {

						//ajout de l'entree SU_TYPE
						map.put("SU_TYPE", line.substring(line.indexOf('=') + 1).trim());

					} else if (line.startsWith("LANGUAGE =")) {

						//ajout de l'entree LANGUAGE
						map.put("LANGUAGE", line.substring(line.indexOf('=') + 1).trim());

					} else if (line.startsWith("ADDRESS =")) {

						//ajout de l'entree ADDRESS
						map.put("ADDRESS", line.substring(line.indexOf('=') + 1).trim());

					} else if (line.startsWith("FUNCTION_BLOCK ")) {

						//ajout de l'entree FUNCTION_BLOCK
						map.put("FUNCTION_BLOCK", line.substring(line.indexOf(' ') + 1).trim());

					}

					line = readLine(input);

					// A cancel ends reading as if the file had ended, and the partial list is
					// returned.
					if (monitor.isCanceled())
						line = null;
				}

			} catch (Exception ex) {

				ex.printStackTrace();

				list = null;
			}

			// The stream is closed whether or not reading failed.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}

			return list;
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see fr.zallavel.glips.core.IGlipsStreamListener#start(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void start(IProgressMonitor monitor) {

		//creation du monitor
		this.monitor = new CumulativeProgressMonitor(monitor);

		// Order matters: the monitor is set before reading, and the FEF structure is added to the
		// result before the checks compare it with the FEF document. Every exception is printed
		// and not rethrown.
		try {

			//recuperation du fichier FEF et initialisations
			long inputFileLength = new File(sourceFile.getLocation().toOSString()).length();
			FEF4ResultFile fef4resultFile = new FEF4ResultFile(sourceFile, inputFileLength);
			
			//ajout de la structure du programme FEF au resultat
			if (!monitor.isCanceled()) {
				fef4resultFile.addFEF(document);
			}
			
			//recuperation du fichier FEF au format Document
			FEF fef = new FEF(sourceFile);
			Document fefDocument = fef.getDocument();
			
			//verification de la structure de l'application par l'intermediaire 
			//d'une comparaison information a information entre les documents fef
			//et resultat
			CheckApplicationStructure cas = new CheckApplicationStructure(document.getOwnerDocument(),
																		  fefDocument, sourceFile);
			cas.checkApplicationStructure();
			
			//verifications des attributs des informations du document resultat
			CheckFEFAttributes cfa = new CheckFEFAttributes(document, fefDocument, sourceFile);
			cfa.checkFEFAttributes();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see fr.zallavel.glips.qualimeter.core.AbstractResultBuilder#getBundle()
	 */
	public Bundle getBundle() {
		return Pl7ProQualPlugin.getDefault().getBundle();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see fr.zallavel.glips.qualimeter.core.AbstractResultBuilder#addPLCElement(java.lang.String)
	 */
	protected boolean addPLCElement(String line) {
		return false;
	}

	/**
	 * retourne l'objet utilitaire pour ce resultBuilder
	 * 
	 * @return l'objet utilitaire pour ce resultBuilder
	 */
	protected LocationHelper getLocationHelper() {
		return Pl7ProLocationHelper.getInstance();
	}

}
