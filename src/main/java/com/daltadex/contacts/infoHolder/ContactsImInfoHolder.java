/*
 * Describes one instant-message record for a contact (name, time, text, message type, photo and
 * auto-reply validity) and the content-provider contract for the contactsIm table. Rows are read
 * by querying CONTENT_URI with PROJECTION and then reading each value through its matching
 * *_COLUMN index, so the projection and the index list must stay in the same order.
 */
package com.daltadex.contacts.infoHolder;

import android.net.Uri;
import android.provider.BaseColumns;

public class ContactsImInfoHolder {
	
	public String time;
	public String name;
	public String msgStr;
	public int msgType;
	public String _ID;
	public String photoId;
	public int autoReplyInvalidTime;

	public	static final String[] PROJECTION = new String[] {
		ContactsImColumns.CONTACT_ID, 	//0
		ContactsImColumns.TIME,   			//1
		ContactsImColumns.NAME,   			//2
		ContactsImColumns.MESSAGE_STR,   		//3
		ContactsImColumns.MESSAGE_TYPE,		//4
		ContactsImColumns._ID,				//5
		ContactsImColumns.PHOTO_ID,			//6
		ContactsImColumns.AUTOREPLY_VALID_TIME,//7
		ContactsImColumns.NUMBER,				//8
	};
	
	// Column indexes into PROJECTION
	public static int CONTACT_ID_COLUMN = 0;
	/**
	 * Each index must equal its column's position in PROJECTION. For example, MESSAGE_TYPE is the
	 * fifth entry, so it sits at index 4, and adding or reordering columns means updating these
	 * values too.
	 */
	public static int TIME_COLUMN = 1;
	public static int NAME_COLUMN = 2;
	public static int MESSAGE_STR_COLUMN = 3;
	public static int MESSAGE_TYPE_COLUMN = 4;
	public static int _ID_COLUMN = 5;
	public static int PHOTO_ID_COLUMN = 6;
	public static int AUTO_REPLY_VALID_TIME_COLUMN = 7;
	public static int NUMBER_COLUMN = 8;
	
	public static final class ContactsImColumns implements BaseColumns{
		private ContactsImColumns() {
        }
		
		public static final Uri CONTENT_URI =
            Uri.parse("content://com.android.archermind.dao.info.contentprovider/contactsIm");
         
        public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.google.contactsIm";
        
        public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.google.contactsIm";
		
        /**
         * Unlike the group table, this key column keeps the standard BaseColumns name "_id", and
         * CONTACT_ID is a separate column.
         */
        public static final String _ID = "_id";
		public static final String CONTACT_ID = "contact_id";
		public static final String TIME = "time";
		public static final String NAME = "name";
		public static final String PHOTO_ID = "photoId";
		public static final String MESSAGE_STR = "message";
		public static final String MESSAGE_TYPE = "message_type";
		public static final String NUMBER = "number";//规范格式的号码
		public static final String AUTOREPLY_VALID_TIME = "valid_time";//自动回复的有效时间
		
	}
	
	
}
