/*
 * Models an inclusive range of lines from a FEF text and reads its section type and its "NAME =
 * value" attributes. A root part wraps a raw List of lines. create scans a part for a begin line
 * and its matching end line and returns a child whose indices are relative to that parent, so get
 * resolves an index by adding each level's beginIndex down to the list. Attributes are parsed
 * lazily on first read and cached in a map that copies made by the protected constructor share.
 * getType classifies the part from its first line and, for source and data units, from SU_TYPE,
 * ADDRESS or DA_TYPE.
 */
package fr.zallavel.glips.qualimeter.pl7pro.fef;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Detailed FEF part modelisation
 */

public class SubFEFPart extends AbstractSubFEFPart implements ISubFEFPart
{

    /**
     * Type codes produced by getType and named by getTypeName; UNKNOWN is the fallback when no
     * header or attribute value matches.
     */
    static final int UNKNOWN = 0;

    static final int HEADER = 1;

    static final int APPLICATION = 2;

    static final int VENDOR = 3;

    static final int SOURCE_UNIT = 4;

    static final int SOURCE_UNIT_CONF = 5;

    static final int SOURCE_UNIT_DFB = 6;

    static final int SOURCE_UNIT_PROG = 7;

    static final int SOURCE_UNIT_PROG_MAST_SECTION = 8;

    static final int SOURCE_UNIT_PROG_MAST_PRL = 9;

    static final int SOURCE_UNIT_PROG_MAST_CHART = 10;

    static final int SOURCE_UNIT_PROG_MAST_Xm = 11;

    static final int SOURCE_UNIT_PROG_MAST_POST = 12;

    static final int SOURCE_UNIT_PROG_MAST_SR = 13;

    static final int SOURCE_UNIT_PROG_EVT = 14;

    static final int SOURCE_UNIT_PROG_FAST_SECTION = 15;

    static final int SOURCE_UNIT_PROG_FAST_SR = 16;

    static final int DATA_UNIT = 17;

    static final int DATA_UNIT_TABLE = 18;

    static final int DATA_UNIT_SCREEN = 19;

    static final int DATA_UNIT_SCREEN_FAMILY = 20;

    static final int EOF = 21;

    /**
     * The parent part
     */
    private SubFEFPart content = null;

    /**
     * The begin index
     */
    private int beginIndex = 0;

    /**
     * The end index
     */
    private int endIndex = 0;

    /**
     * The list
     */
    private List list = null;

    /**
     * The map linking attributes names to values
     */
    private Map attributes;

    /**
     * Copies the range and source, and takes the attribute map by reference, so a subclass built
     * from a part reads the same lines and a setAttribute on either object is seen by both; a map
     * that is still null is parsed separately by each.
     */
    protected SubFEFPart(SubFEFPart clone)
    {
        super();
        if (clone.content != null)
            content = clone.content;
        beginIndex = clone.beginIndex;
        endIndex = clone.endIndex;
        list = clone.list;
        attributes = clone.attributes;
    }

    /**
     * Creates a new SubFEFPart instance
     */
    private SubFEFPart(SubFEFPart content, int beginIndex, int endIndex)
    {
        // beginIndex and endIndex are positions inside content (the parent part), both inclusive,
        // as found by create.
        super();
        this.content = content;
        this.beginIndex = beginIndex;
        this.endIndex = endIndex;
    }

