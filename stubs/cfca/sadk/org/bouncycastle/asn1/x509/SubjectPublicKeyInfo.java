/*
 * Stand-in for the outside crypto library's bundled copy of Bouncy Castle (stubs/, see README):
 * Bouncy Castle's own SubjectPublicKeyInfo.
 */
package cfca.sadk.org.bouncycastle.asn1.x509;

import org.bouncycastle.asn1.ASN1Sequence;

public class SubjectPublicKeyInfo extends org.bouncycastle.asn1.x509.SubjectPublicKeyInfo {

	private SubjectPublicKeyInfo(ASN1Sequence sequence) {
		super(sequence);
	}

	/** Reads the DER encoding (such as PublicKey.getEncoded()) or an ASN.1 sequence. */
	public static SubjectPublicKeyInfo getInstance(Object obj) {
		return new SubjectPublicKeyInfo(ASN1Sequence.getInstance(obj));
	}
}
