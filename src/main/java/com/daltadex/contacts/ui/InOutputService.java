/*
 * Imports chosen SIM contacts into the local contacts provider. onStart takes the ticked list
 * positions from the intent when inoutType is 0 and starts updateDataToDbThread, which resolves
 * each against mApp.mSimContactList, skips entries already stored with the same name and number
 * and a flag other than '2', and otherwise inserts a contact row plus a row linking it to group 1.
 * Progress goes through mApp.setInitialDataProgressInfo as 111, then 112 per entry, then 113,
 * which the activity polls; the thread then calls stopSelf.
 */
package com.daltadex.contacts.ui;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.util.ContactInfo;
import com.daltadex.contacts.util.ISToPinYin;

import java.util.HashSet;
import java.util.List;

/*
 * 将SIM卡联系人导入本地数据库的服务
 */
public class InOutputService extends Service {

	private ContactsApp mApp;
	private ServiceBinder mServiceBinder;
	private int mState;
	private int mCount;
	private int mIndex;
	private boolean mbCancel;
	private int mInportOutputType;
	private List<ContactInfo> contactsSimListDatas;
    private HashSet<Integer> currentCheckedSet;
	private Handler mHandler;

    private class ServiceBinder extends Binder implements IInitialDataService {
    	
		public int getState() {
        	return mState;
        }

		public int getCount() {
        	return mCount;
        }

		public int getIndex() {
        	return mIndex;
        }
    }

	@Override
	public void onCreate() {

	}

	@Override
	public void onStart(Intent intent, int startid) {
		Bundle bundle;
		// A missing extra gives -1, which the switch below ignores, so no thread starts.
		mInportOutputType = intent.getIntExtra("inoutType", -1);
		if (mInportOutputType == 0) {
			bundle = intent.getExtras();
			if (bundle != null) {
				currentCheckedSet = (HashSet<Integer>) bundle.getSerializable("currentCheckedSet");
				mApp = (ContactsApp) getApplicationContext();
				contactsSimListDatas = mApp.mSimContactList;
			}
		}
		switch (mInportOutputType) {
		case 0:
	        new updateDataToDbThread().start();
			break;
        default:
			break;
		}
	}
	
    @Override
    public IBinder onBind(Intent arg0) {

        return mServiceBinder;
    }

    @Override
    public void onDestroy() {

    }
    
    /**
	 * 将选中的SIM卡联系人写入本地数据库
     */
	private class updateDataToDbThread extends Thread {
		
		@Override
		public void run() {
			int iIndex = 0;
			ContactInfo temInfo;
			ContentValues mContactsValues = new ContentValues();
			mbCancel = false;
			
	        // With nothing to import it still reports 113, so the polling dialog closes.
	        if ((currentCheckedSet == null) || (currentCheckedSet.size() == 0)) {
	        	mApp.setInitialDataProgressInfo(113, 0, 0);
	        	stopSelf();
	        	return;
	        }

			int iCount = currentCheckedSet.size();

			mApp.setInitialDataProgressInfo(111, 0, 0);

			Cursor temCursor;
        	// HashSet order, not list order, so entries are written in no set sequence.
        	for (Integer s:currentCheckedSet) {
				temInfo = contactsSimListDatas.get(s);
				
				temInfo.bCard = 0;
				temInfo.status = 0;
				
				if (temInfo== null)
					continue;

				// Drops the "+86" prefix, e.g. "+8612345" becomes "12345", before the duplicate
				// check and the insert both use it.
				if (temInfo.mobileNum != null && temInfo.mobileNum.startsWith("+86")) {
					temInfo.mobileNum = temInfo.mobileNum.substring(3);
				}

				// Counted before the duplicate check, so skipped and failed entries still advance
				// the bar: 3 chosen with one already stored still reports 1/3, 2/3, 3/3.
				iIndex++;
				mApp.setInitialDataProgressInfo(112, iIndex, iCount);

				try {
					// A null name or number becomes the text "null" through String.valueOf and is
					// matched as such.
					temCursor = getContentResolver()
							.query(ContactsInfoHolder.ContactsColumns.CONTENT_URI,
									ContactsInfoHolder.PROJECTION, "name = ? AND mobileNumber = ? AND flag <> '2'",
									new String[] { String.valueOf(temInfo.contactName),
											String.valueOf(temInfo.mobileNum) },
									null);
					
					if (temCursor.getCount() > 0) {
						Log.v("ExportContactsFromSimActivity", "number existed" + String.valueOf(iIndex));
						temCursor.close();
						continue;
					} else {
						temCursor.close();
						mContactsValues.clear();
						mContactsValues.put("name",
								temInfo.contactName);
						temInfo.pinyinName = ISToPinYin
								.getFullSpell(temInfo.contactName);
						mContactsValues.put("namepy",
								temInfo.pinyinName);
						temInfo.numType = ContactInfo
								.judgeNumberType(temInfo.mobileNum);
						mContactsValues
								.put("mobileNumber",
										temInfo.mobileNum);
						mContactsValues
								.put("isPersonalCard",
										"0");
						mContactsValues.put(
								"flag", "1");
						// parseId takes the new row's id from the URI that insert returns,
						// narrowed to int and kept on the entry.
						int contactId = (int) ContentUris
								.parseId(getContentResolver()
										.insert(
												ContactsInfoHolder.ContactsColumns.CONTENT_URI,
												mContactsValues));
						
						temInfo.contactId = contactId;
						if (temInfo.pinyinName != null
								&& (!"".equals(temInfo.pinyinName)))
							temInfo.firstChar = temInfo.pinyinName.charAt(0);
						ContactInfo.addNewContacts(temInfo, mApp);

						mContactsValues.clear();
						// Second insert: links the new contact to group 1 with blacklist_type and
						// hidden_type -1 and flag 1.
						mContactsValues
								.put("group_id",
										"1");
						mContactsValues
								.put("contact_id",
										String.valueOf(temInfo.contactId));
						mContactsValues.put("blacklist_type",
								"-1");
						mContactsValues
								.put(
										"hidden_type",
										"-1");
						mContactsValues
								.put(
										"flag",
										"1");
						getContentResolver()
								.insert(
										ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
										mContactsValues);
					}
				} catch (Exception e) {
					// Any exception on one entry is logged and the loop goes on with the next.
					Log.v("ExportContactsFromSimActivity", e.toString());
					continue;
				}

				if (mbCancel) {
					break;
				}
			}
				
			// After the loop, 113 tells the polling activity to close its dialog and finish.
			mApp.setInitialDataProgressInfo(113, 0, 0);

			stopSelf();
		}
	}
}
