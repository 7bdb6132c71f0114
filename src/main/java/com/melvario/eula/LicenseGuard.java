/*
 * Runs a Play licensing check under a ServerManagedPolicy and turns the LicenseCheckerCallback
 * outcomes into LicenseListener calls. setListener stores the listener and then starts
 * checkAccess, so no check runs until it is called. Results arrive through allow, dontAllow or
 * applicationError. Each posts a small task to the handler made in the constructor, so the
 * listener runs on the thread that built the guard. Refusals and errors show a toast before the
 * task is posted.
 */
package com.melvario.eula;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

/**
 * Application licensing check that reports its result to a {@link LicenseListener}
 * through a handler.
 */
public class LicenseGuard extends LicenseChecker implements LicenseCheckerCallback {
  private final Context context;
  private final Handler handler;
  LicenseListener listener;

  public LicenseGuard(final Activity activity, final byte[] salt, final String packageName, final String versionCode) {
    super(
        activity,
        new ServerManagedPolicy(activity, new AESObfuscator(salt, packageName, versionCode)),
        joinParts("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgZoI", "TBbJO8N0j61CC9H4hyKaiIJ2cXaGzPo9gU8Y",
            "6yvnDhYQpRbLiQJt8hdTDfE98zFGJXF6ztv5icSJ86k+lxRqE", "+OTY69891cJr9+jLmV6Ne9Xqa2Se+M4YUGc",
            "gq1HrpCF32pmUm4ppAluLLl9OVqL", "cKUn2nXnCIdsO1e5OqF3lHprhbHPU8ZbarDMOYCg8tgLh6qP4EPUwpEu",
            "P0C0PMFzP60WHhJdWVdYOQXFtK3j6D", "n2oHl/ccZH0tbXtEaVTLKv3nk/xgcSOycrEUppKxlzONg5kjOdpZnG",
            "gW/pNRKIzkcirQaZPnLjZ2ndHoRSXWjypYMEUVLWhgfreof+8QIDAQAB")
    );
    this.context = activity;
    this.handler = new Handler();
  }

  /**
   * Appends the parts in argument order, so the resulting key depends on their sequence.
   */
  private static String joinParts(final String... part) {
    final StringBuilder sb = new StringBuilder();
    for (final String s : part) {
      sb.append(s);
    }
    return sb.toString();
  }

  @Override
  public void allow(final int i) {
    handler.post(new AllowTask(this));
  }

  /**
   * The listener is set before checkAccess(this) starts the check, so results never reach a null
   * listener.
   */
  public synchronized void setListener(final LicenseListener listener) {
    this.listener = listener;
    checkAccess(this);
  }

  @Override
  public void dontAllow(final int i) {
    // Code 291 goes to onRetry with no toast. Any other code is shown in a toast and then ends in
    // onFailure.
    if (i == 291) {
      handler.post(new RetryTask(this));
    } else {
      Toast.makeText(context, "App not licensed: " + i, Toast.LENGTH_LONG).show();
      handler.post(new FailureTask(this));
    }
  }

  @Override
  public void applicationError(final int i) {
    Toast.makeText(context, "Application error: " + i + ". Please notify dev.", Toast.LENGTH_LONG).show();
    handler.post(new ErrorTask(this));
  }
}
