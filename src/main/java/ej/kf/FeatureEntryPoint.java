package ej.kf;

/**
 * The entry point of a feature, which the kernel starts and stops.
 */
public interface FeatureEntryPoint {

	/**
	 * Called when the feature is started.
	 */
	void start();

	/**
	 * Called when the feature is stopped.
	 */
	void stop();

}
