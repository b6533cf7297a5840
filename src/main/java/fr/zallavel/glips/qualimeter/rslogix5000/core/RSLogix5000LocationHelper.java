/*
 * Maps the location tokens of an RSLogix 5000 analysis result to ids or nodes of the result
 * document, through a single shared instance from getInstance. Each method reads one or two keys
 * from the token map and passes the pieces to ResultBuilder, which builds the id strings. The two
 * id lookups upper-case and split a string, then pick a ResultBuilder call by its first segment
 * and segment count. Any exception in those two lookups is swallowed and gives null.
 * getResultIdForVariableCreation returns a document node, falling back to the "application"
 * element.
 */
package fr.zallavel.glips.qualimeter.rslogix5000.core;

import fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument;
import fr.zallavel.glips.qualimeter.core.LocationHelper;

import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The class which is used to get an element in the result document
 * 
 */
public class RSLogix5000LocationHelper implements LocationHelper {

    // the instance
    private static final LocationHelper instance = new RSLogix5000LocationHelper();

    // the constants
    private static final String APPLICATION = "application";
    private static final String VARIABLE = "VARIABLE";
    private static final String TASK = "TASK";
    private static final String ADDON = "ADDON";
    private static final String VARLOCATION = "VARLOCATION";
    private static final String FULLNAME = "FULLNAME";
    private static final String CONTROLLERTAGS_PACKAGE = "ROCKWELL_VAR";
    private static final String TYPE_PACKAGE = "ROCKWELL_TYPE";
    private static final String ADD_ON_PACKAGE = "ROCKWELL_ADD_ON";
    /**
     * Escaped because String.split takes a regular expression; a bare "." would match every
     * character and leave no segments.
     */
    private static final String VARIABLEATTRIBUTESEPARATORREGEXP = "\\.";
    private static final String VARLOCATIONATTRIBUTESEPARATORREGEXP = "\\-";
    private static final String TYPE = "TYPE";
    private static final String NAME = "NAME";
    private static final String USERDEFINED = "USERDEFINED";
    private static final String DATATYPE = "DATATYPE";
    private static final String DOT = ".";

    /**
     * @return the singleton instance
     */
    public static LocationHelper getInstance() {
        return instance;
    }

    /**
     * @see fr.zallavel.glips.qualimeter.core.LocationHelper#
     *      getResultIdFromLocation(fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument,
     *      org.w3c.dom.Element, java.util.Map)
     */
    public String getResultIdFromLocation(final GlipsQualimeterResultDocument resultDocument,
                                          final Element rule,
                                          final Map tokens) {

        // The id is built from the token map alone; the document and rule are not read.
        return ResultBuilder.getResultIdFromTokens(tokens);
    }

    /**
     * @see fr.zallavel.glips.qualimeter.core.LocationHelper
     *      #getResultIdFromFullName(GlipsQualimeterResultDocument,
     *      org.w3c.dom.Element, java.util.Map)
     */
    public String getResultIdFromFullName(final GlipsQualimeterResultDocument resultDocument,
                                          final Element rule,
                                          final Map tokens) {

        String id = null;

        try {
            // A missing FULLNAME token makes trim throw, which the catch below turns into a null
            // id.
            String variableAttribute = (String) tokens.get(FULLNAME);
            variableAttribute = variableAttribute.trim()
                    .toUpperCase();

            // For example "MAIN.ROUTINE1" splits into ["MAIN", "ROUTINE1"] and reaches the routine
            // branch, giving getRoutineIdFromName("", "MAIN", "", "ROUTINE1").
            final String[] variableAttributeSegments = variableAttribute.split(VARIABLEATTRIBUTESEPARATORREGEXP);

            // The branch order decides the match: a bare "ROCKWELL_TYPE" or "ROCKWELL_ADD_ON" has
            // no second segment, so the index error is caught and null is returned. An add-on name
            // of exactly three segments skips the next branch and lands in the last one.
            if (variableAttributeSegments[0].equalsIgnoreCase(TYPE_PACKAGE)) {
                // ROCKWELL_TYPE.<name>: a data type
                id = ResultBuilder.getDataTypeIdFromName(variableAttributeSegments[1].toString());
            } else if (ADD_ON_PACKAGE.equalsIgnoreCase(variableAttributeSegments[0]) && variableAttributeSegments.length != 3) {
                // ROCKWELL_ADD_ON.<name>: an add-on instruction
                id = ResultBuilder.getAddOnIdFromName(variableAttributeSegments[1]);
            } else if (variableAttributeSegments.length == 1) {
                // <program>: a program
                id = ResultBuilder.getProgramIdFromName("", variableAttributeSegments[0]);
            } else if (variableAttributeSegments.length == 2) {
                // <program>.<routine>: a routine of a program
                id = ResultBuilder.getRoutineIdFromName("", variableAttributeSegments[0], "", variableAttributeSegments[1]);
            } else if (variableAttributeSegments.length == 3 && ADD_ON_PACKAGE.equalsIgnoreCase(variableAttributeSegments[0])) {

                // ROCKWELL_ADD_ON.<add-on>.<routine>: a routine of an add-on instruction
                id = ResultBuilder.getRoutineIdFromName("", "", variableAttributeSegments[1], variableAttributeSegments[2]);
            }

        } catch (final Exception e) {
        }
        // Stays null for four or more segments outside the add-on form, or after any caught
        // exception.
        return id;
    }

