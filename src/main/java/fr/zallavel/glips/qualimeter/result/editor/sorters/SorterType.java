/*
 * Lists the sort choices and pairs each one with the attribute key that ChildSorter.sort(Node,
 * String, String) matches. Each choice also carries a localized menu label, looked up through
 * Messages when the enum loads. ChildSorter picks a comparator by testing the requested attribute
 * against getAttribute() in its own order. TYPE reuses LOCATION's label key, so both show the same
 * text.
 */
package fr.zallavel.glips.qualimeter.result.editor.sorters;

import fr.zallavel.glips.qualimeter.result.editor.Messages;
import fr.zallavel.glips.qualimeter.result.editor.utils.PluginConstants;

public enum SorterType {
	MESSAGE(PluginConstants.NAME, Messages.getString("PluginTreeViewerContextMenu.sortByMessage")),
	LOCATION(PluginConstants.LOCATION, Messages.getString("PluginTreeViewerContextMenu.sortBylocation")),
	VARIABLE(PluginConstants.VARIABLE, Messages.getString("PluginTreeViewerContextMenu.sortByVariable")),
	ID(PluginConstants.ID, Messages.getString("PluginTreeViewerContextMenu.sortById")),
	SEVERITY(PluginConstants.SEVERITY, Messages.getString("PluginTreeViewerContextMenu.sortBySeverity")),
	/**
	 * RULE keys on ruleId, which ChildSorter copies for the time of the sort onto children that
	 * reference a rule through idref.
	 */
	RULE(PluginConstants.RULE_ID, Messages.getString("PluginTreeViewerContextMenu.sortByRule")),
	STR(PluginConstants.STR, Messages.getString("PluginTreeViewerContextMenu.sortByValue")),
	TYPE(PluginConstants.TYPE, Messages.getString("PluginTreeViewerContextMenu.sortBylocation")),
	ADDRESS(PluginConstants.ADDRESS, Messages.getString("PluginTreeViewerContextMenu.sortByAddress"));
	
	private String attribute;
	private String label;
	
	private SorterType(String attribute, String label){
		this.attribute = attribute;
		this.label = label;
	}
	
	public String getAttribute(){
		return attribute;
	}
	
	public String getLabel(){
		return label;
	}
	
}
