/*
 * Stand-in for the outside crypto library (stubs/, see README). Its one device is the software
 * library, whose sessions hand on to Bouncy Castle.
 */
package cfca.sadk.lib.crypto;

import cfca.sadk.algorithm.common.PKIException;

public final class JCrypto {

	/** The software library. */
	public static final String JSOFT_LIB = "JSOFT_LIB";

	private static final JCrypto INSTANCE = new JCrypto();

	private volatile boolean softLibInitialized;

	private JCrypto() {
	}

	public static JCrypto getInstance() {
		return INSTANCE;
	}

	/** The software library takes no parameter; initializing it again does no harm. */
	public void initialize(String deviceName, Object param) throws PKIException {
		if (!JSOFT_LIB.equals(deviceName)) {
			throw new PKIException("JCrypto#initialize unknown device: " + deviceName);
		}
		softLibInitialized = true;
	}

	public Session openSession(String deviceName) throws PKIException {
		if (!JSOFT_LIB.equals(deviceName) || !softLibInitialized) {
			throw new PKIException("JCrypto#openSession device not initialized: " + deviceName);
		}
		return new Session();
	}
}
