/*
 * Holds references to the phone service's components (hardware and profile handling, session,
 * audio, data, both wireless links, polling, monitoring, reporting and notification) for concrete
 * subclasses to create. Each has a final synchronized getter and a no-argument set method that
 * clears it to null. Both lock the service instance, so a getter on another thread sees either the
 * component or null, never a change in progress.
 */
package com.melvario.btcom.service;

import android.app.Service;

public abstract class PhoneServiceAbstr extends Service {
	
	/**
	 * Protected so subclasses assign components directly; the accessors below only read or clear
	 * them.
	 */
	protected HardwareHandler hardwareHandler;
	
	protected ProfileHandler profileHandler;
	
	protected SessionControl sessionControl;

	protected AudioControl audioControl;

	protected DataChannel dataChannel;
	
	protected ReportWriter reportWriter;

	protected WifiLink wifiLink;
	
	protected BluetoothLink bluetoothLink;

	protected PollTimer pollTimer;

    protected StatusMonitor statusMonitor;

	protected Notifier notifier;
	
	/**
	 * Returns null once setHardwareHandler has run, so callers must check before use.
	 */
	final synchronized HardwareHandler getHardwareHandler() {
		return hardwareHandler;
	}

	/**
	 * Takes no argument despite its name: it only drops the reference, as every other set method
	 * here does.
	 */
	final synchronized void setHardwareHandler() {
		hardwareHandler = null;
	}

	final synchronized ProfileHandler getProfileHandler() {
		return profileHandler;
	}

	final synchronized void setProfileHandler() {
		profileHandler = null;
	}

	final synchronized WifiLink getWifiLink() {
		return wifiLink;
	}

	final synchronized void setWifiLink() {
		wifiLink = null;
	}

	final synchronized BluetoothLink getBluetoothLink() {
		return bluetoothLink;
	}

	final synchronized void setBluetoothLink() {
		bluetoothLink = null;
	}

	final synchronized StatusMonitor getStatusMonitor() {
		return statusMonitor;
	}

	final synchronized void setStatusMonitor() {
		statusMonitor = null;
	}
	
	final synchronized ReportWriter getReportWriter() {
		return reportWriter;
	}

	final synchronized void setReportWriter() {
		reportWriter = null;
	}
	
	final synchronized PollTimer getPollTimer() {
		return pollTimer;
	}

	final synchronized void setPollTimer() {
		pollTimer = null;
	}

	final synchronized Notifier getNotifier() {
		return notifier;
	}
	
	final synchronized void setNotifier() {
		notifier = null;
	}
	
	final synchronized SessionControl getSessionControl() {
		return sessionControl;
	}

	final synchronized AudioControl getAudioControl() {
		return audioControl;
	}
	
	final synchronized DataChannel getDataChannel() {
		return dataChannel;
	}

	final synchronized void setDataChannel() {
		dataChannel = null;
	}

	final synchronized void setAudioControl() {
		audioControl = null;
	}
	
	final synchronized void setSessionControl() {
		sessionControl = null;
	}
	
}
