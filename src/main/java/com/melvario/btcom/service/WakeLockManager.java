/*
 * Holds the CPU and WiFi locks while the phone controller is in the BluetoothLink state.
 * BlueFiPhoneService creates it in onCreate and passes every message to handleMessage; on a
 * state-change message (51) the locks are taken when the new state is BluetoothLink and released
 * otherwise. releaseLocks drops whatever is still held and is called from onDestroy.
 */
package com.melvario.btcom.service;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.action.BluetoothLink;
import com.melvario.btcom.phone.action.CallThread;

public class WakeLockManager implements Handler.Callback {

    private final PowerManager.WakeLock partialWakeLock;
    private final PowerManager.WakeLock fullWakeLock;
    private final WifiManager.WifiLock wifiLock;
    private final WifiManager wifiManager;
    private final PowerManager powerManager;
    private final PhoneController phoneManager;

    public WakeLockManager(Context ctx, PhoneController phoneManager) {
        this.powerManager = (PowerManager) ctx
                .getSystemService(Context.POWER_SERVICE);
        this.wifiManager = (WifiManager) ctx
                .getSystemService(Context.WIFI_SERVICE);
        this.phoneManager = phoneManager;
        // The partial lock keeps the CPU running while the screen is off.
        this.partialWakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "BlueFi Phone partial wake lock");
        this.fullWakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "BlueFi Phone full wake lock");
        // The high-performance WiFi lock keeps the radio awake and out of power-save mode.
        this.wifiLock = wifiManager.createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WiFi Lock Full High Performance");
    }

    /**
     * Releasing only when held avoids the exception Android throws for releasing an unheld lock,
     * so both helpers may be called at any time.
     */
    private void releaseWifiLock(WifiManager.WifiLock lock) {
        if (lock.isHeld()) {
            lock.release();
        }
    }

    private void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public void releaseLocks() {
        releaseWakeLock(partialWakeLock);
        releaseWifiLock(wifiLock);
        releaseWakeLock(fullWakeLock);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // For this message obj is the class of the new controller state, compared by identity.
            case 51:
                if (CallThread.class == msg.obj && phoneManager.getState() instanceof CallThread) {
                }

                // Hold the partial wake lock and WiFi lock while the BluetoothLink is connected
                if (BluetoothLink.class == msg.obj) {
                    partialWakeLock.acquire();
                    wifiLock.acquire();
                } else {
                    releaseWakeLock(partialWakeLock);
                    releaseWifiLock(wifiLock);
                }
                break;

            default:
                break;
        }
        // Returns false so a Handler using this as its callback would still run its own
        // handleMessage; the service ignores the result.
        return false;
    }
}
