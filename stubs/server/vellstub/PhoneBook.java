/*
 * Answers contacts queries from two in-memory SQLite tables, raw contacts and their data rows, by
 * turning each known uri path into a subquery that the projection and selection then wrap.
 */
package vellstub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's contacts provider (com.android.contacts): raw contacts and their data rows (name, phone,
 * e-mail, photo) in an in-memory SQLite database; a contact's id is its raw contact's id.
 */
public class PhoneBook extends ContentProvider {
	private static final String PHONES = "SELECT d.raw_contact_id AS contact_id, d.raw_contact_id AS raw_contact_id, d._id AS _id, "
			+ "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
			+ "') AS display_name, d.data1 AS data1, d.data2 AS data2, d.mimetype AS mimetype FROM data d WHERE d.mimetype = ";
	private SQLiteDatabase db;

	public static PhoneBook install() {
		return Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY).get();
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data15 BLOB)");
		return true;
	}

	/** Adds a contact with a name, a mobile number and (if not null) an e-mail address; returns its id. */
	public long add(String name, String number, String email) {
		long id = db.insert("raw_contacts", "account_type", new ContentValues());
		data(id, StructuredName.CONTENT_ITEM_TYPE, name);
		data(id, Phone.CONTENT_ITEM_TYPE, number);
		if (email != null) {
			data(id, Email.CONTENT_ITEM_TYPE, email);
		}
		return id;
	}

	private void data(long rawId, String mimetype, String value) {
		ContentValues cv = new ContentValues();
		cv.put("raw_contact_id", rawId);
		cv.put("mimetype", mimetype);
		cv.put("data1", value);
		db.insert("data", null, cv);
	}

	/** The photo stored for a contact, or null. */
	public byte[] photo(long contactId) {
		try (Cursor c = db.rawQuery("SELECT data15 FROM data WHERE raw_contact_id = ? AND data15 IS NOT NULL", new String[] { String.valueOf(contactId) })) {
			return c.moveToFirst() ? c.getBlob(0) : null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String path = uri.getPath();
		String from;
		if (path.startsWith("/phone_lookup/")) {
			MatrixCursor found = new MatrixCursor(projection);
			try (Cursor c = db.rawQuery(PHONES + "'" + Phone.CONTENT_ITEM_TYPE + "'", null)) {
				while (c.moveToNext()) {
					if (PhoneNumberUtils.compare(c.getString(c.getColumnIndex("data1")), uri.getLastPathSegment())) {
						Object[] row = new Object[projection.length];
						for (int i = 0; i < projection.length; i++) {
							row[i] = c.getString(c.getColumnIndex(projection[i].equals("_id") ? "contact_id" : projection[i]));
						}
						found.addRow(row);
					}
				}
			}
			return found;
		} else if (path.equals("/data/phones")) {
			from = PHONES + "'" + Phone.CONTENT_ITEM_TYPE + "'";
		} else if (path.equals("/data/emails")) {
			from = PHONES + "'" + Email.CONTENT_ITEM_TYPE + "'";
		} else if (path.equals("/raw_contacts")) {
			from = "SELECT _id, _id AS contact_id, account_type, account_name FROM raw_contacts";
		} else if (path.matches("/contacts/\\d+/photo")) {
			from = "SELECT data15 FROM data WHERE data15 IS NOT NULL AND raw_contact_id = " + uri.getPathSegments().get(1);
		} else {
			throw new IllegalArgumentException("phone book: unknown uri " + uri);
		}
		String columns = projection == null ? "*" : String.join(", ", projection);
		return db.rawQuery("SELECT " + columns + " FROM (" + from + ")" + (selection == null ? "" : " WHERE " + selection.replace("==", "=")), args);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPath().equals("/raw_contacts") ? "raw_contacts" : "data";
		return Uri.withAppendedPath(uri, String.valueOf(db.insert(table, null, values)));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Unlike the Android contacts provider, which routes by uri, update and delete here ignore
		// the uri and always act on the data table.
		return db.update("data", values, selection, args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("data", selection, args);
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every uri, where the Android contacts provider answers a MIME type.
		return null;
	}
}
