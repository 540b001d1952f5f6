/*
 * Keeps the app's local SQLite store of contacts, received notification ids and saved vell items
 * behind one lazily created shared instance, which opens the database when it is constructed.
 * Contact rows are addressed by their number column: writers upsert, insert or patch single
 * columns by number, while readers either merge rows into a ContactManager list supplied by the
 * caller or clear and refill a caller's list filtered by status, invite_request or block. Column
 * reads use fixed positions that mirror the column order in the create statements, so a schema
 * string and its COL_ constants must change together. Every query goes through the db field, which
 * is only assigned inside open.
 */
package com.cysanix.vell.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.cysanix.vell.contact.ContactInfo;
import com.cysanix.vell.contact.ContactManager;
import com.cysanix.vell.global.GlobalPreferences;
import com.cysanix.vell.util.Ln;
import com.cysanix.vell.util.SharedPrefUtils;
import com.cysanix.vell.util.Util;

import java.util.ArrayList;

/**
 * getInstance hands out one shared instance, but the constructor is public, so calling it directly
 * builds a second helper and a second connection with its own isOpen flag.
 */
public class DBManager {

	/*
	 * constants for database
	 */
	private final String DATABASE_NAME = "vell.db";
	private final int DATABASE_VERSION = 1;
	/**
	 * Both table names are public and are also used by the matching create and drop strings below,
	 * so renaming one here renames it in all three.
	 */
	public static final String TABLE_NOTIFICATION_LIST = "notification_list";
	public static final String TABLE_CONTACT_LIST = "contact_list";

	/**
	 * _id is the autoincrement key of every table and comes first in each create statement, which
	 * is why every COL_ position below starts at 1.
	 */
	private static final String KEY_ID = "_id";
	private static final String KEY_CONTACT_LIST_NUMBER = "number";
	private static final String KEY_CONTACT_LIST_NAME = "name";
	private static final String KEY_CONTACT_LIST_EMAIL = "email";
	private static final String KEY_CONTACT_LIST_GREETING = "greeting";

	private static final String KEY_CONTACT_LIST_VIDEO_ID = "video_id";
	private static final String KEY_CONTACT_LIST_NEW_VIDEO_ID = "new_video_id";
	private static final String KEY_CONTACT_LIST_FROM_CONTACT = "from_contact";
	private static final String KEY_CONTACT_LIST_STATUS = "status";
	private static final String KEY_CONTACT_LIST_INVITE = "invite";
	private static final String KEY_CONTACT_LIST_BLOCK = "block";
	private static final String KEY_CONTACT_LIST_INVITE_REQUEST = "invite_request";
	private static final String KEY_CONTACT_LIST_ADD_TIME = "add_time";
	private static final String KEY_CONTACT_LIST_THUMB_ID = "thumb_id";
	private static final String KEY_CONTACT_LIST_DIRTY = "dirty";
	private static final String KEY_CONTACT_LIST_CONTACT_ID = "contact_id";
	private static final String KEY_CONTACT_LIST_DOWNLOAD_TIME = "download_time";
	/**
	 * The display name lives in the SQL column reserved_01, so any hand-written SQL or projection
	 * must use that name rather than display_name.
	 */
	private static final String KEY_CONTACT_LIST_DISPLAY_NAME = "reserved_01";
	private static final String KEY_CONTACT_LIST_RESERVED_02 = "reserved_02";
	private static final String KEY_CONTACT_LIST_RESERVED_03 = "reserved_03";
	private static final String KEY_CONTACT_LIST_RESERVED_04 = "reserved_04";
	private static final String KEY_CONTACT_LIST_RESERVED_05 = "reserved_05";

	/**
	 * These positions assume a query with a null projection, which returns all columns in creation
	 * order. For example, _id is 0, number is 1 and download_time, the seventeenth column, is 16.
	 * Inserting a column in the create string shifts every later index.
	 */
	private static final int COL_CONTACT_LIST_NUMBER = 1;
	private static final int COL_CONTACT_LIST_NAME = 2;
	private static final int COL_CONTACT_LIST_EMAIL = 3;
	private static final int COL_CONTACT_LIST_GREETING = 4;
	private static final int COL_CONTACT_LIST_VIDEO_ID = 5;
	private static final int COL_CONTACT_LIST_NEW_VIDEO_ID = 6;
	private static final int COL_CONTACT_LIST_FROM_CONTACT = 7;
	private static final int COL_CONTACT_LIST_STATUS = 8;
	private static final int COL_CONTACT_LIST_INVITE = 9;
	private static final int COL_CONTACT_LIST_BLOCK = 10;
	private static final int COL_CONTACT_LIST_INVITE_REQUEST = 11;
	private static final int COL_CONTACT_LIST_ADD_TIME = 12;
	private static final int COL_CONTACT_LIST_THUMB_ID = 13;
	private static final int COL_CONTACT_LIST_DIRTY = 14;
	private static final int COL_CONTACT_LIST_CONTACT_ID = 15;
	private static final int COL_CONTACT_LIST_DOWNLOAD_TIME = 16;
	private static final int COL_CONTACT_LIST_DISPLAY_NAME = 17;
	private static final int COL_CONTACT_LIST_RESERVED_02 = 18;
	private static final int COL_CONTACT_LIST_RESERVED_03 = 19;
	private static final int COL_CONTACT_LIST_RESERVED_04 = 20;
	private static final int COL_CONTACT_LIST_RESERVED_05 = 21;

	private static final String KEY_NOTIFICATION_LIST_GUID = "guid";
	private static final String KEY_NOTIFICATION_LIST_TIME = "time";

	/**
	 * A null-projection query on notification_list returns _id at 0, guid at 1 and time at 2.
	 */
	private static final int COL_NOTIFICATION_LIST_GUID = 1;
	private static final int COL_NOTIFICATION_LIST_TIME = 2;

	/**
	 * The guid column has no uniqueness rule, so storing the same guid twice yields two rows, and
	 * getReceiveNotification returns it twice.
	 */
	public static final String CREATE_TABLE_NOTIFICATION_LIST = "create table "
			+ TABLE_NOTIFICATION_LIST + " (" + KEY_ID
			+ " integer primary key autoincrement, "
			+ KEY_NOTIFICATION_LIST_GUID + " text, "
			+ KEY_NOTIFICATION_LIST_TIME + " text " + ");";

