/*
 * Tests SIPDecryptor by round trip: Example.control plays the browser control, encrypting a text
 * against a server random from generateServerRandom, and decrypt must return that text. configure
 * builds one SM2 decryptor from a key file path and one RSA decryptor from PFX bytes, together
 * with their certificates' public keys, and the tests share these. Other tests check that config
 * and decrypt refuse bad keys, files, passwords and malformed input with ConfigurationException or
 * DecryptionException.
 */
package cfca.sadk.control.sip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cfca.sadk.control.sip.api.SIPConfigurator;
import cfca.sadk.control.sip.api.SIPDecryptionBuilder;
import cfca.sadk.control.sip.api.SIPDecryptor;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;
import cfca.sadk.util.CertUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class SIPDecryptorTest {

	static final String SM2_FILE = "src/test/resources/sm2.pem";

	static final String RSA_FILE = "src/test/resources/rsa.p12";

	static final String PASSWORD = "123456";

	/**
	 * The texts cover plain ASCII, spaces and non-ASCII characters, so the UTF-8 conversion on
	 * both sides is exercised.
	 */
	static final String[] TEXTS = { "123456", "P@ssw0rd with spaces", "密码 Pässwörd" };

	/**
	 * Only configure sets these; a test that changes the return type builds its own decryptor, so
	 * the shared ones keep returning text.
	 */
	static SIPDecryptor sm2;

	static PublicKey sm2PublicKey;

	static SIPDecryptor rsa;

	static PublicKey rsaPublicKey;

	@BeforeAll
	static void configure() throws Exception {
		sm2 = SIPDecryptionBuilder.sm2().config(SM2_FILE, PASSWORD);
		// The public key comes from the same file as the decryptor's private key, so the client
		// random is encrypted for that key.
		sm2PublicKey = CertUtil.getCertFromSM2(Files.readAllBytes(Paths.get(SM2_FILE))).getPublicKey();
		byte[] pfx = Files.readAllBytes(Paths.get(RSA_FILE));
		rsa = SIPDecryptionBuilder.rsa().config(pfx, PASSWORD);
		rsaPublicKey = CertUtil.getCertFromPFX(pfx, PASSWORD).getPublicKey();
	}

	/**
	 * The same server random must reach both control and decrypt, because the symmetric key and IV
	 * are cut from it and the client random.
	 */
	static String roundTrip(SIPDecryptor decryptor, boolean useSM2, PublicKey publicKey, String text) throws Exception {
		String serverRandom = decryptor.generateServerRandom();
		String[] sent = Example.control(useSM2, publicKey, serverRandom, text);
		return decryptor.decrypt(serverRandom, sent[0], sent[1]);
	}

	@Test
	void sm2FromKeyFilePathDecryptsTexts() throws Exception {
		for (String text : TEXTS) {
			assertEquals(text, roundTrip(sm2, true, sm2PublicKey, text));
		}
	}

	@Test
	void rsaFromPfxDataDecryptsTexts() throws Exception {
		for (String text : TEXTS) {
			assertEquals(text, roundTrip(rsa, false, rsaPublicKey, text));
		}
	}

	@Test
	void base64ReturnTypeGivesPlaintextBytesInBase64() throws Exception {
		SIPDecryptor decryptor = SIPDecryptionBuilder.sm2().config(SM2_FILE, PASSWORD);
		// setDecryptReturnType returns the decryptor itself, so calls can be chained; with true
		// the result is the Base64 of the plaintext's UTF-8 bytes.
		assertSame(decryptor, decryptor.setDecryptReturnType(true));
		String text = TEXTS[2];
		assertEquals(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)), roundTrip(decryptor, true, sm2PublicKey, text));
	}

	@Test
	void keyPairMustBelongTogether() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
		generator.initialize(new ECGenParameterSpec("sm2p256v1"));
		KeyPair pair = generator.generateKeyPair();
		// The EC key is wrapped in GMTPublicKey because config refuses a bare EC public key, as
		// the last assertion shows.
		PublicKey publicKey = new GMTPublicKey((ECPublicKey) pair.getPublic());
		SIPConfigurator configurator = SIPDecryptionBuilder.sm2();

		assertEquals(TEXTS[2], roundTrip(configurator.config(pair.getPrivate(), publicKey), true, publicKey, TEXTS[2]));
		// A public key from a second pair does not match the first private key, so config must
		// refuse the pair.
		PublicKey otherKey = new GMTPublicKey((ECPublicKey) generator.generateKeyPair().getPublic());
		assertThrows(ConfigurationException.class, () -> configurator.config(pair.getPrivate(), otherKey));
		// An SM2 public key that is not a GMTKey is refused too.
		assertThrows(ConfigurationException.class, () -> configurator.config(pair.getPrivate(), pair.getPublic()));
	}

	@Test
	void configRefusesBadKeyFiles() throws Exception {
		SIPConfigurator configurator = SIPDecryptionBuilder.sm2();
		byte[] data = Files.readAllBytes(Paths.get(SM2_FILE));
		// Refused inputs are a null path, a missing file, a directory, empty data, a null
		// password, a wrong password, and a wrong PFX password for RSA.
		assertRefused(ConfigurationException.class,
				() -> configurator.config((String) null, PASSWORD),
				() -> configurator.config("src/test/resources/missing.pem", PASSWORD),
				() -> configurator.config("src/test/resources", PASSWORD),
				() -> configurator.config(new byte[0], PASSWORD),
				() -> configurator.config(data, null),
				() -> configurator.config(data, "wrong"),
				() -> SIPDecryptionBuilder.rsa().config(RSA_FILE, "wrong"));
	}

	@Test
	void decryptRefusesMalformedInput() throws Exception {
		String serverRandom = sm2.generateServerRandom();
		// The 16-byte text, padded with PKCS7, encrypts under SM4 to 32 bytes, so copying 16 bytes
		// leaves only the first block and the padding check fails.
		String[] sent = Example.control(true, sm2PublicKey, serverRandom, "0123456789abcdef");
		String[] rsaSent = Example.control(false, rsaPublicKey, serverRandom, "0123456789abcdef");
		byte[] data = Base64.getDecoder().decode(sent[1]);
		// A 24-character server random with four characters cut has 20; twenty-four 'A's decode to
		// 18 bytes, more than 16.
		assertRefused(DecryptionException.class,
				() -> sm2.decrypt(null, sent[0], sent[1]),
				() -> sm2.decrypt(serverRandom, null, sent[1]),
				() -> sm2.decrypt(serverRandom, sent[0], null),
				// server random: not 24 characters, not Base64, more than 16 bytes
				() -> sm2.decrypt(serverRandom.substring(4), sent[0], sent[1]),
				() -> sm2.decrypt("!!!!!!!!!!!!!!!!!!!!!!!!", sent[0], sent[1]),
				() -> sm2.decrypt("AAAAAAAAAAAAAAAAAAAAAAAA", sent[0], sent[1]),
				// encrypted client random: wrong length for SM2 and for RSA, or not for this key
				() -> sm2.decrypt(serverRandom, base64(new byte[100]), sent[1]),
				() -> rsa.decrypt(serverRandom, base64(new byte[255]), rsaSent[1]),
				() -> rsa.decrypt(serverRandom, base64(new byte[256]), rsaSent[1]),
				// data: shorter than a block, not whole blocks, and its last block cut so the padding fails
				() -> sm2.decrypt(serverRandom, sent[0], base64(new byte[8])),
				() -> sm2.decrypt(serverRandom, sent[0], base64(new byte[24])),
				() -> sm2.decrypt(serverRandom, sent[0], base64(Arrays.copyOf(data, 16))));
	}

	@Test
	void serverRandomIsSixteenBytesInBase64() throws Exception {
		String serverRandom = rsa.generateServerRandom();
		// 16 bytes make five full 3-byte groups plus one byte, giving 6 groups of 4 characters:
		// 24, with "==" at the end.
		assertEquals(24, serverRandom.length());
		assertEquals(16, Base64.getDecoder().decode(serverRandom).length);
		String[] sent = Example.control(false, rsaPublicKey, serverRandom, TEXTS[0]);
		assertEquals(TEXTS[0], rsa.decrypt(serverRandom, sent[0], sent[1]));
	}

	static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Each call is checked on its own, so the test fails if any single one of them does not throw
	 * the given type.
	 */
	static void assertRefused(Class<? extends Exception> type, Executable... calls) {
		for (Executable call : calls) {
			assertThrows(type, call);
		}
	}
}
