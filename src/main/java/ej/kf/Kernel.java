package ej.kf;

import com.fenreren.kf.DefaultExceptionHandler;
import com.fenreren.kf.IFeatureLoader;
import com.fenreren.kf.IKernelFeatureLoader;
import com.fenreren.kf.InstalledFeatureLoader;
import com.fenreren.kf.KFResourceManager;
import com.fenreren.kf.KernelNatives;
import com.fenreren.kf.KernelSupport;
import com.fenreren.kf.ModuleData;
import com.fenreren.kf.StaticFeatureLoader;
import com.fenreren.tools.ArrayTools;

import ej.lang.Resource;
import ej.lang.ResourceManager;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A class containing the public API of the MicroEJ kernel
 */
public class Kernel extends Module implements IKernelFeatureLoader {

	/**
	 * Loaded Features, indexed by runtime descriptor. Empty slots are
	 * <code>null</code>.
	 */
	private static Feature[] LoadedFeatures;

	/**
	 * The users registered for notification of Feature state changes.
	 */
	static FeatureStateListener[] Listeners = new FeatureStateListener[0];

	/**
	 * The converters registered.
	 */
	static Converter<?>[] Converters;

	/**
	 * The time in milliseconds allowed for stopping a feature
	 */
	private static final long STOP_TIMEOUT = 2000;

	/**
	 * The singleton instance of the kernel
	 */
	private static Kernel INSTANCE;

	/**
	 * The uncaught exception handler
	 */
	public static UncaughtExceptionHandler handler;

	/**
	 * Descriptor of the kernel
	 */
	public static final int KERNEL_DESCRIPTOR = -1;

	/**
	 * The feature loaders to be used for loading MicroEJ features.
	 */
	private static IFeatureLoader[] FEATURE_LOADERS;

	/**
	 * The prefix used before all system properties regarding the KF.
	 */
	public static final String KF_PROPERTY_PREFIX = "com.fenreren.kf."; //$NON-NLS-1$

	/*
	 * Each feature binary starts with a signature of SIGNATURE_LENGTH bytes,
	 * whatever the loader used. This allows to identifiy the associated loader
	 * to use when loading a new feature.
	 */
	private static final int SIGNATURE_LENGTH = 4;

	static {
		// If the natives cannot initialize, the class initializer fails, so any later use of
		// Kernel fails as well.
		if (!KernelNatives.initialize())
			throw new RuntimeException();

		// Installed features get dense runtime descriptors: a native slot holding descriptor 0 is
		// skipped. For example, with native slots 0 and 2 filled, the features receive runtime
		// descriptors 0 and 1.
		ArrayList<Feature> featuresVect = new ArrayList<>();
		{
			int nbInstalledFeatures = KernelNatives.getMaxNbInstalledFeatures();
			int i = -1;
			InstalledFeatureLoader loader = new InstalledFeatureLoader();
			while (++i < nbInstalledFeatures) {
				long vmDescriptor = KernelNatives.getInstalledFeatureDescriptor(i);
				if (vmDescriptor != 0) {
					Feature f = new Feature(loader, vmDescriptor);
					featuresVect.add(f);
					// The list index becomes the runtime descriptor, which must equal the
					// feature's position in LoadedFeatures once the array is built below.
					setInstalledFeature(featuresVect.size() - 1, f);
				}
			}
		}
		LoadedFeatures = featuresVect.toArray(new Feature[featuresVect.size()]);

		// The constructor registers the thread running this initializer with the kernel schedule
		// context.
		INSTANCE = new Kernel(KernelNatives.getData(KERNEL_DESCRIPTOR));
		handler = new DefaultExceptionHandler();

		// install the kernel resource manager
		ResourceManager.setResourceManager(new KFResourceManager());

		// look for a dynamic feature loader
		String property = System.getProperty(KF_PROPERTY_PREFIX + "dynamic.loader"); //$NON-NLS-1$
		// The static loader always comes last, so a loader named by the dynamic.loader property is
		// offered each signature first. If that class cannot be instantiated, kernel
		// initialization aborts.
		IFeatureLoader defaultLoader = new StaticFeatureLoader();
		if (property != null) {
			IFeatureLoader featureLoader;
			try {
				featureLoader = (IFeatureLoader) Class.forName(property).newInstance();
			} catch (Throwable e) {
				e.printStackTrace();
				throw new RuntimeException();
			}
			FEATURE_LOADERS = new IFeatureLoader[] { featureLoader, defaultLoader };
		} else {
			FEATURE_LOADERS = new IFeatureLoader[] { defaultLoader };
		}

		// The array must exist before addConverter reads its length. The Object converter binds a
		// proxy with no target interface. Every type is assignable to Object, so later converters
		// are always inserted before it and it stays last.
		Converters = new Converter[0];
		addConverter(new Converter<Object>() {
			@Override
			public Object convert(Object source, Feature targetOwner) {
				return bindProxy(source, null, targetOwner);
			}

			@Override
			public Class<Object> getType() {
				return Object.class;
			}
		});
	}

