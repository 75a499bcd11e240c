/*
 * Android service whose onCreate starts a background thread that loads contact data for the
 * ContactsApp application object. When the app's initial-data status is 0, the thread first
 * rebuilds the app's own contacts provider from the system contacts provider. It clears the local
 * table, creates the default groups, inserts a personal-card row and one row per system contact,
 * then links each local row to group 1. In every case it then builds the app's in-memory contact
 * list and SIM contact list. Progress goes to setInitialDataProgressInfo with phase codes 1, 3 and
 * finally 4, and the service stops itself when done.
 */
package com.daltadex.contacts.ui;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

import com.daltadex.contacts.infoHolder.ContactsGroupInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.util.ContactInfo;
import com.daltadex.contacts.util.ISSim;
import com.daltadex.contacts.util.ISToPinYin;

import java.util.ArrayList;

/*
 * 该类的功能： 1, 初始化官方数据库中的联系人信息到新的通讯录本地数据库中 2, 初始化ContactsApp中的联系人信息列表 3,
 * 初始化ContactsApp中的Sim卡联系人信息列表 mInitialDataStatus为0时说明是第一次导入，需要完成：
 * InitialContactsLocalDb(),InitialContactsList(),
 * InitialSimCardContacts()，然后将其设置为1； 否则只需要完成：
 * InitialContactsList(),InitialSimCardContacts();
 */
public class InitialDataService extends Service implements IInitialDataService {
	public static final String INIT_DATA_NOTIFY = "init_data_notify";
	private ContactsApp mApp;
	private int mCount;
	private int mIndex;
	private int mState;
	Handler mHandler;
	private ServiceBinder serviceBinder = new ServiceBinder();
	
	@Override
	public IBinder onBind(Intent intent) {
		return serviceBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be assigned before the thread starts, because every step run by ProcessThread reads
		// or writes mApp.
		mApp = (ContactsApp) getApplicationContext();
		// The provider queries and inserts run on this thread rather than in onCreate, which
		// Android calls on the main thread.
		new ProcessThread().start();
	}

