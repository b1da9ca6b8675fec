/*
 * Per-module scheduling hook that leaves threads to the JVM. startThread only starts the thread
 * and addThread does nothing, so no thread is ever referenced from here.
 */
package com.fenreren.schedcontrol;

/**
 * A module's part of the VM's scheduler.
 * A standard JVM schedules threads itself, so this context keeps no list of them: a thread kept
 * here would stay reachable and hold a stopped feature back from INSTALLED.
 */
public class ScheduleContext {

	/**
	 * Starts the specified thread in this context.
	 * @param thread the thread to start
	 */
	public void startThread(Thread thread) {
		thread.start();
	}

	/**
	 * Takes the specified thread, which already runs, into this context.
	 * @param thread the running thread
	 */
	public void addThread(Thread thread) {
		// The JVM already schedules it.
	}

}
