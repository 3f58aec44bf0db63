/*
 * Asymmetric algorithms that a configurator and a decryptor can be built for.
 */
package cfca.sadk.control.sip.impl;

public enum AsymmetricAlgorithm {

	RSA,

	SM2;
}
