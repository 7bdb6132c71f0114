/*
 * Treats cancelling the EULA dialog as refusal. Eula.refuseEula finishes the activity, then calls
 * onRefused when a callback is present.
 */
package com.melvario.eula;

import android.app.Activity;
import android.content.DialogInterface;

final class EulaCancelListener implements DialogInterface.OnCancelListener {
  final Activity activity;
  final EulaCallback eulaDecisionCallback;

  EulaCancelListener(final Activity activity, final EulaCallback eulaDecisionCallback) {
    this.activity = activity;
    this.eulaDecisionCallback = eulaDecisionCallback;
  }

  @Override
  public void onCancel(final DialogInterface dialogInterface) {
    Eula.refuseEula(activity, eulaDecisionCallback);
  }
}
