/*
 * Supplies the SM2 steps of the SIP decryption flow driven by BaseSIPDecryptorImpl. It requires a
 * GMTKey public key and describes it by subject key identifier, default Z value and X coordinate,
 * with a fixed module length of 256. It accepts an encrypted Rc whose length falls within a range
 * rather than one exact size. It decrypts the payload with SM4 in CBC mode, using a key and IV
 * assembled from the server and client randoms.
 */
package cfca.sadk.control.sip.impl;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.control.sip.ConfigurationException;
import cfca.sadk.control.sip.DecryptionException;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;
import cfca.sadk.org.bouncycastle.util.encoders.Hex;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.spec.SecretKeySpec;

final class SIPDecryptorSM2Impl extends BaseSIPDecryptorImpl {

    private static final Logger LOG = LoggerFactory.getLogger(SIPDecryptorSM2Impl.class);

    /*
     * Length bounds, in bytes, of the raw C1C3C2 SM2 ciphertext.
     */
    private static final int RAW_C1C3C2_BINARY_LENGTH = 112;

    private static final int RAW_C1C3C2_BINARY_LENGTH_MAX = 124; 

    /**
     * Both length checks enforce this as the upper bound, while the 124 value appears only in
     * their error text.
     */
    private static final int RAW_C1C3C2_BINARY_LENGTH_MAX_ALLOW = 132;
    
    SIPDecryptorSM2Impl(PrivateKey privateKey, PublicKey publicKey, Mechanism mechanism) throws ConfigurationException {
        super(privateKey, publicKey, mechanism);
    }

    @Override
    final AsymmetricKey buildAsymmetricKey(PublicKey publicKey) throws ConfigurationException {
        // The type is checked first, so a key of the wrong kind fails as a ConfigurationException
        // before any cast.
        if (!(publicKey instanceof GMTKey)) {
            LOG.error("SIPDecryptorImpl@buildPublicKeyIdent  publicKey required GMTKey: {}", publicKey.getClass());
            throw new ConfigurationException("SIPDecryptorImpl@publicKey   publicKey required GMTKey");
        }

        String ident = buildSubjectKeyIdentifier(publicKey);

        GMTPublicKey gmtPublicKey = (GMTPublicKey) publicKey;
        // The default Z and the X coordinate are hex-encoded in full into the ident, unlike the
        // 32-byte modulus prefix used for RSA.
        String defaultZ = Hex.toHexString(gmtPublicKey.getDefaultZ());
        String pubX = Hex.toHexString(gmtPublicKey.getPubX());
        String asymmetricKeyIdent = String.format("SM2SubjectKeyIdentifier=%s: defaultZ=%s,X=%s", ident, defaultZ, pubX);
        // The module length is fixed at 256 rather than read from the key, and the SM2 length
        // checks use the RAW_C1C3C2 constants instead of this value.
        return new AsymmetricKey(asymmetricKeyIdent, 256);
    }
    
    @Override
    final String checkEncryptedRcBase64Length(String base64EncryptedRc) throws DecryptionException {
        // Each byte bound is converted to its Base64 length with the inherited buildBase64Length,
        // so the text can be screened before it is decoded.
        int minBase64Length = buildBase64Length(RAW_C1C3C2_BINARY_LENGTH);
        int maxBase64Length = buildBase64Length(RAW_C1C3C2_BINARY_LENGTH_MAX);
        int maxBase64LengthAllow = buildBase64Length(RAW_C1C3C2_BINARY_LENGTH_MAX_ALLOW);
        int length = base64EncryptedRc.trim().length();
        // The trimmed length must lie between the Base64 lengths for 112 and 132 bytes, with both
        // ends allowed, and the untrimmed string is returned unchanged.
        if (length < minBase64Length) {
            LOG.error("SIPDecryptorImpl@param base64EncryptedRc length must more than {}: base64EncryptedRc='{}'", minBase64Length, base64EncryptedRc);
            throw new DecryptionException("SIPDecryptorImpl@param base64EncryptedRc length must be " + minBase64Length);
        }
        if (length > maxBase64LengthAllow) {
            LOG.error("SIPDecryptorImpl@param base64EncryptedRc length must less than {}: base64EncryptedRc='{}'", maxBase64Length, base64EncryptedRc);
            throw new DecryptionException("SIPDecryptorImpl@param base64EncryptedRc length less be " + maxBase64Length);
        }
        return base64EncryptedRc;
    }

    @Override
    final byte[] checkEncryptedRcBinaryLength(byte[] binaryEncryptedRc, String base64EncryptedRc) throws DecryptionException {
        int length = binaryEncryptedRc.length;
        // The decoded array must hold 112 to 132 bytes inclusive. For example, 120 bytes passes,
        // while 111 or 133 bytes throws DecryptionException.
        if (length < RAW_C1C3C2_BINARY_LENGTH) {
            LOG.error("SIPDecryptorImpl@param binaryEncryptedRc length must more than {}: '{}'", RAW_C1C3C2_BINARY_LENGTH, binaryEncryptedRc);
            throw new DecryptionException("SIPDecryptorImpl@param binaryEncryptedRc length must be " + RAW_C1C3C2_BINARY_LENGTH);
        }
        if (length > RAW_C1C3C2_BINARY_LENGTH_MAX_ALLOW) {
            LOG.error("SIPDecryptorImpl@param binaryEncryptedRc length must less than {}: base64EncryptedRc='{}'", RAW_C1C3C2_BINARY_LENGTH_MAX, base64EncryptedRc);
            throw new DecryptionException("SIPDecryptorImpl@param binaryEncryptedRc length less be " + RAW_C1C3C2_BINARY_LENGTH_MAX);
        }
        return binaryEncryptedRc;
    }
    
    @Override
    final int symmetricBlockLength() {
        // 16 matches the SM4 block size used in symmetricDecryptedData.
        return 16;
    }

    @Override
    final byte[] symmetricDecryptedData(byte[] serverRandom, byte[] clientRandom, byte[] encryptedData) throws DecryptionException {
        // Bytes 0 to 7 of the server random and then of the client random form the 16-byte SM4
        // key. Bytes 8 to 15 of each form the 16-byte IV, so each random must hold at least 16
        // bytes.
        byte[] keyData = new byte[16];
        System.arraycopy(serverRandom, 0, keyData, 0, 8);
        System.arraycopy(clientRandom, 0, keyData, 8, 8);

        byte[] ivData = new byte[16];
        System.arraycopy(serverRandom, 8, ivData, 0, 8);
        System.arraycopy(clientRandom, 8, ivData, 8, 8);

        Key key = new SecretKeySpec(keyData, "SM4");
        Mechanism mechanism = new Mechanism("SM4/CBC/PKCS7Padding", ivData);
        // Any exception from the session is rethrown as DecryptionException, with the original
        // kept as its cause.
        try {
            return session.decrypt(mechanism, key, encryptedData);
        } catch (Exception e) {
            LOG.error("SIPDecryptorSM2Impl#symmetricDecryptedData failed");
            throw new DecryptionException("SIPDecryptorSM2Impl#symmetricDecryptedData failed", e);
        }
    }
}
