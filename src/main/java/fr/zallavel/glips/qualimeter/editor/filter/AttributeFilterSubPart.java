package fr.zallavel.glips.qualimeter.editor.filter;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.eclipse.jface.window.DefaultToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * @see AbstractFilterSubPart
 * 
 */
public class AttributeFilterSubPart extends AbstractFilterSubPart {
	/**
	 * the attributes properties name
	 */
	private static final String ATTRIBUTES_PROPERTIES = "platform:/plugin/fr.zallavel.glips.qualimeter.editor/resources/filters/attributes.properties"; //$NON-NLS-1$

	/**
	 * the inherited button
	 */
	private Button inherited;

	/**
	 * the combo with attributes
	 */
	private Combo attribute;

	/**
	 * the combo with the comparison choices
	 */
	private Combo equal;

	/**
	 * the text with the pattern
	 */
	private Text value;

	/**
	 * the label
	 */
	private Label label;

	/**
	 * the logger
	 */
	private Logger logger = Logger.getLogger(AttributeFilterSubPart.class
			.getName());

	/**
	 * the equal string
	 */
	private String EQUAL = "equal"; //$NON-NLS-1$

	/**
	 * the different string
	 */
	private String DIFFERENT = "different"; //$NON-NLS-1$

	/**
	 * the Equal ignore case string
	 */
	private String EQUALIGNORECASE = "equalIgnoreCase"; //$NON-NLS-1$

	/**
	 * the different ignore case string
	 */
	private String DIFFERENTIGNORECASE = "differentIgnoreCase"; //$NON-NLS-1$

	/**
	 * the attributes list
	 */
	private String[] attributesList;

	/**
	 * constructor
	 * 
	 * @param parent
	 *            the filter part composite containing this sub part
	 * @param inheritedBool
	 *            if the attribute is inherited
	 * @param attributeName
	 *            the selected attribute name
	 * @param isEqual
	 *            if the value must be equal
	 * @param ignoreCase
	 *            if the comparison ignores case
	 * @param attributeValue
	 *            the pattern of the value
	 */
	public AttributeFilterSubPart(FilterPartComposite parent,
			Boolean inheritedBool, String attributeName, Boolean isEqual,
			Boolean ignoreCase, String attributeValue) {
		super(parent, SWT.NONE);

		// Only the keys of the properties file are used, as the attribute names offered in the
		// combo; the values are ignored. If loading fails, attributesList stays null.
		Properties attributes = new Properties();
		try {
			URL url = new URL(ATTRIBUTES_PROPERTIES);
			InputStream inputStream = url.openConnection().getInputStream();
			attributes.load(inputStream);
			Set<Object> list = attributes.keySet();
			// Properties.load stores String keys, so copying the key set into a String[] works.
			this.attributesList = list.toArray(new String[list.size()]);
		} catch (MalformedURLException e) {
			logger
					.log(
							Level.SEVERE,
							"The filter attributes location is wrong. More detail:", e); //$NON-NLS-1$
		} catch (IOException e) {
			logger
					.log(
							Level.SEVERE,
							"InputStream error, more detail: " + e.getLocalizedMessage(), e); //$NON-NLS-1$

		}

		// init must run after attributesList is filled, because addAttributesName sorts it and
		// puts it in the combo.
		init(parent, inheritedBool, attributeName, isEqual, ignoreCase,
				attributeValue);
	}

