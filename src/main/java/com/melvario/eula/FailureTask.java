/*
 * Runnable that LicenseGuard.dontAllow posts for every code except 291; it calls the listener's
 * onFailure.
 */
package com.melvario.eula;

class FailureTask implements Runnable {
  final LicenseGuard checker;

  FailureTask(final LicenseGuard checker) {
    this.checker = checker;
  }

  @Override
  public void run() {
    checker.listener.onFailure();
  }
}
