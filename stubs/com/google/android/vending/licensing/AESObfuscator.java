// Stand-in for com.google.android.vending.licensing.AESObfuscator of the Google Play License
// Verification Library (LVL), which no package registry serves. Only what this app uses.
package com.google.android.vending.licensing;

/**
 * Obfuscator keyed by a salt, the application id and the device id.
 */
public class AESObfuscator implements Obfuscator {
    private final byte[] salt;
    private final String applicationId;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        // Only stores the keys; LVL derives its AES ciphers here.
        this.salt = salt;
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
