/*
 * Answers a caller with the busy code, waits 500 ms on the channel, then ends the handshake with
 * TerminalState.TERMINAL. ReceiveResponseState reads this code as busy.
 */
package com.melvario.btcom.phone.call.state;

import com.melvario.btcom.phone.call.HandShakeRunnable;

import java.io.IOException;

/**
 * Used when sending a BUSY_BUSY response to the client.
 */
public class SendBusyState extends CallState {

    public SendBusyState(HandShakeRunnable r) {
        super(r);
    }

    @Override
    public CallState process() throws IOException {
        connection.writeInt(184549379);
        connection.sleep(500);
        return TerminalState.TERMINAL;
    }
}
