package fr.zallavel.glips.core;

import java.util.Collection;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * The class that handles the different selected elements in the Glips workbench
 */
public class GlipsStructuredSelection extends Vector implements IStructuredSelection
{

	/**
	 * The constructor
	 */
	public GlipsStructuredSelection(IStructuredSelection pSelection)
	{
		super();
		init(pSelection.toList());
	}
	
	/**
	 * The constructor
	 */
	public GlipsStructuredSelection(Vector pSelection)
	{
		super();
		init(pSelection);
	}

	/**
	 * Initiates the glipsStructuredSelection with the elements of
	 * the collection
	 * @param pCollection
	 */
	protected void init(Collection pCollection)
	{
		try
		{
			removeAllElements();
			// Any failure, for instance a null collection, is swallowed and may leave the
			// selection empty.
			addAll(pCollection);
		}catch(Exception e)
		{
		    //nothing to do
		}
	}
	
	/**
	 * @see org.eclipse.jface.viewers.IStructuredSelection#getFirstElement()
	 */
	@Override
	public Object getFirstElement()
	{
		// Throws NoSuchElementException when the selection is empty.
		return firstElement();
	}

	/**
	 * @see org.eclipse.jface.viewers.IStructuredSelection#toList()
	 */
	@SuppressWarnings("rawtypes")
	@Override
    public List toList()
	{
		// Returns this vector itself, so changing the list changes the selection.
		return this;
	}

	/**
	 * @see java.util.Collection#stream()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Stream<Object> stream()
	{
		return super.stream();
	}
	
}
