package com.fenreren.kf;

/**
 * Error codes travel in the same long that otherwise carries a descriptor, so callers must test
 * for them before using the value as one.
 */
public interface KernalNativesConstants {

	/**
	 * The value returned by {@link KernelNatives#loadFeatureByIndex(long, int)}
	 * if the feature contained in the descriptor has already been loaded.
	 */
	public static final int ERROR_LOADSTATIC_ALREADYLOADED = -1;
	
	/**
	 * The value returned by {@link KernelNatives#loadStaticFeatureByName(char[], int)} if
	 * the feature name is not found.
	 */
	public static final int ERROR_LOADSTATIC_NOT_FOUND = -2;
	
	/**
	 * The value returned by {@link KernelNatives#loadFeatureByIndex(long, int)}
	 * if the feature index does not refer to a valid header.
	 */	
	public static final int ERROR_LOADFEATURE_INDEX_OUT_OF_BOUNDS = 0;

}
