/*
 * Stand-in for the device's contacts provider (authority ContactsContract.AUTHORITY), which
 * Robolectric does not have: written from what ContactUtil calls, on an in-memory SQLite database.
 * Each raw contact is its own contact. Tests register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 */
package stub.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * Raw contacts and their data rows. Answers RawContacts, Data, Contacts, Phone and Email URIs;
 * data rows carry contact_id and their contact's display_name, as on a device.
 */
public class ContactsProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT, display_name TEXT, has_phone_number INTEGER)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
		db.execSQL("CREATE VIEW view_data AS SELECT data.*, data.raw_contact_id AS contact_id, r.display_name AS display_name FROM data JOIN raw_contacts r ON r._id = data.raw_contact_id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPath();
		String mimetype = path.endsWith("/phones") ? Phone.CONTENT_ITEM_TYPE : path.endsWith("/emails") ? Email.CONTENT_ITEM_TYPE : null;
		if (mimetype != null) {
			selection = DatabaseUtils.concatenateWhere(selection, "mimetype = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { mimetype });
		}
		return db.query(path.startsWith("/data") ? "view_data" : "raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(table(uri), null, values);
		refreshContacts();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db.update(table(uri), values, selection, selectionArgs);
		refreshContacts();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.delete(table(uri), selection, selectionArgs);
		refreshContacts();
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI here, whereas the device's contacts provider gives a MIME type for
		// each URI it serves.
		return null;
	}

	/**
	 * Only the path prefix is read, so an id at the end of the URI narrows nothing here or in
	 * query, unlike the device provider, which acts on that one row.
	 */
	private static String table(Uri uri) {
		return uri.getPath().startsWith("/data") ? "data" : "raw_contacts";
	}

	/**
	 * A contact's display name is its name row, and it has a phone number when a phone row is
	 * not empty.
	 */
	private void refreshContacts() {
		db.execSQL("UPDATE raw_contacts SET display_name = (SELECT data1 FROM data WHERE raw_contact_id = raw_contacts._id AND mimetype = ?), "
				+ "has_phone_number = EXISTS (SELECT 1 FROM data WHERE raw_contact_id = raw_contacts._id AND mimetype = ? AND data1 <> '')",
				new Object[] { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE });
	}
}
