/*
 * Reports an uncaught exception on System.err: one line naming the thread and the module, where a
 * null feature stands for the kernel, then the stack trace.
 */
package com.fenreren.kf;

import ej.kf.Feature;
import ej.kf.UncaughtExceptionHandler;

/**
 * The default uncaught exception handler: it prints on <code>System.err</code> which module and
 * which thread failed, and the stack trace.
 */
public class DefaultExceptionHandler implements UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Feature feature, Thread thread, Throwable e) {
		String module = (feature == null) ? "the kernel" : "feature " + feature.getName();
		System.err.println("Uncaught exception in " + module + ", thread " + thread.getName() + ":");
		e.printStackTrace();
	}
}
