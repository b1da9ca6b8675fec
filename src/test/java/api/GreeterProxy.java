package api;

import ej.kf.Proxy;

/**
 * The proxy class that makes {@link Greeter} a shared interface.
 */
public class GreeterProxy extends Proxy<Greeter> implements Greeter {
}
