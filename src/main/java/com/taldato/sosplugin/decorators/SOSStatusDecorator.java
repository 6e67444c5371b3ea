/*
 * Adds SOS status to resource labels in workbench views: a " [rev]" suffix and at most one overlay
 * icon. Both come from the static status map in SOSStatusDecoratorManager. Refreshing sends a
 * label-change event for given resources, and the viewers then call decorate again for each one.
 */
package com.taldato.sosplugin.decorators;

import com.taldato.sosplugin.SOSManager;
import com.taldato.sosplugin.util.SOSViaEclipseLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IDecoratorManager;
import org.eclipse.ui.PlatformUI;

/**
 * This class handles the decoration logic
 *
 */
public class SOSStatusDecorator extends LabelProvider implements ILightweightLabelDecorator {

	/**
	 * This is the key into the workbench decorator manager. If the user disables the decorator,
	 * getStatusDecorator returns null and the refreshes are skipped.
	 */
	private static final String SOS_DECORATOR_ID = "SOS Status Decorator";
	
	/**
	 * Returns the instance the workbench created, so events are fired from the provider that
	 * viewers listen to.
	 */
	public static SOSStatusDecorator getStatusDecorator(){
		IDecoratorManager decoratorManager = PlatformUI.getWorkbench().getDecoratorManager();
		if(decoratorManager.getEnabled(SOS_DECORATOR_ID)){
			return (SOSStatusDecorator) decoratorManager.getBaseLabelProvider(SOS_DECORATOR_ID);
		}else{
			return null;
		}
	}

	/**
	 * Actually decorates items in the Eclipse Workspace
	 */
	@Override
	public void decorate(Object object, IDecoration decoration) {

		// Each call starts a soscmd query process.
		if(!SOSManager.isSOSRunning(SOSManager.SOS_WORKSPACE)) {
			return;
		}
		IResource resource = getResource(object);
		if (resource == null) {
			return;
		}
		// Null when the map is null, empty or lacks the resource. For example, revision "1.3"
		// turns "A.java" into "A.java [1.3]".
		String revNumber = SOSStatusDecoratorManager.findRevNumForResource(resource);
		if(revNumber != null && !revNumber.isEmpty()) {
			decoration.addSuffix(" ["+ revNumber +"]");
		}
		ArrayList<String> decoratorImageKeys = SOSStatusDecoratorManager.findImageKeysForResource(resource);
		String log = "in Decorate, for Resource: " +resource + "; Rev No: " + revNumber+"; ImageKeys: " + decoratorImageKeys;
		SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE, log);
		// Null means no map entry; empty means an entry whose flags are all false.
		if(decoratorImageKeys == null || decoratorImageKeys.isEmpty()) {
			return;
		}else {
			Iterator<String> imageIterator = decoratorImageKeys.iterator();
			// The lookup adds at most one key, chosen in the order checked out, checked out
			// without lock, then locked.
			while (imageIterator.hasNext()) {
				String next = imageIterator.next();
				if(next.equals("CheckOut")) {
					decoration.addOverlay(SOSStatusDecoratorImages.checkOutDescriptor);
				}else if(next.equals("CheckOutNoLock")) {
					decoration.addOverlay(SOSStatusDecoratorImages.checkOutNoLockDescriptor);
				}else if(next.equals("Lock")) {
					decoration.addOverlay(SOSStatusDecoratorImages.lockDescriptor);
				}

			}
		}
	}

	/**
	 * Refreshes the decorations of the given resources
	 */
	public void refresh(Collection<IResource> resourcesToBeUpdated) {
		// Does nothing when the decorator is disabled or no collection is given.
		SOSStatusDecorator statusDecorator = SOSStatusDecorator.getStatusDecorator();
		if (statusDecorator == null || resourcesToBeUpdated == null) {
			return;
		}
		System.out.println("in refresh for resourcesToBeUpdated: " + resourcesToBeUpdated);
		SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE, "in refresh for resourcesToBeUpdated: " + resourcesToBeUpdated);
		final LabelProviderChangedEvent event = new LabelProviderChangedEvent(statusDecorator, resourcesToBeUpdated.toArray());
		// Viewers must be notified on the SWT display thread; asyncExec queues the event there and
		// returns at once.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					System.out.println("calling fireLabelProviderChanged...");
					fireLabelProviderChanged(event);
				} catch (Exception e) {
					SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE, SOSViaEclipseLogger.getStackTrace(e));
					e.printStackTrace();
				}
			}
		});	
	}


	/**
	 * Returns null for objects that are neither resources nor adaptable to one, and decorate then
	 * leaves them unchanged.
	 */
	private IResource getResource(Object object) {
		if (object instanceof IResource) {
			return (IResource) object;
		}
		if (object instanceof IAdaptable) {
			return ((IAdaptable) object).getAdapter(IResource.class);
		}
		return null;
	}

}
