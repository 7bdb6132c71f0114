/*
 * Receives one encrypted chat message and is the reading half of SendMessageState. With a known
 * contact it reads the sender's protocol version, acknowledging version 0 with Integer.MAX_VALUE
 * and any other version with Integer.MIN_VALUE. It then reads a length-prefixed IV and a
 * length-prefixed ciphertext, decrypts them with the passphrase setting and KeySequence.SEQUENCE,
 * and posts the text as a ChatMessage in handler message 16. It returns null on every path that
 * does not throw.
 */
package com.melvario.btcom.phone.call.state;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.phone.call.HandShakeRunnable;
import com.melvario.btcom.phone.call.KeySequence;
import com.melvario.btcom.phone.rxtx.security.EncryptedPayload;
import com.melvario.btcom.phone.rxtx.security.PasswordCipher;
import com.melvario.btcom.phone.rxtx.security.SecurityFailedException;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.storage.ChatMessage;

import java.io.DataInputStream;
import java.io.IOException;

public class ReceiveMessageState extends CallState {

    private final DataInputStream input;
    private final String key;

    public ReceiveMessageState(HandShakeRunnable r) {
        super(r);
        input = r.getChannel().getDataInput();
        // The passphrase is read once, when the state is built.
        key = (String) r.getOwner().getSettings().read(PrefKeys.msgPassphrase);
    }

    @Override
    CallState process() throws IOException {
        final ContactItem other = session.getAction().getContact();
        // An unknown sender gets no reply, and nothing is read from the channel.
        if (other != null) {
            // this will be the other user's version number for this
            // 'messaging protocol', not any protocol exchange.
            int otherVersion = connection.readIntWithTimeout();
            log("Version received from other side: %s", otherVersion);
            // For now, just assume its zero:
            if (otherVersion == 0) {
                log("Versions match");
                // used to ack the other user's version
                connection.writeInt(Integer.MAX_VALUE);

                int iSize = connection.readIntWithTimeout();
                // Zero, negative or over 64 KiB is rejected before allocating.
                if (iSize <= 0 || iSize > 65536) {
                    return null;
                }
                byte[] iv = new byte[iSize];
                // readFully blocks until all iSize bytes arrive, or throws EOFException if the
                // stream ends first.
                input.readFully(iv);

                int encryptedSize = connection.readIntWithTimeout();
                log("encryptedSize is: %s", encryptedSize);
                // This uses the same bound as the IV: a length of 65537 returns null before any
                // payload bytes are read.
                if (encryptedSize <= 0 || encryptedSize > 65536) {
                    return null;
                }

                byte[] encryptedMessage = new byte[encryptedSize];
                input.readFully(encryptedMessage);

                byte[] inputBytes;
                try {
                    log("decrypting message...");
                    EncryptedPayload payload = new EncryptedPayload(iv, encryptedMessage);
                    inputBytes = PasswordCipher.decrypt(key, KeySequence.SEQUENCE, payload);
                    log("decrypted!");
                } catch (SecurityFailedException e) {
                    // A decryption failure is rethrown from process as an IOException.
                    throw new IOException(e);
                }

                if (inputBytes != null) {
                    String msgText = new String(inputBytes, "UTF-8");
                    // The message is stamped with the contact's id and the local time of receipt.
                    ChatMessage msg = new ChatMessage(session.getAction().getContact().getId(),
                            0, msgText, System.currentTimeMillis());
                    log("Sending BMS received handler message");
                    session.getOwner().getMessageHandler().sendObjectMessage(16, msg);
                }
            } else {
                connection.writeInt(Integer.MIN_VALUE);
            }
        }
        return null;
    }
}
