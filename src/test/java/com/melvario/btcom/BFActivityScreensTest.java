/*
 * Robolectric tests that drive BFActivity through its UI: swiping the drawer open, tapping rows,
 * pressing dialog buttons, then checking which fragment, activity, dialog or toast follows. Host
 * prepares the state each test needs (EULA accepted, Bluetooth on, preferences), and Screens
 * launches activities, taps rows and presses buttons. Each test sets that state before launching,
 * since the activity reads it while it is created and resumed.
 */
package com.melvario.btcom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.melvario.btcom.fragments.BluetoothDevicesFragment;
import com.melvario.btcom.fragments.WifiDevicesFragment;
import com.melvario.btcom.service.BlueFiPhoneService;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;
import com.melvario.btcom.settings.SettingsActivity;
import com.melvario.eula.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The launcher's drawer, Info, EULA (agreeing is in BFActivityTest), licence, purchase, sleep policy. */
@RunWith(RobolectricTestRunner.class)
public class BFActivityScreensTest {
  /**
   * The toast the licence check shows at launch in this environment.
   */
  static final String NOT_LICENSED = "App not licensed: 561";
  BFActivity app;

  BFActivity launch() {
    // The EULA is marked accepted first, so the launch skips its dialog.
    Host.eulaAccepted();
    return app = Screens.launch().get();
  }

  DrawerLayout drawer() {
    return app.findViewById(R.id.drawer_layout);
  }

  /** The drawer slides only while drawn: let its animation run. */
  boolean settledOpen() {
    // 40 frames of 16 ms, 640 ms in all, each followed by computeScroll as a drawing pass would
    // do.
    for (int i = 0; i < 40; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      drawer().computeScroll();
    }
    return drawer().isDrawerOpen(GravityCompat.START);
  }

