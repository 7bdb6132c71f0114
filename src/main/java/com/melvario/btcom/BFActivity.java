/*
 * Hosts the app's screens: a contact list added once as the home fragment, with device lists and
 * chats stacked above it on the back stack, and a drawer whose group ids choose what opens. While
 * resumed it binds the phone service and listens for its start and stop broadcasts; once bound,
 * each service message passes through serviceHandler to whichever fragment last called
 * setCurrentFragment. onCreate shows the EULA if needed, then starts the licence check and billing
 * setup. enableFullVersion, which onAllowed calls, rebuilds the drawer without its buy entry. On
 * each resume a prompt offers the Wi-Fi settings while its setting is on and the system sleep
 * policy is not "never".
 */
package com.melvario.btcom;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import com.melvario.btcom.contactstuff.Contact;
import com.melvario.btcom.dialog.InfoDialog;
import com.melvario.btcom.fragments.BluetoothDevicesFragment;
import com.melvario.btcom.fragments.ChatFragment;
import com.melvario.btcom.fragments.ContactListFragment;
import com.melvario.btcom.fragments.HandlerHost;
import com.melvario.btcom.fragments.WifiDevicesFragment;
import com.melvario.btcom.purchase.util.IabHelper;
import com.melvario.btcom.settings.ContextPrefProvider;
import com.melvario.btcom.settings.PrefKeys;
import com.melvario.btcom.settings.PrefProvider;
import com.melvario.btcom.settings.PrefStore;
import com.melvario.btcom.settings.SettingsActivity;
import com.melvario.btcom.state.NetworkState;
import com.melvario.btcom.storage.ContactDatabase;
import com.melvario.eula.Eula;
import com.melvario.eula.LicenseGuard;
import com.melvario.eula.LicenseListener;
import com.melvario.eula.ResourceIds;

/**
 * The launcher: hosts the screens (fragments) and the drawer, keeps the service started and bound
 * as the settings say, and runs the EULA, licence and billing checks.
 */
