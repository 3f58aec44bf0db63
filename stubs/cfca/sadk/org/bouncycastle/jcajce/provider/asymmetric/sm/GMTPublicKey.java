/*
 * Stand-in for the outside crypto library's bundled copy of Bouncy Castle (stubs/, see README):
 * an SM2 public key, made from any EC public key on the SM2 curve (sm2p256v1).
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.Strings;

public final class GMTPublicKey implements GMTKey, ECPublicKey {

	private static final long serialVersionUID = 1L;

	/** The default user ID of GB/T 32918.2. */
	private static final byte[] DEFAULT_ID = Strings.toUTF8ByteArray("1234567812345678");

	private static final int FIELD_LENGTH = 32;

	private final ECPublicKey key;

	public GMTPublicKey(ECPublicKey sm2PublicKey) {
		this.key = sm2PublicKey;
	}

	/** The affine X of the public point, 32 bytes. */
	public byte[] getPubX() {
		return BigIntegers.asUnsignedByteArray(FIELD_LENGTH, key.getW().getAffineX());
	}

	/** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) with the default ID, as GB/T 32918.2 defines it. */
	public byte[] getDefaultZ() {
		SM3Digest sm3 = new SM3Digest();
		int entl = DEFAULT_ID.length * 8;
		sm3.update((byte) (entl >> 8));
		sm3.update((byte) entl);
		sm3.update(DEFAULT_ID, 0, DEFAULT_ID.length);
		ECParameterSpec params = key.getParams();
		ECPoint g = params.getGenerator();
		ECPoint w = key.getW();
		for (BigInteger value : new BigInteger[] { params.getCurve().getA(), params.getCurve().getB(), g.getAffineX(), g.getAffineY(), w.getAffineX(), w.getAffineY() }) {
			sm3.update(BigIntegers.asUnsignedByteArray(FIELD_LENGTH, value), 0, FIELD_LENGTH);
		}
		byte[] z = new byte[sm3.getDigestSize()];
		sm3.doFinal(z, 0);
		return z;
	}

	@Override
	public ECPoint getW() {
		return key.getW();
	}

	@Override
	public ECParameterSpec getParams() {
		return key.getParams();
	}

	@Override
	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	@Override
	public String getFormat() {
		return key.getFormat();
	}

	/** The X.509 SubjectPublicKeyInfo. */
	@Override
	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
