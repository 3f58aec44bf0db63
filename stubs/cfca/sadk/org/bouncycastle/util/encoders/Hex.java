/*
 * Stand-in for the outside crypto library's bundled copy of Bouncy Castle (stubs/, see README):
 * Bouncy Castle's own Hex, whose toHexString(byte[]) it hands on.
 */
package cfca.sadk.org.bouncycastle.util.encoders;

public class Hex extends org.bouncycastle.util.encoders.Hex {
}
