/*
 * Turns key material into a ready decryptor for the one algorithm fixed at construction. The
 * file-path form checks the path and reads the bytes. The byte-array form extracts the private key
 * and the certificate's public key from the container, and the key-pair form skips extraction. All
 * three end in BaseSIPDecryptorImpl.build, which also checks that the pair matches, and every
 * error surfaces as ConfigurationException.
 */
package cfca.sadk.control.sip.impl;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.control.sip.ConfigurationException;
import cfca.sadk.control.sip.api.SIPConfigurator;
import cfca.sadk.control.sip.api.SIPDecryptor;
import cfca.sadk.system.FileHelper;
import cfca.sadk.util.CertUtil;
import cfca.sadk.util.KeyUtil;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;

public final class SIPConfiguratorImpl implements SIPConfigurator {

  static final Logger LOG = LoggerFactory.getLogger(SIPConfiguratorImpl.class);

  private final AsymmetricAlgorithm asymmetricAlgorithm;

  /**
   * A null algorithm is refused here so that the switch in config never receives one.
   */
  public SIPConfiguratorImpl(AsymmetricAlgorithm asymmetricAlgorithm) throws ConfigurationException {
    if (asymmetricAlgorithm == null) {
      LOG.error("RConfiguratorImpl@param asymmetricAlgorithm  = null");
      throw new ConfigurationException("RConfiguratorImpl@param asymmetricAlgorithm  = null");
    }
    this.asymmetricAlgorithm = asymmetricAlgorithm;
  }

  /**
   * Existence is checked before the regular-file test, so a missing path and a directory give
   * different messages; the absolute path is logged to show where a relative name was resolved.
   */
  @Override
  public final SIPDecryptor config(String pfxFile, String password) throws ConfigurationException {

    if (pfxFile == null) {
      LOG.error("RConfiguratorImpl#config@param->pfxFile  = null");
      throw new ConfigurationException("RConfiguratorImpl#config@param->pfxFile  = null");
    }

    File file = new File(pfxFile);

    if (!file.exists()) {
      LOG.error("RConfiguratorImpl#config@pfxFile not exists:  {}", file.getAbsolutePath());
      throw new ConfigurationException("RConfiguratorImpl#config@pfxFile not exists:  " + file.getAbsolutePath());
    }

    if (!file.isFile()) {
      LOG.error("RConfiguratorImpl#config@pfxFile is not file:  {}", file.getAbsolutePath());
      throw new ConfigurationException("RConfiguratorImpl#config@pfxFile is not file:  " + file.getAbsolutePath());
    }

    byte[] pfxFileData;

    try {
      pfxFileData = FileHelper.read(file.getAbsolutePath());
    } catch (IOException e) {
      LOG.error("RConfiguratorImpl#config@pfxFile is not file:  {}", file.getAbsolutePath());
      throw new ConfigurationException("RConfiguratorImpl#config@pfxFile readFailed:  " + file.getAbsolutePath(), e);
    }

    return config(pfxFileData, password);
  }

  /**
   * Empty data and a null password are rejected; an empty password is passed through to the key
   * readers.
   */
  @Override
  public final SIPDecryptor config(byte[] pfxFileData, String password) throws ConfigurationException {

    if (pfxFileData == null || pfxFileData.length == 0) {
      LOG.error("RConfiguratorImpl#config@param->pfxFileData  = null");
      throw new ConfigurationException("RConfiguratorImpl#config@param->pfxFileData  = null");
    }

    if (password == null) {
      LOG.error("RConfiguratorImpl#config@param->password  = null");
      throw new ConfigurationException("RConfiguratorImpl#config@param->password  = null");
    }

    PrivateKey privateKey;
    PublicKey publicKey;
    switch (asymmetricAlgorithm) {
    // The password unlocks the private key, while the certificate is read from the same bytes
    // without it.
    case SM2:
      // 读取加密密钥对
      try {
        privateKey = KeyUtil.getPrivateKeyFromSM2(pfxFileData, password);
      } catch (Exception e) {
        LOG.error("RConfiguratorImpl#readPrivateKeyFromSM2 Failed", e);
        throw new ConfigurationException("RConfiguratorImpl#readPrivateKeyFromSM2 Failed");
      }

      try {
        publicKey = CertUtil.getCertFromSM2(pfxFileData).getPublicKey();
      } catch (Exception e) {
        LOG.error("RConfiguratorImpl#readCertFromSM2 Failed", e);
        throw new ConfigurationException("RConfiguratorImpl#readCertFromSM2 Failed");
      }

      break;
    // RSA keys come from a PKCS#12 container, whose certificate is read with the same password.
    case RSA:
      try {
        privateKey = KeyUtil.getPrivateKeyFromPFX(pfxFileData, password);
      } catch (Exception e) {
        LOG.error("RConfiguratorImpl#readPrivateKeyFromPFX Failed", e);
        throw new ConfigurationException("RConfiguratorImpl#readPrivateKeyFromPFX Failed", e);
      }

      try {
        publicKey = CertUtil.getCertFromPFX(pfxFileData, password).getPublicKey();
      } catch (Exception e) {
        LOG.error("RConfiguratorImpl#readPrivateKeyFromPFX Failed", e);
        throw new ConfigurationException("RConfiguratorImpl#readPrivateKeyFromPFX Failed");
      }
      break;
    default:
      LOG.error("RConfiguratorImpl#asymmetricAlgorithm {}  not support", asymmetricAlgorithm);
      throw new ConfigurationException("RConfiguratorImpl#asymmetricAlgorithm  not support: " + asymmetricAlgorithm);
    }

    // The extracted keys still pass through build's round-trip check, which catches a certificate
    // that does not match the private key.
    return BaseSIPDecryptorImpl.build(asymmetricAlgorithm, privateKey, publicKey);

  }

  /**
   * Takes the keys as given: null keys are refused by the decryptor constructor and a mismatched
   * pair by validate.
   */
  @Override
  public final SIPDecryptor config(PrivateKey privateKey, PublicKey publicKey) throws ConfigurationException {
    return BaseSIPDecryptorImpl.build(asymmetricAlgorithm, privateKey, publicKey);
  }
}
