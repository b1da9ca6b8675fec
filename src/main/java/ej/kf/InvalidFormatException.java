package ej.kf;

/**
 * the InvalidFormatException is thrown when a feature file has an invalid format;
 */
public class InvalidFormatException extends Exception {

	/**
	 * The exception code for no eligible loader.
	 */
	public static final int NO_ELIGIBLE_LOADER=1;
	
	/**
	 * The exception code when a loader throws an invalid format exception.
	 */
	public static final int LOADER_FORMAT_ERROR=2;
	
	/**
	 * The first exception code of format errors.
	 */
	public static final int FIRST_SPECIFIC_ERROR=50;
	
	/**
	 * The kind of exception.
	 */
	private final int kind;

	/**
	 * Create an unspecified format exception of code 0.
	 */
	public InvalidFormatException() {
		// Code 0 is outside the named codes 1, 2 and 50 upward.
		this.kind = 0;
	}

	/**
	 * Create a format exception of specified code.
	 * @param kind the failure code.
	 */
	public InvalidFormatException(int kind) {
		// With a null message, getMessage gives only code=kind.
		this(kind, null);
	}

	/**
	 * Create a format exception of specified code and message.
	 * @param kind the failure code.
	 * @param message the failure message.
	 */
	public InvalidFormatException(int kind, String message) {
		super(message);
		this.kind = kind;
	}
	
	@Override
    public String getMessage() {
    	String message = super.getMessage();
    	// e.g. kind 51 with message "x" gives code=51:x, and with no message gives code=51.
    	return "code=" + this.kind + ((message==null) ? "" : (":" + message));
    }


}
