/*
 * Stand-in for Google Play's licensing client library (no registry serves it): the obfuscator that
 * ServerManagedPolicy is built with. The licence server's stand-in keeps no cached answer, so there
 * is nothing for it to obfuscate.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

    /**
     * Ignores its arguments; the library's derives an AES key from them.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
