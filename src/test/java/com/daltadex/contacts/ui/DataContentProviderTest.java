/*
 * Runs the app's content provider through the application's ContentResolver under Robolectric.
 * roundTrip is run once per table URI. It inserts two rows, reads one back through its item URI,
 * and changes and deletes one row by item URI and the other by table URI plus a selection. It then
 * expects the table to be empty. The second test fixes the column order of the hidden-records
 * projection and checks that an empty selection string deletes every row.
 */
package com.daltadex.contacts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.daltadex.contacts.infoHolder.ContactsGroupInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsHiddenInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsImInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.infoHolder.LastnameInfoHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataContentProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** Insert two rows, then read, change and delete one through the item URI, the other through the table URI. */
    private void roundTrip(Uri table, String key, String column) {
        ContentValues values = new ContentValues();
        values.put(column, "a");
        Uri first = resolver.insert(table, values);
        values.put(column, "b");
        Uri second = resolver.insert(table, values);
        // Stripping a trailing "/<digits>" from the returned URI must give back the table URI. For
        // example, ".../x/5" becomes ".../x". So insert answers with the table URI plus the new
        // row id.
        assertEquals(table, Uri.parse(first.toString().replaceAll("/\\d+$", "")));

        Cursor c = resolver.query(first, new String[] {key, column}, null, null, null);
        assertTrue(c.moveToFirst());
        // The key column read back must equal the id parsed from the item URI. This shows the item
        // URI selects on that table's own key column, which is "_id" for some tables and "id" for
        // others.
        assertEquals(ContentUris.parseId(first), c.getLong(0));
        assertEquals("a", c.getString(1));
        c.close();

        values.put(column, "c");
        assertEquals(1, resolver.update(first, values, null, null));
        values.put(column, "d");
        // The table URI with a bound selection must touch only the row still holding "b".
        assertEquals(1, resolver.update(table, values, column + " = ?", new String[] {"b"}));
        // Ordering by the column puts "c" (the row changed through its item URI) before "d" (the
        // row changed through the selection).
        c = resolver.query(table, new String[] {column}, null, null, column);
        assertTrue(c.moveToFirst());
        assertEquals("c", c.getString(0));
        assertTrue(c.moveToNext());
        assertEquals("d", c.getString(0));
        c.close();

        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(1, resolver.delete(table, column + " = 'd'", null));
        // A null projection with no selection must return nothing. This holds only if the table
        // had no rows before the round trip besides the two it added.
        c = resolver.query(table, null, null, null, null);
        assertFalse(c.moveToFirst());
        c.close();
    }

    @Test
    public void everyTableTakesInsertQueryUpdateAndDelete() {
        roundTrip(ContactsInfoHolder.ContactsColumns.CONTENT_URI, "_id", "name");
        roundTrip(ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI, "id", "name");
        roundTrip(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, "id", "group_id");
        roundTrip(ContactsHiddenInfoHolder.ContactsHiddenInfoColumns.CONTENT_URI, "id", "mobile_no");
        roundTrip(LastnameInfoHolder.CONTENT_URI, "_id", "lastname");
        roundTrip(ContactsImInfoHolder.ContactsImColumns.CONTENT_URI, "_id", "message");
    }

    @Test
    public void hiddenRecordsReadInProjectionOrderAndClearWithEmptySelection() {
        Uri uri = ContactsHiddenInfoHolder.ContactsHiddenInfoColumns.CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put("contact_id", "7");
        values.put("name", "张三");
        values.put("mobile_no", "13800000001");
        values.put("created_date", "2026/12/15 10:00:00");
        values.put("sms_content", "hi");
        values.put("phone_or_sms", "1");
        Uri row = resolver.insert(uri, values);
        // A second identical row makes the delete count show whether the empty selection removes
        // all rows or just one.
        resolver.insert(uri, values);

        // An empty sort-order string is passed. The checks below fix positions 0 and 2 through 5
        // of PROJECTION.
        Cursor c = resolver.query(row, ContactsHiddenInfoHolder.PROJECTION, null, null, "");
        assertTrue(c.moveToFirst());
        assertEquals(ContentUris.parseId(row), c.getInt(0));
        assertEquals("张三", c.getString(2));
        assertEquals("13800000001", c.getString(3));
        assertEquals("2026/12/15 10:00:00", c.getString(4));
        assertEquals("hi", c.getString(5));
        c.close();

        // An empty selection string deletes both rows, so the count is 2.
        assertEquals(2, resolver.delete(uri, "", null));
    }
}
