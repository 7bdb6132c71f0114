/*
 * Shows the call screen for one contact and keeps it in step with the phone service. A caller
 * builds the launch intent with one of the static factories, each of which sets a contact id, an
 * interface name and an EXTRA_STATE string. onResume reads these back and binds the service, and
 * onPhoneServiceReady then either starts an outgoing call or shows the call state the phone
 * already has. Later state changes arrive through the handler and button taps through the click
 * listener, and both lead back into handleCallState, showConnectedState or hangUp. The views are
 * looked up in onCreate, so every show and hide method depends on onCreate having run first.
 */
package com.melvario.btcom.callactivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvario.btcom.BasePhoneActivity;
import com.melvario.btcom.R;
import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.contactstuff.Contact;
import com.melvario.btcom.phone.PhoneController;
import com.melvario.btcom.phone.connect.ConnectRing;
import com.melvario.btcom.phone.action.BluetoothLink;
import com.melvario.btcom.phone.action.CallThread;
import com.melvario.btcom.phone.action.InterfaceCallOutState;
import com.melvario.btcom.phone.call.state.AcceptCallState;
import com.melvario.btcom.phone.call.state.RingState;
import com.melvario.btcom.state.InterfaceType;

public 
//=======================================
    class CallActivity
//=======================================
    extends BasePhoneActivity
{
    /**
     * Created in onCreate, acquired in onResume and released in onPause, so the proximity sensor
     * can turn the screen off only while this activity is in the foreground.
     */
    private       PowerManager.WakeLock   wakeLock;
    boolean                               isActive = false;
    boolean                               isFinishing = false;
    /*
     INTERFACE_TYPE can be Bluetooth or Wifi - used to control this activities behaviour
     according to the interface being used.
    */
    public static final  String           INTERFACE_TYPE = "INTERFACE_TYPE";
    /**
     * Also used as the wake lock tag.
     */
    private static final String           TAG = "CallActivity";
    /**
     * Extra key for the contact id, which onResume reads back as a long.
     */
    public  static final String           CONTACT_ID = "CONTACT_ID";
    /**
     * Dispatched in onPhoneServiceReady: CALL_IN and RESUME show the current state, CALL_OUT
     * starts a call, and any other value finishes the activity.
     */
    private       String                  extraState;
    /**
     * Looked up in the phone service's message store once the service is ready.
     */
    private             long              contactId;
    private             InterfaceType     interfaceType;
    /**
     * Null until onPhoneServiceReady loads it; it is package-visible because CallActivityHandler
     * passes it back into handleCallState.
     */
    ContactItem                           contact;
    private             TextView          nameView;
    /**
     * Package-visible because CallActivityHandler writes status text into it.
     */
    TextView                              statusView;
    private             ImageView         iconView;
    private             ImageButton       acceptButton;
    private             ImageButton       rejectButton;
    private             View              paddingView;
    /**
     * Set only by showConnecting and null before that, which onWindowFocusChanged checks before
     * starting it.
     */
    private             AnimationDrawable callingAnimation;
    /**
     * Loaded in onCreate and run on the icon only while an incoming call is shown.
     */
    private             Animation         ringingAnimation;
    private             AudioManager      audioManager;
    /**
     * One listener serves both the accept and reject buttons, and it tells them apart by view id.
     */
    private             View.OnClickListener clickListener = new CallActivityClickListener(this);
    /**
     * Given to the phone service in onPhoneServiceReady; it carries status text, state changes and
     * finish requests back to this activity.
     */
    private final       Handler           handler = new CallActivityHandler(this);
    /**
    * @param context the calling activity parent
    * @param id  the contact id
    * @param intType the interface to use (bluetooth or Wifi)
    */
    public static Intent createIntent(Context context, long id, InterfaceType intType)
    // ---------------
    {
        Intent in = new Intent(context, CallActivity.class);
        in.putExtra(CONTACT_ID, id);
        // Stored by enum name and turned back with InterfaceType.valueOf in onResume, which throws
        // for a name that is not a constant.
        in.putExtra(INTERFACE_TYPE, intType.name());
        // RESUME makes onPhoneServiceReady show whatever state the phone is already in, rather
        // than dialling.
        in.putExtra("EXTRA_STATE", "RESUME");
        return in;
    }

    /**
     * Sets the hanging-up text and hides the accept button before asking the phone to hang up; the
     * phone call is skipped when no service is bound. Passing null to setAnimation detaches any
     * animation on the icon, such as the ringing one from showIncoming.
     */
    protected void hangUp()
    // -------------------------------------
    {
        if (PhoneController.DEBUG) Log.d (getClass().getSimpleName(), "Hanging up...");
        statusView.setText ("Hanging up");
        hideButtons();
        if (phoneService != null)
        {
           phone.hangUp();
        }
        iconView.setAnimation (null);
    }

    /**
     * Opens the call screen in a fresh task. FLAG_ACTIVITY_CLEAR_TASK only works together with
     * FLAG_ACTIVITY_NEW_TASK, and MULTIPLE_TASK allows a new task even when one for this activity
     * exists. The type becomes EXTRA_STATE and must be CALL_IN, RESUME or CALL_OUT, or the
     * activity finishes once the service is ready.
     */
    public static Intent createNewTaskIntent(Context context, long id, InterfaceType intType,
                                             String type)
    // ---------------------------------------------------
    {
        Intent in = new Intent(context, CallActivity.class);
        in.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TASK);
        in.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
        in.addFlags (Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        in.putExtra (CONTACT_ID, id);
        in.putExtra (INTERFACE_TYPE, intType.name());
        in.putExtra ("EXTRA_STATE", type);
        return in;
    }

    /**
     * Sets the same extras as createNewTaskIntent but adds no flags, so the screen opens in the
     * caller's task.
     */
    public static Intent createStateIntent(Context context, long id, InterfaceType intType, String type)
    // --------------------------------------------------------------------------------------------------
    {
        Intent in = new Intent(context, CallActivity.class);
        in.putExtra(CONTACT_ID, id);
        in.putExtra(INTERFACE_TYPE, intType.name());
        in.putExtra("EXTRA_STATE", type);
        return in;
    }

    /**
     * Maps the phone's state class, and for a CallThread its handshake class, to one screen. For
     * example, CallThread with AcceptCallState shows the incoming screen, CallThread with
     * RingState shows calling out, BluetoothLink shows connected, and InterfaceCallOutState shows
     * connecting. Any other combination leaves the screen as it is. A null contact finishes the
     * activity instead.
     */
    void handleCallState(Class callStateClass, Class handShakeClass, Contact contact)
    // -----------------------------------------------------------------------------------
    {
        if (contact == null)
            finish();
        else
        {
            if (callStateClass == CallThread.class)
            {
                if (handShakeClass == AcceptCallState.class)
                {
                    showIncoming(contact);
                }
                else if (handShakeClass == RingState.class)
                {
                    showCallingOut (contact);
                }
            }
            else if (callStateClass == BluetoothLink.class)
            {
                // Once connected, the volume keys adjust the voice call stream.
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                showConnectedState();
            }
            else if (callStateClass == InterfaceCallOutState.class)
            {
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                showConnecting (contact);
            }
        }
    }

    private void showConnecting(Contact contact)
    // ----------------------------------------------
    {
        // Hides the accept button, shows the name and status, and puts up the calling animation
        // that matches the interface.
        hideButtons();
        nameView.setText (getContactName(contact));
        statusView.setText ("Connecting...");
        iconView.setBackgroundResource (getCallingIconRes());
        // The background must be set before it is read back as an AnimationDrawable. It is started
        // here only when the window has focus, else in onWindowFocusChanged, because starting it
        // before the window has focus has no visible effect.
        callingAnimation = (AnimationDrawable) iconView.getBackground();
        if (hasWindowFocus())
            callingAnimation.start();
    }

    private void showIncoming(Contact contact)
    // ----------------------------------------------
    {
        // While it rings, the volume keys adjust the ring stream. This is the only caller of
        // showButtons, so the accept button appears only for incoming calls.
        setVolumeControlStream(AudioManager.STREAM_RING);
        showButtons();
        nameView.setText (getContactName(contact));
        statusView.setText ("Incoming Call");
        iconView.setBackgroundResource (getIncomingIconRes());
        iconView.startAnimation (ringingAnimation);
    }

    private String getContactName(Contact info)
    // ----------------------------------------------
    {
        return info.getName();
    }

    /**
     * Reuses showConnecting and then overwrites its status text. The order matters: reversed, the
     * text would read Connecting... instead.
     */
    private void showCallingOut(Contact contact)
    // ---------------------------------------------
    {
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        showConnecting (contact);
        statusView.setText ("Calling out...");
    }

    /**
     * Package-visible so the click listener can switch to it right after accepting a call. The
     * connected icon is the same still image as the incoming one, and clearing the animation stops
     * the ringing movement.
     */
    final void showConnectedState()
    // -----------------------------
    {
        statusView.setText ("Connected");
        hideButtons();
        iconView.setBackgroundResource (getConnectedIconRes());
        iconView.setAnimation (null);
    }

    private void showButtons()
    // -------------------------
    {
        // Only the accept button and the padding view change visibility; the reject button stays
        // visible in every state.
        acceptButton.setVisibility (View.VISIBLE);
        paddingView.setVisibility (View.VISIBLE);
    }

    private void hideButtons()
    // ------------------------
    {
        acceptButton.setVisibility (View.GONE);
        paddingView.setVisibility (View.GONE);
    }

    private int getIncomingIconRes()
    // -------------------------------
    {
        // Any interface other than BLUETOOTH gets the Wi-Fi image.
        return isBluetooth() ? R.drawable.bluetooth_connected : R.drawable.wifi_connected;
    }

    private int getCallingIconRes()
    // -----------------------------
    {
        // These must be animation-list drawables, because showConnecting casts the icon background
        // to AnimationDrawable.
        return isBluetooth()
                ? R.drawable.bt_calling_animation
                : R.drawable.wf_calling_animation;
    }

    private int getConnectedIconRes()
    // -------------------------------
    {
        return getIncomingIconRes();
    }

    private boolean isBluetooth()
    // ---------------------------
    {
        return interfaceType == InterfaceType.BLUETOOTH;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    // ------------------------------------------------
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.call);
        // These flags let the call screen show over the lock screen and wake the display, so a
        // call is visible on a locked phone; cheek presses are ignored during the call.
        getWindow().addFlags (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags (WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags (WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        findViewById (R.id.callMain).setKeepScreenOn(true);
        nameView = (TextView) findViewById (R.id.callActivity_name);
        statusView = (TextView) findViewById (R.id.callActivity_status);
        iconView = (ImageView) findViewById (R.id.iv_icon);
        acceptButton = (ImageButton) findViewById (R.id.callActivity_acceptButton);
        rejectButton = (ImageButton) findViewById (R.id.callActivity_rejectButton);
        acceptButton.setOnClickListener (clickListener);
        rejectButton.setOnClickListener (clickListener);
        paddingView = findViewById (R.id.callActivity_viewPadding);
        ringingAnimation = AnimationUtils.loadAnimation (this, R.anim.ringing_animator);
        statusView.setText ("Initiating...");
        audioManager = (AudioManager) getSystemService (AUDIO_SERVICE);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is only created here; it takes effect once onResume acquires it.
        wakeLock = pm.newWakeLock((PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK),
                TAG);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem menuItem)
    // ------------------------------------------------------
    {
        // Every selection is consumed after the superclass has seen it.
        super.onOptionsItemSelected (menuItem);
        menuItem.getItemId();
        return true;
    }

   @Override
   protected void onPause()
   // ----------------------
   {
      // Pairs with the acquire in onResume, so the proximity lock is not held while the activity
      // is in the background.
      super.onPause();
      if (wakeLock != null)
         wakeLock.release();
   }

    @Override
    protected void onResume()
    // ----------------------------
    {
        // Extras are read on every resume, not only on create. Because onPhoneServiceReady
        // rewrites CALL_OUT to RESUME in this same intent, a later resume reads RESUME and does
        // not dial again. With no running service the activity shows a toast and finishes without
        // binding.
        super.onResume();
        if (wakeLock != null)
           wakeLock.acquire();
        Intent in = getIntent();
        Bundle extras = in.getExtras();
        if (!isPhoneServiceRunning())
        {
            showServiceNotRunningToast();
            finish();
        }
        else
        {
            if (extras == null || !in.hasExtra (CONTACT_ID) || !in.hasExtra(INTERFACE_TYPE)
                || !in.hasExtra("EXTRA_STATE"))
            {
                // If any of the three extras is missing, the activity throws rather than finishing
                // quietly.
                throw new IllegalArgumentException ("CallActivity missing required parms.  Bundle : " + extras);
            }
            contactId = extras.getLong(CONTACT_ID);
            interfaceType = InterfaceType.valueOf(extras.getString(INTERFACE_TYPE));
            extraState = extras.getString("EXTRA_STATE");
            bindPhoneService();
        }
    }

    /**
     * Starts the calling animation that showConnecting could not start without focus. The null
     * check covers focus gained before any connecting screen was shown.
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus)
// --------------------------------------------------
    {
        super.onWindowFocusChanged (hasFocus);
        if (hasFocus && callingAnimation != null)
        {
            callingAnimation.start();
        }
    }

    @Override
    public void onPhoneServiceReady()
    // --------------------------------
    {
        // The handler is set first so that messages sent while the request below is handled reach
        // this activity.
        phoneService.setHandler (handler);
        // If the lookup returns null, handleCallState finishes the activity in the CALL_IN and
        // RESUME cases.
        contact = (ContactItem) phoneService.getMessageStore().getContactById(contactId);
        switch (extraState)
        {
            case "CALL_IN":
            case "RESUME":
            {
                handleCallState (phone.getStateClass(), phone.getHandShakeClass(), contact);
                break;
            }
            case "CALL_OUT":
            {
                getIntent().putExtra ("EXTRA_STATE", "RESUME"); // Prevent being called again
                showConnecting (contact);
                // The screen keeps the Connecting... state set above until a state change arrives
                // through the handler or a button is tapped.
                phone.submitRequest (new ConnectRing (interfaceType, contact));
                break;
            }
            default:
                finish();
        }
    }
}
