/*
 * Base of the handshake states: execute logs the state name and then runs process. process does
 * one protocol step on the session's channel and returns the next state, TerminalState.TERMINAL,
 * or null.
 */
package com.melvario.btcom.phone.call.state;

import android.util.Log;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.call.HandShakeRunnable;
import com.melvario.btcom.phone.rxtx.CommunicationChannel;

import java.io.IOException;

public abstract class CallState {

    protected final HandShakeRunnable session;
    protected final CommunicationChannel connection;
    protected final String tag;

    public CallState(HandShakeRunnable r) {
        session = r;
        // A null runnable is allowed, as for the shared TerminalState, and leaves connection null.
        connection = (r != null ? r.getChannel() : null);
        tag = getClass().getSimpleName();
    }

    public final CallState execute() throws IOException {
        HandShakeRunnable.log("Executing: " + getClass().getSimpleName());
        return process();
    }

    /**
     * Formatting is skipped when debug logging is off.
     */
    public final void log(String msg, Object... args) {
        if (PhoneController.DEBUG) {
            msg = String.format(msg, args);
            Log.d(getClass().getSimpleName(), msg);
        }
    }

    @Override
    public String toString() {
        return tag;
    }

    abstract CallState process() throws IOException;
}
