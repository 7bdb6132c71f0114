// Stand-in for com.google.android.vending.licensing.LicenseChecker of the Google Play License
// Verification Library (LVL), which no package registry serves. The Play licensing service
// cannot be reached here, so every check is refused as NOT_LICENSED (never RETRY).
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Checks the app's licence and reports to a {@link LicenseCheckerCallback} on the main thread.
 */
public class LicenseChecker {
    private final Context context;
    private final Policy policy;
    private final String encodedPublicKey;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
        this.encodedPublicKey = encodedPublicKey;
    }

    /**
     * Starts the check and returns at once; the answer, always dontAllow(NOT_LICENSED), is
     * posted to the main Looper.
     */
    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        // Ignores the policy; LVL first calls allow() if policy.allowAccess() holds.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }
}
