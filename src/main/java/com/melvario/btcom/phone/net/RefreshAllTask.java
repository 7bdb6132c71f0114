/*
 * Sends a batch of local identity datagrams to the IP of every device in the in-memory IP map,
 * then to every device cached in the database for the currently connected SSID. A device present
 * in both gets two batches. refreshAllDevices posts it to the manager's handler, so it runs on the
 * looper thread like the handler's own sends.
 */
package com.melvario.btcom.phone.net;

import android.util.Log;

import com.melvario.btcom.db.WifiDevicesCache;
import com.melvario.btcom.service.WFIdentityObject;

import java.util.Iterator;
import java.util.List;

class RefreshAllTask implements Runnable
{
  final WifiConnectivityManager manager;

  RefreshAllTask(WifiConnectivityManager manager) {
      this.manager = manager;}

  public void run() {
      for (Iterator it = manager.devicesByIp.values().iterator(); it.hasNext(); ) {
          WFIdentityObject named = (WFIdentityObject)it.next();
          Log.d(getClass().getSimpleName(),
                  "Refreshing in-memory device - " + named);

          this.manager.sendIdentityMulticast(this.manager.multicastSocket,
                  this.manager.resolveAddress(named.mIpAddress));
      }

      List devices = WifiDevicesCache.findAll(
              this.manager.wifiManager.getConnectionInfo().getSSID());
      for (Iterator it = devices.iterator(); it.hasNext(); ) {
          final com.melvario.btcom.db.WifiDevicesCache device =
                  (com.melvario.btcom.db.WifiDevicesCache)it.next();

          Log.d(getClass().getSimpleName(),
                  "Refreshing database device - " + device);

          this.manager.sendIdentityMulticast(this.manager.multicastSocket,
                  this.manager.resolveAddress(device.getIpAddress()));
      }
  }
}
