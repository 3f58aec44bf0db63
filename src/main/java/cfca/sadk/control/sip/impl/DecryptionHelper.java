/*
 * Lazily creates the one crypto session that all decryptors share; on first use it initializes the
 * crypto library under a fixed device name and opens a session on it. Double-checked locking on a
 * volatile field keeps the setup to one thread at a time and lets later calls skip the lock.
 */
package cfca.sadk.control.sip.impl;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.control.sip.ConfigurationException;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;

final class DecryptionHelper {

	private static final Logger LOG = LoggerFactory.getLogger(DecryptionHelper.class);

	private static final String DEVICE_NAME = "JSOFT_LIB";

	private static volatile Session session;

	private DecryptionHelper() {
	}

	static Session session() throws ConfigurationException {
		if (session == null) {
			synchronized (DecryptionHelper.class) {
				if (session == null) {
					Session singleton = null;
					try {
						JCrypto.getInstance().initialize(DEVICE_NAME, null);
						singleton = JCrypto.getInstance().openSession(DEVICE_NAME);
					} catch (Exception e) {
						LOG.error("DecryptionSession build Failure", e);
						throw new ConfigurationException("DecryptionSession build Failure", e);
					} catch (Throwable e) {
						throw new ConfigurationException("DecryptionSession build Failure", e);
					} finally {
						// On failure singleton is still null, so the field stays null and the next
						// call tries the setup again.
						session = singleton;
					}

				}
			}
		}
		return session;
	}

}
