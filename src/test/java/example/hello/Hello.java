/*
 * Example feature whose entry point prints one line when started and one when stopped.
 */
package example.hello;

import ej.kf.FeatureEntryPoint;

/**
 * An example feature.
 */
public class Hello implements FeatureEntryPoint {

	@Override
	public void start() {
		System.out.println("Hello: started");
	}

	@Override
	public void stop() {
		System.out.println("Hello: stopped");
	}
}