    /**
     * Scans lines beginIndex to endIndex - 1, so the last line of the range is skipped, and keeps
     * lines that contain equalString and start and end with startString and endString.
     */
    private void getAttributes(String startString, String equalString, String endString)
    {
        attributes = new HashMap();
        String line;
        int equalIndex;
        int index = beginIndex;
        if (content != null)
        {
            // For child parts, the name is uppercased and must pass NameChecker, the first
            // occurrence of a name wins, and the value is trimmed and loses one leading and one
            // trailing quote; with " = " the line "SU_TYPE = 'PROG'" stores SU_TYPE -> PROG.
            String name, value;
            while (index < endIndex)
            {
                line = content.get(index);
                equalIndex = line.indexOf(equalString);
                if (equalIndex >= 0)
                {
                    if (line.startsWith(startString) && line.endsWith(endString))
                    {

                        name = line.substring(startString.length(),
                                equalIndex).toUpperCase();

                        if(NameChecker.check(name))
                        {
                            if (attributes.get(name) == null)
                            {
                                value = line.substring(equalIndex
                                        + equalString.length(), line.length()
                                        - endString.length()).trim();

                                // Each quote is stripped on its own, so 'A and A' both become A.
                                if(value.startsWith("'"))
                                    value = value.substring(1);
                                if(value.endsWith("'"))
                                    value = value.substring(0, value.length()-1);

                                attributes.put(name.toUpperCase(), value);
                            }
                        }
                    }
                }
                index++;
            }
        }
        else
        {
            // For root parts the raw list is read with no NameChecker filter, no trim and no quote
            // stripping, and a repeated name overwrites the earlier value, so "X = 'a'" stores 'a'
            // with its quotes.
            String name, value;
            while (index < endIndex)
            {
                line = (String) list.get(index);
                equalIndex = line.indexOf(equalString);
                if (equalIndex >= 0)
                {
                    if (line.startsWith(startString) && line.endsWith(endString))
                    {
                        name = line.substring(startString.length(), equalIndex);
                        value = line.substring(equalIndex
                                + equalString.length(), line.length()
                                - endString.length());
                        attributes.put(name.toUpperCase(), value);
                    }
                }
                index++;
            }
        }
    }

    /**
     * Parses only when no map exists yet; with empty start and end strings, every line containing
     * " = " is a candidate.
     */
    private void initAttributes()
    {
        if(attributes == null)
        {
            getAttributes("", " = ", "");
        }
    }

    /**
     * Lookup is exact and keys are stored uppercased, so callers must pass upper-case names; an
     * absent name gives null.
     */
    public String getAttribute(String name)
    {
        initAttributes();
        return (String) attributes.get(name);
    }

    /**
     * Writes into the cached map without parsing first, so the map must already exist, either from
     * an earlier getAttribute or getAttributes call or shared from the copied part.
     */
    public void setAttribute(String name, String value)
    {
        this.attributes.put(name.toUpperCase(), value);
    }

    public void setAttribute(String name, int value)
    {
        setAttribute(name, Integer.toString(value));
    }

    /**
     * Integer.decode accepts decimal, 0x or # hexadecimal and leading-zero octal, so "0x10" gives
     * 16 and "010" gives 8; a missing attribute or non-numeric text throws inside the try and
     * yields defaultValue.
     */
    public int getAttribute(String name, int defaultValue)
    {
        int returnValue = defaultValue;

        try
        {
            Integer value = Integer.decode(getAttribute(name));
            returnValue = (value).intValue();
        }
        catch (Exception ex)
        {
            returnValue = defaultValue;
        }

        return returnValue;
    }

    /**
     * Creates a new SubFEFPart instance
     */
    private SubFEFPart(List list)
    {
        // endIndex is inclusive, so a 5-line list gives range 0..4 and size 5.
        super();
        this.list = list;
        beginIndex = 0;
        endIndex = list.size() - 1;
    }

    /**
     * Creates a new SubFEFPart instance
     */
    public static SubFEFPart create(List list, int index, LineChecker beginLine,
            LineChecker endLine)
    {
        SubFEFPart root = new SubFEFPart(list);
        return create(root, index, beginLine, endLine, false);
    }

    /**
     * Creates a new SubFEFPart instance
     */
    public static SubFEFPart create(SubFEFPart list, int index,
            LineChecker beginLine, LineChecker endLine, boolean skipInner)
    {
        SubFEFPart returnValue = null;

        int beginIndex = index;
        String currentLine;

        try
        {
            boolean end = false;
            boolean begin = false;
            // The end test runs before the begin test and only after a begin line, so a line
            // matching both opens the part. A later begin line either restarts the part or, with
            // skipInner, jumps past the nested block: for lines B E? no — for lines B0 x1 B2 E3 E4
            // from 0, skipInnerPart returns 4, index-- and index++ land on 4, and the part is
            // 0..4; without skipInner the part is 2..3.
            while (!end)
            {
                currentLine = list.get(index);

                if (begin && endLine.matches(currentLine))
                {
                    end = true;
                    returnValue = new SubFEFPart(list, beginIndex, index);
                }

                if (!end && beginLine.matches(currentLine))
                {
                    if (begin && skipInner)
                    {
                        index = SubFEFPart.skipInnerPart(list, index + 1,
                                beginLine, endLine);
                        index--;
                    }
                    else
                    {
                        begin = true;
                        beginIndex = index;
                    }
                }

                index++;
                // Reaching the last line without an end line leaves the result null.
                if (index >= list.size())
                    end = true;
            }
        }
        catch (Exception ex)
        {
            // If the scan throws, the part still spans beginIndex to the line before the one being
            // read; beginIndex is the start index when no begin line was seen.
            returnValue = new SubFEFPart(list, beginIndex, index - 1);
        }

        return returnValue;
    }

