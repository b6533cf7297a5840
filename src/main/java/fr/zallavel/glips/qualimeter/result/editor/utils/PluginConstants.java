package fr.zallavel.glips.qualimeter.result.editor.utils;

/**
 * Class containing constants used by the Result plugins
 *
 */
public final class PluginConstants {

	//generic
	public static final String ENABLED = "enabled"; //$NON-NLS-1$
	public static final String TRUE = "true"; //$NON-NLS-1$
	public static final String FALSE = "false"; //$NON-NLS-1$
	/**
	 * Same value as ChildSorter's default sort attribute.
	 */
	public static final String NAME = "name"; //$NON-NLS-1$
	public static final String VISIBLE = "visible"; //$NON-NLS-1$
	
	public static final String COUNT = "count"; //$NON-NLS-1$
	public static final String ERROR = "error"; //$NON-NLS-1$
	public static final String FATAL_COUNT = "fatalCount"; //$NON-NLS-1$
	public static final String FATAL = "fatal"; //$NON-NLS-1$
	
	public static final String RULESGROUP = "rulesgroup"; //$NON-NLS-1$
	public static final String CORRECTED = "corrected"; //$NON-NLS-1$
	public static final String ID = "id"; //$NON-NLS-1$
	/**
	 * Read from the parent of the element referenced by idref, and written temporarily on children
	 * during rule sorting.
	 */
	public static final String RULE_ID = "ruleId"; //$NON-NLS-1$
	public static final String COUNTER = "counter"; //$NON-NLS-1$
	public static final String VARIABLE = "variable"; //$NON-NLS-1$
	/**
	 * WARNING and INFO are typed Object, so they need a cast where a String is expected; equals
	 * still compares them by value.
	 */
	public static final Object WARNING = "warning"; //$NON-NLS-1$
	public static final Object INFO = "info"; //$NON-NLS-1$
	public static final String INFO_COUNT = "infoCount"; //$NON-NLS-1$
	public static final String WARNING_COUNT = "warningCount"; //$NON-NLS-1$
	public static final String ERROR_COUNT = "errorCount"; //$NON-NLS-1$
	public static final String CORRECTED_COUNT = "correctedCount"; //$NON-NLS-1$
	/**
	 * Its value is looked up against the id attribute of every element in the document.
	 */
	public static final String IDREF = "idref"; //$NON-NLS-1$
	public static final String LOCATION = "location"; //$NON-NLS-1$
	public static final String SEVERITY = "severity"; //$NON-NLS-1$
	public static final String ADDRESS = "address"; //$NON-NLS-1$
	public static final String TYPE = "type"; //$NON-NLS-1$
	
	public static final String STR = "str"; //$NON-NLS-1$

	public static final String CSV = "csv"; //$NON-NLS-1$
	public static final String HTML = "html"; //$NON-NLS-1$
	public static final String GQRE = "gqre"; //$NON-NLS-1$
	
	public static final String CRITICAL = "critical"; //$NON-NLS-1$
	
	public static final String FULLNAME = "fullname"; //$NON-NLS-1$
	public static final String FUNCTION = "function"; //$NON-NLS-1$

}