	/**
	 * The number column is not unique. friendUpdate keeps one row per number by updating before
	 * inserting, but friendAdd always inserts. Once a number has two rows, getFriendInfoByNumber
	 * returns null for it. Flag columns hold text such as yes or no, dirty holds 0 or 1, and the
	 * two time columns hold millisecond values.
	 */
	public static final String CREATE_TABLE_CONTACT_LIST = "create table "
			+ TABLE_CONTACT_LIST + " (" + KEY_ID
			+ " integer primary key autoincrement, "
			+ KEY_CONTACT_LIST_NUMBER + " text, " + KEY_CONTACT_LIST_NAME
			+ " text, " + KEY_CONTACT_LIST_EMAIL + " text, "
			+ KEY_CONTACT_LIST_GREETING + " text, "
			+ KEY_CONTACT_LIST_VIDEO_ID + " text, "
			+ KEY_CONTACT_LIST_NEW_VIDEO_ID + " text, "
			+ KEY_CONTACT_LIST_FROM_CONTACT + " text, "
			+ KEY_CONTACT_LIST_STATUS + " text, " + KEY_CONTACT_LIST_INVITE
			+ " text, " + KEY_CONTACT_LIST_BLOCK + " text, "
			+ KEY_CONTACT_LIST_INVITE_REQUEST + " text, "
			+ KEY_CONTACT_LIST_ADD_TIME + " long, "
			+ KEY_CONTACT_LIST_THUMB_ID + " text, "
			+ KEY_CONTACT_LIST_DIRTY + " integer, "
			+ KEY_CONTACT_LIST_CONTACT_ID + " text, "
			+ KEY_CONTACT_LIST_DOWNLOAD_TIME + " long, "
			+ KEY_CONTACT_LIST_DISPLAY_NAME + " text, "
			+ KEY_CONTACT_LIST_RESERVED_02 + " text, "
			+ KEY_CONTACT_LIST_RESERVED_03 + " text, "
			+ KEY_CONTACT_LIST_RESERVED_04 + " text, "
			+ KEY_CONTACT_LIST_RESERVED_05 + " text " + ");";

	/**
	 * This is the only create statement with IF NOT EXISTS. Its column order matches VELL_COLS,
	 * which the vell readers rely on.
	 */
	public static final String CREATE_VELL_TABLE = "CREATE TABLE IF NOT EXISTS myVell "
			+ "( "
			+ "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ "title TEXT, "
			+ "path TEXT, "
			+ "thumb_path TEXT, "
			+ "date REAL, "
			+ "is_store INTEGER, "
			+ "is_video INTEGER, " 
			+ "is_myvell TEXT, " 
			+ "is_unknownvell TEXT, " 
			+ "video_id TEXT, " 
			+ "add_time LONG, " 
			+ "reserved_01 TEXT, " 
			+ "reserved_02 TEXT" 
			+ " ); ";

	/*
	 * define database open helper class
	 */
	private DBOpenHelper dbHelper;

	/*
	 * define SQLite database class
	 */
	private SQLiteDatabase db;

	/**
	 * Guards open and close so that repeated calls do nothing. The flag belongs to the instance,
	 * so it is not shared with any other DBManager.
	 */
	private boolean isOpen = false;

	/*
	 * constructor of database manager class. opens the database with the
	 * application context.
	 */
	public DBManager() {
		// The database is opened as a side effect of construction, so callers of getInstance do
		// not call open themselves.
		open(GlobalPreferences.getContext());
	}

	private static DBManager mInstance = null;

	/**
	 * Synchronized so that two threads making the first call still create a single instance.
	 * mInstance is never reset, so after close this keeps returning the closed instance until open
	 * is called again.
	 */
	public static synchronized DBManager getInstance() {
		if (mInstance == null) {
			mInstance = new DBManager();
		}

		return mInstance;
	}

	/**
	 * The drop statements carry no IF EXISTS, so each one requires its table to be present when
	 * the clear methods run.
	 */
	private final String DROP_TABLE_CONTACT_LIST = "drop table "
			+ TABLE_CONTACT_LIST + ";";
	private final String DROP_TABLE_NOTIFICATION_LIST = "drop table "
			+ TABLE_NOTIFICATION_LIST + ";";
	private final String DROP_TABLE_VELL = "drop table " + "myVell"
			+ ";";

	/**
	 * 모든 deny 콘택트를 지운다
	 */
	public void clearAllDenied() {
		// Removes every row whose invite_request is exactly deny, the value that
		// friendUpdateInviteRequest writes together with dirty set to 1.
		String whereArgs[] = { "deny" };
		db.delete(TABLE_CONTACT_LIST, "invite_request=?", whereArgs);
	}

	/**
	 * 삭제된 콘택트를 모두 지운다.
	 */
	public void clearAllRemoved() {
		// The in-memory ContactManager list decides what is deleted, not the table. For each
		// contact flagged as removed, every row with its number is deleted, including duplicates.
		ContactManager.ContactInfoArrayList listContactInfo = ContactManager.getInstance()
				.getContactInfoList();

		for (ContactInfo ci : listContactInfo) {
			if (ci.getRemoved()) {
				String whereArgs[] = { ci.getNumber() };
				db.delete(TABLE_CONTACT_LIST, "number=?", whereArgs);
			}
		}
	}

	/**
	 * UPDATE related methods.
	 */

