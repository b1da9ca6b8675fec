package ej.kf;

import com.fenreren.kf.IFeatureLoader;
import com.fenreren.kf.KernelNatives;
import com.fenreren.kf.ModuleData;
import com.fenreren.kf.PrincipalData;
import com.fenreren.kf.ProxyRef;

import ej.lang.Resource;

import java.util.ArrayList;

/**
 * A feature represents a module with a Kernel entry point.
 *
 */
public class Feature extends Module {

	/**
	 * Default bucket count of the proxy table, which the com.fenreren.kf.proxy.nbKeys system property
	 * can override.
	 */
	private final static int DEFAULT_PROXY_NB_KEYS = 32;
	
	/**
	 * The different features' states.
	 */
	public enum State {
		/**
		 * The feature is installed and ready to run.
		 */
		INSTALLED, 
		/**
		 * The feature is started and currently running.
		 */
		STARTED, 
		/**
		 * The feature has been stopped.
		 */
		STOPPED, 
		/**
		 * The feature has been uninstalled.
		 */
		UNINSTALLED
	}

 	/**
 	 * The Kernel passes an internal descriptor that MUST not be used by this class
 	 * This attribute hides this property to the declared classes.
 	 */
	public long vmDescriptor;

	/**
	 * The entry point of this feature.
	 * This may be initialized with {@link #initEntryPoint()}.
	 */
	private FeatureEntryPoint entryPoint;

	/**
	 * The features state.
	 */
	private State state;
	
	/**
	 * <p>
	 * The list of open resources in this owner. An open resource is an 
	 * instance of {@link Resource} that was not defined with the 
	 * {@link Resource#AUTOCLOSE} flag.
	 * <p>
	 * This list is checked and cleared whenever this owner is exited.
	 * 
	 * @see Resource
	 */
	public ArrayList<Resource> openResources;
	
	/**
	 * The list of proxies belonging to this context.
	 * @see Kernel#setOwner(Object, Feature)
	 */
	public ProxyRef[] proxies;

	/**
	 * The monitor to concurrently access the proxy list.
	 */
	private final Object proxyMonitor;

	/**
	 * The feature loader that loaded this feature.
	 */
	private final IFeatureLoader loader;

	/**
	 * Creates (but does not install or start) a feature from the specified vmDescriptor.
	 * @param loader the loader that loaded this feature
	 * @param vmDescriptor the feature internal descriptor 
	 */
	public Feature(IFeatureLoader loader, long vmDescriptor) {
		// KernelNatives.getData must succeed first; it throws for an unknown descriptor.
		super(KernelNatives.getData(vmDescriptor));
		this.vmDescriptor = vmDescriptor;
		this.loader = loader;
		this.proxyMonitor = new Object();
	}


	/**
	 * Initialize the different owner-related fields of this feature.
	 * This must only be called once.
	 * 
	 * @see Kernel#runUnderContext(Feature, Runnable)
	 * @see #openResources
	 */
	public void initialize() {
		// Allocated before Kernel.enter, so it belongs to the calling context; only the field
		// store runs as kernel.
		ArrayList<Resource> openResources = new ArrayList<Resource>();
		Kernel.enter();
		this.openResources = openResources;
		Kernel.exit();
	}

	/*
	 * code related to entry point management.
	 */

	////////////////////////////////////////////////////////////////////////////

	/**
	 * == package-private ==
	 * 
	 * Create, initialize and set the entry point of this feature.
	 * @return the entry point
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException if the entry point is already initialized
	 */
	FeatureEntryPoint initEntryPoint() throws InstantiationException, IllegalAccessException {
		// A second call throws instead of replacing the entry point.
		if (entryPoint != null) {
			throw new IllegalArgumentException();
		}
		Class <?> c = KernelNatives.getEntryPointClass(this.vmDescriptor) ;
		// The constructor runs in the caller's context, before the kernel context is entered for
		// the store.
		FeatureEntryPoint entryPoint = (FeatureEntryPoint) c.newInstance() ;
		Kernel.enter();
		this.entryPoint = entryPoint;
		Kernel.exit();
		return entryPoint;
	}

	/**
	 * == package-private ==
	 * 
	 * Return the entry point of this feature.
	 * @return the entry point, or <code>null</code> when not initialized.
	 */
	FeatureEntryPoint getEntryPoint() {
		return this.entryPoint;
	}

	
	/**
	 * Dispose this feature.
	 */
	void dispose() {
		// Drops the references so they can be collected; the state is left unchanged.
		this.entryPoint=null;
		this.openResources=null;
		this.proxies=null;
	}

