/*
 * Ways to supply the key pair for a decryptor: a key container given by file path or bytes
 * together with its password, or the two keys themselves.
 */
package cfca.sadk.control.sip.api;

import cfca.sadk.control.sip.ConfigurationException;

import java.security.PrivateKey;
import java.security.PublicKey;

public interface SIPConfigurator {

	public SIPDecryptor config(String pfxFile, String password) throws ConfigurationException;

	public SIPDecryptor config(byte[] pfxFileData, String password) throws ConfigurationException;

	public SIPDecryptor config(PrivateKey privateKey, PublicKey publicKey) throws ConfigurationException;
}
