/*
 * Handles the positive button of the EULA dialog built in Eula.showEulaIfNeeded. A click calls
 * Eula.acceptEula, which commits eula.accepted as true and then calls onAccepted if a callback was
 * given.
 */
package com.melvario.eula;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class EulaAcceptListener implements DialogInterface.OnClickListener {
  final SharedPreferences preferences;
  final EulaCallback eulaDecisionCallback;

  EulaAcceptListener(final SharedPreferences preferences, final EulaCallback eulaDecisionCallback) {
    this.preferences = preferences;
    this.eulaDecisionCallback = eulaDecisionCallback;
  }

  @Override
  public void onClick(final DialogInterface dialogInterface, final int i) {
    Eula.acceptEula(preferences, eulaDecisionCallback);
  }
}
