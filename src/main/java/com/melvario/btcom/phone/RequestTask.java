/*
 * Queued by submitRequest, createCall and startCall, it moves the controller into
 * InterfaceCallOutState for the given ConnectAction while holding the state lock.
 */
package com.melvario.btcom.phone;

import com.melvario.btcom.phone.connect.ConnectAction;
import com.melvario.btcom.phone.action.InterfaceCallOutState;

class RequestTask implements Runnable {

    final PhoneController controller;
    final ConnectAction request;

    RequestTask(PhoneController controller, ConnectAction request) {
        this.controller = controller;
        this.request = request;
    }

    public void run() {
        synchronized (controller.getStateLock()) {
            controller.setState(new InterfaceCallOutState(controller, request));
        }
    }

}