	/*
	 * update the row of the number, insert a new row if none was updated.
	 */
	public long friendUpdate(String number, String name, String email, String greeting,
			String videoId, String newVideoId, String fromContact, String status,
			String invite, String block, String inviteRequest, long addTime,
			String thumbId, String contactId, String displayName) {

		ContentValues cv;
		long result;


		String number_where;
		String number_where_args[] = new String[1];

		// A null or empty number returns -1 before any database call.
		if(TextUtils.isEmpty(number) == true) {
			result = -1;
		} else {
			number_where = KEY_CONTACT_LIST_NUMBER + "=?";

			cv = new ContentValues();

			cv.put(KEY_CONTACT_LIST_NUMBER, number);
			cv.put(KEY_CONTACT_LIST_NAME, name);
			cv.put(KEY_CONTACT_LIST_EMAIL, email);
			cv.put(KEY_CONTACT_LIST_GREETING, greeting);
			cv.put(KEY_CONTACT_LIST_VIDEO_ID, videoId);
			cv.put(KEY_CONTACT_LIST_NEW_VIDEO_ID, newVideoId);
			cv.put(KEY_CONTACT_LIST_FROM_CONTACT, fromContact);
			cv.put(KEY_CONTACT_LIST_STATUS, status);
			cv.put(KEY_CONTACT_LIST_INVITE, invite);
			cv.put(KEY_CONTACT_LIST_BLOCK, block);
			cv.put(KEY_CONTACT_LIST_INVITE_REQUEST, inviteRequest);
			cv.put(KEY_CONTACT_LIST_THUMB_ID, thumbId);
			// Each upsert resets dirty to 0, so a local change marked dirty is cleared by the next
			// full write of that number.
			cv.put(KEY_CONTACT_LIST_DIRTY, 0);
			cv.put(KEY_CONTACT_LIST_CONTACT_ID, contactId);
			cv.put(KEY_CONTACT_LIST_DISPLAY_NAME, displayName);

			number_where_args[0] = number;
			// The given addTime is written on update even when it is 0. The substitution of the
			// current time only happens on the insert path below. For example, calling with
			// addTime 0 for an existing number stores 0.
			cv.put(KEY_CONTACT_LIST_ADD_TIME, addTime);

			// update returns how many rows matched the number. That count, which can exceed 1 when
			// duplicates exist, becomes the result if it is positive.
			int ret = db.update(TABLE_CONTACT_LIST, cv,number_where, number_where_args);
			result = ret;

			// A count of 0 means no row has this number. In that case a row is inserted and the
			// result becomes the new row id, or -1 if the insert fails, so a positive result is
			// either a count or an id.
			if(ret <= 0) { //if update is failed, insert.
				if(addTime == 0) {
					cv.put(KEY_CONTACT_LIST_ADD_TIME, System.currentTimeMillis());
				}
				result = db.insert(TABLE_CONTACT_LIST, null, cv);
			}
		}

		return result;
	}

	/**
	 * create new row for contact list table.
	 **/
	public long friendAdd(String number, String name, String email, String greeting,
			String videoId, String newVideoId, String fromContact, String status,
			String invite, String block, String inviteRequest, long addTime,
			String thumbId, String contactId,
			String displayName) {

		long result;

		// No lookup happens before the insert, so calling this for an existing number adds a
		// second row. A null or empty number is rejected with -1.
		if (number != null && number.isEmpty() == false) {
			ContentValues cv = new ContentValues();

			cv.put(KEY_CONTACT_LIST_NUMBER, number);
			cv.put(KEY_CONTACT_LIST_NAME, name);
			cv.put(KEY_CONTACT_LIST_EMAIL, email);
			cv.put(KEY_CONTACT_LIST_GREETING, greeting);
			cv.put(KEY_CONTACT_LIST_VIDEO_ID, videoId);
			cv.put(KEY_CONTACT_LIST_NEW_VIDEO_ID, newVideoId);
			cv.put(KEY_CONTACT_LIST_FROM_CONTACT, fromContact);
			cv.put(KEY_CONTACT_LIST_STATUS, status);
			cv.put(KEY_CONTACT_LIST_INVITE, invite);
			cv.put(KEY_CONTACT_LIST_BLOCK, block);
			cv.put(KEY_CONTACT_LIST_INVITE_REQUEST, inviteRequest);
			// An addTime of 0 means now: the current epoch millis are stored instead.
			cv.put(KEY_CONTACT_LIST_ADD_TIME, addTime == 0 ? System.currentTimeMillis() : addTime);
			cv.put(KEY_CONTACT_LIST_THUMB_ID, thumbId);
			cv.put(KEY_CONTACT_LIST_DIRTY, 0);
			cv.put(KEY_CONTACT_LIST_CONTACT_ID, contactId);
			cv.put(KEY_CONTACT_LIST_DISPLAY_NAME, displayName);

			result = db.insert(TABLE_CONTACT_LIST, null, cv);
		} else {
			Ln.d("number is null, do nothing and return.");
			result = -1;
		}

		return result;
	}

	/**
	 * drop and recreate the contact list table.
	 */
	public void clearContactDB() {
		Ln.d("DBManager, clearContactDB...");
		// Drop must come before create, because the contact create statement has no IF NOT EXISTS
		// and would fail while the old table is still present. The result is an empty table with
		// the same schema.
		db.execSQL(DROP_TABLE_CONTACT_LIST);
		db.execSQL(CREATE_TABLE_CONTACT_LIST);
	}

	public void clearNotificationDB() {
		Ln.d("DBManager, clearNotificationDB...");
		db.execSQL(DROP_TABLE_NOTIFICATION_LIST);
		db.execSQL(CREATE_TABLE_NOTIFICATION_LIST);
	}

	public void clearMyVellDB() {
		Ln.d("DBManager, clearMyVellDB...");
		db.execSQL(DROP_TABLE_VELL);
		// If the drop fails, the exception leaves the method before the create runs.
		db.execSQL(CREATE_VELL_TABLE);
	}

	public void clearAllDB() {
		Ln.d("DBManager, dropAllDB...");
		// The tables are cleared in sequence with no transaction, so an exception in one leaves
		// the later tables untouched.
		clearContactDB();
		clearNotificationDB();
		clearMyVellDB();
	}

