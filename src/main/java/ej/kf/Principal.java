package ej.kf;

/**
 * The provider of a module, described by the fields of its certificate.
 */
public interface Principal {

	/**
	 * Gets the value of the specified field.
	 * @param field the index of the field (0 is the CN)
	 * @return the value of the field
	 */
	String getValue(int field);

}
