/*
 * Shared end marker for the handshake: it is built with no session, and process returns this same
 * instance.
 */
package com.melvario.btcom.phone.call.state;

import com.melvario.btcom.phone.call.HandShakeRunnable;

public class TerminalState extends CallState {

    public static final TerminalState TERMINAL = new TerminalState(null);

    private TerminalState(HandShakeRunnable r) {
        super(r);
    }

    @Override
    public CallState process() {
        return this;
    }
}
