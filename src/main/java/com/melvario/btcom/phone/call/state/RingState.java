/*
 * Caller side of the call handshake: it starts a ringtone, sends RING_RING, blocks for the
 * callee's reply, and stops the ringtone once the reply arrives. An ACCEPT_CALL reply is echoed
 * back and yields TerminalState.TERMINAL. A REJECT_CALL reply is echoed back and yields null. The
 * not-in-contacts code shows the user a message, and any other code also yields null.
 */
package com.melvario.btcom.phone.call.state;

import com.melvario.btcom.phone.call.HandShakeRunnable;
import com.melvario.btcom.phone.call.RingtoneTask;

import java.io.IOException;

/**
 * Rings while calling another client via sockets.
 * <p>
 * This state waits on the other side's response (accept or reject) and does the
 * handshaking.
 */
public class RingState extends CallState {

    public RingState(HandShakeRunnable r) {
        super(r);
    }

    @Override
    public CallState process() throws IOException {
        CallState result = null;

        log("Starting puru puru");
        final RingtoneTask async = new RingtoneTask(session.getContext());
        connection.runNow(async);

        log("Sending RING_RING");
        connection.writeInt(184549376);

        log("Waiting for response...");
        final int userResponse = session.getChannel().readIntImmediate();
        log("Received response [%s]", userResponse);

        log("Stopping puru puru");
        // The ringtone stops before the reply is examined, whatever its value.
        connection.completeTask(async);

        switch (userResponse) {
        case 184549377: // ACCEPT_CALL
            log("response is ACCEPT_CALL");
            result = TerminalState.TERMINAL;
            log("Sending ACCEPT_CALL");
            connection.writeInt(184549377);
            break;

        case 184549378: // REJECT_CALL
            log("response is REJECT_CALL");
            log("Sending REJECT_CALL");
            connection.writeInt(184549378);
            break;

        case 184549382: // we are not in the callee's contacts
            session.getOwner().getMessageHandler().sendObjectMessage(1,
                    "Call rejected.  Please ask callee to add you to contacts list.");
            break;
        }
        return result;
    }

    /**
     * Sends REJECT_CALL outside process, and a write failure is ignored.
     */
    public void rejectQuietly() {
        try {
            connection.writeInt(184549378);
        } catch (IOException e) {
            // ignore
        }
    }
}
