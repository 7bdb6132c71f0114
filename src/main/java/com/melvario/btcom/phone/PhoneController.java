/*
 * Keeps one current Action as the call state, and setState swaps it under a shared lock by
 * cancelling the old action, executing the new one and posting its class to the message handler.
 * UI-side requests such as dialling, pairing, pinging, hanging up and refreshing are wrapped in
 * small Runnable tasks and queued on a cached thread pool, and those tasks then make the state
 * change. The Wi-Fi and Wi-Fi P2P connectivity managers are plugged in from outside, and
 * canMakeCall, getContact and disconnect read them alongside the contact database and interface
 * status. initialize and resetState rebuild the idle state by running a DisconnectAction followed
 * by a NetworkLink.
 */
package com.melvario.btcom.phone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.contactstuff.Contact;
import com.melvario.btcom.phone.connect.ConnectAction;
import com.melvario.btcom.phone.connect.ConnectPing;
import com.melvario.btcom.phone.connect.ConnectWithSource;
import com.melvario.btcom.phone.action.ActionRunner;
import com.melvario.btcom.phone.action.Action;
import com.melvario.btcom.phone.action.BaseAction;
import com.melvario.btcom.phone.action.CallThread;
import com.melvario.btcom.phone.action.DisconnectAction;
import com.melvario.btcom.phone.action.InterfaceCallOutState;
import com.melvario.btcom.phone.action.NetworkLink;
import com.melvario.btcom.phone.action.NoOpLifecycle;
import com.melvario.btcom.phone.call.state.SendEndCallState;
import com.melvario.btcom.phone.net.WifiConnectivityManager;
import com.melvario.btcom.phone.p2p.WifiP2pConnectivityManager;
import com.melvario.btcom.phone.rxtx.Stoppable;
import com.melvario.btcom.service.BlueFiPhoneService;
import com.melvario.btcom.settings.ContextPrefProvider;
import com.melvario.btcom.settings.PrefProvider;
import com.melvario.btcom.state.ContextInterfaceStatus;
import com.melvario.btcom.state.InterfaceStatus;
import com.melvario.btcom.state.InterfaceType;
import com.melvario.btcom.storage.ChatMessage;
import com.melvario.btcom.storage.ContactDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Main class for call management.
 */
public class PhoneController {
    /**
     * Gates debug logging here and in PhoneThread; as a plain static field, a change made on one
     * thread need not be seen at once by others.
     */
    public static boolean DEBUG = false;

    /**
     * setState, resetState and the queued tasks all synchronize on this object, and getStateLock
     * hands it out so callers can group extra steps with a transition.
     */
    private final Object stateLock = new Object();
    /**
     * A cached pool runs each task on an idle or new thread, so tasks queued back to back can run
     * at the same time and only stateLock orders their state changes.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Starting with NoOpLifecycle gives getState and getStateClass a value before initialize has
     * run.
     */
    private final AtomicReference<Action> currentState = new AtomicReference<Action>(new NoOpLifecycle());
    private final AtomicReference<WifiConnectivityManager> connection = new AtomicReference<WifiConnectivityManager>();
    private final AtomicReference<WifiP2pConnectivityManager> p2pManager = new AtomicReference<WifiP2pConnectivityManager>();
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Each single call is synchronized on the list; code iterating the collection from
     * getPendingCalls has to hold the list's own monitor.
     */
    private final List<Stoppable> pendingCalls = Collections.synchronizedList(new ArrayList<Stoppable>(10));
    /**
     * A plain HashSet that addAddress fills and clearAll empties, without taking stateLock.
     */
    private final Set<String> addresses = new HashSet<String>();
    private final AtomicReference<ConnectAction> pendingRequest = new AtomicReference<ConnectAction>();

    /**
     * Package-visible so the tasks in this package can post messages and read the context
     * directly.
     */
    final MessageHandler messageHandler;
    final Context context;
    private final PrefProvider settings;
    private final InterfaceStatus stateManager;
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    private final ContactDatabase contactStore;

    /**
     * The service acts both as the Context for prefs, interface status and system services and as
     * the source of the message handler and contact store.
     */
    public PhoneController(BlueFiPhoneService service) {
        messageHandler =  service.getMessageHandler();
        context = service;
        settings = new ContextPrefProvider(context);
        stateManager = new ContextInterfaceStatus(context);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        contactStore = service.getMessageStore();
    }

    /**
     * The check compares exact classes, so a subclass of CallThread yields null too; HangUpTask,
     * acceptCall and getHandShakeClass read null as "no handshake running".
     */
    final CallThread getHandShakeState() {
        Action action = getState();

        if (action.getClass() == CallThread.class) {
            CallThread thread = (CallThread) action;
            return thread;
        }

        return null;
    }

