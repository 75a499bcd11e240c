/*
 * Keeps the app's in-memory contact list (ContactsApp.mContactList, plus mStrangerList for unknown
 * numbers) in step with the contacts content provider, and filters and ranks it for display.
 * InitialContactsList or contactsInfoListUpdate fill a list from provider queries in pinyin order,
 * with the personal card first. The add, edit, delete and personal-card methods then change the
 * shared list in place, and most of them end by broadcasting an "update_online_status" intent.
 * Search runs getContactDisplayListFirst to filter by name initial, name, pinyin or number.
 * getContactDisplayList then writes a match position into each result's seq and sorts on it with
 * ComparatorG.
 */
package com.daltadex.contacts.util;

import a_vcard.android.util.Log;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.ui.ContactsApp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactInfo implements Serializable {

	/**
	 * A byte count of 50 * 1024 = 51200; it is public and not final.
	 */
	public static int ICON_SIZE_LIMITED = 50 * 1024;
	public String contactName = null;
	public String pinyinName = null;
	public String mobileNum = null;
	/**
	 * contactsInfoListUpdate sets this only on the first entry of each pinyin letter group and
	 * leaves 0 elsewhere, while InitialContactsList sets it on every entry.
	 */
	public char firstChar;
	/**
	 * Taken from ContactsInfoHolder.getFistNumType right after getFistNumOfContacts reads the
	 * number, so it describes mobileNum.
	 */
	public byte numType;
	public String photoId = null;
	public int contactId = 0;
	/**
	 * 1 marks the personal card: insertion ordering skips it, updatePersonalCardInfo finds it, and
	 * getOnlineContactList always lists it first.
	 */
	public byte bCard = 0;
	/**
	 * Search rank written by getContactDisplayList; lower values sort earlier, and -1 comes from
	 * indexOf when there is no contiguous match.
	 */
	public int seq;
	/**
	 * Online flag set by updateOnlineStatus to 1 for any positive status and to 0 otherwise.
	 */
	public int status;

	/**
	 * Number prefixes that judgeNumberType tests with startsWith to classify a number as mobile.
	 */
	private static final String mobileHeader1 = "13";
	private static final String mobileHeader2 = "+8613";
	private static final String mobileHeader3 = "15";
	private static final String mobileHeader4 = "+8615";
	private static final String mobileHeader5 = "189";
	private static final String mobileHeader6 = "+86189";

	/**
	 * This leaves photoId, numType and seq untouched, so a reused object keeps them.
	 */
	public void Clear() {
		contactName = null;
		pinyinName = null;
		mobileNum = null;
		// Resetting firstChar matters on reuse: contactsInfoListUpdate sets it only for the first
		// entry of a letter group, so a reused object would otherwise keep an old index char.
		firstChar = 0x00;
		contactId = 0;
		bCard = 0;
		status = 0;
	}

	
	/**
	 * Always returns 1, even when mInfo is null and nothing is inserted; the broadcast is sent in
	 * both cases.
	 */
	public synchronized static int addNewContacts(ContactInfo mInfo,
			ContactsApp mApp) {

		addNewContactsItem(mInfo, mApp);
		updateSearchListOnlineStatus(mApp);
		return 1;
	}


	// inserts the contact sorted by pinyin name, skipping the personal card
	public synchronized static int addNewContactsItem(ContactInfo mInfo,
			ContactsApp mApp) {

		if (mInfo != null) {

			// The pinyin is computed only when it is null, so a caller that changes the name must
			// clear or update pinyinName itself.
			if (mInfo.pinyinName == null) {
				mInfo.pinyinName = ISToPinYin.getFullSpell(mInfo.contactName);
			}
			int i;
			int iCount = mApp.mContactList.size();

			// Example: with list [card, "li", "wang"], inserting "ma" stops at i = 2 because "ma"
			// < "wang", so it lands between the two; if no entry sorts after it, i ends at size
			// and the item is appended.
			for (i = 0; i < iCount; ++i) {
				ContactInfo mtempInfo = mApp.mContactList.get(i);
				if (mtempInfo.bCard == 1) {
					continue;
				}
				if (mInfo.pinyinName.compareTo(mtempInfo.pinyinName) < 0) {
					break;
				}
			}

			if (i < mApp.mContactList.size()) {
				mApp.mContactList.add(i, mInfo);
			} else {
				mApp.mContactList.add(mInfo);
			}
			return 1;
		}
		
				return 0;
	}


	/**
	 * Removes only the first entry with that contactId and broadcasts; returns 1 when found and 0
	 * otherwise.
	 */
	public synchronized static int deleteContacts(int mContactId, ContactsApp mApp) {
		boolean bFind = false;
		int n = 0;


		for (ContactInfo mtempInfo : mApp.mContactList) {
			if (mContactId == mtempInfo.contactId) {
				bFind = true;
				break;
			}
			n++;
		}
		if (bFind && n < mApp.mContactList.size()) {
			mApp.mContactList.remove(n);
			updateSearchListOnlineStatus(mApp);
			return 1;
		}
		return 0;
	}

	/**
	 * Re-inserting through addNewContacts places the entry by its current pinyinName and sends the
	 * broadcast; returns 0 when no entry has mInfo.contactId.
	 */
	public synchronized static int editContacts(ContactInfo mInfo, ContactsApp mApp) {
		boolean bFind = false;
		int n = 0;

		for (ContactInfo mtempInfo : mApp.mContactList) {
			if (mInfo.contactId == mtempInfo.contactId) {
				bFind = true;
				break;
			}
			n++;
		}
		if (bFind && n < mApp.mContactList.size()) {

			// remove result add back
			mApp.mContactList.remove(n);
			addNewContacts(mInfo, mApp);
			return 1;
		}
		return 0;
	}

	/**
	 * Returns 0 when no card exists and mInfo is inserted at index 0; this does not set bCard, so
	 * the caller must. Returns 1 when an existing card is updated, and then only its name, number
	 * and photo are copied.
	 */
	public synchronized static int updatePersonalCardInfo(ContactInfo mInfo, ContactsApp mApp) {
		ContactInfo temInfo = null;

		int iCount = mApp.mContactList.size();
		for (int idx = 0; idx < iCount; ++idx) {
			if (mApp.mContactList.get(idx).bCard == 1) {
				temInfo = mApp.mContactList.get(idx);
				break;
			}
		}
		if (temInfo == null) {
			mApp.mContactList.add(0, mInfo);
			updateSearchListOnlineStatus(mApp);
			return 0;
		} else {
			temInfo.contactName = mInfo.contactName;
			temInfo.mobileNum = mInfo.mobileNum;
			temInfo.photoId = mInfo.photoId;
			updateSearchListOnlineStatus(mApp);
			return 1;
		}
	}

	public synchronized static int updateOnlineStatus(String mobile, String Status,
			ContactsApp mApp) {

			ContactInfo tempContact = null;
			// Status must be a decimal integer; Integer.parseInt throws NumberFormatException
			// otherwise.
			int iStatus = Integer.parseInt(Status);
			int iRet = 0;
			updateSearchListOnlineStatus(mApp);

			String selectionArg = null;
			// The number is placed in a regex as a substring match; example: "+86123" becomes
			// ".*123.*", which matches any stored number containing 123, with or without the
			// prefix.
			if (mobile.startsWith("+86")) {
				selectionArg = ".*" + mobile.substring(3) + ".*";
			} else {
				selectionArg = ".*" + mobile + ".*";
			}
			Matcher m;
			Pattern p;
			try {
				p = Pattern.compile(selectionArg);
			} catch (Exception ie) {
				// When the number cannot compile as a pattern, no status changes and 0 is
				// returned.
				return iRet;
			}
			for (ContactInfo mtempInfo : mApp.mContactList) {
				if (mtempInfo.mobileNum == null) {
					continue;
				}
				m = p.matcher(mtempInfo.mobileNum);
				if (m.find()) {
					tempContact = mtempInfo;
					break;
				}
			}
			// Not a known contact: strangers are searched next, and the stranger list is created
			// on first use. If still not found, a new stranger entry uses the raw number as both
			// name and number. This path returns 0, and a contact match returns 1.
			if (tempContact == null) {
				if (mApp.mStrangerList != null) {
					for (ContactInfo mtempInfo : mApp.mStrangerList) {
						if (mtempInfo.mobileNum == null) {
							continue;
						}
						m = p.matcher(mtempInfo.mobileNum);
						if (m.find()) {
							tempContact = mtempInfo;
							break;
						}
					}
				} else {
					mApp.mStrangerList = new ArrayList<ContactInfo>();
				}
				if (tempContact == null) {
					tempContact = new ContactInfo();
					tempContact.mobileNum = mobile;
					tempContact.contactName = mobile;
					mApp.mStrangerList.add(tempContact);
				}
				if (iStatus > 0) {
					tempContact.status = 1;
				} else {
					tempContact.status = 0;
				}

				iRet = 0;
				return iRet;
			} else {
				if (iStatus > 0) {
					tempContact.status = 1;
				} else {
					tempContact.status = 0;
				}

				iRet = 1;
				return iRet;
			}
		
	}

	/**
	 * The personal card's online state lives in the app-wide mCurrentStatus rather than in its own
	 * status field; the broadcast is sent once per list entry.
	 */
	public synchronized static int clearOnlineStatus(ContactsApp mApp) {
		for (ContactInfo mTempInfo : mApp.mContactList) {
			if (mTempInfo.bCard == 1) {
				mApp.mCurrentStatus = 0;
			} else if (mTempInfo.status > 0) {
				mTempInfo.status = 0;
			}
			updateSearchListOnlineStatus(mApp);
		}
		return 1;
	}

	/**
	 * Rebuilds inList in place: the personal card (first row only, with no pinyin or firstChar)
	 * comes first, then every non-card row whose flag is not '2', ordered by namepy. Always
	 * returns true.
	 */
	public static boolean contactsInfoListUpdate(ArrayList<ContactInfo> inList,
			Context ct) {
		ContactInfo contactsInfo;
		char temCharResever = '#';
		char temChar;
		Integer incTemp = new Integer(0);
		// copy of the old entries so their objects can be reused
		ArrayList<ContactInfo> temList = new ArrayList<ContactInfo>(inList);
		inList.clear();

		ContentResolver cr = ct.getContentResolver();
		Cursor mCursor = cr.query(ContactsInfoHolder.ContactsColumns.CONTENT_URI,
				ContactsInfoHolder.PROJECTION_FULL, "isPersonalCard='1'", null, null);
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			contactsInfo = new ContactInfo();
			contactsInfo.contactName = mCursor
					.getString(ContactsInfoHolder.ContactsColumns.NAME_COLUMN_F);
			contactsInfo.mobileNum = ContactsInfoHolder.getFistNumOfContacts(
					mCursor, 0);
			contactsInfo.numType = ContactsInfoHolder.getFistNumType();
			contactsInfo.contactId = mCursor
					.getInt(ContactsInfoHolder.ContactsColumns._ID_COLUMN_F);
			contactsInfo.photoId = mCursor
					.getString(ContactsInfoHolder.ContactsColumns.PHOTO_ID_COLUMN_F);
			contactsInfo.bCard = 1;
			inList.add(contactsInfo);
		}
		mCursor.close();
		incTemp = 0;
		mCursor = cr.query(ContactsInfoHolder.ContactsColumns.CONTENT_URI,
				ContactsInfoHolder.PROJECTION_FULL,
				"flag <> '2'" + " AND " + "isPersonalCard <> '1'", null,
				"namepy" + " asc");

		if (mCursor.moveToFirst()) {
			do {
				// Old objects are reused in order and new ones created only when the old list runs
				// out.
				if (temList.size() > 0) {
					contactsInfo = temList.remove(0);
					contactsInfo.Clear();
				} else {
					contactsInfo = new ContactInfo();
				}
				contactsInfo.contactName = mCursor
						.getString(ContactsInfoHolder.ContactsColumns.NAME_COLUMN_F);
				contactsInfo.mobileNum = ContactsInfoHolder
						.getFistNumOfContacts(mCursor, 0);
				contactsInfo.numType = ContactsInfoHolder.getFistNumType();
				incTemp = 0;
				contactsInfo.contactId = mCursor
						.getInt(ContactsInfoHolder.ContactsColumns._ID_COLUMN_F);
				contactsInfo.pinyinName = mCursor
						.getString(ContactsInfoHolder.ContactsColumns.NAMEPY_COLUMN_F);
				contactsInfo.photoId = mCursor
						.getString(ContactsInfoHolder.ContactsColumns.PHOTO_ID_COLUMN_F);
				// Null pinyin groups under '#', and empty pinyin keeps the current group char so
				// it joins the previous group without an index char. Example: "an", "ao", "bai"
				// give 'a', 0, 'b'. Because the tracker starts at '#', leading null-pinyin rows
				// get no index char.
				if (contactsInfo.pinyinName == null) {
					temChar = '#';
				} else if (contactsInfo.pinyinName != null
						&& contactsInfo.pinyinName.length() > 0) {
					temChar = contactsInfo.pinyinName.charAt(0);
				} else {
					temChar = temCharResever;
				}

				// only the first entry of each letter group gets the index char
				if (temCharResever != temChar) {
					contactsInfo.firstChar = temChar;
					temCharResever = temChar;
				}

				inList.add(contactsInfo);
			} while (mCursor.moveToNext());
		}
		mCursor.close();
		incTemp = 0;
		// Old objects left over when the provider has fewer rows are dropped here.
		if (temList.size() > 0) {
			temList.clear();
		}
		return true;

	}

	/**
	 * Runs once: returns 0 without querying when the init status is already positive, otherwise
	 * builds a fresh list and returns 1. Sorting by isPersonalCard desc puts the card rows first.
	 */
	public synchronized static int InitialContactsList(ContactsApp mApp) {
		ContactInfo tempContact;
		Cursor mCursor;

		int iRet = 0;
		if (mApp.getmInitialContactsIndexStatus() > 0) {
			return iRet;
		}

		mApp.mContactList = new ArrayList<ContactInfo>();
		iRet = 1;
		mCursor = mApp.getContentResolver().query(ContactsInfoHolder.ContactsColumns.CONTENT_URI,
				ContactsInfoHolder.PROJECTION_FULL,
				"flag <> '2'",
				null,
				"isPersonalCard desc,namepy asc");

		if (mCursor.moveToFirst()) {
			do {
				try {
					tempContact = new ContactInfo();
					tempContact.pinyinName = mCursor
							.getString(ContactsInfoHolder.ContactsColumns.NAMEPY_COLUMN_F);
					// An empty pinyin string makes charAt throw; the catch below logs it and skips
					// that row.
					if (tempContact.pinyinName != null) {
						tempContact.firstChar = tempContact.pinyinName
								.charAt(0);
					} else {
						tempContact.firstChar = 0x00;
					}
					tempContact.contactName = mCursor
							.getString(ContactsInfoHolder.ContactsColumns.NAME_COLUMN_F);
					tempContact.mobileNum = ContactsInfoHolder
							.getFistNumOfContacts(mCursor, 0);
					tempContact.numType = ContactsInfoHolder.getFistNumType();
					tempContact.contactId = mCursor
							.getInt(ContactsInfoHolder.ContactsColumns._ID_COLUMN_F);
					tempContact.photoId = mCursor
							.getString(ContactsInfoHolder.ContactsColumns.PHOTO_ID_COLUMN_F);
					String temStr = mCursor
							.getString(ContactsInfoHolder.ContactsColumns.ISPERSONALCARD_COLUMN_F);
					if ("1".equals(temStr)) {
						tempContact.bCard = 1;
					} else {
						tempContact.bCard = 0;
					}
					mApp.mContactList.add(tempContact);
				} catch (Exception ie) {
					Log.v("InitialContactsList", ie.toString());
					// Inside do-while, continue jumps to the loop condition, so moveToNext still
					// runs and the loop does not stall on a bad row.
					continue;
				}
			} while (mCursor.moveToNext());

		}
		mCursor.close();
		// Groups are loaded after the contact list is built, and the status flag is set last so
		// later calls return early.
		GroupInfo.getGroupDisplayListFromDb(mApp);

		mApp.setmInitialContactsIndexStatus(1);
		return iRet;
	}

	/**
	 * With mCurrentStatus 0 this returns the shared list itself. Otherwise it returns a new list
	 * with the card and online contacts first, then the rest, each part in list order. Example:
	 * [card, A offline, B online] becomes [card, B, A].
	 */
	public synchronized static ArrayList<ContactInfo> getOnlineContactList(
			ContactsApp mApp) {
		if (mApp.mCurrentStatus != 0) {
			ArrayList<ContactInfo> mTempList = new ArrayList<ContactInfo>();

			for (ContactInfo mtempInfo : mApp.mContactList) {
				if (mtempInfo.bCard == 1) {
					mTempList.add(mtempInfo);
				} else if (mtempInfo.status > 0) {
					mTempList.add(mtempInfo);
				}
			}
			for (ContactInfo mtempInfo : mApp.mContactList) {
				if (mtempInfo.status <= 0 && mtempInfo.bCard != 1) {
					mTempList.add(mtempInfo);
				}
			}
			return mTempList;
		} else {
			return mApp.mContactList;
		}
	}

	/**
	 * For ALL_CONTACTS this returns non-card entries with non-empty names. For a group, each
	 * membership row (flag not '2') gives a contact id from column 2, which is looked up in the
	 * contacts table and matched to the first in-memory entry. Results follow membership row
	 * order, and the card is not filtered out.
	 */
	public static ArrayList<ContactInfo> getContactDisplayListByGroupId(
			int groupID, ContactsApp mApp) {
		ArrayList<ContactInfo> mTempList = new ArrayList<ContactInfo>();
		
		int iCount = mApp.mContactList.size();

		if (GroupInfo.ALL_CONTACTS == groupID) {
			for (ContactInfo mtempInfo : mApp.mContactList) {
				if (mtempInfo.bCard == 1)
					continue;
				if (mtempInfo.contactName == null
						|| "".equals(mtempInfo.contactName)) {
					continue;
				}
				mTempList.add(mtempInfo);
			}
		} else {
			Cursor mCursor = mApp.getContentResolver().query(
					ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
					ContactsToGroupInfoHolder.PROJECTION,
					"group_id = '" + groupID
							+ "'" + " and flag <> '2'", null, null);

			mCursor.moveToFirst();
			while (!mCursor.isAfterLast()) {
				Cursor mCursor2 = mApp.getContentResolver().query(
						ContactsInfoHolder.ContactsColumns.CONTENT_URI,
						ContactsInfoHolder.PROJECTION,
						"_id = " + mCursor.getString(2),
						null, "namepy asc");
				mCursor2.moveToFirst();
				int iContactId = mCursor2.getInt(0);
				for (ContactInfo mtempInfo : mApp.mContactList) {
					if (mtempInfo.contactName == null
							|| "".equals(mtempInfo.contactName)) {
						continue;
					}
					if (mtempInfo.contactId == iContactId) {
						mTempList.add(mtempInfo);
						break;
					}
				}
				mCursor2.close();
				mCursor.moveToNext();
			}
			mCursor.close();
			
		}
		return mTempList;
	}

		/**
		 * Filters with getContactDisplayListFirst, then ranks the result in place. A null findStr
		 * returns the shared list unchanged. Mode comes from the first character: a digit byte
		 * ranks by number, a single-byte character ranks by lowercased pinyin, and anything else
		 * (or an empty string) ranks by name.
		 */
		public static ArrayList<ContactInfo> getContactDisplayList(
			String findStr, boolean bNameColumn, ContactsApp mApp) {
		ArrayList<ContactInfo> mContactList = null;
		boolean iNumColumn = false;
		boolean iPyColumn = false;
		ArrayList<ContactInfo> mTempList = getContactDisplayListFirst(findStr,
				bNameColumn, mApp);
		if (findStr == null) {
			return mApp.mContactList;
		}else if (!findStr.equals("")) {
			String tstr = findStr.substring(0, 1);
			byte[] tByte = tstr.getBytes();
			if (tByte[0] >= 0x30 && tByte[0] <= 0x39) {
				iNumColumn = true;
			} else {
				if (tByte.length == 1) {
					iPyColumn = true;	
					findStr = findStr.toLowerCase();
				}
			}
		}
		mContactList = mTempList;
		if (mTempList == null)
			return null;
		int k;
		if (iPyColumn) {
			for (ContactInfo mTempInfo : mContactList) {
				if (mTempInfo == null || mTempInfo.pinyinName == null) {
					continue;
				}
				// Pinyin rank is word index * 10 + position in that word, or 80 when no word
				// contains the text. Example: "zhang san" with "san" gives 1 * 10 + 0 = 10, and
				// "zha" gives 0.
				String str[] = mTempInfo.pinyinName.split(" ");
				for (k = 0; k < str.length; k++) {
					int index = str[k].indexOf(findStr);
					if (index >= 0) {
						mTempInfo.seq = k * 10 + index;
						break;
					} else {
						mTempInfo.seq = 80;
					}
				}

			}
		} else if (iNumColumn) {
			for (ContactInfo mTempInfo : mContactList) {
				if (mTempInfo == null || mTempInfo.mobileNum == null) {
					continue;
				}
				// indexOf returns -1 when the characters matched the filter only with gaps, and -1
				// sorts ahead of 0.
				mTempInfo.seq = mTempInfo.mobileNum.indexOf(findStr);
			}
		} else {
			for (ContactInfo mTempInfo : mContactList) {
				if (mTempInfo == null || mTempInfo.contactName == null) {
					continue;
				}
				mTempInfo.seq = mTempInfo.contactName.indexOf(findStr);
			}
		}

		orderBySeq(mContactList);
		return mContactList;
	}

	/**
	 * Same ranking as the overload above, but over the given list, and the filter always uses
	 * subsequence matching rather than the name-initial test.
	 */
	public static ArrayList<ContactInfo> getContactDisplayList(String findStr,
			ArrayList<ContactInfo> mList) {
		boolean iNumColumn = false;
		boolean iPyColumn = false;
		ArrayList<ContactInfo> mContactList = null;

		ArrayList<ContactInfo> mTempList = getContactDisplayListFirst(findStr,
				false, mList);

		if (findStr == null) {
			return mList;
		}else if (!findStr.equals("")) {
			String tstr = findStr.substring(0, 1);
			byte[] tByte = tstr.getBytes();
			if (tByte[0] >= 0x30 && tByte[0] <= 0x39) {
				iNumColumn = true;
			} else {
				if (tByte.length == 1) {
					iPyColumn = true;
					findStr = findStr.toLowerCase();
				}
			}
		}
		mContactList = mTempList;

		if (mContactList == null)
			return null;

		int k;

		if (iPyColumn) {

			for (ContactInfo mTempInfo : mContactList) {
				if (mTempInfo == null || mTempInfo.pinyinName == null) {
					continue;
				}
				String str[] = mTempInfo.pinyinName.split(" ");
				for (k = 0; k < str.length; k++) {
					int index = str[k].indexOf(findStr);
					if (index >= 0) {
						mTempInfo.seq = k * 10 + index;
						break;
					} else {
						mTempInfo.seq = 80;
					}
				}

			}
		} else if (iNumColumn) {
			for (ContactInfo mTempInfo : mContactList) {
				if (mTempInfo == null || mTempInfo.mobileNum == null) {
					continue;
				}
				mTempInfo.seq = mTempInfo.mobileNum.indexOf(findStr);
			}
		} else {

			for (ContactInfo mTempInfo : mContactList) {
				if (mTempInfo == null || mTempInfo.contactName == null) {
					continue;
				}
				mTempInfo.seq = mTempInfo.contactName.indexOf(findStr);
			}
		}

		orderBySeq(mContactList);
		return mContactList;
	}

	/**
	 * Collections.sort is stable, so entries with equal seq keep their filtered order; sort
	 * failures are logged rather than thrown.
	 */
	public static void orderBySeq(List<ContactInfo> list) {

		ComparatorG comp = new ComparatorG();
		try {
			Collections.sort(list, comp);
		} catch (Exception ie) {
			Log.v("orderBySeq", ie.toString());
			ie.toString();
		}

	}

	/**
	 * Compares only seq and casts both arguments, so the list must hold ContactInfo objects.
	 */
	static class ComparatorG implements Comparator<Object> {

		public int compare(Object obj1, Object obj2) {
			ContactInfo p1 = (ContactInfo) obj1;
			ContactInfo p2 = (ContactInfo) obj2;

			// Lower seq sorts first; equal seq keeps list order. Entries whose seq was never set by
			// the caller keep their old value, or 0 when new.
			return (p1.seq < p2.seq ? -1 : (p1.seq == p2.seq ? 0 : 1));
		}

	}

	public static ArrayList<ContactInfo> getContactDisplayListFirst(
			String findStr, boolean bNameColumn, ContactsApp mApp) {
		// Delegates to the list-based overload using the app's shared contact list.
		return getContactDisplayListFirst(findStr, bNameColumn, mApp.mContactList);
	}
	
	/**
	 * Returns mList itself for a null findStr, and in subsequence mode for an empty one; every
	 * other path builds a new list.
	 */
	public static ArrayList<ContactInfo> getContactDisplayListFirst(
			String findStr, boolean bNameColumn, ArrayList<ContactInfo> mList) {
		if (findStr == null) {
			return mList;
		}
		if (bNameColumn) {
			// An upper-case ASCII letter also matches its lower-case form (+32: 'A' to 'a'), but a
			// lower-case letter matches only itself.
			char letter = findStr.charAt(0);
			char letter2 = 0;
			ArrayList<ContactInfo> mTempList = new ArrayList<ContactInfo>();
			if (letter >= 'A' && letter <= 'Z') {
				letter2 = (char) (letter + 32);
				for (ContactInfo mtempInfo : mList) {
					if (mtempInfo.contactName == null
							|| "".equals(mtempInfo.contactName)) {
						continue;
					}
					if (mtempInfo.contactName.charAt(0) == letter2
							|| mtempInfo.contactName.charAt(0) == letter) {
						mTempList.add(mtempInfo);
					}
				}
			} else {
				for (ContactInfo mtempInfo : mList) {
					if (mtempInfo.contactName == null
							|| "".equals(mtempInfo.contactName)) {
						continue;
					}
					if (mtempInfo.contactName.charAt(0) == letter) {
						mTempList.add(mtempInfo);
					}
				}
			}
			return mTempList;
		} else {
			// Bytes are in the platform default charset. All negative bytes match names (1), all
			// digits match numbers (3), and anything else matches pinyin (2). A non-ASCII first
			// byte followed by an ASCII byte leaves 0, which no case handles, so the method
			// returns the empty list.
			byte byteArr[] = findStr.getBytes();
			int count = byteArr.length;
			if (count == 0) {
				return mList;
			}
			int iMatchField = 1;

			if (byteArr[0] < 0x00) {
				iMatchField = 1; // all char is Chinese character;
				for (int idx = 0; idx < count; ++idx) {
					if (byteArr[idx] >= 0x00) {
						iMatchField = 0;
						break;
					}
				}
			} else if (byteArr[0] >= 0x30 && byteArr[0] <= 0x39) {
				iMatchField = 3;
				for (int idx = 0; idx < count; ++idx) {
					if (byteArr[idx] < 0x30 || byteArr[idx] > 0x39) {
						iMatchField = 2;
						break;
					}
				}
			} else {
				iMatchField = 2;
			}
			int i = findStr.length();
			int k = 0;
			String str = ".*";
			// Builds a subsequence pattern with ASCII capitals lowered; example: "Ab" becomes
			// ".*a.*b.*". Names are matched case-sensitively, while pinyin and numbers are matched
			// with this lowered pattern.
			for (k = 0; k < i; k++) {
				char ch = findStr.charAt(k);
				if (ch >= 65 && ch <= 90) {
					ch += 32;
				}
				str += ch;
				str += ".*";
			}

			Matcher m;
			Pattern p;
			try {
				p = Pattern.compile(str);
			} catch (Exception ie) {
				ArrayList<ContactInfo> mTempList = new ArrayList<ContactInfo>();
				for (ContactInfo mtempInfo : mList) {
					if (mtempInfo.contactName == null
							|| "".equals(mtempInfo.contactName)) {
						continue;
					}
					if (mtempInfo.contactName.contains(findStr)) {
						mTempList.add(mtempInfo);
					}
				}
				return mTempList;
			}
			ArrayList<ContactInfo> mTempList = new ArrayList<ContactInfo>();
			// Case 1 matches names, 2 pinyin, and 3 numbers. Example: "12" matches numbers, while
			// "1a" falls back to pinyin because a non-digit follows.
			switch (iMatchField) {
			case 1:
				for (ContactInfo mtempInfo : mList) {

					if (mtempInfo.contactName == null
							|| "".equals(mtempInfo.contactName)) {
						continue;
					}
					m = p.matcher(mtempInfo.contactName);
					if (m.find()) {
						mTempList.add(mtempInfo);
					}
				}
				return mTempList;

			case 2:
				for (ContactInfo mtempInfo : mList) {
					if (mtempInfo.pinyinName == null) {
						continue;
					}
					m = p.matcher(mtempInfo.pinyinName);
					if (m.find()) {
						mTempList.add(mtempInfo);
					}
				}
				return mTempList;
			case 3:
				for (ContactInfo mtempInfo : mList) {
					if (mtempInfo.mobileNum == null) {
						continue;
					}
					m = p.matcher(mtempInfo.mobileNum);
					if (m.find()) {
						mTempList.add(mtempInfo);
					}
				}
				return mTempList;
			}
			return mTempList;
		}
	}

	/**
	 * Returns num_type_mobile when the number starts with any of the six prefixes and
	 * num_type_other otherwise; for example, a "15..." number counts as mobile.
	 */
	public static byte judgeNumberType(String numSrt) {
		if (numSrt.startsWith(mobileHeader1) || numSrt.startsWith(mobileHeader3)
				|| numSrt.startsWith(mobileHeader2)
				|| numSrt.startsWith(mobileHeader4)
				|| numSrt.startsWith(mobileHeader5)
				|| numSrt.startsWith(mobileHeader6)) {
			return ContactsInfoHolder.num_type_mobile;
		} else {
			return ContactsInfoHolder.num_type_other;
		}
	}

	public static void updateSearchListOnlineStatus(ContactsApp mApp) {
		// The intent carries no extras, so receivers must read the current lists themselves.
		Intent broadcastintent = new Intent("update_online_status");
		mApp.sendBroadcast(broadcastintent);
	}
}
