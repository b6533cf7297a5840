package fr.zallavel.glips.qualimeter.editor.filter;

import org.eclipse.swt.widgets.Composite;

/**
 * A Composite for a filter part.
 * This composite must be unique for a specific filter. 
 * The Composite field is a container for the AbstractFilterPart. 
 * 
 */
public class FilterPartComposite extends Composite {
	/**
	 * the filter part containing this composite.
	 * It is an attribute of this class for cross access.
	 */
	AbstractFilterPart filterPart;
	
	/**
	 * the sub part placed in this composite.
	 */
	AbstractFilterSubPart filterSubPart;

	/**
	 * Constructor
	 * 
	 * @param parentComposite the parent composite
	 * @param style the swt style
	 * @param filterPart the filter part Composite who containing this Composite
	 */
	public FilterPartComposite(Composite parentComposite, int style, AbstractFilterPart filterPart) {
		// filterSubPart stays null until setFilterSubPart is called.
		super(parentComposite, style);
		this.filterPart = filterPart;
	}

	/**
	 * Return the string of the filter part (filterContainer)
	 * 
	 * @return the string for this filter
	 */
	public String getFilterString() {
		// filterPart must be non-null here, since the call is delegated without a check.
		return filterPart.getFilterString();
	}

	/**
	 * Get the method for access to the filterPart
	 * 
	 * @return the AbstractFilterPart.
	 * 			Use the AbstractFilterPart.getFilterString method for getting the filterString
	 */
	public AbstractFilterPart getFilterPart() {
		return filterPart;
	}

	/**
	 * @return the filterSubPart
	 */
	public AbstractFilterSubPart getFilterSubPart() {
		return filterSubPart;
	}

	/**
	 * @param filterSubPart the filterSubPart to set
	 */
	public void setFilterSubPart(AbstractFilterSubPart filterSubPart) {
		this.filterSubPart = filterSubPart;
	}
}
