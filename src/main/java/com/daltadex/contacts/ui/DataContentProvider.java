/*
 * Exposes a private SQLite database of contacts, contact groups, contact-to-group links, hidden
 * contact records, last names and instant messages through Android's ContentProvider interface. A
 * static UriMatcher turns each incoming URI into an integer code, and insert, delete, update,
 * query and getType branch on that code to pick a table and, for single-row URIs, a row id taken
 * from the path. All database access goes through one lazily opening SQLiteOpenHelper created in
 * onCreate. The nested helper builds all six tables on first open and rebuilds them from scratch
 * whenever the schema version changes.
 */
package com.daltadex.contacts.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.daltadex.contacts.infoHolder.ContactsGroupInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsHiddenInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsImInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.infoHolder.LastnameInfoHolder;

public class DataContentProvider extends ContentProvider
{

	public static final String AUTHORITY="com.android.archermind.dao.info.contentprovider";
	/**
	 * Codes come in pairs: each odd value addresses a whole table and the even value after it
	 * addresses one row of that table by numeric id.
	 */
	private static final int CONTACTS=1;
	private static final int CONTACTS_ID=2;
	private static final int CONTACTS_GROUP=3;
	private static final int CONTACTS_GROUP_ID=4;
	private static final int CONTACTS_TO_GROUP=5;
	private static final int CONTACTS_TO_GROUP_ID=6;
	private static final int CONTACTS_HIDDEN_INFO=7;
	private static final int CONTACTS_HIDDEN_INFO_ID=8;
	private static final int LASTNAME = 9;
	private static final int LASTNAME_ID = 10;

	private static final int IM = 11;
	private static final int IM_ID = 12;
	
	/**
	 * File name of the SQLite database the helper opens or creates inside the app's private
	 * storage.
	 */
	private static final String DATABASE_NAME="infoskycontacts.db";
	private static final String CONTACTS_TABLE ="contacts";
	private static final String CONTACTS_GROUP_TABLE="contacts_group";
	private static final String CONTACTS_TO_GROUP_TABLE="contacts_to_group";
	private static final String CONTACTS_HIDDEN_INFO_TABLE="contacts_hidden_info";	
	private static final String LASTNAME_TABLE = "lastname";
	private static final String IM_TABLE = "InstantMessage";
	 
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops
	 * every table and its rows before recreating them.
	 */
	private static final int DATABASE_VERSION=1;
	private static final UriMatcher uriMatcher;

	static 
	{
		// NO_MATCH makes match() return -1 for any URI not registered below, so unknown paths fall
		// through to the exception branches in every method.
		uriMatcher=new UriMatcher(UriMatcher.NO_MATCH);


		uriMatcher.addURI(AUTHORITY,"contacts",CONTACTS);
		uriMatcher.addURI(AUTHORITY,"contacts/#",CONTACTS_ID);
		
		uriMatcher.addURI(AUTHORITY,"contactsGroup",CONTACTS_GROUP);
		uriMatcher.addURI(AUTHORITY,"contactsGroup/#",CONTACTS_GROUP_ID);
		
		uriMatcher.addURI(AUTHORITY,"contactsToGroup",CONTACTS_TO_GROUP);
		uriMatcher.addURI(AUTHORITY,"contactsToGroup/#",CONTACTS_TO_GROUP_ID);
		
		uriMatcher.addURI(AUTHORITY,"contactsHiddenInfo",CONTACTS_HIDDEN_INFO);
		uriMatcher.addURI(AUTHORITY,"contactsHiddenInfo/#",CONTACTS_HIDDEN_INFO_ID);
		
		uriMatcher.addURI(AUTHORITY, "lastname", LASTNAME);
		uriMatcher.addURI(AUTHORITY, "lastname/#", LASTNAME_ID);
		
		uriMatcher.addURI(AUTHORITY, "contactsIm", IM);
		uriMatcher.addURI(AUTHORITY, "contactsIm/#", IM_ID);		
	}



