package api;

/**
 * A shared interface of the kernel's API.
 */
public interface Greeter {
}
