package fr.zallavel.glips.core;

/**
 * The interface that should be implemented by the classes which will help to modify the displayed
 * stream content of a process
 */
public interface IGlipsProcessStreamModifier
{
	
	/**
	 * Returns the strings to be used as prefixs
	 * @return
	 */
	public String[] getPrefix();
	
	/**
	 * Returns the strings to be used as suffixs
	 * @return
	 */
	public String[] getSuffix();
		
	
}
