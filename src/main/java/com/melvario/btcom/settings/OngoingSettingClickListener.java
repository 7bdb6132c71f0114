/*
 * Sends the update-ongoing-setting broadcast each time the ongoing-service checkbox is clicked, so
 * a receiver registered for that action can react; returning true marks the click handled.
 */
package com.melvario.btcom.settings;

import android.content.Intent;
import android.preference.Preference;

class OngoingSettingClickListener implements Preference.OnPreferenceClickListener {
	
	final SettingsActivity activity;
	
	OngoingSettingClickListener(SettingsActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.sendBroadcast(new Intent("com.melvario.btcom.BTSERVICE_UPDATE_ONGOING_SETTING"));
		return true;
	}

}
