/*
 * Runs a hang-up off the caller's thread: if a CallThread handshake is the current state its
 * pending call is rejected, otherwise the controller falls back through resetState.
 */
package com.melvario.btcom.phone;

import com.melvario.btcom.phone.action.CallThread;

class HangUpTask implements Runnable {

    final PhoneController controller;

    HangUpTask(PhoneController controller) {
        this.controller = controller;
    }

    public void run() {
        final CallThread thread = controller.getHandShakeState();
        controller.logDebug("Hang up runnable handShakeState [%s]", thread != null? thread.toString(): null);
        // A null thread means the current state is not exactly a CallThread, so there is no call
        // to reject and the state is reset instead.
        if (thread != null) {
            thread.rejectCall();
        } else {
            controller.resetState();
        }
    }

}
