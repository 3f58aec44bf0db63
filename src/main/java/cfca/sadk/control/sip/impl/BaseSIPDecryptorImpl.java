/*
 * Decrypts a hybrid-encrypted message: the caller supplies a server random, a client random
 * encrypted under this key pair's public key, and data encrypted with a symmetric cipher. decrypt
 * decodes and length-checks the three Base64 inputs. It then recovers the 16-byte client random
 * with the private key through the shared crypto session and hands both randoms and the ciphertext
 * to a subclass for the symmetric step. Subclasses supply the block length, the length checks for
 * the encrypted random and the key identifier. build picks the subclass for the algorithm and
 * proves the key pair with a round trip before returning the decryptor.
 */
package cfca.sadk.control.sip.impl;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.control.sip.ConfigurationException;
import cfca.sadk.control.sip.DecryptionException;
import cfca.sadk.control.sip.api.SIPDecryptor;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import cfca.sadk.org.bouncycastle.util.Strings;
import cfca.sadk.org.bouncycastle.util.encoders.Hex;
import cfca.sadk.system.SecureRandoms;
import cfca.sadk.util.Base64;
import cfca.sadk.util.HashUtil;

import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

abstract class BaseSIPDecryptorImpl implements SIPDecryptor {

	private static final Logger LOG = LoggerFactory.getLogger(BaseSIPDecryptorImpl.class);

	/**
	 * Used to turn the plaintext into a String when Base64 output is off.
	 */
	private static final String CHARSET = "UTF8";

	/**
	 * 16 bytes encode to 24 Base64 characters; both decodeBase64ServerRandom and
	 * generateServerRandom use this constant, so the randoms that are generated and the randoms
	 * that are accepted stay in step.
	 */
	private static final int SERVER_RANDOM_LENGTH = 16;

	/**
	 * Required length of the plaintext recovered from the encrypted client random; any other
	 * length is rejected after the asymmetric decryption.
	 */
	private static final int CLIENT_RANDOM_LENGTH = 16;

	final PrivateKey privateKey;

	final PublicKey publicKey;

	/**
	 * Process-wide session obtained from DecryptionHelper; every instance's encrypt, decrypt and
	 * hash calls go through this same object.
	 */
	final Session session;

	/**
	 * Asymmetric mechanism chosen in build, used both for the key-pair check and for recovering
	 * the client random.
	 */
	final Mechanism mechanism;

	/**
	 * Key size data and identifier supplied by the subclass; this class reads only the identifier,
	 * for failure logs.
	 */
	final AsymmetricKey asymmetricKey;

	/**
	 * false (the default) makes decrypt return the plaintext decoded as UTF-8, true makes it
	 * return the plaintext's Base64 encoding.
	 */
	private boolean useBase64String = false;

	/**
	 * Rejects null keys before touching the shared session. buildAsymmetricKey is called last and
	 * from inside this constructor, so a subclass implementation runs before the subclass's own
	 * constructor body; it can rely only on its argument and on the fields set above it.
	 */
	BaseSIPDecryptorImpl(PrivateKey privateKey, PublicKey publicKey, Mechanism mechanism) throws ConfigurationException {
		super();
		if (privateKey == null) {
			LOG.error("SIPDecryptorImpl@param privateKey  = null");
			throw new ConfigurationException("SIPDecryptorImpl@param privateKey  = null");
		}
		if (publicKey == null) {
			LOG.error("SIPDecryptorImpl@param publicKey  = null");
			throw new ConfigurationException("SIPDecryptorImpl@param publicKey  = null");
		}
		this.session = DecryptionHelper.session();
		this.mechanism = mechanism;
		this.privateKey = privateKey;
		this.publicKey = publicKey;
		this.asymmetricKey = buildAsymmetricKey(publicKey);

	}

	/**
	 * Symmetric block size in bytes; decodeBase64EncryptedData requires the ciphertext to be a
	 * non-zero whole multiple of it.
	 */
	abstract int symmetricBlockLength();

