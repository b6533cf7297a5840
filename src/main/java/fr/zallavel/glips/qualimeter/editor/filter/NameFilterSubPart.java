package fr.zallavel.glips.qualimeter.editor.filter;

import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Handles the editor UI for {@link NameFilter}s.
 *  
 *
 */
public class NameFilterSubPart extends AbstractFilterSubPart {
	
	/**
	 * The text component which contains the pattern usad by a {@link NameFilter #NameFilter}.
	 */
	private Text text;
	
	/**
	 * The label of the filter sub part.
	 */
	private Label label;
	
	/**
	 * Defines if the filter is not case sensitive.
	 */
	private Button ignoreCase;


	/**
	 * Constructor with the filter sub part's parent composite.
	 *
	 * @param parent the filter part's parent composite
	 * @param name the initial pattern
	 * @wbp.parser.constructor
	 */
	NameFilterSubPart(FilterPartComposite parent, String name) {
		// This constructor starts case-insensitive: passing false leaves the ignoreCase box
		// checked.
		super(parent, SWT.NONE);
		init(parent, false, name);
	}
	
	NameFilterSubPart(FilterPartComposite parent, boolean caseSenitive, String name) {
		super(parent, SWT.NONE);
		init(parent, caseSenitive, name);
	}
	
	//***************************************************************************
	// Initialization
	//***************************************************************************

	/**
	 * Initializes the wigdets of the filter sub part.
	 * 
	 * @param parent the filter part's parent composite
	 */
	private void init(FilterPartComposite parent, boolean caseSensitive, String name){
		GridLayout gl;
		GridData gd;

		gl=new GridLayout();
		gl.numColumns=3;

		// The layout goes on the parent, and all three widgets are children of the parent, so they
		// fill its three grid columns in creation order: label, check box, text.
		parent.setLayout(gl);

		//the label
		label=new Label(parent, SWT.NONE);
		gd=new GridData();
		label.setLayoutData(gd);
		label.setText("name");

		//the case sensitive button
		ignoreCase = new Button(parent, SWT.CHECK);
		gd=new GridData();
		ignoreCase.setLayoutData(gd);
		ignoreCase.setText("ignoreCase");
		// The box shows the inverse of caseSensitive.
		ignoreCase.setSelection(!caseSensitive);

		//the text component
		text = new Text(parent, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
		gd=new GridData(GridData.FILL_HORIZONTAL);
		text.setLayoutData(gd);
		// SWT rejects a null string here, so name must not be null.
		text.setText(name);
	}
	
	//***************************************************************************
	// Overriden methods
	//***************************************************************************

	/**
	 * @see fr.zallavel.glips.qualimeter.editor.filter.AbstractFilterSubPart#getFilterSubPartString()
	 */
	@Override
	String getFilterSubPartString(){
		// throws if the text is not a valid regular expression
		Pattern.compile(text.getText());
		
		// Parentheses mean ignore case and square brackets mean case-sensitive, the same
		// convention RegExpNameFilter writes and reads back. For example, "abc" with the box
		// checked gives "(abc)".
		if (ignoreCase.getSelection())
			return "(" + text.getText() + ")";
		else
			return "[" + text.getText() + "]";
	}
}
