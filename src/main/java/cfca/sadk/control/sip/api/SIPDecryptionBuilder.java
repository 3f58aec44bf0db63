/*
 * Entry points that choose the asymmetric algorithm. Each call logs the environment report built
 * by SIPEnvironments and the algorithm name. It then returns a fresh configurator for SM2 or RSA,
 * whose config methods load the keys and yield a decryptor.
 */
package cfca.sadk.control.sip.api;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.control.sip.ConfigurationException;
import cfca.sadk.control.sip.SIPEnvironments;
import cfca.sadk.control.sip.impl.AsymmetricAlgorithm;
import cfca.sadk.control.sip.impl.SIPConfiguratorImpl;

public final class SIPDecryptionBuilder {

  private static final Logger LOG = LoggerFactory.getLogger(SIPDecryptionBuilder.class);

  public static final SIPConfigurator sm2() throws ConfigurationException {

    SIPEnvironments env = new SIPEnvironments();
    LOG.info(env.buildEnvironments());

    LOG.info("SM2");

    return new SIPConfiguratorImpl(AsymmetricAlgorithm.SM2);
  }

  public static final SIPConfigurator rsa() throws ConfigurationException {

    SIPEnvironments env = new SIPEnvironments();
    LOG.info(env.buildEnvironments());

    LOG.info("RSA");

    return new SIPConfiguratorImpl(AsymmetricAlgorithm.RSA);
  }
}
