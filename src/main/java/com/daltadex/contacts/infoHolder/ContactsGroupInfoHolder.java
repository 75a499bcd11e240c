/*
 * Holds a contact group's name and flag, and defines how the group table is reached through a
 * content provider: its URI, MIME types and column names. PROJECTION lists the columns to request
 * when querying CONTENT_URI, so a returned cursor has id, name and flag at indexes 0, 1 and 2.
 */
package com.daltadex.contacts.infoHolder;

import android.net.Uri;
import android.provider.BaseColumns;

public class ContactsGroupInfoHolder {
    
    private String name;
    private String flag;
    
    public static final String[] PROJECTION = new String[] {
        ContactsGroupColumns._ID,
        ContactsGroupColumns.NAME,
        ContactsGroupColumns.FLAG,
    };
    
    public static final class ContactsGroupColumns implements BaseColumns {
        
        /**
         * The private constructor keeps this holder of column constants from being instantiated.
         */
        private ContactsGroupColumns() {
        }
        
        public static final Uri CONTENT_URI =
            Uri.parse("content://com.android.archermind.dao.info.contentprovider/contactsGroup");
        
        /**
         * The dir type names a set of group rows and the item type below names a single row,
         * following the Android cursor MIME convention.
         */
        public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.google.contactsGroup";
        
        public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.google.contactsGroup";
        
        // Hides BaseColumns._ID: this table uses "id" as its key column
        public static final String _ID = "id";
        
        public static final String NAME = "name";
        
        public static final String FLAG = "flag";
    }
    
    public String getFlag() {
        return flag;
    }
    public void setFlag(String flag) {
        this.flag = flag;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
}
