/*
 * Loader for the features already installed at start-up. canLoad rejects every header, so this
 * loader never takes an image, and load always throws. unload drops the feature's code, and only
 * when that succeeds does it switch the feature to its uninstalled data.
 */
package com.fenreren.kf;

import ej.kf.Feature;
import ej.kf.InvalidFormatException;

import java.io.InputStream;

/**
 * The loader of the features that the kernel finds installed at start-up.
 * It takes no image.
 */
public class InstalledFeatureLoader implements IFeatureLoader {

	@Override
	public boolean canLoad(byte[] header) {
		return false;
	}

	@Override
	public Feature load(IKernelFeatureLoader k, byte[] header, InputStream is) throws InvalidFormatException {
		throw new InvalidFormatException(InvalidFormatException.NO_ELIGIBLE_LOADER);
	}

	@Override
	public boolean unload(Feature f) {
		if (!KernelNatives.unloadCode(f.vmDescriptor)) {
			return false;
		}
		// Its data went with its code.
		f.switchToUninstalledData();
		return true;
	}
}
