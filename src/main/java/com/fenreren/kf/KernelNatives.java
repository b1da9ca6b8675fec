package com.fenreren.kf;

import com.google.common.collect.MapMaker;

import ej.kf.FeatureEntryPoint;
import ej.kf.Kernel;
import ej.kf.Proxy;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

/**
 * A plain stand-in for the VM's natives on a standard JVM, which has no VM hosting the kernel.
 * A static feature is a class of the class path that implements {@link FeatureEntryPoint}: its
 * name is the class name, and its classes are those of the package of that class. The owners of
 * objects are recorded here, and a shared interface <code>I</code> is one beside which a class
 * named <code>I</code>'s name + "Proxy" extends {@link Proxy} and implements <code>I</code>.
 */
public class KernelNatives {

	/**
	 * The owners set by {@link #setOwner(Object, long)}, by identity, without keeping the objects
	 * alive: a feature descriptor, or 0 for the kernel.
	 */
	private static final Map<Object, Long> Owners = new MapMaker().weakKeys().makeMap();

	/**
	 * The entry point class of each feature, at its descriptor minus one; <code>null</code> once the
	 * feature is no longer loaded.
	 */
	private static final ArrayList<Class<?>> EntryPoints = new ArrayList<>();

	/**
	 * The runtime descriptor of each feature, at its descriptor minus one; -1 when it has none.
	 */
	private static final ArrayList<Integer> RuntimeDescriptors = new ArrayList<>();

	/**
	 * How many times the current thread has entered the kernel context without exiting it.
	 */
	private static final ThreadLocal<int[]> Entered = ThreadLocal.withInitial(() -> new int[1]);

