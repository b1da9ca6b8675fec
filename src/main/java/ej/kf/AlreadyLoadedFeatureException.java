package ej.kf;

/**
 * An AlreadyLoadedFeatureException is thrown on a load attempt of an already loaded feature.
 * It contains the already loaded feature.
 * 
 */
public class AlreadyLoadedFeatureException extends Exception {

	/**
	 * The already loaded feature.
	 */
	private Feature feature;

	/**
	 * Create an exception for an already loaded feature.
	 * @param feature the feature already loaded.
	 */
	public AlreadyLoadedFeatureException(Feature feature) {
		// The existing feature is kept so callers can reuse it instead of loading it again.
		this.feature = feature;
	}

	/**
	 * Get the already loaded feature.
	 * @return the already loaded feature.
	 */
	public Feature getFeature() {
		return feature;
	}
	
}