	/**
	 * Symmetric step fed with the two 16-byte randoms and the block-aligned ciphertext; a
	 * DecryptionException thrown here is logged with all inputs by decrypt and rethrown.
	 */
	abstract byte[] symmetricDecryptedData(byte[] serverRandom, byte[] clientRandom, byte[] encryptedData) throws DecryptionException;

	/**
	 * Called once from the constructor; a ConfigurationException aborts construction of the
	 * decryptor.
	 */
	abstract AsymmetricKey buildAsymmetricKey(PublicKey publicKey) throws ConfigurationException;

	/**
	 * Must throw DecryptionException when the Base64 text of the encrypted client random has a
	 * length the key cannot produce; it runs before decoding.
	 */
	abstract String checkEncryptedRcBase64Length(String base64EncryptedRc) throws DecryptionException;

	/**
	 * Checks the decoded bytes against the key's ciphertext size; the array it returns is what
	 * gets asymmetrically decrypted.
	 */
	abstract byte[] checkEncryptedRcBinaryLength(byte[] encryptedRc, String base64EncryptedRc) throws DecryptionException;

	/**
	 * All three inputs are decoded and validated before the private key is used, so a malformed
	 * request fails without any crypto work. Example with a 16-byte block: a 24-character server
	 * random, an encrypted random the subclass accepts and 32 bytes of ciphertext pass decoding.
	 * The recovered 16-byte client random and the server random then go to symmetricDecryptedData.
	 */
	public final String decrypt(String base64ServerRandom, String base64EncryptedRc, String base64EncryptedData) throws DecryptionException {
		if (LOG.isInfoEnabled()) {
			LOG.info("SIPDecryptorImpl#decrypt: base64ServerRandom={},base64EncryptedRc={} ,base64EncryptedData={} running ", base64ServerRandom, base64EncryptedRc, base64EncryptedData);
		}
		try {
			long startTime = System.currentTimeMillis();
			byte[] serverRandom = decodeBase64ServerRandom(base64ServerRandom);
			byte[] encryptedRc = decodeBase64EncryptedRc(base64EncryptedRc);
			byte[] encryptedData = decodeBase64EncryptedData(base64EncryptedData);
			// Fetched only so that the failure logs below can name the key in use.
			String keyIdent = asymmetricKeyIdent();
			// 以上为解码.
			// 以下为解密
			byte[] clientRandom = null, decryptData;
			// Failures here mean the session rejected the ciphertext or the recovered plaintext
			// was not 16 bytes; they are logged with the key identifier and rethrown.
			try {
				clientRandom = asymmetricDecryptClientRandom(encryptedRc);
			} catch (DecryptionException e) {
				LOG.error("SIPDecryptorImpl#asymmetricDecryptClientRandom failed: base64ServerRandom={},base64EncryptedRc={} ,base64EncryptedData={} ,keyIdent={} ", 
						base64ServerRandom, base64EncryptedRc, base64EncryptedData, keyIdent, e);
				throw e;
			}
			try {
				decryptData = symmetricDecryptedData(serverRandom, clientRandom, encryptedData);
			} catch (DecryptionException e) {
				LOG.error("SIPDecryptorImpl#symmetricDecryptedData failed: base64ServerRandom={},base64EncryptedRc={} ,base64EncryptedData={} ,keyIdent={} ", 
						base64ServerRandom, base64EncryptedRc, base64EncryptedData, keyIdent, e);
				throw e;
			}
			String returnString = null;
			// Base64 output keeps binary plaintext intact, whereas the String constructor below
			// replaces byte sequences that are not valid UTF-8 instead of rejecting them.
			if (useBase64String) {
				// 返回数据需要是Base64格式字符串
				returnString = decryptData == null ? null : Strings.fromUTF8ByteArray(Base64.encode(decryptData));
			} else {
				// 返回数据需要是明文字符串
				try {
					returnString = new String(decryptData, CHARSET);
				} catch (UnsupportedEncodingException e) {
					LOG.error("SIPDecryptorImpl#decryptData toUTF8String Failed 0x{}", Hex.toHexString(decryptData), e);
					throw new DecryptionException("SIPDecryptorImp#decryptData toUTF8String Failed", e);
				}
			}
			// 至此解密解码已经完成, 获得耗时
			long costTime = System.currentTimeMillis() - startTime;
			LOG.info("SIPDecryptorImpl#decrypt: Finished, costTime={}ms", costTime);
			return returnString;
		} catch (DecryptionException e) {
			LOG.error("SIPDecryptorImpl#decrypt failed: base64ServerRandom={},base64EncryptedRc={} ,base64EncryptedData={} ", base64ServerRandom, base64EncryptedRc, base64EncryptedData, e);
			throw e;
		}
	}

