/*
 * Logs a formatted debug message, tagged with the caller's class name, only when
 * PhoneController.DEBUG is set.
 */
package com.melvario.btcom.util;

import android.util.Log;

import com.melvario.btcom.phone.PhoneController;

public class DebugLog {

    public static void debug(Object o, String format, Object... args) {
        if (PhoneController.DEBUG) {
            Log.d(o.getClass().getSimpleName(), String.format(format, args));
        }
    }

}
