/*
 * Drives the manage-contact dialog from the Bluetooth devices screen and from a contact row's
 * long-press menu. Its address fields are filled through chooser dialogs and its phone-book field
 * through a pick result. The tests then check the toast, the stored ContactItem and the contact
 * list after saving or cancelling. Helpers open the dialog (manage), work an address chooser
 * (choose) and read the stored contacts (stored), and tearDown calls Screens.stop() after each
 * test.
 */
package com.melvario.btcom.dialog.contact;

import static com.melvario.btcom.fragments.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.Host;
import com.melvario.btcom.R;
import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.contactstuff.ContactListView;
import com.melvario.btcom.fragments.Screens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Screens.HotspotWifi.class, Screens.NoArp.class}, instrumentedPackages = "org.apache.commons.io")
public class ManageContactDialogTest {
  // A Bluetooth address for the bonded device and a Wi-Fi address the peer announces; both end up
  // in the saved contact.
  static final String BT = "00:11:22:33:44:55";
  static final String WIFI = "1234abcd-1234-123";

  @After
  public void tearDown() throws Exception {
    Screens.stop();
  }

  /** The chooser opened by an address field: its rows, then a tap on one (or Cancel with -1). */
  static String choose(AlertDialog manage, int field, int pick) {
    // Clicking the address field itself opens the chooser, which is taken as the latest dialog
    // once the looper is idle. Its first row text is read before any tap, so a caller can check
    // what it offered even when it cancels. Either way the manage dialog must still be showing
    // afterwards.
    manage.findViewById(field).performClick();
    Host.idle();
    AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView rows = (ListView) chooser.findViewById(R.id.existingChooser_deviceList);
    String first = ((TextView) rows.getChildAt(0)).getText().toString();
    if (pick < 0) chooser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    else Screens.tap(rows, pick);
    Host.idle();
    assertTrue(manage.isShowing());
    return first;
  }

  static List<ContactItem> stored(BFActivity activity) {
    return activity.getContactManager().getAllContacts();
  }

  @Test
  public void addsAContactWithAddressesFromTheChoosersAndThePhoneBook() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    Screens.phoneBook();
    Screens.bond(BT, "Alice phone");
    BFActivity activity = Screens.start(true);
    // The announcement counts only once the connection maps the Wi-Fi address to an IP, which is
    // when the Wi-Fi chooser below has the peer as its first row.
    Screens.peerAnnounces("Dora", WIFI, () -> activity.getPhone().getConnection().getIpForMac(WIFI) != null);
    Screens.drawer(activity, 0);
    // Tapping the bonded device in the drawer's Bluetooth screen opens the dialog in add mode,
    // already holding BT as its Bluetooth address.
    Screens.tap((ListView) activity.findViewById(R.id.paired_devices), 0);
    AlertDialog manage = (AlertDialog) ShadowDialog.getLatestDialog();

    // Cancel leaves the field empty; a second open with a tap on row 0 fills in the peer's Wi-Fi
    // address.
    assertEquals("Dora\n" + WIFI, choose(manage, R.id.fragment_manage_contact_wf_mac, -1));
    assertEquals("", text(manage, R.id.fragment_manage_contact_wf_mac));
    choose(manage, R.id.fragment_manage_contact_wf_mac, 0);
    assertEquals(WIFI, text(manage, R.id.fragment_manage_contact_wf_mac));

    manage.findViewById(R.id.fragment_manage_contact_android_contact).performClick();
    ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
    // Only the low 16 bits are compared, so the check holds whatever the activity packs into the
    // upper bits of the request code.
    assertEquals(4, pick.requestCode & 0xffff);
    // Phone-book contact 7 resolves to Alice Smith, which becomes both the field text and the
    // saved name in place of the bonded device's name.
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
        new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
    Host.idle();
    assertEquals("Alice Smith", text(manage, R.id.fragment_manage_contact_android_contact));

    manage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.idle();
    assertEquals("Contact added.", ShadowToast.getTextOfLatestToast());
    ContactItem added = stored(activity).get(0);
    assertEquals("Alice Smith", added.getName());
    assertEquals(BT, added.getBluetoothAddress());
    assertEquals(WIFI, added.getWifiAddress());
    assertEquals(7, added.getContactId());
    // Back closes the devices screen, so the phone fragment's list, now holding the new contact,
    // can be checked.
    activity.onBackPressed();
    Host.idle();
    ContactListView list = activity.getPhoneFragment().contactList;
    assertEquals("Alice Smith", list.getContactAt(0).getName());
  }

  static AlertDialog manage(BFActivity activity) {
    ContactListView list = activity.getPhoneFragment().contactList;
    Screens.longPress(list, 0);
    ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
    // The menu ends with Manage contact then Delete, so the second-to-last item is Manage contact
    // whatever options come before it.
    int i = options.getCount() - 2; // "Manage contact"
    options.performItemClick(options.getChildAt(i), i, i);
    Host.idle();
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  @Test
  public void updatesAContactAndCancelChangesNothing() throws Exception {
    Screens.bond(BT, "Alice phone");
    long id = Screens.contact("Alice", null, WIFI);
    BFActivity activity = Screens.start(false);

    AlertDialog edit = manage(activity);
    assertEquals(activity.getString(R.string.manage_contact), shadowOf(edit).getTitle().toString());
    assertEquals(WIFI, text(edit, R.id.fragment_manage_contact_wf_mac));
    // With no peer announced, the Wi-Fi chooser offers only its empty row, and Cancel keeps the
    // stored Wi-Fi address.
    assertEquals("No devices available", choose(edit, R.id.fragment_manage_contact_wf_mac, -1));
    // Row 0 of the Bluetooth chooser is the bonded device; tapping it fills in its address.
    assertEquals("Alice phone\n" + BT, choose(edit, R.id.fragment_manage_contact_bt_mac, 0));
    assertEquals(BT, text(edit, R.id.fragment_manage_contact_bt_mac));
    ((EditText) edit.findViewById(R.id.fragment_manage_contact_bluefi_name)).setText("Alicia");
    edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.idle();
    assertEquals("Contact updated.", ShadowToast.getTextOfLatestToast());
    ContactItem updated = (ContactItem) activity.getContactManager().getContactById(id);
    assertEquals("Alicia", updated.getName());
    assertEquals(BT, updated.getBluetoothAddress());
    assertEquals(WIFI, updated.getWifiAddress());
    assertEquals("Alicia", activity.getPhoneFragment().contactList.getContactAt(0).getName());

    // A second edit that renames and then cancels must leave the stored name and the single stored
    // contact unchanged.
    AlertDialog again = manage(activity);
    ((EditText) again.findViewById(R.id.fragment_manage_contact_bluefi_name)).setText("Nobody");
    again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Host.idle();
    assertEquals("Alicia", activity.getContactManager().getContactById(id).getName());
    assertEquals(1, stored(activity).size());
  }

  @Test
  public void savingAContactDeletedMeanwhileFails() throws Exception {
    long id = Screens.contact("Alice", null, WIFI);
    BFActivity activity = Screens.start(false);
    // The contact is deleted behind the list's back, so opening it reports the missing id. Saving
    // then reports failure without storing it again.
    activity.getContactManager().deleteContact(stored(activity).get(0));
    AlertDialog edit = manage(activity);
    assertEquals("Contact id " + id + " not found.", ShadowToast.getTextOfLatestToast());
    edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.idle();
    assertEquals("Failed.", ShadowToast.getTextOfLatestToast());
    assertEquals(0, stored(activity).size());
  }
}
