/*
 * Reads and writes preference values on the app's default shared preferences, choosing the
 * SharedPreferences call from the class the PrefKey declares. Booleans, strings and integers map
 * directly, a Uri is stored as its string, and any other class throws IllegalArgumentException.
 * Reading the name or id key can also write: an empty value is replaced by a generated one, which
 * is persisted through writeValue and returned.
 */
package com.melvario.btcom.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.melvario.btcom.dialog.BluetoothNameDialog;

import java.util.UUID;

public final class PrefStore {
	
	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static Object readValue(Context context, PrefKey key) {
		SharedPreferences prefs = getPreferences(context);
		final Class<?> type = key.getType();
		final Object result;
		
		if (type == Boolean.class) {			
			// The default is cast to the declared class, so a key whose default has another type
			// throws ClassCastException.
			result = type.cast(prefs.getBoolean(key.getKey(), (Boolean) key.getDefaultValue()));			
		} else if (type == String.class) {			
			result = type.cast(prefs.getString(key.getKey(), (String) key.getDefaultValue()));
			// An empty name falls back to the bluetooth name or a generated one and is stored
			if (key == PrefKeys.wifiMyName && "".equals(result)) {
				String name = null;
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				// A missing adapter, or an adapter name that is null or empty, falls through to a
				// generated name.
				if (adapter != null && adapter.getName() != null && !"".equals(adapter.getName())) {
					name = adapter.getName();
				} else {
					name = BluetoothNameDialog.generateName();
				}
				// Storing the name makes later reads return it instead of generating a new one.
				writeValue(context, key, name);
				return name;
			}
			// Keys are matched by identity, so only the PrefKeys.wifiUuid instance gets an id
			// generated.
			if (key == PrefKeys.wifiUuid && "".equals(result)) {
				// The first 17 characters keep two full groups and three characters of the third;
				// for example, 123e4567-e89b-42d3-a456-426614174000 becomes 123e4567-e89b-42d.
				String uuid = UUID.randomUUID().toString().substring(0, 17);				
				writeValue(context, key, uuid);
				return uuid;
			}			
		} else if (type == Integer.class) {			
			result = type.cast(prefs.getInt(key.getKey(), (Integer) key.getDefaultValue()));
		} else if (type == Uri.class) {
			// The Uri default becomes a string for getString, and whichever string comes back is
			// parsed into a Uri.
			result = type.cast(Uri.parse(prefs.getString(key.getKey(), ((Uri) key.getDefaultValue()).toString())));
		} else {
			throw new IllegalArgumentException(String.format("Class %s not implemented", type));
		}
		
		return result;
	}
	
	/**
	 * The value must match the key's declared class; a mismatch throws ClassCastException, and a
	 * null Boolean or Integer throws NullPointerException when unboxed.
	 */
	public static void writeValue(Context context, PrefKey key, Object value) {	
		SharedPreferences prefs = getPreferences(context);
		final Class<?> type = key.getType();
		final SharedPreferences.Editor editor = prefs.edit();
		
		if (type == Boolean.class) {			
			editor.putBoolean(key.getKey(), (Boolean) value);			
		} else if (type == String.class) {			
			editor.putString(key.getKey(), (String) value);
		} else if (type == Integer.class) {			
			editor.putInt(key.getKey(), (Integer) value);			
		} else if (type == Uri.class) {
			editor.putString(key.getKey(), value.toString());			
		} else {
			throw new IllegalArgumentException(String.format("Class %s not implemented", type));
		}
		
		editor.commit();
		return;
	}
}
