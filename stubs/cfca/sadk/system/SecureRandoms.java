/*
 * Stand-in for the outside crypto library (stubs/, see README): hands on to the JDK.
 */
package cfca.sadk.system;

import java.security.SecureRandom;

public final class SecureRandoms {

	private static final SecureRandoms INSTANCE = new SecureRandoms();

	private final SecureRandom random = new SecureRandom();

	private SecureRandoms() {
	}

	public static SecureRandoms getInstance() {
		return INSTANCE;
	}

	public byte[] genBytes(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}
}