	@Override
	public int getState() {
		return mState;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public int getIndex() {
		return mIndex;
	}

	/**
	 * 初始化Sim卡中联系人列表
	 */
	private int InitialSimCardContacts() {
		// Any status above 0 means the SIM list was already built, so the method returns 0 without
		// touching the existing list.
		if (mApp.getmInitialSimDataStatus() > 0)
			return 0;

		try {
			ContactInfo tempContact;
			// The new list is assigned before reading, so if an exception occurs partway through,
			// the app keeps whatever contacts were read up to that point.
			mApp.mSimContactList = new ArrayList<ContactInfo>();
			Cursor mCursor = ISSim.getContactSimCursor(this);// 先获取所有sim卡中联系人游标
			if (mCursor.moveToFirst()) {
				do {
					// 建立游标，并初始化一个mCont
					tempContact = new ContactInfo();
					ISSim.contactItemReadFromSim(tempContact, mCursor); // 从sim卡中取得一个联系人信息
					mApp.mSimContactList.add(tempContact);
				} while (mCursor.moveToNext());
			}
			mCursor.close();
			mApp.setmInitialSimDataStatus(1);
			return 1;
		} catch (Exception e) {
			// The status is set to 1 even on failure, so a failed SIM read is not retried on later
			// passes.
			mApp.setmInitialSimDataStatus(1);
			return 0;
		}

	}

	/**
	 * Adds email, IM, address, organization, note and nickname columns for one system contact into
	 * the caller's values; it inserts nothing itself. On an exception it returns 0, but keys
	 * already put stay in values and the caller still inserts them.
	 */
	private int InitialOtherInfoInDbItem(ContentValues values, String contactIdStr) {
		String[] contactIdArgs = new String[1];
		contactIdArgs[0] = contactIdStr;
		ContentResolver cr = getContentResolver();
		try {
			// 导入email数据
			Cursor temCur;
			temCur = cr.query(Email.CONTENT_URI, null, Email.CONTACT_ID + "=" + contactIdStr, null, null);// 通过contactid检索
			if (temCur != null) {
				int iNumCount = temCur.getCount();
				if (iNumCount > 0) {
					if (temCur.moveToFirst()) {
						do {
							int temIndex = temCur.getColumnIndex(Email.DATA);
							String temStr = temCur.getString(temCur.getColumnIndex(Email.TYPE));
							if (temStr != null) {
								int temType = Integer.parseInt(temStr);
								// There is one key per email type, and ContentValues.put replaces
								// existing keys, so with two home emails only the last row read is
								// kept. Types not listed are dropped.
								switch (temType) {
								case Email.TYPE_CUSTOM: // 用户自定义的
									values.put("email_custom", temCur.getString(temIndex));
									break;
								case Email.TYPE_HOME:
									values.put("email_home", temCur.getString(temIndex));
									break;
								case Email.TYPE_WORK:
									values.put("email_work", temCur.getString(temIndex));
									break;
								case Email.TYPE_OTHER:
									values.put("email_other", temCur.getString(temIndex));
									break;
								case Email.TYPE_MOBILE:
									values.put("email", temCur.getString(temIndex));
									break;

								}
							}
						} while (temCur.moveToNext());
					}
				}
				temCur.close();
			}
			// 导入IM数据
			String[] imProjection = { Data._ID, CommonDataKinds.Im.PROTOCOL, Data.DATA1 };
			// IM rows come from the generic Data table, filtered by contact id and the IM MIME
			// type. Each protocol value selects one key and other protocols are ignored.
			temCur = cr.query(Data.CONTENT_URI, imProjection, Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='"
					+ CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'", contactIdArgs, null);
			if (temCur != null) {
				int iNumCount = temCur.getCount();
				if (iNumCount > 0) {
					if (temCur.moveToFirst()) {
						do {
							String temStr = temCur.getString(temCur.getColumnIndex(CommonDataKinds.Im.PROTOCOL));
							if (temStr != null) {
								int temType = Integer.parseInt(temStr);
								switch (temType) {
								case CommonDataKinds.Im.PROTOCOL_MSN:
									values
											.put("im_msn", temCur.getString(temCur
													.getColumnIndex(Data.DATA1)));
									break;
								case CommonDataKinds.Im.PROTOCOL_YAHOO:
									values.put("im_yahoo", temCur.getString(temCur
											.getColumnIndex(Data.DATA1)));
									break;
								case CommonDataKinds.Im.PROTOCOL_SKYPE:
									values.put("im_skype", temCur.getString(temCur
											.getColumnIndex(Data.DATA1)));
									break;
								case CommonDataKinds.Im.PROTOCOL_QQ:
									values.put("im_qq", temCur.getString(temCur
											.getColumnIndex(Data.DATA1)));
									break;
								case CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK:
									values.put("im_gtalk", temCur.getString(temCur
											.getColumnIndex(Data.DATA1)));
									break;

								}
							}

						} while (temCur.moveToNext());
					}
				}

				temCur.close();
			}

			// 导入地址
			temCur = cr.query(CommonDataKinds.StructuredPostal.CONTENT_URI, null,
					CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + contactIdStr, null, null);
			if (temCur != null && temCur.getCount() > 0) {
				if (temCur.moveToFirst()) {
					do {
						String temStr = temCur.getString(temCur.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE));
						if (temStr != null) {
							int temType = Integer.parseInt(temStr);
							// Only home and work addresses are copied. Other types are ignored.
							switch (temType) {
							// Home and work fill the same five keys with the same source columns,
							// so REGION is written to both the province key and the district key.
							case CommonDataKinds.StructuredPostal.TYPE_HOME: // 住宅的属性
								values.put("addr_home_province", temCur
										.getString(temCur
												.getColumnIndex(CommonDataKinds.StructuredPostal.REGION)));
								values
										.put("addr_home_city", temCur
												.getString(temCur
														.getColumnIndex(CommonDataKinds.StructuredPostal.CITY)));
								values.put("addr_home_district", temCur
										.getString(temCur
												.getColumnIndex(CommonDataKinds.StructuredPostal.REGION)));
								values.put("addr_home_community", temCur
										.getString(temCur
												.getColumnIndex(CommonDataKinds.StructuredPostal.STREET)));
								values.put("addr_home_num", temCur
										.getString(temCur
												.getColumnIndex(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)));
								break;
							case CommonDataKinds.StructuredPostal.TYPE_WORK:
								values.put("addr_work_province", temCur.getString(temCur
										.getColumnIndex(CommonDataKinds.StructuredPostal.REGION)));
								values.put("addr_work_city", temCur.getString(temCur
										.getColumnIndex(CommonDataKinds.StructuredPostal.CITY)));
								values.put("addr_work_district", temCur.getString(temCur
										.getColumnIndex(CommonDataKinds.StructuredPostal.REGION)));
								values.put("addr_work_community", temCur.getString(temCur
										.getColumnIndex(CommonDataKinds.StructuredPostal.STREET)));
								values.put("addr_work_num", temCur.getString(temCur
										.getColumnIndex(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)));
								break;

							}
						}
					} while (temCur.moveToNext());
				}
				temCur.close();
			}

			// 导入组织数据
			String[] organizationProjection = { Data._ID, CommonDataKinds.Organization.COMPANY,
					CommonDataKinds.Organization.TITLE };
			temCur = cr.query(Data.CONTENT_URI, organizationProjection, Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='"
					+ CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'", contactIdArgs, null);
			if (temCur != null && temCur.getCount() > 0) {
				if (temCur.moveToFirst()) {
					// temType counts organization rows rather than reading a type. For example,
					// with four rows, rows 0–2 go to company/title_work, company1/title1_work and
					// company2/title2_work, and the fourth row is read but not stored.
					int temType = 0;
					do {
						switch (temType) {
						case 0:
							values.put("company", temCur.getString(temCur
									.getColumnIndex(CommonDataKinds.Organization.COMPANY)));
							values.put("title_work", temCur.getString(temCur
									.getColumnIndex(CommonDataKinds.Organization.TITLE)));
							break;
						case 1:
							values.put("company1", temCur.getString(temCur
									.getColumnIndex(CommonDataKinds.Organization.COMPANY)));
							values.put("title1_work", temCur.getString(temCur
									.getColumnIndex(CommonDataKinds.Organization.TITLE)));
							break;
						case 2:
							values.put("company2", temCur.getString(temCur
									.getColumnIndex(CommonDataKinds.Organization.COMPANY)));
							values.put("title2_work", temCur.getString(temCur
									.getColumnIndex(CommonDataKinds.Organization.TITLE)));
							break;
						}
						temType++;
					} while (temCur.moveToNext());
				}
				temCur.close();
			}

			// 导入其他备注
			String[] noteProjection = { Data._ID, CommonDataKinds.Note.NOTE };
			String temStr1 = "";
			temCur = cr.query(Data.CONTENT_URI, noteProjection, Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='"
					+ CommonDataKinds.Note.CONTENT_ITEM_TYPE + "'", contactIdArgs, null);
			if (temCur != null && temCur.getCount() > 0) {
				if (temCur.moveToFirst()) {
					do {
						// All notes are joined, each followed by a space. For example, notes "a"
						// and "b" become "a b ".
						temStr1 += temCur.getString(temCur.getColumnIndex(CommonDataKinds.Note.NOTE)) + " ";

					} while (temCur.moveToNext());
				}
				values.put("note", temStr1);
				temCur.close();
			}

			// 导入nickname
			String[] nicknameProjection = { Data._ID, CommonDataKinds.Nickname.NAME };
			// The accumulator is reset so nicknames are not appended to the note text.
			temStr1 = "";
			temCur = cr.query(Data.CONTENT_URI, nicknameProjection, Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "='"
					+ CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "'", contactIdArgs, null);
			if (temCur != null && temCur.getCount() > 0) {
				if (temCur.moveToFirst()) {
					do {
						temStr1 += temCur.getString(temCur.getColumnIndex(CommonDataKinds.Nickname.NAME)) + " ";

					} while (temCur.moveToNext());
				}
				values.put("nickname", temStr1);
				temCur.close();
			}

		} catch (Exception e) {
			return 0;
		}

		// The caller has already put name, namepy and origianl_id into values, so this is 1 unless
		// an exception occurs. inportOriginalDbItem does not read it.
		return values.size() > 0 ? 1 : 0;
	}

	/**
	 * 将每个联系人加入默认联系人组
	 */
	private int InitialOtherInfoInDb() {
		ContentResolver cr = getContentResolver();

		ContentValues values = new ContentValues();
		Cursor cursor = cr.query(Contacts.CONTENT_URI, null, null, null, null);
		int iCycle = 0;
		int iCount = cursor.getCount();
		while (cursor.moveToNext()) {
			values.clear();
			String originalId = cursor.getString(cursor.getColumnIndex(Contacts._ID));
			// Reports phase 3 with the index before incrementing. For 3 contacts it reports
			// (3,0,3), (3,1,3) and (3,2,3).
			mApp.setInitialDataProgressInfo(3, iCycle, iCount);
			iCycle++;
			// contact_id is the local _id of the row imported from this contact.
			Cursor local = cr.query(ContactsInfoHolder.ContactsColumns.CONTENT_URI, new String[] { "_id" },
					"origianl_id = ?", new String[] { originalId }, null);
			// System contacts with no matching local row, for example one whose import threw an
			// exception, get no group link.
			if (!local.moveToFirst()) {
				local.close();
				continue;
			}
			values.clear();
			// Every linked contact gets group_id "1" along with fixed blacklist_type, hidden_type
			// and flag values.
			values.put("group_id", "1");
			values.put("contact_id", local.getString(0));
			local.close();
			values.put("blacklist_type", "-1");
			values.put("hidden_type", "-1");
			values.put("flag", "1");
			getContentResolver().insert(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, values);
		}
		cursor.close();
		return 1;
	}

	/**
	 * 初始化联系人去联系人表中游标和其它数据表中游标
	 */
	private int InitialContactsLocalDb() {
		// This repeats the status check in ProcessThread, so calling the method after
		// initialization is a no-op that still returns 1.
		if (mApp.getmInitialDataStatus() == 0) {
			clearContactsInfo();
			inportOriginalDb();
			InitialOtherInfoInDb();
		}
		return 1;
	}

	/**
	 * 清除Contacts数据表中原有的数据
	 */
	private int clearContactsInfo() {
		Cursor cursor = getContentResolver().query(ContactsInfoHolder.ContactsColumns.CONTENT_URI, null, null, null,
				null);
		// The row count is taken before deleting, so the return value is the number of rows that
		// existed.
		int iRet = cursor.getCount();
		cursor.close();
		if (iRet > 0)
			getContentResolver().delete(ContactsInfoHolder.ContactsColumns.CONTENT_URI, null, null);
		return iRet;
	}

	/**
	 * 从官方电话数据库导联系人信息到本地数据库，先插入一条个人名片记录，再逐个导入联系人。
	 */
	private int inportOriginalDb() {
		// Group creation comes first so that groups exist before InitialOtherInfoInDb writes the
		// group links.
		addContactsGroup();
		ContentValues values = new ContentValues();
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(Contacts.CONTENT_URI, null, null, null, null);
		int iCycle = 0;
		int iCount = cursor.getCount();

		// The personal-card row is inserted before any contact. The same values object is then
		// reused and cleared by inportOriginalDbItem for each contact.
		values.put("isPersonalCard", "1");
		values.put("flag", "1");
		cr.insert(ContactsInfoHolder.ContactsColumns.CONTENT_URI, values);
		// 遍历所有联系人
		if (iCount != 0) {
			while (cursor.moveToNext()) {
				// 导入每个联系人
				inportOriginalDbItem(cursor, values, cr);
				// 显示处理进度
				mApp.setInitialDataProgressInfo(1, iCycle, iCount);
				iCycle++;
			}
		}
		cursor.close();
		return 1;
	}

	/**
	 * 从官方电话数据库导入单个联系人的姓名和电话号码到本地数据库
	 */
	private int inportOriginalDbItem(Cursor cursor, ContentValues values, ContentResolver cr) {
		String temStr;
		String contactIdStr;
		try {
			// values is shared with the caller, so it is cleared to drop the previous contact's
			// keys.
			values.clear();
			temStr = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
			values.put("name", temStr);
			values.put("isPersonalCard", "0");
			// 导入联系人基本信息
			values.put("namepy", ISToPinYin.getFullSpell(temStr));
			contactIdStr = cursor.getString(cursor.getColumnIndex(Contacts._ID));
			// Stores the system contact id so that InitialOtherInfoInDb can later find this local
			// row.
			values.put("origianl_id", contactIdStr);

			// 导入号码信息
			Cursor temCur;
			temCur = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=" + contactIdStr, null, null);
			if (temCur != null) {
				int iNumCount = temCur.getCount();
				if (iNumCount > 0) {
					if (temCur.moveToFirst()) {
						do {
							// phone type
							int temIndex = temCur.getColumnIndex(Phone.NUMBER);
							temStr = temCur.getString(temCur.getColumnIndex(Phone.TYPE));
							if (temStr != null) {
								int phoneType = Integer.parseInt(temStr);
								switch (phoneType) {
								case Phone.TYPE_HOME: // 住宅号码
									values.put("num_home", temCur
											.getString(temIndex));
									break;
								case Phone.TYPE_WORK: // 单位电话
									values.put("num_work", temCur
											.getString(temIndex));
									break;
								// An "other" number is stored as mobileNumber when
								// ContactInfo.judgeNumberType classes it as num_type_mobile, and
								// as num_other otherwise. A later mobile-typed row replaces an
								// earlier mobileNumber value.
								case Phone.TYPE_OTHER: // 如果是其他电话
									String temNumStr = temCur.getString(temIndex);
									if (ContactInfo.judgeNumberType(temNumStr) == ContactsInfoHolder.num_type_mobile) // 如果是手机类型--保存为手机，否则为其他
									{
										values.put("mobileNumber", temNumStr);
									} else
										values.put("num_other", temNumStr);
									break;
								case Phone.TYPE_CAR: // 车用电话
									values.put("num_car", temCur.getString(temIndex));
									break;
								case Phone.TYPE_MOBILE: // 手机电话
									values.put("mobileNumber", temCur
											.getString(temIndex));
									break;
								case Phone.TYPE_FAX_WORK: // 单位传真
									values.put("num_fax_work", temCur
											.getString(temIndex));
									break;
								case Phone.TYPE_FAX_HOME: // 住宅传真
									values.put("num_fax_home", temCur
											.getString(temIndex));

								}
							}

						} while (temCur.moveToNext());
					}
				}
				temCur.close();

				// flag is only set when the phone query returned a cursor.
				values.put("flag", "1");
			}
			InitialOtherInfoInDbItem(values, contactIdStr);
		} catch (Exception ep) {
			Log.v("InitialDataService,exception", ep.toString());
			// If an exception occurs, nothing is inserted for this contact and the import loop
			// goes on to the next one.
			return 0;
		}
		cr.insert(ContactsInfoHolder.ContactsColumns.CONTENT_URI, values);
		return 1;
	}

	/**
	 * 添加初始化的联系人组
	 */
	private void addContactsGroup() {
		ContentValues values = new ContentValues();
		Cursor cursor = getContentResolver().query(ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI,
				ContactsGroupInfoHolder.PROJECTION, "name = '常用联系人'", null, null);
		// Defaults are created only when no group named 常用联系人 exists, so repeated runs do not add
		// duplicates. The six groups are inserted in a fixed order.
		if (cursor.getCount() == 0) {
			values.put("name", "所有联系人");
			values.put("flag", "1");
			getContentResolver().insert(ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI, values);

			values.put("name", "常用联系人");
			values.put("flag", "1");
			getContentResolver().insert(ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI, values);

			values.put("name", "私密组");
			values.put("flag", "1");
			getContentResolver().insert(ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI, values);

			values.put("name", "好友");
			values.put("flag", "1");
			getContentResolver().insert(ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI, values);

			values.put("name", "亲戚");
			values.put("flag", "1");
			getContentResolver().insert(ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI, values);

			values.put("name", "VIP");
			values.put("flag", "1");
			getContentResolver().insert(ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI, values);
		}
		cursor.close();
	}

	/**
	 * 完成数据初始化的多线程类
	 */
	private class ProcessThread extends Thread {
		@Override
		public void run() {
			// mInitialDataStatus为0说明是第一次导入，需要先初始化本地数据库，完成后设置为1；
			// 否则只需要完成：InitialContactsList(), InitialSimCardContacts();
			if (mApp.getmInitialDataStatus() == 0) {
				// The first-run order matters: the local database is built before the in-memory
				// list is built from it. The completion status is set only after phase 4 is
				// reported.
				InitialContactsLocalDb();
				ContactInfo.InitialContactsList(mApp);
				InitialSimCardContacts();
				mApp.setInitialDataProgressInfo(4, 0, 0);
				mApp.setmInitialDataStatus(1, InitialDataService.this);
			} else {
				ContactInfo.InitialContactsList(mApp);
				InitialSimCardContacts();
			}
			// The service stops after one pass in both branches. Clients bound to it read state
			// only through ServiceBinder.
			stopSelf();
		}
	}

	/*
	 * 向绑定者提供初始化状态的Binder
	 */
	private class ServiceBinder extends Binder implements IInitialDataService {
		@Override
		public int getState() {
			return mState;
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public int getIndex() {
			return mIndex;
		}
	}
}
