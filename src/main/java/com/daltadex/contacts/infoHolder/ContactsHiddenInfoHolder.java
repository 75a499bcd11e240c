/*
 * Column names, content URI and a full-column projection for a provider table of hidden calls and
 * SMS, so that queries can read each row by fixed cursor index.
 */
package com.daltadex.contacts.infoHolder;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * A hidden call or SMS of a private contact. Cursor indexes follow this order: id 0, contact_id 1,
 * name 2, mobile_no 3, created_date 4, sms_content 5, phone_or_sms 6.
 */
public class ContactsHiddenInfoHolder {

    /**
     * Order matters here: cursors built from this projection are read by position, so inserting or
     * reordering an entry shifts every index after it.
     */
    public static final String[] PROJECTION = new String[] {
        ContactsHiddenInfoColumns._ID,
        ContactsHiddenInfoColumns.CONTACT_ID,
        ContactsHiddenInfoColumns.NAME,
        ContactsHiddenInfoColumns.MOBILE_NO,
        ContactsHiddenInfoColumns.CREATED_DATE,
        ContactsHiddenInfoColumns.SMS_CONTENT,
        ContactsHiddenInfoColumns.PHONE_OR_SMS,
    };

    public static final class ContactsHiddenInfoColumns implements BaseColumns {

        private ContactsHiddenInfoColumns() {
        }

        /**
         * Every query on this table goes through the provider that owns this authority, and the
         * last path segment picks the hidden-info table.
         */
        public static final Uri CONTENT_URI =
            Uri.parse("content://com.android.archermind.dao.info.contentprovider/contactsHiddenInfo");

        // Hides BaseColumns._ID: this table uses "id" as its key column
        public static final String _ID = "id";

        public static final String CONTACT_ID = "contact_id";

        public static final String NAME = "name";

        public static final String MOBILE_NO = "mobile_no";

        public static final String CREATED_DATE = "created_date";

        public static final String SMS_CONTENT = "sms_content";

        public static final String PHONE_OR_SMS = "phone_or_sms";//"0" 电话, "1" 短信
    }
}