	/**
	 * Returns whether this feature has already been stopped.
	 * @return <ul>
	 * 			<li>true if the feature has already been stopped,</li> 
	 * 			<li>false otherwise</li>
	 * 			</ul>
	 */
	public boolean isStopped() {
		return this.state==State.STOPPED;
	}
	
	/**
	 * Sets the state of this feature to stopped and notifies the listeners
	 * that the feature's state has changed.
	 */
	public void setStopped() {
		setState(State.STOPPED);
	}
	
	/**
	 * Sets the state of this feature.
	 * 
	 * @param newState the new state of the feature
	 */
	void setState(State newState) {
		// The state is written before listeners run, so getState gives the new state and the
		// argument gives the old one.
		State previousState = state;
		state = newState;
		
		// Notifies listeners that the state has changed
		
		FeatureStateListener [] listeners = Kernel.Listeners;
		// A throwing listener is only logged, so the remaining listeners still run and the change
		// stands.
		for(FeatureStateListener listener : listeners) {			
			try {	
				listener.stateChanged(this, previousState);
			}
			catch(Throwable throwable) {
				throwable.printStackTrace();
			}
		}
	}

	/**
	 * Returns the loader that loaded this feature.
	 * @return the loader that loaded this feature.  
	 */
	public IFeatureLoader getLoader() {
		return loader;
	}

	/**
	 * Returns the state of this feature.
	 * 
	 * @return the state of this feature.
	 */
	public State getState() {
		return this.state;
	}

	/**
	 * Stops this feature.
	 * 
	 * @throws IllegalStateException
	 *             this feature is not started.
	 */
	synchronized public void stop() {
		// Any state except INSTALLED and UNINSTALLED, including STOPPED, goes to Kernel.stop.
		if (state != State.INSTALLED && state != State.UNINSTALLED) {
			Kernel.stop(this);
		} else {
			throw new IllegalStateException(state.toString());
		}
	}

	/**
	 * Starts this feature.
	 * 
	 * @throws IllegalStateException
	 *             this feature is not waiting to be started
	 */
	synchronized public void start() {
		if (state == State.INSTALLED) {
			Kernel.start(this);
		} else {
			throw new IllegalStateException(state.toString());
		}
	}

	/**
	 * Returns all the alive threads belonging to this feature.
	 * 
	 * @return all the alive threads belonging to this feature.
	 */
	public Thread[] getAllAliveThreads() {
		
		// activeCount is only an estimate; enumerate silently drops threads that do not fit the
		// array.
		int nbThreads = Thread.activeCount();
		Thread[] threads = new Thread[nbThreads];
		ArrayList<Thread> featureThreads = new ArrayList<Thread>();
		
		// Kernel context for the enumeration, left in finally even when it throws.
		Kernel.enter() ;
		try {
			nbThreads = Thread.enumerate(threads);
			// Only the first nbThreads entries are filled.
			for (int i = nbThreads; --i >= 0;) {
				Thread t = threads[i] ;
				if (Kernel.getOwner(t) == this) {
					featureThreads.add(t);
				}
			}
		} finally {
			Kernel.exit();
		}
		
		return featureThreads.toArray(new Thread[featureThreads.size()]);
	}

	/**
	 * <p>
	 * Create a new proxy to pass objects from this feature to the specified
	 * feature. The created proxy only supports the access to the methods of the specified
	 * class. If this class is <code>null</code> then an <em>anonymous</em>
	 * proxy is created.
	 * <p>
	 * The created proxy does three things:
	 * <ol>
	 *    <li>It translates the this feature data to the target feature and vice versa.</li>
	 *    <li>It calls the methods with the context set to this feature.</li>
	 *    <li>It called the methods with the context set to the target feature.</li>
	 * </ol>
	 * <p>
	 * When the scope of the proxy is not this feature, a new proxy is created.
	 * The created proxy is stored in this feature, between the kernel and the 
	 * target feature. The kernel keeps a table in order to find it very quickly.
	 * <p>
	 * A single proxy is used for all accesses from a given feature at any time.
	 * But several proxies can exist simultaneously for a given incoming object, 
	 * according to the target interface.
	 * <p>
	 * For example, the following run of instructions explains this behavior:
	 * <ul>
	 *    <li>First call: newProxy(o, iA)
	 *       <ul><li>1st proxy created</li><li>return the 1st proxy</li></ul></li>
	 *    <li>Second call: newProxy(o, iB)
	 *       <ul><li>2nd proxy created</li><li>return the 2nd proxy</li></ul></li>
	 *    <li>Third call: newProxy(o, iA)
	 *       <ul><li>First proxy found in the table</li><li>return the 1st proxy</li></ul></li>
	 *    <li>Fourth call: newProxy(o, iB)
	 *       <ul><li>Second proxy found in the table</li><li>return the 2nd proxy</li></ul></li>
	 * </ul>
	 * 
	 * @param o
	 *            the object in this feature
	 * @param targetInterface
	 *            the class of the objet in the context of the target feature (can be
	 *            <code>null</code>)
	 * @return the created proxy
	 */
	public <T> T newProxy(final Object o, final Class<T> targetInterface) {

		// All table reads and writes go through proxyMonitor so concurrent callers cannot break
		// chains or add duplicate proxies.
		synchronized (proxyMonitor) {
			return newProxy0(o, targetInterface);
		}

	}

