/*
 * Sends the update-state broadcast when an interface checkbox is clicked, so a receiver for that
 * action can react; returning true marks the click handled.
 */
package com.melvario.btcom.settings;

import android.content.Intent;
import android.preference.Preference;

class StateUpdateClickListener implements Preference.OnPreferenceClickListener {
	
	final SettingsActivity activity;

	StateUpdateClickListener(SettingsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.sendBroadcast(new Intent("com.melvario.btcom.BTSERVICE_UPDATE_STATE"));
		return true;
	}
}
