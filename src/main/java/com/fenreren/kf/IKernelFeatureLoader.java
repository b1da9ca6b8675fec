package com.fenreren.kf;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.IncompatibleFeatureException;

/**
 * This kernel internal interface is used to hide native code.
 *
 */
public interface IKernelFeatureLoader {  

	/**
	 * Loads a feature by its index in the header.
	 * @param featuresHeaderStart the address of the header (given by the loader <code>canload()</code>)
	 * @param index the feature index in the header.
	 * @return the VM feature descriptor
	 */
	long loadFeatureByIndex(long featuresHeaderStart, int index);

	/**
	 * @return <code>true</code> if this kernfec's kernel can load a dynamic kernfec
	 */
	boolean canLoadDynamicFeature();

	/**
	 * Check if the feature described by featureBuffer is compatible with the kernel. 
	 * If yes, whenever its installation will be allowed the current kernel will stop (clean reboot)
	 * and its code will be replaced by the one described in featureClassesBuffer 
	 * @param featureDescriptor the feature descriptor
	 * @param classesDescriptor the classes descriptor
	 * @return <code>true</code> if its VM could load the specified feature.
	 * @throws AlreadyLoadedFeatureException the feature is already loaded
	 * @throws IncompatibleFeatureException the feature is not compatible with the kernel
	 */
	boolean checkLoadedFeature(byte[] featureDescriptor, byte[] classesDescriptor) throws AlreadyLoadedFeatureException, IncompatibleFeatureException;

}