    public String getStateName() {
        Action action = getState();
        String name;
        // For a NetworkLink the TreeSet sorts and de-duplicates the interface descriptions, and
        // its toString gives a bracketed list such as "[A, B]"; any other state is named by its
        // simple class name.
        if (action instanceof NetworkLink) {
            Collection<String> names = new TreeSet<String>();
            NetworkLink link = (NetworkLink) action;
            for (InterfaceType type : (Collection<InterfaceType>) link.getActiveInterfaces()) {
                names.add(type.getDescription());
            }
            name = names.toString();
        } else {
            name = action.getClass().getSimpleName();
        }

        return name;
    }

    /**
     * Gets the current connection request.
     *
     * @return A connection request, or null if there isn't one.
     */
    public ConnectAction getActiveCall() {
        Action action = getState();
        // Only BaseAction states carry a request, so every other state reports no active call.
        ConnectAction request = action instanceof BaseAction? ((BaseAction) action).getRequest(): null;
        return request;
    }

    /**
     * Gets a connectivity manager.
     *
     * @return A ConnectivityManager.
     */
    public ConnectivityManager getConnectivityManager() {
        return connectivityManager;
    }

    /**
     * The outgoing message is stored first and the stored copy is both returned and used as the
     * request's source. Dialling happens later on the executor through RequestTask, so a return
     * does not mean the call has started; the lock is held only while storing and queuing.
     */
    public ChatMessage createCall(InterfaceType type, long uid, String message) {
        synchronized (stateLock) {
            ChatMessage outgoing = new ChatMessage(uid, 2, message, System.currentTimeMillis());
            ChatMessage callAt = contactStore.insertMessage(outgoing);
            ContactItem contact = (ContactItem) contactStore.getContactById(uid);
            ConnectWithSource request = new ConnectWithSource(type, contact, callAt);
            submitRequest(request);
            return callAt;
        }
    }

    public ContactItem getContact(InterfaceType type, String address) {
        logDebug("getContact : %s : %s", type, address);

        ContactItem item = null;

        // For WIFI the address is an IP that the current manager maps to a MAC, which is then
        // looked up as the contact uid; without a manager the result is null. Types with no case,
        // such as WIFI_AP, also return null.
        switch (type) {
            case WIFI:
                WifiConnectivityManager manager = getConnection();
                if (manager != null) {
                    String mac = manager.getMacForIp(address);
                    item = contactStore.getContactByUid(mac);
                    logDebug("Found contact : %s", item);
                }
                break;
            case BLUETOOTH:
                item = contactStore.getContactByMac(address);
                logDebug("Found contact : %s", item);
                break;
            case WIFI_DIRECT:
                item = contactStore.getContactByWifiMac(address);
                logDebug("Found contact : %s", item);
                break;
        }

        return item;
    }

    public MessageHandler getMessageHandler() {
        return messageHandler;
    }

    public InterfaceType findAvailableInterface(long uid) {
        // The order sets the preference, and the first type that canMakeCall accepts wins. Because
        // Bluetooth comes last, its pairing side effect only happens after both Wi-Fi options are
        // refused.
        for (InterfaceType type : new InterfaceType[] {InterfaceType.WIFI, InterfaceType.WIFI_DIRECT, InterfaceType.BLUETOOTH}) {
            if (canMakeCall(type, uid)) {
                return type;
            }
        }

        return null;
    }

    /**
     * Queues a PairRequestTask, which dials with ConnectPair.
     */
    public void submitPairRequest(ContactItem contact) {
        executor.submit(new PairRequestTask(this, contact));
    }

    /**
     * Queues a PingTask, which dials with ConnectPing.
     */
    public void submitPing(Contact contact) {
        executor.submit(new PingTask(this, contact));
    }

    /**
     * Wraps a ConnectAction in a RequestTask, which dials it through InterfaceCallOutState; the
     * Action overload below instead runs the action through ActionRunner.
     */
    public void submitRequest(ConnectAction request) {
        executor.submit(new RequestTask(this, request));
    }

    public void submitRequest(Action action) {
        executor.submit(new ActionRunner(this, action));
    }

    /**
     * Sets the connection state runnable.
     *
     * @param runnable New runnable.
     */
    public void setState(Action runnable) {
        // The whole swap runs under the lock and the old state is cancelled before the new one
        // executes. execute runs on the caller's thread while the lock is held, so a slow execute
        // blocks every other transition, and message 51 carries the new state's class only after
        // execute returns.
        synchronized(getStateLock()) {
            Action old = currentState.get();
            if (old != null) {
                if (DEBUG) {
                    Log.d("BlueFiPhone", "Deactivating: " +  old.toString());
                }
                old.cancel();
            }
            if (DEBUG) {
                Log.d("BlueFiPhone", "Activating: " +  runnable.toString());
            }
            currentState.set(runnable);
            currentState.get().execute();
            messageHandler.sendObjectMessage(51, currentState.get().getClass());
        }
    }

