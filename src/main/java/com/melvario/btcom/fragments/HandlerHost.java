/*
 * Fragments implement it to expose their message Handler and a refresh hook.
 */
package com.melvario.btcom.fragments;

import android.os.Handler;

public interface HandlerHost {
    public Handler getMessageHandler();
    public void refresh();
}
