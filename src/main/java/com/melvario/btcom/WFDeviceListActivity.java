/*
 * Shows the current Wi-Fi network's SSID and IP address, the user's name and multicast settings
 * from PhoneSettings, and a sorted list of devices taken from the bound phone service. onResume
 * registers a receiver for network state changes, binds the service, fills in the network and
 * settings views, and may offer to turn Wi-Fi on. Once onServiceBound runs, the activity gives the
 * service its handler and loads the device list. onPause unregisters the receiver, so the receiver
 * is registered only while the activity is in the foreground. The listener, receiver and handler
 * objects made in the constructor all hold this activity.
 */
package com.melvario.btcom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melvario.btcom.service.DataChannel;
import com.melvario.btcom.service.WFIdentityObject;
import com.melvario.btcom.service.WirelessStateChangeReceiver;
import com.melvario.btcom.settings.PhoneSettings;

import java.util.Iterator;
import java.util.List;

public final class WFDeviceListActivity extends AbstrPhoneActivity implements View.OnClickListener {
    public static String EXTRA_DEVICE_ADDRESS = "device_wf_address";
    public static String EXTRA_DEVICE_NAME = "device_wf_name";
    /**
     * Captured once in onCreate so that refreshDeviceList builds the title from the plain text
     * each time. For example, "Devices" with 3 entries becomes "Devices (3)", and a later refresh
     * gives "Devices (4)", not "Devices (3) (4)".
     */
    String originalTitle;
    WifiManager wifiManager;

    private TextView ipAddressView;
    private TextView ssidView;
    private TextView myNameView;
    private TextView multicastIpView;
    private TextView multicastPortView;
    private ListView devicesList;

    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Matches only network state changes. It is registered and unregistered together with
     * stateReceiver in onResume and onPause, and those calls must stay paired.
     */
    private final IntentFilter filter;
    private final BroadcastReceiver stateReceiver;
    private final Handler handler;
    private ArrayAdapter deviceAdapter;

    /**
     * The filter, receiver and handler are final, so they are built here rather than in onCreate.
     */
    public WFDeviceListActivity() {
        itemClickListener = new DeviceItemClickListener(this);
        filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        stateReceiver = new WifiStateReceiver(this);
        handler = new UpdateHandler(this);
    }

    /**
     * Runs only when phoneService is available. The service's setHandler hands the handler over on
     * a separate thread, so the handler may be installed after the list below has been read.
     */
    @Override
    public final void onServiceBound() {
        phoneService.setHandler(handler);
        refreshDeviceList();
    }

    @Override
    public final void onClick(View view) {
        // Clicks are ignored while the service is not running. Otherwise the service forwards an
        // identity request to its data channel's handler, if one exists.
        if ((view.getId() == R.id.button_send_my_identity) &&
                AbstrPhoneActivity.isServiceRunning(this)) {
            phoneService.requestIdentity();
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.device_list_wifi);

        // Leaving the activity reports RESULT_CANCELED unless some other code sets a different
        // result.
        setResult(Activity.RESULT_CANCELED);

        // Stretches the window to full height, because the layout parameters would otherwise keep
        // the default window size.
        ViewGroup.LayoutParams params = getWindow().getAttributes();
        params.height = ViewGroup.LayoutParams.FILL_PARENT;
        getWindow().setAttributes((WindowManager.LayoutParams) params);

        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        deviceAdapter = new ArrayAdapter(this, R.layout.device_name);

        originalTitle = (String) getTitle();

        ssidView = (TextView) findViewById(R.id.wifi_network_name);
        devicesList = (ListView) findViewById(R.id.wifi_devices);
        ipAddressView = (TextView) findViewById(R.id.wifi_ip_address);
        myNameView = (TextView) findViewById(R.id.wifi_my_name);
        multicastIpView = (TextView) findViewById(R.id.wifi_multicast_ip);
        multicastPortView = (TextView) findViewById(R.id.wifi_multicast_port);

        ((Button) findViewById(R.id.button_send_my_identity)).setOnClickListener(this);

        devicesList.setAdapter(deviceAdapter);
        devicesList.setOnItemClickListener(itemClickListener);

        ((Button) findViewById(R.id.wifi_change_settings)).setOnClickListener(
                new SettingsClickListener(this));
        ((Button) findViewById(R.id.wifi_connect)).setOnClickListener(new ConnectClickListener(this));
    }

    @Override
    protected final void onPause() {
        super.onPause();
        unregisterReceiver(stateReceiver);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        registerReceiver(stateReceiver, filter);
        // Binding completes asynchronously. The device list is therefore filled later in
        // onServiceBound, while the network views below are filled immediately.
        bindPhoneService();

        updateNetworkInfo();

        myNameView.setText(PhoneSettings.getMyName(this));
        multicastIpView.setText(PhoneSettings.getMulticastIp(this));
        multicastPortView.setText(String.valueOf(PhoneSettings.getMulticastPort(this)));

        // Shows the prompt only when all three conditions hold. "No" has no listener and simply
        // closes the dialog.
        if (PhoneSettings.shouldPromptWifiOn(this) && PhoneSettings.isWifiModeEnabled(this) && !wifiManager.isWifiEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("WiFi is off");
            builder.setMessage("Would you like to turn WiFi on?");
            builder.setPositiveButton("Yes", new WifiOffConfirmListener(this));
            builder.setNegativeButton("No", null);
            builder.show();
        }
    }

    /**
     * Must run only after the service is bound, because it reads phoneService directly. When the
     * service returns null, the adapter stays cleared and the title is left unchanged. Otherwise
     * every entry is added, sorted with DeviceComparator, and the view is told to redraw.
     */
    final void refreshDeviceList() {
        deviceAdapter.clear();
        List devices = phoneService.getWfDeviceList();
        if (devices != null) {
            setTitle(originalTitle + " (" + devices.size() + ")");
            Iterator iterator = devices.iterator();
            while (iterator.hasNext()) {
                deviceAdapter.add((WFIdentityObject) iterator.next());
            }
            deviceAdapter.sort(new DeviceComparator(this));
            deviceAdapter.notifyDataSetChanged();
        }
    }

    final void updateNetworkInfo() {
        // Both values fall back to "n/a" whenever WirelessStateChangeReceiver reports no Wi-Fi
        // connection. The check runs separately for each field.
        String ssid = WirelessStateChangeReceiver.isWifiConnected(this) ? wifiManager.getConnectionInfo().getSSID() : "n/a";
        ssidView.setText(ssid);

        String ip = WirelessStateChangeReceiver.isWifiConnected(this) ? DataChannel.formatIpAddress(wifiManager.getConnectionInfo()) : "n/a";
        ipAddressView.setText(ip);
    }

}
