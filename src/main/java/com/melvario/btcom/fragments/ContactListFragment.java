/*
 * Hosts the ContactListView and drives the main contact screen: it reloads contacts, marks which
 * contacts are connected or reachable, and starts calls, pings and deletes. onResume reloads the
 * list and then runs the same status steps as refresh. Those steps are connection status from the
 * PhoneController, available Wi-Fi P2P peers at priority 1, connected peers at priority 2, and
 * finally clearDeviceCallbacks. The row listeners route taps to placeCall and showContactOptions,
 * and ContactActionDialogListener calls back into placeCall, pingDevice and
 * openDeleteConfirmation. Each status step skips its work when the activity has no
 * PhoneController.
 */
package com.melvario.btcom.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.R;
import com.melvario.btcom.callactivity.CallActivity;
import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.contactstuff.Contact;
import com.melvario.btcom.contactstuff.ContactListView;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.connect.ConnectAction;
import com.melvario.btcom.phone.p2p.WifiP2pConnection;
import com.melvario.btcom.phone.p2p.WifiP2pConnectivityManager;
import com.melvario.btcom.service.BlueFiPhoneService;
import com.melvario.btcom.state.InterfaceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactListFragment extends Fragment implements HandlerHost {

    /**
     * Public and read directly by the row listeners through getContactAt; it is set in
     * onCreateView, so it is null before the view exists.
     */
    public ContactListView contactList;

    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private final Handler handler = new ContactListHandler(this);

    @Override
    public Handler getMessageHandler() {
        return handler;
    }

    public void openBluetoothDevices() {
        ((BFActivity)getActivity()).showBluetoothDevices();
    }

    public void openContactDetail(ContactItem contact) {
        ((BFActivity) getActivity()).showContactDetail(contact);
    }

    /**
     * Asks before deleting. On Delete only ContactItem entries are passed to removeContact; the
     * list is then reloaded and every connected mark cleared, so marks stay off until
     * loadContactStatus runs again.
     */
    final void openDeleteConfirmation(final Contact contact) {
        BFActivity activity = (BFActivity) getActivity();
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Delete");
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setMessage("Are you sure you want to delete " + contact.getName());
        alert.setNegativeButton("Cancel", null);
        alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(contact instanceof ContactItem) {
                    contactList.removeContact(contact);
                }
                contactList.reload();
                contactList.clearConnected();
            }
        });

        alert.show();
    }

    @Override
    public void refresh() {
        loadContactStatus();
        updateAvailablePeers();
        updateConnectedPeers();
        clearDeviceCallbacks();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_contact_list, menu);

        // The debug item is added by title only, and onOptionsItemSelected recognises it by the
        // same text, so both strings must match.
        if (PhoneController.DEBUG)
            menu.add("View Threads");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshContacts();

        loadContactStatus();

        updateAvailablePeers();

        updateConnectedPeers();

        clearDeviceCallbacks();

        BFActivity activity = (BFActivity) getActivity();
        activity.getSupportActionBar().setTitle(R.string.app_name);
        activity.setCurrentFragment(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BFActivity ctx = (BFActivity)getActivity();
        ctx.getPhone();

        switch (item.getItemId()) {
            case android.R.id.home:
                break;
        }

        if ("View Threads".equals(item.getTitle())) {
            // activeCount is an estimate; the array is cut to the threads enumerate filled, so no
            // null slot reaches getName.
            Thread[] threads = new Thread[Thread.activeCount()];
            threads = Arrays.copyOf(threads, Thread.enumerate(threads));
            // Thread names are sorted alphabetically and shown one per line in a dialog.
            StringBuilder sb = new StringBuilder();
            List<String> sortedNames = new ArrayList<String>();
            for (Thread t : threads)
                sortedNames.add(t.getName());
            Collections.sort(sortedNames);
            for (String s : sortedNames)
                sb.append(s + "\n");
            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
            alert.setTitle("Current Threads");
            alert.setMessage(sb.toString());
            alert.setPositiveButton("OKAY", null);
            alert.show();
        }
        return false;
    }

    public void openWifiDevices() {
        ((BFActivity) getActivity()).showWifiDevices();
    }

    /**
     * Passes null to registerLocalService on the phone's P2P manager when both exist; it runs last
     * in refresh and onResume.
     */
    public void clearDeviceCallbacks() {
        BFActivity activity = (BFActivity) getActivity();
        PhoneController phone = activity.getPhone();

        if(phone != null) {
            WifiP2pConnectivityManager listener = phone.getP2pManager();
            if (listener != null) listener.registerLocalService(null);
        }
    }

    /**
     * Raises to priority 2 each contact whose address matches the remote device of an open Wi-Fi
     * P2P connection; addresses not in the list give null and are skipped.
     */
    public void updateConnectedPeers() {
        BFActivity activity = (BFActivity) getActivity();
        PhoneController phone = activity.getPhone();

        if(phone != null) {
            WifiP2pConnectivityManager listener = phone.getP2pManager();

            if (listener != null) {
                Map<String,WifiP2pConnection> connections = listener.getConnections();
                for (WifiP2pConnection connection : connections.values()) {
                    ContactItem ci = contactList.adapter.findItem(connection.getRemoteDevice().deviceAddress);
                    if (ci != null) ci.setPriority(2);
                }
            }
        }
    }

    public void updateAvailablePeers() {
        BFActivity activity = (BFActivity) getActivity();
        PhoneController phone = activity.getPhone();

        if(phone != null) {
            WifiP2pConnectivityManager listener = phone.getP2pManager();

            if (listener != null && contactList != null) {
                // Available peers get priority 1, but never lower a contact already at 2; so
                // updateAvailablePeers should run before updateConnectedPeers, as in refresh and
                // onResume.
                for(WifiP2pDevice device : ((Map<String, WifiP2pDevice>) listener.getAvailablePeers()).values()) {
                    ContactItem ci = contactList.adapter.findItem(device.deviceAddress);
                    // Connected contacts keep their higher priority
                    if (ci != null && ci.getPriority() != 2) {
                        ci.setPriority(1);
                    }
                }
                contactList.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * On a phone-service change the given controller is cleared through clearAll and all connected
     * marks are dropped from the list; a null controller skips only the first step.
     */
    public void onPhoneServiceChanged(PhoneController phone) {
        if(phone != null) phone.clearAll();
        contactList.clearConnected();
    }

    public void loadContactStatus() {
        BFActivity activity = (BFActivity) getActivity();
        PhoneController phone = activity.getPhone();

        if(phone != null && contactList != null) {
            // Selection from the connection map is applied first, then each known address is added
            // as connected.
            contactList.updateWifiConnectedFromMap(phone.getConnectionMap());

            // Each address the phone reports is then marked Bluetooth-connected by MAC, before one
            // notification redraws the list.
            Set<String> addresses = phone.getAddresses();
            for(String s : addresses) {
                contactList.setBluetoothConnectedByMac(s, true);
            }

            contactList.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not retained, so this fragment is not kept across the activity being recreated.
        setRetainInstance(false);
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_contacts, container, false);

        contactList = (ContactListView)v.findViewById(R.id.bt_ContactList);
        contactList.setContactSource(this);

        // Short click: places a call to the selected contact
        // Long click: opens the options menu for the selected contact
        contactList.setOnItemClickListener(new ContactItemClickListener(this));
        contactList.setOnItemLongClickListener(new ContactItemLongClickListener(this));

        return v;
    }

    /**
     * Builds option labels from the addresses the contact has. Chat, Manage contact and Delete are
     * always present; Call via WiFi needs a WiFi address, and the two Bluetooth entries need a
     * Bluetooth address. A contact with both gets six labels.
     */
    public void showContactOptions(Contact contact) {

        List<String> listArray = new ArrayList<String>();

        listArray.add("Chat");

        if (contact.getWifiAddress() != null) {
            listArray.add("Call via WiFi");
        }

        if (contact.getBluetoothAddress() != null) {
            listArray.add("Call via bluetooth");
            listArray.add("Ping via bluetooth");
        }
        listArray.add("Manage contact");
        listArray.add("Delete");
        // Copied into an array because setItems takes one, and the listener must index the same
        // array the dialog shows.
        String[] actionNames = new String[listArray.size()];
        for (int i = 0; i < listArray.size(); i++) {
            actionNames[i] = listArray.get(i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setItems(actionNames, new ContactActionDialogListener(this, actionNames, contact));
        builder.setTitle("Choose...");
        builder.show();

    }


    private static final CharSequence SERVICE_NOT_RUNNING_MESSAGE = "Service is not running.  Please check settings and/or enable a wireless interface.";
    /**
     * Returns true only when a CallActivity was started for a new outgoing call. With no service
     * it warns and returns false; during an ongoing call it reopens that call's CallActivity
     * instead and also returns false.
     */
    public boolean placeCall(Contact contact, InterfaceType i, boolean showError) {
        BFActivity activity = (BFActivity) getActivity();
        boolean ret = false;

        BlueFiPhoneService service = activity.getPhoneService();
        if (service == null) {
            Toast.makeText(activity, "Unable to make call.  Please check connections/BlueFi Service setting.", Toast.LENGTH_LONG).show();
        } else {
            ConnectAction currentCall = service.getPhoneManager().getActiveCall();
            if(service.isInCallState() && currentCall != null) {
                //return back to call activity:
                Intent intent = CallActivity.createIntent(activity, currentCall.getContact().getId(), currentCall.getInterfaceType());
                startActivity(intent);
            } else {
                // With no interface chosen, WiFi, WiFi Direct and Bluetooth are tried in that
                // order with errors silenced, stopping at the first that starts a call. E.g. WiFi
                // failing and WiFi Direct succeeding returns true without trying Bluetooth; only a
                // failure of all three shows one toast.
                if(i == null) {
                    boolean bfSuccess = placeCall(contact, InterfaceType.WIFI, false);
                    if(!bfSuccess) bfSuccess = placeCall(contact, InterfaceType.WIFI_DIRECT, false);
                    if(!bfSuccess) bfSuccess = placeCall(contact, InterfaceType.BLUETOOTH, false);
                    if(!bfSuccess) {
                        String errmsg = "Unable to make call.";
                        Toast.makeText(activity, errmsg, Toast.LENGTH_LONG).show();
                    } else {
                        ret = true;
                    }
                } else {
                    // With an interface given, the phone's canMakeCall must agree before the call
                    // activity is started in the CALL_OUT state; showError decides whether a
                    // refusal or a stopped service is reported.
                    if(activity.isPhoneServiceRunning()) {
                        boolean success = activity.getPhone().canMakeCall(i, contact.getId());
                        if(success) {
                            Intent intent = CallActivity.createStateIntent(activity, contact.getId(), i, "CALL_OUT");
                            startActivity(intent);
                            ret = true;
                        } else {
                            if(showError) Toast.makeText(activity, "Unable to make call via " + i.getDescription(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if(showError) Toast.makeText(activity, SERVICE_NOT_RUNNING_MESSAGE, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        return ret;
    }


    ProgressDialog progressDialog;
    /**
     * Pings only when a phone exists and neither it nor the service reports a call in progress;
     * otherwise nothing happens and no dialog is shown.
     */
    public void pingDevice(Contact contact) {
        BFActivity activity = (BFActivity) getActivity();
        final PhoneController phone = activity.getPhone();

        if(phone != null && !phone.isCallActive() && !activity.getPhoneService().isInCallState()) {
            // The dialog is kept in the package-visible field, replacing any earlier one;
            // cancelling it with back clears the phone state through clearAll.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Checking if available... (press back to cancel)");
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    phone.clearAll();
                }
            });
            progressDialog.show();

            phone.submitPing(contact);
        }
    }

    public void refreshContacts() {
        // Does nothing while the list view has not been created.
        if (contactList != null) {
            contactList.reload();
        }
    }

}
