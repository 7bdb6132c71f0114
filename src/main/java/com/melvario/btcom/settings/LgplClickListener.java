/*
 * Opens the LGPL notice dialog from the settings screen when its preference is clicked; Ok only
 * dismisses it, and returning true marks the click handled.
 */
package com.melvario.btcom.settings;

import android.preference.Preference;

import com.melvario.eula.Eula;

class LgplClickListener implements Preference.OnPreferenceClickListener {
    
    final SettingsActivity activity;
    
    LgplClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Eula.createLgplDialog(activity).setPositiveButton("Ok", null).show();
        return true;
    }

}