    /**
     * Sets the current Wi-Fi P2P connectivity manager.
     *
     * @param manager Wi-Fi P2P connectivity manager.
     */
    public void setP2pManager(WifiP2pConnectivityManager manager) {
        p2pManager.set(manager);
    }

    /**
     * Sets the current Wi-Fi connectivity manager, cancelling the previous one.
     *
     * @param manager Wi-Fi connectivity manager.
     */
    public void setConnection(WifiConnectivityManager manager) {
        // The previous manager is cancelled before the new one is stored; passing null cancels and
        // clears it.
        WifiConnectivityManager old = connection.get();
        if (old != null) {
            old.cancel();
        }
        connection.set(manager);
    }

    /**
     * Like createCall, but it reuses a message that is already stored and returns nothing.
     */
    public void startCall(InterfaceType type, long uid, ChatMessage message) {
        synchronized (stateLock) {
            ContactItem contact = (ContactItem) contactStore.getContactById(uid);
            ConnectAction request = new ConnectWithSource(type, contact, message);
            submitRequest(request);
        }
    }

    /**
     * Addresses are stored as given, and a repeated one leaves the set unchanged.
     */
    public void addAddress(String mac) {
        addresses.add(mac);
    }

    public void logDebug(String format, Object... args) {
        if(DEBUG) {
            Log.d(getClass().getSimpleName(), String.format(format, args));
        }
    }

    /**
     * Returns true only while the controller sits idle in NetworkLink. For Bluetooth, an unpaired
     * device gets false here, and a pairing call is queued through submitPairRequest as a side
     * effect.
     */
    public boolean canMakeCall(InterfaceType type, long uid) {
        boolean accept = false;
        ContactItem contact = (ContactItem) contactStore.getContactById(uid);

        // A uid with no stored contact (e.g. deleted) can use no interface.
        if (contact != null && getStateClass() == NetworkLink.class) {
            switch (type) {
                case WIFI:
                    String mac = contact.getWifiAddress();
                    WifiConnectivityManager connection = this.connection.get();
                    // Wi-Fi needs either a client connection or an enabled hotspot, plus a
                    // manager. Acceptance then rests on the state still being NetworkLink and on
                    // the manager knowing an IP for the contact's Wi-Fi MAC; the assignments
                    // inside the condition set the result.
                    if ((stateManager.isConnected(InterfaceType.WIFI) || stateManager.isEnabled(InterfaceType.WIFI_AP)) && connection != null) {
                        if ((accept = getStateClass() == NetworkLink.class) && (accept = connection.getIpForMac(mac) != null)) {
                        }
                    }
                    break;
                case BLUETOOTH:
                    String address = contact.getBluetoothAddress();
                    // Bluetooth needs a non-empty address, an adapter and an enabled radio, and
                    // then the bond state decides. For example, with the radio on and the device
                    // unbonded, the result is false, message 1 is posted and a pairing is queued.
                    if (address != null && !"".equals(address) && bluetoothAdapter != null && stateManager.isEnabled(type) && (accept = getStateClass() == NetworkLink.class)) {
                        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                        if (!(accept = device.getBondState() == BluetoothDevice.BOND_BONDED)) {
                            messageHandler.sendObjectMessage(1, "Device not paired, attempting a pair connection...");
                            submitPairRequest(contact);
                        }
                    }
                    break;
                case WIFI_DIRECT:
                    String wifiDirectAddress = contact.getWifiDirectAddress();
                    // Wi-Fi Direct only needs a stored address, a P2P manager and the radio
                    // enabled, with no check that the peer is reachable.
                    accept = wifiDirectAddress != null && p2pManager.get() != null && stateManager.isEnabled(type);
                    break;
            }
        }

        if (accept) {
            logDebug("canMakeCall() : true [%s]", contact);
        }

        return accept;
    }

    /**
     * Queued so the reject or reset runs on an executor thread and not on the caller's.
     */
    public void hangUp() {
        logDebug("Submitting hang up runnable...");
        executor.submit(new HangUpTask(this));
    }

    /**
     * A call counts as active during the SendEndCallState handshake session, or while dialling out
     * with a ConnectPing request.
     */
    public boolean isCallActive() {
        Class cls = getHandShakeClass();
        Action action = getState();
        // Because && binds tighter than ||, this reads as "handshake session is SendEndCallState"
        // or "InterfaceCallOutState whose request is ConnectPing"; both use exact class
        // comparisons.
        boolean active = cls == SendEndCallState.class || action.getClass() == InterfaceCallOutState.class && ((InterfaceCallOutState) action).getRequest().getClass() == ConnectPing.class;
        return active;
    }

