/*
 * Example kernel driver. It registers a listener that prints each state change, installs every
 * feature named on the command line, starts them one after another, lists the loaded features,
 * then unloads each one. On a feature's first notification its previous state prints as null.
 */
package example;

import ej.kf.Feature;
import ej.kf.FeatureStateListener;
import ej.kf.Kernel;

import java.io.ByteArrayInputStream;

/**
 * An example kernel application: it installs the features named on its command line from their
 * images, starts them, lists the loaded features, then stops and uninstalls them.
 */
public class Main {

	/**
	 * Runs the example.
	 * @param args the names of the features
	 * @throws Exception if a feature cannot be installed
	 */
	public static void main(String[] args) throws Exception {
		Kernel.addFeatureStateListener(new FeatureStateListener() {
			@Override
			public void stateChanged(Feature feature, Feature.State previousState) {
				System.out.println(feature.getName() + ": " + previousState + " -> " + feature.getState());
			}
		});
		int nbFeatures = args.length;
		Feature[] features = new Feature[nbFeatures];
		// Starts at -1 so that the pre-increment visits the indices 0 to nbFeatures - 1.
		for (int i = -1; ++i < nbFeatures;) {
			// A static feature's image is its name.
			features[i] = Kernel.install(new ByteArrayInputStream(args[i].getBytes()));
		}
		for (Feature f : features) {
			f.start();
			// Waiting after each start lets that feature's start() run before the next feature
			// starts and before the unloads below.
			waitForStart(f);
		}
		for (Feature f : Kernel.getAllLoadedFeatures()) {
			System.out.println("loaded: " + f.getName());
		}
		for (Feature f : features) {
			Kernel.unload(f);
		}
	}

	/**
	 * Gives the threads of the feature a second to end, so that its start() has run before it is
	 * stopped. A separate method, so that no thread stays referenced and holds the feature back.
	 */
	private static void waitForStart(Feature f) throws InterruptedException {
		// Each alive thread is given up to one second; a thread still running after that is left
		// running.
		for (Thread t : f.getAllAliveThreads()) {
			t.join(1000);
		}
	}
}
