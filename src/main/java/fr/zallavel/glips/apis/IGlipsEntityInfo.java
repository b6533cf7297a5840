package fr.zallavel.glips.apis;

/**
 * The entities (variable, location, message) sent with a justification. They are walked with
 * iterate(), then hasNext() and next(), the getters reading the current entity.
 */
public interface IGlipsEntityInfo
{
    /**
     * Restarts the walk before the first entity
     */
    public void iterate();

    /**
     * @return true if next() can move to another entity
     */
    public boolean hasNext();

    /**
     * Moves to the next entity
     */
    public void next();

    /**
     * @return the variable name of the current entity
     */
    public String getName();

    /**
     * @return the location of the current entity
     */
    public String getLocation();

    /**
     * @return the message of the current entity
     */
    public String getMessage();
}
