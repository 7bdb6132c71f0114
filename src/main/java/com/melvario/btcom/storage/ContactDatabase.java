/*
 * Stores contacts and their chat messages in SQLite through SQLiteOpenHelper, which opens the file
 * and runs onCreate or onUpgrade against schema version 5. Contacts are kept in
 * com_melvario_bt_contacts and turned into ContactItem objects by readContact, or row by row in
 * getAllContacts. Messages are kept in com_melvario_bt_messages, where they are selected by
 * contact_id and by the status codes 0 unread, 1 read, 2 sending, 3 sent and 4 failed.
 * getAllContacts looks up message flags using each contact's row _id as the messages' contact_id.
 * Updates and deletes of one contact or message report whether exactly one row changed.
 */
package com.melvario.btcom.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvario.btcom.contactstuff.ContactItem;
import com.melvario.btcom.contactstuff.Contact;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class ContactDatabase extends SQLiteOpenHelper {
	/**
	 * Messages table: an autoincrement _id, contact_id, message_status, the message text and a
	 * timestamp, which ChatAdapter treats as milliseconds.
	 */
	private static final String messagesTableSql = String.format("CREATE TABLE %s ( %s INTEGER PRIMARY KEY ASC AUTOINCREMENT, "
			+ " %s INTEGER, "
			+ " %s INTEGER, "
			+ " %s TEXT, "
			+ " %s INTEGER);",
			"com_melvario_bt_messages",
			"_id",
			"contact_id",
			"message_status",
			"message",
			"timestamp");
	
	/**
	 * Projection for every contact query; readers find columns by name, not by position.
	 */
	private static final String[] contactColumns = {
		"_id",
		"mac",
		"name",
		"contact_id",
		"contact_uid",
		"wifi_p2p_mac"
	};
	
	public ContactDatabase(Context context) {
		// Database name and schema version 5; opening a file with a lower version runs onUpgrade
		// with the old and new numbers.
		super(context, "com_melvario_bt_contacts", null, 5);
	}

	/**
	 * Reads only the first row, returns null when the cursor is empty and closes the cursor in
	 * both cases, so callers must not touch it afterwards.
	 */
	private ContactItem readContact(Cursor c) {
		final int id = c.getColumnIndex("_id");
		final int name = c.getColumnIndex("name");
		final int addr = c.getColumnIndex("mac");
		final int conId = c.getColumnIndex("contact_id");
		final int wifiAddress = c.getColumnIndex("contact_uid");
		final int wifiP2pMac = c.getColumnIndex("wifi_p2p_mac");
		
		ContactItem ret = null;
		if (c.moveToFirst()) {
			final long _id = c.getInt(id);
			final long contactId = c.getLong(conId);
			final String contactName = c.getString(name);
			final String mac = c.getString(addr);
			final String uid = c.getString(wifiAddress);
			final String p2pMac = c.getString(wifiP2pMac);
			ret = new ContactItem(contactName, mac, uid, _id, contactId);
			// The wifi_p2p_mac column is stored in the wifiDirectAddress field. insertContact and
			// updateContact write it back from that field.
			ret.setWifiDirectAddress(p2pMac);
		}
		c.close();
		
		return ret;
	}
	
	private void createMessagesTable(SQLiteDatabase db) {
		db.execSQL(messagesTableSql);
	}
	
	private void addWifiP2pMacColumn(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE com_melvario_bt_contacts ADD COLUMN wifi_p2p_mac TEXT;");
	}
	
	/**
	 * Inserts a new contact row and returns its id, or -1 when SQLiteDatabase.insert fails. The
	 * contact must be a ContactItem, because the Wi-Fi Direct address is read through that cast.
	 */
	public long insertContact(Contact contact) {
		SQLiteDatabase writeDB = getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put("contact_id", contact.getContactId());
		values.put("mac", contact.getBluetoothAddress());
		values.put("name", contact.getName());
		values.put("contact_uid", contact.getWifiAddress());
		values.put("wifi_p2p_mac", ((ContactItem)contact).getWifiDirectAddress());
		
		final long id = writeDB.insert("com_melvario_bt_contacts", null, values);
		
		return id;
	}
	
	/**
	 * Stores the message with the status it carries and returns a new ChatMessage holding the row
	 * id; the argument keeps its old id.
	 */
	public ChatMessage insertMessage(ChatMessage message) {
		ContentValues values = new ContentValues();
		values.put("contact_id", message.getContactId());
		values.put("message_status", message.getStatus());
		values.put("message", message.getText());
		values.put("timestamp", message.getTimestamp());
		final long id = getWritableDatabase().insert("com_melvario_bt_messages", null, values);
		return new ChatMessage(id, message.getContactId(), message.getStatus(), message.getText(), message.getTimestamp());
	}
	
	/**
	 * Matches _id against the number written into the selection and returns null when no row has
	 * it.
	 */
	public Contact getContactById(long id) {
		SQLiteDatabase readDB = getReadableDatabase();
		String query = "_id='" + String.valueOf(id) + "'";
		final Cursor cur = readDB.query("com_melvario_bt_contacts", contactColumns,
				query, null, null, null, null);
		return readContact(cur);
	}
	
	/**
	 * Returns the name from the first row whose mac matches, or null when none does.
	 */
	public String getNameByMac(String deviceAddress) {
		SQLiteDatabase readDB = getReadableDatabase();
		
		String query = "mac=?";
		Cursor cur = readDB.query("com_melvario_bt_contacts", new String[] { "name" }, 
				query, new String[] { String.valueOf(deviceAddress) }, null, null, null);
		final int nameColumn = cur.getColumnIndex("name");
		
		String name = null;
		if (cur.moveToFirst()) {
			name = cur.getString(nameColumn);
		} 
		cur.close();
		return name;
	}
	
	/**
	 * Loads every contact, sets its message flags and returns the list sorted by
	 * ContactItem.comparator; the list is empty when the table is.
	 */
	public List getAllContacts() {
		SQLiteDatabase readDB = getReadableDatabase();
		final List contacts = new LinkedList();
		Cursor cur = readDB.query("com_melvario_bt_contacts", contactColumns, 
				null, null, null, null, null);
		final int id = cur.getColumnIndex("_id");
		final int name = cur.getColumnIndex("name");
		final int addr = cur.getColumnIndex("mac");
		final int conId = cur.getColumnIndex("contact_id");
		final int wifiAddress = cur.getColumnIndex("contact_uid");
		final int wifiP2pMac = cur.getColumnIndex("wifi_p2p_mac");
		
		long _id, contactId;
		String contactName, mac, uid, p2pMac;
		boolean hasUnreadMessages, hasFailedMessages, hasMessages;
		if (cur.moveToFirst()) {
			do {
				_id = cur.getInt(id);
				contactId = cur.getLong(conId);
				contactName = cur.getString(name);
				mac = cur.getString(addr);
				uid = cur.getString(wifiAddress);
				
				// Each contact costs up to three count queries. Because || short-circuits,
				// hasMessages is queried only when there are neither failed nor unread messages.
				hasFailedMessages = hasFailedMessages(_id);
				hasUnreadMessages = hasUnreadMessages(_id);
				hasMessages = hasFailedMessages 
						|| hasUnreadMessages 
						|| hasMessages(_id);
				
				ContactItem co = new ContactItem(contactName, mac, uid, _id, contactId);
				p2pMac = cur.getString(wifiP2pMac);
				co.setWifiDirectAddress(p2pMac);
				
				// The sort below depends on these flags.
				co.setHasMessages(hasMessages);
				co.setHasFailedMessages(hasFailedMessages);
				co.setHasUnreadMessages(hasUnreadMessages);
				
				contacts.add(co);
			} while (cur.moveToNext());
		}
		
		cur.close();
		
		Collections.sort(contacts, ContactItem.comparator);
		
		return contacts;
	}
	
	/**
	 * True only when exactly one message row has that _id; false when none matched.
	 */
	public boolean updateMessageStatus(long messageId, int newStatus) {
		final ContentValues values = new ContentValues();
		values.put("message_status", newStatus);
		final int rows = getWritableDatabase().update(
				"com_melvario_bt_messages", 
				values,
				String.format("%s=?", "_id"), 
				new String[] { String.valueOf(messageId) });
		return rows == 1;
	}
	
	public boolean deleteContact(ContactItem m) {
		// The row id is taken from getId(). -1 means the contact has never been stored, so
		// there is nothing to delete.
		if (m.getId() == -1L) {
			return false;
		}
		
		SQLiteDatabase writeDB = getWritableDatabase();
		// Closes the helper's database after the delete; the next getWritableDatabase or
		// getReadableDatabase call reopens it.
		int rowCount = writeDB.delete("com_melvario_bt_contacts", "_id=" + m.getId(), null);
		writeDB.close();
		return (rowCount == 1 ? true : false);
	}
	
	/**
	 * Looks up by contact_uid, the column that insertContact fills from getWifiAddress; only the
	 * first match is returned.
	 */
	public ContactItem getContactByUid(String uid) {
		final SQLiteDatabase readDB = getReadableDatabase();
		final String query = "contact_uid=?";
		final Cursor cur = readDB.query("com_melvario_bt_contacts", contactColumns, query,
				new String[] { String.valueOf(uid) }, null, null, null);
		return readContact(cur);
	}
	
	/**
	 * Changes every unread message of this contact to read in a single update and leaves messages
	 * in other states alone.
	 */
	public void markMessagesRead(long contactId) {
		// status 0 = received unread, 1 = received read
		final ContentValues values = new ContentValues();
		values.put("message_status", 1);
		final SQLiteDatabase writeDB = getWritableDatabase();
		writeDB.update(
				"com_melvario_bt_messages", 
				values, 
				String.format("%s=? AND %s=?", 
						"contact_id", 
						"message_status"), 
				new String[] { 
						String.valueOf(contactId), 
						String.valueOf(0) });
	}
	
	/**
	 * Counts rows with DatabaseUtils.queryNumEntries instead of loading them; true when at least
	 * one message of the contact has that status.
	 */
	public boolean hasMessagesWithStatus(long contactId, int status) {
		final long rows = DatabaseUtils.queryNumEntries(getReadableDatabase(), 
				"com_melvario_bt_messages", 
				String.format("%s=? AND %s=?", 
						"contact_id", 
						"message_status"), 
				new String[] { 
						String.valueOf(contactId),
						String.valueOf(status) });
		return rows > 0L;
	}
	
	public boolean updateContact(ContactItem m) {
		// As in deleteContact, getId() holds the row id, and -1 means the contact has no
		// stored row.
		if (m.getId() == -1L) {
			return false;
		}
		
		SQLiteDatabase writeDB = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("contact_id", m.getContactId());
		values.put("mac", m.getBluetoothAddress());
		values.put("name", m.getName());
		values.put("contact_uid", m.getWifiAddress());
		values.put("wifi_p2p_mac", m.getWifiDirectAddress());
		// All five data columns are rewritten, so a field that is null on the ContactItem
		// overwrites the stored value with NULL.
		final int rowCount = writeDB.update("com_melvario_bt_contacts", values, 
				"_id=" + m.getId(), null);
		return (rowCount == 1 ? true : false);
	}
	
	/**
	 * Returns the first contact whose wifi_p2p_mac matches, or null.
	 */
	public ContactItem getContactByWifiMac(String wifiMac) {
		final SQLiteDatabase readDB = getReadableDatabase();
		final String query = "wifi_p2p_mac=?";
		final Cursor cur = readDB.query("com_melvario_bt_contacts", contactColumns, query,
				new String[] { String.valueOf(wifiMac) }, null, null, null);
		return readContact(cur);
	}
	
	public boolean hasUnreadMessages(long contactId) {
		return hasMessagesWithStatus(contactId, 0);
	}
	
	public ContactItem getContactByMac(String deviceAddress) {
		final SQLiteDatabase readDB = getReadableDatabase();
		final String query = "mac=?";
		final Cursor cur = readDB.query("com_melvario_bt_contacts", contactColumns, query,
				new String[] { String.valueOf(deviceAddress) }, null, null, null);
		return readContact(cur);
	}
	
	public boolean hasFailedMessages(long contactId) {
		return hasMessagesWithStatus(contactId, 4);
	}
	
	public boolean hasMessages(long contactId) {
		final long rows = DatabaseUtils.queryNumEntries(getReadableDatabase(), 
				"com_melvario_bt_messages", 
				String.format("%s=?", 
						"contact_id"),
				new String[] { 
						String.valueOf(contactId) });
		return rows > 0L;
	}
	
	/**
	 * Returns the contact's messages oldest first by timestamp, or an empty list. Columns are read
	 * by position, so the projection order below must match the constructor arguments.
	 */
	public List getMessages(long contactId) {
		List list = new LinkedList();
		
		final Cursor c = getReadableDatabase().query(
				"com_melvario_bt_messages", 
				new String[] { 
						"_id", 
						"contact_id", 
						"message_status", 
						"message", 
						"timestamp" 
						}, 
				String.format("%s=?", 
						"contact_id"), 
				new String[] { String.valueOf(contactId) }, null, null, 
				String.format("%s ASC", 
						"timestamp"));
		// A new cursor starts before the first row, so moveToNext alone visits every row,
		// including the first.
		while (c.moveToNext()) {
			list.add(new ChatMessage(
					c.getLong(0), 
					c.getLong(1), 
					c.getInt(2), 
					c.getString(3), 
					c.getLong(4)));
		}
		c.close();
		
		return list;
	}
	
	/**
	 * Deletes all messages of the contact; the contact row itself stays.
	 */
	public void deleteMessages(long contactId) {
		final SQLiteDatabase writeDB = getWritableDatabase();
		writeDB.delete(
				"com_melvario_bt_messages", 
				String.format("%s=?", 
						"contact_id"), 
				new String[] { 
						String.valueOf(contactId) });
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// contact_id defaults to Long.MIN_VALUE, the same value for which getAvatar in ChatAdapter
		// loads no photo.
		db.execSQL("CREATE TABLE com_melvario_bt_contacts (_id INTEGER PRIMARY KEY ASC AUTOINCREMENT, name TEXT, mac TEXT, contact_id INTEGER DEFAULT '-9223372036854775808', contact_uid TEXT, wifi_p2p_mac TEXT);");
		createMessagesTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// From version 2 or below the contacts table is dropped with all its rows, and onCreate
		// rebuilds both tables.
		if (oldVersion <= 2) {
			db.execSQL(String.format("DROP TABLE %s;", "com_melvario_bt_contacts"));
			onCreate(db);
		} else if (oldVersion == 3) {
			if (newVersion == 4) {
				createMessagesTable(db);
			} else if (newVersion == 5) {
				createMessagesTable(db);
				addWifiP2pMacColumn(db);
			}
		} else if (oldVersion == 4) {
			addWifiP2pMacColumn(db);
		}
	}

}
