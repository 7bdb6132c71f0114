/*
 * Applies messages to a contact list fragment by switching on the what code, with obj carrying a
 * Bluetooth MAC string, a ChatMessage or a WFIdentityObject depending on the code. Results set a
 * contact's Bluetooth or Wi-Fi connected flag, mark a sender as having unread messages, refresh
 * the fragment's peer lists or show a toast. Connection results also close the fragment's progress
 * dialog if one is open, and codes not handled fall through to the empty default.
 */
package com.melvario.btcom.fragments;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.service.WFIdentityObject;
import com.melvario.btcom.storage.ChatMessage;

class ContactListHandler extends Handler {
    final ContactListFragment fragment;

    ContactListHandler(ContactListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message message) {
        BFActivity bfActivity = (BFActivity) fragment.getActivity();
        switch (message.what) {
            case 10:
                String address =
                        (String) message.obj;
                // An address already in the contact list ends handling here after a toast.
                if (fragment.contactList.containsBtMac(address)) {
                    Toast.makeText(bfActivity, "Pairing complete.", Toast.LENGTH_LONG).show();
                    return;
                }
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // The device name is looked up but not used further.
                if (adapter != null) {
                    // getRemoteDevice expects upper-case hex digits in the address and throws
                    // IllegalArgumentException otherwise, hence the toUpperCase.
                    adapter.getRemoteDevice(address.toUpperCase()).getName();
                }
                return;
            case 12:
            // Both codes mark the contact connected; the dialog is nulled after dismissal so a
            // later result doesn't dismiss it a second time.
            case 80:
                String mac = (String) message.obj;
                fragment.contactList.setBluetoothConnectedByMac(mac, true);
                if (fragment.progressDialog != null) {
                    fragment.progressDialog.dismiss();
                    fragment.progressDialog = null;
                }
                return;
            case 13:
                fragment.contactList.setBluetoothConnectedByMac((String) message.obj, false);
                if (fragment.progressDialog != null) {
                    fragment.progressDialog.dismiss();
                    fragment.progressDialog = null;
                }
                Toast.makeText(bfActivity, "Ping failed.", Toast.LENGTH_SHORT).show();
                return;
            case 16:
                // A message from an unknown contact id is dropped; otherwise notifyDataSetChanged
                // redraws the list so the unread marker shows.
                ContactItem sender = fragment.contactList.findContactById(((ChatMessage)
                        message.obj).getContactId());
                if (sender != null) {
                    sender.setHasUnreadMessages(true);
                    fragment.contactList.adapter.notifyDataSetChanged();
                    return;
                }
                return;
            case 25:
                WFIdentityObject identity = (WFIdentityObject) message.obj;
                fragment.contactList.setWifiConnectedByMac(identity.mWifiMacAddress, true);
                return;
            case 26:
                fragment.updateAvailablePeers();
                return;
            case 27:
                fragment.updateConnectedPeers();
                return;
            default:
        }
    }
}
