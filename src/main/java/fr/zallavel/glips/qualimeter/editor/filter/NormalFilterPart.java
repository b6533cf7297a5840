package fr.zallavel.glips.qualimeter.editor.filter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Element;

/**
 * Handles the editor UI for {@link RulesTree}
 *  
 *
 */
public class NormalFilterPart extends AbstractFilterPart implements SelectionListener{
		
	/**
	 * Constructor with the part's parent composite and the exclusion 
	 * radio button.
	 * 
	 * @param shell the button's shell
	 * @param parent the button's parent composite
	 * @param include defines if the button is included or not
	 */
	public NormalFilterPart(Shell shell, Composite parent, boolean include, Element element) {
		// Controls are added before sizing, so the computed size covers all of them.
		super(shell, parent, element);
		
		addIncludeExclude(include);
		
		addFilterContainer();
		
		addAddRemove(true);
		
		parent.setSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		parent.layout();
		
	}
		
	/**
	 * @see fr.zallavel.glips.qualimeter.editor.filter.AbstractFilterPart#getFilterString()
	 */
	@Override
	public String getFilterString(){
		// The result is the include/exclude text followed by the sub part string, for example
		// "+(abc)". Any exception the sub part throws for an invalid pattern propagates to the
		// caller.
		return getIncludeExcludePrefix() + getFilterContainer().getFilterSubPart().getFilterSubPartString();
	}
	
	
	//***************************************************************************
	// Methods
	//***************************************************************************
	
	/**
	 * @return the prefix (+ or -) associated to the include or exclude 
	 * 		radio button
	 */
	private String getIncludeExcludePrefix(){
		return getIncludeExclude().getText();
	}


}
