/*
 * Runnable that LicenseGuard.applicationError posts; it reports the error to the listener as
 * onFailure, just as FailureTask does.
 */
package com.melvario.eula;

class ErrorTask implements Runnable {
  final LicenseGuard checker;

  ErrorTask(final LicenseGuard checker) {
    this.checker = checker;
  }

  @Override
  public void run() {
    checker.listener.onFailure();
  }
}
