package fr.zallavel.glips.qualimeter.editor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A class which decorates the labels and images of the nodes of a document, depending 
 * on their state
 *
 */
public class NodesTreeImageDecorator implements ILightweightLabelDecorator
{
	//the list of listeners to notify for changes of the label decorator
	private ListenerList listenrs = new ListenerList();
	
	public void addListener(ILabelProviderListener listener) 
	{
		// Null listeners are ignored.
		if(listener != null)
		{
			listenrs.add(listener);
		}
	}

	public void removeListener(ILabelProviderListener listener) 
	{
		if(listener != null)
		{
			listenrs.remove(listener);
		}
	}
	
	public void dispose() {}

	public boolean isLabelProperty(Object element, String property) 
	{
		// Any property change causes the element to be decorated again.
		return true;
	}
	
	public void decorate(Object element, IDecoration decoration) 
	{
		//if the object is a node
		if(element instanceof Element)
		{
			//if the node is actually linked to a document
			Document document = ((Element)element).getOwnerDocument();
			if(document != null)
			{
				// This map is final so the runnable can fill it.
				final Map<Element, String> filteredErrors = new HashMap<Element, String>();
				
				//we get all the nodes which on which an error occured
				Display.getDefault().syncExec(
						new Runnable()
						{
							public void run()
							{
								IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
								
								if (window != null)
								{
									IWorkbenchPage page = window.getActivePage();

									if (page != null)
									{
										//we iterate over each editor displayed in the view
										for(IEditorReference ref : page.getEditorReferences())
										{
											//if the editor corresponds to the rules editor
											if("fr.zallavel.glips.qualimeter.ruleseditor".equals(ref.getId()))
											{
												// getEditor(false) does not restore an editor. An
												// editor that has not been restored returns null and
												// is skipped.
												RulesEditor glipsConv = (RulesEditor)ref.getEditor(false);
												
												if(glipsConv != null)
												{
													RulesDocument gDoc = glipsConv.getDocument();
													
													if(gDoc != null)
													{
														Element docElement = document.getDocumentElement();
														
														// The node's own document is matched to an open
														// rules editor by comparing document elements.
														// Errors from every matching editor are merged.
														if(docElement != null && docElement.equals(gDoc.getDocumentElement()))
														{
															Map<Element, String> errors = gDoc.getFilterErrors();
															
															if(errors != null)
															{
																filteredErrors.putAll(errors);
															}
														}
													}
												}
											}
										}									
									}
								}		
							}
						}
						);
				
				//if there is a node on errors
				if(filteredErrors != null && filteredErrors.containsKey(element))
				{
					String error = filteredErrors.get(element);
					
					// A key mapped to a null message gets no overlay.
					if(error != null)
					{
						//the image descriptor according to the error to notify
						ImageDescriptor imageDesc = EditorPlugin.imageDescriptorFromPlugin(
								"fr.zallavel.glips.qualimeter.editor", "/icons/error_co.gif"); //$NON-NLS-1$
						
						decoration.addOverlay(imageDesc, IDecoration.TOP_LEFT);
					}
				}
			}
		}
	}
}
