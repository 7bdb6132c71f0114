package com.melvario.btcom.phone.rxtx;

import android.util.Log;

import com.melvario.btcom.phone.PhoneController;

import java.io.IOException;

/**
 * Simple wrapper object used to execute write of an integer asynchronously.
 */
class IntWriteTask implements Runnable {

	final CommunicationChannel channel;

	final int value;

	IntWriteTask(CommunicationChannel channel, int value) {
		this.channel = channel;
		this.value = value;
	}

	public void run() {

		try {
			if (PhoneController.DEBUG){
				Log.d(CommunicationChannel.class.getSimpleName(), "Calling dis.writeInt()");
			}
			channel.dataOutput.writeInt(value);
			if (PhoneController.DEBUG){
				Log.d(CommunicationChannel.class.getSimpleName(), "Succesfully wrote : "+value);
			}

		} catch (IOException e) {
			if (PhoneController.DEBUG){
				Log.d(CommunicationChannel.class.getSimpleName(), "Exception caught dos.writeInt() : " + e.getClass().getSimpleName());
			}
			// A failed write closes the whole channel and rethrows, so awaitFuture sees
			// ExecutionException and returns null.
			channel.close();
			throw new RuntimeException(e);
		} finally {
			// The slot is always cleared, even on failure, so a new write can start.
			synchronized (channel.pendingWrite) {
				channel.pendingWrite.set(null);
			}
		}
	}

}
