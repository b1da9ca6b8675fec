package features.worker;

import ej.kf.Proxy;

/**
 * The proxy class that makes {@link Service} a shared interface.
 */
public class ServiceProxy extends Proxy<Service> implements Service {
}
