/*
 * Drives one call handshake over a communication channel as a chain of CallState objects.
 * chooseStartState() must be called before run(): it maps the ConnectAction subtype to a start
 * state, and without it run() sees null and only submits the notification. run() executes the
 * current state, stores the returned next state in an atomic reference so acceptCall, cancel and
 * getStateClass on other threads see it, and posts message 51 after each step. When the chain
 * reaches TerminalState.TERMINAL, is interrupted, or throws IOException (reported as a null
 * state), a NotifyAction is submitted to the owner.
 */
package com.melvario.btcom.phone.call;

import android.content.Context;
import android.util.Log;

import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.action.CallThread;
import com.melvario.btcom.phone.action.NotifyAction;
import com.melvario.btcom.phone.call.state.AcceptCallState;
import com.melvario.btcom.phone.call.state.CallState;
import com.melvario.btcom.phone.call.state.ReceiveResponseState;
import com.melvario.btcom.phone.call.state.RingState;
import com.melvario.btcom.phone.call.state.SendBusyState;
import com.melvario.btcom.phone.call.state.SendEndCallState;
import com.melvario.btcom.phone.call.state.SendMessageState;
import com.melvario.btcom.phone.call.state.TerminalState;
import com.melvario.btcom.phone.connect.ConnectAction;
import com.melvario.btcom.phone.connect.ConnectBusy;
import com.melvario.btcom.phone.connect.ConnectEndCall;
import com.melvario.btcom.phone.connect.ConnectReceiveResponse;
import com.melvario.btcom.phone.connect.ConnectRing;
import com.melvario.btcom.phone.connect.ConnectWithSource;
import com.melvario.btcom.phone.rxtx.CommunicationChannel;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class HandShakeRunnable implements Runnable {
	private final ConnectAction action;
	private final AtomicReference<CallState> state = new AtomicReference<CallState>();//thread safe state transition
	private final CommunicationChannel channel;
	private final PhoneController owner;
	
	public HandShakeRunnable(PhoneController owner,CommunicationChannel channel,ConnectAction action) {
		super();
		this.owner = owner;
		this.channel = channel;
		this.action = action;
	}
	
	public static final void log(String message) {
		log("",message);
	}
	
	public static final void log(String action,String message) {
		if(PhoneController.DEBUG) Log.d("HandShakeRunnable : " + action,message);
	}
	
	public HandShakeRunnable chooseStartState() {
		final CallState startState;
		
		if(action instanceof ConnectReceiveResponse){
			startState = new ReceiveResponseState(this);
		} else if(action instanceof ConnectRing){
			startState = new RingState(this);
		} else if(action instanceof ConnectBusy){
			startState = new SendBusyState(this);
		} else if (action instanceof ConnectEndCall){
			startState = new SendEndCallState(this);
		} else	if (action instanceof ConnectWithSource){
			startState = new SendMessageState(this,((ConnectWithSource)action).getSource());
		} else {
			// Any unmatched subtype, or a null action, fails here before a thread ever runs the
			// handshake.
			throw new IllegalStateException("Illegal connectAction supplied.");
		}
		state.set(startState);
		
		// Returns this so that construction and start-state selection can be chained.
		return this;
	}
	
	public void acceptCall() {
		final CallState fromState = state.get();
		// acceptCall passes 0 and cancel passes 1 as the user response; in any other state
		// acceptCall has no effect.
		if(fromState instanceof AcceptCallState) {
			((AcceptCallState)fromState).setUserResponse(0);
		}
	}
	
	/**
	 * cancels the running state, then closes the channel and resets the owner
	 */
	public void cancel() {
		// The state is read once, so the type check and the cast act on the same object even if
		// run() advances it meanwhile.
		final CallState fromState = state.get();
		if(fromState instanceof AcceptCallState) {
			((AcceptCallState)fromState).setUserResponse(1);
		} else if(fromState instanceof RingState){
			((RingState)fromState).rejectQuietly();
		}
		
		// short pause before the channel is closed
		try {
			// An interrupt during the pause is ignored, and closing goes ahead.
			Thread.sleep(100);
		} catch (InterruptedException ie) {
		}
		channel.close();
		owner.resetState();
				
	}

	public ConnectAction getAction() {
		return action;
	}

	public CommunicationChannel getChannel() {
		return channel;
	}

	public Context getContext() {
		return owner.getContext();
	}

	/**
	 * @return the owner
	 */
	public PhoneController getOwner() {
		return owner;
	} 
	
	/**
	 * Returns null until chooseStartState() has set a start state.
	 */
	public Class<?> getStateClass() {
		final CallState rtn = state.get();
		return rtn != null ? rtn.getClass() : null;
	}
	
	@Override
	public void run() {
		CallState ret = state.get();//start state

		try {
			while (ret != null && ret != TerminalState.TERMINAL) {
				// interrupted() also clears the flag; breaking here leaves ret as the last
				// non-terminal state, and that is what NotifyAction receives.
				if (Thread.interrupted())
					break;

				ret = ret.execute();
				state.set(ret);
				owner.getMessageHandler().sendObjectMessage(51, CallThread.class);
				
			}
		} catch( IOException ioe) {
			if(PhoneController.DEBUG) ioe.printStackTrace();
			// Null tells NotifyAction that the handshake failed, as distinct from reaching
			// TerminalState.TERMINAL.
			ret = null;
		}
		
		// Runs after a normal end, an interruption or an IOException alike.
		owner.submitRequest(new NotifyAction(owner,action,ret,channel));
	}

}
