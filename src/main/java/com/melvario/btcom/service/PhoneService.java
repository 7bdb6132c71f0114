/*
 * Runs as a sticky Android service that sets up calls with one remote peer and reports progress to
 * whichever UI handler is registered through setHandler. An integer state is kept in an
 * AtomicInteger, and setState forwards each change as a message. Connect requests start a link
 * thread. Connected Bluetooth or socket streams then stop the other transport and start the
 * profile thread through startAudioStreams. Failures and hang-ups go through onConnectResult,
 * onConnectFailed or handleStateTransition into resetConnection, which clears per-call fields,
 * restarts both listeners through networkHelper and sets state 1 or 0. Shared fields are guarded
 * by the object monitor, notificationLock and handlerLock.
 */
package com.melvario.btcom.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.melvario.btcom.BluetoothPhoneMain;
import com.melvario.btcom.R;
import com.melvario.btcom.WFSettingsActivity;
import com.melvario.btcom.callactivity.CallActivity;
import com.melvario.btcom.contactstuff.ContactDevice;
import com.melvario.btcom.contactstuff.ContactStore;
import com.melvario.btcom.settings.PhoneSettings;
import com.melvario.btcom.spandspjni;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class PhoneService extends PhoneServiceAbstr {
    static final UUID SPP_UUID = UUID.fromString("cb598ac0-cafb-11e0-9572-0800200c9a66");
    /**
     * Static, so one instance is shared by the whole process. It is opened in onCreate and closed
     * in onDestroy.
     */
    static final spandspjni vocoder = new spandspjni();
    /**
     * Holds -1 until the first startAudioStreams call. It is volatile so that other threads see
     * the value that call computes.
     */
    static volatile int playbackBufferSize = -1;

    private Notification notification;
    private PendingIntent notificationIntent;
    private WifiManager wifiManager;

    Handler uiHandler;
    ContactStore contactStore;
    final NetworkHelper networkHelper;
    final byte[] rxBuffer;
    final byte[] txBuffer;

    /**
     * Holds -1 until startAudioStreams computes it.
     */
    private volatile int recordBufferSize;

    /**
     * Values set in this class: 0 when neither transport could be started, 1 after a successful
     * reset, 6 while connecting or dialing, 30 once streams start, and the mode passed to
     * startAudioStreams. isInCall treats 10, 16 and 30 as active.
     */
    private final AtomicInteger state;
    /**
     * Set to 0 on reset, 1 after a Bluetooth connect, 2 after a socket connect, or to any value
     * passed to setCurrentContact.
     */
    final AtomicInteger connectionType;
    /**
     * Written by onSocketConnected, read by isRemoteKnown, and cleared by resetConnection.
     */
    final AtomicReference remoteAddress;
    /**
     * Filled in onCreate. It is acquired in startStreams and released in resetConnection only
     * while held.
     */
    private final AtomicReference wakeLock;
    final AtomicReference currentContact;
    private final AtomicReference currentDevice;
    final AtomicInteger volumeGain;

    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Raised by connectBondedDevice so that a second bonded connect is refused. It is lowered only
     * in handleStateTransition for states 2 and 4, not by resetConnection.
     */
    AtomicBoolean connectPending;

    public final int defaultMode;
    public final Handler mainHandler;
    private final Object notificationLock;
    final Object handlerLock;
    volatile boolean connected;
    /**
     * Maps a device address to its ping notification id. It is touched only inside notifyPing.
     */
    private final HashMap pingNotificationIds;
    private int nextNotificationId;

    private final IBinder binder;
    private final Handler serviceHandler;
    private final IntentFilter stateFilter;
    private final BroadcastReceiver stateReceiver;

    /**
     * Only builds fields here. The state receiver is registered in onCreate, and the wake lock and
     * Wi-Fi manager are also set there.
     */
    public PhoneService() {
        this.networkHelper = new NetworkHelper(this);
        this.rxBuffer = new byte[1782];
        this.txBuffer = new byte[1782];
        this.recordBufferSize = -1;
        this.state = new AtomicInteger(0);
        this.connectionType = new AtomicInteger(0);
        this.remoteAddress = new AtomicReference();
        this.wakeLock = new AtomicReference();
        this.currentContact = new AtomicReference();
        this.currentDevice = new AtomicReference();
        this.volumeGain = new AtomicInteger();
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.connectPending = new AtomicBoolean(false);
        this.defaultMode = 0;
        this.mainHandler = new MainHandler(this);
        this.notificationLock = new Object();
        this.handlerLock = new Object();
        this.connected = false;
        this.pingNotificationIds = new HashMap();
        this.nextNotificationId = 100;
        this.binder = new LocalBinder(this);
        this.serviceHandler = new ServiceHandler(this);
        this.stateFilter = new IntentFilter();
        this.stateFilter.addAction("android.intent.action.PHONE_STATE");
        this.stateFilter.addAction("com.melvario.btcom.BTSERVICE_UPDATE_ONGOING_SETTING");
        this.stateFilter.addAction("com.melvario.btcom.BTSERVICE_UPDATE_STATE");
        this.stateFilter.addAction("com.melvario.btcom.BTSERVICE_RESTART_WF_THREADS");
        this.stateFilter.addAction("com.melvario.btcom.BTSERVICE_RESTART_GSM");
        this.stateFilter.addAction("android.net.wifi.STATE_CHANGE");
        this.stateFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        this.stateFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");

        this.stateReceiver = new StateReceiver(this);
    }

    /**
     * Synchronized because onCreate assigns wifiManager under the same monitor.
     */
    final synchronized WifiManager getWifiManager() {
        return wifiManager;
    }

    private synchronized ContactStore getContactStore() {
        return contactStore;
    }

    /**
     * Queries the minimum record and playback buffer sizes, then makes the mode i both the
     * notification text and the new state. For example, mode 10 shows "Incomming Call" and sets
     * state 10. The profile thread is then created and started under the monitor that guards the
     * inherited thread fields.
     */
    private void startAudioStreams(InputStream inputstream, OutputStream outputstream, int i) {
        recordBufferSize = AudioRecord.getMinBufferSize(44100, 16, 2);
        playbackBufferSize = AudioTrack.getMinBufferSize(44100, 4, 2);
        updateCallNotification(i);
        setState(i);
        synchronized (this) {
            profileHandler = new ProfileHandler(this, outputstream, inputstream, i);
            profileHandler.start();
        }
    }

    /**
     * Cancels any pending network work before starting the new link. Only mode 0 (startCall) posts
     * the dialing notification. Modes 1 (connectBluetooth) and 2 (connectBondedDevice) set state 6
     * silently.
     */
    private void startConnectThread(String s, int i) {
        networkHelper.cancelAll();
        setState(6);
        if (i == 0) {
            updateCallNotification(6);
        }
        synchronized (this) {
            wifiLink = new WifiLink(this, s, i);
            wifiLink.start();
        }
    }

    /**
     * Dropping notification and notificationIntent makes the next updateCallNotification build
     * fresh ones. updateNotification then restores or cancels the ongoing notification with id 0.
     */
    private synchronized void resetConnection(boolean force) {
        int currentState = state.get();
        // an idle service is only reset when forced
        if (force || currentState != 1) {
            synchronized (notificationLock) {
                notification = null;
                notificationIntent = null;
            }

            updateNotification();
            networkHelper.cancelAll();
            networkHelper.clear();
            // Both start calls always run. The state becomes 1 if either returns true and 0 only
            // if both fail.
            boolean bluetoothStarted = networkHelper.startBluetooth(true);
            boolean wifiStarted = networkHelper.startWifi(true);
            if (!bluetoothStarted && !wifiStarted) {
                setState(0);
            } else {
                setState(1);
            }

            connectionType.set(0);
            connected = false;

            // Requires onCreate to have stored the lock first. The isHeld check avoids releasing a
            // reference-counted lock that is not held, which throws.
            PowerManager.WakeLock lock = (PowerManager.WakeLock) wakeLock.get();

            if (lock.isHeld()) {
                lock.release();
            }

            currentContact.set(null);
            currentDevice.set(null);
            remoteAddress.set(null);
        }
    }

    /**
     * Shares id 0 with the call notification, so this replaces or removes any call status shown
     * there. The preference defaults to false.
     */
    final void updateNotification() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_service_ongoing", false)) {
            ((NotificationManager) getSystemService("notification")).notify(0, buildNotification());
        } else {
            ((NotificationManager) getSystemService("notification")).cancel(0);
        }
    }

    /**
     * Makes an ongoing "Ready" notification whose tap opens the main activity through
     * buildContentIntent.
     */
    private Notification buildNotification() {
        Notification notification = new Notification(R.drawable.service,
            BluetoothPhoneMain.getAppName(this), System.currentTimeMillis());

        notification.setLatestEventInfo(this, BluetoothPhoneMain.getAppName(this),
            "Ready", buildContentIntent());
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    /**
     * Uses request code 0 with FLAG_UPDATE_CURRENT, so every caller shares one PendingIntent and
     * refreshes its extras.
     */
    private PendingIntent buildContentIntent() {
        Intent intent = new Intent(this, com.melvario.btcom.BluetoothPhoneMain.class);
        intent.setFlags(0x10000000);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the data channel's handler, not uiHandler. It is null when there is no channel or
     * the channel has no handler.
     */
    private Handler getUiHandler() {
        DataChannel dataChannel = getDataChannel();
        if (dataChannel != null) {
            Handler handler = dataChannel.getHandler();
            if (handler != null) {
                return handler;
            }
        }
        return null;
    }

    private synchronized void startMonitorThread() {
        hardwareHandler = new HardwareHandler(this);
        hardwareHandler.start();
    }

    /**
     * Posts what 1 with the state in arg1. The update is dropped when no UI handler is registered.
     */
    private synchronized void sendStateMessage(int i) {
        Handler handler = getHandler();
        if (handler != null) {
            handler.obtainMessage(1, i, -1).sendToTarget();
        }
    }

    private synchronized void sendEmptyStateMessage(int i) {
        Handler handler = getHandler();
        if (handler != null) {
            handler.sendEmptyMessage(i);
        }
    }

    /**
     * Creates the ongoing call notification and its CallActivity intent lazily under
     * notificationLock, then fills in the text outside the lock.
     */
    private void updateCallNotification(int i) {
        NotificationManager notificationmanager = (NotificationManager) getSystemService("notification");
        Notification current;
        PendingIntent intent;
        synchronized (notificationLock) {
            if (notification == null || notificationIntent == null) {
                Notification created = new Notification(R.drawable.service, BluetoothPhoneMain.getAppName(this), System.currentTimeMillis());
                created.flags = Notification.FLAG_ONGOING_EVENT;
                notification = created;
                notificationIntent = PendingIntent.getActivity(this,
                    0, CallActivity.createIntent(this), PendingIntent.FLAG_UPDATE_CURRENT);
            }
            current = notification;
            intent = notificationIntent;
        }

        // State 10 gives "Incomming Call", states 6 and 16 give "Dialing", and any other state is
        // shown raw, such as "State : 30".
        String txt = (i == 10) ? "Incomming Call" : ((i != 16) && (i != 6)) ? ("State : " + i) : "Dialing";

        current.setLatestEventInfo(this, "BlueFi Phone", txt, intent);
        notificationmanager.notify(0, current);
    }

    /**
     * Reads the profile thread's handler under the monitor but sends outside it. Nothing happens
     * when no profile thread exists.
     */
    private void sendToAudioHandler(int nWhat) {
        Handler audioHandler = null;

        synchronized (this) {
            if (profileHandler != null) {
                audioHandler = profileHandler.getHandler();
            }
        }

        if (audioHandler != null) {
            audioHandler.sendEmptyMessage(nWhat);
        }
    }

    private String resolveRemoteName(String string) {
        DataChannel dataChannel = getDataChannel();
        return dataChannel != null ? dataChannel.resolveName(string) : null;
    }

    /**
     * Sends message 5 only on the change from disconnected to connected, so repeated calls send
     * nothing.
     */
    static void notifyConnected(PhoneService service) {
        if (!service.connected) {
            service.connected = true;
            service.sendEmptyStateMessage(5);
        }
    }

    /**
     * Mirrors notifyConnected and sends message 6 only when the flag was set.
     */
    static void notifyDisconnected(PhoneService service) {
        if (service.connected) {
            service.connected = false;
            service.sendEmptyStateMessage(6);
        }
    }

    public final void saveVolumeGain() {
        PhoneSettings.saveVolumeGain(this, volumeGain.get());
    }

    /**
     * Reads uiHandler under handlerLock while also holding the object monitor.
     */
    final synchronized Handler getHandler() {
        Handler handler;
        synchronized (handlerLock) {
            handler = uiHandler;
        }
        return handler;
    }

    /**
     * Forwards only real changes. For example, setState(1) while already at 1 sends nothing.
     */
    final void setState(int state) {
        if (this.state.get() != state) {
            this.state.set(state);
            sendStateMessage(state);
        }
    }

    /**
     * Stops accepting and connecting, and also stops Wi-Fi, so only this Bluetooth link stays
     * active. The device is recorded before the streams start.
     */
    final void onBluetoothConnected(BluetoothSocket bluetoothsocket, BluetoothDevice bluetoothdevice, int i) {
        networkHelper.cancelAccept();
        networkHelper.cancelConnect();
        connectionType.set(1);
        currentDevice.set(bluetoothdevice);
        networkHelper.stopWifi();
        try {
            startAudioStreams(bluetoothsocket.getInputStream(), bluetoothsocket.getOutputStream(), i);
        } catch (IOException ioexception) {
            Log.d("BTPhoneService:Audio", "IOException: setting up mTx & mRx Threads: "
                    + ioexception.getMessage());
            // Forced, since the links were stopped above even when the state is 1.
            resetConnection(true);
        }
    }

    /**
     * Returns before uiHandler changes, because the assignment is done on SetHandlerThread.
     */
    public final void setHandler(Handler handler) {
        new SetHandlerThread(this, "SetHandlerThread", handler).start();
    }

    public final void setCurrentContact(ContactDevice contactdevice, int i) {
        currentContact.set(contactdevice);
        connectionType.set(i);
    }

    /**
     * Assigns the inherited reader field under the monitor before starting the thread.
     */
    final void startReader(InputStream inputstream) {
        synchronized (this) {
            statusMonitor = new StatusMonitor(this, inputstream);
            statusMonitor.start();
        }
    }

    /**
     * The wake lock must already exist, since onCreate creates it. The saved gain is capped at 10,
     * so a stored 14 becomes 10 while smaller values pass unchanged. The state is set to 30 before
     * the reader, writer and monitor threads start, in that order.
     */
    final void startStreams(InputStream inputstream, OutputStream outputstream) {
        ((PowerManager.WakeLock) wakeLock.get()).acquire();
        int volumeGain = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_audio_volume_gain", 0);
        if (volumeGain > 10) {
            volumeGain = 10;
        }
        this.volumeGain.set(volumeGain);
        setState(30);
        startReader(inputstream);
        startWriter(outputstream);
        startMonitorThread();
    }

    final void startWriter(OutputStream outputstream) {
        synchronized (this) {
            reportWriter = new ReportWriter(this, outputstream, (byte) 0);
            reportWriter.start();
        }
    }

    /**
     * Uses what 1 on the service's own handler, with the text in obj.
     */
    final void sendToastMessage(String s) {
        Message message = serviceHandler.obtainMessage(1);
        message.obj = s;
        serviceHandler.sendMessage(message);
    }

    /**
     * Result 2 tells a registered UI handler with message 11 and the "mac" extra, and stops
     * accepting connections. Both the handler and the no-handler branches then call
     * handleStateTransition(4). Any other result shows a toast and does an unforced reset.
     */
    final void onConnectResult(String address, String name, int result) {
        Handler handler = getHandler();
        switch (result) {
            case 2:
                if (handler != null) {
                    Message message = handler.obtainMessage(11);
                    Bundle bundle = new Bundle();
                    bundle.putString("mac", address);
                    message.setData(bundle);
                    handler.sendMessage(message);
                    networkHelper.cancelAccept();
                    handleStateTransition(4);
                    break;
                }
                handleStateTransition(4);
                break;
            default:
                sendToastMessage("Unable to connect device : " + name);
                resetConnection(false);
                break;
        }
    }

    /**
     * The name argument is what isRemoteKnown later looks up through the data channel. Bluetooth
     * is stopped so that only the socket link stays active.
     */
    final void onSocketConnected(Socket socket, int mode, String name) {
        remoteAddress.set(name);
        networkHelper.cancelAccept();
        networkHelper.cancelConnect();
        networkHelper.stopBluetooth();
        connectionType.set(2);
        try {
            startAudioStreams(socket.getInputStream(), socket.getOutputStream(), mode);
        } catch (IOException ioexception) {
            Log.d("BTPhoneService:Audio", "IOException: setting up mTx & mRx Threads: "
                    + ioexception.getMessage());
            // Like the Bluetooth path, this reset is forced so it runs even when the state is 1.
            resetConnection(true);
        }
    }

    /**
     * Reachable means the data channel can resolve the contact's Wi-Fi id. Without a data channel
     * the result is false.
     */
    public final boolean isContactReachable(ContactDevice contactdevice) {
        return resolveRemoteName(contactdevice.getWifiId()) != null;
    }

    public final int getState() {
        return state.get();
    }

    /**
     * Every path ends in an unforced resetConnection, which does nothing while the state is 1.
     */
    final void handleStateTransition(int nState) {
        Handler handler = getHandler();
        switch (nState) {
            case 1:
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(10));
                }
                resetConnection(false);
                break;

            // Needs a non-null current device, because its address is put into message 12.
            case 2:
                if (handler != null) {
                    Message message = handler.obtainMessage(12);
                    Bundle bundle = new Bundle();
                    bundle.putString("mac", getRemoteDevice().getAddress());
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
                // falls through
            case 4:
                // Clears the pending flag so that connectBondedDevice can be used again.
                connectPending.set(false);
                if (handler != null) {
                    handler.sendEmptyMessage(13);
                }
                resetConnection(false);
                break;

            default:
                resetConnection(false);
                break;
        }
    }

    /**
     * Uses notification id 1, so a newer multicast error replaces the older one. Tapping it opens
     * WFSettingsActivity.
     */
    final void showMulticastError(String s) {
        NotificationManager notificationmanager = (NotificationManager) getSystemService("notification");
        Notification notification1 = new Notification(R.drawable.app_icon, "Multicast Settings error", System.currentTimeMillis());
        notification1.setLatestEventInfo(this, "Please check multicast settings.", s, PendingIntent.getActivity(this, 0, new Intent(this, WFSettingsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        notificationmanager.notify(1, notification1);
    }

    final BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * Posts what 0 with arg1 to the service's own handler.
     */
    public final void postUiMessage(int arg1) {
        Message message = serviceHandler.obtainMessage(0);
        message.arg1 = arg1;
        serviceHandler.sendMessage(message);
    }

    /**
     * Uses id 2, kept separate from the multicast error at id 1.
     */
    final void showTcpError(String s) {
        NotificationManager notificationmanager = (NotificationManager) getSystemService("notification");
        Notification notification1 = new Notification(R.drawable.app_icon, "TCP Settings error", System.currentTimeMillis());
        notification1.setLatestEventInfo(this, "Please check TCP settings.", s, PendingIntent.getActivity(this, 0, new Intent(this, WFSettingsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        notificationmanager.notify(2, notification1);
    }

    public final BluetoothDevice getRemoteDevice() {
        return (BluetoothDevice) currentDevice.get();
    }

    public final void setVolumeGain(int i) {
        volumeGain.set(i);
    }

    public final void connectBluetooth(String s) {
        startConnectThread(s, 1);
    }

    final synchronized void startAcceptThread() {
        bluetoothLink = new BluetoothLink(this);
        bluetoothLink.start();
    }

    /**
     * Returns silently, without setting the pending flag, when the address is not among the bonded
     * devices or another bonded connect is already pending. For example, an unpaired address never
     * reaches startConnectThread.
     */
    public final void connectBondedDevice(String s) {
        Set<BluetoothDevice> bluetoothDevices = bluetoothAdapter.getBondedDevices();
        Set<String> devicesAddresses = new HashSet<String>(bluetoothDevices.size());

        for (BluetoothDevice bdev : bluetoothDevices) {
            devicesAddresses.add(bdev.getAddress());
        }
        if ((!devicesAddresses.contains(s)) || (connectPending.get())) {
            return;
        }
        connectPending.set(true);
        startConnectThread(s, 2);
    }

    protected final synchronized void startKeepAliveThread() {
        dataChannel = new DataChannel(this);
        dataChannel.start();
    }

    public final void requestRemoteName(String s) {
        DataChannel dataChannel = getDataChannel();
        if (dataChannel != null) {
            dataChannel.resolveName(s);
        }
    }

    protected final synchronized void startWifiThread() {
        sessionControl = new SessionControl(this);
        sessionControl.start();
    }

    /**
     * Sends message 2 with the "toast" extra when a UI handler exists, then does an unforced
     * reset.
     */
    final void onConnectFailed(String s) {
        Handler handler = getHandler();
        if (handler != null) {
            Message message = handler.obtainMessage(2);
            Bundle bundle = new Bundle();
            bundle.putString("toast", "Unable to connect device : " + s);
            message.setData(bundle);
            handler.sendMessage(message);
        }
        resetConnection(false);
    }

    /**
     * Notifies only when no UI handler is registered, the preference is on (default true) and the
     * contact store knows the address. Id 200 means repeated alerts replace one another.
     */
    final void notifyWifiAvailable(String s) {
        if (getHandler() == null
                && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_notify_wifi_available", true)
                && getContactStore().findContact(s) != null) {
            NotificationManager notificationmanager = (NotificationManager) getSystemService("notification");
            Notification notification1 = new Notification(R.drawable.wf_devices_available, BluetoothPhoneMain.getAppName(this),
                    System.currentTimeMillis());
            notification1.flags = 16;
            notification1.setLatestEventInfo(this, "WiFi device(s) available",
                    "A new WiFi device is available for communication.", buildContentIntent());
            notificationmanager.notify(200, notification1);
        }
    }

    /**
     * All three conditions must hold: Wi-Fi mode is enabled in settings, the radio is on, and a
     * network is connected.
     */
    final boolean isWifiReady() {
        return PhoneSettings.isWifiModeEnabled(this) && getWifiManager().isWifiEnabled() && WirelessStateChangeReceiver.isWifiConnected(this);
    }

    /**
     * Sends message 30 with the status to the UI, then updates the existing call notification as
     * "name [status]". It never creates a new notification, so nothing appears after a reset has
     * cleared it.
     */
    final void updateCallStatus(String status) {
        Handler handler = getHandler();
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(30, status));
        }
        ContactDevice contact = getCurrentContact();
        if (contact != null) {
            String text = contact.getName() + " [" + status + "]";
            Notification current;
            synchronized (notificationLock) {
                current = notification;
            }
            if (current != null) {
                current.setLatestEventInfo(this, "BlueFi Phone", text,
                        PendingIntent.getActivity(this, 0, new Intent(this, CallActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
                ((NotificationManager) getSystemService("notification")).notify(0, current);
            }
        }
    }

    final boolean isBluetoothReady() {
        // A device without a Bluetooth adapter always reports false.
        return PhoneSettings.isBluetoothModeEnabled(this) && bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public final boolean isConnectPending() {
        return connectPending.get();
    }

    public final void cancelTest() {
        new CancelTestThread(this, "cancelTest(): cancel teast thread").start();
    }

    /**
     * Requires setCurrentContact to have been called first. The dialing state and notification are
     * set before the AudioControl thread starts.
     */
    public final void startTestCall() {
        String s = resolveRemoteName(((ContactDevice) currentContact.get()).getWifiId());

        networkHelper.cancelAll();
        setState(6);
        updateCallNotification(6);

        synchronized (this) {
            audioControl = new AudioControl(this, s);
            audioControl.start();
        }
    }

    /**
     * Mode 0 makes startConnectThread post the dialing notification.
     */
    public final void startCall() {
        startConnectThread(((ContactDevice) currentContact.get()).getBluetoothAddress(), 0);
    }

    /**
     * True only when the data channel maps the stored remote address to an id and the contact
     * store holds that id.
     */
    final boolean isRemoteKnown() {
        DataChannel dataChannel = getDataChannel();
        if (dataChannel != null) {
            String id = dataChannel.getIdForAddress((String) remoteAddress.get());
            if (id != null && getContactStore().findContact(id) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * State 0 has no case of its own, so this is just an unforced reset.
     */
    final void disconnectAll() {
        handleStateTransition(0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // wakeLock must be set before the resetConnection call below, because the reset reads the
        // lock.
        PowerManager powerManager = (PowerManager) getSystemService("power");
        synchronized (this) {
            wifiManager = ((WifiManager) getSystemService("wifi"));
            contactStore = new ContactStore(this);
        }
        wakeLock.set(powerManager.newWakeLock(1, "BlueFi Phone partial wake lock"));
        // If the vocoder fails to open, notification 3 is posted. Its tap broadcasts the
        // RESTART_GSM action, which stateFilter listens for.
        if (!vocoder.open()) {
            NotificationManager notificationmanager = (NotificationManager) getSystemService("notification");
            Notification notification1 = new Notification(R.drawable.app_icon, "Error initializing", System.currentTimeMillis());
            notification1.setLatestEventInfo(this, "Error initializing vocoder", "Select to attempt again.", PendingIntent.getBroadcast(this, 0, new Intent("com.melvario.btcom.BTSERVICE_RESTART_GSM"), PendingIntent.FLAG_CANCEL_CURRENT));
            notificationmanager.notify(3, notification1);
        }
        updateNotification();
        resetConnection(false);
        registerReceiver(stateReceiver, stateFilter);
        // If starting in the foreground without a notification throws, the service retries with
        // the "Ready" notification and shows a toast.
        try {
            startForeground(0, null);
        } catch (Throwable throwable) {
            Notification notification = buildNotification();
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            startForeground(0, notification);
            Toast
                    .makeText(
                            this,
                            (new StringBuilder(String.valueOf(BluetoothPhoneMain.getAppName(this))))
                                    .append(
                                            " Service, unable to start fore ground without passing in an ongoing notification.")
                                    .toString(), Toast.LENGTH_LONG).show();
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Unregisters first so that no broadcast arrives while resources are being closed. The
        // final setState(0) still reaches a registered UI handler.
        unregisterReceiver(stateReceiver);
        getContactStore().close();
        vocoder.close();
        networkHelper.cancelAll();
        networkHelper.shutdown();
        setState(0);
        sendBroadcast(new Intent("com.melvario.btcom.BTSERVICE_STOPPED"));
        ((NotificationManager) getSystemService("notification")).cancel(0);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        sendBroadcast(new Intent("com.melvario.btcom.BTSERVICE_STARTED"));
        return START_STICKY;
    }

    public final void hangUpIfRinging() {
        // Acts only in state 10, by sending message 0 to the profile thread's handler.
        if (state.get() == 10) {
            sendToAudioHandler(0);
        }
    }

    public final void onConnectionLost() {
        int currentState = state.get();
        // In states 10 and 16 the profile thread is told with message 1. Any other state is
        // handled by a ConnectionLostThread.
        if (currentState != 10 && currentState != 16) {
            new ConnectionLostThread(this, "connectionLostCallNewThread()").start();
        } else {
            sendToAudioHandler(1);
        }
    }

    final void notifyPing() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_pinging_notify", true)) {
            // Requires a current device. The display name comes from the contact store and falls
            // back to the Bluetooth name.
            BluetoothDevice device = getRemoteDevice();
            NotificationManager notificationmanager = (NotificationManager) getSystemService("notification");
            Notification notification1 = new Notification(R.drawable.bt_ping, BluetoothPhoneMain.getAppName(this),
                    System.currentTimeMillis());
            notification1.flags = 16;
            String name = getContactStore().getName(device.getAddress());
            if (name == null) {
                name = device.getName();
            }
            notification1.setLatestEventInfo(this, "Ping alert: " + name,
                    name + " has pinged you!", buildContentIntent());
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_pinging_vibrate", true)) {
                notification1.defaults = 2;
            }
            // each pinging device keeps its own notification id, taken from 100..125
            String address = device.getAddress();
            Integer knownId = (Integer) pingNotificationIds.get(address);
            int notificationId;
            if (knownId == null) {
                notificationId = nextNotificationId;
                nextNotificationId = notificationId + 1;
                pingNotificationIds.put(address, notificationId);
                // After id 125 is handed out, the counter wraps to 100. The 27th distinct address
                // therefore reuses 100 and replaces the first device's notification, while the map
                // keeps both entries.
                if (nextNotificationId > 125) {
                    nextNotificationId = 100;
                }
            } else {
                notificationId = knownId;
            }
            notificationmanager.notify(notificationId, notification1);
        }
    }

    public final int getConnectionType() {
        return connectionType.get();
    }

    /**
     * Returns null when no data channel exists, which WFDeviceListActivity treats as an empty
     * list.
     */
    public final List getWfDeviceList() {
        DataChannel dataChannel = getDataChannel();
        return dataChannel != null ? dataChannel.getDevices() : null;
    }

    public final Map getWfDeviceMap() {
        DataChannel dataChannel = getDataChannel();
        return dataChannel != null ? dataChannel.getDeviceMap() : null;
    }

    public final void queryIdentities() {
        Handler handler = getUiHandler();
        if (handler != null) {
            handler.sendEmptyMessage(3);
        }
    }

    public final void requestIdentity() {
        Handler handler = getUiHandler();
        if (handler != null) {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * States 10, 16 and 30 count as in a call. State 6 does not.
     */
    public final boolean isInCall() {
        int currentState = state.get();
        return currentState == 30 || currentState == 16 || currentState == 10;
    }

    public final ContactDevice getCurrentContact() {
        return (ContactDevice) currentContact.get();
    }

    public final int getVolumeGain() {
        return volumeGain.get();
    }
}
