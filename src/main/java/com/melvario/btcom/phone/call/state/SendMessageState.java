/*
 * Sends one chat message encrypted with the passphrase setting and KeySequence.SEQUENCE. It writes
 * MESSAGE_SEND and protocol version 0, then waits for the peer's verdict. Only Integer.MAX_VALUE
 * lets it write the IV and the ciphertext, each preceded by its length, then flush, pause 500 ms
 * and return TerminalState.TERMINAL. Any other reply returns null with nothing sent.
 */
package com.melvario.btcom.phone.call.state;

import com.melvario.btcom.phone.call.HandShakeRunnable;
import com.melvario.btcom.phone.call.KeySequence;
import com.melvario.btcom.phone.rxtx.security.EncryptedPayload;
import com.melvario.btcom.phone.rxtx.security.PasswordCipher;
import com.melvario.btcom.phone.rxtx.security.SecurityFailedException;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefProvider;
import com.melvario.btcom.storage.ChatMessage;

import java.io.IOException;

public class SendMessageState extends CallState {

    private final ChatMessage message;
    private final String key;

    public SendMessageState(HandShakeRunnable r, ChatMessage message) {
        super(r);
        this.message = message;
        PrefProvider settings = r.getOwner().getSettings();
        key = (String) settings.read(PrefKeys.msgPassphrase);
    }

    @Override
    CallState process() throws IOException {

        CallState result = null;

        log("Sending MESSAGE_SEND");
        connection.writeInt(184549381);
        log("Sending our version number");
        connection.writeInt(0);

        int dialogResult = connection.readIntWithTimeout();
        log("Version Ok/Not ok result from other client [%s]", dialogResult);
        // A peer running ReceiveMessageState acknowledges version 0 with Integer.MAX_VALUE.
        if (dialogResult == Integer.MAX_VALUE) {

            // Text is sent as UTF-8, so the message "hi" is 2 bytes before encryption.
            byte[] inputBytes = message.getText().getBytes("UTF-8");
            log("Message size is: %s", inputBytes.length);

            EncryptedPayload payload;
            try {
                payload = PasswordCipher.encrypt(key, KeySequence.SEQUENCE, inputBytes);
            } catch (SecurityFailedException e) {
                throw new IOException(e);
            }

            byte[] iv = payload.getIv();
            byte[] encryptedBytes = payload.getData();

            log("iv size is: %s", iv.length);
            // ReceiveMessageState drops IV or ciphertext lengths outside 1 to 65536, so longer
            // payloads are not delivered.
            connection.writeInt(iv.length);
            session.getChannel().getDataOutput().write(iv);

            log("encrypted size is: %s", encryptedBytes.length);
            connection.writeInt(encryptedBytes.length);
            session.getChannel().getDataOutput().write(encryptedBytes);
            result = TerminalState.TERMINAL;

            session.getChannel().flush();
            connection.sleep(500);
        }
        return result;
    }
}
