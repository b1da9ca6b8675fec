package ej.kf;

/**
 * An UnknownFeatureException is thrown when a feature is not installed.
 */
public class UnknownFeatureException extends Exception {

}
