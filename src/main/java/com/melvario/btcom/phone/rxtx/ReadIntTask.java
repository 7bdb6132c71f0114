/*
 * Runs one blocking int read for CommunicationChannel.readIntAsync on the channel's executor. A
 * failed read closes the whole channel and rethrows, so the future ends in ExecutionException and
 * awaitFuture returns null. In every case pendingRead is cleared, so the next asynchronous read
 * can start.
 */
package com.melvario.btcom.phone.rxtx;

import android.util.Log;

import com.melvario.btcom.phone.PhoneController;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Simple wrapper object used to execute read of an integer asynchronously.
 */
class ReadIntTask implements Callable {

	final CommunicationChannel channel;

	ReadIntTask(CommunicationChannel channel){
		this.channel = channel;
	}
	
	/**
	 * Reads one int from the channel's input.
	 */
	public Integer readInt() throws IOException {
		Integer result = null;
		try {
			if (PhoneController.DEBUG){
				Log.d(CommunicationChannel.class.getSimpleName(), "Calling dis.readInt()");
			}
			result = Integer.valueOf( channel.dataInput.readInt() );
			if (PhoneController.DEBUG){
				Log.d(CommunicationChannel.class.getSimpleName(), "Succesfully read : " + result.toString());
			}
		} catch (IOException e) {
			if (PhoneController.DEBUG){
				Log.d(CommunicationChannel.class.getSimpleName(), "Exception caught dis.readInt() : " + e.getClass().getSimpleName());
			}
			channel.close();
			throw e;
		} finally {
			// Locks on pendingRead, as readIntAsync does when it checks and sets that field.
			synchronized (channel.pendingRead) {
				channel.pendingRead.set(null);
			}
		}
		return result;
	}

	public Object call() throws IOException {
		return readInt();
	}
}
