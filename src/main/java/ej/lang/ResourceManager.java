/*
 * Holds the single process-wide manager that the Resource constructor reads. setResourceManager
 * replaces it, and setting null stops new resources from being reported.
 */
package ej.lang;

/**
 * Keeps the resources that are not closed automatically.
 * @see Resource#AUTOCLOSE
 */
public abstract class ResourceManager {

	/**
	 * The installed resource manager, or <code>null</code>.
	 */
	static ResourceManager Manager;

	/**
	 * Installs the resource manager.
	 * @param manager the resource manager
	 */
	public static void setResourceManager(ResourceManager manager) {
		Manager = manager;
	}

	/**
	 * Called when a resource without {@link Resource#AUTOCLOSE} is created.
	 * @param resource the new resource
	 */
	protected abstract void opened(Resource resource);

}
