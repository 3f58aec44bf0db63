/*
 * Holds a key identifier and the key's modulus size in bits and in whole bytes; for example, 2048
 * bits gives 256 bytes and 257 bits gives 33.
 */
package cfca.sadk.control.sip.impl;

final class AsymmetricKey {

	final int moduleBitLength;

	final int moduleLength;

	final String asymmetricKeyIdent;

	AsymmetricKey(String asymmetricKeyIdent, int moduleBitLength) {
		super();
		this.asymmetricKeyIdent = asymmetricKeyIdent;
		this.moduleBitLength = moduleBitLength;
		// 向上取整
		this.moduleLength = (7 + moduleBitLength) / 8;
	}

}
