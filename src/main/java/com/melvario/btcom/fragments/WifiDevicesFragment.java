/*
 * Shows Wi-Fi status (SSID, IP address, own device name) above a sorted list of peer identities
 * taken from the activity's PhoneController, or a single placeholder row when the service runs
 * without a usable Wi-Fi link. onCreateView inflates the layout, creates the adapter and wires the
 * listener classes, each of which holds this fragment and reaches its package-level members.
 * onResume registers the network-state receiver and fills status and list, and onPause unregisters
 * it. The list is rebuilt by refresh() and by the message handler, and the options menu forwards
 * disconnect and clear requests to the phone controller.
 */
package com.melvario.btcom.fragments;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.R;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.net.NetUtils;
import com.melvario.btcom.service.WFIdentityObject;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;
import com.melvario.btcom.state.InterfaceType;
import com.melvario.btcom.state.NetworkState;

import java.net.NetworkInterface;
import java.util.Iterator;
import java.util.List;

public class WifiDevicesFragment extends Fragment implements HandlerHost {

    public static String deviceWfAddressKey = "device_wf_address";
    public static String deviceWfNameKey = "device_wf_name";
    /**
     * Items are WFIdentityObject peers or the placeholder.
     */
    ArrayAdapter adapter;
    WifiOffIdentity wifiOffEntry;
    private ListView devicesList;
    private FloatingActionButton addDeviceButton;
    private TextView deviceNameView;
    private TextView ipAddressView;
    private TextView ssidView;
    /**
     * Created with the fragment, so it dispatches on the looper of the thread that constructed it;
     * getMessageHandler hands it out.
     */
    private final Handler handler = new WifiFragmentHandler(this);
    private final BroadcastReceiver stateReceiver = new WifiStateReceiver(this);
    /**
     * Registered in onResume and unregistered in onPause, so the receiver only listens while the
     * fragment is resumed.
     */
    private final IntentFilter stateChangeFilter = new IntentFilter(WifiManager
            .NETWORK_STATE_CHANGED_ACTION);
    private AdapterView.OnItemClickListener itemClickListener = new DeviceItemClickListener(this);

    private void bindViews(View view) {
        ssidView = (TextView) view.findViewById(R.id.wifi_fragment_ssid);
        devicesList = (ListView) view.findViewById(R.id.wifi_devices);
        ipAddressView = (TextView) view.findViewById(R.id.wifi_fragment_ip_address);
        deviceNameView = (TextView) view.findViewById(R.id.wifi_fragment_device_name);
        addDeviceButton = (FloatingActionButton) view.findViewById(R.id
                .button_add_new_wifi_device);
        addDeviceButton.setOnClickListener(new AddDeviceClickListener(this));

        // adapter must already exist here; onCreateView assigns it before calling bindViews.
        devicesList.setAdapter(adapter);
        devicesList.setOnItemClickListener(itemClickListener);

        Button settingsButton = (Button) view.findViewById(R.id.wifi_change_settings);
        settingsButton.setOnClickListener(new WifiSettingsClickListener(this));

        Button pickButton = (Button) view.findViewById(R.id.wifi_connect);
        pickButton.setOnClickListener(new PickNetworkClickListener(this));
    }

    private boolean shouldShowWifiOffEntry() {
        BFActivity bfActivity = (BFActivity) getActivity();
        // Unboxes the stored Boolean preferences; the placeholder is wanted only when the service
        // runs and isWifiConnected is false.
        return ((Boolean) PrefStore.readValue(bfActivity, PrefKeys.serviceRunning)).booleanValue
                () && !isWifiConnected();
    }

    private boolean isWifiConnected() {
        BFActivity bfActivity = (BFActivity) getActivity();
        // && binds tighter than ||, so this reads (Wi-Fi service on and Wi-Fi enabled) or (hotspot
        // on and hotspot enabled), checking that interfaces are enabled rather than connected;
        // e.g. hotspot running and enabled gives true with the Wi-Fi service off.
        return ((Boolean) PrefStore.readValue(bfActivity, PrefKeys.wifiServiceRunning))
                .booleanValue() && NetworkState.isInterfaceEnabled(bfActivity,
                InterfaceType.WIFI) || ((Boolean) PrefStore.readValue(bfActivity, PrefKeys
                .wifiApRunning)).booleanValue() && NetworkState.isInterfaceEnabled(bfActivity,
                InterfaceType.WIFI_AP);
    }

    final void loadDevices() {
        // Clearing first keeps repeated calls from duplicating rows; with no phone or no
        // connection list the list is left empty.
        adapter.clear();
        PhoneController pc = ((BFActivity) getActivity()).getPhone();
        if (pc != null) {
            List connectionList = pc.getConnectionList();
            if (connectionList != null) {
                Iterator ix = connectionList.iterator();
                while (ix.hasNext()) {
                    // The cast throws ClassCastException for any element that isn't a
                    // WFIdentityObject.
                    adapter.add((WFIdentityObject) ix.next());
                }
                // Sorting puts null-named identities first, then orders by case-sensitive name.
                adapter.sort(new IdentityComparator(this));
                adapter.notifyDataSetChanged();
            }
        }
    }

