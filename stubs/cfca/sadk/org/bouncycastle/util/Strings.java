/*
 * Stand-in for the outside crypto library's bundled copy of Bouncy Castle (stubs/, see README):
 * hands on to Bouncy Castle.
 */
package cfca.sadk.org.bouncycastle.util;

public final class Strings {

	private Strings() {
	}

	public static byte[] toUTF8ByteArray(String string) {
		return org.bouncycastle.util.Strings.toUTF8ByteArray(string);
	}

	public static String fromUTF8ByteArray(byte[] bytes) {
		return org.bouncycastle.util.Strings.fromUTF8ByteArray(bytes);
	}
}