	private Kernel(ModuleData data) {
		super(data);
		// The current thread is the one running this constructor, which is the thread executing
		// the static initializer.
		scheduleContext.addThread(Thread.currentThread());
	}

	/**
	 * Gives the kernel instance
	 *
	 * @return the kernel instance
	 */
	public static Kernel getInstance() {
		return INSTANCE;
	}

	/**
	 * Links, initializes and starts a feature.
	 *
	 * @param featureImage
	 *            An InputStream containing the feature image
	 * @return a reference to the Feature
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws InvalidFormatException
	 *             if the image is not recognized
	 * @throws IncompatibleFeatureException
	 *             if the image is recognized but not compatible
	 * @throws AlreadyLoadedFeatureException
	 *             if a similar feature has already been loaded
	 * @see #install(InputStream)
	 * @see Feature#initialize()
	 * @see Feature#start()
	 */
    public static Feature load(InputStream featureImage) throws IOException, InvalidFormatException,
															   IncompatibleFeatureException, AlreadyLoadedFeatureException {
    	// install already sets the state to INSTALLED, and start() is only reached if install did
    	// not throw.
    	Feature f = install(featureImage);
    	f.start();
        return f;
    }

	/**
	 * Links a feature (without initializing it). From this moment and once
	 * linked, all features's methods can be called except
	 * {@link FeatureEntryPoint#start()}.
	 *
	 * @param is
	 *            An InputStream containing the feature image
	 * @return a reference to the Feature
	 * @throws IOException
	 *             if an I/O error occurs
	 * @throws InvalidFormatException
	 *             if the image is not recognized
	 * @throws IncompatibleFeatureException
	 *             if the image is recognized but not compatible
	 * @throws AlreadyLoadedFeatureException
	 *             if a similar feature has already been loaded
	 * @see #load(InputStream)
	 * @see Feature#initialize()
	 * @see Feature#start()
	 * @see FeatureStateListener
	 */
    public static Feature install(InputStream is)
								throws IOException, InvalidFormatException,
									   IncompatibleFeatureException, AlreadyLoadedFeatureException {

		IFeatureLoader[] loaders = FEATURE_LOADERS;
		int nbLoaders = loaders.length;

		// Read the signature of the incoming feature to determine which
		// loader and verifier to use.
		byte[] signature = new byte[SIGNATURE_LENGTH];
		try {
			// If the stream is shorter than SIGNATURE_LENGTH, the missing bytes stay 0, and the
			// loaders judge that themselves.
			new DataInputStream(is).readFully(signature);
		} catch (EOFException e) {
			// do nothing, the stream length is checked by the proper loader
		}

		int i = -1;
		while (++i < nbLoaders) {
			IFeatureLoader loader = loaders[i];
			// Loaders are tried in FEATURE_LOADERS order, and the first one that accepts the
			// signature is used.
			if (loader.canLoad(signature)) {
				// Install the feature
				Feature f;
				// Loads through the same loader are serialized, but different loaders may run
				// concurrently.
				synchronized (loader) {
					f = loader.load(INSTANCE, signature, is);
				}

				// Add the feature to the vector of loaded
				// features. Use the first null reference. If there is no, create
				// a new one.
				int index = -1;
				synchronized (Kernel.class) {
					// The search runs from the highest index downward, so the highest free slot is
					// reused first. If no slot is free, the array grows by one and the new index
					// is the old length, for example 3 for a length-3 array.
					for (int slot = LoadedFeatures.length; --slot >= 0;) {
						if (LoadedFeatures[slot] == null) {
							LoadedFeatures[slot] = f;
							index = slot;
							break;
						}
					}
					if (index == -1) {
						index = LoadedFeatures.length;
						LoadedFeatures = (Feature[]) ArrayTools.add(LoadedFeatures, f);
					}
				}

				// The slot index chosen above is the runtime descriptor that getOwner and
				// getContextOwnerFeature later map back to this Feature.
				setInstalledFeature(index, f);

				return f;
			}
		}

		// No loader recognized the signature.
		throw new InvalidFormatException(InvalidFormatException.NO_ELIGIBLE_LOADER);
	}

	private static void setInstalledFeature(int index, Feature f) {
		// This stores the runtime descriptor for the native side. Callers must have placed f at
		// LoadedFeatures[index].
		KernelNatives.setRuntimeDescriptor(f.vmDescriptor, index);
		f.setState(Feature.State.INSTALLED);
	}

