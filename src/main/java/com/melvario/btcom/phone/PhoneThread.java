/*
 * Base for phone worker threads that hold the controller and log only when PhoneController.DEBUG
 * is set, using the subclass's simple name as the log tag.
 */
package com.melvario.btcom.phone;

import android.util.Log;

public abstract class PhoneThread extends Thread {

    protected final PhoneController controller;

    public PhoneThread(PhoneController controller) {
        this.controller = controller;
    }

    public void logError(String message, Throwable t) {
        if (PhoneController.DEBUG) {
            Log.d(toString(), message, t);
        }
    }

    public void logMessage(String format, Object... args) {
        if (PhoneController.DEBUG) {
            Log.d(toString(), String.format(format, args));
        }
    }

    @Override
    public String toString() {
        // This name is also the log tag for logError and logMessage.
        return getClass().getSimpleName();
    }
}