    /**
     * Skips a nested part and returns the index following its end line.
     */
    private static int skipInnerPart(SubFEFPart list, int index,
            LineChecker beginLine, LineChecker endLine)
    {
        boolean end = false;
        String currentLine;
        while (!end)
        {
            // A begin line hands its nested part to a recursive call, and the scan goes on after
            // it. Otherwise the first end line stops the scan and the index after it is returned.
            currentLine = list.get(index);
            if (beginLine.matches(currentLine))
            {
                index = SubFEFPart.skipInnerPart(list, index + 1, beginLine,
                        endLine);
            }
            else
            {
                index++;
                if (endLine.matches(currentLine))
                    end = true;
            }
        }
        return index;
    }

    /**
     * Retrieves a line
     */
    String get(int index)
    {
        // The index is relative to this part; it is shifted by beginIndex and resolved through
        // each parent down to the raw list, and anything past the inclusive endIndex gives null.
        if ((index + beginIndex) <= endIndex)
        {
            if (content != null)
                return content.get(index + beginIndex);
            else
                return (String) list.get(index + beginIndex);
        }
        return null;
    }

    /**
     * Retrieves the size
     */
    int size()
    {
        // Both bounds are inclusive, so a range 3..7 has 5 lines and an empty root list has 0.
        return endIndex - beginIndex + 1;
    }

    /**
     * Retrieves the type
     */
    int getType()
    {
        // Only the first line is examined, so it must be the section header; source and data units
        // also need their SU_TYPE, DA_TYPE and, for PROG units, ADDRESS attributes, read through
        // getAttribute.
        int returnValue = UNKNOWN;

        String line = get(0);
        if (line.equals("[HEADER]"))
            returnValue = HEADER;
        else if (line.equals("[APPLICATION]"))
            returnValue = APPLICATION;
        else if (line.equals("[VENDOR]"))
            returnValue = VENDOR;
        else if (line.equals("[SOURCE_UNIT]"))
        {
            String su_type = getAttribute("SU_TYPE");
            if (su_type.equals("CONF"))
                returnValue = SOURCE_UNIT_CONF;
            else if (su_type.equals("F_B"))
                returnValue = SOURCE_UNIT_DFB;
            else if (su_type.equals("PROG"))
            {
                String address = getAttribute("ADDRESS");
                // ADDRESS is matched by prefix, e.g. "MAST PRL ..." gives
                // SOURCE_UNIT_PROG_MAST_PRL; no tested prefix starts another, so their order does
                // not change the result.
                if (address.startsWith("MAST MAIN"))
                    returnValue = SOURCE_UNIT_PROG_MAST_SECTION;
                else if (address.startsWith("MAST PRL"))
                    returnValue = SOURCE_UNIT_PROG_MAST_PRL;
                else if (address.startsWith("MAST CHART"))
                    returnValue = SOURCE_UNIT_PROG_MAST_CHART;
                else if (address.startsWith("MAST Xm"))
                    returnValue = SOURCE_UNIT_PROG_MAST_Xm;
                else if (address.startsWith("MAST POST"))
                    returnValue = SOURCE_UNIT_PROG_MAST_POST;
                else if (address.startsWith("MAST Sr"))
                    returnValue = SOURCE_UNIT_PROG_MAST_SR;
                else if (address.startsWith("FAST MAIN"))
                    returnValue = SOURCE_UNIT_PROG_FAST_SECTION;
                else if (address.startsWith("FAST Sr"))
                    returnValue = SOURCE_UNIT_PROG_FAST_SR;
                else if (address.startsWith("EVT"))
                    returnValue = SOURCE_UNIT_PROG_EVT;
            }
        }
        else if (line.equals("[DATA_UNIT]"))
        {
            String da_type = getAttribute("DA_TYPE");
            if (da_type.equals(""))
                returnValue = DATA_UNIT;
            else if (da_type.equals("TABLE"))
                returnValue = DATA_UNIT_TABLE;
            else if (da_type.equals("SCREEN"))
                returnValue = DATA_UNIT_SCREEN;
            else if (da_type.equals("SCREEN_FAMILY"))
                returnValue = DATA_UNIT_SCREEN_FAMILY;
        }
        else if (line.equals("[EOF]"))
            returnValue = EOF;

        return returnValue;
    }

