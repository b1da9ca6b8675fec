package ej.kf;

/**
 * Converts objects of the kernel of one type into objects of a feature.
 * @param <T> the type of the converted objects
 * @see Kernel#addConverter(Converter)
 */
public interface Converter<T> {

	/**
	 * Converts the specified object for the specified feature.
	 * @param source the object of the kernel
	 * @param targetOwner the feature that shall own the result
	 * @return an object owned by <code>targetOwner</code>
	 */
	T convert(T source, Feature targetOwner);

	/**
	 * Gets the type this converter converts.
	 * @return the type of the converted objects
	 */
	Class<T> getType();

}
