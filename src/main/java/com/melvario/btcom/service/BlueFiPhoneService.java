/*
 * Runs as a sticky Android service that owns the phone controller, the contact and message
 * database and two broadcast receivers. It turns the controller's numbered messages into
 * notifications, toasts, database updates and forwards to the Activity. onCreate builds the
 * database, message handler, receivers and PhoneController, registers the receivers, then
 * initializes the controller and posts the ongoing notification; onDestroy unregisters, shuts down
 * and closes them again. Messages arrive in handleMessage, which first lets WakeLockManager react
 * and then switches on what. An Activity attaches by setHandler, forwardMessage copies messages to
 * it, and with no handler attached received chat messages become system notifications instead.
 */
package com.melvario.btcom.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.melvario.btcom.BFActivity;
import com.melvario.btcom.R;
import com.melvario.btcom.WFSettingsActivity;
import com.melvario.btcom.callactivity.CallActivity;
import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.contactstuff.Contact;
import com.melvario.btcom.phone.MessageHandler;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.connect.ConnectAction;
import com.melvario.btcom.phone.action.Action;
import com.melvario.btcom.phone.action.BaseAction;
import com.melvario.btcom.phone.action.BluetoothLink;
import com.melvario.btcom.phone.action.CallThread;
import com.melvario.btcom.phone.action.InterfaceCallOutState;
import com.melvario.btcom.phone.call.state.AcceptCallState;
import com.melvario.btcom.phone.call.state.ReceiveMessageState;
import com.melvario.btcom.phone.call.state.RingState;
import com.melvario.btcom.phone.call.state.SendMessageState;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefStore;
import com.melvario.btcom.storage.ChatMessage;
import com.melvario.btcom.storage.ContactDatabase;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

public class BlueFiPhoneService extends Service implements Handler.Callback {
    /**
     * Handed to every binding client, which reaches this instance through
     * ServiceBinder.getService.
     */
    private final IBinder binder = new ServiceBinder(this);

    /**
     * Set to null in onDestroy; getPhoneStateClass and case 51 check for that, while the other
     * paths expect it to be set.
     */
    private PhoneController phoneManager;
    private NotificationManager notificationManager;
    private BlueFiActionReceiver actionReceiver;
    private StateChangeReceiver stateReceiver;
    private WakeLockManager wakeLockManager;
    private MessageHandler messageHandler;
    private ContactDatabase messageStore;
    /**
     * Read from resources in onCreate and used as title and ticker of the ongoing notification, so
     * it must be set before updateOngoingNotification runs.
     */
    public String appName;

    /**
     * The attached Activity's Handler, or null when none is attached; written by setHandler and
     * read in forwardMessage and case 16.
     */
    private final AtomicReference handlerRef = new AtomicReference();
    /**
     * Maps a ping sender's address to the notification ID it was given, so repeat pings from one
     * address replace their own notification.
     */
    private final HashMap notificationIds = new HashMap();

    /**
     * Next ping notification ID; notificationIdFor keeps it between 100 and 150, above the fixed
     * IDs 0 to 6 used elsewhere.
     */
    private int nextNotificationId = 100;

