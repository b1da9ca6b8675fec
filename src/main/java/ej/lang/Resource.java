/*
 * Reports each new resource to the current resource manager from its constructor, unless its flags
 * say it closes itself.
 */
package ej.lang;

/**
 * A resource that a module opens and that must be released.
 * A resource created without {@link #AUTOCLOSE} is handed to the installed
 * {@link ResourceManager}.
 */
public abstract class Resource {

	/**
	 * The flag of a resource that its own code closes.
	 */
	public static final int AUTOCLOSE = 1;

	/**
	 * Creates a resource.
	 * @param flags the flags of the resource, such as {@link #AUTOCLOSE}
	 */
	protected Resource(int flags) {
		// Reads the manager once, so the null check and the call use the same instance. Only the
		// AUTOCLOSE bit is tested: flags 0 is reported, flags 1 or 3 is not, and nothing is
		// reported while no manager is installed.
		ResourceManager manager = ResourceManager.Manager;
		if ((flags & AUTOCLOSE) == 0 && manager != null) {
			manager.opened(this);
		}
	}

	/**
	 * Releases this resource.
	 */
	public abstract void reclaim();

}
