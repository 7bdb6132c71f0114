/*
 * Launches whichever activity the manifest marks as the launcher, runs its posted work, prints the
 * title and every visible non-empty text, including those in dialogs that are showing, and draws
 * the activity's root view into a PNG file. The native graphics mode set on the class is what
 * makes the drawing produce real pixels.
 */
package com.melvario.btcom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): launches the manifest's launcher activity under Robolectric,
 * prints its title and the texts on screen, and writes target/screenshot.png. Not named like a
 * test, so `mvn test` skips it; `mvn -q test -Dtest=Launch` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
  @Test
  public void start() throws Exception {
    // The launch intent comes from the package manager, so the tool follows the manifest rather
    // than naming an activity class.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    // asSubclass throws ClassCastException if the launcher component is not an Activity.
    Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
    // Idling after setup lets dialogs and views that the activity posts show up before printing.
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("Title: " + activity.getTitle());
    View root = activity.getWindow().getDecorView().getRootView();
    print(root);
    // Each dialog has its own window outside the activity's decor tree, so its texts are printed
    // separately; only dialogs still showing are printed.
    for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
      if (d.isShowing()) {
        print(d.getWindow().getDecorView());
      }
    }
    // The bitmap takes the root view's laid-out size, and only the root view is drawn into it, so
    // dialog windows do not appear in the image.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The path is relative to the working directory, and the stream is closed even if compress
    // fails.
    try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
      // PNG is lossless, so the quality argument of 100 has no effect on the output.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/screenshot.png");
  }

  /**
   * Walks the tree depth first in child order; an invisible or gone view is skipped along with its
   * whole subtree. Buttons and edit fields are TextViews too, so their labels and contents are
   * printed.
   */
  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
