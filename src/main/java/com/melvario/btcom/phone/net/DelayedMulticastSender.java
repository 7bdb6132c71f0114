package com.melvario.btcom.phone.net;

/**
 * Repeats the manager's identity announcement (message 2) every ten seconds, so peers that
 * missed the first multicast still find this device. Ends once the manager is cancelled: its
 * looper has quit, and sendEmptyMessage then returns false.
 */
public class DelayedMulticastSender implements Runnable {

    /**
     * Ten seconds pass between announcements, and the first repeat comes ten seconds after run
     * starts.
     */
    private static final long DELAY_MS = 10000;

    final WifiConnectivityManager manager;

    public DelayedMulticastSender(WifiConnectivityManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // The loop sleeps before each send, so an interrupt during the wait ends it without one
        // more announcement.
        do {
            try {
                Thread.sleep(DELAY_MS);
            } catch (InterruptedException e) {
                return;
            }
        } while (manager.getHandler().sendEmptyMessage(2));
    }
}