	/**
	 * initialize the composite
	 */
	private void init(FilterPartComposite parent, Boolean inheritedBool,
			String attributeName, Boolean isEqual, Boolean ignoreCase,
			String attributeValue) {
		// The layout is set on the parent part composite. Its five columns hold, in order, the
		// label, the inherited check box, the attribute combo, the comparison combo and the value
		// text.
		GridLayout gl = new GridLayout();
		gl.numColumns = 5;
		parent.setLayout(gl);
		label = new Label(parent, SWT.NONE);
		GridData gd = new GridData();
		label.setLayoutData(gd);
		label.setText("attribute"); //$NON-NLS-1$

		inherited = new Button(parent, SWT.CHECK);
		gd = new GridData();
		inherited.setLayoutData(gd);
		inherited.setText("inherited"); //$NON-NLS-1$
		// The Boolean is unboxed here, so a null inheritedBool throws a NullPointerException.
		inherited.setSelection(inheritedBool);

		attribute = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		gd = new GridData();
		attribute.setLayoutData(gd);
		addAttributesName(attribute);
		attribute.setText(attributeName);
		attribute.addMouseTrackListener(new MouseTrackListener() {
			// create a default tooltip
			DefaultToolTip attributeToolTip = new DefaultToolTip(attribute,
					SWT.NONE, false);

			@Override
			public void mouseHover(MouseEvent e) {
				logger.info("MouseHover"); //$NON-NLS-1$
				attributeToolTip.activate();
				attributeToolTip.setText(attribute.getText());
			}

			@Override
			public void mouseExit(MouseEvent e) {
				logger.info("mouseExit"); //$NON-NLS-1$
				attributeToolTip.activate();
				attributeToolTip.setText("description"); //$NON-NLS-1$
			}

			@Override
			public void mouseEnter(MouseEvent e) {
				logger.info("MouseEnter"); //$NON-NLS-1$
				attributeToolTip.activate();
				attributeToolTip.setText("description"); //$NON-NLS-1$
			}
		});

		equal = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		gd = new GridData();
		equal.setLayoutData(gd);
		equal.add(EQUALIGNORECASE);
		equal.add(DIFFERENTIGNORECASE);
		equal.add(EQUAL);
		equal.add(DIFFERENT);
		// The two flags pick one of the four comparison entries. Both are unboxed, so neither may
		// be null.
		if (isEqual) {
			if (ignoreCase) {
				equal.setText(EQUALIGNORECASE);
			} else {
				equal.setText(EQUAL);
			}
		} else {
			if (ignoreCase) {
				equal.setText(DIFFERENTIGNORECASE);
			} else {
				equal.setText(DIFFERENT);
			}
		}

		value = new Text(parent, SWT.SINGLE | SWT.BORDER | SWT.LEFT);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		value.setLayoutData(gd);
		value.setText(attributeValue);
	}

	/**
	 * Add the list of all attributes name in combo
	 * 
	 * @param combo
	 *            the combo who will contain all attributes names
	 */
	private void addAttributesName(Combo combo) {
		// The field array is sorted in place, so attributesList keeps the sorted order afterwards.
		Arrays.sort(attributesList);
		combo.setItems(attributesList);
	}

	/**
	 * return the prefix of the token Inherited or the NON prefix ( != exclude)
	 * 
	 * @return the prefix of the token Inherited or the NON prefix ( != exclude)
	 */
	private String getPrefix() {
		// "!" marks a non-inherited attribute and "^" an inherited one.
		String returnValue = "!"; //$NON-NLS-1$
		if (inherited.getSelection()) {
			returnValue = "^"; //$NON-NLS-1$
		}
		return returnValue;
	}

	/**
	 * return the equal char of not true => +-
	 * 
	 * @return return the equal char of not true => +-
	 */
	private String getEqual() {
		// "+" is used for equal and equalIgnoreCase, and "-" for both different variants.
		String returnValue = "+"; //$NON-NLS-1$
		if (!equal.getText().equals(EQUAL)
				&& !equal.getText().equals(EQUALIGNORECASE))
			returnValue = "-"; //$NON-NLS-1$
		return returnValue;
	}

	/**
	 * @see AbstractFilterSubPart#getFilterSubPartString()
	 */
	@Override
	public String getFilterSubPartString() {
		// check that the value is a valid regular expression
		Pattern.compile(value.getText());

		// The ignore-case variants wrap the value in parentheses and the case-sensitive ones in
		// brackets. For example, inherited, "type", equal, "ab" gives "^type=(+[ab])", and not
		// inherited, differentIgnoreCase, "x" gives "!type=(-(x))". An invalid regular expression
		// has already thrown PatternSyntaxException above.
		if (!equal.getText().equals(EQUAL)
				&& !equal.getText().equals(DIFFERENT)) {
			return getPrefix() + attribute.getText() + "=(" + getEqual() + "(" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ value.getText() + "))"; //$NON-NLS-1$
		}

		return getPrefix() + attribute.getText() + "=(" + getEqual() + "[" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ value.getText() + "])"; //$NON-NLS-1$

	}
}
