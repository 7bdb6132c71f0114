/*
 * Receives the service's own control broadcasts and maps each action to a call on
 * BlueFiPhoneService: refresh the ongoing notification, refresh the phone controller, or restart
 * the phone and show a toast. The service builds it in onCreate and registers it with
 * actionFilter.
 */
package com.melvario.btcom.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.melvario.btcom.phone.PhoneController;

public class BlueFiActionReceiver extends BroadcastReceiver {

    /**
     * Package-visible so the service can pass it to registerReceiver; it lists the three actions
     * onReceive handles.
     */
    final IntentFilter actionFilter;

    private final BlueFiPhoneService service;

    BlueFiActionReceiver(BlueFiPhoneService service) {
        this.service = service;
        actionFilter = new IntentFilter();
        actionFilter.addAction("com.melvario.btcom.BTSERVICE_UPDATE_ONGOING_SETTING");
        actionFilter.addAction("com.melvario.btcom.BTSERVICE_UPDATE_STATE");
        actionFilter.addAction("com.melvario.btcom.BTSERVICE_RESTART_PHONE");
    }

    @Override
    public void onReceive(Context ctx, final Intent intent) {
        final String action = intent.getAction();
        intent.getExtras();

        if (PhoneController.DEBUG) {
            Log.d(getClass().getSimpleName(),
                    String.format("onReceive() [%s]", intent.getAction()));
        }

        // Update UI dependent state
        if ("com.melvario.btcom.BTSERVICE_UPDATE_ONGOING_SETTING"
                .equals(action)) {
            service.updateOngoingNotification();
        } else if ("com.melvario.btcom.BTSERVICE_UPDATE_STATE"
                .equals(action)) {
            service.getPhoneManager().refreshAsync();
        } else if ("com.melvario.btcom.BTSERVICE_RESTART_PHONE"
                .equals(action)) {
            // Also reached from the Bluetooth channel error notification, whose tap sends this
            // broadcast.
            service.restartPhone();
            Toast.makeText(ctx, "Restarting BlueFi Phone...",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
