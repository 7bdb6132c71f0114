/*
 * Applies phone events to an open ChatFragment; each message's obj is a ChatMessage, and msg.what
 * selects the update. Codes 14 and 15 set status 3 or 4 on the list row with the same id. Code 16
 * adds the message to the list when its contact is the one shown, and otherwise asks the phone
 * service to show a notification. Other codes are ignored.
 */
package com.melvario.btcom.fragments;

import android.os.Handler;
import android.os.Message;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.storage.ChatMessage;
import com.melvario.btcom.service.BlueFiPhoneService;

class ChatHandler extends Handler {
    final ChatFragment chatFragment;

    ChatHandler(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    @Override
    public void handleMessage(Message msg) {
        BFActivity activity = (BFActivity) chatFragment.getActivity();

        switch(msg.what) {
            case 14:
                ChatMessage sent = (ChatMessage)msg.obj;
                chatFragment.messageAdapter.updateStatus(sent.getId(), 3);
                break;
            case 15:
                ChatMessage failed = (ChatMessage)msg.obj;
                chatFragment.messageAdapter.updateStatus(failed.getId(), 4);
                break;
            case 16:
                ChatMessage message = (ChatMessage)msg.obj;

                // Messages for another contact are handed to the service
                if(chatFragment.contactId == message.getContactId()) {
                    chatFragment.messageAdapter.addMessage(message);
                } else {
                    BlueFiPhoneService service = activity.getPhoneService();
                    // No notification is shown while the activity has no phone service.
                    if(service != null) {
                        service.showChatMessageNotification(message);
                    }
                }
                break;
        }
    }
}
