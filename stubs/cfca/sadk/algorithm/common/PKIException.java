/*
 * Stand-in for the outside crypto library (stubs/, see README).
 */
package cfca.sadk.algorithm.common;

public class PKIException extends Exception {

	private static final long serialVersionUID = 1L;

	public PKIException(String message) {
		super(message);
	}

	public PKIException(String message, Throwable cause) {
		super(message, cause);
	}
}
