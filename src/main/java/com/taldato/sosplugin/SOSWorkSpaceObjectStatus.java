/*
 * Holds the status of one SOS-controlled file or folder as parsed from a line of the status
 * command output: its workspace location, three status flags, revision string and object type.
 * SOSStatusDecoratorManager creates one per status line and maps it by IResource, and
 * SOSStatusDecorator reads the flags and revision through that manager to choose the overlay and
 * label suffix.
 */
package com.taldato.sosplugin;

/**
 * This class stores the status of the various SOS objects (Files/Folders) in the workspace.
 *
 */
public class SOSWorkSpaceObjectStatus {
	/**
	 * Absolute location, because the status parser replaces the leading "." of each listed path
	 * with the workspace directory.
	 */
	private String objectPath;
	private boolean isCheckedOut;
	private boolean isCheckedOutWithoutLock;
	private boolean isLocked;
	/**
	 * Kept as the raw second field of the status line and shown verbatim as a " [rev]" label
	 * suffix.
	 */
	private String revNumber;
	private String objType;

	/**
	 * Leaves the paths, revision and type null and all flags false.
	 */
	public SOSWorkSpaceObjectStatus() {

	}

	public SOSWorkSpaceObjectStatus(String objPath, boolean isCheckedOut, boolean isCheckedOutWithoutLock, boolean isLocked, String revNumber, String objType) {
		this.objectPath = objPath;
		this.isCheckedOut = isCheckedOut;
		this.isCheckedOutWithoutLock = isCheckedOutWithoutLock;
		this.isLocked = isLocked;
		this.revNumber = revNumber;
		this.objType = objType;
	}

	public String getObjectPath() {
		return objectPath;
	}

	public void setObjectPath(String objectPath) {
		this.objectPath = objectPath;
	}

	public boolean isLocked() {
		return isLocked;
	}

	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}
	public boolean isCheckedOut() {
		return isCheckedOut;
	}

	public void setCheckedOut(boolean isCheckedOut) {
		this.isCheckedOut = isCheckedOut;
	}

	public boolean isCheckedOutWithoutLock() {
		return isCheckedOutWithoutLock;
	}

	public void setCheckedOutWithoutLock(boolean isCheckedOutWithoutLock) {
		this.isCheckedOutWithoutLock = isCheckedOutWithoutLock;
	}

	public String getRevNumber() {
		return revNumber;
	}

	public void setRevNumber(String revNumber) {
		this.revNumber = revNumber;
	}

	@Override
	public String toString() {
		// The manager prints its whole map, and that output is built from these strings.
		String str = "Obj Path: " + this.objectPath + ", isCheckedOut: " + this.isCheckedOut + ", isCheckedOutWithoutLock: " + this.isCheckedOutWithoutLock + 
				", isLocked: " + this.isLocked + ", revNumber: " + this.revNumber + " objType: " +this.objType;
		return str;
	}
}
