// Stand-in for com.google.android.vending.licensing.LicenseCheckerCallback of the Google Play
// License Verification Library (LVL), which no package registry serves.
package com.google.android.vending.licensing;

/**
 * Receives the result of {@link LicenseChecker#checkAccess}. The reason codes are the
 * {@link Policy} constants.
 */
public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
