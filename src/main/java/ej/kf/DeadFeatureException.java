package ej.kf;

/**
 * This exception is thrown when a dead feature is accessed.
 */
public class DeadFeatureException extends RuntimeException {
	
	/**
	 * == private ==
	 * Creates and throws a dead feature exception on behalf of code called from kernel proxy.
	 */
	private static void throwDeadFeatureException() {
		// Private, so it is only reachable from kernel proxy code.
		throw new DeadFeatureException();
	}

}
