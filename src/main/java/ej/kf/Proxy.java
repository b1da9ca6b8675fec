package ej.kf;

/**
 * A proxy stands in a module for an object of another module.
 * @param <T> the type of the object
 */
public class Proxy<T> {

	/**
	 * The object this proxy stands for, or <code>null</code> once it is gone.
	 */
	public T ref;

}
