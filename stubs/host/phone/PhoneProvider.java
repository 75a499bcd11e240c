/*
 * Stand-in for the phone's own content providers, which the host (Robolectric) does not have:
 * the contacts provider (authority com.android.contacts: contacts, raw_contacts, data and its
 * phones, emails and postals views), the call log (call_log: calls) and the SIM's phone book
 * (icc: adn). One instance per authority, each with its own in-memory SQLite database.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.List;

public class PhoneProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, mimetype TEXT");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        db.execSQL(data.append(")").toString());
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT)");
        db.execSQL("CREATE TRIGGER raw_contacts_deleted AFTER DELETE ON raw_contacts"
                + " BEGIN DELETE FROM data WHERE raw_contact_id = old._id; END");
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contact_id AS contact_id FROM data");
        // Each contact here is exactly one raw contact with the same _id, and display_name is its
        // StructuredName data1. The platform's contacts provider instead aggregates raw contacts
        // into contacts with their own ids.
        db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, (SELECT data1 FROM data d"
                + " WHERE d.raw_contact_id = r._id AND d.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE
                + "') AS display_name FROM raw_contacts r");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT,"
                + " date INTEGER, duration INTEGER, type INTEGER, new INTEGER)");
        db.execSQL("CREATE TABLE adn (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT)");
        return true;
    }

    /** The table a path reads: the views for contacts and data, the tables otherwise. */
    private static String readTable(List<String> path) {
        String table = path.get(0);
        return "data".equals(table) ? "view_data" : table;
    }

    /** The table a path writes: the contacts view is written through raw_contacts. */
    private static String writeTable(List<String> path) {
        String table = path.get(0);
        return "contacts".equals(table) ? "raw_contacts" : table;
    }

    /** Narrows a selection to the row of an item URI and to the kind of a data view. */
    private static String where(Uri uri, String selection) {
        List<String> path = uri.getPathSegments();
        String last = path.get(path.size() - 1);
        String kind = null;
        if (path.size() > 1 && "data".equals(path.get(0))) {
            if ("phones".equals(path.get(1))) {
                kind = Phone.CONTENT_ITEM_TYPE;
            } else if ("emails".equals(path.get(1))) {
                kind = Email.CONTENT_ITEM_TYPE;
            } else if ("postals".equals(path.get(1))) {
                kind = StructuredPostal.CONTENT_ITEM_TYPE;
            }
        }
        String w = selection == null || selection.length() == 0 ? null : "(" + selection + ")";
        if (last.matches("\\d+")) {
            w = (w == null ? "" : w + " AND ") + "_id = " + last;
        }
        if (kind != null) {
            w = (w == null ? "" : w + " AND ") + "mimetype = '" + kind + "'";
        }
        return w;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(readTable(uri.getPathSegments()));
        return qb.query(db, projection, where(uri, selection), selectionArgs, null, null,
                sortOrder == null || sortOrder.length() == 0 ? null : sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(writeTable(uri.getPathSegments()), "_id", values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(writeTable(uri.getPathSegments()), values, where(uri, selection), selectionArgs);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows are removed at once, and the trigger drops their data. The platform's provider only
        // marks a raw contact deleted unless the caller is a sync adapter.
        return db.delete(writeTable(uri.getPathSegments()), where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike the platform's contacts provider, which returns MIME
        // types for its contact and data URIs.
        return null;
    }
}
