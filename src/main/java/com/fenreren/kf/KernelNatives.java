package com.fenreren.kf;

import ej.kf.Proxy;

/**
 * Every method here returns a fixed value or throws; only the descriptor -1 has module data, and
 * no feature is ever found, loaded, bound or cloned.
 */
public class KernelNatives {
	
	/**
	 * Initialize the kernel natives.
	 * @return <code>true</code>
	 */
	public static boolean initialize() {
		return true;
	}
	
	/**
	 * Get the max number of installed features.
	 * @return the number of installed features supported by this kernel
	 */
	public static int getMaxNbInstalledFeatures() {
		// Zero slots, so every index given to getInstalledFeatureDescriptor is out of range, which
		// matches its unconditional AssertionError.
		return 0;
	}	

	/**
	 * Get the feature descriptor of the specified installed feature.
	 * @return the feature descriptor if successful, -1 otherwise.
	 * @throws AssertionError <code>index &lt; getMaxNbInstalledFeatures()</code> 
	 */
	public static long getInstalledFeatureDescriptor(int startInstalledIndex) {
		throw new AssertionError();
	}
	
	/**
	 * Return fully initialized ModuleData structure describing the specified feature.
	 * This structure shall remain available until the feature is uninstalled.
	 * @param staticDescriptor the id given by calling {@link #loadFeatureByIndex(long, int)}
	 * @return the ModuleData structure corresponding to the specified feature.
	 */
	public static ModuleData getData(long staticDescriptor) {
		// -1 is the only descriptor with data: a module named KERNEL with an empty version, a null
		// uid and six empty principal fields.
		if (staticDescriptor == -1) {
			ModuleData md = new ModuleData();
			md.name = "KERNEL".toCharArray();
			md.version = new char[]{};
			PrincipalData p = md.owner = new PrincipalData();
			// Six fields, matching the indices 0 to 5 that PrincipalData.toString reads; fewer
			// entries would make it throw.
			int nbFields = 6;
			p.fields = new char[nbFields][];
			// Counts down, filling indices 5 to 0.
			for (int i = nbFields; --i >= 0 ; ) {
				p.fields[i]=new char[]{};
			}
			return md;
		}
		// Any other descriptor is unknown here, so Feature construction fails for it.
		throw new RuntimeException();
	}
	
	/**
	 * Loads the feature specified by the given name.
	 * @param name the name of the feature
	 * @param nameLength the length of the feature.
	 * @return
	 * <ul>
	 * <li> the feature descriptor if the load is successful
	 * <li> {@link KernalNativesConstants#ERROR_LOADSTATIC_ALREADYLOADED} if the feature is already loaded.
	 * <li> {@link KernalNativesConstants#ERROR_LOADSTATIC_NOT_FOUND} if the feature is not found
	 * </ul>
	 */
	public static long loadStaticFeatureByName(char[] name, int nameLength) {
		// Always ERROR_LOADSTATIC_NOT_FOUND, so StaticFeatureLoader ends in InvalidFormatException
		// for every name.
		return -2;
	}


	/**
	 * Creates an entry point class instance.
	 * @param vmDescriptor the id given by calling {@link #loadFeatureByIndex(long, int)}
	 * @return the entry point class 
	 */
	public static Class getEntryPointClass(long vmDescriptor) {
		throw new RuntimeException();
	}

	/**
	 * Forces the owner of the specified object to be the feature corresponding 
	 * to the specified feature descriptor.
	 * @param o the object for which owner must be set
	 * @param vmDescriptor the id given by calling {@link #loadFeatureByIndex(long, int)}
	 */
	public static void setOwner(Object o, long vmDescriptor) {
		throw new RuntimeException();
	}
	
	/**
	 * Get the owner of the specified object
	 * The method only returns an owner inidenx. No management 
	 * is done as long as a feature instance does not exist for this owner
	 * @param o the object
	 * @return the owner of the specified object
	 */
	public static int getOwner(Object o) {
		// A fixed -1 for every object; no owner index is resolved.
		return -1;
	}
	
	/**
	 * Get the owner of the context.
	 * @return the owner of context
	 */
	public static int getContextOwner() {
		// A fixed -1 whatever the current context.
		return -1;
	}
	
