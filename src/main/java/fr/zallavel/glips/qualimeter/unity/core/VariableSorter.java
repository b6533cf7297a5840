package fr.zallavel.glips.qualimeter.unity.core;

import java.util.regex.Pattern;

/**
 * Class that sorts variables by type for the QualiMeter requirements tests
 *
 */
final class VariableSorter implements XEFDTD {

	//patterns for EDT
	private final Pattern edtPattern = Pattern.compile("(BOOL|BYTE|DATE|DINT|DT|DWORD|EBOOL|INT|REAL|STRING|TIME|TOD|UDINT|UINT|WORD|(ARRAY *\\[.+))");

	//the pattern for IODDTs
	private final Pattern ioddtPattern = Pattern.compile("T_[A-Z0-9]+_[A-Z0-9_]+");

	//the pattern for DDTs
	private String ddtList = " ";
	private String dfbList = " ";
	/**
	 * Until a name is added the list holds only a space, so this pattern matches nothing but a
	 * single space.
	 */
	private Pattern ddtPattern = Pattern.compile("(" + ddtList + ")");

	//the pattern for DFBs
	private Pattern dfbPattern = Pattern.compile("(" + dfbList + ")");

	/**
	 * Adds a DDT to the list of observed DDTs
	 */
	protected void addDDT(String newDDT) {
		// Each added name becomes another regex alternative, and the pattern is rebuilt so later
		// lookups see every name so far. The whole type must match one name.
		ddtList += "|" + newDDT;
		ddtPattern = Pattern.compile("(" + ddtList + ")");
	}

	/**
	 * Adds a DFB to the list of observed DFBs
	 */
	protected void addDFB(String newDFB) {
		dfbList += "|" + newDFB;
		dfbPattern = Pattern.compile("(" + dfbList + ")");
	}

	/**
	 * Retrieves the CSV file id of a variable type described by type
	 */
	protected String getVariablesResultFileId(String type) {

		String variableType = "variables_et_instances_fb.instances_fb_elementaire";

		// Order matters: a type matching several patterns gets the first category, so an
		// elementary type name always wins over a DDT or DFB of the same name.
		if (edtPattern.matcher(type).matches()) {
		
			variableType = "variables_et_instances_fb.variables_elementaires";
		}
		else if (ddtPattern.matcher(type).matches()) {
			
			variableType = "variables_et_instances_fb.variables_derivees";
		}
		else if (ioddtPattern.matcher(type).matches()) {
			
			variableType = "variables_et_instances_fb.variables_derivees_e_s";
		}
		else if (dfbPattern.matcher(type).matches()) {
			
			variableType = "variables_et_instances_fb.instances_fb_derive";
		}
		return variableType;
	}
}
