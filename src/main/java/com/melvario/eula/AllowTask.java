/*
 * Runnable that LicenseGuard.allow posts to its handler; it calls the listener's onAllowed.
 */
package com.melvario.eula;

class AllowTask implements Runnable {
  final LicenseGuard checker;

  AllowTask(final LicenseGuard checker) {
    this.checker = checker;
  }

  @Override
  public void run() {
    checker.listener.onAllowed();
  }
}
