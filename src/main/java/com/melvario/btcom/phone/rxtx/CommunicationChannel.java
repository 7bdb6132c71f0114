package com.melvario.btcom.phone.rxtx;

import android.util.Log;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.call.CancelableJob;
import com.melvario.btcom.phone.call.CancelableRunnable;
import com.melvario.btcom.phone.call.TimeoutListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Abstraction of the input and output stream of a connection between two endpoints.
 */
public class CommunicationChannel implements TimeoutListener {

	private final Set runningTasks = Collections.synchronizedSet( new HashSet() );
	private final ExecutorService executor = Executors.newCachedThreadPool();

	/** The pending asynchronous read, if any. */
	final AtomicReference pendingRead = new AtomicReference();
	/** The pending asynchronous write, if any. */
	final AtomicReference pendingWrite = new AtomicReference();

	private final OutputStream outputStream;
	private final InputStream inputStream;
	final DataOutputStream dataOutput;
	final DataInputStream dataInput;

	private final InetAddress localAddress;
	private final InetAddress remoteAddress;

	public CommunicationChannel(OutputStream outputStream, InputStream inputStream) {
		this(outputStream, inputStream, null, null);
	}
	
	public CommunicationChannel(OutputStream outputStream, InputStream inputStream, InetAddress localAddress, InetAddress remoteAddress) {
		this.outputStream = outputStream;
		this.inputStream = inputStream;

		this.dataOutput = new DataOutputStream(outputStream);
		this.dataInput = new DataInputStream(inputStream);

		if (PhoneController.DEBUG){
			Log.d("CommunicationChannel", "Constructed: CommunicationChannel");
		}
		if (PhoneController.DEBUG){
			Log.d("CommunicationChannel", "inputStream : " + inputStream.getClass().getSimpleName());
		}
		if (PhoneController.DEBUG){
			Log.d("CommunicationChannel", "outputStream : " + outputStream.getClass().getSimpleName());
		}

		this.localAddress = localAddress;
		this.remoteAddress = remoteAddress;
	}

	/**
	 * A null result means timeout, interruption or a failed read, and is turned into IOException.
	 */
	public int getIntResult(Future f, Long timeout) throws IOException{

		Integer result = (Integer) awaitFuture(f, timeout);
		if (result == null){
			throw new IOException("Was not able to read future int.");
		}
		return result.intValue();
	}

	/**
	 * Waits with no time limit; returns null if the task failed or the wait was interrupted.
	 */
	public Integer getResult(Future f) {
		return (Integer) awaitFuture(f, null);
	}

	public InetAddress getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * Throws IllegalStateException if a previous write is still pending. After close() the
	 * executor rejects new tasks, reported as IOException. The future yields TRUE once written.
	 */
	public Future writeIntAsync(int i) throws IOException{
		synchronized (pendingWrite) {
			if (pendingWrite.get() != null){
				throw new IllegalStateException("Previous futureWrite exists");
			}
			try {
				Future f = executor.submit(new IntWriteTask(this, i), Boolean.TRUE);
				pendingWrite.set(f);
				return f;

			} catch(RejectedExecutionException e) {
				throw new IOException("Executor is already shutdown!", e);
			}
		}
	}

	public void sleep(long i) {

		try {
			Thread.sleep(i);
		} catch(InterruptedException e){
			e.printStackTrace();
		}
	}

	/** Callback from the timeoutListener. */
	public void onTimeout(CancelableRunnable r){
		completeTask(r);
	}
	/** Callback from the timeoutListener. */
	public void onCancelled(CancelableRunnable runnable){
		// no op
	}

	/**
	 * Runs the job on the calling thread while holding the task-set lock, so other startTask,
	 * completeTask and close calls block until it returns.
	 */
	public void runNow(CancelableJob job) {

		synchronized(runningTasks){
			if (runningTasks.contains(job)){
				throw new IllegalStateException("thread already started");
			}
			runningTasks.add(job);

			job.run();
		}
	}

	/**
	 * Interruption, task failure and timeout all return null. The task is not cancelled on
	 * timeout, so it keeps its pending slot until it ends.
	 */
	public Object awaitFuture(Future f, Long timeout) {
		Object result = null;
		try {
			if (timeout != null){
				result = f.get(timeout.longValue(), TimeUnit.MILLISECONDS);
			} else {
				result = f.get();
			}
		} catch(InterruptedException e){
			Thread.currentThread().interrupt();
		} catch(ExecutionException e){

		} catch(TimeoutException e){

		}
		return result;
	}

	public InetAddress getLocalAddress(){
		return localAddress;
	}

	public void writeInt(int value) throws IOException {

		// Waits up to 5000 ms; a failed, timed out or interrupted write is reported as IOException.
		if (awaitFuture(writeIntAsync(value), new Long(5000)) == null){
			throw new IOException("Was not able to write int.");
		}
	}

	public Future readIntAsync() throws IOException{
		
		synchronized(pendingRead)  {
			if (pendingRead.get() != null){
				throw new IllegalStateException("Previous futureRead exists");
			}
			try {
				ReadIntTask task = new ReadIntTask(this);
				Future f = executor.submit(task);
				pendingRead.set(f);
				
				return f;
			} catch(RejectedExecutionException e){
				throw new IOException("Executor is already shutdown!", e);
			}
		}
	}

	/**
	 * Starts a new task on its own thread.
	 * 
	 * @param runnable the new task to execute. Can only be started once.
	 */
	public void startTask(CancelableRunnable runnable) {
		
		synchronized (runningTasks) {
			if (runningTasks.contains(runnable)){
				throw new IllegalStateException("runnable already started!");
			}
			
			runningTasks.add(runnable);
			
			Thread thread = new Thread(runnable);
			thread.start();
		}
	}

	public int readIntImmediate() throws IOException {

		// Reads on the calling thread; not allowed while an asynchronous read is pending.
		if (pendingRead.get() != null) {
			throw new IllegalStateException("Pending readRequest is still executing in another thread");
		}

		return dataInput.readInt();

	}

	/**
	 * Called when a runnable is finished.
	 * @param runnable the runnable that has completed.
	 */
	public void completeTask(CancelableRunnable runnable) {
		
		synchronized(runningTasks) {
			runnable.cancel();
			runningTasks.remove(runnable);
		}
	}

	/**
	 * Attempts to close and release all resources associated with this
	 * connection.
	 */
	public void close() {
		try {
			outputStream.close();
		} catch(IOException e){
			// Ignore
		}
		try {
			inputStream.close();
		} catch(IOException e){
			// Ignore
		}

		// Interrupts running async tasks before cancelling the tracked runnables.
		executor.shutdownNow();
		
		synchronized (runningTasks) {
			for  (Iterator i = runningTasks.iterator(); i.hasNext();){
				((CancelableRunnable) i.next()).cancel();
			}
			runningTasks.clear();
		}
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public DataOutputStream getDataOutput(){
		return dataOutput;
	}

	public DataInputStream getDataInput(){
		return dataInput;
	}

	public void flush() throws IOException {
		dataOutput.flush();
	}

	/**
	 * Throws IOException if no int arrives within 5000 ms, or if the read fails.
	 */
	public int readIntWithTimeout() throws IOException {
		return getIntResult(readIntAsync(), new Long(5000));
	}
}
