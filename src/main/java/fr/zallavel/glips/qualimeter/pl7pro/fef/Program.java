/*
 * Turns a PROGRAM declaration line into a part that holds NAME, TASK, TYPE and CONDITION
 * attributes, and writes that part as an XML element named after its type. The first call to
 * create builds the static checkers, and later calls reuse them.
 */
package fr.zallavel.glips.qualimeter.pl7pro.fef;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class Program implements ISubFEFPart {
    private Map attributes = new HashMap();
    static LineChecker programChecker;
    static LineChecker conditionChecker;
    public Program(String name, String task, String type, String condition) {
        super();
        attributes.put("NAME", name);
        attributes.put("TASK", task);
        attributes.put("TYPE", type);
        attributes.put("CONDITION", condition);
    }
    /**
     * Both checkers are assigned together, so testing programChecker alone is enough to build them
     * only once.
     */
    private static void init() {
        if (programChecker == null) {
            programChecker = new LineChecker("PROGRAM '.*' WITH .* : .*;",
                    new String[] { "PROGRAM '", "' WITH ", " : ", ";" });
            conditionChecker = new LineChecker(".* \\(%.*\\)", new String[] {
                    "", " (", ")" });
        }
    }
    /**
     * Returns null when the line is not a PROGRAM declaration. With "PROGRAM 'Main' WITH T1 : SR
     * (%M1);" the name is "Main", the task "T1", and the type text "SR (%M1)" is split again into
     * type "SR" and condition "%M1"; without a parenthesised part the whole text stays the type
     * and the condition is an empty string.
     */
    public static Program create(String line) {
        Program returnValue = null;
        init();
        if (programChecker.matches(line)) {
            String[] params = programChecker.getParameters(line);
            if (params != null) {
                String name = params[0];
                String task = params[1];
                String type = params[2];
                String condition = "";
                if (conditionChecker.matches(params[2])) {
                    params = conditionChecker.getParameters(params[2]);
                    if (params != null) {
                        type = params[0];
                        condition = params[1];
                    }
                }
                returnValue = new Program(name, task, type, condition);
            }
        }
        return returnValue;
    }
    public String getAttribute(String name) {
        return (String) attributes.get(name);
    }
    public Map getAttributes() {
        return attributes;
    }
    public String getTypeName() {
        return "PROGRAM";
    }
    public List getChildSubFEFParts() {
        return null;
    }
    /**
     * The element name joins the type name and the TYPE attribute, for example "PROGRAM_SR", and
     * each attribute is copied with its key upper-cased.
     */
    public Element init(Element parent) {
        Element element = parent.getOwnerDocument().createElement(
                this.getTypeName() + "_" + this.getAttribute("TYPE"));
        parent.appendChild(element);
        Set attributesName = this.getAttributes().keySet();
        Iterator iterator = attributesName.iterator();
        while (iterator.hasNext()) {
            String attributeName = (String) iterator.next();
            element.setAttribute(attributeName.toUpperCase(),
                    this.getAttribute(attributeName));
        }
        try {
            iterator = this.getChildSubFEFParts().iterator();
            while (iterator.hasNext()) {
                ISubFEFPart subFEFPart = (ISubFEFPart) iterator.next();
                subFEFPart.init(element);
            }
        } catch (Exception ex) {
            // pas de sous-parties : getChildSubFEFParts renvoie null
        }
        return element;
    }
}
