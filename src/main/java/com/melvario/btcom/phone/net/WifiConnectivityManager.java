/*
 * Discovers peer devices on a Wi-Fi network or hotspot by exchanging serialized identity objects
 * over a UDP multicast socket. The constructor validates the configured group address and port.
 * run() then creates a looper and WifiMessageHandler on its own thread, takes the Wi-Fi locks,
 * joins the group and starts MulticastReceiverThread. Once the receiver is ready, it queues the
 * first announcement. Received identities land in two concurrent maps, keyed by MAC field and by
 * IP, and in WifiDevicesCache. cancel() stops the receiver and the looper, after which run()
 * releases the locks and closes the socket.
 */
package com.melvario.btcom.phone.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melvario.btcom.db.WifiDevicesCache;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.service.Named;
import com.melvario.btcom.service.WFIdentityObject;
import com.melvario.btcom.settings.LegacyPreferences;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;
import com.melvario.btcom.state.InterfaceType;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class WifiConnectivityManager extends Thread {

    /**
     * Static, so constructing any manager changes the port that every instance sends to; volatile
     * for reads from other threads.
     */
    static volatile int multicastPort;
    final String multicastAddress;
    /**
     * Every identity datagram starts with these four bytes, then a 4-byte content length, then the
     * serialized object; the receiver thread drops datagrams that do not start with them.
     */
    public static final byte[] packetHeader = {0xC, 0xA, 0x9, 0xF};
    private MulticastReceiverThread receiverThread;

    private final PhoneController phoneService;
    private final InetAddress localAddress;
    final NetworkInterface networkInterface;

    // device cache
    final Map devicesByMac;
    /**
     * Filled through registerDevice when the handler stores a received identity and read by public
     * getters that may run on other threads, hence concurrent maps; both maps hold the same
     * identity object.
     */
    final Map devicesByIp;

    /**
     * scanArpTable only adds to this set, and message 3 clears the device maps but not this set,
     * so addresses accumulate across scans.
     */
    final Set discoveredAddresses;

    final WifiManager wifiManager;

    /**
     * Holds the resolved group address, or null if resolution failed; run() joins and leaves the
     * group through it.
     */
    private final AtomicReference multicastTarget;

    private WifiManager.WifiLock wifiLock;
    private Looper looper;

    /**
     * Null until run() creates the handler, so getHandler returns null and refreshDevice and
     * refreshAllDevices do nothing before then.
     */
    final AtomicReference handlerRef;
    MulticastSocket multicastSocket;

    private final String multicastLockTag;
    private WifiManager.MulticastLock multicastLock;

    /**
     * Set by cancel(). run() checks it under the same lock before setup and again while waiting
     * for the receiver, so a cancel before setup skips setup entirely.
     */
    private final AtomicBoolean cancelled;

    private final String localUuid;
    private final String localLabel;

    private final Network network;

    public WifiConnectivityManager(final PhoneController phoneService, InetAddress localIp, NetworkInterface networkInterface, Network network) {
        this.multicastLockTag = "BTPhoneMultiCastLock";

        this.handlerRef = new AtomicReference();

        this.devicesByMac = new ConcurrentHashMap();
        this.devicesByIp = new ConcurrentHashMap();
        this.discoveredAddresses = new HashSet();

        this.cancelled = new AtomicBoolean();

        this.multicastTarget = new AtomicReference();

        if (PhoneController.DEBUG)
            Log.d(getClass().getSimpleName(), String.format("Constructing [%s]",
                    Thread.currentThread().getName()));

        this.network = network;

        Log.d(getClass().getSimpleName(),"WifiDevicesCache.count() - " + WifiDevicesCache.count(WifiDevicesCache.class));

        this.phoneService = phoneService;
        this.wifiManager = phoneService.getWifiManager();

        this.localAddress = localIp;
        this.networkInterface = networkInterface;

        setName("WifiConnectivityManager");

        String defAddress = LegacyPreferences.getMulticastAddress(phoneService.getContext());
        int defPort = LegacyPreferences.getMulticastPort(phoneService.getContext());

        if (isMulticastAddress(defAddress)) {
            this.multicastAddress = defAddress;
        } else {
            phoneService.getMessageHandler().sendObjectMessage(1, "Invalid multicast IP address: "
                    + defAddress + ", using default one!");
            this.multicastAddress = "228.123.234.197";
        }

        // Ports from 1000 to 65535 inclusive are kept; for example 80 is replaced by 20938.
        if (isValidPort(defPort)) {
            multicastPort = defPort;
        } else {
            phoneService.getMessageHandler().sendObjectMessage(1, "Invalid multicast port: "
                    + defPort + ", using default one!");
            multicastPort = 20938;
        }

        InetAddress groupAddress = null;

        try {
            groupAddress = InetAddress.getByName(multicastAddress);
        } catch (UnknownHostException uhe) {
        }

        // If resolution failed the target stays null, and run()'s cleanup then skips leaveGroup.
        multicastTarget.set(groupAddress);

        // The stored UUID later fills the MAC field of every outgoing identity, and the stored
        // name fills its device name.
        this.localUuid = (String)PrefStore.readValue(phoneService.getContext(), PrefKeys.wifiUuid);
        this.localLabel = (String)PrefStore.readValue(phoneService.getContext(), PrefKeys.wifiMyName);
    }

    /**
     * Any read failure yields null, including the InvalidClassException thrown for a disallowed
     * class; the handler treats null as a packet to drop.
     */
    WFIdentityObject parseIdentity(DatagramPacket packet) {
        WFIdentityObject someIdentity = null;
        try {
            someIdentity = deserializeIdentity(packet.getData());
        } catch (IOException ioe) {
        } catch (ClassCastException cce) {
        } catch (ClassNotFoundException cne) {
        }
        return someIdentity;
    }

    /**
     * Reads the header skip, the length and the body in that order; a length above 256 (the
     * receive buffer size), a negative one or one past the bytes present returns null.
     */
    public static final WFIdentityObject deserializeIdentity(byte[] buf) throws IOException, ClassNotFoundException {
        WFIdentityObject someIdentity;
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        buffer.get(new byte[4], 0, 4);
        int contentSize = buffer.getInt();
        // A 256-byte receive buffer leaves 248 bytes after the 8-byte prefix, so for received
        // packets the remaining() test is the limit that actually applies.
        if (contentSize > 256 || contentSize < 0 || contentSize > buffer.remaining()) {
            return null;
        }
        byte[] contentArr = new byte[contentSize];
        buffer.get(contentArr);
        ByteArrayInputStream bs = new ByteArrayInputStream(contentArr);
        // Class resolution is restricted: any class descriptor other than the identity class
        // hierarchy or String aborts the read with InvalidClassException.
        ObjectInput ois = new ObjectInputStream(bs) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isIdentityClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in identity packet");
                }
                return super.resolveClass(desc);
            }
        };
        someIdentity = (WFIdentityObject) ois.readObject();
        bs.close();
        ois.close();
        // An object that fails WFIdentityObject.isValid is discarded the same way as a malformed
        // one.
        if (!WFIdentityObject.isValid(someIdentity)) someIdentity = null;
        return someIdentity;
    }

    /**
     * Accepts the name of WFIdentityObject or any of its superclasses below Object, plus String.
     */
    private static boolean isIdentityClass(String name) {
        for (Class<?> c = WFIdentityObject.class; c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.getName().equals(name)) return true;
        }
        return String.class.getName().equals(name);
    }

    /**
     * Builds this device's identity from the stored label, the stored UUID and the local IP; the
     * flag marks replies. Returns null if isValid rejects the result.
     */
    private Named createLocalIdentity(boolean multicastResponse) {

        String deviceName;
        String macAddress;
        String ipAddress;

        deviceName = this.localLabel;

        macAddress = this.localUuid;

        ipAddress = this.localAddress.getHostAddress();

        WFIdentityObject wfnamed = new WFIdentityObject(deviceName, ipAddress,
                macAddress, multicastResponse);

        // check if valid
        if (!WFIdentityObject.isValid(wfnamed)) {
            wfnamed = null;
        }

        return wfnamed;
    }

    /**
     * Returns null instead of throwing when serialization fails.
     */
    static DatagramPacket buildIdentityPacket(Named identity, InetAddress address, int port) {
        DatagramPacket packet;
        try {
            byte[] bytes = serializeIdentity(identity);
            packet = new DatagramPacket(bytes, bytes.length, address, port);
        } catch (IOException ioe) {
            if (PhoneController.DEBUG)
                Log.e("WifiConnectivityManager", "WifiConnectivityManager.getIdentityPacket(): IOException", ioe);
            packet = null;
        }
        return packet;
    }

    void storeDiscoveredDevice(WFIdentityObject someIdentity) {
        // The identity counts as new when its MAC field is unknown or maps to an unequal identity.
        // An identical repeat, such as one of the ten copies sendIdentityMulticast emits, changes
        // nothing.
        boolean shouldAddDevice = !devicesByMac.containsKey(someIdentity.mWifiMacAddress)
                ? true : !devicesByMac.get(someIdentity.mWifiMacAddress).equals(someIdentity) ? true : false;

        if (shouldAddDevice) {
            // Caps the map at 50 MAC keys: with 49 stored a new MAC is added, and with 50 it is
            // dropped. Changes for a known MAC always pass.
            if (devicesByMac.containsKey(someIdentity.mWifiMacAddress) || devicesByMac.size() <= 49) {
                WifiDevicesCache wDevice = new WifiDevicesCache();
                wDevice.setIpAddress(someIdentity.mIpAddress);
                wDevice.setSsid(wifiManager.getConnectionInfo().getSSID());
                wDevice.setWifiUuid(someIdentity.mWifiMacAddress);
                // The database row is saved before the IP conflict check, so it is written even
                // when the in-memory maps are left unchanged.
                WifiDevicesCache.save(wDevice);

                WFIdentityObject hadIt = (WFIdentityObject) devicesByIp.get(someIdentity.mIpAddress);
                // An IP already held by a different MAC is not overwritten in memory; the earlier
                // device keeps it until the maps are cleared.
                if (hadIt == null || hadIt.mWifiMacAddress.equals(someIdentity.mWifiMacAddress)) {
                    registerDevice(someIdentity);
                }
            }
        }
    }

    /**
     * Sends the local identity ten times to one address, with the response flag unset so that
     * receivers reply; the first IOException ends the batch early.
     */
    final void sendIdentityMulticast(DatagramSocket multicastSocket, InetAddress sendingTo)  {
        if (PhoneController.DEBUG)
            Log.d("WifiConnectivityManager", "sending myIdentity to MULTICAST: " +
                sendingTo.getHostAddress() + ":" + multicastPort);

        Named meIdentity;
        DatagramPacket packet;
        meIdentity = createLocalIdentity(false);
        packet = buildIdentityPacket(meIdentity, sendingTo, multicastPort);

        int count = 0;
        while (count < 10) {
            try {
                multicastSocket.send(packet);
                count++;
            } catch (IOException e) {
                if (PhoneController.DEBUG)
                    Log.d("WifiConnectivityManager", "Failed to sendMyIdentityPacketMulticast", e);
                break;
            }
        }
    }

    public static boolean isValidPort(int port) {
        return port <= 65535 && port >= 1000;
    }

    public static boolean isValidIpAddress(String address) {
        StringTokenizer ipTokens = new StringTokenizer(address, ".");
        boolean isEightBit = ipTokens.countTokens() == 4;
        for (int i = 0; ipTokens.hasMoreElements() && isEightBit; i++) {
            isEightBit = false;
            try {
                int value = Integer.parseInt(ipTokens.nextToken());
                isEightBit = value <= 255 && value >= 0;
            } catch (NumberFormatException nfe) {
            }
        }
        return isEightBit;
    }

    /**
     * Writes the header, the big-endian length of the serialized object and the object itself into
     * one array of 8 plus that length, the layout deserializeIdentity reads back.
     */
    public static final byte[] serializeIdentity(Named identity) throws IOException {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(bs);
        os.writeObject(identity);
        byte[] contentArr = bs.toByteArray();
        ByteBuffer buffer = ByteBuffer.allocate(8 + contentArr.length);
        buffer.put(packetHeader);
        buffer.putInt(contentArr.length);
        buffer.put(contentArr);
        // After the puts the position sits at the end, so it is rewound to zero to copy out the
        // whole contents.
        byte[] buf = new byte[buffer.capacity()];
        ((Buffer) buffer).position(0);
        buffer.get(buf);
        return buf;
    }

    /**
     * The identity goes into both maps and to the phone service as message 25.
     */
    private void registerDevice(WFIdentityObject someIdentity) {
        this.devicesByMac.put(someIdentity.mWifiMacAddress, someIdentity);
        this.devicesByIp.put(someIdentity.mIpAddress, someIdentity);
        this.phoneService.getMessageHandler().sendObjectMessage(25, someIdentity);
    }

    /**
     * Sends a single datagram with the response flag set, so the receiving handler stores it
     * without answering; unlike sendIdentityMulticast, send errors reach the caller.
     */
    final void replyIdentity(DatagramSocket multicastSocket, InetAddress sendingTo) throws IOException {
        Named meIdentity = createLocalIdentity(true);
        DatagramPacket packet = buildIdentityPacket(meIdentity, sendingTo, multicastPort);
        if (PhoneController.DEBUG)
            Log.d("WifiConnectivityManager", "WifiConnectivityManager: replying to multicast directly: " + sendingTo.getHostAddress() + ":" + multicastPort);
        multicastSocket.send(packet);
    }

    public static boolean isMulticastAddress(String address) {
        StringTokenizer ipTokens = new StringTokenizer(address, ".");
        boolean isEightBit = ipTokens.countTokens() == 4;
        for (int i = 0; ipTokens.hasMoreElements() && isEightBit; i++) {
            isEightBit = false;
            try {
                int value = Integer.parseInt(ipTokens.nextToken());
                if (i == 0) {
                    isEightBit = value <= 239 && value >= 225;
                } else {
                    isEightBit = value <= 255 && value >= 0;
                }
            } catch (NumberFormatException nfe) {
            }
        }
        return isEightBit;
    }

    /**
     * Arrays.copyOf pads with zeros, so a buffer shorter than four bytes is compared as a
     * zero-padded prefix instead of throwing.
     */
    public static final boolean hasPacketHeader(byte[] buf) {
        return Arrays.equals(Arrays.copyOf(buf, 4), packetHeader);
    }

    /**
     * Non-numeric text yields false rather than an exception.
     */
    public static boolean isValidPortString(String port) {
        boolean isValid = false;
        try {
            isValid = isValidPort(Integer.parseInt(port));
        } catch (NumberFormatException nfe) {
        }
        return isValid;
    }

    /**
     * The first octet is 225 plus 0 to 14, so 225 to 239, which matches isMulticastAddress; the
     * other three octets are 0 to 255.
     */
    public static String randomMulticastAddress() {
        StringBuilder newMcAddress = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                int mc = random.nextInt(15) + 225;
                newMcAddress.append(mc);
            } else {
                newMcAddress.append("." + random.nextInt(256));
            }
        }
        return newMcAddress.toString();
    }

    /**
     * Yields 19939 plus 0 to 45534, so 19939 to 65473, always within isValidPort's range.
     */
    public static int randomMulticastPort() {
        return new Random().nextInt(45535) + 19939;
    }

    /**
     * Must run on the thread that will loop: Looper.prepare attaches a looper to the current
     * thread, and the new handler binds to it.
     */
    private Handler createHandler() {
        Looper.prepare();
        return new WifiMessageHandler(this);
    }

    /**
     * The multicast lock lets the Wi-Fi stack deliver multicast datagrams to the app, and the full
     * Wi-Fi lock keeps the radio active while the looper runs.
     */
    private void acquireLocks() {
        if (PhoneController.DEBUG)
            Log.d("WifiConnectivityManager","creating wifi lock");
        this.multicastLock = this.wifiManager.createMulticastLock(multicastLockTag);
        multicastLock.acquire();
        this.wifiLock = this.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "BTPhoneWFLock");
        wifiLock.acquire();
    }

    /**
     * The null checks and resets make this a no-op on a second call or when acquireLocks never
     * ran.
     */
    private void releaseLocks() {
        if (PhoneController.DEBUG)
            Log.d("WifiConnectivityManager","destroying wifi & multicast locks");
        if(multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }
        if(wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * Takes the text before the first space of each line of /proc/net/arp, so the column header is
     * rejected by isValidIpAddress and each entry adds its IP. Any failure is swallowed, and the
     * set gathered so far is returned.
     */
    final Collection scanArpTable() {
        try {
            File arpTable = new File("/proc/net/arp");

            for (String str : FileUtils.readLines(arpTable)) {
                int interestPoint = str.indexOf(" ");
                if (interestPoint != -1) {
                    String address = str.substring(0, interestPoint);
                    if (isValidIpAddress(address)){
                        this.discoveredAddresses.add(address);
                    }
                }
            }
        } catch (Throwable t) {
        }
        return this.discoveredAddresses;
    }

    /**
     * Returns a copy taken now, so later discoveries do not appear in it; getDevices instead
     * returns a read-only view of the live map.
     */
    public List getDiscoveredDevices() {
        return Collections.unmodifiableList(new ArrayList(this.devicesByMac.values()));
    }

    /**
     * Reads the same keys that buildLocalInfo produces. A service on another SSID is ignored; for
     * a matching one only the advertised IP is used, as the target of a direct identity batch.
     */
    public void onServiceDiscovered(Map service) {

        String ssid = (String)service.get("ssid");

        if (ssid == null || !ssid.equals(this.wifiManager.
                getConnectionInfo().getSSID())) {
            return;
        }

        String dName = (String)service.get("name");
        String dIp = (String)service.get("ipAddress");
        String dMac = (String)service.get("wifiMacAddress");

        if (PhoneController.DEBUG)
            Log.d(this.getClass().getSimpleName(), String.format
                    ("Service Discovery got [%s, %s, %s]", dName, dIp, dMac));

        try {
            sendIdentityMulticast(this.multicastSocket,
                    InetAddress.getByName(dIp));
        } catch (IOException ioe) {
        }
    }

    public Map getDevices() {
        return Collections.unmodifiableMap(devicesByMac);
    }

    public synchronized Handler getHandler() {
        return (Handler) this.handlerRef.get();
    }

    /**
     * Returns the IP of the identity registered under this MAC field, or null for a null or
     * unknown key.
     */
    public String getIpForMac(String mac) {
        String mapping = null;
        if(mac != null) {
            WFIdentityObject named = (WFIdentityObject) this.devicesByMac.get(mac);
            if(named != null)
                mapping = named.mIpAddress;
        }
        return mapping;
    }

    /**
     * Shares run()'s setup lock, so cancel either lands before setup, which is then skipped, or
     * after the looper is stored, so quit() reaches it. The receiver stops once its blocking
     * receive returns, at the latest when run() closes the socket.
     */
    public synchronized void cancel() {
        this.cancelled.set(true);
        if (PhoneController.DEBUG)
            Log.d("WifiConnectivityManager" + this.toString(), "cancel() : " + Thread.currentThread().getName());
        if(this.receiverThread != null)
            this.receiverThread.cancel();

        if (this.looper != null)
            this.looper.quit();
    }

    /**
     * Returns the MAC field of the identity registered under this IP, or null for a null or
     * unknown key.
     */
    public String getMacForIp(String ip) {
        String mapping = null;
        if (ip != null) {
            WFIdentityObject named = (WFIdentityObject) this.devicesByIp.get(ip);
            if (named != null)
                mapping = named.mWifiMacAddress;
        }
        return mapping;
    }

    /**
     * For numeric IP strings getByName only parses, so a failure is rethrown unchecked; callers
     * pass stored IP strings.
     */
    public InetAddress resolveAddress(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException uhe) {
            throw new IllegalStateException("Should not happen!", uhe);
        }
    }

    /**
     * Produces the ssid, name, ipAddress and wifiMacAddress entries that onServiceDiscovered reads
     * on the receiving device.
     */
    public Map buildLocalInfo() {

        WifiInfo wifiInfo = this.wifiManager.getConnectionInfo();
        this.wifiManager.getDhcpInfo();

        WFIdentityObject localIdentity;

        Map identityData = new HashMap();

        identityData.put("ssid", wifiInfo.getSSID());

        localIdentity = (WFIdentityObject) createLocalIdentity(false);
        identityData.put("name", localIdentity.getName());
        identityData.put("ipAddress", localIdentity.mIpAddress);
        identityData.put("wifiMacAddress", localIdentity.mWifiMacAddress);

        return identityData;
    }

    /**
     * Posts the send to the looper thread; if run() has not yet created the handler, the request
     * is dropped.
     */
    public void refreshDevice(String ip) {
        Handler hnd = (Handler) this.handlerRef.get();
        if (hnd != null) {
            hnd.post(new RefreshDeviceTask(this, ip));
        }
    }

    public InetAddress getLocalAddress() {
        return this.localAddress;
    }

    public void refreshAllDevices() {
        Handler hnd = (Handler) this.handlerRef.get();
        if (hnd != null) {
            hnd.post(new RefreshAllTask(this));
        }
    }

    public Network getNetwork() {
        return this.network;
    }

    @Override
    public void run() {
        boolean shouldStart = false;

        try {
            sleep(250);
        } catch (InterruptedException e) {
        }

        ConnectivityManager cm = (ConnectivityManager) phoneService.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Setup runs only if not cancelled and Wi-Fi is connected or the hotspot is enabled;
        // otherwise run() goes straight to cleanup.
        synchronized (this) {
            if (!this.cancelled.get()
                    && (this.phoneService.getStateManager().isConnected(InterfaceType.WIFI) ||
                        this.phoneService.getStateManager().isEnabled(InterfaceType.WIFI_AP))) {
                shouldStart = true;

                // The handler and looper are created on this thread before the receiver or any
                // refresh can post to them.
                this.handlerRef.set(createHandler());

                this.looper = Looper.myLooper();

                acquireLocks();

                try {
                    if(PhoneController.DEBUG)
                        Log.d(getClass().getSimpleName(),
                        "localIpAddress: " + this.localAddress);

                    if(PhoneController.DEBUG) Log.d(getClass().getSimpleName(),
                            String.format("multicastTargetAddress [%s]",
                            this.multicastTarget.get()));

                    // Binds to the configured port. On API levels above LOLLIPOP_MR1 the socket is
                    // also bound to the given Network, so its traffic goes over that network.
                    multicastSocket = new MulticastSocket(multicastPort);

                    if (network != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                            this.network.bindSocket(multicastSocket);
                    }

                    multicastSocket.setTimeToLive(255);
                    // Passing true asks to disable loopback of this device's own datagrams.
                    // Because that is only a hint, the receiver thread also drops datagrams whose
                    // source is the local IP.
                    multicastSocket.setLoopbackMode(true);
                    // Without an interface the system's default interface joins the group; with
                    // one, the join is made on that interface.
                    if(this.networkInterface == null) {
                        multicastSocket.joinGroup((InetAddress) this.multicastTarget.get());
                    } else {
                        multicastSocket.joinGroup(new InetSocketAddress((InetAddress) this.multicastTarget.get(), multicastPort), this.networkInterface);
                    }

                    // The loop below polls every 100 ms until the receiver has set this flag or
                    // cancel() is called, and only then is the first announcement queued.
                    AtomicBoolean readyFlag = new AtomicBoolean();
                    this.receiverThread = new MulticastReceiverThread(multicastSocket, (Handler) this.handlerRef.get(), this.localAddress.getHostAddress(), readyFlag);
                    this.receiverThread.start();
                    // wait until the receiver thread is about to listen
                    while (!readyFlag.get() && !this.cancelled.get()) {
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    Thread thread = new Thread(new DelayedMulticastSender(this));
                    Handler hnd = (Handler) this.handlerRef.get();
                    // Message 2 makes the handler send the local identity once Looper.loop()
                    // starts processing.
                    hnd.sendEmptyMessage(2);

                    thread.setName("WFDelayedMulticastSenderThread");
                    thread.start();
                } catch (IOException ioe) {
                    if (PhoneController.DEBUG)
                        Log.e("WifiConnectivityManager", "IOException in setup, aborting!", ioe);
                    // A setup failure skips the loop but still reaches the cleanup below; message
                    // 20 passes the error text to the phone service.
                    shouldStart = false;

                    this.phoneService.getMessageHandler().sendObjectMessage(20,
                            ioe.getMessage());
                }
            }
        }

        // loop() returns only after cancel() quits the looper; locks and socket are released
        // afterwards on every path, the socket even when leaving the group fails (as it does
        // after a join on the hotspot interface).
        if(shouldStart)
            Looper.loop();
        releaseLocks();
        try {
            if (this.multicastSocket != null &&
                    this.multicastTarget.get() != null)
                this.multicastSocket.leaveGroup((InetAddress)
                        this.multicastTarget.get());
        } catch (IOException ioe) {
        }
        if (this.multicastSocket != null)
            this.multicastSocket.close();
    }
}
