/*
 * Queued by PhoneController.submitPairRequest when canMakeCall finds an unbonded Bluetooth device;
 * on an executor thread it switches the controller to an outgoing-call state carrying a Bluetooth
 * ConnectPair for the contact.
 */
package com.melvario.btcom.phone;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.phone.connect.ConnectPair;
import com.melvario.btcom.phone.action.InterfaceCallOutState;
import com.melvario.btcom.state.InterfaceType;

class PairRequestTask implements Runnable {

    final PhoneController controller;
    final ContactItem contact;

    PairRequestTask(PhoneController controller, ContactItem contact) {
        this.controller = controller;
        this.contact = contact;
    }

    public void run() {
        // Holding the state lock around setState matches RequestTask, so this switch cannot
        // interleave with another task's transition.
        synchronized (controller.getStateLock()) {
            controller.setState(new InterfaceCallOutState(controller, new ConnectPair(InterfaceType.BLUETOOTH, contact)));
        }
    }

}
