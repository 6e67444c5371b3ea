/*
 * Shared base for the SOS handlers: subclasses override execute and call getSelectedFiles, which
 * turns the active window's selection into absolute file-system path strings for the SOS dialogs
 * and refreshes.
 */
package com.taldato.sosplugin.handlers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class SOSPopupHandler extends AbstractHandler {

	/**
	 * The base command does nothing and returns null.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		return null;
	}
	
	/** Returns the file system paths of the resources in the current selection. */
	protected List<String> getSelectedFiles(ExecutionEvent event) {
		List<String> files = new ArrayList<String>();
		
		IWorkbenchWindow window = null;
		
		// Without an active window the method returns null rather than an empty list.
		try {
			window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		} catch (ExecutionException e1) {
			e1.printStackTrace();
			return null;
		}
		
		ISelection selection = window.getSelectionService().getSelection();
		// A selection that isn't structured, such as a text selection, yields an empty list.
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection ssel =(IStructuredSelection)selection;
			  Object[] selResources = ssel.toArray();
			  
			  for (int i=0; i < selResources.length; i++) 
			  {
			    Object aRes = selResources[i];
			         if (aRes instanceof IAdaptable) 
			         {
			          // Items with no IResource adapter, or whose resource has no local location,
			          // are skipped; so selecting a project and a file gives two paths, in
			          // selection order.
			          IResource res = ((IAdaptable)aRes).getAdapter(IResource.class);
			          if (res == null) {
			        	  continue;
			          }
			          IPath path = res.getLocation();
			          if (path == null) {
			        	  continue;
			          }
			          files.add(path.toString());
			          
			         }
			  }   
			  return files;
		}
		return files; 
	}
}
