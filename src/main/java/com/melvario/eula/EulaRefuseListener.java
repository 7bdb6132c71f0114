/*
 * Handles the negative button of the EULA dialog through Eula.refuseEula, which finishes the
 * activity and then notifies any callback. Nothing is stored, so the dialog shows again on the
 * next check.
 */
package com.melvario.eula;

import android.app.Activity;
import android.content.DialogInterface;

final class EulaRefuseListener implements DialogInterface.OnClickListener {
  final Activity activity;
  final EulaCallback eulaDecisionCallback;

  EulaRefuseListener(final Activity activity, final EulaCallback eulaDecisionCallback) {
    this.activity = activity;
    this.eulaDecisionCallback = eulaDecisionCallback;
  }

  @Override
  public void onClick(final DialogInterface dialogInterface, final int i) {
    Eula.refuseEula(activity, eulaDecisionCallback);
  }
}
