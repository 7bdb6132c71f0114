/*
 * Declares each setting as a PrefKey that bundles its stored key, the class PrefStore uses to pick
 * a typed getter or setter, and the default returned when nothing is stored. The default's runtime
 * type must match the declared class, because PrefStore casts it. PrefStore compares keys by
 * identity, so callers must use these instances rather than building equal ones.
 */
package com.melvario.btcom.settings;

import android.net.Uri;
import android.provider.Settings;

/**
 * A simple class to store raw data related to preferences.<br>
 * <br>
 * Values need to match the settings.xml file.<br>
 */
public final class PrefKeys {
	
	public static final PrefKey startOnBoot = new PrefKey("pref_service_start_on_boot", Boolean.class, true);
	/**
	 * Master switch: NetworkState.isServiceEnabled is true only when this is on and some interface
	 * is active.
	 */
	public static final PrefKey serviceRunning = new PrefKey("pref_service_running", Boolean.class, true);
	public static final PrefKey serviceOngoing = new PrefKey("pref_service_ongoing", Boolean.class, false);
	
	/**
	 * The Wi-Fi, hotspot and Bluetooth flags are each ANDed with live system state in
	 * NetworkState, so switching one off hides that interface even when it is up.
	 */
	public static final PrefKey wifiServiceRunning = new PrefKey("pref_service_running_wifi", Boolean.class, true);
	public static final PrefKey wifiApRunning = new PrefKey("pref_service_running_wifi_ap", Boolean.class, true);
	public static final PrefKey wifiDirectRunning = new PrefKey("pref_service_running_wifi_direct", Boolean.class, true);
	public static final PrefKey btServiceRunning = new PrefKey("pref_service_running_bt", Boolean.class, true);
	
	/**
	 * The empty default makes PrefStore generate and store a name on first read.
	 */
	public static final PrefKey wifiMyName = new PrefKey("pref_wifi_my_name", String.class, "");
	/**
	 * Also starts empty; PrefStore generates and stores a 17-character id on first read.
	 */
	public static final PrefKey wifiUuid = new PrefKey("pref_wifi_uuid", String.class, "");
	public static final PrefKey wifiTcpPort = new PrefKey("pref_wifi_tcp_port", Integer.class, 30494);
	public static final PrefKey wifiApInterfaceName = new PrefKey("pref_wifi_ap_network_interface_name", String.class, "wlan0");
	public static final PrefKey showAddButtonRow = new PrefKey("pref_show_add_button_row", Boolean.class, false);
	public static final PrefKey wifiCheckSleepPolicy = new PrefKey("pref_wifi_check_sleep_policy", Boolean.class, true);
	
	public static final PrefKey notificationEnabled = new PrefKey("pref_notification_enabled", Boolean.class, true);
	/**
	 * Held as a Uri, but PrefStore stores it as its string form.
	 */
	public static final PrefKey notificationRingtone = new PrefKey("pref_notification_ringtone", Uri.class, Settings.System.DEFAULT_NOTIFICATION_URI);
    public static final PrefKey notificationVibrate = new PrefKey("pref_notification_vibrate", Boolean.class, true);

    public static final PrefKey msgPassphrase = new PrefKey("pref_msg_passphrase", String.class, "CHANGE_ME_PASSPHRASE");
    
    public static final PrefKey wifiDirectBeta = new PrefKey("pref_wifi_direct_beta", Boolean.class, false);
}
