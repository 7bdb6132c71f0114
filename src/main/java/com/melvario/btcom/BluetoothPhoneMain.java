/*
 * Main screen that lists contacts and places calls through the bound PhoneService, over WiFi first
 * or bluetooth. Devices are added through a chain of activity results: the bluetooth or WiFi
 * device list returns an address (codes 1 and 2), and showAssociateDialog offers choices. The
 * device held in the static pending fields is then attached to a picked phonebook contact (code 4)
 * or an existing list contact (code 5). onResume registers the service-state receiver, checks the
 * license and, for a licensed app, calls refreshCallState, which starts or binds the service.
 * onServiceBound hands the service callHandler and refills the list.
 */
package com.melvario.btcom;

import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.melvario.common.LicenseCallback;
import com.melvario.common.LicenseManager;
import com.melvario.common.ShortcutCreator;
import com.melvario.btcom.callactivity.CallActivity;
import com.melvario.btcom.contactstuff.ContactDevice;
import com.melvario.btcom.contactstuff.ContactEntry;
import com.melvario.btcom.contactstuff.ContactListView;
import com.melvario.btcom.service.WirelessStateChangeReceiver;
import com.melvario.btcom.settings.PhoneSettings;
import com.melvario.btcom.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BluetoothPhoneMain extends AbstrPhoneActivity implements LicenseCallback {

	// Device waiting to be associated with a contact
	static String pendingAddress;
	static String pendingName;
	/**
	 * pendingType follows createContact's codes: 0 stores pendingAddress as a bluetooth address
	 * and 1 as a WiFi address; cases 4 and 5 of onActivityResult read all three pending fields.
	 */
	static int pendingType;
	static final CharSequence serviceNotRunningMessage = "Service is not running.  Please check settings and/or enable a wireless interface.";
	ContactListView contactListView;
	ProgressDialog progressDialog;
	private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Handed to the service in onServiceBound and detached by the base class's unbindService.
	 */
	private final Handler callHandler = new MainHandler(this);
	/**
	 * Registered in onResume and unregistered in onPause, so it listens only while the screen is
	 * resumed.
	 */
	private final BroadcastReceiver serviceStateReceiver = new ServiceStateReceiver(this);
	private WifiManager wifiManager;
	LicenseVerifier licenseChecker;
	
	// Tries WiFi first, then bluetooth; shows the ongoing call if one is active
	static void placeCall(BluetoothPhoneMain main, ContactEntry contact) {
		// placed turns true as soon as bluetooth is tried, whatever callViaBluetooth returns, so
		// the failure toast shows only when WiFi fails and the contact has no bluetooth address.
		// WiFi is tried with showToast false so that its own failure message stays silent.
		boolean placed = false;
		if (isServiceRunning(main)) {
			if (!main.phoneService.isInCall()) {
				if (main.callViaWifi(contact, false)) {
					placed = true;
				} else if (contact.getAddress() != null) {
					main.callViaBluetooth(contact);
					placed = true;
				}
				if (!placed) {
					Toast.makeText(main, "Unable to make selecte call type.", 1).show();
				}
			} else {
				main.startActivity(CallActivity.createActiveCallIntent(main));
			}
		} else {
			Toast.makeText(main, serviceNotRunningMessage, 0).show();
		}
	}
	
	/**
	 * Does nothing when the service is stopped.
	 */
	static void forwardAddress(BluetoothPhoneMain main, String address) {
		if (isServiceRunning(main)) {
			main.phoneService.handleDeviceAddress(address);
		}
	}
	
	private boolean callViaBluetooth(ContactEntry contact) {
		if (!isServiceRunning(this)) {
			Toast.makeText(this, serviceNotRunningMessage, 0).show();
			return false;
		} else if (isDevicePaired(contact.getAddress())) {
			// Mode 1 marks a bluetooth call; callViaWifi passes 2.
			phoneService.setCurrentContact((ContactDevice)contact, 1);
			startActivity(CallActivity.createCallIntent(this));
			return true;
		} else {
			Toast.makeText(this, "Device not paired, attempting a pair connection", Toast.LENGTH_LONG).show();
			phoneService.startConnection(contact.getAddress());
			return false;
		}
	}
	
	final boolean callViaWifi(ContactEntry contact, boolean showToast) {
		// Both failure branches return false; the not-running toast shows regardless of showToast,
		// while the WiFi failure toast depends on it.
		if (!isServiceRunning(this)) {
			Toast.makeText(this, serviceNotRunningMessage, 0).show();
		} else if (phoneService.hasResolvableDevice((ContactDevice)contact)) {
			phoneService.setCurrentContact((ContactDevice)contact, 2);
			startActivity(CallActivity.createCallIntent(this));
			return true;
		} else {
			if (showToast) {
				Toast.makeText(this, "Unable to make call via WiFi", 0).show();
			}
		}
		return false;
	}
	
	private boolean isDevicePaired(String address) {
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		// Uses an exact, case-sensitive string match against each bonded device; a null address
		// matches nothing and returns false.
		for (Iterator iterator = pairedDevices.iterator(); iterator.hasNext();) {
			BluetoothDevice device = (BluetoothDevice)iterator.next();
			if (device.getAddress().equals(address)) {
				return true;
			}
		}
		return false;
	}
	
	static ContactDevice createContact(String name, String address, int type) {
		ContactDevice contact = new ContactDevice(name);
		// Any type other than 0 or 1 yields a contact with only a name.
		if (type == 0) {
			contact.setBluetoothAddress(address);
		} else {
			if (type == 1) {
				contact.setWifiAddress(address);
				contact.setWifiEnabled(true);
			}
		}
		return contact;
	}
	
	public static String getAppName(Context context) {
		return context.getResources().getString(R.string.app_name);
	}
	
	static void checkDeviceAvailability(BluetoothPhoneMain main, String address) {
		// Skipped entirely when the service is down, busy or in a call; otherwise the dialog is
		// shown before checkAvailability starts, and clearProgressDialog later drops the stored
		// reference.
		if (isServiceRunning(main) && !main.phoneService.isBusy() && !main.phoneService.isInCall()) {
			main.progressDialog = new ProgressDialog(main);
			main.progressDialog.setMessage("Checking if available... (press back to cancel)");
			main.progressDialog.setOnCancelListener(new AvailabilityCancelListener(main));
			main.progressDialog.show();
			main.phoneService.checkAvailability(address);
		}
	}
	
	static boolean tryWifiCall(BluetoothPhoneMain main, ContactEntry contact) {
		return main.callViaWifi(contact, true);
	}
	
	static void clearProgressDialog(BluetoothPhoneMain main) {
		main.progressDialog = null;
	}
	
	static void setPendingDevice(String name, String address, int type) {
		pendingName = name;
		pendingAddress = address;
		pendingType = type;
	}
	
	static boolean tryBluetoothCall(BluetoothPhoneMain main, ContactEntry contact) {
		return main.callViaBluetooth(contact);
	}
	
	static void confirmDelete(BluetoothPhoneMain main, ContactEntry contact) {
		Builder alertBuilder = new Builder(main);
		alertBuilder.setTitle("Delete");
		alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertBuilder.setMessage("Are you sure you want to delete " + contact.getName());
		// A null listener makes Cancel simply dismiss the dialog.
		alertBuilder.setNegativeButton("Cancel", null);
		alertBuilder.setPositiveButton("Delete", new DeleteContactListener(main, contact));
		alertBuilder.show();
	}
	
	final void refreshCallState() {
		// Settings are applied before any branch, and the branches are exclusive. A stopped
		// service in auto mode is started and the list cleared; a running service is bound, and
		// bindPhoneService itself skips if phoneService is already set. Otherwise, with adapter
		// state 10 and WiFi off, only a warning is shown.
		PhoneSettings.applySettings(this);
		if (!isServiceRunning(this) && WirelessStateChangeReceiver.isAutoModeEnabled(this)) {
			Toast.makeText(this, String.valueOf(String.valueOf(new StringBuilder(String.valueOf(String.valueOf(getAppName(this)))).append(" Service should be running but it's not, starting it... ")).toString()), 1).show();	
			startPhoneService();
			contactListView.updateContacts(null);
		} else if (isPhoneServiceActive()) {
			bindPhoneService();
		} else if (bluetoothAdapter.getState() == 10 && !wifiManager.isWifiEnabled()) {
			Toast.makeText(this, "WiFi and Bluetooth are both off, no calls possible", 1).show();
			contactListView.updateContacts(null);
		}
	}
	
	final void showAssociateDialog(String name, String address, int type) {
		List possibilities = new ArrayList();
		possibilities.add("Phonebook contact...");
		// Example: a bluetooth device (type 0) with canAddBluetoothContact false gives two items,
		// so "Don't associate." sits at index 1 rather than 2; the listener receives this list
		// along with the device details.
		if (type == 0 && contactListView.canAddBluetoothContact() || type == 1 && contactListView.canAddWifiContact()) {
			possibilities.add("Blue Fi contact...");
		}
		possibilities.add("Don't associate.");
		
		// Copies the list into the array that setItems needs, keeping the order.
		CharSequence items[] = new CharSequence[possibilities.size()];
		for (int i = 0; i < possibilities.size(); i++)
			items[i] = (CharSequence)possibilities.get(i);
		
		Builder alertBuilder = new Builder(this);
		alertBuilder.setItems(items, new AssociateChoiceListener(this, name, address, type, possibilities));
		alertBuilder.setTitle("Associate device to...");
		alertBuilder.show();
	}
	
	public final void onServiceBound() {
		phoneService.setHandler(callHandler);
		contactListView.updateContacts(phoneService.getWfDeviceMap());
		phoneService.requestIdentity();
	}
	
	public final void openBluetoothDeviceList() {
		Intent intent = new Intent(this, BTDeviceListActivity.class);
		// Request codes 1 and 2 select the matching branches in onActivityResult.
		startActivityForResult(intent, 1);
	}
	
	public final void openWifiDeviceList() {
		Intent intent = new Intent(this, WFDeviceListActivity.class);
		startActivityForResult(intent, 2);
	}
	
	public final void onLicenseError() {
		Builder licenseDialog = new Builder(this);
		licenseDialog.setTitle("Licensing Error");
		licenseDialog.setMessage("Error contacting licensing server, please make sure you have internet access for the check.\n\nWould you like to retry?");
		licenseDialog.setPositiveButton("Yes", new RetryLicenseListener(this));
		licenseDialog.setNegativeButton("No", new NoRetryLicenseListener(this));
		licenseDialog.setOnCancelListener(new LicenseCancelListener(this));
		// setCancelable(false) stops back-key dismissal, leaving Yes and No as the exits.
		licenseDialog.setCancelable(false);
		licenseDialog.show();
	}
	
	public final void setupAdBanner() {
		// The banner below is added whether or not promptForLicense runs.
		if (!LicenseManager.isLicensed()) 
			LicenseManager.promptForLicense(this);	
		
		ViewGroup viewGroup = (ViewGroup)findViewById(R.id.ad_container);
		AdView adView = new AdView(this, AdSize.b, getString(R.string.admob));
		// -1 and -2 are the platform's MATCH_PARENT and WRAP_CONTENT: full width, with the height
		// the ad needs.
		adView.setLayoutParams(new LayoutParams(-1, -2));
		adView.setFocusableInTouchMode(true);
		adView.a(new AdRequest());
		
		viewGroup.addView(adView);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Bundle extras;
		switch (requestCode) {
			case 1: 
				if (resultCode == RESULT_OK) {
					extras = intent.getExtras();
					String address = extras.getString(BTDeviceListActivity.deviceAddressExtra);
					// Duplicates are rejected before the paired check. A paired device is offered
					// for association under its bluetooth name, while an unpaired one gets a pair
					// prompt that carries the address.
					if (contactListView.containsBluetoothAddress(address)) {
						String message = "Mac address " + address + " already exists in the list.";
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (isDevicePaired(address)) {
						BluetoothDevice pairedDevice = bluetoothAdapter.getRemoteDevice(address);
						showAssociateDialog(pairedDevice.getName(), address, 0);
					} else
					{
						Builder alertBuilder = new Builder(this);
						alertBuilder.setTitle("Not paired");
						alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
						alertBuilder.setMessage("Would you like to pair with this device now?");
						alertBuilder.setNegativeButton("No", new PairDeclineListener(this));
						alertBuilder.setPositiveButton("Yes", new PairConfirmListener(this, address));
						alertBuilder.show();
					}
				}
				break;
			case 2: 
				if (resultCode == RESULT_OK) {
					extras = intent.getExtras();
					String address = extras.getString(WFDeviceListActivity.EXTRA_DEVICE_ADDRESS);
					// The name arrives as a separate extra; only the address is checked for
					// duplicates.
					String name = intent.getStringExtra(WFDeviceListActivity.EXTRA_DEVICE_NAME);
					if (contactListView.containsWifiAddress(address)) {
						String message = "Mac address " + address + " already exists in the list.";
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else
					{
						showAssociateDialog(name, address, 1);
					}
				}
				break;
			case 3:
				// Only RESULT_OK starts the service; any other result just logs and warns.
				if(resultCode == RESULT_OK) 
				{
				     startPhoneService();
				} else 
				{
				    Log.d("BluetoothPhoneMain", "BT not enabled");
				    Toast.makeText(this, "Bluetooth needs to be enabled in order to make BlueFi Phone calls via bluetooth.", Toast.LENGTH_SHORT).show();
				}   
				break;
			case 4: 
				if (resultCode == RESULT_OK) {
					Uri data = intent.getData();
					// Reads id and display name of the picked contact; a null cursor or name adds nothing.
					Cursor cursor = getContentResolver().query(data, new String[] {"_id", "display_name"}, null, null, null);
					if (cursor == null)
						break;
					// The result supplies only the contact's name and id. The device comes from
					// the static pending fields, and createContact uses pendingType to choose
					// which address to store.
					int columnIndexId = cursor.getColumnIndex("_id");
					int columnIndexName = cursor.getColumnIndex("display_name");
					if (cursor.moveToFirst()) {
						String contactName = cursor.getString(columnIndexName);
						long contactId = cursor.getLong(columnIndexId);
						if (contactName != null) {
							ContactDevice contact = createContact(contactName, pendingAddress, pendingType);
							contact.setContactId(contactId);
							contactListView.addContact(contact);
						}
					}
					// Reached whether or not a row or a name was found, so every non-null cursor
					// is closed.
					cursor.close();
				} else {
					String message = "Adding cancelled, you may find device in paired devices list";
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
				break;
			case 5: 
				if (resultCode == RESULT_OK) {
					extras = intent.getExtras();
					// The contact is looked up by the id extra, and an unknown id changes nothing;
					// with pendingType neither 0 nor 1, the contact is saved unchanged.
					long contactId = extras.getLong("EXTRA_CONTACT_ID");
					ContactDevice contact = (ContactDevice)contactListView.findContactById(contactId);
					if (contact != null) {
						if (pendingType == 0)
							contact.setBluetoothAddress(pendingAddress);
						else if (pendingType == 1)
							contact.setWifiAddress(pendingAddress);
						contactListView.updateContact(contact);
					}
					break;
				}
				break;
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		wifiManager = (WifiManager)getSystemService("wifi");
		// Without an adapter the activity finishes before the layout loads, so contactListView
		// stays null.
		if (bluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", 1).show();
			finish();
		} else {
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.main);
			
			// Licensed installs start verification and get no ad banner. licenseChecker being
			// non-null is what later hides the get-full menu item, and it is stopped in onDestroy.
			if (LicenseManager.isLicensedFor(this, getResources().getString(R.string.pname))) {
				licenseChecker = new LicenseVerifier(this);
				licenseChecker.startVerification(this);
			} else{
				setupAdBanner();
			}		
			contactListView = (ContactListView)findViewById(R.id.bt_ContactList);
			contactListView.setActivity(this);
			contactListView.loadContacts();
			contactListView.setOnItemClickListener(new ContactClickListener(this));
			contactListView.setOnItemLongClickListener(new ContactLongClickListener(this));
			if (ShortcutCreator.canCreateShortcut(this)) {
				ShortcutCreator.createShortcut(this, "com.melvario.btcom");
			}
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater menuInflater = getMenuInflater(); 
		    menuInflater.inflate(R.menu.option_menu, menu);
		    if (licenseChecker != null) {
		    	MenuItem getFullVersionItem = menu.findItem(R.id.menu_get_full);
			    getFullVersionItem.setVisible(false);
		    }
			return true;
	}
	
	public void onDestroy() {
		super.onDestroy();

		if (licenseChecker != null) 
			licenseChecker.stop();
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		// result stays false for every item except settings, which returns true directly.
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.menu_send_my_identity:
				if (phoneService != null) {
					phoneService.requestIdentity();
				}
				break;
			case R.id.menu_clear_refresh_wifi:
				contactListView.updateContacts(null);
				if (phoneService != null) {
					phoneService.requestDeviceList();
				}
				break;
			case R.id.menu_get_full:
			{
				Builder licenseDialog = new Builder(this);
				licenseDialog.setTitle("Get full version");
				licenseDialog.setMessage("Thanks for using the free version of this app!  \n\nPlease support further development by getting the full version.  The full version features the following: \n\n- No advertisements\n- Gets rid of this button\n\n Go to the market now?");
				
				GetFullVersionListener positiveListener = 
					new GetFullVersionListener( this );
				licenseDialog.setPositiveButton("Yes", positiveListener );
				
				licenseDialog.setNegativeButton("Maybe later", null);
				licenseDialog.show();
			}
			break;
			case R.id.menu_settings:
				startActivity(new Intent(BluetoothPhoneMain.this, SettingsActivity.class));
				return true;
		}
		
		// Checked after the switch, so it runs for any item whose title matches, including items
		// handled above.
		if (item.getTitle().equals("View Threads")) {
			Thread[] activeThreads = new Thread[Thread.activeCount()];
			// enumerate fills up to the array length and returns the number copied, and copyOf
			// trims to that number; for example, activeCount 8 with 6 threads filled leaves 6
			// names.
			activeThreads = Arrays.copyOf(activeThreads, Thread.enumerate(activeThreads));
			StringBuilder threadNames = new StringBuilder();
			Thread threadArray[] = activeThreads;
			int threadCount = threadArray.length;
			for (int index = 0; index < threadCount; index++) {
				Thread thread = threadArray[index];
				threadNames.append(thread.getName() + "\n");
			}
			
			Builder alertBuilder = new Builder(this);
			alertBuilder.setTitle("Debugggg");
			alertBuilder.setMessage(threadNames.toString());
			alertBuilder.show();
		}
		return result;
	}
	
	public void onPause() {
		// super.onPause also unbinds the service through the base class.
		super.onPause();
		unregisterReceiver(serviceStateReceiver);
	}
	
	public void onResume() {
		String bluetoothDeviceName = null;
		super.onResume();
		try {
			// Any exception from reading the adapter name is swallowed, which leaves the name null
			// and drops that part of the title.
			bluetoothDeviceName = bluetoothAdapter.getName();
		} catch (Exception e) {
		}
		String connectionLabel = PhoneSettings.getConnectionLabel(this);
		// Title example: app name X, device name Phone1 and label L give "X (Phone1 / L)"; without
		// a device name the title is "X (L)".
		String title = String.valueOf(String.valueOf(new StringBuilder(String.valueOf(String.valueOf(getAppName(this)))).append(" (")));
		if (bluetoothDeviceName != null) {
			title = String.valueOf(String.valueOf(new StringBuilder(String.valueOf(String.valueOf(title))).append(bluetoothDeviceName).append(" / ")));
		}
		title = String.valueOf(String.valueOf(new StringBuilder(String.valueOf(String.valueOf(title))).append(connectionLabel).append(")")));
		setTitle(title);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.melvario.btcom.BTSERVICE_STARTED");
		intentFilter.addAction("com.melvario.btcom.BTSERVICE_STOPPED");
		registerReceiver(serviceStateReceiver, intentFilter);
		// An unlicensed app initializes settings and starts the license request; refreshCallState
		// is not called in this branch.
		if (!LicenseManager.isLicensedApp(this)) {
			PhoneSettings.initializeSettings(this);
			LicenseManager.requestLicense(this, new LicenseResultListener(this));
		} else {
			refreshCallState();
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// A missing key counts as a first run, so settings are initialized and the welcome
			// dialog shown; this method does not store the flag.
			boolean isFirstTime = sharedPreferences.getBoolean("pref_is_first_time_ver7", true);
			if (isFirstTime) {
				PhoneSettings.initializeSettings(this);
			}
			if (isFirstTime) {
				Builder alertBuilder = new Builder(this);
				alertBuilder.setTitle("Welcome!");
				alertBuilder.setMessage("Thanks for updating the app.  \nThis app will not work properly with the previous bluetooth only version, therefore IT IS IMPORTANT TO HAVE YOUR FRIENDS UPDATE THEIRS AS WELL!  That is all and enjoy the new functionalities!");
				alertBuilder.setPositiveButton("OK, I will tell them!", null);
				alertBuilder.show();
			}
		}
	}
	
	public void onStart() {
		super.onStart();
	}
	
	public void onStop() {
		super.onStop();
	}


	 
	
}