	static void start(final Feature f) {
		// The feature's static initialization and entry point run on this new thread, not on the
		// caller's. The second constructor argument is the thread name.
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				f.initialize();
				KernelNatives.execClinitWrapper(f.vmDescriptor);

				FeatureEntryPoint fep;
				try {
					fep = f.initEntryPoint();
				}
				catch (InstantiationException e) {
					// If the entry point cannot be created, the thread ends without calling
					// start().
					KernelSupport.uncaughtException(e);
					return;
				}
				catch (IllegalAccessException e) {
					KernelSupport.uncaughtException(e);
					return;
				}

				// Call start()
				try {
					fep.start();
				}
				catch (Throwable e) {
					// Anything thrown by start() is reported through KernelSupport rather than
					// escaping the thread.
					KernelSupport.uncaughtException(e);
				}
			}

		}, f.getProvider().getValue(0));
		// The thread is owned by the feature before it starts, so its code runs in the feature's
		// context.
		KernelNatives.setOwner(thread, f.vmDescriptor);

		// Update the state
		f.setState(Feature.State.STARTED);

		f.scheduleContext.startThread(thread);
	}

	/**
	 * Returns an array containing all the features currently loaded.
	 *
	 * @return an array listing all loaded features
	 */
	public synchronized static Feature[] getAllLoadedFeatures() {
		ArrayList<Feature> featuresVect = new ArrayList<>();
		for (Feature f : LoadedFeatures)
			if (f != null)
				featuresVect.add(f);
		return featuresVect.toArray(new Feature[featuresVect.size()]);
	}

	/**
	 * Returns the features (owners) to which this object belongs
	 *
	 * @param o
	 *            the object to test
	 * @return the owner feature
	 */
	public synchronized static Module getOwner(Object o) {
		if (o == null)
			throw new NullPointerException();
		return getOwnerFromRuntimeDescriptor(KernelNatives.getOwner(o));
	}

	/**
	 * Returns the feature being currently executed.
	 *
	 * @return the feature being currently executed.
	 */
	public synchronized static Module getContextOwner() {
		return getOwnerFromRuntimeDescriptor(KernelNatives.getContextOwner());
	}

	/**
	 * Returns the feature being currently executed.
	 *
	 * @return the feature being currently executed, or <code>null</code> if
	 *         the kernel is being executed.
	 */
	public synchronized static Feature getContextOwnerFeature() {
		int runtimeDescriptor = KernelNatives.getContextOwner();
		if (runtimeDescriptor == KERNEL_DESCRIPTOR)
			return null;
		return LoadedFeatures[runtimeDescriptor];
	}

	/**
	 * Returns the Module associated with the given runtimeDescriptor.
	 *
	 * @param runtimeDescriptor index of the Feature in the LoadedFeatures array. <code>-1</code> means the Kernel.
	 * @return the Module or the Kernel instance associated with the runtimeDescriptor
	 */
	public static Module getOwnerFromRuntimeDescriptor(int runtimeDescriptor) {
		if (runtimeDescriptor == KERNEL_DESCRIPTOR) {
			return getInstance();
        }
		// A slot cleared by uninstall yields null.
		return LoadedFeatures[runtimeDescriptor];
	}

	/**
	 * Enters the feature being currently executed.
	 */
	public static void enter() {
		KernelNatives.enter();
	}

	/**
	 * Leaves the feature being currently executed.
	 */
	public static void exit() {
		KernelNatives.exit();
	}

	/**
	 * Sets the specified uncaught exception handler.
	 *
	 * @param handler
	 *            the new handler to be executed when an exception is not caught
	 */
	public static void setUncaughtExceptionHandler(UncaughtExceptionHandler handler) {
		// A null handler resets the default, so handler is never null after class initialization.
		if (handler == null)
			handler = new DefaultExceptionHandler();
		Kernel.handler = handler;
	}

	/**
	 * Returns <code>true</code> if the current executing code is running
	 * under the kernel context; otherwise, <code>false</code>.
	 *
	 * @return <code>true</code> if the current executing code is running
	 * 			under the kernel context; otherwise, <code>false</code>.
	 */
	public static boolean isInKernelMode() {
		return getContextOwner() == getInstance();
	}

	@Override
	public boolean checkLoadedFeature(byte[] expectedKernelSignature, byte[] signature)
									throws AlreadyLoadedFeatureException, IncompatibleFeatureException {

		// Check that the kernel signature matches.
		if (!KernelNatives.checkKernelSignature(expectedKernelSignature)) {
			throw new IncompatibleFeatureException();
		}

		// Check that a feature with the same UID is not already loaded.
		int signatureLength = signature.length;
		Feature[] loadedFeatures = LoadedFeatures;
		// Empty slots are skipped. UIDs are compared byte by byte only when their lengths match,
		// so UIDs of different lengths never match.
		nextFeature: for (int i = loadedFeatures.length; --i >= 0;) {
			Feature loadedFeature = loadedFeatures[i];
			// position of the feature could be empty
			if (loadedFeature == null) {
				continue;
			}
			byte[] loadedSignature = loadedFeature.getUID();
			if (signatureLength == loadedSignature.length) {
				for (int j = signatureLength; --j >= 0;) {
					if (signature[j] != loadedSignature[j]) {
						// check next feature
						continue nextFeature;
					}
				}
				throw new AlreadyLoadedFeatureException(loadedFeature);
			}
		}

		// Reaching this point means there is no duplicate. The method only ever returns false.
		return false;
	}

	/**
	 * Gets the feature corresponding to the specified name.
	 * If it could not be found, <code>null</code> is returned.
	 * @param name the feature name
	 * @return the Feature corresponding to the specified name, or <code>null</code> if it has not found.
	 */
	static public Feature getFeatureByName(String name) {
		Feature[] features = LoadedFeatures;
		for (int i = features.length; --i >= 0;) {
			Feature f = features[i];
			// Scanning starts from the highest slot, so if two features share a name, the one in
			// the higher slot is returned.
			if (f != null && f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Removes a Feature from the list of installed Features and frees its associated resources.
	 * @param f the feature to remove
	 * @throws IllegalStateException if the feature is not in the installed state
	 */
	public static void uninstall(Feature f) {
		synchronized (f) {
			Feature.State state = f.getState();
			// The state name is carried as the exception message.
			if (state != Feature.State.INSTALLED) {
				throw new IllegalStateException(state.toString());
			}
			IFeatureLoader loader = f.getLoader();
			boolean unloaded;
			// Locks are taken in a fixed order: the feature, then its loader, then Kernel.class.
			synchronized (loader) {
				unloaded = loader.unload(f);
			}
			// If the loader refuses to unload, the feature stays INSTALLED and keeps its slot.
			if (unloaded) {
				// Remove the feature from the loaded list
				synchronized (Kernel.class) {
					for (int i = LoadedFeatures.length; --i >= 0;)
						if (LoadedFeatures[i] == f)
							LoadedFeatures[i] = null;
					f.setState(Feature.State.UNINSTALLED);
				}
			}
		}
	}

	/**
	 * Stops, clean up its resources, and removes a Feature from the list of installed Features.
	 * @param f the feature
	 * @return <code>true</code> if the feature has been entirely removed from memory
	 * @exception UnknownFeatureException if the feature is not installed
	 * @see #uninstall(Feature)
	 * @see FeatureEntryPoint#stop()
	 */
	public static boolean unload(Feature f) throws UnknownFeatureException {
		// stop runs outside the feature lock. The feature is uninstalled only if stop left it
		// INSTALLED, which happens once none of its objects are alive.
		f.stop();
		synchronized (f) {
			if (f.getState() == Feature.State.INSTALLED)
				uninstall(f);
			return f.getState() == Feature.State.UNINSTALLED;
		}
	}

	static void stop(Feature f) {
		// A repeated stop skips the cleanup but still re-checks for alive objects, so a later call
		// can move the feature to INSTALLED.
		if (!f.isStopped()) {
			// Call stop() if necessary.
			callStopHook(f);

			// Close all resources opened by this feature.
			closeResources(f);

			// Kill the feature.
			KernelNatives.kill(f.vmDescriptor);

			// Re-authorize allocation for cleaning.
			f.setExecutionQuota(Integer.MAX_VALUE);

			boolean retry;
			do {
				retry = false;
				try {
					// Wait for threads to be terminated.
					KernelNatives.join(f.vmDescriptor);
				}
				catch (InterruptedException e) {
					// An interrupt does not abort the stop: the join is retried until it returns
					// normally.
					retry = true;
					e.printStackTrace();
				}
			}
			while (retry);

			// free everything by hand
			f.dispose();
			f.setStopped();
		}

		// Can be unloaded (but can also be ignored).
		if (!aliveObjectFor(f)) {
			f.setState(Feature.State.INSTALLED);
		}
	}

	/**
	 * Checks whether objects owned by the feature are still alive.
	 * @param f the feature
	 * @return <code>true</code> if some objects of the feature are still alive,
	 * otherwise <code>false</code>.
	 */
	public static boolean aliveObjectFor(Feature f) {
		return KernelNatives.aliveObjectForNative(f.vmDescriptor);
	}

	private static void callStopHook(final Feature f) {
		AsyncJob job = new AsyncJob() {
			@Override
			public void run() {
				FeatureEntryPoint fep = f.getEntryPoint();
				if (fep != null) {
					fep.stop();
				}
				done();
			}
		};

		boolean result = job.start(f);
		// The wait is bounded by STOP_TIMEOUT (2000 ms), and stop proceeds to kill the feature
		// afterwards.
		if (result) {
			// Time executed starts now...
			job.waitJobEnd(STOP_TIMEOUT);
		}
	}

	/**
	 * Adds the specified listener to receive feature state events from the
	 * message queue.
	 *
	 * @param listener
	 *            the listener to receive the events specified by the listener
	 * @exception NullPointerException
	 *                if the specified listener is null
	 * @see #removeFeatureStateListener(FeatureStateListener)
	 */
	public synchronized static void addFeatureStateListener(FeatureStateListener listener) {
		if (listener == null) {
			throw new NullPointerException();
		}
		// Listener arrays are replaced rather than modified, so an array already read by another
		// caller does not change underneath it.
		Listeners = (FeatureStateListener[]) ArrayTools.add(Listeners, listener);
	}

	/**
	 * Removes the specified listener from the list of installed listeners.
	 *
	 * @param listener
	 *            the listener to remove
	 * @see #addFeatureStateListener(FeatureStateListener)
	 */
	public synchronized static void removeFeatureStateListener(FeatureStateListener listener) {
		Listeners = (FeatureStateListener[]) ArrayTools.remove(Listeners, listener);
	}

	/**
	 * Gets the array of currently installed listeners. If
	 * there is no installed listener, a zero-length array is
	 * returned.
	 *
	 * @return the installed listeners; this is an empty array if there is no
	 *         installed
	 */
	public static FeatureStateListener[] getAllFeatureStateListeners() {
		// Callers get a copy and cannot alter the registered array.
		return (FeatureStateListener[]) ArrayTools.copy(Listeners);
	}

	@Override
	public boolean canLoadDynamicFeature() {
		return KernelNatives.canLoadDynamicFeature();
	}

	@Override
	public long loadFeatureByIndex(long featuresHeaderStart, int index) {
		return KernelNatives.loadFeatureByIndex(featuresHeaderStart, index);
	}

	/**
	 * Binds an object belonging to the kernel into a feature.
	 *
	 * @param o
	 *            an object to be converted.
	 * @param targetType
	 *            the target type.
	 * @param targetOwner
	 *            the future owner of the object.
	 * @return an instance of targetType owned by targetOwner.
	 * @exception IllegalAccessError
	 *            if the object cannot be bound into the target feature.
	 * @throws IllegalArgumentException
	 *            if the targetOwner is the kernel.
	 */
	public static <T> T bind(T o, Class<T> targetType, Feature targetOwner) {
		// Is the target type owned by the target feature?
		if (getOwner(targetType) == targetOwner) {
			// The target type belongs to the target feature, so a proxy for that interface is
			// sufficient.
			return bindProxy(o, targetType, targetOwner);
		}

		// o is not an interface shared with the target feature, try to convert
		// it.
		return convert(o, targetType, targetOwner);
	}

	/**
	 * Creates a proxy for the target object where source is targetType.
	 *
	 * @param targetOwner
	 *            the feature which will be the new container for the proxy.
	 * @return <code>null</code> or a {@link Proxy} for the o object.
	 * @throws IllegalArgumentException
	 *             if the targetOwner is the kernel.
	 */
	private static <T> T bindProxy(T source, Class<T> targetInterface, Module targetOwner) {
		// The kernel is rejected even when source is null.
		if (targetOwner == getInstance())
			throw new IllegalArgumentException();

		// Unwrap an existing proxy.
		Object o = source;
		// Only one proxy level is unwrapped, so a proxy is never wrapped in another proxy.
		if (o instanceof Proxy)
			o = ((Proxy) o).ref;
		if (o == null) {
			return null;
		}

		if (getOwner(o) == targetOwner) {
			// A null targetInterface, as passed by the default Object converter, skips the type
			// check.
			if ((targetInterface != null) && !targetInterface.isInstance(o))
				throw new IllegalAccessError();
			return (T) o;
		}

		// Any non-kernel owner must be a Feature here.
		return ((Feature) targetOwner).newProxy((T) o, targetInterface);
	}

	@SuppressWarnings("unchecked")
	private static void closeResources(Feature f) {
		ArrayList<Resource> resources = f.openResources;
		// Null while the feature's thread has not yet run Feature.initialize(): nothing is open.
		if (resources == null) {
			return;
		}
		synchronized (resources) {
			// Reclaiming works on a snapshot taken under the list's lock, so the lock is not held
			// during reclaim and changes to openResources do not disturb the loop.
			resources = (ArrayList<Resource>) resources.clone();
		}
		for (Resource r : resources) {
			try {
				// A failing reclaim is printed and does not stop the remaining resources from
				// being reclaimed.
				r.reclaim();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the specified <code>Runnable</code> under the context of the
	 * specified <code>contextOwner</code> feature.
	 *
	 * @param contextOwner
	 *            the context feature owner.
	 * @param runnable
	 *            the runnable to be executed.
	 * @throws IllegalAccessError
	 *            if the runnable is owned neither by the kernel nor by the
	 *            context owner.
	 */
	public static void runUnderContext(final Module contextOwner, final Runnable runnable) {

		// check if the runnable runs within the context
		enter();
		// A null runnable makes getOwner throw NullPointerException.
		Module runnableOwner = getOwner(runnable);
		Kernel kernel = getInstance();
		// In the kernel context, only kernel-owned runnables may run.
		if (contextOwner == kernel) {
			if (runnableOwner != kernel) {
				throw new IllegalAccessError();
			}
			// Invoke the runnable.
			runnable.run();
		} else {
			Feature feature = (Feature) contextOwner;
			if (runnableOwner != kernel) {
				if (runnableOwner != feature)
					throw new IllegalAccessError();
				else
					runnable.run();
			} else {
				// A kernel-owned runnable is run through a wrapper owned by the feature, so the
				// call executes in the feature's context.
				final Runnable runnableWrapper = new Runnable() {
					@Override
					public void run() {
						runnable.run();
					}
				};
				// Execute the Runnable under the target context.
				KernelNatives.setOwner(runnableWrapper, feature.vmDescriptor);
				// Invoke the runnable.
				runnableWrapper.run();
			}
		}

	}

	/**
	 * Sets the specified object's owner
	 *
	 * @param object
	 *            the specified object
	 * @param newOwner
	 *            the owner
	 * @throws NullPointerException
	 *            if the specified object or the specified owner is
	 *            <code>null</code>
	 */
	public static void setOwner(Object object, Module newOwner) {
		if ((object == null) || (newOwner == null))
			throw new NullPointerException();
		long id;
		// The native owner id for the kernel is 0, not KERNEL_DESCRIPTOR. Any other owner must be
		// a Feature.
		if ((newOwner) == INSTANCE) {
			id = 0;
		} else {
			id = ((Feature) newOwner).vmDescriptor;
		}

		KernelNatives.setOwner(object, id);
	}

	/**
	 * Clones the specified object to the specified <code>Module</code>.
	 * @param from the object to copy.
	 * @param toOwner the module that will own the copied object.
	 *
	 * @return the copied object
	 * @throws NullPointerException if the specified object or the specified owner is
	 *                              <code>null</code>
	 * @throws CloneNotSupportedException if the specified object is not cloneable.
	 */
	public static <T> T clone(T from, Module toOwner) throws CloneNotSupportedException {
		if ((from == null) || (toOwner == null)) {
			throw new NullPointerException();
		}

		// Optimize in case of String, as it has three constitutive parts
		if (from instanceof String) {
			// A String is rebuilt with its character array and the String object both owned by
			// toOwner.
			return (T) cloneString((String) from, toOwner);
		}

		if (!((from instanceof Cloneable) || from.getClass().isArray())) {
			throw new CloneNotSupportedException();
		}
		long id;
		if ((toOwner) == INSTANCE) {
			id = 0;
		} else {
			id = ((Feature) toOwner).vmDescriptor;
		}
		return (T) KernelNatives.clone(from, id);
	}

	/**
	 * Clones a String atomically (three different parts in memory)
	 */
	private static String cloneString(String s, final Module toOwner) {
		enter();
		// toCharArray returns a fresh array, so reassigning its owner does not touch the source
		// string's characters.
		final char[] chars = s.toCharArray();

		setOwner(chars, toOwner);

		final String[] resultTmp = new String[1];
		runUnderContext(toOwner, 
			new Runnable() {
				public void run() {
					String result = new String(chars);
					setOwner(result, toOwner);
					enter();
					// A local variable cannot be assigned from the inner class, so the result is
					// passed out through a one-element array.
					resultTmp[0] = result;
				}
			});
		return resultTmp[0];
	}

	/**
	 * Adds a converter to the collection of converters available to the
	 * kernel. This method must be called to add new converters for user types.
	 *
	 * @param converter
	 *            a converter
	 * @throws IllegalArgumentException
	 *             if the converter type is already defined for the
	 *             <code>converter.getType()</code> method.
	 */
	public synchronized static void addConverter(Converter<?> converter) {
		Class<?> type = converter.getType();
		Converter<?>[] converters = Converters;
		int nbConverters = converters.length;

		// Search the position where to add the converter so that more specific
		// converters appear first
		int insertIndex = 0;
		// The new converter is inserted just before the first existing converter whose type is a
		// supertype. For example, adding Integer to [Number, Object] gives [Integer, Number,
		// Object], and adding Comparable then gives [Integer, Number, Comparable, Object].
		for (int i = -1; ++i < nbConverters;) {
			Converter<?> current = converters[i];
			Class<?> currentType = current.getType();
			if (currentType == type) {
				// At most one converter may be registered per exact type.
				throw new IllegalArgumentException();
			}
			if (currentType.isAssignableFrom(type)) {
				// this converter is more specific
				insertIndex = i;
				break;
			}
		}

		Converter<?>[] newConverters = new Converter[nbConverters + 1];
		// With 3 converters and insertIndex 1, one element is copied in front, and two are shifted
		// to positions 2 and 3.
		if (insertIndex > 0) {
			System.arraycopy(converters, 0, newConverters, 0, insertIndex);
		}
		if (nbConverters - insertIndex > 0) {
			System.arraycopy(converters, insertIndex, newConverters, insertIndex + 1, nbConverters - insertIndex);
		}
		newConverters[insertIndex] = converter;
		Converters = newConverters;
	}

	/**
	 * Removes the converter registered for the type of the specified converter.
	 * If no converter is registered for that type, nothing happens.
	 *
	 * @param converter
	 *            the converter to remove
	 * @see #addConverter(Converter)
	 */
	public synchronized static void removeConverter(Converter<?> converter) {
		// Get the optional converter associated to the type of the specified converter
		Class<?> type = converter.getType();
		Converter<?>[] converters = Converters;
		int nbConverters = converters.length;
		int removeIndex = -1;
		for (int i = -1; ++i < nbConverters;) {
			Converter<?> current = converters[i];
			Class<?> currentType = current.getType();
			// Matching is by type, not identity, so any converter of the same type removes the
			// registered one.
			if (currentType == type) {
				removeIndex = i;
				break;
			}
		}
		if (removeIndex == -1) {
			return;
		}

		// Remove it
		Converter<?>[] newConverters = new Converter[nbConverters - 1];
		if (removeIndex > 0) {
			System.arraycopy(converters, 0, newConverters, 0, removeIndex);
		}
		// With 4 converters and removeIndex 1, element 0 is kept and elements 2 and 3 move down to
		// 1 and 2.
		if (nbConverters - removeIndex - 1 > 0) {
			System.arraycopy(converters, removeIndex + 1, newConverters, removeIndex, nbConverters - removeIndex - 1);
		}
		Converters = newConverters;
	}

	/**
	 * Gets an optional converter from runtime type to the specified compile
	 * time type.
	 *
	 * @param runtimeType
	 *            the runtime type <code>T</code>
	 * @param compiletimeType
	 *            the compile time type <code>T</code> to convert to
	 * @return an optional converter or <code>null</code>
	 */
	public static <T> Converter<T> getConverter(Class<? extends T> runtimeType, Class<? extends T> compiletimeType) {
		Converter<?>[] converters = Converters;
		int nbConverters = converters.length;
		// Array order decides: the first converter whose type lies between the runtime type and
		// the compile time type is returned, which is the most specific one given the order kept
		// by addConverter.
		for (int i = -1; ++i < nbConverters;) {
			Converter<?> current = converters[i];
			Class<?> currentType = current.getType();
			if (currentType.isAssignableFrom(runtimeType) && compiletimeType.isAssignableFrom(currentType)) {
				// this converter is the more specific
				return (Converter<T>) current;
			}
		}

		return null;
	}

	/**
	 * Converts an object belonging to the kernel into a feature.
	 *
	 * @param o the object
	 * @param compiletimeType the type of the object to return
	 * @param targetOwner the future owner of the object
	 * @return the converted object
	 * @exception IllegalAccessError if no converter is available or if the converted object
	 * is not owned by the target owner
	 * @exception IllegalArgumentException if the targetOwner is the kernel.
	 */
	protected static <T> T convert(T o, Class<? extends T> compiletimeType, Feature targetOwner) {

		// Try to find a matching proxy.
		if (compiletimeType.isInterface()) {
			// For an interface target, an equivalent shared interface in the target feature is
			// preferred over any converter.
			Class<?> si = KernelNatives.getImplementedSharedInterface(o.getClass(), compiletimeType);
			if (si != null) {
				Class<T> targetSI = (Class<T>) KernelNatives
						.getTargetSharedInterface(si, compiletimeType, targetOwner.vmDescriptor);
				if (targetSI != null) {
					return bindProxy(o, targetSI, targetOwner);
				}
			}
		}

		Converter<T> converter = Kernel.getConverter((Class<? extends T>) o.getClass(), compiletimeType);
		if (converter == null) {
			throw new IllegalAccessError();
		}

		T result = converter.convert(o, targetOwner);
		// The converter must return an object owned by the target feature. A kernel-owned result
		// is refused.
		Module objectOwner = getOwner(result);
		if (objectOwner != targetOwner) {
			throw new IllegalAccessError();
		}
		return result;
	}

	/**
	 * Determines if the specified class is a shared interface.
	 *
	 * @param c the class to test
	 * @return <code>true</code> if the specified class is an interface and is
	 *         located in API or in at least a feature
	 * @exception NullPointerException
	 *                if the specified class is null
	 * @see #isAPI(Class)
	 * @see #areEquivalentSharedInterfaces(Class, Class)
	 * @see #getSharedInterface(Class, Class, Feature)
	 * @see #getEquivalentSharedInterface(Class, Feature)
	 */
	public static boolean isSharedInterface(Class<?> c) {
		return KernelNatives.isSharedInterface(c);
	}

	/**
	 * Creates an anonymous proxy for the specified object.
	 * @param ref the object
	 * @param owner the owner of the proxy
	 * @return a new anonymous {@link Proxy}
	 */
	static public <T> Proxy<T> newProxy(T ref, Module owner) {
		return KernelNatives.newAnonymousProxy(ref, owner==INSTANCE ? 0L : ((Feature)owner).vmDescriptor);
	}

	/**
	 * Tests if the specified interface is located in module API. This method
	 * returns <code>false</code> if the specified class is not an interface.
	 *
	 * @param c
	 *            a class to check if it's a shared interface
	 * @return <code>true</code> if the specified class is an interface and is
	 *         located in API, otherwise returns <code>false</code>.
	 * @exception NullPointerException
	 *                if the specified class <code>c</code> is <code>null</code>
	 */
	static public boolean isAPI(Class<?> c) {
		return KernelNatives.isAPI(c);
	}

	/**
	 * Determines if the two specified interfaces are two different definitions of the same interface. The specified
	 * classes may come from different features.
	 *
	 * @param si1
	 *            the first interface
	 * @param si2
	 *            the second interface
	 * @return <code>true</code> if the specified interfaces are both /shared/ and if they represent the same interface;
	 *         otherwise, <code>false</code>.
	 * @see #isSharedInterface(Class)
	 * @see #isAPI(Class)
	 * @see #getSharedInterface(Class, Class, Feature)
	 * @see #getEquivalentSharedInterface(Class, Feature)
	 */
	static public boolean areEquivalentSharedInterfaces(Class<?> si1, Class<?> si2) {
		return KernelNatives.areEquivalentSharedInterfaces(si1, si2);
	}

	/**
	 * Gets the /shared/ equivalent of the specific interface for a specified interface sharing and owner (feature).
	 * More precisely, the specified <code>top</code> interface is searched as a super-interface of <code>si</code> and
	 * its definition sharing and owner are used as keys. If <code>si</code> is already owned by the target,
	 * <code>si</code> itself is returned.
	 *
	 * @param si
	 *            the interface to retrieve.
	 * @param top
	 *            the topmost interface whose sharing and owner are used as a key.
	 * @param target
	 *            the owner computed of the interface to return.
	 * @return a class having the topmost <code>top</code>'s sharing and owner, otherwise null.
	 * @exception IllegalArgumentException
	 *                    if <code>si</code> or <code>top</code> is not an interface or is not /shared/.
	 * @see #isSharedInterface(Class)
	 * @see #isAPI(Class)
	 * @see #areEquivalentSharedInterfaces(Class, Class)
	 * @see #getEquivalentSharedInterface(Class, Feature)
	 */
	static public Class<?> getSharedInterface(Class<?> si, Class<?> top, Feature target) {

		// top may also be a kernel-owned interface that is not shared.
		if (!(isSharedInterface(si) && (isSharedInterface(top) || getOwner(top) == getInstance())
				&& isAssignableFrom(top, si))) {
			throw new IllegalArgumentException();
		}

		// If si is already owned by the target, it is returned unchanged.
		if (getOwner(si) == target) {
			return si;
		}
		return KernelNatives.getTargetSharedInterface(si, top, target.vmDescriptor);

	}

	/**
	 * Gets the /shared/ equivalent of the specified interface for a specified feature.
	 *
	 * @param si
	 *            The interface to retrieve.
	 * @param target
	 *            The feature that will own the specified interface.
	 * @return a class that has the same sharing as <code>si</code> and having the same owner as the specified feature
	 *         <code>target</code>; otherwise, <code>null</code>.
	 * @exception IllegalArgumentException
	 *                    if the specified interface is not a /shared/ or if it's not an interface.
	 * @see #isSharedInterface(Class)
	 * @see #isAPI(Class)
	 * @see #areEquivalentSharedInterfaces(Class, Class)
	 * @see #getSharedInterface(Class, Class, Feature)
	 */
	static public Class<?> getEquivalentSharedInterface(Class<?> si, Feature target) {

		if (!isSharedInterface(si)) {
			throw new IllegalArgumentException();
		}

		if (getOwner(si) == target) {
			return si;
		}
		return KernelNatives.getTargetSharedInterface(si, si, target.vmDescriptor);

	}

	/**
	 * Determines the shared interface implemented by the specified class for the
	 * specified compile time interface.
	 *
	 * @param c
	 *            the class to test
	 * @param topInterface
	 *            the compile time implemented interface
	 * @return the shared interface implemented by <code>c</code>
	 * @exception IllegalArgumentException
	 *                if <code>c</code> is owned by the kernel or is an array, or if
	 *                <code>topInterface</code> is not an interface assignable from <code>c</code>.
	 * @see #isSharedInterface(Class)
	 * @see #isAPI(Class)
	 * @see #areEquivalentSharedInterfaces(Class, Class)
	 * @see #getSharedInterface(Class, Class, Feature)
	 * @see #getEquivalentSharedInterface(Class, Feature)
	 */
	static public Class<?> getImplementedSharedInterface(Class<?> c, Class<?> topInterface) {

		// Kernel-owned classes and arrays are rejected before the native lookup.
		if ((getOwner(c) == getInstance()) || c.isArray() || !topInterface.isInterface()
				|| !isAssignableFrom(topInterface, c)) {
			throw new IllegalArgumentException();
		}

		return KernelNatives.getImplementedSharedInterface(c, topInterface);

	}

	/**
	 * Determines whether an interface can be assignable to a class
	 *
	 * @param superI
	 *            the compile time interface
	 * @param subC
	 *            the class to test
	 * @return true if subC is an instance of superI, otherwise false
	 */
	private static boolean isAssignableFrom(Class<?> superI, Class<?> subC) {
		try {
			// An IllegalAccessError during the check is treated as not assignable.
			return superI.isAssignableFrom(subC);
		} catch (IllegalAccessError e) {
		}
		return false;
	}

}
