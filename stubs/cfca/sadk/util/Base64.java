/*
 * Stand-in for the outside crypto library (stubs/, see README): Bouncy Castle's Base64, whose
 * encode(byte[]), decode(String) and toBase64String(byte[]) it hands on. decode skips white
 * space and throws on any other character that is not Base64.
 */
package cfca.sadk.util;

public class Base64 extends org.bouncycastle.util.encoders.Base64 {
}
