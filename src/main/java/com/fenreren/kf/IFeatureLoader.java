package com.fenreren.kf;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A loader of features from their images.
 * The kernel offers each image to its loaders in turn, and the first one that can load it does.
 */
public interface IFeatureLoader {

	/**
	 * Tells whether this loader recognizes an image that starts with the specified header.
	 * @param header the first bytes of the image
	 * @return <code>true</code> if this loader can load the image
	 */
	boolean canLoad(byte[] header);

	/**
	 * Loads the feature of the specified image.
	 * @param k the kernel
	 * @param header the first bytes of the image
	 * @param is the rest of the image
	 * @return the loaded feature
	 * @throws IOException if an I/O error occurs
	 * @throws InvalidFormatException if the image is not valid
	 * @throws IncompatibleFeatureException if the image is not compatible with the kernel
	 * @throws AlreadyLoadedFeatureException if the feature is already loaded
	 */
	Feature load(IKernelFeatureLoader k, byte[] header, InputStream is)
			throws IOException, InvalidFormatException, IncompatibleFeatureException, AlreadyLoadedFeatureException;

	/**
	 * Unloads the specified feature, which this loader loaded.
	 * @param f the feature
	 * @return <code>true</code> if the feature has been unloaded
	 */
	boolean unload(Feature f);

}
