/*
 * Collects the variables found in the parent part's entries and returns them as children. The
 * inherited init writes them under a DATA_UNIT element that has no attributes.
 */
package fr.zallavel.glips.qualimeter.pl7pro.fef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * data part of the fef file
 * 
 */
public class DataUnit extends AbstractSubFEFPart implements ISubFEFPart {

	

	List variables = new ArrayList();

	
	Map attributes=new HashMap();
	
	/**
	 * Creates a new dataUnit
	 */
	public DataUnit(SubFEFPart parent) {
		
		// Entries for which PL7Variable.init returns null are skipped.
		for (int i = 0; i < parent.size(); i++) {
			PL7Variable var = PL7Variable.init(parent.get(i));
			if (var != null)
				variables.add(var);
		}
	}

	/**
	 * Returns null for any name; init does not call it while the attribute map stays empty.
	 */
	public String getAttribute(String name) {
		return null;
	}


	public List getChildSubFEFParts() {
		return variables;
	}

	/**
	 * Returns this class's name
	 * 
	 * @return 
	 */
	public String getTypeName() {
		return "DATA_UNIT";
	}

	public Map getAttributes() {
		return attributes;
	}


}
