package com.daltadex.contacts.ui;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.telecom.TelecomManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.daltadex.contacts.infoHolder.ContactsHiddenInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BootReceiver extends BroadcastReceiver {

	private final String ACTION = "android.intent.action.BOOT_COMPLETED";
	private List<String> phoneBlacklist = new ArrayList<String>();
	private List<String> phoneHiddenlist = new ArrayList<String>();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ACTION)) {
			initializeBlacklist(context);
		}
	}

	private void initializeBlacklist(Context context) {

		ContactsApp myApp = (ContactsApp) context.getApplicationContext();

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A listener left from an earlier boot broadcast is unregistered first, so call-state
		// events never reach two listeners.
		if (myApp.myPhoneCallListener != null) {
			telephonyManager.listen((PhoneStateListener) myApp.myPhoneCallListener, PhoneStateListener.LISTEN_NONE);
		}
		MyPhoneCallListener myPhoneCallListener = new MyPhoneCallListener(context);
		myApp.myPhoneCallListener = myPhoneCallListener;
		telephonyManager.listen(myPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	public class MyPhoneCallListener extends PhoneStateListener {
		private Context context;

		public MyPhoneCallListener(Context context) {
			this.context = context;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				Log.i("-----------state3------------", state + "");
				// Returning to idle always restores the normal ringer mode.
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				initializeBlacklistDatas(context);
				initializeHiddenlistDatas(context);

				// A blacklisted number is hung up and never recorded as a hidden event, even if it
				// is also in the hidden list.
				if (phoneBlacklist.contains(incomingNumber)) {
					try {
						((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
					} catch (SecurityException e) {

					}
				} else {
					if (phoneHiddenlist.contains(incomingNumber)) {
						Cursor contactsCursor = context.getContentResolver().query(ContactsInfoHolder.ContactsColumns.CONTENT_URI,
								ContactsInfoHolder.PROJECTION, "replace(mobileNumber, '-', '') = ?", new String[] { incomingNumber }, "");
						contactsCursor.moveToFirst();
						if(contactsCursor.getCount() > 0){
							Toast.makeText(context, "收到消息", Toast.LENGTH_LONG).show();
							String contactId = contactsCursor.getInt(0) + "";
							// The call path always passes "0" as phoneOrSms.
							saveHiddenlistDatas(contactId, incomingNumber, contactsCursor.getString(1), "0", context);
							
							// Listeners of "new_private_content" are told a new hidden record was
							// stored.
							Intent intent = new Intent("new_private_content");
							context.sendBroadcast(intent);
							
						}

					}
				}
				Log.i("-----------state3------------", state + "");
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
			}
			// Remove call log entries of all hidden numbers
			for (int i = 0; i < phoneHiddenlist.size(); i++) {
				incomingNumber = phoneHiddenlist.get(i);

				Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { "_id" }, "number=?",
						new String[] { incomingNumber }, "");
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int callId = cursor.getInt(0);
					context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=?",
							new String[] { callId + "" });

					cursor.moveToNext();
				}
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}

	private void initializeBlacklistDatas(Context context) {

		// The list is rebuilt on every ringing event, so group changes take effect on the next
		// call without a restart.
		phoneBlacklist = new ArrayList<String>();

		Cursor blackListCursor = context.getContentResolver().query(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
				ContactsToGroupInfoHolder.PROJECTION, "group_id = '3' and flag <> '2'", null, "");
		blackListCursor.moveToFirst();

		while (!blackListCursor.isAfterLast()) {

			// Only linked rows whose column 3 holds "0" or "1" count as blacklisted; the hidden
			// list reads the same rows but tests column 4.
			if ("0".equals(blackListCursor.getString(3))
					|| "1".equals(blackListCursor.getString(3))) {
				Cursor contactsCursor = context.getContentResolver().query(ContactsInfoHolder.ContactsColumns.CONTENT_URI,
						ContactsInfoHolder.PROJECTION, "_id = " + blackListCursor.getString(2), null,
						"");
				contactsCursor.moveToFirst();
				if (contactsCursor.getCount() > 0 && contactsCursor.getString(2) != null) {
					// Dashes are stripped because incomingNumber is later matched by exact string
					// equality.
					phoneBlacklist.add(contactsCursor.getString(2).replace("-", ""));
				}

			}

			blackListCursor.moveToNext();
		}

	}

	private void initializeHiddenlistDatas(Context context) {

		phoneHiddenlist = new ArrayList<String>();

		Cursor hiddenListCursor = context.getContentResolver().query(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
				ContactsToGroupInfoHolder.PROJECTION, "group_id = '3' and flag <> '2'", null, "");
		hiddenListCursor.moveToFirst();

		while (!hiddenListCursor.isAfterLast()) {

			if ("0".equals(hiddenListCursor.getString(4))
					|| "1".equals(hiddenListCursor.getString(4))) {
				Cursor contactsCursor = context.getContentResolver().query(ContactsInfoHolder.ContactsColumns.CONTENT_URI,
						ContactsInfoHolder.PROJECTION, "_id = " + hiddenListCursor.getString(2), null,
						"");
				contactsCursor.moveToFirst();
				if (contactsCursor.getCount() > 0 && contactsCursor.getString(2) != null) {
					phoneHiddenlist.add(contactsCursor.getString(2).replace("-", ""));
				}

			}

			hiddenListCursor.moveToNext();
		}

	}

	private void saveHiddenlistDatas(String contactId, String mobileNo, String name, String phoneOrSms, Context context) {

		// Records are keyed by creation time to the second, so a second event within the same
		// second is not stored.
		Cursor cursor = context.getContentResolver().query(ContactsHiddenInfoHolder.ContactsHiddenInfoColumns.CONTENT_URI, null,
				"created_date = '" + getFormateSendDate()+" "+getFormateSendTime() +"'", null, "");

		if(cursor.getCount() == 0){
			ContentValues values = new ContentValues();
			values.put("contact_id", contactId);
			values.put("name", name);
			values.put("mobile_no", mobileNo);
			values.put("created_date", getFormateSendDate()+" "+getFormateSendTime());
			values.put("sms_content", "");
			values.put("phone_or_sms", phoneOrSms);
			context.getContentResolver().insert(ContactsHiddenInfoHolder.ContactsHiddenInfoColumns.CONTENT_URI, values);
		}
		cursor.close();
	}

	public String getFormateSendDate() {
		Calendar ca = Calendar.getInstance();
		String year = ca.get(Calendar.YEAR) + "/";
		// Calendar.MONTH is zero-based; month 3 gives "3/", padded to "03/", for a "yyyy/MM/dd"
		// result.
		String month = (ca.get(Calendar.MONTH) + 1) + "/";
		if (month.length() == 2) {
			month = "0" + month;
		}
		String day = ca.get(Calendar.DAY_OF_MONTH) + "";
		if (day.length() == 1) {
			day = "0" + day;
		}
		return year + month + day;
	}

	public String getFormateSendTime() {
		Calendar ca = Calendar.getInstance();
		String hour = ca.get(Calendar.HOUR_OF_DAY) + ":";
		// Length 2 means one digit plus the colon; hour 7 becomes "07:", giving "HH:mm:ss".
		if (hour.length() == 2) {
			hour = "0" + hour;
		}
		String minute = ca.get(Calendar.MINUTE) + ":";
		if (minute.length() == 2) {
			minute = "0" + minute;
		}
		String second = ca.get(Calendar.SECOND) + "";
		if (second.length() == 1) {
			second = "0" + second;
		}
		return hour + minute + second;
	}
}
