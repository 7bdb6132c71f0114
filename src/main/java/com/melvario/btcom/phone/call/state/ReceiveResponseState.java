package com.melvario.btcom.phone.call.state;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.call.HandShakeRunnable;

import java.io.IOException;

/**
 * Dispatches on the first int the other side sends to choose the next handshake state.
 */
public class ReceiveResponseState extends CallState {

    public ReceiveResponseState(HandShakeRunnable r) {
        super(r);
    }

    @Override
    public CallState process() throws IOException {
        int resp = connection.readIntWithTimeout();
        HandShakeRunnable.log(tag, String.format("Received response: %s", resp));
        CallState result = null;

        // BUSY, END_CALL (a ping) and an unknown code leave the result null and end the handshake.
        switch (resp) {
        case 184549376: // RING_RING
            result = new AcceptCallState(session);
            break;
        case 184549379: // other side is busy
            break;
        case 184549380: // other side ended the call
            PhoneController owner = session.getOwner();
            ContactItem contact = session.getAction().getContact();
            if (contact != null) {
                // The message id 80 carries the peer's Bluetooth address so the matching call can
                // be ended.
                owner.getMessageHandler().sendObjectMessage(80, contact.getBluetoothAddress());
            }
            break;
        case 184549381: // MESSAGE_SEND
            result = new ReceiveMessageState(session);
            break;
        }
        return result;
    }
}