    /**
     * @see fr.zallavel.glips.qualimeter.core.LocationHelper
     *      #getResultIdFromVariable(GlipsQualimeterResultDocument,
     *      org.w3c.dom.Element, java.util.Map)
     */
    public String getResultIdFromVariable(final GlipsQualimeterResultDocument resultDocument,
                                          final Element rule,
                                          final Map tokens) {

        String id = null;

        try {
            // The hyphen-split form carries the kind first. "TASK-T1-P1-TAG" gives four segments,
            // and T1, P1 and TAG go to getProgramTagId. Fewer segments than a branch needs throw
            // and leave the id null.
            String varLocationAttribute = (String) tokens.get(VARLOCATION);
            varLocationAttribute = varLocationAttribute.trim()
                    .toUpperCase();

            final String[] varLocationAttributeSegments = varLocationAttribute.split(VARLOCATIONATTRIBUTESEPARATORREGEXP);

            if (varLocationAttributeSegments[0].equalsIgnoreCase(VARIABLE)) {
                // VARIABLE-<tag>: a controller tag
                id = ResultBuilder.getControllerTagId(varLocationAttributeSegments[1].trim());
            } else if (varLocationAttributeSegments[0].equalsIgnoreCase(TASK)) {
                // TASK-<a>-<b>-<c>: a program tag
                id = ResultBuilder.getProgramTagId(varLocationAttributeSegments[1].trim(),
                                                   varLocationAttributeSegments[2].trim(), varLocationAttributeSegments[3].trim());
            } else if (varLocationAttributeSegments[0].equalsIgnoreCase(ADDON)) {
                // ADDON-<a>-<b>: an add-on instruction tag
                id = ResultBuilder.getAddOnTagId(varLocationAttributeSegments[1].trim(), varLocationAttributeSegments[2].trim());
            }

        } catch (final Exception e) {
        }
        // Null when the first segment is none of VARIABLE, TASK or ADDON, or when the token is
        // missing.
        return id;
    }

    /**
     * @see 
     *      fr.zallavel.glips.qualimeter.core.LocationHelper#getResultIdForVariableCreation
     *      (fr.zallavel.glips.qualimeter.core.GlipsQualimeterResultDocument,
     *      org.w3c.dom.Element, java.util.Map)
     */
    public Node getResultIdForVariableCreation(final GlipsQualimeterResultDocument resultDocument,
                                               final Element rule,
                                               final Map tokens) {

        // TYPE may be absent; NAME is only read for a USERDEFINED type. In that case a missing
        // NAME throws, since nothing here catches it.
        final String type = (String) tokens.get(TYPE);
        String name = (String) tokens.get(NAME);

        Node node = null;

        if (type != null && type.equalsIgnoreCase(USERDEFINED)) {

            if (name.endsWith(";")) {
                // Drops one trailing semicolon, so "MYTYPE;" looks up the id "DATATYPE.MYTYPE".
                // Unlike the other lookups, the name keeps its case.
                name = name.substring(0, name.length() - 1);
            }

            node = resultDocument.getElementById(DATATYPE + DOT + name);
        }

        // Covers a type other than USERDEFINED and a data type with no matching element, so a node
        // is returned when the document has an "application" element.
        if (node == null) {
            node = resultDocument.getElementById(APPLICATION);
        }

        return node;
    }

    /**
     * @see fr.zallavel.glips.qualimeter.core.LocationHelper
     *      #getSpecificAttributes(java.util.Map)
     */
    public Map getSpecificAttributes(final Map tokens) {
        // The caller's map itself is returned, so later changes to either are seen by both.
        return tokens;
    }
}
