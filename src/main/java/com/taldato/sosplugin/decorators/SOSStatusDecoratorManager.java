package com.taldato.sosplugin.decorators;

import com.taldato.sosplugin.SOSManager;
import com.taldato.sosplugin.SOSWorkSpaceObjectStatus;
import com.taldato.sosplugin.util.SOSViaEclipseLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

/**
 * This class manages the data for the workspace elements in the form of a map. 
 * The map stores the SOS status of each and every item of the workspace.
 *
 */
public class SOSStatusDecoratorManager {
	/**
	 * Null until the first populate and again after removeDecoration; lookups check for null
	 * before use.
	 */
	public static HashMap<IResource, SOSWorkSpaceObjectStatus> sosResourceAndStatusMap = null;

	/**
	 * Refreshes the complete workspace
	 */
	public static void refreshWorkSpaceForRoot() {
		populateStatusMapForRoot();
		System.out.println("sosResourceAndStatusMap: " + sosResourceAndStatusMap);
		SOSStatusDecorator sosDecorator = SOSStatusDecorator.getStatusDecorator();
		if (sosDecorator == null) {
			System.out.println("sosDecorator is null");
			SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE, "sosDecorator is null...");
		} else {
			// The map is always created first, even when the status run fails, so at worst an
			// empty key set is refreshed.
			sosDecorator.refresh(sosResourceAndStatusMap.keySet());
		}
	}

	/**
	 * Updates only the specified items in the workspace
	 * @param files
	 */
	public static void refreshWorkSpaceForSelection(List<String> files) {
		Collection<IResource> resToBeUpdated = new HashSet<IResource>();
		Iterator<String> fileIterator = files.iterator();

		while (fileIterator.hasNext()) {
			String file = fileIterator.next();
			File aFile = new File(file);
			// Directories map to containers and everything else to files, matching what
			// getIResourceObjectFromPath expects.
			if(aFile.isDirectory()) {
				resToBeUpdated.add(getIResourceObjectFromPath(file, "folder"));
			}else {
				resToBeUpdated.add(getIResourceObjectFromPath(file, "file"));
			}

		}
		// The resources are looked up before the map updates so the same keys get refreshed; the
		// map itself gains or replaces entries but nothing is removed.
		updateStatusMapForSelection(files);
		SOSStatusDecorator sosDecorator = SOSStatusDecorator.getStatusDecorator();
		if (sosDecorator != null) {
			sosDecorator.refresh(resToBeUpdated);
		}
	}

	/**
	 * Populates the map after parsing the complete root-workspace
	 */
	public static void populateStatusMapForRoot() {
		// Replaces the whole map, so entries from earlier runs are dropped.
		sosResourceAndStatusMap = new HashMap<IResource, SOSWorkSpaceObjectStatus>();
		Process p;
		try {
			ProcessBuilder procBuilder = new ProcessBuilder(SOSManager.TALDATO_DIR + "/bin/soscmd", "status", "-sr", ".");
			procBuilder = procBuilder.directory(new File(SOSManager.SOS_WORKSPACE));
			// Error messages are not status lines: they are discarded, so the pipe never fills.
			procBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
			p = procBuilder.start();

			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			String output = "";
			while ((line = br.readLine()) != null) {
				output += line;
				output += "\n";
			}
			br.close();
			parseSOSStatusCmdOutput(output);
		} catch (IOException e) {
			SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE, SOSViaEclipseLogger.getStackTrace(e));
			e.printStackTrace();
		}		

	}

	/**
	 * Updates the map only for the specified files/folders
	 * @param files
	 */
	public static void updateStatusMapForSelection(List<String> files) {
		Process p;
		List<String> sosStatusCmd = new ArrayList<>();
		sosStatusCmd.add(SOSManager.TALDATO_DIR + "/bin/soscmd");
		sosStatusCmd.add("status");
		sosStatusCmd.add("-sr");
		for(int i=0; i<files.size(); i++) {
			sosStatusCmd.add(files.get(i));
		}

		try {
			ProcessBuilder procBuilder = new ProcessBuilder(sosStatusCmd);
			procBuilder = procBuilder.directory(new File(SOSManager.SOS_WORKSPACE));
			// Error messages are not status lines: they are discarded, so the pipe never fills.
			procBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
			p = procBuilder.start();

			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			String output = "";
			while ((line = br.readLine()) != null) {
				output += line;
				output += "\n";
			}
			br.close();
			parseSOSStatusCmdOutput(output);
		} catch (IOException e) {
			SOSViaEclipseLogger.updateLog(SOSManager.SOS_WORKSPACE, SOSViaEclipseLogger.getStackTrace(e));
			e.printStackTrace();
		}		

	}

	/**
	 * Parses the sos status command output
	 * @param output
	 */
	private static void parseSOSStatusCmdOutput(String output) {
		String[] lines = output.split("\n");
		// The flags are declared outside the loop; a status letter matching no branch keeps the
		// previous line's value.
		boolean isLocked = false, isCheckedOut = false, isCheckedOutWithoutLock = false;
		String revNumber = "";
		String objType = "";
		for(int i=0; i<lines.length; i++) {
			String aLine = lines[i];
			// Expects lines like "<flags> <rev> <path>" with at least four flag characters; a
			// blank line (no object under revision control was listed) is skipped.
			if(aLine.isEmpty()) {
				continue;
			}
			String[] chunks = aLine.split("\\s+");
			if(chunks[0].charAt(0) == 'f') {
				objType = "file";
			}else if(chunks[0].charAt(0) == 'd') {
				objType = "folder";
			}
			if(chunks[0].charAt(1) == 'O') {
				isCheckedOut = true;
				isCheckedOutWithoutLock = false;
			}else if(chunks[0].charAt(1) == '-') {
				isCheckedOut = false;
				isCheckedOutWithoutLock = false;
			}else if(chunks[0].charAt(1) == 'W'){
				isCheckedOutWithoutLock = true;
				isCheckedOut = false;
			}
			// A lock overrides both checkout states, so a locked object only ever shows the lock
			// overlay.
			if(chunks[0].charAt(3) == 'L') {
				isLocked = true;
				isCheckedOutWithoutLock = false;
				isCheckedOut = false;
			}else if(chunks[0].charAt(3) == '-') {
				isLocked = false;
			}
			revNumber = chunks[1];
			// Paths containing whitespace are cut at the first space.
			String objectPath = chunks[2];
			// Changing paths from "./RootDir/..." to "Location_Of_Root/RootDir..." path
			objectPath = objectPath.replaceFirst(".", Matcher.quoteReplacement(SOSManager.SOS_WORKSPACE));

			SOSWorkSpaceObjectStatus aSOSObjStatus = new SOSWorkSpaceObjectStatus(objectPath, isCheckedOut, isCheckedOutWithoutLock, isLocked, revNumber, objType);
			IResource aSOSResource = getIResourceObjectFromPath(objectPath, objType);
			// Objects outside the Eclipse workspace give a null key, and the last one wins.
			sosResourceAndStatusMap.put(aSOSResource, aSOSObjStatus);
		}

	}

	/**
	 * Removes the SOS decorations and destroys the map
	 */
	public static void removeDecoration() {
		// The key set is a live view and stays usable here after the field is cleared, giving the
		// refresh the old keys.
		Set<IResource> resForRoot = sosResourceAndStatusMap.keySet();
		sosResourceAndStatusMap = null;
        SOSStatusDecorator sosDecorator = SOSStatusDecorator.getStatusDecorator();
        if (sosDecorator != null) {
            sosDecorator.refresh(resForRoot);
        }

	}

	public static ArrayList<String> findImageKeysForResource(IResource resource) {
		ArrayList<String> imageKeyListforResource = null;
		SOSWorkSpaceObjectStatus anObj = null;
		if(sosResourceAndStatusMap != null && !sosResourceAndStatusMap.isEmpty()) {
			anObj = sosResourceAndStatusMap.get(resource);
		}
		if(anObj != null) {

			imageKeyListforResource = new ArrayList<>();
			// Only one key is ever added, in priority order checkout, checkout without lock, then
			// lock.
			if(anObj.isCheckedOut()) {
				imageKeyListforResource.add("CheckOut");
			}else if(anObj.isCheckedOutWithoutLock()) {
				imageKeyListforResource.add("CheckOutNoLock");
			}else if(anObj.isLocked()) {
				imageKeyListforResource.add("Lock");
			}
			return imageKeyListforResource;
		}else {
			// Null when the object is unknown, which decorate treats the same as no overlays.
			return imageKeyListforResource;
		}

	}

	public static String findRevNumForResource(IResource resource) {
		SOSWorkSpaceObjectStatus anObj = null;
		if(sosResourceAndStatusMap != null && !sosResourceAndStatusMap.isEmpty()) {
			anObj = sosResourceAndStatusMap.get(resource);
		}
		if(anObj != null) {
			return anObj.getRevNumber();
		}else {
			return null;
		}

	}

	/**
	 * Given a path this method returns the IResource object for it, from the workspace
	 * @param objectPath
	 * @param objType "file" or "folder"
	 */
	public static IResource getIResourceObjectFromPath(String objectPath, String objType) {
		IResource resource = null;
		Path aPath = new Path(objectPath);
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		if(objType.equals("file")) {
			// Location lookup needs an absolute file-system path; a path outside the workspace
			// yields null.
			resource = root.getFileForLocation(aPath);
		}else if(objType.equals("folder")) {
			resource = root.getContainerForLocation(aPath);
		}
		// An objType other than "file" or "folder" returns null.
		return resource;
	}
}
