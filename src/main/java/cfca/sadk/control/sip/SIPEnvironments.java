package cfca.sadk.control.sip;

import java.nio.charset.Charset;

/**
 * The short summary of the running environment that SIPDecryptionBuilder logs.
 */
public final class SIPEnvironments {

	public String buildEnvironments() {
		return String.format("SIPEnvironments: java.version=%s, java.vendor=%s, os.name=%s, os.arch=%s, defaultCharset=%s",
				System.getProperty("java.version"), System.getProperty("java.vendor"), System.getProperty("os.name"),
				System.getProperty("os.arch"), Charset.defaultCharset());
	}
}
