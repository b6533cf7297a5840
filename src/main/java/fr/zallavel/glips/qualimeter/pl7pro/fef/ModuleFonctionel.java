/*
 * Builds a tree of functional modules from the lines of a FEF part: create scans for PROG blocks
 * and wraps each one in a ModuleFonctionel. Its constructor reads the header name, an optional
 * comment block, the section names and, recursively, any nested PROG blocks. Every instance shares
 * the static line checkers, and only init builds them; create calls init before any constructor
 * runs. Afterwards init(Element) writes each module as an XML element with SECTION children and
 * its nested modules, and the static helpers count modules or find which module declares a given
 * section.
 */
package fr.zallavel.glips.qualimeter.pl7pro.fef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public class ModuleFonctionel extends SubFEFPart {
    /**
     * Stays null when no comment block directly follows the header line.
     */
    private Comment                           comment                         = null;
    private String                            name;
    private String                            longName;
    private List<String>                      sections                        = new ArrayList<String>();
    private List<ModuleFonctionel>            modules                         = new ArrayList<ModuleFonctionel>();
    /**
     * The checkers are shared and stay null until init runs, so the constructor must be reached
     * through create or from a tree that create has already started.
     */
    static LineChecker                        beginModuleChecker;
    static LineChecker                        beginModuleWithLongNameChecker;
    static LineChecker                        endModuleChecker;
    static LineChecker                        beginCommentChecker;
    static LineChecker                        endCommentChecker;
    static LineChecker                        sectionChecker;
    
    protected ModuleFonctionel(SubFEFPart content) {
        super(content);
        // parcours de la partie spécifique du module
        int start = 1;
        if (beginCommentChecker.matches(content.get(start))) {
            SubFEFPart commentPart = SubFEFPart.create(content, start,
                                                       beginCommentChecker,
                                                       endCommentChecker, false);
            if (commentPart != null) {
                comment = new Comment(commentPart);
            }
            // Moves past the comment lines so the section scan below does not read them.
            start += comment.size();
        }
        String progLine = content.get(0);
        // The long-name form is tried first because the plain PROG pattern also accepts header
        // lines that end in a (* ... *) long name; in the other order the long name would never be
        // read.
        if (beginModuleWithLongNameChecker.matches(progLine)) {
            String[] params = beginModuleWithLongNameChecker.getParameters(progLine);
            // params[1] is kept as the name and params[2] as the long name; for a plain header
            // longName stays null.
            this.name = params[1];
            this.longName = params[2];
        } else {
            String[] params = beginModuleChecker.getParameters(progLine);
            this.name = params[1];
        }
        // Each line is a section declaration, the start of a nested module (parsed recursively and
        // then skipped as a whole by its size), or anything else, including the END_PROG line,
        // which is passed over one line at a time.
        while (start < content.size()) {
            String line = content.get(start);
            if (sectionChecker.matches(line)) {
                String[] params = sectionChecker.getParameters(line);
                // Section names are kept in file order, duplicates included.
                sections.add(params[1]);
                start++;
            } else if (beginModuleChecker.matches(line)) {
                SubFEFPart module = SubFEFPart.create(content, start,
                                                      beginModuleChecker,
                                                      endModuleChecker, true);
                modules.add(new ModuleFonctionel(module));
                start += module.size();
            } else {
                start++;
            }
        }
    }
    /**
     * The six checkers are assigned together, so the null test on beginModuleChecker alone is
     * enough to build them only once.
     */
    private static void init() {
        if (beginModuleChecker == null) {
            beginModuleChecker = new LineChecker(" *PROG '.*'.*",
                                                 new String[] { "", "PROG '",
                                                               "'" });
            beginModuleWithLongNameChecker = new LineChecker(" *PROG '.*' \\(\\*.*\\*\\)",
                                                             new String[] { "",
                                                                           "PROG '",
                                                                           "' (*",
                                                                           "*)" });
            endModuleChecker = new LineChecker(" *END_PROG", null);
            beginCommentChecker = new LineChecker("GLOBAL_COMMENT", null);
            endCommentChecker = new LineChecker("END_COMMENTS", null);
            sectionChecker = new LineChecker(" *'.*' ;",
                                             new String[] { "", "'", "'" });
        }
    }
    /**
     * Scans the given part from its first line and returns one module per top-level PROG block, in
     * file order; lines outside any block are ignored, and an empty part gives an empty list.
     */
    public static List<ModuleFonctionel> create(SubFEFPart fefPart) {
        List<ModuleFonctionel> returnValue = new ArrayList<ModuleFonctionel>();
        init();
        int start = 0;
        while (start < fefPart.size()) {
            String line = fefPart.get(start);
            if (beginModuleChecker.matches(line)) {
                ModuleFonctionel module = new ModuleFonctionel(SubFEFPart.create(fefPart,
                                                                                 start,
                                                                                 beginModuleChecker,
                                                                                 endModuleChecker,
                                                                                 true));
                returnValue.add(module);
                // Advancing by the module's size skips its nested blocks, so they appear only
                // under their parent and not a second time in this list.
                start += module.size();
            } else {
                start++;
            }
        }
        return returnValue;
    }
    /**
     * Returns an empty string, never null, when the module has no comment.
     */
    public String getComment() {
        String returnValue = "";
        if (comment != null) {
            returnValue = comment.toString();
        }
        return returnValue;
    }
    public String getLongName() {
        if (longName != null) {
            longName = longName;
        }
        return longName;
    }
    /**
     * Returns the live list of direct sub-modules, not a copy; callers that change it change this
     * module.
     */
    public List<ModuleFonctionel> getModules() {
        return modules;
    }
    public String getName() {
        return name;
    }
    public List<String> getSections() {
        return sections;
    }
    public String getTypeName() {
        return "PROG";
    }
    /**
     * Adds one SECTION child per section name, in the order the names were read, with the name in
     * its NAME attribute.
     */
    private void addSectionsInElement(Element element) {
        for (int index = 0; index < sections.size(); index++) {
            Element child = element.getOwnerDocument().createElement("SECTION");
            element.appendChild(child);
            child.setAttribute("NAME", sections.get(index));
        }
    }
    /**
     * Builds the element through the parent class, then adds section children and nested module
     * elements before setting the COMMENT, NAME and LONG_NAME attributes; an attribute is left out
     * when its value is null.
     */
    public Element init(Element parent) {
        Element element = super.init(parent);
        addSectionsInElement(element);
        FEF.addListToDocument(element, modules);
        if (comment != null) {
            element.setAttribute("COMMENT", comment.toString());
        }
        if (this.name != null) {
            element.setAttribute("NAME", this.name);
        }
        if (this.longName != null) {
            element.setAttribute("LONG_NAME", this.longName);
        }
        return element;
    }
    /**
     * Each call adds one, including calls on empty lists, so the result is the number of modules
     * in the tree plus one: a list of two childless modules gives 1 + 1 + 1 = 3, and an empty list
     * gives 1.
     */
    protected static int getModulesCount(List<ModuleFonctionel> modules) {
        int returnValue = 1;
        Iterator<ModuleFonctionel> iterator = modules.iterator();
        while (iterator.hasNext()) {
            ModuleFonctionel module = iterator.next();
            returnValue += getModulesCount(module.getModules());
        }
        return returnValue;
    }
    /**
     * Searches depth-first in list order, checking a module's own sections before its children,
     * and stops at the first non-empty result; returns an empty string when no module declares the
     * section.
     */
    protected static String getModuleName(List<ModuleFonctionel> modules,String name) {
    	String moduleName="";
    	Iterator<ModuleFonctionel> iterator = modules.iterator();
        while (iterator.hasNext() && moduleName.length()==0) {
            ModuleFonctionel module = iterator.next();
            if (module.getInModule(name)) {
				moduleName=module.name;
			}else {
				moduleName=getModuleName(module.getModules(),name);
			}
        }
    	return moduleName;
    }
    /**
     * Compares section names ignoring case, so "MAIN" matches a section declared as 'Main'.
     */
    private boolean getInModule(String name) {
		Iterator<String> iterator = sections.iterator();
        boolean found=false;
        while (iterator.hasNext() && !found) {
            String section = iterator.next();
            if (section.equalsIgnoreCase(name)) {
				found=true;
			}
        }
    	return found;
	}
}
