// Stand-in for com.google.android.vending.licensing.Obfuscator of the Google Play License
// Verification Library (LVL), which no package registry serves. Only what this app uses.
package com.google.android.vending.licensing;

/**
 * Hides the values a policy keeps on the device.
 */
public interface Obfuscator {
}
