/*
 * Tests binding, cloning and ownership through Kernel against a Worker feature. Each test gets a
 * fresh install before it and an uninstall after it, so no proxy or owner is left over from
 * another test. Objects the test creates itself belong to the kernel, because the test runs in the
 * kernel's context.
 */
package ej.kf;

import static ej.kf.KernelTest.install;
import static org.junit.jupiter.api.Assertions.*;

import api.Greeter;
import api.GreeterProxy;
import features.worker.Service;
import features.worker.ServiceProxy;
import features.worker.Worker;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BindingTest {

	Feature worker;

	@BeforeEach
	void installWorker() throws Exception {
		worker = install(KernelTest.WORKER);
	}

	@AfterEach
	void uninstallWorker() {
		Kernel.uninstall(worker);
	}

	@Test
	void bindGivesProxiesOrConvertedObjectsOwnedByTheFeature() {
		Service service = new Service() {};
		// Service is a shared interface with a proxy class, so binding wraps the kernel's object
		// in a ServiceProxy. That proxy's ref is the original object, and the feature owns the
		// proxy.
		Service boundService = Kernel.bind(service, Service.class, worker);
		assertTrue(boundService instanceof ServiceProxy);
		assertSame(service, ((Proxy<?>) boundService).ref);
		assertSame(worker, Kernel.getOwner(boundService));

		Greeter greeter = new Greeter() {};
		Greeter boundGreeter = Kernel.bind(greeter, Greeter.class, worker);
		assertTrue(boundGreeter instanceof GreeterProxy);
		assertSame(greeter, ((Proxy<?>) boundGreeter).ref);

		Converter<StringBuilder> copier = new Converter<StringBuilder>() {
			public StringBuilder convert(StringBuilder source, Feature targetOwner) {
				return new StringBuilder(source);
			}

			public Class<StringBuilder> getType() {
				return StringBuilder.class;
			}
		};
		// Even with a converter registered for StringBuilder, binding one is expected to throw
		// IllegalAccessError. The finally block removes the converter so that later tests do not
		// find it.
		Kernel.addConverter(copier);
		try {
			assertThrows(IllegalAccessError.class, () -> Kernel.bind(new StringBuilder(), StringBuilder.class, worker));
		} finally {
			Kernel.removeConverter(copier);
		}
		Object o = new Object();
		// Binding a plain Object as Object yields a bare Proxy whose ref is the object and whose
		// owner is the feature.
		Proxy<?> anonymous = (Proxy<?>) Kernel.bind(o, Object.class, worker);
		assertSame(o, anonymous.ref);
		assertSame(worker, Kernel.getOwner(anonymous));
	}

	@Test
	void newProxyIsKeptPerObjectAndInterface() {
		Object o = new Object();
		// Proxies are kept per object and interface. The same pair returns the same proxy, another
		// interface on the same object gives a Greeter proxy, and another object gives a new
		// proxy.
		Service service = worker.newProxy(o, Service.class);
		assertSame(service, worker.newProxy(o, Service.class));
		Greeter greeter = worker.newProxy(o, Greeter.class);
		assertSame(o, ((Proxy<?>) greeter).ref);
		assertNotSame(service, worker.newProxy(new Object(), Service.class));
	}

	@Test
	void cloneCopiesIntoTheFeature() throws Exception {
		// Clones are equal copies owned by the feature, while the source stays with the kernel. A
		// plain Object is not Cloneable, so cloning it raises CloneNotSupportedException.
		String text = Kernel.clone("text", worker);
		assertEquals("text", text);
		assertSame(worker, Kernel.getOwner(text));
		int[] source = { 1, 2 };
		int[] copy = Kernel.clone(source, worker);
		assertArrayEquals(source, copy);
		assertSame(worker, Kernel.getOwner(copy));
		assertSame(Kernel.getInstance(), Kernel.getOwner(source));
		ArrayList<Integer> list = new ArrayList<>(List.of(1));
		ArrayList<Integer> listCopy = Kernel.clone(list, worker);
		assertEquals(list, listCopy);
		assertSame(worker, Kernel.getOwner(listCopy));
		assertThrows(CloneNotSupportedException.class, () -> Kernel.clone(new Object(), worker));
	}

	@Test
	void sharedInterfaceQueries() {
		// Greeter is shared and part of the API, Service is shared but not API, and Runnable is
		// not shared. For Worker, Greeter resolves to itself and FeatureEntryPoint to null, while
		// String with CharSequence and Runnable in the lookups are refused with
		// IllegalArgumentException.
		assertTrue(Kernel.isSharedInterface(Greeter.class));
		assertFalse(Kernel.isSharedInterface(Runnable.class));
		assertTrue(Kernel.isAPI(Greeter.class));
		assertFalse(Kernel.isAPI(Service.class));
		assertTrue(Kernel.areEquivalentSharedInterfaces(Service.class, Service.class));
		assertFalse(Kernel.areEquivalentSharedInterfaces(Service.class, Greeter.class));
		assertSame(Greeter.class, Kernel.getImplementedSharedInterface(Worker.class, Greeter.class));
		assertNull(Kernel.getImplementedSharedInterface(Worker.class, FeatureEntryPoint.class));
		assertThrows(IllegalArgumentException.class, () -> Kernel.getImplementedSharedInterface(String.class, CharSequence.class));
		assertSame(Service.class, Kernel.getSharedInterface(Service.class, Service.class, worker));
		assertSame(Greeter.class, Kernel.getSharedInterface(Greeter.class, Greeter.class, worker));
		assertThrows(IllegalArgumentException.class, () -> Kernel.getSharedInterface(Runnable.class, Runnable.class, worker));
		assertSame(Greeter.class, Kernel.getEquivalentSharedInterface(Greeter.class, worker));
		assertThrows(IllegalArgumentException.class, () -> Kernel.getEquivalentSharedInterface(Runnable.class, worker));
	}

	@Test
	void ownersFromTheKernel() {
		Kernel kernel = Kernel.getInstance();
		// Called from the test thread, the context owner is the kernel and kernel mode is on. A
		// Worker instance belongs to the feature, and setOwner can move an object to the feature
		// and back.
		assertSame(kernel, Kernel.getContextOwner());
		assertTrue(Kernel.isInKernelMode());
		Object o = new Object();
		assertSame(kernel, Kernel.getOwner(o));
		assertSame(worker, Kernel.getOwner(new Worker()));
		Kernel.setOwner(o, worker);
		assertSame(worker, Kernel.getOwner(o));
		Kernel.setOwner(o, kernel);
		assertSame(kernel, Kernel.getOwner(o));
		assertSame(kernel, Kernel.getOwner(Kernel.newProxy(o, kernel)));
	}

	@Test
	void runUnderContextRunsKernelAndOwnRunnablesOnly() throws Exception {
		boolean[] ran = new boolean[2];
		// A runnable owned by the kernel and a runnable owned by the feature both run under the
		// worker's context.
		Kernel.runUnderContext(worker, () -> ran[0] = true);
		Runnable own = () -> ran[1] = true;
		Kernel.setOwner(own, worker);
		Kernel.runUnderContext(worker, own);
		assertArrayEquals(new boolean[] { true, true }, ran);
		Feature other = install(KernelTest.FAILING);
		Runnable foreign = () -> {};
		Kernel.setOwner(foreign, other);
		// A runnable owned by a second feature is refused with IllegalAccessError, both under the
		// worker's context and under the kernel's.
		assertThrows(IllegalAccessError.class, () -> Kernel.runUnderContext(worker, foreign));
		assertThrows(IllegalAccessError.class, () -> Kernel.runUnderContext(Kernel.getInstance(), foreign));
		Kernel.uninstall(other);
	}
}
