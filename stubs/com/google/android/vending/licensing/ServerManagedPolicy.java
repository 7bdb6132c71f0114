// Stand-in for com.google.android.vending.licensing.ServerManagedPolicy of the Google Play
// License Verification Library (LVL), which no package registry serves. Only what this app uses.
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Policy that follows the licensing server's answers, stored through the given obfuscator.
 */
public class ServerManagedPolicy implements Policy {
    private final Context context;
    private final Obfuscator obfuscator;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        // Only stores; LVL loads the saved server state here.
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
