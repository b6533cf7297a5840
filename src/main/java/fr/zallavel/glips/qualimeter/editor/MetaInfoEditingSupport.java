package fr.zallavel.glips.qualimeter.editor;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Attr;

/**
 * this class makes elements of the meta information table editable
 * 
 *
 */
public class MetaInfoEditingSupport extends EditingSupport {
	
	/**
	 * the lang attribute
	 */
	private static final String LANG    = "lang";
	
	/**
	 * the attribute from the checksum column
	 */
	private static final String CHECKSUM = "checksum";
	
	/**
	 * the attribute from the date column
	 */
	private static final String DATE     = "date";
	
	/**
	 * the attribute from the id column
	 */
	private static final Object ID      = "id";
	
	/**
	 * the edited table viewer
	 */
	private TableViewer metaInfo;
	
	/**
	 * the edited document
	 */
	private RulesDocument document;
	
	/**
	 * the table viewer corresponding to the translation module
	 */
	private AttributesTableViewers attributesTableViewers;

	/**
	 * Creates a new MetaInfoEditingSupport object
	 * 
	 * @param viewer the corresponding viewer
	 * @param metaInfo the edited table viewer
	 * @param document the edited document
	 * @param attributesViewers the table viewer of the translation module
	 */
	public MetaInfoEditingSupport(ColumnViewer viewer, TableViewer metaInfo, RulesDocument document, AttributesTableViewers attributesViewers) {
		super(viewer);
		this.metaInfo = metaInfo;
		this.document = document;
		this.attributesTableViewers = attributesViewers;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
        // The element must be an Attr; any other type throws.
        String attrName = ((Attr) element).getName();
        if(LANG.equalsIgnoreCase(attrName)) {
        	String i18nValue = document.getDocumentElement().getAttribute("i18n");
    		String[] comboBoxList = StringUtils.split(i18nValue, "|");
    		// The language is picked from a read-only combo of the i18n languages, so its value is
    		// an index, not a name.
    		return new ComboBoxCellEditor(metaInfo.getTable(), comboBoxList, SWT.READ_ONLY);
        }
        else {
        	
        	final TextCellEditor textCellEditor = new TextCellEditor(metaInfo.getTable());
	        
	        //adds key listener for paste and copy
			textCellEditor.getControl().addKeyListener(new KeyAdapter(){
	        	
	        	public void keyReleased(KeyEvent e){
	        		//for ctrl+c
	        		if(e.keyCode == 99 && (e.stateMask & SWT.CTRL) == SWT.CTRL) {
	        			// Copy fires with Ctrl plus any other modifiers held, while paste below
	        			// needs Ctrl alone. Each clipboard is disposed right after use.
	        			org.eclipse.swt.dnd.Clipboard cb = new org.eclipse.swt.dnd.Clipboard(Display.getDefault());
	        	        cb.setContents(
	        	                new Object[]{ textCellEditor.getValue() },
	        	                new Transfer[]{ TextTransfer.getInstance() });
	        	        cb.dispose(); 
	        		}
	        		
	        		//for ctrl+v
	        		if(e.keyCode == 118 && (e.stateMask & SWT.MODIFIER_MASK) == SWT.CTRL) {
	        			org.eclipse.swt.dnd.Clipboard cb = new org.eclipse.swt.dnd.Clipboard(Display.getDefault());
	        	        Object text = cb.getContents(TextTransfer.getInstance());
	        	        // Only text content replaces the value; other clipboard content leaves it
	        	        // unchanged.
	        	        if(text instanceof String) {
	        	        	textCellEditor.setValue(text);
	        	        }
	        	        cb.dispose(); 
		        	        
	        		}
	        	}
	        });
	        
	        return textCellEditor;

        }
	}

	@Override
	protected boolean canEdit(Object element) {
        // Date, checksum and id are read-only. These names match case-sensitively, while lang
        // ignores case.
        if(DATE.equals(((Attr) element).getName()) || 
        											CHECKSUM.equals(((Attr) element).getName()) || 
        											ID.equals(((Attr) element).getName()))  {
            return false;
        }
        return true;
	}

	@Override
	protected Object getValue(Object element) {
		String i18nValue = document.getDocumentElement().getAttribute("i18n");
		String[] list = StringUtils.split(i18nValue, "|");
		if(LANG.equalsIgnoreCase(((Attr) element).getName())) {
			// This is the combo index of the current language, or -1 when the value is not among
			// the i18n languages.
			return Arrays.asList(list).indexOf(((Attr) element).getValue());
		}
		else {
			return ((Attr) element).getValue();
		}

	}

	@Override
	protected void setValue(Object element, Object value) {
		String attrName = ((Attr) element).getName();
		
		String i18nValue = document.getDocumentElement().getAttribute("i18n");
		String[] list = StringUtils.split(i18nValue, "|");
		
		if (list != null) {
			if(value instanceof Integer) {
				int intValue = (Integer) value;
				if(intValue>=0) { //if lang is not found in table, value will be = -1 and there will be no changes.
					// The index refers to the current i18n list, e.g. "fr|en" with index 1 writes
					// "en". The index only lines up if i18n has not changed since the combo was
					// built.
					document.changeAttribute(document.getDocumentElement(), attrName, Arrays.asList(list).get(intValue));	
				}
			}
			else if (element != null && value != null ) {
				// Edits always go to the root element, since every row is one of its attributes.
				document.changeAttribute(document.getDocumentElement(), attrName, (String) value);
			}
			
			// The translation tables are refreshed after each change because the language list may
			// have changed; then only this row is redrawn.
			attributesTableViewers.refresh();
			metaInfo.update(element, null);
		}	
	}
}