	/**
	 * Proves that the two keys belong together: it encrypts a fixed test string with the public
	 * key and decrypts it with the private key, and only an exact byte match passes. Every failure
	 * becomes a ConfigurationException, so a mismatched pair is refused before any decryptor is
	 * handed out.
	 */
	private final BaseSIPDecryptorImpl validate(PrivateKey privateKey, PublicKey publicKey) throws ConfigurationException {

		byte[] sourceData = Strings.toUTF8ByteArray("TESTING");
		byte[] encryptData;
		try {
			encryptData = session.encrypt(mechanism, publicKey, sourceData);
		} catch (PKIException e) {
			LOG.error("SIPDecryptorImpl#validate(privateKey, publicKey) encrypt-testing failed ", e);
			throw new ConfigurationException("SIPDecryptorImpl#validate(privateKey, publicKey)  encrypt-testing failed", e);
		}

		byte[] decryptData;
		try {
			decryptData = session.decrypt(mechanism, privateKey, encryptData);
		} catch (PKIException e) {
			LOG.error("SIPDecryptorImpl#validate(privateKey, publicKey)  decrypt-testing failed ", e);
			throw new ConfigurationException("SIPDecryptorImpl#validate(privateKey, publicKey)  decrypt-testing failed", e);
		}

		boolean match = Arrays.equals(decryptData, sourceData);

		if (!match) {
			LOG.error("SIPDecryptorImpl#validate(privateKey, publicKey)  not match");
			throw new ConfigurationException("SIPDecryptorImpl#validate(privateKey, publicKey)  not match");
		}

		return this;
	}

	/**
	 * Checks the input twice. The trimmed text must be exactly buildBase64Length(16) = 24
	 * characters, and the decoded bytes must number exactly 16. A 24-character string with no '='
	 * padding passes the first check but decodes to 18 bytes and fails the second.
	 */
	private final byte[] decodeBase64ServerRandom(String base64ServerRandom) throws DecryptionException {
		if (base64ServerRandom == null) {
			LOG.error("SIPDecryptorImpl@param base64ServerRandom  = null");
			throw new DecryptionException("SIPDecryptorImpl@param base64ServerRandom  = null");
		}
		int base64Length = buildBase64Length(SERVER_RANDOM_LENGTH);
		if (base64ServerRandom.trim().length() != base64Length) {
			LOG.error("SIPDecryptorImpl@param base64ServerRandom length must be {}: base64ServerRandom='{}'", base64Length, base64ServerRandom);
			throw new DecryptionException("SIPDecryptorImpl@param base64ServerRandom length must be " + base64Length);
		}
		byte[] serverRandom;
		try {
			serverRandom = Base64.decode(base64ServerRandom);
		} catch (Exception e) {
			LOG.error("SIPDecryptorImpl@param base64EncryptedData decodeFailed: base64ServerRandom='{}' ", base64ServerRandom, e);
			throw new DecryptionException("SIPDecryptorImpl@param base64EncryptedData decodeFailed", e);
		}

		if (serverRandom.length != SERVER_RANDOM_LENGTH) {
			LOG.error("SIPDecryptorImpl@param serverRandom binaryLength must be 16:  base64ServerRandom='{}'", base64ServerRandom);
			throw new DecryptionException("SIPDecryptorImpl@param serverRandom length must be " + SERVER_RANDOM_LENGTH);
		}

		return serverRandom;
	}