  void swipeFromEdge() {
    // Down at x=2 by the left edge, ten moves of 30 px 16 ms apart up to x=302, then up at t+176
    // (160 ms of moves plus one more frame).
    long t = SystemClock.uptimeMillis();
    float y = drawer().getHeight() / 2f;
    drawer().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
    for (int i = 1; i <= 10; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      drawer().dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, 2 + 30 * i, y, 0));
    }
    drawer().dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, 302, y, 0));
    assertTrue(settledOpen());
  }

  ExpandableListView entries() {
    return app.findViewById(R.id.drawer_list);
  }

  void choose(int entry) {
    Screens.tapRow(entries(), entry);
    // Choosing any entry must leave the drawer closed.
    assertFalse(settledOpen());
  }

  Object screen() {
    return app.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
  }

  @Test
  public void swipeOrEmptyRowOpensTheDrawerAndItsEntriesOpenTheirScreens() {
    launch();
    assertFalse(drawer().isDrawerOpen(GravityCompat.START));
    swipeFromEdge();
    StringBuilder titles = new StringBuilder();
    for (int i = 0; i < entries().getChildCount(); i++) {
      titles.append(((TextView) entries().getChildAt(i).findViewById(R.id.tv_Item)).getText()).append(';');
    }
    // Five titles: the buy entry shows while the full version is not owned.
    assertEquals("Bluetooth devices;Wi-Fi devices;Settings;Info;Full version;", titles.toString());
    choose(0);
    assertTrue(screen() instanceof BluetoothDevicesFragment);
    // The up arrow goes back to the home list.
    shadowOf(app).clickMenuItem(android.R.id.home);
    Host.idle();
    // Tapping the home list's empty row opens the drawer.
    Screens.tapRow(app.getPhoneFragment().contactList, 0); // the empty row
    assertTrue(settledOpen());
    choose(1);
    assertTrue(screen() instanceof WifiDevicesFragment);
    swipeFromEdge();
    choose(2);
    Screens.open(SettingsActivity.class);
    // The buy entry asks first, with the full-version message.
    choose(4);
    assertEquals(app.getString(R.string.full_version_message), shadowOf(Screens.dialog()).getMessage().toString());
  }

  @Test
  public void infoShowsThisPhonesBluetoothAndWifiNames() {
    Host.bluetoothOn();
    BluetoothAdapter.getDefaultAdapter().setName("Pixel of Ann");
    PrefStore.writeValue(Host.app(), PrefKeys.wifiMyName, "Kitchen");
    launch();
    swipeFromEdge();
    choose(3);
    android.app.Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("Pixel of Ann", ((TextView) info.findViewById(R.id.infoFragment_bluetoothName)).getText().toString());
    assertEquals("Kitchen", ((TextView) info.findViewById(R.id.infoFragment_wifiName)).getText().toString());
  }

  @Test
  public void eulaDisagreeOrBackClosesTheAppAndOnceAcceptedItStaysAway() {
    ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
    Host.bluetoothOn();
    app = Screens.launch().get();
    // Disagreeing finishes the app, and so does backing out of the EULA below, without starting
    // the service.
    Screens.press(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(app.isFinishing());
    app = Screens.launch().get();
    assertEquals("EULA", Screens.title());
    Screens.dialog().onBackPressed();
    Host.idle();
    assertTrue(app.isFinishing());
    assertNull(android.getNextStartedService());

    Screens.launch();
    // Agreeing starts the service.
    Screens.press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(BlueFiPhoneService.class.getName(), android.getNextStartedService().getComponent().getClassName());
    android.app.Dialog agreed = Screens.dialog();
    app = Screens.launch().get();
    // A new launch shows no new dialog, so the EULA stays away, but the service is started again.
    assertSame(agreed, Screens.dialog());
    assertEquals(BlueFiPhoneService.class.getName(), android.getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void notLicensedSaysSoStaysFreeAndTheRetryDialogOffersRetryAndNo() {
    launch();
    // The licence check fails at launch.
    assertEquals(NOT_LICENSED, ShadowToast.getTextOfLatestToast());
    app.onRetry();
    Host.idle();
    assertEquals(app.getString(ResourceIds.license_error_title), Screens.title());
    ShadowToast.reset();
    // Yes retries the check, which fails again with the same toast.
    Screens.press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(NOT_LICENSED, ShadowToast.getTextOfLatestToast());
    app.onRetry();
    Host.idle();
    // No closes the dialog but keeps the app running and the buy entry in the drawer.
    Screens.press(DialogInterface.BUTTON_NEGATIVE);
    assertFalse(Screens.dialog().isShowing());
    assertFalse(app.isFinishing());
    assertEquals(5, entries().getExpandableListAdapter().getGroupCount());
  }

  void buy() {
    Screens.tapRow(entries(), 4);
    Screens.press(DialogInterface.BUTTON_POSITIVE);
  }

  @Test
  public void buyingAnswersUnpaidUnlessTheStandInIsMadePaid() {
    launch();
    // Without ownership, buying leaves all five entries.
    buy();
    assertEquals(5, entries().getExpandableListAdapter().getGroupCount());
    // Once the SKU counts as owned, buying removes the buy entry.
    app.billingHelper.setOwnedForTesting(LicenseHelper.SKU_FULL);
    buy();
    assertEquals(4, entries().getExpandableListAdapter().getGroupCount());

    // Owned already: the inventory at start removes the prompt.
    ActivityController<BFActivity> again = Robolectric.buildActivity(BFActivity.class).create();
    (app = again.get()).billingHelper.setOwnedForTesting(LicenseHelper.SKU_FULL);
    // Ownership is set between create and start, so the inventory read at start removes the
    // prompt.
    again.start().resume().visible();
    Host.idle();
    assertEquals(4, entries().getExpandableListAdapter().getGroupCount());
  }

  @Test
  public void sleepPolicyQuestionShowsWhileItsSettingHoldsUntilDontAskAgain() {
    // DEFAULT differs from NEVER, so the prompt shows on resume.
    Settings.Global.putInt(Host.app().getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY,
        Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
    Host.eulaAccepted();
    ActivityController<BFActivity> screen = Screens.launch();
    assertEquals(screen.get().getString(R.string.wifi_sleep_policy_title), Screens.title());
    Screens.press(DialogInterface.BUTTON_POSITIVE);
    Intent next;
    // Other started activities are skipped until the Wi-Fi settings intent turns up.
    do next = shadowOf(screen.get()).getNextStartedActivity(); while (!Settings.ACTION_WIFI_SETTINGS.equals(next.getAction()));
    Screens.resumeAgain(screen);
    assertTrue(Screens.dialog().isShowing());
    // "Don't ask again" turns the setting off, so the next resume shows no prompt.
    Screens.press(DialogInterface.BUTTON_NEGATIVE);
    assertFalse((Boolean) PrefStore.readValue(Host.app(), PrefKeys.wifiCheckSleepPolicy));
    Screens.resumeAgain(screen);
    assertFalse(Screens.dialog().isShowing());
  }
}
