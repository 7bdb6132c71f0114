/*
 * Tests the phone fragment's contact list: which rows and indicators it draws for stored contacts,
 * and where taps, indicator clicks and long-press options lead. It also checks how service events
 * recolour indicators and raise toasts. Contacts and bonds are mostly set up through Screens
 * before the activity starts, and indicator states are compared by the colour of their drawables:
 * plain circle, accent or accent red. Helpers fetch the list and a view inside a row, read and
 * pick long-press options, and check the CallActivity intent a call starts, and tearDown stops
 * Screens after every test.
 */
package com.melvario.btcom.fragments;

import static com.melvario.btcom.fragments.Screens.color;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.Host;
import com.melvario.btcom.R;
import com.melvario.btcom.callactivity.CallActivity;
import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.contactstuff.ContactListView;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.connect.ConnectRing;
import com.melvario.btcom.state.InterfaceType;
import com.melvario.btcom.storage.ChatMessage;
import com.melvario.btcom.storage.ContactDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Screens.HotspotWifi.class, Screens.NoArp.class}, instrumentedPackages = "org.apache.commons.io")
public class ContactListFragmentTest {
  static final String ALICE_BT = "00:11:22:33:44:55";
  static final String BOB_WIFI = "1234abcd-1234-123";

  @After
  public void tearDown() throws Exception {
    Screens.stop();
  }

  static ContactListView list(BFActivity activity) {
    return activity.getPhoneFragment().contactList;
  }

  static View in(ContactListView list, int row, int id) {
    return list.getChildAt(row).findViewById(id);
  }

  @Test
  public void showsStoredContactsWithIndicatorsPhotoAndAddRow() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    Screens.phoneBook();
    Screens.bond(ALICE_BT, "Alice phone");
    // Alice is bonded and given 7 as her fourth argument. With READ_CONTACTS granted her row shows
    // a bitmap photo and no background, while Bob's has no drawable.
    Screens.contact("Alice", ALICE_BT, null, 7);
    Screens.contact("Bob", null, BOB_WIFI);
    // Carl is stored directly with only a Wi-Fi Direct address, and row 2 is the only one showing
    // the Wi-Fi Direct indicator.
    ContactItem carl = new ContactItem("Carl");
    carl.setWifiDirectAddress("aa:bb:cc:dd:ee:01");
    new ContactDatabase(Host.app()).insertContact(carl);
    // With the add-button row enabled the list has four children: three contacts and the add row
    // at index 3.
    Screens.setting("pref_show_add_button_row", true);
    BFActivity activity = Screens.start(false);

    ContactListView list = list(activity);
    assertEquals(4, list.getChildCount());
    assertEquals("Alice", ((TextView) in(list, 0, R.id.tv_ContactName)).getText().toString());
    assertTrue(shown(list, 0, R.id.iv_bt_indicator));
    assertFalse(shown(list, 0, R.id.iv_wf_indicator));
    assertFalse(shown(list, 0, R.id.contactListItem_wifiDirect));
    // A contact with no messages keeps the plain circle colour on the chat indicator.
    assertEquals(color(R.drawable.circle), color(in(list, 0, R.id.iv_chat_indicator)));
    ImageView photo = (ImageView) in(list, 0, R.id.iv_picture);
    assertTrue(photo.getDrawable() instanceof BitmapDrawable);
    assertNull(photo.getBackground());
    assertEquals("Bob", ((TextView) in(list, 1, R.id.tv_ContactName)).getText().toString());
    assertFalse(shown(list, 1, R.id.iv_bt_indicator));
    assertEquals(color(R.drawable.circle), color(in(list, 1, R.id.iv_wf_indicator)));
    assertEquals(null, ((ImageView) in(list, 1, R.id.iv_picture)).getDrawable());
    assertFalse(shown(list, 1, R.id.contactListItem_wifiDirect));
    assertTrue(shown(list, 2, R.id.contactListItem_wifiDirect));

