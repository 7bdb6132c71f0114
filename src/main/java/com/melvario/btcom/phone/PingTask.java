/*
 * Queued by PhoneController.submitPing, it switches the controller to an outgoing-call state with
 * a Bluetooth ConnectPing, which isCallActive counts as an active call.
 */
package com.melvario.btcom.phone;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.contactstuff.Contact;
import com.melvario.btcom.phone.connect.ConnectPing;
import com.melvario.btcom.phone.action.InterfaceCallOutState;
import com.melvario.btcom.state.InterfaceType;

class PingTask implements Runnable {

    final PhoneController controller;
    final Contact contact;

    PingTask(PhoneController controller, Contact contact) {
        this.controller = controller;
        this.contact = contact;
    }

    /**
     * Casts Contact to ContactItem; this throws ClassCastException if the contact is not also
     * a ContactItem.
     */
    public void run() {
        // No stateLock is taken here, unlike RequestTask, so only setState's own locking orders
        // this switch against other tasks.
        controller.setState(new InterfaceCallOutState(controller, new ConnectPing(InterfaceType.BLUETOOTH, (ContactItem) contact)));
    }

}
