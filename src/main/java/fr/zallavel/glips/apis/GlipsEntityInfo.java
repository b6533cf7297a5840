/*
 * Holds the entities of the messages to justify as three-string rows (variable, location, message)
 * in insertion order, and serves them in two ways. The get* methods join one column into a
 * comma-separated summary, while iterate, hasNext and next move a cursor over the rows for the
 * getters. initialize clears the rows and resets the cursor, so one instance can be refilled.
 */
package fr.zallavel.glips.apis;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of the entities (variable, location, message) of the messages to justify, with the
 * short texts the justification dialog shows.
 */
public class GlipsEntityInfo implements IGlipsEntityInfo
{
    private static final String SEPARATOR = /* NOI18N */","; //$NON-NLS-1$

    /**
     * Each row is {variable, location, message}; join reads column 0 or 2 of it.
     */
    private List<String[]> entities = new ArrayList<String[]>();

    /**
     * Cursor: -1 is before the first row, so next() must be called before getName, getLocation or
     * getMessage, or get(-1) throws.
     */
    private int index = -1;

    /**
     * Empties the list and restarts the walk
     */
    public void initialize()
    {
        entities.clear();
        index = -1;
    }

    /**
     * Adds an entity
     * 
     * @param variable
     *            the variable name, may be empty
     * @param location
     *            the location
     * @param message
     *            the message
     */
    public void Add(String variable, String location, String message)
    {
        entities.add(new String[] { variable, location, message });
    }

    /**
     * @param max
     *            the maximum number of variables
     * @return the first non-empty variables, at most max, separated by ","
     */
    public String getVariables(int max)
    {
        return join(0, max, false);
    }

    /**
     * @param max
     *            the maximum number of messages
     * @return the first messages, at most max, separated by ","
     */
    public String getMessages(int max)
    {
        return join(2, max, false);
    }

    /**
     * @param max
     *            the maximum number of messages
     * @return the first messages of the entities without variable, at most max, separated by ","
     */
    public String getMessagesForEmptyVar(int max)
    {
        return join(2, max, true);
    }

    /**
     * Joins one field of the entities, skipping empty values
     */
    private String join(int field, int max, boolean emptyVariableOnly)
    {
        StringBuilder text = new StringBuilder();
        int count = 0;
        for (String[] entity : entities)
        {
            // Rows whose value in the field is empty are skipped and do not count toward max, and
            // no field may be null since length() is called on it. E.g. rows (x,l,m1), ("",l,m2),
            // (y,l,"") give getVariables(5) "x,y", getMessages(5) "m1,m2" and
            // getMessagesForEmptyVar(5) "m2"; max 0 gives "".
            if (count < max && entity[field].length() != 0 && (!emptyVariableOnly || entity[0].length() == 0))
            {
                if (count != 0)
                {
                    text.append(SEPARATOR);
                }
                text.append(entity[field]);
                count++;
            }
        }
        return text.toString();
    }

    @Override
    public void iterate()
    {
        index = -1;
    }

    @Override
    public boolean hasNext()
    {
        // True while a row remains after the cursor; on an empty list it is false at once.
        return index + 1 < entities.size();
    }

    @Override
    public void next()
    {
        index++;
    }

    @Override
    public String getName()
    {
        return entities.get(index)[0];
    }

    @Override
    public String getLocation()
    {
        return entities.get(index)[1];
    }

    @Override
    public String getMessage()
    {
        return entities.get(index)[2];
    }
}