	private <T> T newProxy0(final Object o, final Class<T> targetInterface) {

		// retrieve or create the fragmentation array
		ProxyRef[] proxies = this.proxies;
		int length;
		if (proxies == null) {
			// Read only when the table is built, so later property changes never resize it; zero
			// or less makes the allocation or the modulo below throw.
			length = Integer.getInteger(Kernel.KF_PROPERTY_PREFIX + "proxy.nbKeys", DEFAULT_PROXY_NB_KEYS);
			final int nbKeys = length;
			// allocate the array under this feature's context
			Kernel.runUnderContext(this, new Runnable() {
				public void run() {
					ProxyRef[] p = new ProxyRef[nbKeys];
					Kernel.enter();
					Feature.this.proxies = p;
				}
			});
			// Re-read because the runnable set the field.
			proxies = this.proxies;
		} else {
			length = proxies.length;
		}
		// The remainder lies between -(length-1) and length-1, so abs gives a valid index; e.g.
		// hash -70 with 32 keys gives -6, so key 6.
		final int key = Math.abs(System.identityHashCode(o) % length);

		// try to find a suitable proxy
		ProxyRef currentProxyRef = proxies[key];
		ProxyRef previousProxyRef = null;
		while (currentProxyRef != null) {
			Proxy<?> currentProxy = currentProxyRef.get();
			ProxyRef nextProxyRef = currentProxyRef.next;
			Object target;
			// target is set only when the proxy is still alive. Dead entries are unlinked in
			// place, and previousProxyRef stays unchanged so the next node links to the right
			// predecessor.
			if (currentProxy == null || (target = currentProxy.ref) == null) {
				// clean reference
				if (previousProxyRef == null) {
					// head reference
					proxies[key] = nextProxyRef;
				} else {
					previousProxyRef.next = nextProxyRef;
				}
				currentProxyRef = nextProxyRef;
			} else if (target == o) {
				// One object may have one proxy per interface; a null interface takes the first
				// live proxy for o.
				if (targetInterface == null || targetInterface.isInstance(currentProxy)) {
					// found proxy
					return (T) currentProxy;
				}
				// continue
				previousProxyRef = currentProxyRef;
				currentProxyRef = nextProxyRef;
			} else {
				// continue
				previousProxyRef = currentProxyRef;
				currentProxyRef = nextProxyRef;
			}
		}

		// no proxy is found : create one
		Proxy<?> proxy;
		// If creation throws, nothing has been added to the table.
		if (targetInterface == null) {
			proxy = KernelNatives.newAnonymousProxy(o, this.vmDescriptor);
		} else {
			proxy = KernelNatives.bind(o, targetInterface);
		}

		ProxyRef proxyRef = new ProxyRef(proxy);
		// The entry is owned by this feature, like the table that holds it.
		Kernel.setOwner(proxyRef, this);

		// and put it first
		ProxyRef h = proxies[key];
		// Inserted at the head, so the newest proxy for o is found first.
		proxyRef.next = h;
		proxies[key] = proxyRef;

		// and return it
		return (T) proxy;
	}

	/**
	 * For internal use only.
	 * Switch this feature meta-data to "UNINSTALLED".
	 */
	public void switchToUninstalledData() {
		// Data is replaced rather than changed; six identical fields keep PrincipalData.toString
		// in range, and uid becomes empty, not null.
		ModuleData data = new ModuleData();
		char[] uninstalled = "UNINSTALLED".toCharArray();
		data.name = uninstalled;
		data.version = uninstalled;
		data.uid = new byte[0];
		PrincipalData p = new PrincipalData();
		p.fields = new char[6][];
		for (int i = 6; --i >= 0 ; ) {
			p.fields[i]=uninstalled;
		}
		data.owner = p;
		this.data = data;
	}

}
