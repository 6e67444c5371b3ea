/*
 * Holds the three overlay icons that decorate picks by the keys "CheckOut", "CheckOutNoLock" and
 * "Lock".
 */
package com.taldato.sosplugin.decorators;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This class specifies the various images required by the decorator
 *
 */
public class SOSStatusDecoratorImages {
	/**
	 * The leading slash makes the path resolve from the classpath root, not from the decorator's
	 * package.
	 */
	public static final ImageDescriptor checkOutDescriptor = ImageDescriptor.createFromFile(SOSStatusDecorator.class,"/icons/checkout.png");
	public static final ImageDescriptor checkOutNoLockDescriptor = ImageDescriptor.createFromFile(SOSStatusDecorator.class,"/icons/checkout_nolock.png");
	public static final ImageDescriptor lockDescriptor = ImageDescriptor.createFromFile(SOSStatusDecorator.class,"/icons/lock.png");
}
