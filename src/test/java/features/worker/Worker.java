/*
 * Test feature whose start() runs on the feature's thread and records the thread name, the owners
 * of the thread and the context, and the context owner after enter(). It then opens a managed
 * resource, counts down Started, and blocks on the Worker class monitor until stop() sets Stopped.
 */
package features.worker;

import api.Greeter;
import ej.kf.FeatureEntryPoint;
import ej.kf.Kernel;
import ej.kf.Module;
import ej.lang.Resource;

import java.util.concurrent.CountDownLatch;

/**
 * A test feature: its start() records what it sees, opens a resource, then waits for stop().
 */
public class Worker implements FeatureEntryPoint, Greeter {

	/** Counted down once start() has recorded. */
	public static CountDownLatch Started = new CountDownLatch(1);
	/** What start() saw. */
	public static volatile String ThreadName;
	/** What start() saw. */
	public static volatile Module ThreadOwner, ContextOwner, EnteredContextOwner;
	/** Whether stop() was called, and whether the resource was reclaimed. */
	public static volatile boolean Stopped, Reclaimed;

	@Override
	public void start() {
		// These fields are static and outlive each load, so every start clears the flags first.
		Stopped = Reclaimed = false;
		ThreadName = Thread.currentThread().getName();
		ThreadOwner = Kernel.getOwner(Thread.currentThread());
		ContextOwner = Kernel.isInKernelMode() ? null : Kernel.getContextOwner();
		Kernel.enter();
		EnteredContextOwner = Kernel.getContextOwner();
		Kernel.exit();
		// Flags 0 leave AUTOCLOSE clear, so the resource is handed to the installed resource
		// manager, and its reclaim sets Reclaimed.
		new Resource(0) {
			@Override
			public void reclaim() {
				Reclaimed = true;
			}
		};
		Started.countDown();
		synchronized (Worker.class) {
			try {
				// The loop checks Stopped again after every wake-up, and an interrupt also ends
				// the wait.
				while (!Stopped) {
					Worker.class.wait();
				}
			} catch (InterruptedException e) {
				// killed
			}
		}
	}

	@Override
	public void stop() {
		synchronized (Worker.class) {
			Stopped = true;
			Worker.class.notifyAll();
		}
	}
}
