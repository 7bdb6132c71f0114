/*
 * Wraps an Android Handler built from a callback, so integer codes and optional payloads posted
 * here reach that callback on the handler's looper thread.
 */
package com.melvario.btcom.phone;

import android.os.Handler;

public class MessageHandler {

    private final Handler handler;

    public MessageHandler(Handler.Callback callback) {
        handler = new Handler(callback);
    }

    public void sendMessage(int code) {
        handler.sendEmptyMessage(code);
    }

    public void sendObjectMessage(int code, Object data) {
        handler.sendMessage(handler.obtainMessage(code, data));
    }

}
