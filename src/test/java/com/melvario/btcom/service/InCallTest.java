/*
 * Tests what the service does while a call's link runs, using the Call harness. One test moves
 * Robolectric's clock and waits for the ongoing notification's timer text, then checks the call
 * length logged under the "Tracker" tag at hang-up. The other finds the partial wake lock among
 * all wake locks made and checks that it and a WiFi lock are held only from answer to hang-up. The
 * Power shadow's static list is not thread-safe and is cleared by the lock test before its Call is
 * built.
 */
package com.melvario.btcom.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.melvario.btcom.Host;
import com.melvario.btcom.phone.action.Call;
import com.melvario.btcom.state.InterfaceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** What the service does while a call's link runs: the call timer and the locks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Call.Speaker.class, InCallTest.Power.class})
public class InCallTest {

  /** Keeps every wake lock made, as Android's power manager knows them all. */
  @Implements(PowerManager.class)
  public static class Power extends ShadowPowerManager {
    static final List<PowerManager.WakeLock> made = new ArrayList<>();

    @Implementation
    @Override
    protected PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag) {
      PowerManager.WakeLock lock = super.newWakeLock(levelAndFlags, tag);
      made.add(lock);
      return lock;
    }
  }

  private static String ongoing(Call call) {
    Notification n = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    // Notification 0 is the ongoing one. A missing text reads as "null" and matches no expected
    // value.
    return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  /** The timer reads the clock that the test moves (Robolectric's, once the class is instrumented). */
  @Test
  @Config(instrumentedPackages = "com.melvario.btcom.service.InCallTimerThread")
  public void callTimerShowsTimeSinceTheAnswerAndReportsTheLengthInMs() throws Exception {
    TimeZone zone = TimeZone.getDefault();
    // A non-UTC default zone with a half-hour offset, restored in finally. The expected 00:00 then
    // shows that elapsed time does not depend on the zone.
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // UTC+05:30
    try (Call call = new Call(1000)) {
      call.dial(InterfaceType.WIFI).answer();
      Call.await("Alice [00:00]", () -> "Alice [00:00]".equals(ongoing(call)));
      // 65 s after the answer shows as 01:05.
      ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
      Call.await("Alice [01:05]", () -> "Alice [01:05]".equals(ongoing(call)));
      // Another hour gives 3665 s. Minutes keep counting past 59, giving 61:05.
      ShadowSystemClock.advanceBy(Duration.ofHours(1));
      Call.await("Alice [61:05]", () -> "Alice [61:05]".equals(ongoing(call)));
      call.hangUp();
      List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Tracker");
      // One tracker hit with the length in ms: 3665 s × 1000 = 3665000. The \b rejects longer
      // numbers such as 36650001.
      assertEquals(1, hits.size());
      assertTrue(hits.get(0).msg, hits.get(0).msg.matches(".*&utt=3665000\\b.*"));
      assertTrue(hits.get(0).msg, hits.get(0).msg.contains("&utc=Call Time"));
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void callHoldsTheWakeAndWifiLocksUntilItEnds() throws Exception {
    Power.made.clear();
    try (Call call = new Call(1000)) {
      // The partial lock is made when the Call builds its service. It is found by its tag, and
      // there must be one.
      PowerManager.WakeLock partial = Power.made.stream()
          .filter(lock -> shadowOf(lock).getTag().contains("partial")).findFirst().get();
      WifiManager wifi = (WifiManager) call.service.get().getSystemService(Context.WIFI_SERVICE);
      call.dial(InterfaceType.WIFI);
      // Dialing alone takes no lock. Answering must take both.
      assertFalse(partial.isHeld());
      call.answer();
      Call.await("locks", () -> partial.isHeld() && shadowOf(wifi).getActiveLockCount() > 0);
      call.hangUp();
      // Idles so the release done on hang-up has run before the checks.
      Host.idle();
      assertFalse(partial.isHeld());
      assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }
  }
}