	/**
	 * Enter the context of the kernel
	 */
	public static void enter() {
	}
	
	
	/**
	 * Exit the context of the kernel
	 */
	public static void exit() {
	}

	
	/**
	 * method wrapping static initializers invocation of specified feature
	 * @param vmDescriptor the id given by calling {@link #loadFeatureByIndex(long, int)}
	 */
	public static void execClinitWrapper(long vmDescriptor) {
		throw new RuntimeException();
	}


	/**
	 * Sets the feature runtime descriptor of the specified feature.
	 * @param vmDescriptor the id given by calling {@link #loadFeatureByIndex(long, int)}
	 * @param runtimeDescriptor the runtime decriptor to set
	 */
	public static void setRuntimeDescriptor(long vmDescriptor, int runtimeDescriptor) {
	}

	
	/**
	 * Loads a feature by its index in the header.
	 * @param featuresHeaderStart the address of the header (given by the loader <code>canload()</code>)
	 * @param index the feature index in the header.
	 * @return
	 * <ul>
	 * <li> the feature descriptor if the load is successful
	 * <li> {@link KernalNativesConstants#ERROR_LOADFEATURE_INDEX_OUT_OF_BOUNDS} the feature index does not refer to a valid header
	 * <li> {@link KernalNativesConstants#ERROR_LOADSTATIC_ALREADYLOADED} the feature is already loaded.
	 * </ul>
	 */
	public static long loadFeatureByIndex(long featuresHeaderStart, int index) {
		// Always ERROR_LOADFEATURE_INDEX_OUT_OF_BOUNDS, so 0 can never be taken as a loaded
		// feature descriptor.
		return 0;
	}

	/**
	 * @return <code>true</code> if this kernfec's kernel can load a dynamic kernfec
	 */
	public static boolean canLoadDynamicFeature() {
		// Dynamic features are never accepted.
		return false;
	}

	/**
	 * Checks the kernel signature against the expected one.
	 * @param expectedKernelSignature the expected kernel signature
	 * @return <code>true</code> if the kernel signature matches.
	 */
	public static boolean checkKernelSignature(byte[] expectedKernelSignature) {
		// No signature ever matches, including an empty one.
		return false;
	}
	

	/**
	 * Tells to the underlying kernel that a given feature has to be stopped.
	 * @param vmDescriptor the id given by calling {@link #loadFeatureByIndex(long, int)}
	 */
	public static void kill(long vmDescriptor) {		
	}


	/**
	 * Is the object specified by sourceObjectInteger belongs to the feature runtime specified by targetFeatureRuntimeId
	 * @param vmDescriptor the id given by calling {@link #loadFeatureByIndex(long, int)}
	 * @return <code>true</code> if the objects belongs to the feature runtime.
	 */
	public static boolean aliveObjectForNative(long vmDescriptor) {
		// Reports every object as not belonging to the feature.
		return false;
	}


	/**
	 * Unload the code of the specified feature unloads the code
	 * @param vmDescriptor the id given by calling {@link #loadFeatureByIndex(long, int)}
	 * @return <code>true</code> if the specified feature has been successfully unloaded
	 */
	public static boolean unloadCode(long vmDescriptor) {
		// Reports success for any descriptor, so callers never see an unload failure.
		return true;
	}


	/**
	 * Suspends the execution of the current thread until the specified feature's entry point ha been terminated.
	 * @param vmDescriptor the id given by calling {@link #loadFeatureByIndex(long, int)}
	 * @throws InterruptedException if feature the interruption status
	 */
	public static void join(long vmDescriptor) throws InterruptedException {
	}
	
	/**
	 * Tries to clone the specified object.
	 * @param from the object to clone
	 * @param targetVMDescriptor the ID of the target feature.
	 * @return the cloned object
	 * @throws CloneNotSupportedException
	 * @see #bind(Object, Class)
	 */
	public static Object clone(Object from, long targetVMDescriptor) throws CloneNotSupportedException {
		// Cloning across features is never supported here.
		throw new CloneNotSupportedException();
	}

	
	/**
	 * Creates a shared interface proxy for the specified object or returns 
	 * <code>null</code> if proxy creation is not possible (no clone, bad 
	 * targetInterface class, ...)
	 * @param o the object to cloner
	 * @param targetInterface the target shared interface class. May be 
	 * <code>null</code> to reflect <code>Object</code> type. Behavior is 
	 * undefined if there is a mistake between type and targetInterface class.
	 * @return the newly created proxy
	 * @throws IllegalArgumentException if the creation of the proxy is not 
	 * possible (type is not a shared interface, bad base object,  ...)
	 * @see #clone(Object, long)
	 */
	public static Proxy bind(Object o, Class<?> targetInterface) {
		// Always throws, so Feature.newProxy with an interface never stores a proxy.
		throw new IllegalArgumentException();
	}
	

