/*
 * Reads and writes a few networking and ringtone settings directly on the app's default shared
 * preferences, each under a fixed key string with a built-in default. Getters return those
 * defaults while nothing is stored, and setters put one value and commit it. The TCP port key and
 * default match PrefKeys.wifiTcpPort, so PrefStore reads values written here, and the reverse also
 * holds.
 */
package com.melvario.btcom.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * Please use {@link PrefKeys} and {@link PrefStore} instead of this class.
 */
@Deprecated
public final class LegacyPreferences {
	
	/**
	 * Returned by getMulticastPort only while no port has been stored.
	 */
	private static final int DEFAULT_MULTICAST_PORT = 20938;
	private static final String DEFAULT_MULTICAST_ADDRESS = "228.123.234.197";
	
	
	public static String getMulticastAddress(Context context) {
		return getPreferences(context).getString("pref_wifi_multicast_address", DEFAULT_MULTICAST_ADDRESS);
	}
	
	public static void setMulticastPort(Context context, int port) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putInt("pref_wifi_multicast_port", port);
		// commit() blocks until the write finishes, so the value is stored before the method
		// returns.
		editor.commit();
	}
	
	public static void setMulticastAddress(Context context, String address) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString("pref_wifi_multicast_address", address);
		editor.commit();
	}	

	public static int getMulticastPort(Context context) {
		return getPreferences(context).getInt("pref_wifi_multicast_port", DEFAULT_MULTICAST_PORT);
	}
	
	public static void setTcpPort(Context context, int port) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putInt("pref_wifi_tcp_port", port);
		editor.commit();
	}

	public static int getTcpPort(Context context) {
		return getPreferences(context).getInt("pref_wifi_tcp_port", 30494);
	}

	public static Uri getRingtoneUri(Context context) {
		// The ringtone is kept as a string; with nothing stored, the platform default ringtone URI
		// is turned into text and parsed back into a Uri.
		return Uri.parse(getPreferences(context).getString("pref_ringtone", Settings.System.DEFAULT_RINGTONE_URI.toString()));
	}
	
	static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	static SharedPreferences.Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}
	
}