	/**
	 * Initialize the kernel natives.
	 * @return <code>true</code>
	 */
	public static boolean initialize() {
		// As the VM does, the kernel handles every exception that no thread catches.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				KernelSupport.uncaughtException(e);
			}
		});
		return true;
	}
	
	/**
	 * Get the max number of installed features.
	 * @return the number of installed features supported by this kernel
	 */
	public static int getMaxNbInstalledFeatures() {
		return getInstalledFeatureNames().length;
	}	

	/**
	 * Get the feature descriptor of the specified installed feature.
	 * @return the feature descriptor if successful, 0 otherwise.
	 * @throws AssertionError <code>index &lt; getMaxNbInstalledFeatures()</code> 
	 */
	public static long getInstalledFeatureDescriptor(int startInstalledIndex) {
		char[] name = getInstalledFeatureNames()[startInstalledIndex].toCharArray();
		long vmDescriptor = loadStaticFeatureByName(name, name.length);
		return (vmDescriptor > 0) ? vmDescriptor : 0;
	}

	/**
	 * The installed features are named, comma-separated, by the com.fenreren.kf.installed system
	 * property.
	 */
	private static String[] getInstalledFeatureNames() {
		return System.getProperty(Kernel.KF_PROPERTY_PREFIX + "installed", "").split(",");
	}
	
	/**
	 * Return fully initialized ModuleData structure describing the specified feature.
	 * This structure shall remain available until the feature is uninstalled.
	 * @param staticDescriptor the id given by calling {@link #loadFeatureByIndex(long, int)}
	 * @return the ModuleData structure corresponding to the specified feature.
	 */
	public static ModuleData getData(long staticDescriptor) {
		// The kernel is named KERNEL with an empty version and a null uid. A feature is named
		// after its entry point class, and its uid is the bytes of that name.
		ModuleData md = new ModuleData();
		if (staticDescriptor == Kernel.KERNEL_DESCRIPTOR) {
			md.name = "KERNEL".toCharArray();
			md.version = new char[]{};
		} else {
			// Throws for an unknown descriptor, so Feature construction fails for it.
			Class<?> c = getEntryPointClass(staticDescriptor);
			String name = c.getName();
			String version = c.getPackage().getImplementationVersion();
			md.name = name.toCharArray();
			md.version = (version == null) ? new char[]{} : version.toCharArray();
			md.uid = name.getBytes();
		}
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
	public static synchronized long loadStaticFeatureByName(char[] name, int nameLength) {
		Class<?> c;
		try {
			// Not initialized: its static initializers run when the feature starts.
			c = Class.forName(new String(name, 0, nameLength), false, KernelNatives.class.getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			return KernalNativesConstants.ERROR_LOADSTATIC_NOT_FOUND;
		}
		if (!FeatureEntryPoint.class.isAssignableFrom(c)) {
			return KernalNativesConstants.ERROR_LOADSTATIC_NOT_FOUND;
		}
		if (EntryPoints.contains(c)) {
			return KernalNativesConstants.ERROR_LOADSTATIC_ALREADYLOADED;
		}
		EntryPoints.add(c);
		RuntimeDescriptors.add(-1);
		// Descriptors start at 1, as 0 and negative values are error codes.
		return EntryPoints.size();
	}


	/**
	 * Creates an entry point class instance.
	 * @param vmDescriptor the id given by calling {@link #loadFeatureByIndex(long, int)}
	 * @return the entry point class 
	 */
	public static synchronized Class getEntryPointClass(long vmDescriptor) {
		Class<?> c = getLoadedEntryPointClass(vmDescriptor);
		if (c == null) {
			throw new RuntimeException();
		}
		return c;
	}

	/**
	 * The entry point class of the specified feature, or <code>null</code> if it is not loaded.
	 */
	private static Class<?> getLoadedEntryPointClass(long vmDescriptor) {
		return (vmDescriptor > 0 && vmDescriptor <= EntryPoints.size()) ? EntryPoints.get((int) vmDescriptor - 1) : null;
	}

	/**
	 * Forces the owner of the specified object to be the feature corresponding 
	 * to the specified feature descriptor.
	 * @param o the object for which owner must be set
	 * @param vmDescriptor the id given by calling {@link #loadFeatureByIndex(long, int)}
	 */
	public static void setOwner(Object o, long vmDescriptor) {
		Owners.put(o, vmDescriptor);
	}
	
	/**
	 * Get the owner of the specified object
	 * The method only returns an owner inidenx. No management 
	 * is done as long as a feature instance does not exist for this owner
	 * @param o the object
	 * @return the owner of the specified object
	 */
	public static synchronized int getOwner(Object o) {
		Long owner = Owners.get(o);
		if (owner != null) {
			// 0 is the kernel.
			return (owner == 0) ? Kernel.KERNEL_DESCRIPTOR : RuntimeDescriptors.get((int) (long) owner - 1);
		}
		if (!(o instanceof Class)) {
			return getOwner(o.getClass());
		}
		// A class belongs to the loaded feature whose entry point class is in the same package.
		String packageName = ((Class<?>) o).getPackageName();
		for (int i = EntryPoints.size(); --i >= 0;) {
			Class<?> c = EntryPoints.get(i);
			if (c != null && c.getPackageName().equals(packageName)) {
				return RuntimeDescriptors.get(i);
			}
		}
		return Kernel.KERNEL_DESCRIPTOR;
	}
	
	/**
	 * Get the owner of the context.
	 * @return the owner of context
	 */
	public static int getContextOwner() {
		return (Entered.get()[0] > 0) ? Kernel.KERNEL_DESCRIPTOR : getOwner(Thread.currentThread());
	}
	
	/**
	 * Enter the context of the kernel
	 */
	public static void enter() {
		Entered.get()[0]++;
	}
	
	
	/**
	 * Exit the context of the kernel
	 */
	public static void exit() {
		Entered.get()[0]--;
	}

	
	/**
	 * method wrapping static initializers invocation of specified feature
	 * @param vmDescriptor the id given by calling {@link #loadFeatureByIndex(long, int)}
	 */
	public static void execClinitWrapper(long vmDescriptor) {
		Class<?> c = getEntryPointClass(vmDescriptor);
		try {
			Class.forName(c.getName(), true, c.getClassLoader());
		} catch (ClassNotFoundException e) {
			// Cannot happen: the class was loaded by that loader.
			throw new RuntimeException(e);
		}
	}


	/**
	 * Sets the feature runtime descriptor of the specified feature.
	 * @param vmDescriptor the id given by calling {@link #loadFeatureByIndex(long, int)}
	 * @param runtimeDescriptor the runtime decriptor to set
	 */
	public static synchronized void setRuntimeDescriptor(long vmDescriptor, int runtimeDescriptor) {
		int index = (int) vmDescriptor - 1;
		RuntimeDescriptors.set(index, runtimeDescriptor);
		// -1: the feature is no longer loaded, and its name can be loaded again.
		if (runtimeDescriptor == -1) {
			EntryPoints.set(index, null);
		}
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
		// This stand-in holds no dynamic feature.
		return KernalNativesConstants.ERROR_LOADFEATURE_INDEX_OUT_OF_BOUNDS;
	}

	/**
	 * @return <code>true</code> if this kernfec's kernel can load a dynamic kernfec
	 */
	public static boolean canLoadDynamicFeature() {
		// This stand-in holds no dynamic feature.
		return false;
	}

	/**
	 * Checks the kernel signature against the expected one.
	 * @param expectedKernelSignature the expected kernel signature
	 * @return <code>true</code> if the kernel signature matches.
	 */
	public static boolean checkKernelSignature(byte[] expectedKernelSignature) {
		// This stand-in's kernel has an empty signature.
		return expectedKernelSignature.length == 0;
	}
	

	/**
	 * Tells to the underlying kernel that a given feature has to be stopped.
	 * @param vmDescriptor the id given by calling {@link #loadFeatureByIndex(long, int)}
	 */
	public static void kill(long vmDescriptor) {
		for (Thread t : getAliveThreads(vmDescriptor)) {
			t.interrupt();
		}
	}

	/**
	 * The alive threads owned by the specified feature.
	 */
	private static ArrayList<Thread> getAliveThreads(long vmDescriptor) {
		ArrayList<Thread> threads = new ArrayList<>();
		for (Map.Entry<Object, Long> owner : Owners.entrySet()) {
			Object o = owner.getKey();
			if (owner.getValue() == vmDescriptor && o instanceof Thread && ((Thread) o).isAlive()) {
				threads.add((Thread) o);
			}
		}
		return threads;
	}


	/**
	 * Is the object specified by sourceObjectInteger belongs to the feature runtime specified by targetFeatureRuntimeId
	 * @param vmDescriptor the id given by calling {@link #loadFeatureByIndex(long, int)}
	 * @return <code>true</code> if the objects belongs to the feature runtime.
	 */
	public static boolean aliveObjectForNative(long vmDescriptor) {
		// A collection drops every recorded object that is no longer reachable, but a thread that
		// has just ended stays held by the JVM for a moment: a few collections are asked for before
		// an object is taken as alive.
		for (int i = 10; --i >= 0;) {
			System.gc();
			if (!Owners.containsValue(vmDescriptor)) {
				return false;
			}
			LockSupport.parkNanos(10000000);
		}
		return true;
	}


	/**
	 * Unload the code of the specified feature unloads the code
	 * @param vmDescriptor the id given by calling {@link #loadFeatureByIndex(long, int)}
	 * @return <code>true</code> if the specified feature has been successfully unloaded
	 */
	public static synchronized boolean unloadCode(long vmDescriptor) {
		if (getLoadedEntryPointClass(vmDescriptor) == null) {
			return false;
		}
		setRuntimeDescriptor(vmDescriptor, -1);
		return true;
	}


	/**
	 * Suspends the execution of the current thread until the specified feature's entry point ha been terminated.
	 * @param vmDescriptor the id given by calling {@link #loadFeatureByIndex(long, int)}
	 * @throws InterruptedException if feature the interruption status
	 */
	public static void join(long vmDescriptor) throws InterruptedException {
		for (Thread t : getAliveThreads(vmDescriptor)) {
			if (t != Thread.currentThread()) {
				t.join();
			}
		}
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
		Object copy;
		Class<?> c = from.getClass();
		if (c.isArray()) {
			int length = Array.getLength(from);
			copy = Array.newInstance(c.getComponentType(), length);
			System.arraycopy(from, 0, copy, 0, length);
		} else if (from instanceof Cloneable) {
			try {
				copy = c.getMethod("clone").invoke(from);
			} catch (ReflectiveOperationException e) {
				throw new CloneNotSupportedException();
			}
		} else {
			throw new CloneNotSupportedException();
		}
		setOwner(copy, targetVMDescriptor);
		return copy;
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
		Class<?> proxyClass = getProxyClass(targetInterface);
		if (proxyClass == null) {
			throw new IllegalArgumentException();
		}
		Proxy proxy;
		try {
			proxy = (Proxy) proxyClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
		proxy.ref = o;
		return proxy;
	}

	/**
	 * The proxy class of the specified shared interface, or <code>null</code> if it is not one.
	 */
	private static Class<?> getProxyClass(Class<?> c) {
		if (c.isInterface()) {
			try {
				Class<?> proxyClass = Class.forName(c.getName() + "Proxy", false, c.getClassLoader());
				if (Proxy.class.isAssignableFrom(proxyClass) && c.isAssignableFrom(proxyClass)) {
					return proxyClass;
				}
			} catch (ClassNotFoundException e) {
				// not shared
			}
		}
		return null;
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
		Proxy<Object> proxy = new Proxy<>();
		proxy.ref = o;
		setOwner(proxy, targetVMDescriptor);
		return proxy;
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
		return isSharedInterface(targetRef) && isSharedInterface(otherTargetRef)
				&& targetRef.getName().equals(otherTargetRef.getName());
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
		return getProxyClass(clazz) != null;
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
		return isSharedInterface(clazz) && getOwner(clazz) == Kernel.KERNEL_DESCRIPTOR;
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
		return getImplementedSharedInterface(clazz, searchRange, null);
	}

	/**
	 * The most specific of <code>best</code> and the shared interfaces that <code>clazz</code> is
	 * or implements and that <code>searchRange</code> is assignable from.
	 */
	private static Class<?> getImplementedSharedInterface(Class<?> clazz, Class<?> searchRange, Class<?> best) {
		if (clazz == null) {
			return best;
		}
		if (searchRange.isAssignableFrom(clazz) && isSharedInterface(clazz)
				&& (best == null || best.isAssignableFrom(clazz))) {
			best = clazz;
		}
		for (Class<?> i : clazz.getInterfaces()) {
			best = getImplementedSharedInterface(i, searchRange, best);
		}
		return getImplementedSharedInterface(clazz.getSuperclass(), searchRange, best);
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
		// Every feature shares the JVM's classes, so the interface serves the target as it is. null
		// means no target class; callers must handle it.
		return (isSharedInterface(interf) && searchRange.isAssignableFrom(interf)) ? interf : null;
	}
	
}
