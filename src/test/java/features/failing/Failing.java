/*
 * Test feature whose start throws IllegalStateException("failing"), so that the uncaught exception
 * handler can be exercised.
 */
package features.failing;

import ej.kf.FeatureEntryPoint;

/**
 * A test feature whose start() throws.
 */
public class Failing implements FeatureEntryPoint {

	@Override
	public void start() {
		throw new IllegalStateException("failing");
	}

	@Override
	public void stop() {
	}
}
