/*
 * Runnable that LicenseGuard.dontAllow posts for code 291; it calls the listener's onRetry.
 */
package com.melvario.eula;

class RetryTask implements Runnable {
  final LicenseGuard checker;

  RetryTask(final LicenseGuard checker) {
    this.checker = checker;
  }

  @Override
  public void run() {
    checker.listener.onRetry();
  }
}
