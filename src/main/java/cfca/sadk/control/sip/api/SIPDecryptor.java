/*
 * Decrypts a request made of a server random, an encrypted client random and encrypted data. It
 * also issues server randoms and chooses plaintext or Base64 output.
 */
package cfca.sadk.control.sip.api;

import cfca.sadk.control.sip.DecryptionException;

public interface SIPDecryptor {

	public String decrypt(String base64ServerRandom, String base64EncryptedRc, String base64EncryptedData) throws DecryptionException;

	public String generateServerRandom() throws DecryptionException;

	public SIPDecryptor setDecryptReturnType(boolean useBase64String);

}
