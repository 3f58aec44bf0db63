package cfca.sadk.control.sip;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.control.sip.api.SIPDecryptionBuilder;
import cfca.sadk.control.sip.api.SIPDecryptor;
import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.util.Strings;
import cfca.sadk.system.FileHelper;
import cfca.sadk.system.SecureRandoms;
import cfca.sadk.util.Base64;
import cfca.sadk.util.CertUtil;

import java.security.PublicKey;

import javax.crypto.spec.SecretKeySpec;

/**
 * The library's example: plays the calling server and the browser control on the given texts
 * and prints each text as decrypt() gives it back.
 *
 * Usage: Example &lt;sm2|rsa&gt; &lt;key file&gt; &lt;password&gt; &lt;text&gt;...
 */
public final class Example {

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: Example <sm2|rsa> <key file> <password> <text>...");
			System.exit(2);
		}
		boolean sm2 = "sm2".equals(args[0]);
		// The server's part.
		SIPDecryptor decryptor = (sm2 ? SIPDecryptionBuilder.sm2() : SIPDecryptionBuilder.rsa()).config(args[1], args[2]);
		byte[] keyFile = FileHelper.read(args[1]);
		PublicKey publicKey = sm2 ? CertUtil.getCertFromSM2(keyFile).getPublicKey() : CertUtil.getCertFromPFX(keyFile, args[2]).getPublicKey();
		for (int i = 3; i < args.length; i++) {
			String serverRandom = decryptor.generateServerRandom();
			String[] sent = control(sm2, publicKey, serverRandom, args[i]);
			System.out.println(decryptor.decrypt(serverRandom, sent[0], sent[1]));
		}
	}

	/**
	 * The browser control's part: a fresh client random encrypted with the certificate's public
	 * key, and the text encrypted with the key and IV cut from both randoms; both in Base64.
	 */
	public static String[] control(boolean sm2, PublicKey publicKey, String base64ServerRandom, String text) throws Exception {
		JCrypto.getInstance().initialize(JCrypto.JSOFT_LIB, null);
		Session session = JCrypto.getInstance().openSession(JCrypto.JSOFT_LIB);
		byte[] serverRandom = Base64.decode(base64ServerRandom);
		byte[] clientRandom = SecureRandoms.getInstance().genBytes(16);
		byte[] encryptedRc = session.encrypt(new Mechanism(sm2 ? "SM2" : "RSA/ECB/PKCS1PADDING"), publicKey, clientRandom);

		// SM4: key = server[0..8] client[0..8], IV = server[8..16] client[8..16].
		// 3DES: key = server[0..12] client[0..12], IV = server[12..16] client[12..16].
		int keyHalf = sm2 ? 8 : 12;
		int ivHalf = 16 - keyHalf;
		byte[] key = new byte[2 * keyHalf];
		System.arraycopy(serverRandom, 0, key, 0, keyHalf);
		System.arraycopy(clientRandom, 0, key, keyHalf, keyHalf);
		byte[] iv = new byte[2 * ivHalf];
		System.arraycopy(serverRandom, keyHalf, iv, 0, ivHalf);
		System.arraycopy(clientRandom, keyHalf, iv, ivHalf, ivHalf);

		Mechanism mechanism = new Mechanism(sm2 ? "SM4/CBC/PKCS7Padding" : "DESede/CBC/PKCS7Padding", iv);
		byte[] encryptedData = session.encrypt(mechanism, new SecretKeySpec(key, sm2 ? "SM4" : "DESede"), Strings.toUTF8ByteArray(text));
		return new String[] { Base64.toBase64String(encryptedRc), Base64.toBase64String(encryptedData) };
	}
}
