package com.melvario.btcom.phone.action;

import android.util.Log;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.connect.ConnectAction;

/**
 * This is the most basic Action (state) everything in the message processor is derived from this class
 */
public abstract class BaseAction implements Action {

    /**
     * The service is the mechanism for connecting back to the application's facilities
     */
    protected final PhoneController service;

    /**
     * The wrapped request
     */
    protected final ConnectAction request;

    /**
     * Base constructor
     * @param service
     */
    protected BaseAction(PhoneController service) {
        // With this constructor the request is null, so getRequest() returns null for such
        // actions.
        this.service = service;
        this.request = null;
    }

    /**
     * Constructor
     * @param service
     * @param request
     */
    protected BaseAction(PhoneController service, ConnectAction request) {
        this.service = service;
        this.request = request;
    }

    /**
     * Logs the error if DEBUG = true
     * @param message The message to log
     * @param t The exception
     */
    public void logDebug(String message, Throwable t) {
        if (PhoneController.DEBUG) {
            // toString() gives the simple class name, so it serves as the log tag.
            Log.d(toString(), message, t);
        }
    }

    /**
     * Logs the formatted message if DEBUG = true
     * @param message The format of the message to log
     * @param args The format arguments
     */
    public void logDebug(String message, Object... args) {
        if (PhoneController.DEBUG) {
            // The format string is applied only when DEBUG is set, so callers pay no formatting
            // cost otherwise.
            Log.d(toString(), String.format(message, args));
        }
    }

    /**
     * Returns the request
     */
    public ConnectAction getRequest() {
        return request;
    }

    /**
     * Returns the simple class name
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
