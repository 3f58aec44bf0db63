package cfca.sadk.control.sip;

/**
 * Thrown when decrypt() refuses its input or cannot recover the client random or the data.
 */
public class DecryptionException extends Exception {

	private static final long serialVersionUID = 1L;

	public DecryptionException(String message) {
		super(message);
	}

	public DecryptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
