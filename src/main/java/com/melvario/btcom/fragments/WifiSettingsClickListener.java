/*
 * Starts WFSettingsActivity with an explicit intent built on the fragment's activity when the
 * Wi-Fi settings button is clicked.
 */
package com.melvario.btcom.fragments;

import android.content.Intent;
import android.view.View;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.WFSettingsActivity;

class WifiSettingsClickListener implements View.OnClickListener {
    final WifiDevicesFragment fragment;

    WifiSettingsClickListener(WifiDevicesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        BFActivity bfActivity = (BFActivity) fragment.getActivity();
        fragment.startActivity(new Intent(bfActivity, WFSettingsActivity.class));
    }
}
