package com.fenreren.kf;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.InvalidFormatException;
import ej.kf.Kernel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Accepts every header and reads the header plus the stream as a static feature name.
 */
public class StaticFeatureLoader implements IFeatureLoader {

	private final static int MAX_FEATURE_NAME = 256;
	
	/**
	 * The header format is invalid.
	 * The header refers to a feature name the size of which is greater than {@link #MAX_FEATURE_NAME}.
	 */
	private final static int ERROR_FORMAT_MAX_FEATURE_NAME = InvalidFormatException.FIRST_SPECIFIC_ERROR; 

	/**
	 * The header format is invalid.
	 * The header refers to a static feature that cannot be found.
	 */
	private final static int ERROR_FORMAT_STATIC_FEATURE_NOT_FOUND = InvalidFormatException.FIRST_SPECIFIC_ERROR  + 1; 

	@Override
	public boolean canLoad(byte[] header) {
		return true;
	}

	@Override
	public Feature load(IKernelFeatureLoader k, byte[] header, InputStream is) throws IOException, AlreadyLoadedFeatureException, InvalidFormatException {
		final InputStreamReader reader = new InputStreamReader(is);
		char[] chars = new char[MAX_FEATURE_NAME+1];
		final int signatureLength = header.length;
		int totalNbRead = 0;
		int i = -1;
		while (++i < signatureLength) {
			// Masked to 0..255 so bytes above 0x7F do not sign-extend into large chars.
			char c = (char) (header[i] & 0xFF) ;
			if (c == 0) {
				// stop at the first zero
				break;
			}
			chars[totalNbRead++] = c;
		}
		// The stream supplies the rest of the name, up to one char past MAX_FEATURE_NAME so that a
		// longer name is seen; e.g. 4 header chars leave room for 253.
		int followingNbRead = reader.read(chars, totalNbRead, MAX_FEATURE_NAME + 1 - totalNbRead);
		// -1 means end of stream, and the name is then only the header part.
		if (followingNbRead != -1) {
			totalNbRead += followingNbRead;
		}
		if (totalNbRead > MAX_FEATURE_NAME) {
			throw new InvalidFormatException(ERROR_FORMAT_MAX_FEATURE_NAME);
		}
		long vmDescriptor = KernelNatives.loadStaticFeatureByName(chars, totalNbRead);
		// Non-negative results are descriptors; negative ones are error codes.
		if (vmDescriptor >= 0) {
			return new Feature(this, vmDescriptor);
		} else {
			switch ((int) vmDescriptor) {
			
			case KernalNativesConstants.ERROR_LOADSTATIC_ALREADYLOADED :
			{
				// retrieve the already loaded feature
				Feature f = Kernel.getFeatureByName(new String(chars, 0, totalNbRead));  
				throw new AlreadyLoadedFeatureException(f);
			}
			case KernalNativesConstants.ERROR_LOADSTATIC_NOT_FOUND :
				throw new InvalidFormatException(ERROR_FORMAT_STATIC_FEATURE_NOT_FOUND);
			}
			// Any other negative code is unexpected here.
			throw new RuntimeException();
		}
	}

	@Override
	public boolean unload(Feature f) {
		// The runtime descriptor is reset to -1 before success is reported; unload never returns
		// false.
		KernelNatives.setRuntimeDescriptor(f.vmDescriptor, -1);
		return true;
	}
}
