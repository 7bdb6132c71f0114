/*
 * Creates or edits a contact in a dialog. The factories put a Bluetooth address, a Wi-Fi address
 * or a contact ID into the arguments. onCreateDialog picks a mode from them and builds an
 * AddContactAction or UpdateContactAction around the contact being edited. Tapping an address
 * field opens ExistingChooserDialog, which reports back through onDeviceChosen; tapping the
 * Android contact field launches the system contact picker, whose result arrives in
 * onActivityResult. OK copies the name field into the contact, runs the action against the
 * activity's contact manager, shows a toast and refreshes the phone fragment.
 */
package com.melvario.btcom.dialog.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.R;
import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.fragments.HandlerHost;
import com.melvario.btcom.dialog.ExistingChooserDialog;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.state.InterfaceType;

public final class ManageContactDialog extends DialogFragment
        implements DialogInterface.OnClickListener, View.OnClickListener, HandlerHost {

    /**
     * Set in onCreateDialog; populateFields, onActivityResult and the OK handler use it, so they
     * depend on that having run first.
     */
    private BFActivity activity;
    private EditText nameField, bluetoothMacField, wifiMacField;
    /**
     * Holds the contact being edited; it stays null when no address argument is present and the
     * contact ID is 0, and every later use dereferences it.
     */
    private ContactAction action;

    private EditText androidContactField;
    /**
     * Read with getLong, which gives 0 when the argument is absent, so the address-based factories
     * leave this at 0.
     */
    private long contactId;

    //new instances methods
    public static ManageContactDialog newInstanceForContact(long contactId) {
        Bundle args = new Bundle();
        args.putLong("CONTACT_ID", contactId);
        ManageContactDialog dialog = new ManageContactDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public static ManageContactDialog newInstanceForBluetooth(String deviceName, String btAddress) {

        Bundle args = new Bundle();
        args.putString("BT_MAC", btAddress);
        args.putString("SUGGESTED_NAME", deviceName);
        ManageContactDialog dialog = new ManageContactDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public static ManageContactDialog newInstanceForWifi(String deviceName, String wfAddress) {

        Bundle args = new Bundle();
        args.putString("WF_MAC", wfAddress);
        args.putString("SUGGESTED_NAME", deviceName);
        ManageContactDialog dialog = new ManageContactDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Lets absent addresses display as empty text.
     */
    private static String nullToEmpty(String string) {
        return string == null ? "" : string;
    }

    private void bindViews(View v) {
        nameField = (EditText) v.findViewById(R.id.fragment_manage_contact_bluefi_name);
        bluetoothMacField = (EditText) v.findViewById(R.id.fragment_manage_contact_bt_mac);
        wifiMacField = (EditText) v.findViewById(R.id.fragment_manage_contact_wf_mac);
        androidContactField = (EditText) v.findViewById(R.id.fragment_manage_contact_android_contact);
    }

    private void populateFields(ContactItem contactItem) {
        nameField.setText(contactItem.getName());
        bluetoothMacField.setText(nullToEmpty(contactItem.getBluetoothAddress()));
        wifiMacField.setText(nullToEmpty(contactItem.getWifiAddress()));

        //should bother to use AsyncTask?
        if (contactItem.getContactId() != Long.MIN_VALUE) {
            // Appends the ID to Contacts.CONTENT_URI, so ID 42 addresses the single contact row
            // 42.
            Uri linkedContact = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI,
                    contactItem.getContactId());
            Cursor contactsCursor = activity.getContentResolver().query(linkedContact,
                    new String[]{
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.DISPLAY_NAME
                    }, null, null, null);

            int displayName = contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

            // Falls back to the hint when the linked row no longer exists or the name column is
            // missing.
            if (contactsCursor.moveToFirst() && displayName != -1)
                androidContactField.setText(contactsCursor.getString(displayName));
            else
                androidContactField.setHint(R.string.manage_contact_tap_to_ass);
            contactsCursor.close();
        } else
            androidContactField.setHint(R.string.manage_contact_tap_to_ass);
    }


    private void launchChooser(InterfaceType type) {
        ExistingChooserDialog cd = ExistingChooserDialog.newInstance(type, contactId);
        // Targeting this fragment lets ExistingChooserDialog cast getTargetFragment() back to this
        // class and call onDeviceChosen.
        cd.setTargetFragment(this, 0);
        ((BFActivity) getActivity()).showDialog(cd);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (PhoneController.DEBUG) Log.d(getClass().getSimpleName(), "onCreateDialog()");

        int title = 0;

        activity = ((BFActivity) getActivity());

        setRetainInstance(false);
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_manage_contact, null);

        bindViews(v);

        // The mode is picked by the first argument present, in this order: Bluetooth address,
        // Wi-Fi address, Wi-Fi Direct address, then contact ID.
        String btAddress = getArguments().getString("BT_MAC");
        String wfAddress = getArguments().getString("WF_MAC");
        String p2pDevice = getArguments().getString("WF_P2P_MAC");
        contactId = getArguments().getLong("CONTACT_ID");
        // Defaults to an empty string, so neither the name field nor a new contact gets null from
        // this argument.
        String defName = getArguments().getString("SUGGESTED_NAME", "");


        // Both address fields open the device chooser unless a mode below removes the listener.
        bluetoothMacField.setOnClickListener(this);
        wifiMacField.setOnClickListener(this);

        if (btAddress != null) {
            title = R.string.manage_contact_add_bt;
            nameField.setText(defName);
            bluetoothMacField.setText(btAddress);
            // A Bluetooth address given by the caller is fixed, so only the Wi-Fi field still
            // opens the chooser.
            bluetoothMacField.setOnClickListener(null);

            action = new AddContactAction(btAddress, null, defName);
        } else if (wfAddress != null) {
            title = R.string.manage_contact_add_wf;
            nameField.setText(getArguments().getString("SUGGESTED_NAME", ""));
            wifiMacField.setText(wfAddress);
            // Likewise the given Wi-Fi address is fixed, while the Bluetooth field still opens the
            // chooser.
            wifiMacField.setOnClickListener(null);

            action = new AddContactAction(null, wfAddress, defName);
        } else if (p2pDevice != null) {
            title = R.string.manage_contact_add_wf_p2p;
            nameField.setText(defName);
            // Wi-Fi Direct mode has no visible address field, so the address is set only on the
            // contact.
            ContactItem contactItem = new ContactItem(defName);
            contactItem.setWifiDirectAddress(p2pDevice);
            action = new AddContactAction(contactItem);
        } else {
            // A zero ID matches no branch, leaving action null and the title at 0.
            if (contactId != 0) {
                ContactItem contactItem = (ContactItem) activity.getContactManager().getContactById(contactId);

                if (contactItem != null) {
                    populateFields(contactItem);

                    // The same stored object is changed by onDeviceChosen and onActivityResult and
                    // then passed to updateContact on OK.
                    action = new UpdateContactAction(contactItem);
                    title = R.string.manage_contact;
                } else {
                    Toast.makeText(activity,
                            String.format("Contact id %s not found.", contactId),
                            Toast.LENGTH_SHORT).show();
                    // A contact with no stored row, so a save reports failure.
                    action = new UpdateContactAction(new ContactItem(defName));
                    title = R.string.manage_contact;
                }
            }
        }

        // Linking an Android contact is available in every mode.
        androidContactField.setOnClickListener(this);

        AlertDialog.Builder builder = null;

        builder = new AlertDialog.Builder(getActivity())
                .setTitle(title).setView(v)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, this);

        return builder.create();
    }

    /**
     * Called by ExistingChooserDialog after a tap; it updates the action's contact and, for
     * Bluetooth and Wi-Fi, the matching text field as well.
     */
    public void onDeviceChosen(InterfaceType type, String selectedAddress) {
        switch (type) {
            case BLUETOOTH: //bt address chosen
                action.getContact().setBluetoothAddress(selectedAddress);
                bluetoothMacField.setText(selectedAddress);
                break;
            case WIFI: //wifi address chosen
                action.getContact().withWifiAddress(selectedAddress);
                wifiMacField.setText(selectedAddress);
                break;
            case WIFI_DIRECT:
                ((ContactItem) action.getContact()).setWifiDirectAddress(selectedAddress);
                break;
        }
    }

    @Override
    public Handler getMessageHandler() {
        return null;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker returns a non-OK result, possibly with no data, so nothing is
        // changed.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            // Reads the picked contact's _ID and display name from the URI the picker returned.
            case 4: //android contact request
                Uri contactPickerUri = data.getData();

                Cursor contactPickerCursor = activity.getContentResolver()
                        .query(contactPickerUri, new String[]{
                                        ContactsContract.Contacts._ID,
                                        ContactsContract.Contacts.DISPLAY_NAME},
                                null, null, null);

                int idCol = contactPickerCursor.getColumnIndex(ContactsContract.Contacts._ID);
                int displayNameColumn =
                        contactPickerCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                // Only the first row is read; an empty cursor leaves the fields and the contact
                // unchanged.
                if (contactPickerCursor.moveToFirst()) {
                    String displayName = contactPickerCursor.getString(displayNameColumn);
                    // The picked contact's _ID is stored with setContactId.
                    action.getContact().setContactId(contactPickerCursor.getLong(idCol));


                    // The picked contact's display name replaces whatever was typed into the name
                    // field.
                    nameField.setText(displayName);
                    androidContactField.setText(displayName);
                }
                contactPickerCursor.close();
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case Dialog.BUTTON_POSITIVE: //save the contact
                // The name field's text is written on every save.
                action.getContact().withName(nameField.getText().toString());
                // The activity's contact manager serves as the ContactDatabase; on both failure
                // and success the code goes on to reload contacts and refresh the phone fragment.
                if (!action.execute(activity.getContactManager()))
                    Toast.makeText(activity, "Failed.", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(activity, action.getSuccessMessage(), Toast.LENGTH_SHORT).show();

                activity.getPhoneFragment().refreshContacts();
                activity.getPhoneFragment().refresh();

                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Compares view identity with the bound fields; a field whose listener was removed in
        // onCreateDialog never reaches here.
        if (bluetoothMacField == v)
            launchChooser(InterfaceType.BLUETOOTH);
        else if (wifiMacField == v)
            launchChooser(InterfaceType.WIFI);
        else if (androidContactField == v) {
            Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            // Request code 4 ties the picker's result to the matching branch in onActivityResult.
            startActivityForResult(pickContact, 4);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Calls setCancelable(true) on each view creation before the default view is built.
        this.setCancelable(true);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        // Lifecycle logging happens only when PhoneController.DEBUG is set.
        if (PhoneController.DEBUG) Log.d(getClass().getSimpleName(), "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (PhoneController.DEBUG) Log.d(getClass().getSimpleName(), "onResume()");
    }

}
