/*
 * Decides whether a change to the service-running checkbox is accepted. Turning it off opens a
 * confirmation dialog and rejects the change for now; the dialog's Yes handler later unchecks the
 * box and stops the service through this object's fields. Turning it on is accepted at once, but
 * the service starts only if an interface is active; otherwise a notice is shown.
 */
package com.melvario.btcom.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import com.melvario.btcom.service.BlueFiPhoneService;
import com.melvario.btcom.state.NetworkState;

class ServiceRunningChangeListener implements Preference.OnPreferenceChangeListener {
		
	final SettingsActivity activity;
	final CheckBoxPreference preference;
		
	ServiceRunningChangeListener(SettingsActivity activity, CheckBoxPreference preference) {
		this.activity = activity;
		this.preference = preference;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean shouldChange = true;
		if (!((Boolean) newValue).booleanValue()) {
			final AlertDialog.Builder b = new AlertDialog.Builder(activity);
			b.setTitle("Note");
			b.setMessage("If the service is off, you will not be able to make nor receive bluetooth phone calls! Are you sure you want to do this?");
			b.setPositiveButton("Yes", new StopServiceClickListener(this));
			b.setNegativeButton("No", null);
			b.show();		
			// Returning false leaves the box checked and the stored value unchanged until Yes is
			// chosen.
			shouldChange = false;
		} else {
			if (NetworkState.isAnyInterfaceActive(activity)) {
				activity.startService(new Intent(activity, BlueFiPhoneService.class));
			} else {
				Toast.makeText(activity, "Service will be started when bluetooth and/or wifi is enabled", Toast.LENGTH_LONG).show();
			}
		}
		return shouldChange;
	}


}