    // The add row's two buttons open the Bluetooth and the Wi-Fi devices screens, with Back
    // returning to the list in between.
    in(list, 3, R.id.btAddBT).performClick();
    Host.idle();
    assertTrue(current(activity) instanceof BluetoothDevicesFragment);
    activity.onBackPressed();
    Host.idle();
    in(list(activity), 3, R.id.btAddWF).performClick();
    Host.idle();
    assertTrue(current(activity) instanceof WifiDevicesFragment);
  }

  static boolean shown(ContactListView list, int row, int id) {
    return in(list, row, id).getVisibility() == View.VISIBLE;
  }

  static Object current(BFActivity activity) {
    return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
  }

  @Test
  public void addRowSettingReplacesTheEmptyRowWhoseTapOpensTheDrawer() throws Exception {
    BFActivity activity = Screens.start(false);
    ContactListView list = list(activity);
    // With no contacts and no add row, a single no-contacts row is drawn, and tapping it opens the
    // navigation drawer.
    assertEquals(1, list.getChildCount());
    assertEquals(activity.getString(R.string.no_contacts), ((TextView) list.getChildAt(0)).getText().toString());
    Screens.tap(list, 0);
    DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
    // The drawer opens by animation, so the main looper is advanced 20 ms at a time, up to 100
    // steps (about 2 s), with computeScroll driving each step.
    for (int i = 0; i < 100 && !drawer.isDrawerOpen(Gravity.START); i++) {
      shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
      drawer.computeScroll();
    }
    assertTrue(drawer.isDrawerOpen(Gravity.START));

    // Once the setting is on, the refresh replaces the empty row with the add row, still a single
    // item.
    Screens.setting("pref_show_add_button_row", true);
    activity.getPhoneFragment().refreshContacts();
    Host.idle();
    assertEquals(1, list.getAdapter().getCount());
    assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.btAddBT).getVisibility());
  }

  @Test
  public void photoStaysOutWithoutContactsPermission() throws Exception {
    // Without READ_CONTACTS no photo is loaded even though Alice has 7, and the picture falls back
    // to the plain circle colour.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
    Screens.phoneBook();
    Screens.contact("Alice", ALICE_BT, null, 7);
    BFActivity activity = Screens.start(false);
    ImageView photo = (ImageView) in(list(activity), 0, R.id.iv_picture);
    assertNull(photo.getDrawable());
    assertEquals(color(R.drawable.circle), color(photo));
  }

  // getNextStartedActivity consumes the intent it returns, so consecutive calls check successive
  // starts in order. The contact id defaults to 0 when missing.
  static void assertCall(BFActivity activity, long contactId, String interfaceType) {
    Intent call = shadowOf(activity).getNextStartedActivity();
    assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
    assertEquals(contactId, call.getLongExtra(CallActivity.CONTACT_ID, 0));
    assertEquals(interfaceType, call.getStringExtra(CallActivity.INTERFACE_TYPE));
    assertEquals("CALL_OUT", call.getStringExtra("EXTRA_STATE"));
  }

  @Test
  public void tapCallsOnTheFirstInterfaceThatCanAndIndicatorsOnTheirOwn() throws Exception {
    Screens.bond(ALICE_BT, "Alice phone");
    long alice = Screens.contact("Alice", ALICE_BT, null);
    // Carol has both addresses and Eve only a Wi-Fi address; only Carol's Wi-Fi peer is announced.
    long carol = Screens.contact("Carol", ALICE_BT, BOB_WIFI);
    Screens.contact("Eve", null, "ffffffff-ffff-fff");
    BFActivity activity = Screens.start(true);
    final PhoneController phone = activity.getPhone();
    Screens.peerAnnounces("Carol's phone", BOB_WIFI, () -> phone.getConnection().getIpForMac(BOB_WIFI) != null);
    ContactListView list = list(activity);

    // Carol, reachable on both, is called over WIFI, and Alice, with only a bonded Bluetooth
    // address, over BLUETOOTH. Eve's Wi-Fi address is never announced, so her tap only toasts and
    // starts nothing.
    Screens.tap(list, 1);
    assertCall(activity, carol, "WIFI");
    Screens.tap(list, 0);
    assertCall(activity, alice, "BLUETOOTH");
    Screens.tap(list, 2);
    assertEquals("Unable to make call.", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activity).getNextStartedActivity());

    // The indicators call over their own interface even when a tap on the row would choose the
    // other one.
    in(list, 1, R.id.iv_bt_indicator).performClick();
    assertCall(activity, carol, "BLUETOOTH");
    in(list, 1, R.id.iv_wf_indicator).performClick();
    assertCall(activity, carol, "WIFI");
    in(list, 0, R.id.iv_chat_indicator).performClick();
    Host.idle();
    ChatFragment chat = (ChatFragment) current(activity);
    assertEquals(alice, chat.getArguments().getLong("ARG_CONTACT_ID"));

    // While a call rings out, a tap on any row returns to its screen.
    phone.submitRequest(new ConnectRing(InterfaceType.BLUETOOTH, (ContactItem) activity.getContactManager().getContactById(alice)));
    for (int i = 0; i < 500 && !(activity.getPhoneService().isInCallState() && phone.getActiveCall() != null); i++) Thread.sleep(10);
    activity.getSupportFragmentManager().popBackStackImmediate();
    // Row 2 is Eve, yet the resumed call is Alice's, so the intent names the ringing call's
    // contact, not the tapped one.
    Screens.tap(list(activity), 2);
    Intent back = shadowOf(activity).getNextStartedActivity();
    assertEquals(alice, back.getLongExtra(CallActivity.CONTACT_ID, 0));
    assertEquals("RESUME", back.getStringExtra("EXTRA_STATE"));
  }

  static AlertDialog options(BFActivity activity, int row) {
    Screens.longPress(list(activity), row);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  // Picks the option whose label equals the text exactly, and fails the test if none does.
  static void choose(AlertDialog dialog, String label) {
    ListView items = dialog.getListView();
    for (int i = 0; i < items.getCount(); i++)
      if (label.equals(items.getItemAtPosition(i))) {
        items.performItemClick(items.getChildAt(i), i, i);
        Host.idle();
        return;
      }
    throw new AssertionError(label + " not offered");
  }

  // Appends every option label followed by a semicolon, so the whole menu is compared as one
  // string.
  static String labels(AlertDialog dialog) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < dialog.getListView().getCount(); i++) b.append(dialog.getListView().getItemAtPosition(i)).append(';');
    return b.toString();
  }

  @Test
  public void longPressOptionsDoEachThing() throws Exception {
    Screens.bond(ALICE_BT, "Alice phone");
    long alice = Screens.contact("Alice", ALICE_BT, null);
    Screens.contact("Bob", null, BOB_WIFI);
    BFActivity activity = Screens.start(false);
    PhoneController phone = activity.getPhone();

    // Bob, with only a Wi-Fi address, gets no Bluetooth options; Alice gets calling and pinging
    // over Bluetooth but no Wi-Fi call.
    assertEquals("Chat;Call via WiFi;Manage contact;Delete;", labels(options(activity, 1)));

    AlertDialog options = options(activity, 0);
    assertEquals("Chat;Call via bluetooth;Ping via bluetooth;Manage contact;Delete;", labels(options));
    choose(options, "Call via bluetooth");
    assertCall(activity, alice, "BLUETOOTH");

    choose(options(activity, 0), "Chat");
    assertEquals(alice, ((ChatFragment) current(activity)).getArguments().getLong("ARG_CONTACT_ID"));
    activity.onBackPressed();
    Host.idle();

    choose(options(activity, 0), "Manage contact");
    AlertDialog manage = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Alice", ((TextView) manage.findViewById(R.id.fragment_manage_contact_bluefi_name)).getText().toString());
    manage.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Host.idle();

    // An event 80 for an address no contact holds is sent first. The ping then shows a progress
    // dialog, and cancelling it leaves the phone holding no addresses.
    Screens.event(80, "AA:BB:CC:DD:EE:FF");
    choose(options(activity, 0), "Ping via bluetooth");
    ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
    assertTrue(progress.isShowing());
    progress.cancel();
    Host.idle();
    assertTrue(phone.getAddresses().isEmpty());

    // Confirming Delete removes Alice from the store and the list, leaving Bob as the only row.
    choose(options(activity, 0), "Delete");
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.idle();
    assertEquals(1, list(activity).getChildCount());
    assertEquals("Bob", list(activity).getContactAt(0).getName());
    assertNull(activity.getContactManager().getContactById(alice));
  }

  @Test
  public void serviceEventsMarkContactsReachable() throws Exception {
    long bob = Screens.contact("Bob", null, BOB_WIFI);
    Screens.contact("Alice", ALICE_BT, null);
    BFActivity activity = Screens.start(true);
    final ContactListView list = list(activity);
    final int accent = color(R.drawable.circle_accent);

    // Waits until Bob's announcement recolours his Wi-Fi indicator to the accent colour.
    Screens.peerAnnounces("Bob's phone", BOB_WIFI, () -> color(in(list, 1, R.id.iv_wf_indicator)) == accent);
    assertEquals(accent, color(in(list, 1, R.id.iv_wf_indicator)));

    // Event 12 for Alice's address turns her Bluetooth indicator accent with a success toast.
    // Event 13 turns it back with a failure toast, and 80 turns it accent again.
    Screens.event(12, ALICE_BT);
    assertEquals(accent, color(in(list, 0, R.id.iv_bt_indicator)));
    assertEquals("Ping success.", ShadowToast.getTextOfLatestToast());
    Screens.event(13, ALICE_BT);
    assertEquals(color(R.drawable.circle), color(in(list, 0, R.id.iv_bt_indicator)));
    assertEquals("Ping failed.", ShadowToast.getTextOfLatestToast());
    Screens.event(80, ALICE_BT);
    assertEquals(accent, color(in(list, 0, R.id.iv_bt_indicator)));

    // Event 16 carrying an incoming message for Bob turns his chat indicator accent red.
    Screens.event(16, new ChatMessage(bob, 0, "hi", 1L));
    assertEquals(color(R.drawable.circle_accent_red), color(in(list, 1, R.id.iv_chat_indicator)));
  }

  @Test
  public void pairingCompleteOnlyForAnAddressAlreadyInTheList() throws Exception {
    Screens.contact("Alice", ALICE_BT, null);
    BFActivity activity = Screens.start(false);
    // Event 10 for an address in no row shows no toast; for Alice's address it toasts Pairing
    // complete.
    Screens.event(10, "aa:bb:cc:dd:ee:ff");
    assertFalse(ShadowToast.showedToast("Pairing complete."));
    Screens.event(10, ALICE_BT);
    assertEquals("Pairing complete.", ShadowToast.getTextOfLatestToast());
  }
}
