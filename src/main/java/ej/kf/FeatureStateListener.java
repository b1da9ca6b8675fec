package ej.kf;

/**
 * A listener notified of the state changes of the features.
 * @see Kernel#addFeatureStateListener(FeatureStateListener)
 */
public interface FeatureStateListener {

	/**
	 * Called when the state of a feature has changed.
	 * @param feature the feature, which is in its new state
	 * @param previousState the state before the change, or <code>null</code> for a new feature
	 */
	void stateChanged(Feature feature, Feature.State previousState);

}