	/**
	 * The length rules depend on the key, so both the text check before decoding and the byte
	 * check after it are delegated to the subclass.
	 */
	private final byte[] decodeBase64EncryptedRc(String base64EncryptedRc) throws DecryptionException {
		if (base64EncryptedRc == null) {
			LOG.error("SIPDecryptorImpl@param base64EncryptedRc  = null");
			throw new DecryptionException("SIPDecryptorImpl@param base64EncryptedRc  = null");
		}

		checkEncryptedRcBase64Length(base64EncryptedRc);
		byte[] encryptedRc;
		try {
			encryptedRc = Base64.decode(base64EncryptedRc);
		} catch (Exception e) {
			LOG.error("SIPDecryptorImpl@param base64EncryptedRc decodeFailed: base64EncryptedRc='{}' ", base64EncryptedRc, e);
			throw new DecryptionException("SIPDecryptorImpl@param base64EncryptedRc decodeFailed", e);
		}
		return checkEncryptedRcBinaryLength(encryptedRc, base64EncryptedRc);
	}

	/**
	 * Requires at least one full block and a whole number of blocks. With a 16-byte block the text
	 * must be at least 24 characters long; 32 decoded bytes pass, while 20 bytes meet the minimum
	 * but fail the multiple check. The text check is only a quick lower bound, and the byte checks
	 * decide.
	 */
	private final byte[] decodeBase64EncryptedData(String base64EncryptedData) throws DecryptionException {
		if (base64EncryptedData == null) {
			LOG.error("SIPDecryptorImpl@param base64EncryptedData  = null");
			throw new DecryptionException("SIPDecryptorImpl@param base64EncryptedData  = null");
		}
		int blockLength = symmetricBlockLength();
		int minBase64Length = buildBase64Length(blockLength);
		if (base64EncryptedData.trim().length() < minBase64Length) {
			LOG.error("SIPDecryptorImpl@param base64EncryptedData length must more than {}: base64EncryptedData='{}'", minBase64Length, base64EncryptedData);
			throw new DecryptionException("SIPDecryptorImpl@param base64EncryptedData length must be " + minBase64Length);
		}
		byte[] encryptedData;
		try {
			encryptedData = Base64.decode(base64EncryptedData);
		} catch (Exception e) {
			LOG.error("SIPDecryptorImpl@param base64EncryptedData decodeFailed:base64EncryptedData='{}' ", base64EncryptedData, e);
			throw new DecryptionException("SIPDecryptorImpl@param base64EncryptedData decodeFailed", e);
		}

		if (encryptedData.length < blockLength) {
			LOG.error("SIPDecryptorImpl@param serverRandom binaryLength must more than {}: base64EncryptedData='{}'", blockLength, base64EncryptedData);
			throw new DecryptionException("SIPDecryptorImpl@param serverRandom binaryLength must be " + SERVER_RANDOM_LENGTH);
		}
		if (encryptedData.length % blockLength != 0) {
			LOG.error("SIPDecryptorImpl@param serverRandom binaryLength must be  multiple of {}: base64EncryptedData='{}'", blockLength, base64EncryptedData);
			throw new DecryptionException("SIPDecryptorImpl@param serverRandom binaryLength must be  multiple of " + blockLength);
		}
		return encryptedData;
	}

	final String asymmetricKeyIdent() {
		return asymmetricKey.asymmetricKeyIdent;
	}

	/**
	 * Decrypts with the private key under the configured mechanism. A library failure is rethrown
	 * as ConfigurationException. A null result or one that is not 16 bytes becomes a
	 * DecryptionException, with the recovered bytes logged in hex.
	 */
	private final byte[] asymmetricDecryptClientRandom(byte[] encryptedRc) throws DecryptionException {

		byte[] clientRandom;
		try {
			clientRandom = session.decrypt(mechanism, privateKey, encryptedRc);
		} catch (PKIException e) {
			throw new ConfigurationException("SIPDecryptorImpl#Decrypt clientRandom failed", e);
		}

		if (clientRandom == null || clientRandom.length != CLIENT_RANDOM_LENGTH) {
			LOG.error("SIPDecryptorImpl#Decrypt clientRandom passed, but clientRandom length not equal {}: 0x{}",
					CLIENT_RANDOM_LENGTH, clientRandom == null ? "null" : Hex.toHexString(clientRandom).toLowerCase());
			throw new DecryptionException("SIPDecryptorImpl#Decrypt clientRandom passed, but clientRandom length not equal " + CLIENT_RANDOM_LENGTH);
		}

		return clientRandom;
	}

