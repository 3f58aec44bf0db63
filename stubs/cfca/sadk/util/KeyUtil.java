/*
 * Stand-in for the outside crypto library (stubs/, see README): reads PKCS#12 files with the
 * JDK and SM2 key files with Bouncy Castle.
 */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.PKIException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.util.Collections;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * A PFX is a PKCS#12 file; its key entry is the one that is read. An SM2 key file is PEM text
 * holding the password-encrypted PKCS#8 SM2 private key ("ENCRYPTED PRIVATE KEY") and its X.509
 * certificate ("CERTIFICATE").
 */
public final class KeyUtil {

	static final Provider PROVIDER = new BouncyCastleProvider();

	private KeyUtil() {
	}

	public static PrivateKey getPrivateKeyFromPFX(byte[] pfxData, String password) throws PKIException {
		try {
			KeyStore pfx = loadPFX(pfxData, password);
			return (PrivateKey) pfx.getKey(keyAlias(pfx), password.toCharArray());
		} catch (Exception e) {
			throw new PKIException("KeyUtil#getPrivateKeyFromPFX failed", e);
		}
	}

	public static PrivateKey getPrivateKeyFromSM2(byte[] sm2Data, String password) throws PKIException {
		try {
			PKCS8EncryptedPrivateKeyInfo encrypted = readPEM(sm2Data, PKCS8EncryptedPrivateKeyInfo.class);
			return new JcaPEMKeyConverter().setProvider(PROVIDER).getPrivateKey(encrypted.decryptPrivateKeyInfo(
					new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(PROVIDER).build(password.toCharArray())));
		} catch (Exception e) {
			throw new PKIException("KeyUtil#getPrivateKeyFromSM2 failed", e);
		}
	}

	static KeyStore loadPFX(byte[] pfxData, String password) throws Exception {
		KeyStore pfx = KeyStore.getInstance("PKCS12");
		pfx.load(new ByteArrayInputStream(pfxData), password.toCharArray());
		return pfx;
	}

	static String keyAlias(KeyStore pfx) throws Exception {
		for (String alias : Collections.list(pfx.aliases())) {
			if (pfx.isKeyEntry(alias)) {
				return alias;
			}
		}
		throw new PKIException("no key entry in the PFX");
	}

	/** The first PEM object of the given type in an SM2 key file. */
	static <T> T readPEM(byte[] sm2Data, Class<T> type) throws IOException {
		try (PEMParser parser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(sm2Data), StandardCharsets.US_ASCII))) {
			for (Object object = parser.readObject(); object != null; object = parser.readObject()) {
				if (type.isInstance(object)) {
					return type.cast(object);
				}
			}
		}
		throw new IOException("no " + type.getSimpleName() + " in the SM2 key file");
	}
}
