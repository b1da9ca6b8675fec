package ej.kf;

/**
 * Handles the exceptions that no code of a module has caught.
 * @see Kernel#setUncaughtExceptionHandler(UncaughtExceptionHandler)
 */
public interface UncaughtExceptionHandler {

	/**
	 * Called when a thread ends on an uncaught exception.
	 * @param feature the feature the thread ran in, or <code>null</code> for the kernel
	 * @param thread the thread
	 * @param e the uncaught exception
	 */
	void uncaughtException(Feature feature, Thread thread, Throwable e);

}
