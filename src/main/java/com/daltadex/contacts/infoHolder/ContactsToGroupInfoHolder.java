/*
 * Represents one link between a contact and a group, carrying blacklist and hidden markers, plus
 * the URI, column names and projection for querying that link table from the same provider as
 * ContactsInfoHolder.
 */
package com.daltadex.contacts.infoHolder;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Plain bean with no logic; all four fields are strings and start out null.
 */
public class ContactsToGroupInfoHolder {

	private String groupId;
	
	private String contactId;

	private String blacklistType;

	private String hiddenType;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}
	
	public String getBlacklistType() {
		return blacklistType;
	}

	public void setBlacklistType(String blacklistType) {
		this.blacklistType = blacklistType;
	}

	public String getHiddenType() {
		return hiddenType;
	}

	public void setHiddenType(String hiddenType) {
		this.hiddenType = hiddenType;
	}

	public static final class ContactsToGroupColumns implements BaseColumns {

		/**
		 * Same provider authority as the contacts URI, on the contactsToGroup path.
		 */
		public static final Uri CONTENT_URI = Uri
				.parse("content://com.android.archermind.dao.info.contentprovider/contactsToGroup");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.contactsToGroup";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.contactsToGroup";

		/**
		 * Hides BaseColumns._ID, which is "_id"; this table's row id column is "id".
		 */
		public static final String _ID = "id";
		
		public static final String GROUP_ID = "group_id";

		public static final String CONTACT_ID = "contact_id";

		public static final String BLACKLIST_TYPE = "blacklist_type";

		public static final String HIDDEN_TYPE = "hidden_type";

		public static final String FLAG = "flag";

		private ContactsToGroupColumns() {}
	}

	/**
	 * Six columns in the order id, group, contact, blacklist, hidden, flag, so flag is at cursor
	 * position 5.
	 */
	public static final String[] PROJECTION = new String[] { ContactsToGroupColumns._ID,
		ContactsToGroupColumns.GROUP_ID, ContactsToGroupColumns.CONTACT_ID, ContactsToGroupColumns.BLACKLIST_TYPE, ContactsToGroupColumns.HIDDEN_TYPE,
			ContactsToGroupColumns.FLAG };
}
