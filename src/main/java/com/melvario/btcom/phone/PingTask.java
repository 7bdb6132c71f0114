package com.melvario.btcom.phone;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.contactstuff.ContactItem2;
import com.melvario.btcom.phone.connect.ConnectPing;
import com.melvario.btcom.phone.action.InterfaceCallOutState;
import com.melvario.btcom.state.InterfaceType;

class PingTask implements Runnable {

    final PhoneController controller;
    final ContactItem2 contact;

    PingTask(PhoneController controller, ContactItem2 contact) {
        this.controller = controller;
        this.contact = contact;
    }

    /**
     * Casts ContactItem2 to ContactItem; this throws ClassCastException if the contact is not also
     * a ContactItem.
     */
    public void run() {
        controller.setState(new InterfaceCallOutState(controller, new ConnectPing(InterfaceType.BLUETOOTH, (ContactItem) contact)));
    }

}
