package com.fenreren.kf;

import ej.kf.Feature;
import ej.kf.Kernel;

/**
 * Support class for kernel support.
 * This class contains all method calls related to kernel that are called on application java code.
 */
public class KernelSupport {

	/**
	 * Method called to finish an uncaught exception.
	 * It sets the kernel context before calling the handler
	 * 
	 * @param e the uncaught throwable
	 */
	public static void uncaughtException(Throwable e) {
		// Read before Kernel.enter switches the context to the kernel, so the handler is given the
		// failing feature and not the kernel.
		Feature f = Kernel.getContextOwnerFeature();
		Kernel.enter();
		Kernel.handler.uncaughtException(f, Thread.currentThread(), e);
	}

	/**
	 * Returns a proxy.
	 * When calling this method, the context is the source's context.
	 * However, the target's context is required when looking for a proxy.
	 * @param <T> the source
	 * @param o the source object
	 * @param targetType the target type
	 * @param targetOwnerRuntimeDescriptor the target owner runtime descriptor
	 */
	protected static <T> T bind(T o, Class<T> targetType, int targetOwnerRuntimeDescriptor) {
		// Resolved here because Kernel.bind expects the target feature, not its runtime
		// descriptor.
		Feature targetOwner = (Feature) Kernel.getOwnerFromRuntimeDescriptor(targetOwnerRuntimeDescriptor);
		return Kernel.bind(o, targetType, targetOwner);
	}

}
