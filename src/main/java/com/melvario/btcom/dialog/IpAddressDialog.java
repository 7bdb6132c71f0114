/*
 * Lets the user enter an IPv4 address in four fields and asks the Wi-Fi connection manager to look
 * up the device at that address. newInstance stores a starting address in the arguments, and
 * onCreateDialog splits it into the four octet fields. On OK, readAddress joins the fields back
 * with dots and passes the result to refreshDevice, followed by a toast. Cancel goes to the same
 * listener but matches no case, so it only dismisses the dialog.
 */
package com.melvario.btcom.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.R;
import com.melvario.btcom.fragments.HandlerHost;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.net.WifiConnectivityManager;

import java.util.StringTokenizer;

public class IpAddressDialog extends DialogFragment implements DialogInterface.OnClickListener, HandlerHost {
    private static final String ARG_IP_ADDRESS = "ARG_IP_ADDRESS";

    /**
     * Bound in onCreateDialog; readAddress must not run before that.
     */
    private EditText octet0, octet1, octet2, octet3;

    public static IpAddressDialog newInstance(String ipAddress) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_IP_ADDRESS, ipAddress);
        IpAddressDialog dialog = new IpAddressDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Joins the fields exactly as typed, without validation, so fields 10, empty, 0 and 1 give
     * "10..0.1".
     */
    private String readAddress() {
        return String.format("%s.%s.%s.%s",
                octet0.getText().toString(),
                octet1.getText().toString(),
                octet2.getText().toString(),
                octet3.getText().toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_wifi_add, null);

        octet0 = (EditText) v.findViewById(R.id.fragment_wifi_add_ip_address_0);
        octet1 = (EditText) v.findViewById(R.id.fragment_wifi_add_ip_address_1);
        octet2 = (EditText) v.findViewById(R.id.fragment_wifi_add_ip_address_2);
        octet3 = (EditText) v.findViewById(R.id.fragment_wifi_add_ip_address_3);

        String ipAddress = getArguments().getString(ARG_IP_ADDRESS);
        // The argument must be non-null, since StringTokenizer throws NullPointerException on null
        // input; consecutive dots count as one separator.
        StringTokenizer tok = new StringTokenizer(ipAddress, ".");

        if (tok.countTokens() == 4) {
            octet0.setText(tok.nextToken());
            octet1.setText(tok.nextToken());
            octet2.setText(tok.nextToken());
            octet3.setText(tok.nextToken());
        }

        AlertDialog.Builder ipAddressDialogBuilder = new AlertDialog.Builder(this.getActivity())

                .setTitle("Add by IP address")
                .setView(v)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, this);

        return ipAddressDialogBuilder.create();
    }

    @Override
    public Handler getMessageHandler() {
        return null;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                PhoneController pc = ((BFActivity) getActivity()).getPhone();
                // The lookup and toast happen only when both the phone controller and its Wi-Fi
                // connection manager exist; otherwise OK does nothing visible.
                if (pc != null) {
                    WifiConnectivityManager wcm = pc.getConnection();
                    if (wcm != null) {
                        String ipAddress = readAddress();
                        wcm.refreshDevice(ipAddress);
                        Toast.makeText(getActivity(), "Attempting to find..." + ipAddress, android.widget.Toast.LENGTH_SHORT).show();
                    }
                }

                break;
        }

    }
}
