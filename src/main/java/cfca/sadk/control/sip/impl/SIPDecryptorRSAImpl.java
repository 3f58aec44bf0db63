/*
 * Supplies the RSA steps of the SIP decryption flow driven by BaseSIPDecryptorImpl. It accepts
 * only an RSAPublicKey and describes it by subject key identifier, modulus bit length and a
 * modulus prefix. It requires the encrypted Rc to have one exact length in both Base64 and binary
 * form. It decrypts the payload with Triple DES in CBC mode, using a key and IV built from the two
 * randoms.
 */
package cfca.sadk.control.sip.impl;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.control.sip.ConfigurationException;
import cfca.sadk.control.sip.DecryptionException;
import cfca.sadk.org.bouncycastle.util.encoders.Hex;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.spec.SecretKeySpec;

final class SIPDecryptorRSAImpl extends BaseSIPDecryptorImpl {

    private static final Logger LOG = LoggerFactory.getLogger(SIPDecryptorRSAImpl.class);

    SIPDecryptorRSAImpl(PrivateKey privateKey, PublicKey publicKey, Mechanism mechanism) throws ConfigurationException {
        super(privateKey, publicKey, mechanism);
    }
    
    @Override
    final AsymmetricKey buildAsymmetricKey(PublicKey publicKey) throws ConfigurationException {
        // The type is checked before the cast, so a non-RSA key fails as a ConfigurationException
        // rather than a ClassCastException.
        if (!(publicKey instanceof RSAPublicKey)) {
            LOG.error("SIPDecryptorImpl@buildPublicKeyIdent  publicKey required RSAPublicKey: {}", publicKey.getClass());
            throw new ConfigurationException("SIPDecryptorImpl@publicKey   publicKey required RSAPublicKey");
        }

        String ident = buildSubjectKeyIdentifier(publicKey);

        RSAPublicKey rsaKey = (RSAPublicKey) publicKey;
        // This is the bit length, for example 2048 for a 2048-bit key, and it is stored as the
        // moduleLength that both length checks read.
        int modLength = rsaKey.getModulus().bitLength();

        /* 读模数 */
        byte[] encoding = rsaKey.getModulus().toByteArray();
        // Only the first 32 bytes reach the ident. BigInteger.toByteArray adds a leading 00 sign
        // byte when the top bit is set, so the hex can start with 00, and an encoding shorter than
        // 32 bytes makes arraycopy throw.
        byte[] data = new byte[32];
        System.arraycopy(encoding, 0, data, 0, data.length);
        String module = Hex.toHexString(data);

        String asymmetricKeyIdent = String.format("RSASubjectKeyIdentifier=%s: modLength=%s,module=%s...", ident, modLength, module);
        return new AsymmetricKey(asymmetricKeyIdent, modLength);
    }
    
    @Override
    String checkEncryptedRcBase64Length(String base64EncryptedRc) throws DecryptionException {
        int moduleLength = asymmetricKey.moduleLength;
        int base64Length = buildBase64Length(moduleLength);
        // The length is measured after trimming, but the untrimmed string is returned unchanged.
        int length = base64EncryptedRc.trim().length();
        if (length != base64Length) {
            LOG.error("SIPDecryptorImpl@param base64EncryptedRc length must equal with  moduleLength={}: base64EncryptedRc='{}'", moduleLength, base64EncryptedRc);
            throw new DecryptionException("SIPDecryptorImpl@param base64EncryptedRc length must equal with  moduleLength= " + moduleLength);
        }
        return base64EncryptedRc;
    }

    @Override
    byte[] checkEncryptedRcBinaryLength(byte[] encryptedRc, String base64EncryptedRc) throws DecryptionException {
        int moduleLength = asymmetricKey.moduleLength;
        // Any decoded length other than moduleLength is rejected, with no range as allowed for
        // SM2.
        if (encryptedRc.length != moduleLength) {
            LOG.error("SIPDecryptorImpl@param base64EncryptedRc length must equal with  moduleLength={}: base64EncryptedRc='{}'", moduleLength, base64EncryptedRc);
            throw new DecryptionException("SIPDecryptorImpl@param base64EncryptedRc length must equal with  moduleLength= " + moduleLength);
        }
        return encryptedRc;
    }
    
    @Override
    final int symmetricBlockLength() {
        // 8 matches the DESede block size used in symmetricDecryptedData.
        return 8;
    }

    @Override
    final byte[] symmetricDecryptedData(byte[] serverRandom, byte[] clientRandom, byte[] encryptedData) throws DecryptionException {
        // Bytes 0 to 11 of the server random and then of the client random form the 24-byte key.
        // Bytes 12 to 15 of each form the 8-byte IV, so each random needs at least 16 bytes.
        byte[] keyData = new byte[24];
        byte[] ivData = new byte[8];

        System.arraycopy(serverRandom, 0, keyData, 0, 12);
        System.arraycopy(clientRandom, 0, keyData, 12, 12);

        System.arraycopy(serverRandom, 12, ivData, 0, 4);
        System.arraycopy(clientRandom, 12, ivData, 4, 4);

        Key key = new SecretKeySpec(keyData, "DESede");
        Mechanism mechanism = new Mechanism("DESede/CBC/PKCS7Padding", ivData);
        // Any exception from the session is rethrown as DecryptionException, with the original
        // kept as its cause.
        try {
            return session.decrypt(mechanism, key, encryptedData);
        } catch (Exception e) {
            LOG.error("SIPDecryptorRSAImpl#symmetricDecryptedData failed");
            throw new DecryptionException("SIPDecryptorRSAImpl#symmetricDecryptedData failed", e);
        }
    }
}
