/*
 * Builds the settings screen from the settings XML resource and attaches listeners to its
 * preferences by key. The service switch gets a change listener that can veto turning it off. The
 * ongoing and per-interface checkboxes send broadcasts on click, and the two legal entries open
 * dialogs.
 */
package com.melvario.btcom.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.melvario.btcom.R;

public final class SettingsActivity extends PreferenceActivity {
	
    @SuppressWarnings("deprecation") @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        
		// findPreference returns null for a key absent from the XML, which would throw
		// NullPointerException on the next line; the cast also requires that the preference be a
		// checkbox.
		final CheckBoxPreference enableService = (CheckBoxPreference) getPreferenceScreen().findPreference("pref_service_running");
		enableService.setOnPreferenceChangeListener(new ServiceRunningChangeListener(this, enableService));
		
		((CheckBoxPreference) getPreferenceScreen().findPreference("pref_service_ongoing")).setOnPreferenceClickListener(new OngoingSettingClickListener(this));

		// A single instance serves all three interface checkboxes, because it holds only the
		// activity.
		final StateUpdateClickListener stateListener = new StateUpdateClickListener(this);
		
		((CheckBoxPreference) getPreferenceScreen().findPreference("pref_service_running_bt")).setOnPreferenceClickListener(stateListener);
		((CheckBoxPreference) getPreferenceScreen().findPreference("pref_service_running_wifi")).setOnPreferenceClickListener(stateListener);
		((CheckBoxPreference) getPreferenceScreen().findPreference(PrefKeys.wifiApRunning.getKey())).setOnPreferenceClickListener(stateListener);
		
		getPreferenceScreen().findPreference("pref_legal_eula").setOnPreferenceClickListener(new EulaClickListener(this));
		getPreferenceScreen().findPreference("pref_legal_lgpl").setOnPreferenceClickListener(new LgplClickListener(this));
    }
}
