/*
 * Tests feature life cycles through Kernel: images that are class names, the order in which
 * loaders are tried, converters and listeners, start and stop, uninstall and reuse of runtime
 * slots, uncaught exceptions, and asynchronous jobs. HashLoader is registered by the build
 * configuration so that one test can check loader order. Tests uninstall the features they add, so
 * a later test can install the same names again.
 */
package ej.kf;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.fenreren.kf.IFeatureLoader;
import com.fenreren.kf.IKernelFeatureLoader;
import com.fenreren.kf.InstalledFeatureLoader;
import ej.kf.Feature.State;
import features.worker.Worker;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class KernelTest {

	static final String WORKER = "features.worker.Worker", FAILING = "features.failing.Failing";

	static Feature install(String name) throws Exception {
		// The image is the bytes of the entry class name. The feature is only installed, which is
		// why callers start it or use Kernel.load when they need it running.
		return Kernel.install(new ByteArrayInputStream(name.getBytes()));
	}

	static <T> Converter<T> converter(Class<T> type) {
		// Identity converter of the given type, which is enough for tests that only check which
		// converter gets picked.
		return new Converter<T>() {
			public T convert(T source, Feature targetOwner) {
				return source;
			}

			public Class<T> getType() {
				return type;
			}
		};
	}

	/**
	 * The loader that the surefire configuration names: it takes the images that start with '#'
	 * and finds them incompatible.
	 */
	public static class HashLoader implements IFeatureLoader {
		public boolean canLoad(byte[] header) {
			// Claims every image whose first byte is '#', and load always refuses such an image as
			// incompatible.
			return header[0] == '#';
		}

		public Feature load(IKernelFeatureLoader k, byte[] header, InputStream is) throws IncompatibleFeatureException {
			throw new IncompatibleFeatureException();
		}

		public boolean unload(Feature f) {
			return false;
		}
	}

	@Test
	void convertersAreKeptMostSpecificFirst() throws Exception {
		// Number is added before Integer, yet Integer is still picked for Integer and Long falls
		// back to Number. With Integer as the second argument, no converter is found for Long.
		Converter<Number> number = converter(Number.class);
		Converter<Integer> integer = converter(Integer.class);
		Kernel.addConverter(number);
		Kernel.addConverter(integer);
		assertSame(integer, Kernel.getConverter(Integer.class, Object.class));
		assertSame(number, Kernel.getConverter(Long.class, Object.class));
		assertNull(Kernel.getConverter(Long.class, Integer.class));
		// A second converter for a type that already has one is rejected.
		assertThrows(IllegalArgumentException.class, () -> Kernel.addConverter(converter(Integer.class)));
		Kernel.removeConverter(integer);
		assertSame(number, Kernel.getConverter(Integer.class, Object.class));
		Kernel.removeConverter(number);
		// Once both converters are removed, Integer is served by a converter whose type is Object.
		assertEquals(Object.class, Kernel.getConverter(Integer.class, Object.class).getType());
		// Changes made at once from two threads are all kept: a lost removal makes the next add throw.
		CompletableFuture<Void> other = CompletableFuture.runAsync(() -> addAndRemove(Long.class));
		addAndRemove(Short.class);
		other.get();
		assertNull(Kernel.getConverter(Long.class, Long.class));
		assertNull(Kernel.getConverter(Short.class, Short.class));
	}

	private static void addAndRemove(Class<?> type) {
		Converter<?> converter = converter(type);
		// Runs 100000 times, with i going from 99999 down to 0.
		for (int i = 100000; --i >= 0;) {
			Kernel.addConverter(converter);
			Kernel.removeConverter(converter);
		}
	}

	@Test
	void listenersAreAddedRemovedAndCopied() {
		FeatureStateListener listener = (feature, previousState) -> {};
		assertThrows(NullPointerException.class, () -> Kernel.addFeatureStateListener(null));
		Kernel.addFeatureStateListener(listener);
		FeatureStateListener[] listeners = Kernel.getAllFeatureStateListeners();
		assertSame(listener, listeners[listeners.length - 1]);
		// The returned array is a copy: clearing its last slot still leaves the listener
		// registered.
		listeners[listeners.length - 1] = null;
		assertTrue(Arrays.asList(Kernel.getAllFeatureStateListeners()).contains(listener));
		Kernel.removeFeatureStateListener(listener);
		assertFalse(Arrays.asList(Kernel.getAllFeatureStateListeners()).contains(listener));
	}

	@Test
	void installRefusesWhatItCannotLoad() throws Exception {
		// A class that is not a feature and a name of 256 characters get one error code, while 257
		// characters get another. The name limit therefore lies between those two lengths.
		assertEquals("code=51", assertThrows(InvalidFormatException.class, () -> install("java.lang.String")).getMessage());
		assertEquals("code=51", assertThrows(InvalidFormatException.class, () -> install("a".repeat(256))).getMessage());
		assertEquals("code=50", assertThrows(InvalidFormatException.class, () -> install("a".repeat(257))).getMessage());
		Feature f = install(FAILING);
		// A second install of the same feature fails, and the exception carries the feature that
		// is already installed.
		assertSame(f, assertThrows(AlreadyLoadedFeatureException.class, () -> install(FAILING)).getFeature());
		Kernel.uninstall(f);
	}

	@Test
	void dynamicLoaderIsTriedBeforeTheStaticOne() {
		// Getting IncompatibleFeatureException, rather than a format error, shows that HashLoader
		// took the '#' image.
		assertThrows(IncompatibleFeatureException.class, () -> install("#" + WORKER));
	}

	@Test
	void startRunsTheEntryPointAndStopReclaimsTheFeature() throws Exception {
		List<State> states = new ArrayList<>();
		// Records the feature's state at each notification, so the list shows every transition in
		// order.
		FeatureStateListener listener = (feature, previousState) -> states.add(feature.getState());
		Kernel.addFeatureStateListener(listener);
		Worker.Started = new CountDownLatch(1);
		// load installs and starts in one call, and the entry point runs on a single thread of its
		// own.
		Feature f = Kernel.load(new ByteArrayInputStream(WORKER.getBytes()));
		assertTrue(Worker.Started.await(5, SECONDS));
		// That thread is named after the provider's first certificate field. Both the thread and
		// the context belong to the feature, and enter() switches the context owner to the kernel.
		assertEquals(f.getProvider().getValue(0), Worker.ThreadName);
		assertSame(f, Worker.ThreadOwner);
		assertSame(f, Worker.ContextOwner);
		assertSame(Kernel.getInstance(), Worker.EnteredContextOwner);
		assertEquals(1, f.getAllAliveThreads().length);
		assertThrows(IllegalStateException.class, f::start);
		// Ends only when the kernel kills it.
		new AsyncJob() {
			public void run() {
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					// killed
				}
			}
		}.start(f);
		// stop must finish within 10 seconds even though a job is sleeping for 60. It also has to
		// call Worker.stop and reclaim the resource opened in start.
		assertTimeoutPreemptively(Duration.ofSeconds(10), f::stop);
		Kernel.removeFeatureStateListener(listener);
		assertTrue(Worker.Stopped);
		assertTrue(Worker.Reclaimed);
		// load reports INSTALLED, then STARTED; stop reports STOPPED, then INSTALLED.
		assertEquals(List.of(State.INSTALLED, State.STARTED, State.STOPPED, State.INSTALLED), states);
		Kernel.uninstall(f);
		// Stopped at once, often before its thread has run, a feature is stopped all the same.
		for (int i = 200; --i >= 0;) {
			// Each of the 200 rounds unloads the feature straight after loading it, and unload
			// must report true every time.
			assertTrue(Kernel.unload(Kernel.load(new ByteArrayInputStream(WORKER.getBytes()))));
		}
	}

	@Test
	void uninstallFreesTheNameAndTheSlot() throws Exception {
		Feature f = install(WORKER);
		assertSame(f, Kernel.getFeatureByName(WORKER));
		assertTrue(Arrays.asList(Kernel.getAllLoadedFeatures()).contains(f));
		// Remembers the runtime slot so the test can check that the reload reuses it.
		int slot = slotOf(f);
		Kernel.uninstall(f);
		assertEquals(State.UNINSTALLED, f.getState());
		assertNull(Kernel.getFeatureByName(WORKER));
		assertFalse(Arrays.asList(Kernel.getAllLoadedFeatures()).contains(f));
		Worker.Started = new CountDownLatch(1);
		// Loads again and waits for start; the freed slot must be given to the new feature.
		Feature g = Kernel.load(new ByteArrayInputStream(WORKER.getBytes()));
		assertTrue(Worker.Started.await(5, SECONDS));
		assertEquals(slot, slotOf(g));
		assertTrue(Kernel.unload(g));
		assertEquals(State.UNINSTALLED, g.getState());
	}

	private static int slotOf(Feature f) {
		int i = 0;
		while (Kernel.getOwnerFromRuntimeDescriptor(i) != f) {
			i++;
		}
		return i;
	}

	@Test
	void featureInstalledAtStartUpIsUninstalledToItsUninstalledData() {
		// Boot is the feature the build configuration installs at start-up, so it comes with an
		// InstalledFeatureLoader. Uninstalling it switches it to its uninstalled data, whose name
		// reads UNINSTALLED.
		assertNull(Kernel.getFeatureByName("features.none.Missing"));
		Feature f = Kernel.getFeatureByName("features.boot.Boot");
		assertEquals(State.INSTALLED, f.getState());
		assertTrue(f.getLoader() instanceof InstalledFeatureLoader);
		Kernel.uninstall(f);
		assertEquals(State.UNINSTALLED, f.getState());
		assertEquals("UNINSTALLED", f.getName());
		assertNull(Kernel.getFeatureByName("features.boot.Boot"));
	}

	@Test
	void uncaughtExceptionsReachTheHandlerWithTheirFeature() throws Exception {
		Map<String, Feature> handled = new ConcurrentHashMap<>();
		CountDownLatch done = new CountDownLatch(2);
		// Maps each exception message to the feature reported with it. The latch waits for both
		// the throwing entry point and the throwing job.
		Kernel.setUncaughtExceptionHandler((feature, thread, e) -> {
			handled.put(e.getMessage(), feature);
			done.countDown();
		});
		Feature f = Kernel.load(new ByteArrayInputStream(FAILING.getBytes()));
		// Not caught by the kernel: the JVM hands it on.
		new AsyncJob() {
			public void run() {
				throw new IllegalStateException("job");
			}
		}.start(f);
		assertTrue(done.await(5, SECONDS));
		// Passes null so that this test's handler is not left in place for the tests that follow.
		Kernel.setUncaughtExceptionHandler(null);
		// Both exceptions, the one from start() and the one from the job, are reported with the
		// feature f.
		assertEquals(Map.of("failing", f, "job", f), handled);
		assertTrue(Kernel.unload(f));
	}

	@Test
	void asyncJobRunsInTheFeature() throws Exception {
		Feature f = install(FAILING);
		Module[] owner = new Module[1];
		AsyncJob job = new AsyncJob() {
			public void run() {
				// Records the owner of the context the job runs in, which must be f.
				owner[0] = Kernel.getContextOwner();
				done();
			}
		};
		assertTrue(job.start(f));
		job.waitJobEnd(5000);
		assertSame(f, owner[0]);
		// An interrupt ends the wait and stays set for the caller to see.
		Thread.currentThread().interrupt();
		new AsyncJob() {
			public void run() {
			}
		}.waitJobEnd(0);
		// Thread.interrupted also clears the flag, so the interrupt does not reach later tests.
		assertTrue(Thread.interrupted());
		Kernel.uninstall(f);
	}

	@Test
	void checkLoadedFeatureChecksTheKernelSignatureThenTheUID() throws Exception {
		Kernel kernel = Kernel.getInstance();
		Feature f = install(FAILING);
		// A kernel signature of {1} is refused before the UID is looked at. With the other
		// signature, the installed feature's UID raises AlreadyLoadedFeatureException carrying
		// that feature, and an unknown UID returns false.
		assertThrows(IncompatibleFeatureException.class, () -> kernel.checkLoadedFeature(new byte[] { 1 }, f.getUID()));
		assertSame(f, assertThrows(AlreadyLoadedFeatureException.class, () -> kernel.checkLoadedFeature(new byte[0], f.getUID())).getFeature());
		assertFalse(kernel.checkLoadedFeature(new byte[0], "other".getBytes()));
		Kernel.uninstall(f);
	}
}
