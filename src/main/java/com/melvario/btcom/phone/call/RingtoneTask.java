/*
 * run() only starts the RingtonePlayer thread and returns at once; cancel() asks that player to
 * stop.
 */
package com.melvario.btcom.phone.call;

import android.content.Context;

public class RingtoneTask implements CancelableJob {
	private final RingtonePlayer player;
	
	public RingtoneTask(final Context context) {
		player = new RingtonePlayer(context);
	}
	
	@Override
	public void run() {
		player.start();
	}

	
	@Override
	public void cancel() {
		player.cancel();
	}
}
