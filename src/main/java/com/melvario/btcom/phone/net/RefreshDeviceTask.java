/*
 * Sends one batch of local identity datagrams to a single IP. refreshDevice posts it to the
 * manager's handler, so the send runs on the looper thread.
 */
package com.melvario.btcom.phone.net;

import android.util.Log;

class RefreshDeviceTask implements Runnable
{
  final String deviceIp;
  final WifiConnectivityManager manager;

  RefreshDeviceTask(WifiConnectivityManager manager, String ip) {
      this.manager = manager; this.deviceIp = ip;}

  public void run()
  {
    Log.d(getClass().getSimpleName(), "Refreshing requested device - " + this.deviceIp);
    this.manager.sendIdentityMulticast(this.manager.multicastSocket, this.manager.resolveAddress(this.deviceIp));
  }
}