	/**
	 * Hashes with SHA-1 only the key bits held in the encoded SubjectPublicKeyInfo, not the
	 * algorithm identifier around them, and returns the 20-byte digest as 40 hex characters; a
	 * parse or hash failure becomes a ConfigurationException.
	 */
	final String buildSubjectKeyIdentifier(PublicKey publicKey) throws ConfigurationException {
		byte[] encoding;
		try {
			SubjectPublicKeyInfo subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
			encoding = subjectPublicKeyInfo.getPublicKeyData().getBytes();
		} catch (Exception e) {
			LOG.error("SIPDecryptorImpl@buildPublicKeyIdent  subjectKeyIdentifier failed");
			throw new ConfigurationException("SIPDecryptorImpl@publicKey   subjectKeyIdentifier failed", e);
		}

		byte[] sha1;
		try {
			sha1 = HashUtil.RSAHashData(encoding, new Mechanism("SHA-1"), session, false);
		} catch (Exception e) {
			LOG.error("SIPDecryptorImpl@buildPublicKeyIdent  sha1 failed");
			throw new ConfigurationException("SIPDecryptorImpl@buildPublicKeyIdent  sha1 failed", e);
		}
		return Hex.toHexString(sha1);
	}

	/**
	 * Padded Base64 length, rounded up to whole 4-character groups. For example, 16 bytes gives
	 * (16+2)/3*4 = 24 and 19 bytes gives 28.
	 */
	final int buildBase64Length(int binaryLength) {
		return (binaryLength + (3 - 1)) / 3 * 4;
	}

	/**
	 * Draws 16 bytes from the library's secure random source and returns them as 24 Base64
	 * characters, which is exactly the form decrypt accepts as base64ServerRandom.
	 */
	@Override
	public final String generateServerRandom() throws DecryptionException {
		return Base64.toBase64String(SecureRandoms.getInstance().genBytes(SERVER_RANDOM_LENGTH));
	}


	/**
	 * Changes the output form for later decrypt calls on this instance and returns the same
	 * object, so the call can be chained after config.
	 */
	@Override
	public final SIPDecryptor setDecryptReturnType(boolean useBase64String) {
		this.useBase64String = useBase64String;
		return this;
	}

	/**
	 * Selects the subclass and the mechanism: SM2, or RSA with PKCS#1 v1.5 padding. The
	 * constructor refuses null keys first, and validate then runs the round trip, so a decryptor
	 * is returned only for a working pair.
	 */
	public static SIPDecryptor build(AsymmetricAlgorithm asymmetricAlgorithm, PrivateKey privateKey, PublicKey publicKey) throws ConfigurationException {

		BaseSIPDecryptorImpl decryptor = null;

		switch (asymmetricAlgorithm) {
		case SM2:
			decryptor = new SIPDecryptorSM2Impl(privateKey, publicKey, new Mechanism("SM2"));
			break;

		case RSA:
			decryptor = new SIPDecryptorRSAImpl(privateKey, publicKey, new Mechanism("RSA/ECB/PKCS1PADDING"));
			break;

		// Reached only by an enum constant with no case above; RSA and SM2 both have one.
		default:
			LOG.error("SIPDecryptorImpl#asymmetricAlgorithm not support: {}", asymmetricAlgorithm);
			throw new ConfigurationException("SIPDecryptorImpl#asymmetricAlgorithm  not support: " + asymmetricAlgorithm);
		}

		// Runs after construction because validate needs the session and the mechanism that the
		// constructor sets.
		decryptor.validate(privateKey, publicKey);

		return decryptor;
	}

}
