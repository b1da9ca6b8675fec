/*
 * Feature with empty start and stop, used to test a feature installed at start-up.
 */
package features.boot;

import ej.kf.FeatureEntryPoint;

/**
 * A test feature installed at start-up, as the surefire configuration names it.
 */
public class Boot implements FeatureEntryPoint {

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}
}
