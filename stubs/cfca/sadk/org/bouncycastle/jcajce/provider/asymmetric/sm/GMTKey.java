/*
 * Stand-in for the outside crypto library's bundled copy of Bouncy Castle (stubs/, see README).
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import java.security.Key;

/**
 * The type of SM2 keys.
 */
public interface GMTKey extends Key {
}
