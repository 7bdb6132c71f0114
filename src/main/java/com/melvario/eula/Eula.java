package com.melvario.eula;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * End User License Agreement!
 */
public final class Eula {

  /**
   * @param activity  activity whose preferences are read.
   * @return true if EULA agreement has been accepted, false otherwise.
   */
  public static final boolean isEulaAccepted(final Activity activity) {
    // The cast picks the Context overload, so both overloads read the same flag.
    return isEulaAccepted((Context) activity);
  }

  /**
   * @param context context whose preferences are read.
   * @return true if EULA agreement has been accepted, false otherwise.
   */
  public static final boolean isEulaAccepted(final Context context) {
    // Reads the same "eula" preferences file and "eula.accepted" key that acceptEula writes. A
    // missing key counts as not accepted.
    final SharedPreferences preferences = context.getSharedPreferences("eula", Context.MODE_PRIVATE);
    return preferences.getBoolean("eula.accepted", false);
  }

  /**
   * Displays the EULA if necessary.
   *
   * @param activity The Activity to finish if the user declines the EULA.
   * @return Whether the user has agreed already.
   */
  public static final boolean showEulaIfNeeded(final Activity activity, final EulaCallback eulaDecisionCallback) {
    // Reads the flag directly so the same preferences object can be handed to the accept listener
    // that writes it.
    final SharedPreferences preferences = activity.getSharedPreferences("eula", Context.MODE_PRIVATE);
    final boolean accepted = preferences.getBoolean("eula.accepted", false);
    // Shows the dialog only before the first acceptance. After that the method returns true
    // without any UI.
    if (!accepted) {
      final AlertDialog.Builder builder = createEulaDialog(activity);
      builder.setPositiveButton(ResourceIds.dial_eula_agree, new EulaAcceptListener(preferences, eulaDecisionCallback));
      builder.setNegativeButton(ResourceIds.dial_eula_disagree, new EulaRefuseListener(activity, eulaDecisionCallback));
      // Cancelling the dialog, for example with the back button, is treated the same as pressing
      // disagree.
      builder.setOnCancelListener(new EulaCancelListener(activity, eulaDecisionCallback));
      builder.create().show();
      // The decision arrives later through the callback, so false here only means it is not
      // accepted yet.
      return false;
    }
    return true;
  }

  /**
   * Creates a dialog builder showing the LGPL License text.
   *
   * @param activity which show this message.
   */
  public static final AlertDialog.Builder createLgplDialog(final Activity activity) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle("LGPL");
    builder.setCancelable(true);
    builder.setMessage(getLgplText(activity));
    return builder;
  }

  public static final AlertDialog.Builder createEulaDialog(final Activity activity) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle("EULA");
    // Cancelable, so the cancel listener set by showEulaIfNeeded can fire and finish the activity.
    builder.setCancelable(true);
    builder.setMessage(getEulaText(activity));
    return builder;
  }

  static void refuseEula(final Activity activity, final EulaCallback eulaDecisionCallback) {
    // The activity is finished before the callback runs. The callback must not expect the activity
    // to keep running, and it may be null.
    activity.finish();
    if (eulaDecisionCallback != null) {
      eulaDecisionCallback.onRefused();
    }
  }

  static void acceptEula(final SharedPreferences preferences, final EulaCallback eulaDecisionCallback) {
    final SharedPreferences.Editor edit = preferences.edit();
    edit.putBoolean("eula.accepted", true);
    // commit writes synchronously, so the flag is stored before onAccepted runs and a later
    // isEulaAccepted sees true.
    edit.commit();
    if (eulaDecisionCallback != null) {
      eulaDecisionCallback.onAccepted();
    }
  }

  /**
   * @return 0 if the plug-in is signed like this app and has the expected version code,
   * 1 if the signatures differ, 3 if the plug-in is missing or has another version code.
   */
  private static int checkPlugInVersion(final Context context, final String plugInPackage, final int plugInVersionCode) {
    int result = 0;
    final PackageManager pm = context.getPackageManager();
    // A signature mismatch returns 1 without checking the version.
    if (pm.checkSignatures(context.getPackageName(), plugInPackage) != PackageManager.SIGNATURE_MATCH) {
      result = 1;
    }
    if (result == 0) {
      try {
        final PackageInfo info = pm.getPackageInfo(plugInPackage, 0);
        if (info.versionCode != plugInVersionCode) {
          result = 3;
        }
      } catch (NameNotFoundException e) {
        // A missing plug-in package gets the same code, 3, as a wrong version code.
        result = 3;
      }
    }
    return result;
  }

  public static boolean checkPlugIn(final Activity activity, final String plugInPackage, final int plugInVersionCode) {
    final int result = checkPlugInVersion(activity, plugInPackage, plugInVersionCode);
    // Only code 3 shows the update toast. Code 1 fails without any message.
    boolean ok = (result == 0);
    if (!ok) {
      if (result == 3) {
        Toast.makeText(activity, ResourceIds.toast_update_paid_plug_in, Toast.LENGTH_LONG).show();
      }
    }
    return ok;
  }

  /**
   * @return false if the hosts file contains the ad host entry, true otherwise or if it can't be read.
   */
  public static boolean isHostFileClean(final Context context) {
    BufferedReader reader = null;
    boolean ok = true;
    try {
      reader = new BufferedReader(
          new InputStreamReader(
              new FileInputStream(
                  context.getString(ResourceIds.host_file_location)
              )
          )
      );
      final String admobString = context.getString(ResourceIds.admob);

      String line;
      while ((line = reader.readLine()) != null) {
        // Plain substring match, so any line mentioning the host fails the check, even a
        // commented-out one.
        if (line.contains(admobString)) {
          ok = false;
          break;
        }
      }
    } catch (IOException e) {
      // an unreadable hosts file counts as clean
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ignore) {
          // ignored
        }
      }
    }
    return ok;
  }

  public static void showHostFileToast(final Activity activity) {
    Toast t = Toast.makeText(activity, ResourceIds.toast_host_file, Toast.LENGTH_LONG);
    t.show();
  }

  private static final CharSequence getEulaText(final Context context) {
    return readAssetText(context, "eula.txt");
  }

  private static final CharSequence getLgplText(final Context context) {
    return readAssetText(context, "lgpl21.txt");
  }

  public static final CharSequence readAssetText(final Context context, final String assetPath) {
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetPath)));
      String line;
      StringBuilder buffer = new StringBuilder();
      while ((line = reader.readLine()) != null) {
        // readLine strips line endings, so '\n' is appended to each line. The text always ends
        // with a newline, for example "a\nb" becomes "a\nb\n".
        buffer.append(line).append('\n');
      }
      return buffer;
    } catch (IOException e) {
      // This message is returned for any asset, including the LGPL text.
      return "Error loading EULA";
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          // Ignored, not much we can do anyway.
        }
      }
    }
  }
}
