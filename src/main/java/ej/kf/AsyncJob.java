package ej.kf;

import com.fenreren.kf.KernelNatives;

/**
 * Subclasses must call done() when run ends; otherwise waitJobEnd always waits for the full
 * timeout.
 */
public abstract class AsyncJob implements Runnable {

	private boolean done;

	/**
	 * Set the flag that signals that the job's execution has terminated and
	 * notify awaiting threads that the job execution has terminated.
	 */
	synchronized protected void done() {
		done = true;
		notifyAll();
	}

	
	/**
	 * Wait for this job to terminate.
	 */
	synchronized public void waitJobEnd(long timeout) {
		// Checked under the lock, so a done() that came first is not missed; the wait may still
		// return early on timeout, interrupt or spurious wakeup. An interrupt stays set on the
		// thread, so the caller sees that the job may not have ended.
		if (!done) {
			try {
				// A timeout of 0 waits without limit.
				wait(timeout);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Start this job in the given feature, in a new thread.
	 * @param feature the feature in which this job shall execute
	 * @return true on success, false on failure
	 */
	public boolean start(Feature feature) {
		Thread thread = new Thread(this);
		// The owner is set before start so the thread runs as the feature from its first
		// instruction.
		KernelNatives.setOwner(thread, feature.vmDescriptor);
		try {
			thread.start();
		} catch (Throwable e) {
			// A failed start is reported as false rather than thrown.
			return false;
		}
		return true;
	}

}
