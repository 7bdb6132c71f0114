/*
 * Adapts a Context to InterfaceStatus by forwarding each query to NetworkState, so isConnected
 * throws IllegalArgumentException for WIFI_AP and BLUETOOTH and returns false for WIFI_DIRECT.
 */
package com.melvario.btcom.state;

import android.content.Context;

public class ContextInterfaceStatus implements InterfaceStatus {

    private final Context context;

    public ContextInterfaceStatus(Context context) {
        this.context = context;
    }

    @Override
    public boolean isEnabled(InterfaceType type) {
        return NetworkState.isInterfaceEnabled(context, type);
    }

    @Override
    public boolean isConnected(InterfaceType type) {
        return NetworkState.isInterfaceConnected(context, type);
    }

}