    /**
     * PendingIntent that opens BFActivity on a contact's chat. With request code 0 and
     * FLAG_UPDATE_CURRENT the same PendingIntent is reused for every contact and its extra is
     * overwritten, so the newest message's contact ID wins.
     */
    private PendingIntent createBmsIntent(long contactId) {
        Intent intent = new Intent(this, BFActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_BMS_CONTACT_ID", contactId);
        // A fixed action keeps this PendingIntent distinct from createMainIntent's, which also
        // targets BFActivity with request code 0.
        String action = "New BMS message";
        intent.setAction(action);
        return PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Opens CallActivity for the contact and interface of the given call; used by every
     * call-related text of the ongoing notification.
     */
    private PendingIntent createCallIntent(ConnectAction action) {
        return PendingIntent.getActivity(this, 0,
                CallActivity.createIntent(this,
                        action.getContact().getId(),
                        action.getInterfaceType()), 
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createMainIntent() {
        final Intent intent = new Intent(this, BFActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Looks up or assigns a notification ID for a key. Trace: the first key gets 100 and the
     * counter becomes 101; when 150 is handed out the counter reaches 151 and is set back to 100,
     * so IDs run 100 through 150.
     */
    private int notificationIdFor(String key) {
        final Integer got = (Integer) notificationIds.get(key);
        if (got == null) {
            final int next = nextNotificationId++;
            notificationIds.put(key, next);
            if (nextNotificationId > 150) {
                nextNotificationId = 100; // wrap back to start
            }
            return next;
        }
        return got.intValue();
    }

    /**
     * Base for the ongoing notification with ID 0: app name as title and ticker, plus the given
     * text and tap target.
     */
    private Notification buildNotification(String text, PendingIntent intent) {
        Notification n = new Notification.Builder(this)
            .setSmallIcon(R.drawable.ic_stat_notify_service)
            .setTicker(appName)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(appName)
            .setContentText(text)
            .setContentIntent(intent).getNotification();
        // Assigning replaces all flags with FLAG_ONGOING_EVENT, so the entry cannot be swiped
        // away.
        n.flags = Notification.FLAG_ONGOING_EVENT;
        return n;
    }

    // Apply the user's notification settings to the notification
    private void applyAlertSettings(Notification n) {
        // Vibrate
        if ((Boolean) PrefStore.readValue(this, PrefKeys.notificationVibrate)) {
            // Vibration and lights come only with the pref on; the sound is set separately from
            // the ringtone pref below.
            n.defaults = Notification.DEFAULT_VIBRATE
                | Notification.DEFAULT_LIGHTS;
        }
        // Ringtone
        n.sound = (Uri) PrefStore.readValue(this,
                PrefKeys.notificationRingtone);
    }

    /**
     * Forward event to the current Activity
     */
    private void forwardMessage(Message msg) {
        // Null means no Activity has registered a handler, and the message is dropped.
        Handler handler = (Handler) handlerRef.get();
        if (handler != null) {
            // A fresh message is obtained from the target handler because msg is still being
            // dispatched by this service's handler and cannot be queued a second time; only what
            // and obj are copied, not arg1, arg2 or data.
            handler.sendMessage(handler.obtainMessage(msg.what, msg.obj));
        }
    }

    /**
     * Pass null to detach; received chat messages are then shown as system notifications.
     */
    public void setHandler(Handler handler) {
        handlerRef.set(handler);
    }

    /**
     * Forward BMS message notification to the OS
     */
    public void showChatMessageNotification(ChatMessage message) {
        // Nothing is shown with notifications off in settings, or when the message's contact ID is
        // not found in the database.
        if ((Boolean) PrefStore.readValue(this, PrefKeys.notificationEnabled)) {
            final Contact contact = messageStore.getContactById(message
                    .getContactId());
            if (contact != null) {
                Notification notification = new Notification.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_notify_bms)
                        .setTicker(appName)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(
                                String.format("New BlueFi Message"))
                        .setContentText(
                                String.format("%s: %s", contact.getName(),
                                        message.getText()))
                        .setContentIntent(
                                createBmsIntent(message.getContactId()))
                        .getNotification();

                // Set flags
                notification.flags = Notification.FLAG_AUTO_CANCEL;

                // Apply user's notification settings
                applyAlertSettings(notification);

                // Fixed ID 6, so each new chat message replaces the previous chat notification.
                notificationManager.notify(6, notification);
            }
        }
    }

    /**
     * Posts a per-sender ping notification; an address without a known name in the database
     * produces none.
     */
    private void showPingNotification(String address) {
        if ((Boolean) PrefStore.readValue(this, PrefKeys.notificationEnabled)) {
            Notification.Builder bld = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_stat_notify_bt_ping)
                    .setTicker(appName).setWhen(System.currentTimeMillis())
                    .setAutoCancel(true);

            final String name = messageStore.getNameByMac(address);

            if (name != null) {
                bld.setContentTitle("Ping alert: " + name);
                bld.setContentText(name + " has pinged you!");
                bld.setContentIntent(createMainIntent());

                final Notification n = bld.build();
                applyAlertSettings(n);
                // A different ID per address lets pings from several devices show at once.
                final int id = notificationIdFor(address);
                notificationManager.notify(id, n);
            }
        }
    }

    /**
     * Notify the user of a multicast settings error.
     */
    public void showMulticastError(String m) {

        final NotificationManager nm = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher_app_icon);
        builder.setTicker("Multicast Settings error");
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle("Please check multicast settings");
        builder.setContentText(m);
        Intent intent = new Intent(BlueFiPhoneService.this,
                WFSettingsActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                BlueFiPhoneService.this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        // ID 1 is used only by multicast errors, so a newer message replaces the older one;
        // cancelAllNotifications removes it.
        nm.notify(1, builder.build());
    }

    /**
     * Notify the user of a Wifi Access Point interface error
     */
    public void showWifiHotspotError(String m) {

        final NotificationManager nm = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher_app_icon);
        builder.setTicker("Wifi Hotspot Interface Error");
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle("Please check WiFi Hotspot Interface");
        builder.setContentText(m);
        Intent intent = new Intent(BlueFiPhoneService.this,
                WFSettingsActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                BlueFiPhoneService.this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);
        // ID 4 for hotspot errors, also cleared by cancelAllNotifications.
        nm.notify(4, builder.build());
    }

    /**
     * Notify the user of TCP setting errors.
     */
    public void showTcpError(String m) {

        final NotificationManager nm = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher_app_icon);
        builder.setTicker("TCP Settings error");
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle("Please check TCP settings");
        builder.setContentText(m);
        Intent intent = new Intent(BlueFiPhoneService.this,
                WFSettingsActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                BlueFiPhoneService.this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        // ID 2 for TCP errors, also cleared by cancelAllNotifications.
        nm.notify(2, builder.build());
    }

    /**
     * Notify the user of BT related errors
     */
    public void showBluetoothChannelError(String m) {

        final NotificationManager nm = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher_app_icon);
        builder.setTicker("Bluetooth Channel Error");
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle("BT Channel Error: Select to restart");
        builder.setContentText(m);

        // Restart service intent
        Intent intent = new Intent("com.melvario.btcom.BTSERVICE_RESTART_PHONE");
        // A tap sends BTSERVICE_RESTART_PHONE, which BlueFiActionReceiver turns into restartPhone;
        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent for this broadcast first.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pi);

        // ID 5, cleared together with the other errors in cancelAllNotifications.
        nm.notify(5, builder.build());
    }

    public PhoneController getPhoneManager() {
        return phoneManager;
    }
    
    /**
     * Get the message handler
     */
    public MessageHandler getMessageHandler() {
        return messageHandler;
    }
    

    public ContactDatabase getMessageStore() {
        return messageStore;
    }

    @Override // Service
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override // Service
    public void onCreate() {
        logDebug("onCreate()");
        super.onCreate();

        // Order matters: appName and notificationManager must be set before
        // updateOngoingNotification, which reads both through buildNotification, and phoneManager
        // must exist before WakeLockManager, which keeps the reference.
        messageStore = new ContactDatabase(this);
        messageHandler = new MessageHandler(this);
        actionReceiver = new BlueFiActionReceiver(this);
        stateReceiver = new StateChangeReceiver(this);
        phoneManager = new PhoneController(this);

        appName = getResources().getString(R.string.app_name);

        // Register for broadcast receivers
        registerReceiver(actionReceiver, actionReceiver.actionFilter);
        registerReceiver(stateReceiver, stateReceiver.getFilter());

        // Wake lock manager
        this.wakeLockManager = new WakeLockManager(this, phoneManager);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Starts the controller; its state name appears in the first ongoing notification posted
        // next.
        phoneManager.initialize();
        updateOngoingNotification();
    }

    @Override
    public void onDestroy() {
        logDebug("onDestroy()");
        // Receivers are unregistered first so no broadcast reaches the service after phoneManager
        // is set to null below.
        unregisterReceiver(actionReceiver);
        unregisterReceiver(stateReceiver);

        // Drops any wake and WiFi locks still held before the controller shuts down.
        wakeLockManager.releaseLocks();

        if (phoneManager != null) {
            phoneManager.shutdown();
        }
        phoneManager = null;

        // Remove ongoing notification
        stopForeground(true);

        // Tells listeners the service has gone; onStartCommand sends the matching
        // BTSERVICE_STARTED.
        sendBroadcast(new Intent("com.melvario.btcom.BTSERVICE_STOPPED"));
        // Removes every notification this app posted, including the ongoing, chat and ping
        // notifications.
        notificationManager.cancelAll();

        // Close the contact database
        messageStore.close();

        super.onDestroy();
    }

    /**
     * Show the appropriate ongoing notification
     */
    public void updateOngoingNotification() {
        // Driven by the serviceOngoing pref; BlueFiActionReceiver calls this again when the
        // setting changes, so turning it off removes notification 0 at once.
        boolean showPermanent = (Boolean) PrefStore.readValue(this,
                PrefKeys.serviceOngoing);
        if (showPermanent) {
            // Text is "Ready " followed by the controller's state name.
            notificationManager.notify(0, buildNotification(String.format(
                    "Ready %s", phoneManager.getStateName()),
                    createMainIntent()));
        } else {
            notificationManager.cancel(0);
        }
    }

    public void logDebug(String fmt, Object... args) {
        if (PhoneController.DEBUG) {
            Log.d(getClass().getSimpleName(), String.format(fmt, args));
        }
    }

    /**
     * Returns null when phoneManager is gone, so isInCallState then reports false.
     */
    private Class getPhoneStateClass() {
        Class result = null;
        if (phoneManager != null) {
            result = phoneManager.getState().getClass();
        }
        return result;
    }

    /**
     * True only for the three connected or connecting state classes; the exact class comparison
     * means subclasses of them do not count.
     */
    public boolean isInCallState() {
        boolean result = false;
        Class state = getPhoneStateClass();

        // Handle these states
        if (state == BluetoothLink.class || state == CallThread.class
                || state == InterfaceCallOutState.class) {
            result = true;
        }
        return result;
    }

    public void restartPhone() {
        // Re-runs initialize on the existing controller rather than creating a new one.
        phoneManager.initialize();
    }

    // ---[ Service message handler ]---------------------------------------

    private void cancelAllNotifications() {
        // Clears the error notifications 1, 2, 4 and 5 and ID 200; the ongoing notification 0,
        // chat notification 6 and ping notifications stay.
        notificationManager.cancel(1);
        notificationManager.cancel(2);
        notificationManager.cancel(4);
        notificationManager.cancel(5);
        notificationManager.cancel(200);
    }

    @Override // Handler.Callback
    public boolean handleMessage(Message msg) {
        // Every message first passes through WakeLockManager, which acquires or releases locks on
        // state changes (51), before this switch handles it.
        wakeLockManager.handleMessage(msg);
        // s is an empty string rather than "null" when obj is null, for the error notifications
        // below.
        final String s = msg.obj == null ? "" : msg.obj.toString();
        // Cases 0, 1, 70, 20 to 23 and 100 are handled here only, without forwarding; unknown
        // codes fall to default and go straight to the Activity.
        switch (msg.what) {
        // Incoming call: open the call screen
        case 0: {
            // obj carries the incoming ConnectAction; the call screen opens in a new task since a
            // Service has no task of its own.
            ConnectAction incoming = (ConnectAction) msg.obj;
            startActivity(CallActivity.createNewTaskIntent(this,
                    incoming.getContact().getId(),
                    incoming.getInterfaceType(), "CALL_IN"));
            break;
        }

        case 1:
            if (msg.obj != null) {
                Toast.makeText(this, msg.obj.toString(), Toast.LENGTH_LONG)
                        .show();
            }
            break;

            // Double-check that the correct state is being
            // reflected on the notification panel.
            case 51:
                // State change: the ongoing notification is rewritten from the controller's
                // current state, not from the class carried in obj.
                if (phoneManager != null) {
                    ConnectAction action = null;

                    Action state = phoneManager.getState();
                    if (state instanceof BaseAction) {
                        action = ((BaseAction) state).getRequest();
                    }

                    // States that are not a BaseAction, or carry no request, leave the
                    // notification untouched; the message is still forwarded below.
                    if (action != null) {
                        final Class cls = state.getClass();
                        // Trying to connect
                        if (cls == InterfaceCallOutState.class) {
                            notificationManager.notify(0,
                                    buildNotification("Connecting...",
                                            createCallIntent(action)));
                        }
                        // In call session
                        else if (cls == CallThread.class) {
                            // Inside a call session the text follows the session's own state
                            // class; any other session class leaves the notification as it was.
                            final Class sessionCls = ((CallThread) state).getSessionClass();
                            if (sessionCls == AcceptCallState.class) {
                                notificationManager.notify(0, buildNotification("Incoming call", createCallIntent(action)));
                            } else if (sessionCls == RingState.class) {
                                notificationManager.notify(0, buildNotification("Calling out...", createCallIntent(action)));
                            } else if (sessionCls == SendMessageState.class) {
                                notificationManager.notify(0, buildNotification("Sending message...", createCallIntent(action)));
                            } else if (sessionCls == ReceiveMessageState.class) {
                                notificationManager.notify(0, buildNotification("Receiving message...", createCallIntent(action)));
                            }
                        }
                        // Connected output link
                        else if (cls == BluetoothLink.class) {
                            notificationManager.notify(0,
                                    buildNotification("Connected",
                                            createCallIntent(action)));
                        } else {
                            // Any other state with a request falls back to the plain "Ready"
                            // notification.
                            updateOngoingNotification();
                        }
                    }
                }

                forwardMessage(msg);
                break;

            // Call time update
            case 30: {
                // obj is the elapsed time string from InCallTimerThread, e.g. "01:05", shown as
                // "name [01:05]"; nothing is posted without an active call or contact.
                ConnectAction action = phoneManager.getActiveCall();
                if (action != null) {
                    ContactItem c = action.getContact();
                    if (c != null) {
                        notificationManager.notify(0, buildNotification(String.format("%s [%s]", c.getName(), msg.obj), createCallIntent(action)));
                    }
                }

                forwardMessage(msg);
                break;
            }

            case 80: {
                String m = (String) msg.obj;
                logDebug("SHOW_BT_PING_NOTIFICATION [%s]", m);
                // A received ping records the sender's address with the controller before the
                // notification and the Activity see it.
                phoneManager.addAddress(m);
                showPingNotification(m);
                forwardMessage(msg);
                break;
            }

            case 70:
                Toast.makeText(this, "Connection failed: " + msg.obj,
                        Toast.LENGTH_LONG).show();
                break;

                // Show the ping success toast, add the address and
                // forward this message to the Activity.
                case 12:
                    Toast.makeText(this, "Ping success.", Toast.LENGTH_SHORT).show();
                    phoneManager.addAddress((String) msg.obj);
                    forwardMessage(msg);
                    break;

            case 20:
                showMulticastError(s);
                break;

            case 22:
                showWifiHotspotError(s);
                break;

            case 21:
                showTcpError(s);
                break;

            case 23:
                showBluetoothChannelError(s);
                break;

            // Update to the sent chat message status on DB
            case 14:
                ChatMessage sent = (ChatMessage) msg.obj;
                // Stores status 3 for the message's ID before the Activity is told, so a reload
                // from the database already shows the change.
                messageStore.updateMessageStatus(sent.getId(), 3);
                forwardMessage(msg);
                break;

                // Update to the failed chat message status on DB
                case 15:
                    ChatMessage failed = (ChatMessage) msg.obj;
                    // Same as case 14, with status 4.
                    messageStore.updateMessageStatus(failed.getId(), 4);
                    forwardMessage(msg);
                    break;

                    // Add chat message to the store
                    case 16:
                        ChatMessage received = (ChatMessage) msg.obj;
                        // Stored before forwarding so an Activity reading the database sees the
                        // new message.
                        messageStore.insertMessage(received);
                        forwardMessage(msg);

                        // If there is no current Activity, show an Android notification
                        if (handlerRef.get() == null) {
                            showChatMessageNotification(received);
                        }
                        break;

                    case 100:
                        cancelAllNotifications();
                        break;

                    default:
                        forwardMessage(msg);
        }
        // Returning true marks every message as handled, so the Handler's own handleMessage is
        // never called.
        return true;
    }

    @Override // Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        sendBroadcast(new Intent("com.melvario.btcom.BTSERVICE_STARTED"));
        // START_STICKY asks the system to recreate the service after it is killed; every start,
        // including repeats, broadcasts BTSERVICE_STARTED.
        return START_STICKY;
    }
}
