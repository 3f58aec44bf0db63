/*
 * Stand-in for the outside crypto library (stubs/, see README): hands on to Bouncy Castle.
 */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;

import java.security.MessageDigest;

public final class HashUtil {

	private HashUtil() {
	}

	/**
	 * The digest that the mechanism names, such as "SHA-1", over the data. Its one caller passes
	 * false for the flag; this stand-in computes the digest in this process whatever the session
	 * and the flag.
	 */
	public static byte[] RSAHashData(byte[] data, Mechanism digest, Session session, boolean flag) throws PKIException {
		try {
			return MessageDigest.getInstance(digest.getType(), KeyUtil.PROVIDER).digest(data);
		} catch (Exception e) {
			throw new PKIException("HashUtil#RSAHashData failed: " + digest.getType(), e);
		}
	}
}