	/**
	 * Created once in onCreate and shared by all CRUD methods; it opens the database file only on
	 * the first getReadableDatabase or getWritableDatabase call.
	 */
	private DatabaseHelper openHelper;
	@Override
	public boolean onCreate() {		
		// Only constructs the helper; no disk access happens here, so any schema creation is
		// deferred to the first request.
		openHelper=new DatabaseHelper(this.getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		String mimeType=null;
		// Collection codes map to the vnd.android.cursor.dir prefix and single-row codes to
		// vnd.android.cursor.item, following the platform's MIME convention for content URIs.
		switch (uriMatcher.match(uri)) 
		{
		case CONTACTS:
			mimeType="vnd.android.cursor.dir/vnd.google.contacts";
			break;
		case CONTACTS_ID:
			mimeType="vnd.android.cursor.item/vnd.google.contacts";
			break;
		case CONTACTS_GROUP:
			mimeType="vnd.android.cursor.dir/vnd.google.contactsGroup";
			break;
		case CONTACTS_GROUP_ID:
			mimeType="vnd.android.cursor.item/vnd.google.contactsGroup";
			break;
		case CONTACTS_TO_GROUP:
			mimeType="vnd.android.cursor.dir/vnd.google.contactsToGroup";
			break;
		case CONTACTS_TO_GROUP_ID:
			mimeType="vnd.android.cursor.item/vnd.google.contactsToGroup";
			break;
		case CONTACTS_HIDDEN_INFO:
			mimeType="vnd.android.cursor.dir/vnd.google.contactsHiddenInfo";
			break;
		case CONTACTS_HIDDEN_INFO_ID:
			mimeType="vnd.android.cursor.item/vnd.google.contactsHiddenInfo";
			break;
		case LASTNAME:
			mimeType="vnd.android.cursor.dir/vnd.google.lastname";
			break;
		case LASTNAME_ID:
			mimeType="vnd.android.cursor.item/vnd.google.lastname";
			break;
			
		case IM:
			mimeType="vnd.android.cursor.dir/vnd.google.contactsIm";
			break;
		case IM_ID:
			mimeType="vnd.android.cursor.item/vnd.google.contactsIm";
			break;
		// Reached for any URI that match() returned -1 for.
		default: 
			throw new IllegalArgumentException("Unknown URI "+uri);
		}
		return mimeType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db=openHelper.getWritableDatabase();
		ContentValues initialValues=null;
		if(values!=null)
		{
			// Works on a copy so the caller's ContentValues object is not altered; a null argument
			// becomes an empty set of values.
			initialValues=new ContentValues(values);
		}
		else
			initialValues=new ContentValues();
		Uri rowUri=null;
		
		
		// Only collection URIs are accepted here; a single-row URI such as contacts/5 matches none
		// of these branches and ends in the IllegalArgumentException below.
		if(uriMatcher.match(uri)==CONTACTS)
		{
			// The second argument is SQLite's null-column hack: when initialValues is empty, the
			// row is inserted with this column set to NULL, because SQL cannot insert a row with
			// no columns.
			long rowId=db.insert(CONTACTS_TABLE, "name", initialValues);
			// SQLiteDatabase.insert returns -1 on failure, so a non-positive id skips the return
			// and falls through to the SQLException at the end of the method.
			if(rowId>0)
			{
				// Builds the new row's URI from the holder's content URI; a rowId of 7 gives that
				// URI with "/7" appended.
				rowUri=ContentUris.withAppendedId(ContactsInfoHolder.ContactsColumns.CONTENT_URI, rowId);
				return rowUri;
			}
		}
		else if(uriMatcher.match(uri)==CONTACTS_GROUP)
		{
			long rowId=db.insert(CONTACTS_GROUP_TABLE, "name", initialValues);
			if(rowId>0)
			{
				rowUri=ContentUris.withAppendedId(ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI, rowId);
				return rowUri;
			}
		}
		else if(uriMatcher.match(uri)==CONTACTS_TO_GROUP)
		{
			// The link table has no name column, so group_id serves as the null-column hack
			// instead.
			long rowId=db.insert(CONTACTS_TO_GROUP_TABLE, "group_id", initialValues);
			if(rowId>0)
			{
				rowUri=ContentUris.withAppendedId(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, rowId);
				return rowUri;
			}
		}
		else if(uriMatcher.match(uri)==CONTACTS_HIDDEN_INFO)
		{
			long rowId=db.insert(CONTACTS_HIDDEN_INFO_TABLE, "contact_id", initialValues);
			if(rowId>0)
			{
				rowUri=ContentUris.withAppendedId(ContactsHiddenInfoHolder.ContactsHiddenInfoColumns.CONTENT_URI, rowId);
				return rowUri;
			}
		}
		else if(uriMatcher.match(uri)==LASTNAME)
		{
			long rowId=db.insert(LASTNAME_TABLE, "lastname", initialValues);
			if(rowId>0)
			{
				rowUri=ContentUris.withAppendedId(LastnameInfoHolder.CONTENT_URI, rowId);
				return rowUri;
			}
		}
		
		else if(uriMatcher.match(uri)==IM)
		{
			long rowId=db.insert(IM_TABLE, "_id", initialValues);
			if(rowId>0)
			{
				rowUri=ContentUris.withAppendedId(ContactsImInfoHolder.ContactsImColumns.CONTENT_URI, rowId);
				return rowUri;
			}
		} 
		
		else 
		{
			// Unknown URIs fail with IllegalArgumentException before any insert is tried, which
			// lets callers tell a bad URI apart from a failed insert.
			throw new IllegalArgumentException("Unknown URI: "+uri);
		}
		// Reached only when a matched branch's insert returned a non-positive row id.
		throw new SQLException("Failed to insert row into "+uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		int count;
		
		if(uriMatcher.match(uri)==CONTACTS)
		{
			// For collection URIs the caller's selection is passed straight to SQLite; a null
			// selection deletes every row and returns the number removed.
			count=db.delete(CONTACTS_TABLE, selection, selectionArgs);
		}
		else if(uriMatcher.match(uri)==CONTACTS_ID)
		{
			String id =uri.getPathSegments().get(1);
			// On single-row URIs the row is chosen only by id; the caller's selection and
			// selectionArgs are not used.
			count=db.delete(CONTACTS_TABLE, "_id = "+id, null);
		}
		else if(uriMatcher.match(uri)==CONTACTS_GROUP)
		{
			count=db.delete(CONTACTS_GROUP_TABLE, selection, selectionArgs);
		}
		else if(uriMatcher.match(uri)==CONTACTS_GROUP_ID)
		{
			String id =uri.getPathSegments().get(1);
			// The group, link and hidden-info tables declare their key as "id" rather than "_id",
			// so their single-row branches must filter on that column name.
			count=db.delete(CONTACTS_GROUP_TABLE, "id = "+id, null);
		}
		else if(uriMatcher.match(uri)==CONTACTS_TO_GROUP)
		{
			count=db.delete(CONTACTS_TO_GROUP_TABLE, selection, selectionArgs);
		}
		else if(uriMatcher.match(uri)==CONTACTS_TO_GROUP_ID)
		{
			String id =uri.getPathSegments().get(1);
			count=db.delete(CONTACTS_TO_GROUP_TABLE, "id = "+id, null);
		}
		else if(uriMatcher.match(uri)==CONTACTS_HIDDEN_INFO)
		{
			count=db.delete(CONTACTS_HIDDEN_INFO_TABLE, selection, selectionArgs);
		}
		else if(uriMatcher.match(uri)==CONTACTS_HIDDEN_INFO_ID)
		{
			String id =uri.getPathSegments().get(1);
			count=db.delete(CONTACTS_HIDDEN_INFO_TABLE, "id = "+id, null);
		}
		else if(uriMatcher.match(uri)==LASTNAME)
		{
			count=db.delete(LASTNAME_TABLE, selection, selectionArgs);
		}
		else if(uriMatcher.match(uri)==LASTNAME_ID)
		{
			String id =uri.getPathSegments().get(1);
			count=db.delete(LASTNAME_TABLE, "_id = "+id, null);
		}
		else if(uriMatcher.match(uri)==IM)
		{
			count=db.delete(IM_TABLE, selection, selectionArgs);
		}
		else if(uriMatcher.match(uri)==IM_ID)
		{
			String id =uri.getPathSegments().get(1);
			count=db.delete(IM_TABLE, "_id = "+id, null);
		} 
		
		else 
		{
			throw new IllegalArgumentException("Failed to delete unknown URI "+uri);
		}
		
		// Number of rows the chosen branch deleted, 0 when nothing matched.
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db=openHelper.getWritableDatabase();
		int count;
		if(uriMatcher.match(uri)==CONTACTS)
		{
			// Only the columns present in values are changed; the count returned is the number of
			// rows SQLite reports as updated.
			count=db.update(CONTACTS_TABLE, values, selection, selectionArgs);	
		}
		else if(uriMatcher.match(uri)==CONTACTS_ID)
		{
			String id=uri.getPathSegments().get(1);
			// As in delete, the row is picked by the id from the path and any caller selection is
			// dropped, so updating contacts/42 touches at most one row.
			count=db.update(CONTACTS_TABLE, values, "_id = " + id, null);
		}
		else if(uriMatcher.match(uri)==CONTACTS_GROUP)
		{
			count=db.update(CONTACTS_GROUP_TABLE, values, selection, selectionArgs);	
		}
		else if(uriMatcher.match(uri)==CONTACTS_GROUP_ID)
		{
			String id=uri.getPathSegments().get(1);
			count=db.update(CONTACTS_GROUP_TABLE, values, "id = " + id, null);
		}
		else if(uriMatcher.match(uri)==CONTACTS_TO_GROUP)
		{
			count=db.update(CONTACTS_TO_GROUP_TABLE, values, selection, selectionArgs);	
		}
		else if(uriMatcher.match(uri)==CONTACTS_TO_GROUP_ID)
		{
			String id=uri.getPathSegments().get(1);
			count=db.update(CONTACTS_TO_GROUP_TABLE, values, "id = " + id, null);
		}
		else if(uriMatcher.match(uri)==CONTACTS_HIDDEN_INFO)
		{
			count=db.update(CONTACTS_HIDDEN_INFO_TABLE, values, selection, selectionArgs);	
		}
		else if(uriMatcher.match(uri)==CONTACTS_HIDDEN_INFO_ID)
		{
			String id=uri.getPathSegments().get(1);
			count=db.update(CONTACTS_HIDDEN_INFO_TABLE, values, "id = " + id, null);
		}
		else if(uriMatcher.match(uri)==LASTNAME)
		{
			count=db.update(LASTNAME_TABLE, values, selection, selectionArgs);	
		}
		else if(uriMatcher.match(uri)==LASTNAME_ID)
		{
			String id=uri.getPathSegments().get(1);
			count=db.update(LASTNAME_TABLE, values, "_id = " + id, null);
		}
		
		else if(uriMatcher.match(uri)==IM)
		{
			count=db.update(IM_TABLE, values, selection, selectionArgs);	
		}
		else if(uriMatcher.match(uri)==IM_ID)
		{
			String id=uri.getPathSegments().get(1);
			count=db.update(IM_TABLE, values, "_id = " + id, null);
		} 
		
		else 
		{
			throw new IllegalArgumentException("Failed to update Unknown URI "+uri);
		}
		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Reads need only a readable handle; on first use this call also creates the schema
		// through DatabaseHelper.onCreate.
		SQLiteDatabase db=openHelper.getReadableDatabase();
		SQLiteQueryBuilder qb=new SQLiteQueryBuilder();
		
		switch (uriMatcher.match(uri)) {
		case CONTACTS:
		qb.setTables(CONTACTS_TABLE);
		break;
		case CONTACTS_ID:
			qb.setTables(CONTACTS_TABLE);
			// appendWhere puts this id condition into the builder's WHERE clause, and
			// SQLiteQueryBuilder ANDs it with the caller's selection, so contacts/42 plus
			// selection "starred = 1" returns row 42 only if it is starred.
			qb.appendWhere("_id = "+uri.getPathSegments().get(1));
			break;
		case CONTACTS_GROUP:
			qb.setTables(CONTACTS_GROUP_TABLE);
			break;
		case CONTACTS_GROUP_ID:
			qb.setTables(CONTACTS_GROUP_TABLE);
			// Filters on "id" because this table's primary key column is named id.
			qb.appendWhere("id = "+uri.getPathSegments().get(1));
			break;
		case CONTACTS_TO_GROUP:
			qb.setTables(CONTACTS_TO_GROUP_TABLE);
			break;
		case CONTACTS_TO_GROUP_ID:
			qb.setTables(CONTACTS_TO_GROUP_TABLE);
			qb.appendWhere("id = "+uri.getPathSegments().get(1));
			break;
		case CONTACTS_HIDDEN_INFO:
			qb.setTables(CONTACTS_HIDDEN_INFO_TABLE);
			break;
		case CONTACTS_HIDDEN_INFO_ID:
			qb.setTables(CONTACTS_HIDDEN_INFO_TABLE);
			qb.appendWhere("id = "+uri.getPathSegments().get(1));
			break;
			
		case LASTNAME:
			qb.setTables(LASTNAME_TABLE);
			break;
		case LASTNAME_ID:
			qb.setTables(LASTNAME_TABLE);
			qb.appendWhere("_id = "+uri.getPathSegments().get(1));
			break;
			
		case IM:
			qb.setTables(IM_TABLE);
			break;
		case IM_ID:
			qb.setTables(IM_TABLE);
			qb.appendWhere("_id = "+uri.getPathSegments().get(1));
			break;	
			
		default:
			throw new IllegalArgumentException("UNKNOWN URI "+uri);
		}
		
        // No GROUP BY or HAVING is applied; projection, selection and sortOrder come from the
        // caller unchanged.
        return qb.query(db, projection, selection, 
        		selectionArgs, null, null, sortOrder);
	}
	
	
	 /**
	  * Owns creation and version changes of the database file; static, so it holds no reference to
	  * the provider instance.
	  */
	 private static class DatabaseHelper extends SQLiteOpenHelper
	    {        	
			DatabaseHelper(Context context)
	        {
	            // The null argument selects SQLite's default cursor factory; the name and version
	            // decide which file is opened and whether onCreate or onUpgrade runs.
	            super(context, DATABASE_NAME, null, DATABASE_VERSION);
	        }
			
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				
				// Every contact attribute lives in this one wide table; counters and timestamps
				// are declared long, everything else text, and _id is the key that contacts/# URIs
				// address.
				String tableContacts = "CREATE TABLE " + CONTACTS_TABLE + " (_id"
											+ " integer primary key autoincrement,isPersonalCard text,"
											+ "namepy text,name text,"
											+ "nickname text,mobileNumber text,"
											+ "num_home text,num_work text,"
											+ "num_fax_work text,num_fax_home text,"
											+ "num_car text,num_other text,"
											+ "email text,email_work text,"
											+ "email_home text,email_custom text,"
											+ "email_other text,im_qq text,"
											+ "im_msn text,im_gtalk text,"
											+ "im_skype text,im_yahoo text,"
											
											+ "photoId text,birthday text,"
											+ "important_day text,"
											
											+ "company text,"
											+ "title_work text,"
											+ "company1 text,title1_work text,"
											+ "company2 text,title2_work text,"
											
											+ "addr_work_province text,"
											+ "addr_work_city text,"
											+ "addr_work_district text,"
											+ "addr_work_street text,"
											+ "addr_work_community text,"
											+ "addr_work_num text,"
											
											+ "addr_home_province text,"
											+ "addr_home_city text,"
											+ "addr_home_district text,"
											+ "addr_home_street text,"
											+ "addr_home_community text,"
											+ "addr_home_num text,"
											
											+ "addr_other_province text,"
											+ "addr_other_city text,"
											+ "addr_other_district text,"
											+ "addr_other_street text,"
											+ "addr_other_community text,"
											+ "addr_other_num text,"
											+ "ringtone text,note text,"
											+ "times_contacted long,last_time_contacted long,"
											+ "starred long,status text,"
											+ "createdDate long,"
											+ "modifiedDate long,"
											+ "firstInfo text,"
											+ "secondInfo text,"
											+ "thirdInfo text,"
											+ "origianl_id text,"
											+ "flag text,"
											+ "first_char_flay text,"
										
											+ "mobile2 text)";
				

				
				// Groups are keyed by "id"; their rows are tied to contacts only through the link
				// table below.
				String tableContactsGroup = "CREATE TABLE "+ CONTACTS_GROUP_TABLE +" ("
											+ "id integer primary key autoincrement,"
											+ "name text,"
											+ "flag text)";
												
											
						
				// Each row links one group_id to one contact_id; both are stored as text, so
				// comparisons against them are text comparisons.
				String tableContactsToGroup ="CREATE TABLE "+CONTACTS_TO_GROUP_TABLE+" ("
											+ "id integer primary key autoincrement,"
											+ "group_id text,"
											+ "contact_id text,"
											+ "blacklist_type text,"
											+ "hidden_type text,"
											+ "flag text)";
												
				
				String tableContactsHiddenInfo ="CREATE TABLE "+CONTACTS_HIDDEN_INFO_TABLE+" ("
												+ "id integer primary key autoincrement,"
												+ "contact_id text,"
												+ "name text,"
												+ "mobile_no text,"
												+ "created_date text,"
												+ "sms_content text,"
												+ "phone_or_sms text)";
												
				// The _id key here is what lastname/# URIs resolve against in delete, update and
				// query.
				String lastName = "CREATE TABLE " + LASTNAME_TABLE + " ("
											+ "_id integer primary key autoincrement,"
											+ "lastname text,lastnamecount long,"
											+ "lastname_py text,first_char_flag text)";
				
				
				// Keyed by _id, matching the contactsIm/# branches that filter on "_id".
				String instantMessage = "CREATE TABLE " + IM_TABLE + " ("
										+ "_id integer primary key autoincrement,"
										+ "contact_id text," 
										+ "name text,"
										+ "photoId text,"
										+ "message text,"
										+ "message_type text,"
										+ "time long,"
										+ "valid_time long,"
										+ "number text)";
				
					// Runs once, when the database file is first created; none of the tables
					// references another, so the statement order has no effect.
					db.execSQL(tableContacts);
					db.execSQL(tableContactsGroup);
					db.execSQL(tableContactsToGroup);
					db.execSQL(tableContactsHiddenInfo);
					db.execSQL(lastName);
					db.execSQL(instantMessage);					
			}
			
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{				
				// IF EXISTS keeps the drops from failing when a table is absent, and every stored
				// row is discarded regardless of the version numbers passed in.
				db.execSQL("DROP TABLE IF EXISTS "+CONTACTS_TABLE);			
				db.execSQL("DROP TABLE IF EXISTS "+CONTACTS_GROUP_TABLE);
				db.execSQL("DROP TABLE IF EXISTS "+CONTACTS_TO_GROUP_TABLE);
				db.execSQL("DROP TABLE IF EXISTS "+CONTACTS_HIDDEN_INFO_TABLE);
				db.execSQL("DROP TABLE IF EXISTS "+LASTNAME_TABLE);
				db.execSQL("DROP TABLE IF EXISTS "+IM_TABLE);
				// Recreates all six tables empty with the current schema, leaving the file in the
				// same state as a fresh install.
				onCreate(db);
			}
		}
}