	/**
	 * Creates an anonymous proxy for the specified object or throws an 
	 * <code>IllegalArgumentException</code> if proxy creation is not possible 
	 * (no clone, ...)
	 * @param o the object to cloner
	 * @param targetVMDescriptor the target feature VM descriptor
	 * @return the newly created proxy
	 * @throws IllegalArgumentException if the creation of the proxy is not 
	 * possible (not a shared interface, bad base object,  ...)
	 * @see #clone(Object, long)
	 */
	public static Proxy newAnonymousProxy(Object o, long targetVMDescriptor) {
		 // Always throws, so an anonymous Feature.newProxy never stores a proxy.
		 throw new IllegalArgumentException();
	}
	

	/**
	 * Indicates whether the two specified shared interfaces are equivalent or 
	 * not. Two shared interfaces are equivalent if and only if they are 
	 * essentially the same one. A given shared interface is always equivalent 
	 * to itself, but not to a super shared interface.
	 * 
	 * @param targetRef 
	 *            a shared interface
	 * @param otherTargetRef 
	 *            another shared interface
	 * @return <code>true</code> if <code>targetRef</code> 
	 * and <code>otherTargetRef</code> are equivalent, <code>false</code> otherwise
	 * @see #isAPI(Class)
	 */
	public static boolean areEquivalentSharedInterfaces(Class<?> targetRef, Class<?> otherTargetRef) {
		// Never equivalent, not even a class compared with itself.
		return false;
	}
	
	/**
	 * Indicates whether the specified class is a shared interface or not.
	 * To be considered as a shared interface, a class must be of array dimension 0, 
	 * tagged as shared interface and have a feature entry point ancestor.
	 *
	 * @param clazz The class to test.
	 * @return <code>true</code> if the specified class represents a shared interface,
	 * 			<code>false</code> otherwise.
	 * @see #isAPI(Class)
	 */
	public static boolean isSharedInterface(Class<?> clazz) {
		// No class is treated as a shared interface.
		return false;
	}
	
	
	/**
	 * Indicates whether the specified interface is a shared interface that 
	 * belongs to the API. A shared interface that belongs to the API is a shared 
	 * interface that has the programming model tag <code>API</code> in 
	 * <code>classpath.properties</code> file and that implements 
	 * <code>kf.API</code> interface.
	 *
	 * @param clazz
	 *            any interface implementing 
	 *            {@link ej.kf.ISharedInterface};
	 * @return <code>true</code> if the specified interface is a shared 
	 * interface that belongs to the API, <code>false</code> otherwise
	 * @see #areEquivalentSharedInterfaces(Class, Class)
	 */
	public static boolean isAPI(Class<?> clazz) {
		return false;
	}
	
	
	/**
	 * Returns the most specific shared interface clazz extends.
	 * 
	 * @param clazz 
	 *            A shared interface (or any interface implementing 
	 *            <code>ISharedInterface</code>).
	 * @param searchRange 
	 *            The class enclosing only <code>clazz</code>, or any of its
	 *            super shared interfaces.
	 * @return The most specific shared interface clazz extends.
	 */	
	public static Class<?> getImplementedSharedInterface(Class<?> clazz, Class<?> searchRange) {
		// null means no implemented shared interface was found.
		return null;
	}

	
	/**
	 * Returns the <code>Class</code> instance corresponding to the 
	 * targeted shared interface that should be used for proxies.
	 *
	 * @param interf The interface to target
	 * @param searchRange The class enclosing only <code>clazz</code>, or any of its
	 * subclasses
	 * @param targetVMDescriptor The VM descriptor of the feature the shared interface should be targeted to.
	 * @return The class with which a proxy implementing <code>interf</code> 
	 * 			and supporting communication from/to <code>o</code> should be 
	 */
	public static Class<?> getTargetSharedInterface(Class<?> interf, Class<?> searchRange, long targetVMDescriptor) {
		// null means no target class; callers must handle it.
		return null;
	}
	
}
