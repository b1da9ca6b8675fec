package ej.kf;

/**
 * An IncompatibleFeatureException is thrown when a feature image is recognized but is not
 * compatible with the kernel.
 */
public class IncompatibleFeatureException extends Exception {

}
