package com.fenreren.schedcontrol;

/**
 * This class handle the schedule controller (used for execution modes)
 */
public class ScheduleController {

	/**
	 * Gets the schedule controller
	 * 
	 * @return the schedule controller
	 */
	public static ScheduleController getScheduleController() {
		// A new instance on each call, so callers cannot rely on identity between calls.
		return new ScheduleController();
	}
	/**
	 * Gets a new context
	 * 
	 * @param index the context index 
	 * @return the context
	 */
	public static ScheduleContext newContext(int index) {
		// The index is ignored; each call yields a new, unrelated context.
		return new ScheduleContext();
	}
}
