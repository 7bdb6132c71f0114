/*
 * Marker subtype of CancelableRunnable, implemented here by the ringtone and vibration jobs.
 */
package com.melvario.btcom.phone.call;

public interface CancelableJob extends CancelableRunnable {
}