    /**
     * Returns the attributes.
     */
    public Map getAttributes()
    {
        initAttributes();
        return attributes;
    }

    /**
     * Returns a string representing this object.
     */
    public String toString()
    {
        // Joins each line of the part followed by a newline, resolving every line through the
        // parent chain; an empty part gives an empty string.
        String returnValue = "";

        int i = 0;
        while (i < size())
        {
            returnValue += get(i) + "\n";
            i++;
        }

        return returnValue;
    }

    /**
     * Returns the type as a string.
     */
    public String getTypeName()
    {
        String typeName = "UNKNOWN";

        // Maps getType's code back to the constant's name; EOF has no case and, like any unmatched
        // code, yields "UNKNOWN".
        switch (getType())
        {
            case HEADER:
            {
                typeName = "HEADER";
                break;
            }
            case APPLICATION:
            {
                typeName = "APPLICATION";
                break;
            }
            case VENDOR:
            {
                typeName = "VENDOR";
                break;
            }
            case SOURCE_UNIT:
            {
                typeName = "SOURCE_UNIT";
                break;
            }
            case SOURCE_UNIT_CONF:
            {
                typeName = "SOURCE_UNIT_CONF";
                break;
            }
            case SOURCE_UNIT_DFB:
            {
                typeName = "SOURCE_UNIT_DFB";
                break;
            }
            case SOURCE_UNIT_PROG:
            {
                typeName = "SOURCE_UNIT_PROG";
                break;
            }
            case SOURCE_UNIT_PROG_MAST_SECTION:
            {
                typeName = "SOURCE_UNIT_PROG_MAST_SECTION";
                break;
            }
            case SOURCE_UNIT_PROG_MAST_PRL:
            {
                typeName = "SOURCE_UNIT_PROG_MAST_PRL";
                break;
            }
            case SOURCE_UNIT_PROG_MAST_CHART:
            {
                typeName = "SOURCE_UNIT_PROG_MAST_CHART";
                break;
            }
            case SOURCE_UNIT_PROG_MAST_Xm:
            {
                typeName = "SOURCE_UNIT_PROG_MAST_Xm";
                break;
            }
            case SOURCE_UNIT_PROG_MAST_POST:
            {
                typeName = "SOURCE_UNIT_PROG_MAST_POST";
                break;
            }
            case SOURCE_UNIT_PROG_MAST_SR:
            {
                typeName = "SOURCE_UNIT_PROG_MAST_SR";
                break;
            }
            case SOURCE_UNIT_PROG_EVT:
            {
                typeName = "SOURCE_UNIT_PROG_EVT";
                break;
            }
            case SOURCE_UNIT_PROG_FAST_SECTION:
            {
                typeName = "SOURCE_UNIT_PROG_FAST_SECTION";
                break;
            }
            case SOURCE_UNIT_PROG_FAST_SR:
            {
                typeName = "SOURCE_UNIT_PROG_FAST_SR";
                break;
            }
            case DATA_UNIT:
            {
                typeName = "DATA_UNIT";
                break;
            }
            case DATA_UNIT_TABLE:
            {
                typeName = "DATA_UNIT_TABLE";
                break;
            }
            case DATA_UNIT_SCREEN:
            {
                typeName = "DATA_UNIT_SCREEN";
                break;
            }
            case DATA_UNIT_SCREEN_FAMILY:
            {
                typeName = "DATA_UNIT_SCREEN_FAMILY";
                break;
            }
            default:
            {
                typeName = "UNKNOWN";
                break;
            }
        }

        return typeName;
    }

    /**
     * Returns the set of child subfefparts of this subfefpart. Returns null if
     * this subfefpart does not contain child elements.
     */
    public List getChildSubFEFParts()
    {
        // Always null in this class.
        return null;
    }

}
