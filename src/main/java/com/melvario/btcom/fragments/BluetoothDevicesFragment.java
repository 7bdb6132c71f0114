/*
 * Lists the phone's paired Bluetooth devices, or one status row saying why none can be shown, and
 * turns a tap on a device row into a contact-management dialog. onCreateView builds the list
 * adapter and loads the three status strings. onResume rebuilds the rows through
 * refreshDeviceList, and so does a successful result for request code 0. Each row is plain text,
 * so onItemClick identifies a row by comparing its text with the status strings and then cutting
 * the address off its end. Device discovery is cancelled on item click, pause and destroy.
 */
package com.melvario.btcom.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.R;
import com.melvario.btcom.dialog.contact.ManageContactDialog;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;

import java.util.Set;

public class BluetoothDevicesFragment extends Fragment implements
                AdapterView.OnItemClickListener, HandlerHost {
        
    public static String DEVICE_ADDRESS_EXTRA = "device_bt_address";
    
    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter adapter;
    private ListView pairedDevicesList;
    
    private FloatingActionButton pairNewDeviceButton;
    private TextView deviceNameView;
    
    private String bluetoothOffText;
    private String serviceDisabledText;
    private String bluetoothDisabledText;

    /**
     * Builds the row label from the device name and its upper-cased address; onItemClick depends
     * on the address being the last part of this text.
     */
    private static String describeDevice(BluetoothDevice device) {
        String name = device.getName();
        String info = device.getAddress().toUpperCase();
        return formatDeviceLabel(name, info);
    }

    /**
     * Joins name and address with a newline: a device named Phone gives "Phone" on the first line
     * and its 17-character address on the second. String.format prints a null name as the text
     * null.
     */
    private static String formatDeviceLabel(String name, String info) {
        String format = "%s\n%s";
        return String.format(format, name, info);
    }
    
    /**
     * Empty, and getMessageHandler returns null, so this fragment takes no messages through
     * HandlerHost.
     */
    @Override
    public void refresh() {}
   
    @Override
    public Handler getMessageHandler() {
        return null;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one onItemClick passes with the enable-Bluetooth intent; with
        // RESULT_OK the rows are rebuilt so paired devices can replace the Bluetooth-off row.
        if(requestCode == 0 && resultCode == Activity.RESULT_OK) refreshDeviceList();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bluetooth, container, false);
        
        // These texts are both shown as rows by refreshDeviceList and compared with clicked rows
        // in onItemClick, so they must be loaded here before either runs.
        bluetoothOffText = (String)getText(R.string.bluetooth_is_off);
        serviceDisabledText = (String)getText(R.string.blue_fi_service_disabled);
        bluetoothDisabledText = (String)getText(R.string.blue_fi_bt_disabled);
        
        setHasOptionsMenu(true);
        
        BFActivity contextActivity = (BFActivity) getActivity();

        // Rows use the device_name layout, and onItemClick casts each clicked row view straight to
        // TextView.
        adapter = new ArrayAdapter<>(contextActivity, R.layout.device_name);
        
        // Find and set up the ListView for paired devices
        pairedDevicesList = (ListView) rootView.findViewById(R.id.paired_devices);
        pairedDevicesList.setAdapter(adapter);
        pairedDevicesList.setOnItemClickListener(this);
        
        // Null on hardware without Bluetooth; every use of the field in this class checks for
        // that.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        pairNewDeviceButton = (FloatingActionButton) rootView.findViewById(R.id.button_pair_new_device);
        // The floating button opens the system Bluetooth settings, where new devices are paired;
        // see BluetoothSettingsClickListener.
        pairNewDeviceButton.setOnClickListener(new BluetoothSettingsClickListener(this, contextActivity));
        
        deviceNameView = (TextView) rootView.findViewById(R.id.bluetooth_fragment_devicename);
        
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();
    }

    @Override
    public void onItemClick(AdapterView av, View view, int position, long id) {
        BFActivity activity = (BFActivity) getActivity();
        String info = ((TextView) view).getText().toString();

        if (bluetoothAdapter != null) bluetoothAdapter.cancelDiscovery();

        // The Bluetooth-off row asks the system to enable the adapter, with the request code 0
        // that onActivityResult checks.
        if(bluetoothOffText.equals(info)) { //this is when bluetoothAdapter is off
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(intent, 0);
        } else if (!bluetoothDisabledText.equals(info) && !serviceDisabledText.equals(info) && info != null) { //meaning, these are not the bluetooth 'disabled' message
            // Rows shorter than an address and the no-paired-devices row carry no device and are
            // ignored.
            if(info.length() < 17 || info.equals(getString(R.string.none_paired))) return;
            // Get the device MAC address, which is the last 17 chars in the View
            String address = info.substring(info.length() - 17);
            // Only rows of the paired list lead to the dialog.
            if(av == pairedDevicesList) { //clicks on already paired device
                // Example: for the row "Phone", a newline, then a 17-character address, the
                // substring is that address and indexOf returns 5, so the name is "Phone". An
                // address that fails the check shows a toast instead.
                if(BluetoothAdapter.checkBluetoothAddress(address)) {
                    String name = "";
                    int ix = info.indexOf("\n");
                    if(ix != -1) name = info.substring(0, ix);
                    // A leading asterisk is dropped from the name before it reaches the dialog.
                    if(name.startsWith("*")) name = name.substring(1);
                    activity.showDialog(ManageContactDialog.newInstanceForBluetooth(name, address));
                } else {
                    Toast.makeText(activity, "Invalid bluetooth address: "+address, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        
        switch(item.getItemId()) {
            case android.R.id.home:
                BFActivity activity = (BFActivity) getActivity();
                activity.showHomeFragment();
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        
        return res;
    }
    
    @Override
    public void onPause() {
        super.onPause();

        // Any discovery in progress is stopped once the fragment leaves the foreground.
        if (bluetoothAdapter != null)
            bluetoothAdapter.cancelDiscovery();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        BFActivity contextActivity = (BFActivity) getActivity();
        contextActivity.getSupportActionBar().setTitle(R.string.manage_bluetooth_devices);
        // The fragment registers itself as current on each resume, then the rows and the local
        // adapter name are refreshed.
        contextActivity.setCurrentFragment(this);
        
        refreshDeviceList();
        
        if(bluetoothAdapter != null && bluetoothAdapter.getName() != null)
            deviceNameView.setText(bluetoothAdapter.getName());
    }

     /**
     *  Refreshes the list with the paired devices, or with the reason why none can be listed.
     */
    private void refreshDeviceList() {
        // Cleared first so repeated resumes don't append duplicate rows.
        adapter.clear();
        String noDevices = getResources().getText(R.string.none_paired).toString();
        
        BFActivity activity = (BFActivity) getActivity();
        
        // Only a fully on adapter lists devices; a missing adapter or any other state falls
        // through to the service flags below.
        if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // If there are paired devices
            if (pairedDevices.size() > 0) {
                // Loop through paired devices
                for (BluetoothDevice device : pairedDevices) {
                    adapter.add(describeDevice(device));
                }                
            } else {
                adapter.add(noDevices);
            }
        }
        else if ((Boolean) PrefStore.readValue(activity, PrefKeys.serviceRunning)
                && (Boolean) PrefStore.readValue(activity, PrefKeys.btServiceRunning))
        {
            // Adapter absent or not on while both services are flagged running: this row offers to
            // enable Bluetooth when tapped.
            adapter.add(bluetoothOffText);
        }
        else if (!(Boolean) PrefStore.readValue(activity, PrefKeys.serviceRunning))
        {
            // Main service flagged not running, whatever the Bluetooth flag says.
            adapter.add(serviceDisabledText);
        }
        else if (!(Boolean) PrefStore.readValue(activity, PrefKeys.btServiceRunning))
        {
            // Reached only with the main service running and the Bluetooth service not, so this
            // check always holds here.
            adapter.add(bluetoothDisabledText);
        }
    }
}
