package cfca.sadk.control.sip;

/**
 * Thrown when a decryptor cannot be set up: unreadable key files, wrong passwords, keys that do
 * not belong together. It is a DecryptionException because a failing private-key operation
 * inside decrypt() is reported with it too.
 */
public class ConfigurationException extends DecryptionException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