    final void updateStatus() {
        // Both views start as "Unavailable" so a branch that sets neither, or only one, leaves
        // that text.
        ssidView.setText("Unavailable");
        ipAddressView.setText("Unavailable");
        BFActivity bfActivity = (BFActivity) getActivity();
        NetworkInterface apInterface;
        // Client Wi-Fi wins: the hotspot branch is reached only when Wi-Fi is not both enabled and
        // connected.
        if (NetworkState.isInterfaceEnabled(bfActivity, InterfaceType.WIFI) && NetworkState
                .isInterfaceConnected(bfActivity, InterfaceType.WIFI)) {
            ssidView.setText(getSsid());
            ipAddressView.setText(getIpAddress());
            return;
        } else if (NetworkState.isInterfaceEnabled(bfActivity, InterfaceType.WIFI_AP)) {
            String wifiApInterfaceName = (String) PrefStore.readValue(bfActivity,
                    PrefKeys.wifiApInterfaceName);
            // Example: with a stored name "ap0" and no such interface, the SSID view reads "ap0
            // not found" and the address stays "Unavailable".
            apInterface = NetUtils.getInterfaceByName(wifiApInterfaceName);
            if (apInterface != null) {
                ssidView.setText(String.format("Wifi Hotspot (%s)", wifiApInterfaceName));
                ipAddressView.setText(NetUtils.getHostAddress(apInterface));
                return;
            } else {
                ssidView.setText(String.format("%s not found", wifiApInterfaceName));
                return;
            }
        } else {
            return;
        }
    }

    private String getSsid() {
        BFActivity bfActivity = (BFActivity) getActivity();
        // Falls back to "n/a" when Wi-Fi isn't connected; otherwise the SSID is returned as
        // WifiManager reports it.
        return NetworkState.isInterfaceConnected(bfActivity, InterfaceType.WIFI) ?
                bfActivity.getWifiManager().getConnectionInfo().getSSID() : "n/a";
    }

    final String getIpAddress() {
        BFActivity bfActivity = (BFActivity) getActivity();
        // Formatter.formatIpAddress turns WifiManager's int address into dotted-quad text;
        // AddDeviceClickListener uses the result to prefill its dialog.
        return NetworkState.isInterfaceConnected(bfActivity, InterfaceType.WIFI) ? Formatter
                .formatIpAddress(bfActivity.getWifiManager().getConnectionInfo().getIpAddress())
                : "n/a";
    }

    @Override
    public Handler getMessageHandler() {
        return handler;
    }

    @Override
    public void refresh() {
        // Rebuilds the list from the phone controller, the same work the what-25 handler message
        // triggers.
        loadDevices();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_wifi_devices, menu);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (PhoneController.DEBUG) {
            Log.d(getClass().getSimpleName(), "onCreateView()");
        }
        // The instance is not retained, so a configuration change creates a new fragment and
        // reruns this setup.
        setRetainInstance(false);
        BFActivity bfActivity = (BFActivity) getActivity();
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        View rootView = layoutInflater.inflate(R.layout.fragment_wifi, viewGroup, false);
        adapter = new ArrayAdapter(bfActivity, R.layout.device_name);
        bindViews(rootView);
        wifiOffEntry = new WifiOffIdentity(this, getString(R.string.wifi_devices_wifi_is_off));
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                ((BFActivity) getActivity()).showHomeFragment();
                return true;
            // Refresh re-announces to the known and cached peers (and the group); clear and
            // refresh first empties the peer lists.
            case R.id.menu_wifi_refresh:
                PhoneController phone = ((BFActivity) getActivity()).getPhone();
                // With no phone controller the item is still consumed but does nothing.
                if (phone != null) {
                    phone.disconnect();
                }
                return true;
            case R.id.menu_wifi_clear_refresh:
                PhoneController pc = ((BFActivity) getActivity()).getPhone();
                if (pc != null) {
                    pc.clearAll();
                }
                return true;
            default:
                // Other items go to the base class, which returns false for items it doesn't
                // handle.
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        if (PhoneController.DEBUG) {
            Log.d(getClass().getSimpleName(), "onPause()");
        }
        // Pairs with the registration in onResume; unregistering a receiver that isn't registered
        // throws IllegalArgumentException.
        super.onPause();
        ((BFActivity) getActivity()).unregisterReceiver(stateReceiver);
    }

    @Override
    public void onResume() {
        if (PhoneController.DEBUG) {
            Log.d(getClass().getSimpleName(), "onResume()");
        }
        super.onResume();
        BFActivity bfActivity = (BFActivity) getActivity();
        bfActivity.registerReceiver(stateReceiver, stateChangeFilter);
        // Status is recomputed on each resume, since network state may have changed while paused.
        updateStatus();
        // The cast assumes the settings store holds a CharSequence for this key.
        deviceNameView.setText((CharSequence) bfActivity.getSettingsStore().read(PrefKeys.wifiMyName));
        // Both paths clear the adapter first, so a resume leaves the placeholder as the only row.
        if (shouldShowWifiOffEntry()) {
            adapter.clear();
            adapter.add(wifiOffEntry);
            adapter.notifyDataSetChanged();
        } else {
            loadDevices();
        }
        bfActivity.getSupportActionBar().setTitle(R.string.manage_wifi_devices);
        bfActivity.setCurrentFragment(this);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Only logs, when PhoneController.DEBUG is set; no fragment state is added to the bundle.
        if (PhoneController.DEBUG) {
            Log.d(getClass().getSimpleName(), "onSaveInstanceState()");
        }
        super.onSaveInstanceState(bundle);
    }
}
