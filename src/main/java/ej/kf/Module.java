/*
 * Base of the kernel and its features. It holds the module's data, from which the name, UID and
 * provider are read, and a schedule context created once in the constructor.
 */
package ej.kf;

import com.fenreren.kf.ModuleData;
import com.fenreren.schedcontrol.ScheduleContext;
import com.fenreren.schedcontrol.ScheduleController;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A module is the kernel or one of its features: its data and its part of the scheduler.
 */
public abstract class Module {

	/**
	 * The number of modules created, which numbers their schedule contexts.
	 */
	private static final AtomicInteger NbModules = new AtomicInteger();

	/**
	 * The data describing this module.
	 */
	ModuleData data;

	/**
	 * The part of the scheduler that runs the threads of this module.
	 */
	final ScheduleContext scheduleContext;

	/**
	 * The execution quota of this module.
	 */
	private int executionQuota;

	/**
	 * Creates a module described by the specified data.
	 * @param data the data of the module
	 */
	Module(ModuleData data) {
		this.data = data;
		// getAndIncrement hands each module the count taken before it, so the first context is
		// numbered 0 and the next 1. No two modules get the same number, even when they are
		// created from several threads.
		this.scheduleContext = ScheduleController.newContext(NbModules.getAndIncrement());
	}

	/**
	 * Gets the name of this module.
	 * @return the name of this module
	 */
	public String getName() {
		// Builds a new String on every call, so two callers never receive the same instance.
		return new String(data.name);
	}

	/**
	 * Gets the Unique ID (UID) of this module.
	 * @return the UID, or <code>null</code> if not defined
	 */
	public byte[] getUID() {
		return data.uid;
	}

	/**
	 * Gets the provider of this module.
	 * @return the principal that owns this module
	 */
	public Principal getProvider() {
		return data.owner;
	}

	/**
	 * Sets the execution quota of this module.
	 * @param quota the new quota
	 */
	public void setExecutionQuota(int quota) {
		this.executionQuota = quota;
	}

}
