// Stand-in for com.google.android.vending.licensing.Policy of the Google Play License
// Verification Library (LVL), which no package registry serves. Only what this app uses.
package com.google.android.vending.licensing;

/**
 * Decides whether the app may run; holds the LVL response code the checker reports.
 */
public interface Policy {

    /** The server found no licence for this user. */
    int NOT_LICENSED = 0x0231;
}
