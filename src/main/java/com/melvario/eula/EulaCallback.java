package com.melvario.eula;

/**
 * Use it with {@link com.melvario.eula.Eula#showEulaIfNeeded(android.app.Activity, EulaCallback)}
 */
public interface EulaCallback {

  /**
   * Called when the user has accepted the EULA agreement.
   */
  void onAccepted();

  /**
   * Called when the user has refused the EULA agreement.
   */
  void onRefused();

}