	/**
	 * Returns every stored guid in _id order, which is the order of insertion because _id is
	 * autoincrement. An empty table gives an empty list.
	 */
	public ArrayList<String> getReceiveNotification() {

		String guid;
		ArrayList<String> notificationList = new ArrayList<String>();

		Cursor cursor = null;

		String orderBy = KEY_ID + "  COLLATE LOCALIZED ASC";

		// Search database.
		cursor = db.query(TABLE_NOTIFICATION_LIST, null, null, null, null,
				null, orderBy);

		Ln.d("DBManager, getReceivedNotification, getCount : "
				+ cursor.getCount());

		// A fresh cursor sits before the first row, so moveToNext visits row 0 first and every row
		// once.
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {

				// GUID.
				guid = cursor.getString(COL_NOTIFICATION_LIST_GUID);

				// Save list.
				notificationList.add(guid);
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return notificationList;
	}

	public void setReceiveNotification(String guid) {

		// A null or empty guid is logged and ignored. Otherwise the current millis are stored in
		// the text time column.
		if (guid != null && guid.isEmpty() == false) {
			long time = System.currentTimeMillis();
			Ln.d("DBManager, setReceiveNotification, guid : " + guid
					+ ", time : " + time);
			ContentValues cv = new ContentValues();
			cv.put(KEY_NOTIFICATION_LIST_GUID, guid);
			cv.put(KEY_NOTIFICATION_LIST_TIME, time);
			db.insert(TABLE_NOTIFICATION_LIST, null, cv);
		} else {
			Ln.d("DBManager, setReceiveNotification, GUID is null, return...");
		}

	}

	/**
	 * Merges every contact row, ordered by number, into the caller's list. A row whose number is
	 * already in the list copies its server-side fields onto that ContactInfo, clears its removed
	 * flag and sets its updated flag from dirty. A row that is not in the list is appended, with
	 * arguments chosen by invite_request and from_contact. The phone book list wins for names, and
	 * every matched row is marked as coming from contacts.
	 */
	public void getUpdatedContactInfoFromDB(
			ContactManager.ContactInfoArrayList listContactInfo) {
		Cursor cursor = null;

		String orderBy = KEY_CONTACT_LIST_NUMBER + "  COLLATE LOCALIZED ASC";

		// Search database.
		cursor = db.query(TABLE_CONTACT_LIST, null, null, null, null, null,
				orderBy);

		Ln.e("getUpdatedContactInfoFromDB, count : " + cursor.getCount());

		// This null check runs after cursor.getCount has already been called, so a null cursor
		// would fail earlier, at the log line.
		if (cursor != null) {

			int index = -1;
			SharedPrefUtils pref = SharedPrefUtils.getInstance();
			long recentSyncDate = pref.getLongSharedPreference("recent_sync_date");

			while (cursor.moveToNext()) {

				String number = cursor.getString(COL_CONTACT_LIST_NUMBER);
				String name = cursor.getString(COL_CONTACT_LIST_NAME);
				String email = cursor.getString(COL_CONTACT_LIST_EMAIL);
				String videoId = cursor.getString(COL_CONTACT_LIST_VIDEO_ID);
				String fromContact = cursor
						.getString(COL_CONTACT_LIST_FROM_CONTACT);
				String invite = cursor.getString(COL_CONTACT_LIST_INVITE);
				String block = cursor.getString(COL_CONTACT_LIST_BLOCK);
				String inviteRequest = cursor
						.getString(COL_CONTACT_LIST_INVITE_REQUEST);
				long addTime = cursor.getLong(COL_CONTACT_LIST_ADD_TIME);
				long downloadTime = cursor
						.getLong(COL_CONTACT_LIST_DOWNLOAD_TIME);

				index = listContactInfo.indexOf(number);

				String greeting = cursor.getString(COL_CONTACT_LIST_GREETING);
				String status = cursor.getString(COL_CONTACT_LIST_STATUS);
				String thumbId = cursor.getString(COL_CONTACT_LIST_THUMB_ID);
				boolean bDirty = cursor.getInt(COL_CONTACT_LIST_DIRTY) == 0 ? false
						: true;

				String contactId = cursor.getString(COL_CONTACT_LIST_CONTACT_ID);
				String displayName = cursor.getString(COL_CONTACT_LIST_DISPLAY_NAME);

				// The position found just above is only used inside this branch, where the number
				// is known to be in the list.
				if (listContactInfo.contains(number)) {

					ContactInfo contactInfo = listContactInfo.get(index);

					// The comparison ignores case, so a name differing only in case is not written
					// back. Otherwise the phone book name overwrites the stored one.
					if (!contactInfo.getName().equalsIgnoreCase(name)) {
						friendUpdateName(contactInfo.getNumber(),
								contactInfo.getName());
					}

					// TextUtils.equals accepts null, so a null or any non-yes from_contact is
					// rewritten to yes, both in the table and on the object.
					if(!TextUtils.equals(fromContact, "yes")) {
						friendUpdateFromContact(number, "yes");
					}
					contactInfo.setFromContact("yes");
					contactInfo.setInvite(invite);
					contactInfo.setBlock(block);
					contactInfo.setVideoId(videoId);
					contactInfo.setAddTime(addTime);
					contactInfo.setGreeting(greeting);
					contactInfo.setStatus(status);
					contactInfo.setThumbVideoId(thumbId);
					contactInfo.setRemoved(false);
					contactInfo.setUpdated(bDirty);
					contactInfo.setContactId(contactId);
					contactInfo.setDownloadTime(downloadTime);
					contactInfo.setDisplayName(displayName);

				} else {
					// The check ignores case. Invited rows are appended with both boolean
					// constructor arguments false, whatever their dirty flag or from_contact
					// value.
					if (inviteRequest.equalsIgnoreCase("yes")) {
						listContactInfo.add(new ContactInfo(number, name, email,
								fromContact, greeting, videoId, status, invite,
								block, inviteRequest, addTime, false, false, contactId, downloadTime, displayName));
					} else {

						// Rows with from_contact no pass false and the row's dirty flag. Any other
						// value passes true only for an exact yes, and passes true as the second
						// flag.
						if (fromContact.equalsIgnoreCase("no")) {
							listContactInfo.add(new ContactInfo(number, name,
									email, fromContact, greeting, videoId,
									status, invite, block, inviteRequest,
									addTime, false, bDirty, contactId, downloadTime, displayName));
						}
						else
						{
							listContactInfo.add(new ContactInfo(number, name,
									email, fromContact, greeting, videoId,
									status, invite, block, inviteRequest,
									addTime, fromContact.equals("yes")?true:false , true, contactId, downloadTime, displayName));
						}
					}
				}

			}
			cursor.close();
		}
	}

	/**
	 * Works like getUpdatedContactInfoFromDB but leaves the removed and updated flags alone. Among
	 * rows whose number is missing from the list, it appends only those not marked as from
	 * contacts, using the shorter constructor.
	 */
	public void getAllContactInfoFromDB(ContactManager.ContactInfoArrayList listContactInfo) {
		Cursor cursor = null;
		String orderBy = KEY_CONTACT_LIST_NUMBER + "  COLLATE LOCALIZED ASC";

		// Search database.
		cursor = db.query(TABLE_CONTACT_LIST, null, null, null, null, null,
				orderBy);

		Ln.d("getAllContactInfoFromDB, count : " + cursor.getCount());
		while (cursor.moveToNext()) {
			String number = cursor.getString(COL_CONTACT_LIST_NUMBER);
			String name = cursor.getString(COL_CONTACT_LIST_NAME);
			String email = cursor.getString(COL_CONTACT_LIST_EMAIL);
			String videoId = cursor.getString(COL_CONTACT_LIST_VIDEO_ID);
			String fromContact = cursor
					.getString(COL_CONTACT_LIST_FROM_CONTACT);
			String invite = cursor.getString(COL_CONTACT_LIST_INVITE);
			String block = cursor.getString(COL_CONTACT_LIST_BLOCK);
			String inviteRequest = cursor
					.getString(COL_CONTACT_LIST_INVITE_REQUEST);
			long addTime = cursor.getLong(COL_CONTACT_LIST_ADD_TIME);
			int index = listContactInfo.indexOf(number);

			String greeting = cursor.getString(COL_CONTACT_LIST_GREETING);
			String status = cursor.getString(COL_CONTACT_LIST_STATUS);
			String thumbId = cursor.getString(COL_CONTACT_LIST_THUMB_ID);

			String contactId = cursor.getString(COL_CONTACT_LIST_CONTACT_ID);
			long downloadTime = cursor.getLong(COL_CONTACT_LIST_DOWNLOAD_TIME);
			String displayName = cursor.getString(COL_CONTACT_LIST_DISPLAY_NAME);

			if (listContactInfo.contains(number)) {
				ContactInfo ci = listContactInfo.get(index);

				// If name from phone book is different from that in db,
				// update db with name in phone book
				if (!ci.getName().equalsIgnoreCase(name)) {
					friendUpdateName(ci.getNumber(), ci.getName());
				}

				// Unlike the TextUtils check in the other merge, this calls equals on the column
				// value, so the row must hold a non-null from_contact.
				if (!fromContact.equals("yes")) {
					friendUpdateFromContact(number, "yes");
				}

				ci.setFromContact("yes");
				ci.setInvite(invite);
				ci.setBlock(block);
				ci.setVideoId(videoId);
				ci.setAddTime(addTime);
				ci.setGreeting(greeting);
				ci.setStatus(status);
				ci.setThumbVideoId(thumbId);
				ci.setContactId(contactId);
				ci.setDownloadTime(downloadTime);
				ci.setDisplayName(displayName);


			} else {
				// fc stays true unless from_contact is exactly yes. For example, a missing number
				// with no or YES is appended with from_contact forced to no, while one with yes is
				// skipped.
				boolean fc = true;
				if (fromContact.equals("yes") == true) {
					fc = false;
				}
				if (fc) {
					listContactInfo.add(new ContactInfo(number, name, email,
							"no", greeting, videoId, status, invite, block,
							inviteRequest, addTime, contactId, downloadTime, displayName));
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/*
	 * This method fills in the ContactInfo object from the current cursor row.
	 */
	private void fillContactInfo(Cursor cursor, ContactInfo ci) {
		String number = cursor.getString(COL_CONTACT_LIST_NUMBER);
		String name = cursor.getString(COL_CONTACT_LIST_NAME);
		String email = cursor.getString(COL_CONTACT_LIST_EMAIL);
		String greeting = cursor.getString(COL_CONTACT_LIST_GREETING);
		String videoId = cursor.getString(COL_CONTACT_LIST_VIDEO_ID);
		String newVideoId = cursor.getString(COL_CONTACT_LIST_NEW_VIDEO_ID);
		String fromContact = cursor.getString(COL_CONTACT_LIST_FROM_CONTACT);
		String status = cursor.getString(COL_CONTACT_LIST_STATUS);
		String invite = cursor.getString(COL_CONTACT_LIST_INVITE);
		String block = cursor.getString(COL_CONTACT_LIST_BLOCK);
		String inviteRequest = cursor.getString(COL_CONTACT_LIST_INVITE_REQUEST);
		long addTime = cursor.getLong(COL_CONTACT_LIST_ADD_TIME);
		String thumbId = cursor.getString(COL_CONTACT_LIST_THUMB_ID);
		String contactId = cursor.getString(COL_CONTACT_LIST_CONTACT_ID);
		long downloadTime = cursor.getLong(COL_CONTACT_LIST_DOWNLOAD_TIME);
		String displayName = cursor.getString(COL_CONTACT_LIST_DISPLAY_NAME);

		ci.setNumber(number);
		ci.setName(name);
		ci.setEmail(email);
		ci.setGreeting(greeting);
		ci.setVideoId(videoId);
		ci.setNewVideoId(newVideoId);
		ci.setFromContact(fromContact);
		ci.setStatus(status);
		ci.setInvite(invite);
		ci.setBlock(block);
		ci.setInviteRequest(inviteRequest);
		ci.setAddTime(addTime);
		ci.setThumbVideoId(thumbId);
		ci.setContactId(contactId);
		ci.setDownloadTime(downloadTime);
		ci.setDisplayName(displayName);
	}

	/**
	 * get information of contact with representative number.
	 **/
	public ContactInfo getFriendInfoByNumber(String r_number) {

		ContactInfo ci = new ContactInfo();

		Cursor cursor = null;

		String selection;

		// SQLite accepts == as equality. String.valueOf turns a null r_number into the text null,
		// so a null argument only matches a row whose number is literally that text.
		selection = KEY_CONTACT_LIST_NUMBER + " ==?";

		// Search database.
		cursor = db.query(TABLE_CONTACT_LIST, null, selection,
				new String[] { String.valueOf(r_number) }, null,
				null, KEY_CONTACT_LIST_NUMBER + "  COLLATE LOCALIZED ASC");

		// Exactly one match is required: zero rows or duplicate rows for the number both return
		// null.
		if (cursor.getCount() == 1) {
			cursor.moveToNext();
			fillContactInfo(cursor, ci);
		} else {
			ci = null;
		}

		if (cursor != null) {
			cursor.close();
		}

		if (ci != null)
			Ln.d("return ci");

		return ci;
	}

	/**
	 * get 2 way friend list.
	 * @param listContactInfo list returned from db. 
	 */
	public void getFriendList2WayFromDB(ArrayList<ContactInfo> listContactInfo) {

		// Clears the caller's list first. It then keeps rows with status friend, tagged as two-way
		// friends, and drops any whose block value is not no, ignoring case.
		listContactInfo.clear();

		String selection = KEY_CONTACT_LIST_STATUS + " =='" + "friend" + "'";
		Cursor cursor = db.query(TABLE_CONTACT_LIST, null, selection, null,
				null, null, KEY_CONTACT_LIST_NAME + "  COLLATE LOCALIZED ASC");
		int count = cursor.getCount();
		Ln.d("getFriendList2WayFromDB, count : " + count);

		while (cursor.moveToNext()) {

			ContactInfo ci = new ContactInfo();
			fillContactInfo(cursor, ci);
			ci.setContactKind(ContactInfo.ContactKind.TWOWAY_FRIEND);

			if (ci.getBlock().equalsIgnoreCase("no")) {
				listContactInfo.add(ci);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		
	}

	/**
	 * get 1way from db.
	 */
	public void getFriendList1WayFromDB(ArrayList<ContactInfo> listContactInfo) {
		listContactInfo.clear();

		Cursor cursor = null;

		// Rows with status user are tagged one-way and added without any block filter.
		String selection = KEY_CONTACT_LIST_STATUS + " =='" + "user" + "'";
		cursor = db.query(TABLE_CONTACT_LIST, null, selection, null, null,
				null, KEY_CONTACT_LIST_NAME + "  COLLATE LOCALIZED ASC");

		// select *
		// from contact_list where status='user'
		// order by name asc;

		int count = cursor.getCount();
		Ln.d("getFriendList1WayFromDB, count : " + count);
		while (cursor.moveToNext()) {
			ContactInfo ci = new ContactInfo();
			fillContactInfo(cursor, ci);
			ci.setContactKind(ContactInfo.ContactKind.ONEWAY_FRIEND);
			listContactInfo.add(ci);
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * get recommend from db.
	 */
	public void getFriendListRecommendFromDB(
			ArrayList<ContactInfo> listContactInfo, String mode) {

		listContactInfo.clear();

		Cursor cursor = null;

		String selection = KEY_CONTACT_LIST_STATUS + " =='" + "nonuser" + "'";
		cursor = db.query(TABLE_CONTACT_LIST, null, selection, null, null,
				null, KEY_CONTACT_LIST_NAME + "  COLLATE LOCALIZED ASC");
		// select *
		// from contact_list where status='nonuser'
		// order by name asc;

		int count = cursor.getCount();
		Ln.d("getFriendListRecommendFromDB, count : " + count);
		while (cursor.moveToNext()) {

			ContactInfo ci = new ContactInfo();
			fillContactInfo(cursor, ci);
			ci.setContactKind(ContactInfo.ContactKind.RECOMMEND);

			// The mode decides the filter. For example, all adds every nonuser row, email_only
			// adds only rows with a non-empty email, and any other mode leaves the list empty.
			if (mode.equalsIgnoreCase("all")) {
				listContactInfo.add(ci);
			} else if (mode.equalsIgnoreCase("email_only")) {
				if (ci.getEmail().isEmpty() == false) {
					listContactInfo.add(ci);
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * get requested list from db.
	 */
	public void getFriendListRequestFromDB(ArrayList<ContactInfo> listContactInfo) {

		listContactInfo.clear();

		Cursor cursor = null;

		// Selects rows whose invite_request is exactly yes, the same value that the merge methods
		// treat as an incoming request.
		String selection = KEY_CONTACT_LIST_INVITE_REQUEST + " =='" + "yes"
				+ "'";

		cursor = db.query(TABLE_CONTACT_LIST, null, selection, null, null,
				null, KEY_CONTACT_LIST_NAME + "  COLLATE LOCALIZED ASC");

		// select *
		// from contact_list where invite_request ='yes'
		// order by name asc;
		int count = cursor.getCount();
		Ln.d("getFriendListRequestFromDB, count : " + count);
		while (cursor.moveToNext()) {
			ContactInfo ci = new ContactInfo();
			fillContactInfo(cursor, ci);
			ci.setContactKind(ContactInfo.ContactKind.REQUEST);

			listContactInfo.add(ci);
		}
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * return block list from db.
	 */
	public void getFriendListBlockFromDB(ArrayList<ContactInfo> listContactInfo) {

		listContactInfo.clear();

		Cursor cursor = null;

		// The literal comparison is case-sensitive under SQLite's default collation, so rows with
		// YES are not selected.
		String selection = KEY_CONTACT_LIST_BLOCK + " =='" + "yes" + "'";

		cursor = db.query(TABLE_CONTACT_LIST, null, selection, null, null,
				null, KEY_CONTACT_LIST_NAME + "  COLLATE LOCALIZED ASC");

		// select *
		// from contact_list where block ='yes'
		// order by name asc;
		int count = cursor.getCount();
		Ln.d("getFriendListBlockFromDB, count : " + count);
		while (cursor.moveToNext()) {

			ContactInfo ci = new ContactInfo();
			fillContactInfo(cursor, ci);
			ci.setContactKind(ContactInfo.ContactKind.BLOCK);

			if (ci.getBlock().equalsIgnoreCase("yes")) {
				listContactInfo.add(ci);
			}
		}
		if (cursor != null)
			cursor.close();
	}

	/** get all new video ids of two-way friends that still need downloading. */
	public ArrayList<String> getAllNeedDownloadVideoID() {

		// Built on the two-way list, so only friends with status friend and block no contribute.
		// The same video id appears once per friend that holds it.
		ArrayList<ContactInfo> fl = new ArrayList<ContactInfo>();
		getFriendList2WayFromDB(fl);

		ArrayList<String> result = new ArrayList<String>();

		// Null and empty new_video_id values are skipped. friendUpdateVideoId writes an empty
		// string into that column once a video is promoted.
		for (int i = 0; i < fl.size(); i++) {

			/**
			 * newVideoId 체크
			 */
			if (fl.get(i).getNewVideoId() != null
					&& fl.get(i).getNewVideoId().isEmpty() == false) {

				result.add(fl.get(i).getNewVideoId());
			}
		}

		return result;
	}

	/**
	 * get all downloaded video ids of two-way friends.
	 * check videoId, not newVideoId.
	 */
	public ArrayList<String> getAllDownloadVideoID() {

		ArrayList<ContactInfo> fl = new ArrayList<ContactInfo>();
		getFriendList2WayFromDB(fl);

		ArrayList<String> result = new ArrayList<String>();

		// Collects the already promoted video_id of each two-way friend, skipping null and empty
		// values.
		for (int i = 0; i < fl.size(); i++) {

			/**
			 * videoId 체크
			 */
			if (fl.get(i).getVideoId() != null
					&& fl.get(i).getVideoId().isEmpty() == false) {

				result.add(fl.get(i).getVideoId());
			}
		}

		return result;
	}

	/**
	 * Returns the number of rows changed, which is 0 when no row has this number.
	 */
	public long friendUpdateFromContact(String number, String fromContact) {

		ContentValues cv = new ContentValues();

		cv.put(KEY_CONTACT_LIST_FROM_CONTACT, fromContact);

		String number_where = KEY_CONTACT_LIST_NUMBER + " ==?";
		return db.update(TABLE_CONTACT_LIST, cv, number_where,
				new String[] { String.valueOf(number) });
	}

	/**
	 * Sets invite_request and decides the dirty flag. Moving to no marks the row dirty only if
	 * ContactManager's in-memory copy still says yes, and deny always marks it dirty. For example,
	 * yes then no gives dirty 1, while no then no leaves dirty unchanged.
	 */
	public long friendUpdateInviteRequest(String number, String inviteRequest) {

		ContentValues cv = new ContentValues();

		cv.put(KEY_CONTACT_LIST_INVITE_REQUEST, inviteRequest);

		if (TextUtils.equals(inviteRequest, "no") == true) {
			ContactManager contactManager = ContactManager.getInstance();
			// The old value is read from ContactManager rather than from the table, so the contact
			// must be present in that manager's list.
			ContactInfo c = contactManager.getContactInfoByNumber(number);
			Ln.d(":::::::::: New inviteRequest(" + inviteRequest + ")  Old InviteRequest("+c.getInviteRequest()+")");

			if (TextUtils.equals(c.getInviteRequest(), "yes") == true)
				cv.put(KEY_CONTACT_LIST_DIRTY, 1);
		}
		else if (TextUtils.equals(inviteRequest, "deny") == true)
			cv.put(KEY_CONTACT_LIST_DIRTY, 1);

		String number_where = KEY_CONTACT_LIST_NUMBER + " ==?";
		return db.update(TABLE_CONTACT_LIST, cv, number_where,
				new String[] { String.valueOf(number) });
	}

	public long friendUpdateDownloadTime(String number, long downloadTime) {

		Ln.d("friendUpdateDownloadTime, number : " + number
				+ ", downloadTIme : " + downloadTime);
		ContentValues cv = new ContentValues();

		// Only download_time changes. Neither dirty nor any other column is touched.
		cv.put(KEY_CONTACT_LIST_DOWNLOAD_TIME, downloadTime);

		String number_where = KEY_CONTACT_LIST_NUMBER + " ==?";
		return db.update(TABLE_CONTACT_LIST, cv, number_where,
				new String[] { String.valueOf(number) });
	}

	public long friendUpdateName(String number, String name) {

		Ln.d("friendUpdateName, number : " + number + ", name : " + name);
		ContentValues cv = new ContentValues();

		cv.put(KEY_CONTACT_LIST_NAME, name);

		String number_where = KEY_CONTACT_LIST_NUMBER + " ==?";
		return db.update(TABLE_CONTACT_LIST, cv, number_where,
				new String[] { String.valueOf(number) });
	}

	public long friendUpdateEmail(String number, String email) {

		Ln.d("friendUpdateName, number : " + number + ", name : " + email);
		ContentValues cv = new ContentValues();

		cv.put(KEY_CONTACT_LIST_EMAIL, email);

		String number_where = KEY_CONTACT_LIST_NUMBER + " ==?";
		return db.update(TABLE_CONTACT_LIST, cv, number_where,
				new String[] { String.valueOf(number) });
	}

	public long friendUpdateBlock(String number, String block) {

		Ln.d("friendUpdateBlock, number : " + number + ", block : " + block);
		ContentValues cv = new ContentValues();

		cv.put(KEY_CONTACT_LIST_BLOCK, block);
		// Changes to block or invite always set dirty to 1. Updates to name, email, greeting and
		// download time leave dirty as it is.
		cv.put(KEY_CONTACT_LIST_DIRTY, 1);

		String number_where = KEY_CONTACT_LIST_NUMBER + " ==?";
		return db.update(TABLE_CONTACT_LIST, cv, number_where,
				new String[] { String.valueOf(number) });
	}

	public long friendUpdateInvite(String number, String invite) {

		Ln.d("friendUpdateInvite, number : " + number + ", name : " + invite);
		ContentValues cv = new ContentValues();

		cv.put(KEY_CONTACT_LIST_INVITE, invite);
		cv.put(KEY_CONTACT_LIST_DIRTY, 1);

		String number_where = KEY_CONTACT_LIST_NUMBER + " ==?";
		return db.update(TABLE_CONTACT_LIST, cv, number_where,
				new String[] { String.valueOf(number) });
	}

	public long friendUpdateGreeting(String number, String greeting) {

		Ln.d("friendUpdateGreeting, number : " + number + ", greeting : "
				+ greeting);
		ContentValues cv = new ContentValues();

		cv.put(KEY_CONTACT_LIST_GREETING, greeting);

		String number_where = KEY_CONTACT_LIST_NUMBER + " ==?";
		return db.update(TABLE_CONTACT_LIST, cv, number_where,
				new String[] { String.valueOf(number) });
	}

	/**
	 * Matches rows by their pending new_video_id, not by number. Every row waiting for videoId
	 * gets it moved into video_id, has new_video_id cleared to empty and has download_time set to
	 * now. A null or empty videoId returns 0 without a query.
	 */
	public long friendUpdateVideoId(String videoId) {

		Ln.d("friendUpdateVideo, videoId : " + videoId);

		if (videoId != null && videoId.isEmpty() == false) {
			ContentValues cv = new ContentValues();

			cv.put(KEY_CONTACT_LIST_VIDEO_ID, videoId);
			cv.put(KEY_CONTACT_LIST_NEW_VIDEO_ID, "");
			cv.put(KEY_CONTACT_LIST_DOWNLOAD_TIME, System.currentTimeMillis());

			String selectQuery = KEY_CONTACT_LIST_NEW_VIDEO_ID + " ==?";
			String[] selectArgs = new String[] { videoId };

			Cursor cursor = null;
			// The thumbnails are set before the update because the update clears new_video_id,
			// after which the same selection would match no rows.
			cursor = db.query(TABLE_CONTACT_LIST, null, selectQuery, selectArgs,
					null, null, KEY_CONTACT_LIST_NAME + "  COLLATE LOCALIZED ASC");
			int count = cursor.getCount();
			Ln.d("count : " + count);
			while (cursor.moveToNext()) {
				ContactInfo ci = new ContactInfo();
				fillContactInfo(cursor, ci);
				Util.setContactThumbnail(ci.getNationalNumber(),
						ci.getNewVideoId(), false);
			}

			if (cursor != null) {
				cursor.close();
			}

			// Returns how many rows were promoted, which can be more than 1 when several contacts
			// share the pending video.
			return db.update(TABLE_CONTACT_LIST, cv, selectQuery, selectArgs);
		}
		return 0;
	}

	public long friendUpdateDirty(String number, boolean dirty) {

		Ln.d("friendUpdateDirty, number : " + number + ", dirty : " + dirty);
		ContentValues cv = new ContentValues();

		// The boolean is stored as 1 or 0, which the merge reads back as a non-zero or zero check.
		cv.put(KEY_CONTACT_LIST_DIRTY, dirty ? 1 : 0);

		String number_where = KEY_CONTACT_LIST_NUMBER + " ==?";
		return db.update(TABLE_CONTACT_LIST, cv, number_where,
				new String[] { String.valueOf(number) });
	}

	public long friendDelete(String number) {
		Ln.d("friendDelete, number : " + number);
		String number_where = KEY_CONTACT_LIST_NUMBER + " ==?";
		// Deletes every row with this number and returns how many rows were removed.
		return db.delete(TABLE_CONTACT_LIST, number_where,
				new String[] { String.valueOf(number) });
	}

	/**
	 * The column order matches CREATE_VELL_TABLE, which is why getAllVells reads is_store at
	 * position 5 and is_video at position 6.
	 */
	private static final String[] VELL_COLS = { "_id", "title", "path",
			"thumb_path", "date", "is_store", "is_video", "is_myvell",
			"is_unknownvell", "video_id", "add_time", "reserved_01",
			"reserved_02" };

	public boolean addVell(ContentValues a_cv) {
		// insert returns the new row id or -1 on failure. Since autoincrement ids start at 1, a
		// positive id means success.
		return db.insert("myVell", null, a_cv) > 0;
	}

	public boolean updateVell(ContentValues a_cv) {
		Ln.d("updateVell in");
		// a_cv must contain _id. getAsLong gives null for a missing key, and unboxing it throws.
		// The _id stays in a_cv, so it is written back unchanged together with the other values.
		long id = a_cv.getAsLong("_id");
		return db.update("myVell", a_cv, "_id" + "=" + id, null) > 0;
	}

	public boolean deleteVell(long aId) {
		return db.delete("myVell", "_id" + "=" + aId, null) > 0;
	}

	public boolean deleteVell(String a_strTitle) {
		// Deletes every vell whose title matches, and returns true if at least one row went.
		return db.delete("myVell", "title" + "=?",
				new String[] { String.valueOf(a_strTitle) }) > 0;
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	/**
	 * Always marks the transaction successful before ending it, so every write since
	 * beginTransaction is committed and no rollback path exists here. Begin and end must run as a
	 * pair on the same thread.
	 */
	public void endTransaction() {
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Reads every myVell row in SQLite's natural order, since no ORDER BY is given. Each row is
	 * turned into ContentValues and then into a Vell. Any Throwable is logged, and the rows read
	 * up to that point are returned.
	 */
	public ArrayList<Vell> getAllVells() {
		Vell vell;
		Cursor c = null;

		ArrayList<Vell> vellList = new ArrayList<Vell>();
		try {
			c = db.query("myVell", VELL_COLS, null, null, null, null,
					null);
			int nNumRows = c.getCount();
			// moveToFirst is followed by exactly getCount steps of moveToNext, so each row is
			// visited once. An empty table skips the loop.
			c.moveToFirst();

			Ln.d("VellDBAdapter c.getcount : " + c.getCount());
			for (int i = 0; i < nNumRows; i++) {
				ContentValues args = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, args);

				// column 5 is is_store, column 6 is is_video
				Ln.d("VellDBAdapter isstore : "
						+ c.getInt(5));
				Ln.d("VellDBAdapter isvideo : "
						+ c.getInt(6));

				vell = new Vell();
				vell.setValueFromContentValues(args);
				vellList.add(vell);
				c.moveToNext();
			}
		} catch (Throwable t) {
			Ln.d("VellDBAdapter getAllVells error : " + t.getMessage());
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return vellList;
	}

	/**
	 * a_strKeyword is placed into the selection as a column name, while a_strKey is bound as the
	 * value. For example, getVells("title", t) runs title = ? with t. Results are ordered newest
	 * add_time first.
	 */
	public ArrayList<Vell> getVells(String a_strKeyword, String a_strKey) {
		Vell vell;
		Cursor c = null;
		ArrayList<Vell> vellList = new ArrayList<Vell>();

		String strSelection = a_strKeyword + " = ?";
		String[] strSelectionArgs = new String[] { a_strKey };

		try {
			c = db.query("myVell", VELL_COLS, strSelection,
					strSelectionArgs, null, null,
					"add_time" + "  COLLATE LOCALIZED DESC");
			c.moveToFirst();

			for (int i = 0; i < c.getCount(); i++) {
				ContentValues args = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, args);

				vell = new Vell();
				vell.setValueFromContentValues(args);
				vellList.add(vell);
				c.moveToNext();
			}
		} catch (Throwable t) {
			Ln.d("VellDBAdapter getAllVells error : " + t.getMessage());
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		return vellList;
	}

	/*
	 * API for open database
	 */
	public synchronized void open(Context context) throws SQLiteException {
		Ln.d("vell database open");

		if (isOpen == false) {
			dbHelper = new DBOpenHelper(context, DATABASE_NAME, null,
					DATABASE_VERSION);

			try {
				db = dbHelper.getWritableDatabase();
			} catch (SQLiteException ex) {
				db = dbHelper.getReadableDatabase();
				ex.printStackTrace();
				Util.getInstance().sendErrorReport(ex);
			}

			isOpen = true;
		}
	}

	/*
	 * API for close database
	 */
	public synchronized void close() {
		// Does nothing when not open. The db field still refers to the closed database afterwards,
		// so every method except open runs against a closed connection until open is called again.
		if (isOpen) {
			db.close();
			isOpen = false;
		}
	}
}
