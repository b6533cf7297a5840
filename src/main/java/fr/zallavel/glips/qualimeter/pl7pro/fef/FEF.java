/*
 * Turns the lines of a PL7 Pro .FEF file into a DOM tree. The constructor reads every line up to
 * the "[EOF]" marker and cuts the list into sections, each starting at a header line. It hands
 * each section to wrap, which picks the ISubFEFPart kind for the section's type and sets the
 * GQREID that links it to a result element. Each part then adds itself under the root "FEF"
 * element through init, and getProgramId derives the ids of program sections.
 */
package fr.zallavel.glips.qualimeter.pl7pro.fef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The FEF document of a PL7 Pro .FEF file: one element per [SECTION] of the file, under a root
 * element "FEF". Sections tied to a result element carry its id in a GQREID attribute.
 */
public class FEF {

	/** name of the attribute holding the id of the matching result element */
	private static final String GQREID = "GQREID";

	/** a section header line, e.g. "[SOURCE_UNIT]" */
	private static final LineChecker SECTION = new LineChecker("\\[[A-Z_]+\\]", null);

	/** the FEF document */
	private Document document;

	/**
	 * Reads the file and builds its FEF document.
	 * 
	 * @param file
	 *            the .FEF file
	 */
	public FEF(IFile file) {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			// No checked exception leaves the constructor: a parser configuration failure becomes
			// an IllegalStateException.
			throw new IllegalStateException(e);
		}
		Element root = document.createElement("FEF");
		document.appendChild(root);

		// The reader gives "[EOF]" past the last line, so the last section is closed as well.
		FEFReader reader = new FEFReader(file);
		// The whole file is kept as one raw list of lines, so parts can be cut from it by index.
		List lines = new ArrayList();
		String line;
		do {
			line = reader.getNextLine();
			lines.add(line);
		} while (!line.equals("[EOF]"));

		// Each part runs from its header to the next header, which starts the next part.
		int index = 0;
		SubFEFPart part = SubFEFPart.create(lines, index, SECTION, SECTION);
		// The loop ends only when create returns null; a part of type EOF is turned into null by
		// wrap and so is never initialised.
		while (part != null) {
			ISubFEFPart subPart = wrap(part);
			if (subPart != null)
				subPart.init(root);
			// Headers are shared: a part's size counts its closing header, so stepping by size - 1
			// starts the next part on that header. Example: a part of 5 lines at index 0 ends on a
			// header at index 4, where the next part begins.
			index += part.size() - 1;
			part = SubFEFPart.create(lines, index, SECTION, SECTION);
		}
	}

	/**
	 * Returns the part of the given section type, with its GQREID set.
	 * 
	 * @param part
	 *            a section of the file
	 * @return the part, or null for the end of file
	 */
	private ISubFEFPart wrap(SubFEFPart part) {
		int type = part.getType();
		if (type == SubFEFPart.EOF)
			return null;
		if (type == SubFEFPart.VENDOR)
			return new Vendor(part);
		if (type == SubFEFPart.SOURCE_UNIT_CONF)
			return new Configuration(part);
		// The data unit types form one contiguous range of constants, and all of them are built as
		// DataUnit.
		if (type >= SubFEFPart.DATA_UNIT && type <= SubFEFPart.DATA_UNIT_SCREEN_FAMILY)
			return new DataUnit(part);
		// There is no return here: an application part gets the fixed id "station" and falls
		// through to be returned as is at the end.
		if (type == SubFEFPart.APPLICATION)
			part.getAttributes().put(GQREID, "station");
		if (type == SubFEFPart.SOURCE_UNIT_DFB) {
			SourceUnitDFB dfb = new SourceUnitDFB(part);
			// A DFB without FUNCTION_BLOCK gets no id; otherwise a value such as " MOTOR " gives
			// "DFB.MOTOR" after the trim.
			if (dfb.getAttribute("FUNCTION_BLOCK") != null)
				dfb.setAttribute(GQREID, "DFB." + dfb.getAttribute("FUNCTION_BLOCK").trim());
			return dfb;
		}
		// This range test relies on every program section constant lying between MAST_SECTION and
		// FAST_SR.
		if (type >= SubFEFPart.SOURCE_UNIT_PROG_MAST_SECTION
				&& type <= SubFEFPart.SOURCE_UNIT_PROG_FAST_SR) {
			part.setAttribute(GQREID, getProgramId(type, part.getAttribute("NAME"),
					part.getAttribute("ADDRESS")));
			return new SourceUnitProg(part);
		}
		return part;
	}

	/**
	 * Returns the result id of a program section, built as the result builder builds it: MAST.N,
	 * FAST.N, MAST.GRAFCET_PRL|CHART|POST|XMn for the grafcet, DFB.N for the events. The builder
	 * drops the delimiters of NAME, quotes (already dropped here) or brackets.
	 */
	private static String getProgramId(int type, String name, String address) {
		// Example: "[MAIN]" becomes "MAIN", while a name without both brackets is kept as is.
		// Because this runs before the switch, NAME must be non-null even for the grafcet cases,
		// which do not use it.
		name = name.replaceAll("^\\[(.*)\\]$", "$1");
		switch (type) {
		case SubFEFPart.SOURCE_UNIT_PROG_MAST_PRL:
			return "MAST.GRAFCET_PRL";
		case SubFEFPart.SOURCE_UNIT_PROG_MAST_CHART:
			return "MAST.GRAFCET_CHART";
		case SubFEFPart.SOURCE_UNIT_PROG_MAST_POST:
			return "MAST.GRAFCET_POST";
		case SubFEFPart.SOURCE_UNIT_PROG_MAST_Xm:
			// Everything after the first seven characters of ADDRESS is appended, so ADDRESS must
			// have at least seven characters.
			return "MAST.GRAFCET_XM" + address.substring(7);
		case SubFEFPart.SOURCE_UNIT_PROG_FAST_SECTION:
		case SubFEFPart.SOURCE_UNIT_PROG_FAST_SR:
			return "FAST." + name;
		case SubFEFPart.SOURCE_UNIT_PROG_EVT:
			return "DFB." + name;
		default:
			// Every other program type in the range, master sections included, gets "MAST." plus
			// the name.
			return "MAST." + name;
		}
	}

	/**
	 * @return the FEF document
	 */
	public Document getDocument() {
		return document;
	}

	/**
	 * Adds each part of the list under the parent element.
	 * 
	 * @param parent
	 *            the parent element
	 * @param list
	 *            a list of ISubFEFPart
	 */
	public static void addListToDocument(Element parent, List list) {
		// The list is raw, so an element that is not an ISubFEFPart fails with a
		// ClassCastException after the earlier parts have already been added.
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			((ISubFEFPart) iterator.next()).init(parent);
		}
	}
}
