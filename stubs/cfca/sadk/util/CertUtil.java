/*
 * Stand-in for the outside crypto library (stubs/, see README): reads the certificates of the
 * files that KeyUtil reads.
 */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

public final class CertUtil {

	private CertUtil() {
	}

	/** The certificate of the PFX's key entry. */
	public static X509Certificate getCertFromPFX(byte[] pfxData, String password) throws PKIException {
		try {
			KeyStore pfx = KeyUtil.loadPFX(pfxData, password);
			return (X509Certificate) pfx.getCertificate(KeyUtil.keyAlias(pfx));
		} catch (Exception e) {
			throw new PKIException("CertUtil#getCertFromPFX failed", e);
		}
	}

	/** The certificate of an SM2 key file; it is not encrypted, so no password is needed. */
	public static SM2Certificate getCertFromSM2(byte[] sm2Data) throws PKIException {
		try {
			X509CertificateHolder holder = KeyUtil.readPEM(sm2Data, X509CertificateHolder.class);
			return new SM2Certificate(new JcaX509CertificateConverter().setProvider(KeyUtil.PROVIDER).getCertificate(holder));
		} catch (Exception e) {
			throw new PKIException("CertUtil#getCertFromSM2 failed", e);
		}
	}

	/** An SM2 certificate, whose public key is a GMTPublicKey. */
	public static final class SM2Certificate {

		private final X509Certificate certificate;

		SM2Certificate(X509Certificate certificate) {
			this.certificate = certificate;
		}

		public GMTPublicKey getPublicKey() {
			return new GMTPublicKey((ECPublicKey) certificate.getPublicKey());
		}
	}
}
