package com.fenreren.kf;

/**
 * Informational data describing a module.
 */
public class ModuleData {
	/**
	 * Name of the module.
	 */
	public char[] name;
	/**
	 * Version of the module.
	 */
	public char[] version;
	/**
	 * Owner of the module.
	 */
	public PrincipalData owner;
	/**
	 * The Unique ID (UID) of the module.
	 * or <code>null</code> if not defined.
	 */
	public byte[] uid;
	
}
