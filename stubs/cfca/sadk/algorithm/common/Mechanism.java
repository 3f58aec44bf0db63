/*
 * Stand-in for the outside crypto library (stubs/, see README).
 */
package cfca.sadk.algorithm.common;

/**
 * Names an algorithm as Session and HashUtil take it: "SM2", a JCE transformation such as
 * "SM4/CBC/PKCS7Padding", or a digest such as "SHA-1"; with the IV for the CBC ciphers.
 */
public final class Mechanism {

	private final String type;

	private final byte[] iv;

	public Mechanism(String type) {
		this(type, null);
	}

	public Mechanism(String type, byte[] iv) {
		this.type = type;
		this.iv = iv;
	}

	public String getType() {
		return type;
	}

	/** The IV, or null where the mechanism takes none. */
	public byte[] getIV() {
		return iv;
	}
}
