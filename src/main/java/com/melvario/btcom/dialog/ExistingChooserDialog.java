/*
 * Lists devices of one interface type and hands the tapped device's address back to the
 * ManageContactDialog that launched it. newInstance stores the type and a contact ID in the
 * arguments, and onCreate reads them back. onCreateDialog builds the titled list with a cancel
 * button. onResume refills the list each time the dialog is shown, from bonded Bluetooth devices,
 * the phone controller's connection map, or Wi-Fi Direct peers. A tap on an entry that has an
 * address calls the target fragment's onDeviceChosen and dismisses the dialog.
 */
package com.melvario.btcom.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.R;
import com.melvario.btcom.fragments.HandlerHost;
import com.melvario.btcom.dialog.contact.ManageContactDialog;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.p2p.WifiP2pConnectivityManager;
import com.melvario.btcom.service.WFIdentityObject;
import com.melvario.btcom.state.InterfaceType;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class ExistingChooserDialog extends DialogFragment
        implements AdapterView.OnItemClickListener, HandlerHost {

    private static String INTERFACE_TYPE_KEY = "INTERFACE_TYPE";
    private static String CONTACT_ID_KEY = "CONTACT_ID";

    /**
     * Created in onCreateDialog and refilled in onResume, which relies on it already existing.
     */
    private ArrayAdapter<DeviceEntry> adapter;
    private InterfaceType interfaceType;
    private ListView deviceList;
    private long contactId;
    /**
     * Address of the last tapped entry; null for the placeholder entry.
     */
    private String selectedAddress;

    public static ExistingChooserDialog newInstance(InterfaceType interfaceType, long contactId) {

        Bundle args = new Bundle();

        args.putSerializable(INTERFACE_TYPE_KEY, interfaceType);
        args.putLong(CONTACT_ID_KEY, contactId);

        ExistingChooserDialog dialog = new ExistingChooserDialog();
        dialog.setArguments(args);
        return dialog;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_existing_chooser, null);

        String msg = null;

        // interfaceType is set in onCreate, which runs before onCreateDialog; a null type would
        // make this switch throw NullPointerException.
        switch (interfaceType) {
            case BLUETOOTH:
                msg = getActivity().getString(R.string.manage_bluetooth_devices);
                break;
            case WIFI:
                msg = getActivity().getString(R.string.manage_wifi_devices);
                break;
            case WIFI_DIRECT:
                msg = getActivity().getString(R.string.manage_wifi_direct_devices);
                break;
        }

        deviceList = (ListView) v.findViewById(R.id.existingChooser_deviceList);
        adapter = new ArrayAdapter<DeviceEntry>(
                getActivity(), R.layout.device_name);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Cancel also pops the activity's fragment back stack through ChooserCancelListener, on
        // top of the dialog's own dismissal.
        builder.setTitle(msg).setView(v).setNegativeButton(R.string.cancel, new ChooserCancelListener(this));

        return builder.create();
    }

    @Override
    public Handler getMessageHandler() {
        return null;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contactId = getArguments().getLong(CONTACT_ID_KEY);
        // The type was stored with putSerializable, so it is read back with get and cast.
        interfaceType = (InterfaceType) getArguments().get(INTERFACE_TYPE_KEY);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        // The tapped entry's address decides the outcome: the placeholder added in onResume has a
        // null address, so tapping it leaves the dialog open.
        selectedAddress = adapter.getItem(position).address;

        if (selectedAddress != null) {
            ((ManageContactDialog) getTargetFragment()).onDeviceChosen(interfaceType, selectedAddress);
            dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared first so each resume rebuilds the list instead of appending duplicates.
        adapter.clear();

        switch (interfaceType) {
            case BLUETOOTH:
                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                // getDefaultAdapter() returns null on devices without Bluetooth, which leaves the
                // list empty for this case.
                if (btAdapter != null) {
                    Set<BluetoothDevice> bonded = btAdapter.getBondedDevices();
                    for (BluetoothDevice device : bonded) {
                        DeviceEntry entry = new DeviceEntry(device.getName(), device.getAddress());
                        adapter.add(entry);
                    }
                }
                break;
            case WIFI:
                PhoneController pc = ((BFActivity) getActivity()).getPhone();
                if (pc != null) {
                    // Each connected identity contributes its name and mWifiMacAddress; a null map
                    // adds nothing.
                    Map<String, WFIdentityObject> connectionMap = pc.getConnectionMap();
                    if (connectionMap != null) {
                        Collection<WFIdentityObject> devices = connectionMap.values();
                        for (WFIdentityObject device : devices) {
                            adapter.add(new DeviceEntry(device.getName(), device.mWifiMacAddress));
                        }
                    }
                }
                break;
            case WIFI_DIRECT:
                PhoneController phone = ((BFActivity) getActivity()).getPhone();
                if (phone != null) {
                    WifiP2pConnectivityManager wm = phone.getP2pManager();
                    // Only the values of the P2P manager's available-peers map are listed.
                    Collection<WifiP2pDevice> peers = wm.getAvailablePeers().values();

                    for (WifiP2pDevice device : peers) {
                        adapter.add(new DeviceEntry(device.deviceName, device.deviceAddress));
                    }
                }
                break;
        }

        // When no source added anything, a single entry with a null address is shown, and
        // onItemClick ignores it.
        if (adapter.getCount() == 0)
            adapter.add(new DeviceEntry("No devices available", null));

        adapter.notifyDataSetChanged();
    }
}
