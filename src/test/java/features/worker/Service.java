package features.worker;

/**
 * A shared interface of the Worker feature.
 */
public interface Service {
}