public class BFActivity extends BasePhoneActivity implements LicenseListener,
		ExpandableListView.OnGroupClickListener
{
	/**
	 * The receiver binds on STARTED; STOPPED, the only other action it is registered for, just
	 * refreshes the visible screen.
	 */
	static final String					ACTION_SERVICE_STARTED	= "com.melvario.btcom.BTSERVICE_STARTED";
	static final String					ACTION_SERVICE_STOPPED	= "com.melvario.btcom.BTSERVICE_STOPPED";
	/**
	 * onCreate looks the home fragment up by this tag, so after recreation the restored one is
	 * reused and no second copy is added.
	 */
	private static final String			HOME_TAG				= "home";
	/**
	 * Passed to LicenseGuard together with the package name and the version code.
	 */
	private static final byte[]			SALT					= { 46, -65, 30, -128, -103, -57, 74,
			-64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89 };

	/** Ids of the drawer's entries. */
	static final long					DRAWER_BLUETOOTH		= 0;
	static final long					DRAWER_WIFI				= 1;
	static final long					DRAWER_SETTINGS			= 2;
	static final long					DRAWER_INFO				= 3;
	/**
	 * The buy entry is only added while setDrawerEntries is called with false.
	 */
	static final long					DRAWER_FULL_VERSION		= 4;

	final LicenseHelper					licenseHelper			= new LicenseHelper();
	/**
	 * Package-visible because LicenseHelper.startPurchase launches the purchase flow through it;
	 * created in onCreate and disposed in onDestroy.
	 */
	IabHelper							billingHelper;
	private LicenseGuard				licenseGuard;
	private ContactDatabase				contactDatabase;
	private ContactListFragment			phoneFragment;
	/**
	 * Receives service messages and refresh calls; set by the screens through setCurrentFragment
	 * and null until one does.
	 */
	private HandlerHost					currentFragment;
	private DrawerLayout				drawer;
	private ExpandableListView			drawerList;
	/**
	 * Kept so onPause can dismiss the prompt; it is reset to null afterwards so a later pause does
	 * not dismiss it again.
	 */
	private AlertDialog					sleepPolicyDialog;

	/** Hands each event of the service on to the visible screen. */
	private final Handler				serviceHandler			= new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{
			// The target is looked up for every message, so messages follow the screen that is
			// current now; with no screen or no handler the message is dropped.
			final Handler target = currentFragment == null ? null
					: currentFragment.getMessageHandler();
			if (target != null)
				target.handleMessage(msg);
		}
	};

	private final BroadcastReceiver		serviceStateReceiver	= new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			if (ACTION_SERVICE_STARTED.equals(intent.getAction()))
				bindPhoneService();
			else if (currentFragment != null)
				currentFragment.refresh();
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bf);
		// Opened before openChat at the end of onCreate reads from it; closed in onDestroy.
		contactDatabase = new ContactDatabase(this);

		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ExpandableListView) findViewById(R.id.drawer_list);
		drawerList.setOnGroupClickListener(this);
		// The drawer starts with the buy entry; enableFullVersion replaces it with a list that has
		// none.
		setDrawerEntries(false);

		final FragmentManager fm = getSupportFragmentManager();
		phoneFragment = (ContactListFragment) fm.findFragmentByTag(HOME_TAG);
		if (phoneFragment == null)
		{
			phoneFragment = new ContactListFragment();
			fm.beginTransaction().add(R.id.fragment_container, phoneFragment, HOME_TAG).commit();
		}

		// A true result syncs the service at once; otherwise this is left to the
		// ActivityCallbackListener handed to the EULA.
		if (Eula.showEulaIfNeeded(this, new ActivityCallbackListener(this)))
			syncServiceState();

		// The version code goes in as a string, "0" when the package info cannot be read.
		licenseGuard = new LicenseGuard(this, SALT, getPackageName(), versionCode());
		licenseGuard.setListener(this);

		billingHelper = new IabHelper(this);
		billingHelper.startSetup(new PurchaseSetupListener(this));

		// Asked with request code 1 on every creation while the permission is not granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS }, 1);

		// A launch from a message notification carries a contact id; a plain launch has none and
		// just shows the home list.
		openChat(getIntent());
	}

	/** Fills the drawer; the prompt to buy the full version shows until it is owned. */
	private void setDrawerEntries(final boolean fullVersion)
	{
		// A new adapter replaces the old one, so the order of these calls is the drawer order:
		// positions 0 to 3, plus 4 for the buy entry.
		final BFExpListAdapter adapter = new BFExpListAdapter(this);
		adapter.addGroup(new GroupItem(DRAWER_BLUETOOTH, getText(R.string.drawer_bluetooth_devices)));
		adapter.addGroup(new GroupItem(DRAWER_WIFI, getText(R.string.drawer_wifi_devices)));
		adapter.addGroup(new GroupItem(DRAWER_SETTINGS, getText(R.string.drawer_settings)));
		adapter.addGroup(new GroupItem(DRAWER_INFO, getText(R.string.drawer_info)));
		if (!fullVersion)
			adapter.addGroup(new GroupItem(DRAWER_FULL_VERSION, getText(R.string.drawer_full_version)));
		drawerList.setAdapter(adapter);
	}

	private String versionCode()
	{
		try
		{
			return String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		}
		catch (final PackageManager.NameNotFoundException e)
		{
			return "0";
		}
	}

	@Override
	protected void onNewIntent(final Intent intent)
	{
		super.onNewIntent(intent);
		// A running instance that receives a new intent opens the chat it points at as well.
		openChat(intent);
	}

	/** Opens the chat that a message notification points at (EXTRA_BMS_CONTACT_ID). */
	private void openChat(final Intent intent)
	{
		// A missing extra gives -1, and any negative id skips the database lookup; the chat opens
		// only when a contact comes back.
		final long contactId = intent.getLongExtra("EXTRA_BMS_CONTACT_ID", -1);
		final Contact contact = contactId < 0 ? null : contactDatabase.getContactById(contactId);
		if (contact != null)
			showContactDetail(contact);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Binding happens on every resume, so the link is in place again after the activity
		// returns to the front.
		bindPhoneService();
		final IntentFilter filter = new IntentFilter(ACTION_SERVICE_STARTED);
		filter.addAction(ACTION_SERVICE_STOPPED);
		// Registered here and unregistered first thing in onPause, so the two calls always pair
		// up.
		registerReceiver(serviceStateReceiver, filter);

		// An absent system value is read as NEVER, so there is no prompt; e.g. the setting on and
		// policy DEFAULT gives DEFAULT != NEVER, and the prompt shows.
		if ((Boolean) PrefStore.readValue(this, PrefKeys.wifiCheckSleepPolicy)
				&& Settings.Global.getInt(getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY,
						Settings.Global.WIFI_SLEEP_POLICY_NEVER) != Settings.Global.WIFI_SLEEP_POLICY_NEVER)
		{
			sleepPolicyDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.wifi_sleep_policy_title)
					.setMessage(R.string.wifi_sleep_policy_message)
					.setPositiveButton(R.string.wifi_settings, new WifiSettingsClickListener(this))
					.setNegativeButton(R.string.dont_ask_again, new SettingsDisableListener(this))
					.show();
		}
	}

	@Override
	protected void onPause()
	{
		// Unregistered before the dialog goes, in the reverse order of onResume.
		unregisterReceiver(serviceStateReceiver);
		if (sleepPolicyDialog != null)
			sleepPolicyDialog.dismiss();
		sleepPolicyDialog = null;
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Billing is disposed and the database closed before the base class tears down.
		billingHelper.dispose();
		contactDatabase.close();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Billing results are consumed first; true means the result belonged to the purchase flow.
		if (billingHelper.handleActivityResult(requestCode, resultCode, data))
			return;
		// The Bluetooth devices screen asks through the activity to turn Bluetooth on.
		if (requestCode == 0 && currentFragment instanceof BluetoothDevicesFragment)
			((Fragment) currentFragment).onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * After the EULA is accepted: starts or stops the service as the settings say, then binds.
	 */
	public void syncServiceState()
	{
		if (NetworkState.isServiceEnabled(this))
		{
			if (!isPhoneServiceRunning())
				startPhoneService();
			bindPhoneService();
		}
		else if (isPhoneServiceRunning())
		{
			// The settings turned the service off while it still runs.
			disconnectPhoneService();
		}
	}

	@Override
	public void onPhoneServiceReady()
	{
		// From here on, every message from the service goes through serviceHandler to the current
		// screen.
		phoneService.setHandler(serviceHandler);
		if (currentFragment != null)
			currentFragment.refresh();
	}

	public void setCurrentFragment(final HandlerHost fragment)
	{
		currentFragment = fragment;
		// Compared by identity: the up arrow shows on every screen except the home contact list.
		getSupportActionBar().setDisplayHomeAsUpEnabled(fragment != phoneFragment);
	}

	private void showScreen(final Fragment fragment)
	{
		// Replacing with a back-stack entry lets back or the home button return to the screen
		// below.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, fragment)
				.addToBackStack(null)
				.commit();
	}

	public void showHomeFragment()
	{
		// Pops every entry inclusively; the contact list was added without a back-stack entry, so
		// it is what remains.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	public void showWifiDevices()
	{
		showScreen(new WifiDevicesFragment());
	}

	public void showBluetoothDevices()
	{
		showScreen(new BluetoothDevicesFragment());
	}

	public void showContactDetail(final Contact contact)
	{
		// Sent as arguments so the chat can be rebuilt from them when the fragment is recreated.
		final Bundle args = new Bundle();
		args.putLong("ARG_CONTACT_ID", contact.getId());
		args.putString("ARG_CONTACT_NAME", contact.getName());
		args.putLong("ARG_CONTACT_ANDROID_ID", contact.getContactId());
		final ChatFragment chat = new ChatFragment();
		chat.setArguments(args);
		showScreen(chat);
	}

	public void showDialog(final DialogFragment dialog)
	{
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The dialog goes on the back stack, so back dismisses it before leaving the screen below.
		ft.addToBackStack(null);
		dialog.show(ft, "dialog");
	}

	public void openDrawer()
	{
		drawer.openDrawer(GravityCompat.START);
	}

	@Override
	public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id)
	{
		// The drawer closes first, whichever entry was tapped.
		drawer.closeDrawers();
		// Ids, not positions, decide, so the choice holds whether or not the buy entry is present.
		if (id == DRAWER_BLUETOOTH)
			showBluetoothDevices();
		else if (id == DRAWER_WIFI)
			showWifiDevices();
		else if (id == DRAWER_SETTINGS)
			startActivity(new Intent(this, SettingsActivity.class));
		else if (id == DRAWER_INFO)
			showDialog(InfoDialog.newInstance());
		else if (id == DRAWER_FULL_VERSION)
			new AlertDialog.Builder(this)
					.setTitle(R.string.full_version_title)
					.setMessage(R.string.full_version_message)
					.setPositiveButton(R.string.buy, new PurchaseButtonListener(this))
					.setNegativeButton(R.string.cancel, null)
					.show();
		// Returning true consumes the click, so groups are never expanded by a tap.
		return true;
	}

	public WifiManager getWifiManager()
	{
		// Read from the application context so the manager does not hold on to this activity.
		return (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public PrefProvider getSettingsStore()
	{
		// A new provider is built on every call.
		return new ContextPrefProvider(this);
	}

	public ContactDatabase getContactManager()
	{
		return contactDatabase;
	}

	public ContactListFragment getPhoneFragment()
	{
		return phoneFragment;
	}

	/** The full version is owned: the prompt to buy it leaves the drawer. */
	public void enableFullVersion()
	{
		setDrawerEntries(true);
	}

	@Override
	public void onAllowed()
	{
		// The licence check passed: the full version turns on.
		enableFullVersion();
	}

	@Override
	public void onRetry()
	{
		// The Yes button sets this activity as the guard's listener again; No and cancel go to
		// their own listeners.
		new AlertDialog.Builder(this)
				.setTitle(ResourceIds.license_error_title)
				.setMessage(ResourceIds.license_error_message)
				.setPositiveButton(ResourceIds.dial_yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						licenseGuard.setListener(BFActivity.this);
					}
				})
				.setNegativeButton(ResourceIds.dial_no, new CancelClickListener(this))
				.setOnCancelListener(new ActivityCancelListener(this))
				.show();
	}

	/** Not licensed: the app stays in its free version. */
	@Override
	public void onFailure()
	{
		// Only logged; the drawer keeps its buy entry.
		Log.i(logTag, "Not licensed; the free version stays.");
	}
}
