/*
 * Receives the results of LicenseGuard's check. Refusals and application errors both arrive as
 * onFailure.
 */
package com.melvario.eula;

public interface LicenseListener {

  void onRetry();

  void onFailure();

  void onAllowed();
}
