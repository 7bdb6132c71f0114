/*
 * Opens the EULA dialog from the settings screen when its preference is clicked; the Ok button
 * only dismisses it, and returning true tells the framework the click was handled.
 */
package com.melvario.btcom.settings;

import android.preference.Preference;

import com.melvario.eula.Eula;

class EulaClickListener implements Preference.OnPreferenceClickListener {
	
	final SettingsActivity activity;
	
	EulaClickListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Eula.createEulaDialog(activity).setPositiveButton("Ok", null).show();
		return true;
	}

}
