/*
 * Sends the end-call code, waits 500 ms and returns TerminalState.TERMINAL. On receipt,
 * ReceiveResponseState posts the contact's Bluetooth address as handler message 80.
 */
package com.melvario.btcom.phone.call.state;

import com.melvario.btcom.phone.call.HandShakeRunnable;

import java.io.IOException;

public class SendEndCallState extends CallState {

    public SendEndCallState(HandShakeRunnable r) {
        super(r);
    }

    @Override
    public CallState process() throws IOException {
        connection.writeInt(184549380);
        connection.sleep(500);
        return TerminalState.TERMINAL;
    }
}
