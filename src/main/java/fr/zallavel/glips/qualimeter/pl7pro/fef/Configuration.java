/*
 * Builds the configuration part: each of its entries that Program.create accepts becomes a
 * program, and the functional modules are built from the parent part. init writes both lists as
 * child elements after the part's own attributes.
 */
package fr.zallavel.glips.qualimeter.pl7pro.fef;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * the configuration
 * 
 *  
 */
public class Configuration extends SubFEFPart {

	private List programs = new ArrayList();

	private List modules;

	/**
	 * Creates a new configuration
	 */
	public Configuration(SubFEFPart parent) {
		super(parent);

		for (int i = 0; i < size(); i++) {
			Program p = Program.create(get(i));
			if (p != null)
				programs.add(p);
		}

		modules = ModuleFonctionel.create(parent);
		int modulesTree_size;
		int nb_modules = 0;
		nb_modules = ModuleFonctionel.getModulesCount(this.modules);
		// NB_MODULES holds the module count minus one; for example, 4 counted modules give
		// NB_MODULES 3.
		modulesTree_size = nb_modules - 1;
		setAttribute("NB_MODULES", modulesTree_size);
	}

	public List getModules() {
		return modules;
	}

	public List getPrograms() {
		return programs;
	}
	
	public Element init(Element parentElement){
		
		// super.init must run first, so that the program and module elements are appended to the
		// element it creates.
		Element element=super.init(parentElement);
		
		FEF.addListToDocument(element, programs);
		
		FEF.addListToDocument(element, modules);
		
		return element;
	}

	/**
	 * Returns a Module from the unit
	 * 
	 * @param unit
	 * @return
	 */
	public String getModuleName(String unit) {
		return ModuleFonctionel.getModuleName(modules, unit);
	}

}
