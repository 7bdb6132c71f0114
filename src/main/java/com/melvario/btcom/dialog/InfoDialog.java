/*
 * Shows the local Bluetooth adapter name and the Wi-Fi name saved in preferences in an info dialog
 * with a single OK button.
 */
package com.melvario.btcom.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.R;
import com.melvario.btcom.fragments.HandlerHost;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.p2p.WifiP2pConnectivityManager;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;

public class InfoDialog extends DialogFragment implements HandlerHost {

    @Override
    public Handler getMessageHandler() {
        return null;
    }

    public static InfoDialog newInstance() {
        return new InfoDialog();
    }

    @Override
    public void refresh() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_info, null);

        // The host activity must be a BFActivity; otherwise this cast throws ClassCastException.
        BFActivity bfa = (BFActivity) this.getActivity();
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

        // getDefaultAdapter() returns null when the device has no Bluetooth, so the label falls
        // back to "Not Found".
        String bluetoothName = mAdapter != null ? mAdapter.getName() : "Not Found";

        String wifiName = null;
        // Walks the phone controller, the P2P manager and the self device, stopping at the first
        // null; wifiName stays null if any link is missing.
        PhoneController pc = bfa.getPhone();
        if (pc != null) {
            WifiP2pConnectivityManager wm = pc.getP2pManager();
            if (wm != null) {
                WifiP2pDevice wd = wm.getSelfDevice();
                if (wd != null) {
                    wifiName = wd.deviceName;
                }
            }
        }

        TextView bluetoothNameView = (TextView) v.findViewById(R.id.infoFragment_bluetoothName);
        TextView wifiNameView = (TextView) v.findViewById(R.id.infoFragment_wifiName);

        bluetoothNameView.setText(bluetoothName);
        // The Wi-Fi label shows the PrefStore value under PrefKeys.wifiMyName, cast to
        // CharSequence.
        wifiNameView.setText((CharSequence) PrefStore.readValue(getActivity(), PrefKeys.wifiMyName));
        // A null OK listener means the button only dismisses the dialog.
        AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this.getActivity())

                .setTitle(getActivity().getString(R.string.info))
                .setView(v)
                .setPositiveButton(R.string.ok, null);

        return infoDialogBuilder.create();
    }


}