    public void reset() {
        resetState();
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public Action getState() {
        return currentState.get();
    }

    public Collection<Stoppable> getPendingCalls() {
        return pendingCalls;
    }

    public Object getStateLock() {
        // With DEBUG on, every lock lookup logs the calling thread's name.
        logDebug("getStateLock() [%s]", Thread.currentThread().getName());
        return stateLock;
    }

    /**
     * Refreshes the Wi-Fi manager's devices and posts code 2 to its handler, then registers a null
     * local service on the P2P manager; each step is skipped when its manager is missing.
     */
    public void disconnect() {
        WifiConnectivityManager connection = this.connection.get();
        if (connection != null) {
            connection.refreshAllDevices();
            Handler handler = connection.getHandler();
            if (handler != null) {
                handler.sendEmptyMessage(2);
            }
        }

        WifiP2pConnectivityManager listener = getP2pManager();

        if (listener != null) {
            listener.registerLocalService(null);
        }
    }

    public void shutdown() {
        // Runs synchronously on the caller's thread through setState, not through the executor,
        // and the state stays at DisconnectAction instead of moving on to NetworkLink.
        DisconnectAction callable = new DisconnectAction(this, true);
        setState(callable);
    }

    /**
     * Accepts the pending call on the CallThread; it does nothing when no
     * handshake is running.
     */
    public void acceptCall() {
        final CallThread thread = getHandShakeState();
        if (thread != null) {
            thread.acceptCall();
        }
    }

    /**
     * Sends the clear message to the current Wi-Fi connection handler and forgets all stored addresses.
     */
    public void clearAll() {
        WifiConnectivityManager connection = this.connection.get();
        if (connection != null) {
            Handler handler = connection.getHandler();
            if (handler != null) {
                handler.sendEmptyMessage(3);
            }
        }

        // The address set is cleared even when there is no Wi-Fi manager to notify.
        addresses.clear();
    }

    /**
     * Gets the device map of the current Wi-Fi connectivity manager.
     *
     * @return A map of devices, or null if there is no manager.
     */
    public Map getConnectionMap() {
        WifiConnectivityManager manager = connection.get();
        // Returns the manager's raw device map, or null when no manager is set.
        Map devices = manager != null? manager.getDevices(): null;
        return devices;
    }

    public List getConnectionList() {
        WifiConnectivityManager connection = this.connection.get();
        List result = connection != null? connection.getDiscoveredDevices(): null;
        return result;
    }

    public Class getStateClass() {
        return currentState.get().getClass();
    }

    public Context getContext() {
        return context;
    }

    public PrefProvider getSettings() {
        return settings;
    }

    public InterfaceStatus getStateManager() {
        return stateManager;
    }

    /**
     * Sets up the phone call manager.
     */
    public void initialize() {
        logDebug("initialize()");
        // Runs on the calling thread: a DisconnectAction with flag true, then NetworkLink. Unlike
        // resetState it has no NetworkLink guard, so it restarts even from an idle link;
        // RefreshTask calls it while holding stateLock.
        new ActionRunner(this, new DisconnectAction(this, true), new NetworkLink(this)).run();
    }

    /**
     * Resets the call state.
     *
     * Does nothing if the current state is already the network link state.
     */
    public void resetState() {
        synchronized (getStateLock()) {
            // This guard makes a reset from NetworkLink a no-op. Otherwise code 60 is posted
            // before teardown, and the DisconnectAction gets flag false, where initialize passes
            // true.
            if (getStateClass() != NetworkLink.class) {
                logDebug("reset() thread : %s", Thread.currentThread().getName());
                messageHandler.sendMessage(60);
                new ActionRunner(this, new DisconnectAction(this, false), new NetworkLink(this)).run();
            }
        }
    }

    public Class getHandShakeClass() {
        CallThread thread = getHandShakeState();
        // Null whenever the current state is not exactly a CallThread.
        Class cls = thread != null? thread.getSessionClass(): null;
        return cls;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public WifiConnectivityManager getConnection() {
        return connection.get();
    }

    public WifiP2pConnectivityManager getP2pManager() {
        return p2pManager.get();
    }

    public void refreshAsync() {
        // RefreshTask compares NetworkLink's active interfaces with the live radios and restarts
        // the link on a mismatch.
        executor.submit(new RefreshTask(this));
    }

    public Set getAddresses() {
        // A read-only view, so later adds and clears show through it.
        return Collections.unmodifiableSet(addresses);
    }
}
