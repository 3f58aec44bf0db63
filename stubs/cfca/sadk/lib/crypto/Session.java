/*
 * Stand-in for the outside crypto library (stubs/, see README): hands on to Bouncy Castle.
 */
package cfca.sadk.lib.crypto;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;

import java.security.Key;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * "SM2" is SM2 public-key encryption with SM3, its ciphertext laid out C1C3C2 with C1 as the
 * uncompressed point. Any other mechanism is a JCE transformation of Bouncy Castle's provider,
 * initialized with the mechanism's IV where it has one.
 */
public final class Session {

	private static final String SM2 = "SM2";

	private static final Provider PROVIDER = new BouncyCastleProvider();

	private final SecureRandom random = new SecureRandom();

	Session() {
	}

	public byte[] encrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException {
		return crypt(true, mechanism, key, data);
	}

	public byte[] decrypt(Mechanism mechanism, Key key, byte[] data) throws PKIException {
		return crypt(false, mechanism, key, data);
	}

	private byte[] crypt(boolean forEncryption, Mechanism mechanism, Key key, byte[] data) throws PKIException {
		try {
			if (SM2.equals(mechanism.getType())) {
				SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
				if (forEncryption) {
					engine.init(true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter((PublicKey) key), random));
				} else {
					engine.init(false, ECUtil.generatePrivateKeyParameter((PrivateKey) key));
				}
				return engine.processBlock(data, 0, data.length);
			}
			Cipher cipher = Cipher.getInstance(mechanism.getType(), PROVIDER);
			int mode = forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
			byte[] iv = mechanism.getIV();
			if (iv == null) {
				cipher.init(mode, key, random);
			} else {
				cipher.init(mode, key, new IvParameterSpec(iv), random);
			}
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new PKIException("Session#" + (forEncryption ? "encrypt" : "decrypt") + " failed: " + mechanism.getType(), e);
		}
	}
}
