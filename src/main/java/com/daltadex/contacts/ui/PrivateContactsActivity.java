/*
 * Shows the contacts of one group, whose id is the trailing id of the intent's data URI, as rows
 * that each carry a spinner; choosing an entry writes hidden_type back to the contacts-to-group
 * table. getPrivateContactslistDatas fills a flat list with four strings per contact, and the
 * adapter reads it in strides of four. Each pause registers a fresh MyPhoneCallListener, kept on
 * the application object so the earlier one can be stopped. On ringing, the listener rebuilds two
 * number lists from group_id 3 rows, ends calls from one and records calls from the other, and
 * after every state change deletes call-log entries for the second list.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.telecom.TelecomManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.daltadex.contacts.infoHolder.ContactsHiddenInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

public class PrivateContactsActivity extends Activity implements View.OnClickListener {

	/**
	 * Four entries per contact in the order id, name, first mobile number (may be null),
	 * hidden_type; getCount divides the size by 4 and getView reads position*4+k, so entries must
	 * always be added in groups of four.
	 */
	private List<String> privateContactslistDatas;
	private Button privateBackBtn;
	private Button privateEditBtn;

	private String contactsGroupName;
	/**
	 * Ids of contacts already in the group: taken from the intent, filled again while loading,
	 * passed to the add screen, and cleared before a reload.
	 */
	private HashSet<String> checkedSet;
	/**
	 * Holds at most one "id,type" pair at a time, because the spinner listener clears it before
	 * adding; savePrivateContactsType writes whatever it holds.
	 */
	private HashSet<String> privateContactslistTypeSet;

	/**
	 * ContentUris.parseId reads the group id from this URI, so it must end in a numeric id before
	 * loading or saving.
	 */
	private Uri mUri;
	/**
	 * Numbers with dashes removed, rebuilt on every ringing event and compared with incomingNumber
	 * by exact string equality; phoneHiddenlist below works the same way.
	 */
	private List<String> phoneBlacklist = new ArrayList<String>();
	private List<String> phoneHiddenlist = new ArrayList<String>();
	private String isBlackOrPrivate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.private_contacts_list);

		// 获取传递的参数
		getIntentParams();

		// The list is loaded and the bottom buttons shown only when the stored "password" and
		// "wrongPassword" preference values are equal.
		if (getSharedPreferences("private_password", Context.MODE_PRIVATE)
				.getString("password", "").equals(
						getSharedPreferences("private_password", Context.MODE_PRIVATE)
								.getString("wrongPassword", ""))) {
			// 从数据库取隐私联系人列表数据
			privateContactslistDatas = getPrivateContactslistDatas();
			findViewById(R.id.private_bottom_button_area).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.private_bottom_button_area).setVisibility(View.GONE);
			// An empty list keeps getCount at 0, so no rows are shown.
			privateContactslistDatas = new ArrayList<String>();
		}

		initializeLayout();
	}

	@Override
	protected void onPause() {
		// Runs on every pause, so the call listener stays registered after this screen is left,
		// and each pause replaces the previous listener.
		super.onPause();

		// 后台启动此Activity各时，执行一次拦截业务
		initializeBlacklist();
	}

	/**
	 * 初始化页面
	 */
	private void initializeLayout() {
		privateEditBtn = (Button) this.findViewById(R.id.private_edit_button);
		privateEditBtn.setOnClickListener(this);
		privateBackBtn = (Button) this.findViewById(R.id.private_cancel_button);
		privateBackBtn.setOnClickListener(this);

		initPrivateList();
	}

	/**
	 * 隐私联系人列表
	 */
	private void initPrivateList() {
		ListView privateContactslist = (ListView) this.findViewById(R.id.private_contact);
		// A new adapter is built on each call; onActivityResult relies on this to show rows for
		// the reloaded data.
		PrivateContactsAdapter privateContactsAdapter = new PrivateContactsAdapter();
		privateContactslist.setAdapter(privateContactsAdapter);

		privateContactslist.setDividerHeight(0);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.private_edit_button:
			actionToNextActivity("contacts_group_privateContactslist_add");
			break;
		case R.id.private_cancel_button:
			PrivateContactsActivity.this.finish();
			break;
		}
	}

	/**
	 * 获取传递的参数
	 */
	@SuppressWarnings("unchecked")
	public void getIntentParams() {
		// 记录已经选择的联系人id
		checkedSet = (HashSet<String>) getIntent().getSerializableExtra("checkedSet");
		// A missing extra becomes an empty set, so later add and clear calls have an object to
		// work on.
		if (checkedSet == null) {
			checkedSet = new HashSet<String>();
		}
		// The set is created here, so getIntentParams must run before any spinner selection can
		// reach the listener.
		if (privateContactslistTypeSet == null) {
			privateContactslistTypeSet = new HashSet<String>();
		}

		// 获取uri
		mUri = getIntent().getData();

		// 接受其它Activity传入的参数
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// 获取组名称
			contactsGroupName = bundle.getString("contactsGroupName");
		}
	}

	/**
	 * 页面跳转
	 */
	public void actionToNextActivity(String to) {
		// Only this target starts a screen; any other string does nothing.
		if ("contacts_group_privateContactslist_add".equals(to)) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// 组名
			bundle.putString("contactsGroupName", contactsGroupName);
			// Sends the checked ids, the marker "isPrivate", the group name and the same data URI,
			// and waits for a result under request code 1.
			intent.putExtra("checkedSet", checkedSet);
			intent.putExtra("isBlackOrPrivate", "isPrivate");
			// Bundle 追加
			intent.putExtras(bundle);
			intent.setData(mUri);
			intent.setClass(PrivateContactsActivity.this, ContactsBlackListAddActivity.class);
			// 进行带返回值跳转
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK reloads, whatever the requestCode; the set is cleared first because
		// getPrivateContactslistDatas adds every loaded id again.
		if (Activity.RESULT_OK == resultCode) {
			checkedSet.clear();
			// 从数据库取隐私联系人列表数据
			privateContactslistDatas = getPrivateContactslistDatas();
			// 初始化隐私联系人列表
			initPrivateList();

		}
	}

	/**
	 * 隐私联系人列表ListView的Adapter
	 */
	private class PrivateContactsAdapter extends BaseAdapter {

		private View privateContactsItemLayout;
		private TextView privateContactsItemId;
		private TextView privateContactsItemName;
		private TextView privateContactsItemMobile;

		@Override
		public int getCount() {
			// Integer division drops an incomplete group of entries; 12 entries give 3 rows.
			return privateContactslistDatas.size() / 4;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row on every call without reusing convertView, then fills it from the
		 * four entries at position*4.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// XML转化为View
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			privateContactsItemLayout = inflater.inflate(R.layout.black_list_item,
					null);
			// 获取控件
			privateContactsItemId = (TextView) privateContactsItemLayout
					.findViewById(R.id.blacklist_id);
			privateContactsItemName = (TextView) privateContactsItemLayout
					.findViewById(R.id.blacklist_name);
			// 拦截类型
			final String[] blacklistDropListDatas = { "隐藏电话和短信", "隐藏电话", "隐藏短信", "都不隐藏" };
			Spinner blacklistDropList = (Spinner) privateContactsItemLayout
					.findViewById(R.id.blacklist_drop_list);
			ArrayAdapter<String> blacklistDropListAdapter = new ArrayAdapter<String>(
					PrivateContactsActivity.this, android.R.layout.simple_spinner_item,
					blacklistDropListDatas);
			blacklistDropListAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			blacklistDropList.setAdapter(blacklistDropListAdapter);
			final int id = Integer.parseInt(privateContactslistDatas.get(position * 4));
			// The stored hidden_type is used as the spinner index, so it must be 0 to 3 to match
			// the four labels; a non-numeric value throws NumberFormatException.
			blacklistDropList.setSelection(Integer.parseInt(privateContactslistDatas
					.get(position * 4 + 3)));
			blacklistDropList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// Clearing first means one row is written per selection: choosing index 2 for
					// contact 15 stores "15,2", sets the list entry to "2" and updates hidden_type
					// to 2 for that contact in this group.
					privateContactslistTypeSet.clear();
					privateContactslistTypeSet.add(id + "," + arg2);
					privateContactslistDatas.set(position * 4 + 3, arg2 + "");
					// 更新拦截类型，在每个选项被选中的时候，执行一次更新动作
					savePrivateContactsType();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

			privateContactsItemMobile = (TextView) privateContactsItemLayout
					.findViewById(R.id.blacklist_mobile);
			// 设置值
			privateContactsItemId.setText(privateContactslistDatas.get(position * 4));
			privateContactsItemName.setText(privateContactslistDatas.get(position * 4 + 1));
			// The first-number helper can yield null when the contact has no number; the row then
			// shows a placeholder label.
			if (privateContactslistDatas.get(position * 4 + 2) == null) {
				privateContactsItemMobile.setText("手机：暂无");
			} else {
				privateContactsItemMobile.setText("手机：" + privateContactslistDatas.get(position * 4 + 2));
			}
			return privateContactsItemLayout;
		}
	}

	/**
	 * 在进入组成员列表时，将数据库中本组所对应的手机联系人信息获取到
	 */
	private List<String> getPrivateContactslistDatas() {
		// 用于存放手机联系人
		List<String> groupLinkmanListDatas = new ArrayList<String>();

		// 获取组id
		long groupId = ContentUris.parseId(mUri);

		// 从数据库将本组所对应的手机联系人信息获取到
		Cursor mCursor = managedQuery(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
				ContactsToGroupInfoHolder.PROJECTION,
				new StringBuilder("group_id = '").append(groupId)
						.append("' and hidden_type <> -1 and flag <> '2' and contact_id in (select _id from contacts)").toString(), null, "");
		// The selection keeps rows of this group whose hidden_type is not -1, flag is not '2' and
		// contact_id still exists in contacts; moveToFirst places the cursor regardless of the
		// earlier moveToNext, and an empty result leaves the loop unentered and returns an empty
		// list.
		mCursor.moveToNext();
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {

			// 获取手机联系人信息
			Cursor contactsCursor = managedQuery(ContactsInfoHolder.ContactsColumns.CONTENT_URI, ContactsInfoHolder.PROJECTION2,
					"_id = " + mCursor.getString(2), null, "");
			// Reads column 0 without checking the count; the subquery in the outer selection
			// limits rows to contact ids present in contacts.
			contactsCursor.moveToFirst();

			// Column 2 of the group cursor is the contact id and column 4 the hidden_type, which
			// becomes the fourth entry.
			checkedSet.add(contactsCursor.getInt(0) + "");
			// 联系人id
			groupLinkmanListDatas.add(contactsCursor.getInt(0) + "");
			// 联系人姓名
			groupLinkmanListDatas.add(contactsCursor.getString(1));
			// 联系人第一个手机号码
			String phoneNumber = ContactsInfoHolder.getFistNumOfContacts(contactsCursor, null);
			groupLinkmanListDatas.add(phoneNumber);
			// 拦截类型
			groupLinkmanListDatas.add(mCursor.getString(4));

			mCursor.moveToNext();
		}

		return groupLinkmanListDatas;
	}

	private void savePrivateContactsType() {
		// Each stored pair is split into contact id and type, and hidden_type is updated only on
		// the row matching both this group and that contact.
		long groupId = ContentUris.parseId(mUri);
		for (String idAndType : privateContactslistTypeSet) {
			String[] parts = idAndType.split(",");
			ContentValues vContacts = new ContentValues();
			vContacts.put("hidden_type", parts[1]);

			getContentResolver().update(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, vContacts,
					"group_id = '" + groupId + "' and contact_id = '" + parts[0] + "'", null);
		}
	}

	/**
	 * 检测隐私联系人的电话
	 * 
	 */
	private void initializeBlacklist() {
		// The listener reference lives on the application object so a later pause can stop the
		// earlier one with LISTEN_NONE before registering a new one.
		ContactsApp myApp = (ContactsApp) getApplicationContext();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (myApp.myPhoneCallListener != null) {
			tm.listen((PhoneStateListener) myApp.myPhoneCallListener, PhoneStateListener.LISTEN_NONE);
		}
		MyPhoneCallListener myPhoneCallListener = new MyPhoneCallListener();
		myApp.myPhoneCallListener = myPhoneCallListener;
		tm.listen(myPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);


	}

	/**
	 * An inner class, so it uses this activity's services, lists and query methods even after the
	 * screen is left.
	 */
	public class MyPhoneCallListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			switch (state) {

			// Restores the normal ringer mode whenever the phone returns to idle.
			case TelephonyManager.CALL_STATE_IDLE:
				// 此处表示 既不在通话状态，也不再响铃状态
				// 空闲状态
				// 通话和响铃完毕后把手机铃声恢复正常（以免下次通话时无声音）
				audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

				Log.i("-----------state2------------", state + "");
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				// 接电话
				break;

			// Both lists are rebuilt on each ring so that changes made since the last call take
			// effect; the first list is checked first, so a number present in both is only ended.
			case TelephonyManager.CALL_STATE_RINGING:
				// 此处表示响铃状态
				// 响铃

				initializeBlacklistDatas();
				initializeHiddenlistDatas();
				if (phoneBlacklist.contains(incomingNumber)) {
					// If the call-ending permission is missing, the SecurityException is dropped
					// and the call keeps ringing.
					try {
						((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).endCall();
					} catch (SecurityException e) {
					}
				} else if (phoneHiddenlist.contains(incomingNumber)) {

					// The contact is looked up by mobileNumber with dashes removed, matching how
					// the lists were built.
					Toast.makeText(PrivateContactsActivity.this, "收到消息", Toast.LENGTH_LONG).show();
					// 查找该联系人的姓名
					Cursor c = managedQuery(ContactsInfoHolder.ContactsColumns.CONTENT_URI, ContactsInfoHolder.PROJECTION,
							"replace(mobileNumber, '-', '') = ?", new String[] { incomingNumber }, "");
					c.moveToFirst();
					// A record is saved and the "new_private_content" broadcast sent only when a
					// contact matches; "0" is passed as phone_or_sms.
					if (c.getCount() > 0) {
						// 将电话信息保存到隐私联系人报表
						saveHiddenlistDatas(c.getInt(0) + "", incomingNumber, c.getString(1), "0");
						// 发送广播到主界面，更新隐私列表
						Intent intent = new Intent("new_private_content");
						sendBroadcast(intent);
					}
				}
				Log.i("-----------state2------------", state + "");

				break;
			}
			// Runs after every state change, not only ringing, deleting all call-log rows whose
			// number exactly equals each listed number; incomingNumber is reassigned, so super
			// receives the last listed number, or the original when the list is empty.
			for (int i = 0; i < phoneHiddenlist.size(); i++) {
				incomingNumber = phoneHiddenlist.get(i);

				Cursor cc = getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { "_id" },
						"number=?", new String[] { incomingNumber }, "");

				// On an empty cursor moveToFirst fails, isAfterLast is true and nothing is
				// deleted.
				cc.moveToFirst();

				while (!cc.isAfterLast()) {

					int id = cc.getInt(0);
					getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_id=?",
							new String[] { id + "" });
					cc.moveToNext();

				}
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}

	/**
	 * Rebuilds the list from group_id 3 rows whose flag is not '2'.
	 */
	private void initializeBlacklistDatas() {

		phoneBlacklist = new ArrayList<String>();

		// 从数据库将黑名单表中黑名单联系人信息获取到
		Cursor mCursor = managedQuery(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
				ContactsToGroupInfoHolder.PROJECTION, "group_id = '3' and flag <> '2'", null, "");
		mCursor.moveToFirst();

		while (!mCursor.isAfterLast()) {
			// Column 3 equal to "0" or "1" selects a row here; initializeHiddenlistDatas applies
			// the same test to column 4.
			if ("0".equals(mCursor.getString(3)) || "1".equals(mCursor.getString(3))) {

				// 获取该联系人的电话号码
				Cursor contactsCursor = managedQuery(ContactsInfoHolder.ContactsColumns.CONTENT_URI, ContactsInfoHolder.PROJECTION,
						"_id = " + mCursor.getString(2), null, "");
				contactsCursor.moveToFirst();
				// Skips contacts that are not found or have no number in column 2; dashes are
				// removed, so "555-0100" is stored as "5550100".
				if (contactsCursor.getCount() > 0 && contactsCursor.getString(2) != null) {
					phoneBlacklist.add(contactsCursor.getString(2).replace("-", ""));
				}
			}
			mCursor.moveToNext();
		}
	}

	private void initializeHiddenlistDatas() {

		phoneHiddenlist = new ArrayList<String>();

		// 从数据库将隐私表中隐私联系人信息获取到
		Cursor mCursor = managedQuery(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
				ContactsToGroupInfoHolder.PROJECTION, "group_id = '3' and flag <> '2'", null, "");
		mCursor.moveToFirst();

		while (!mCursor.isAfterLast()) {
			if ("0".equals(mCursor.getString(4)) || "1".equals(mCursor.getString(4))) {

				// 获取该联系人的电话号码
				Cursor contactsCursor = managedQuery(ContactsInfoHolder.ContactsColumns.CONTENT_URI, ContactsInfoHolder.PROJECTION,
						"_id = " + mCursor.getString(2), null, "");
				contactsCursor.moveToFirst();
				if (contactsCursor.getCount() > 0 && contactsCursor.getString(2) != null) {
					phoneHiddenlist.add(contactsCursor.getString(2).replace("-", ""));
				}
			}
			mCursor.moveToNext();
		}
	}

	/**
	 * Treats created_date as a duplicate key: if any record already has the current
	 * second-resolution timestamp, nothing is inserted.
	 */
	private void saveHiddenlistDatas(String contactId, String mobile, String name, String phoneOrSms) {

		Cursor c = getContentResolver().query(ContactsHiddenInfoHolder.ContactsHiddenInfoColumns.CONTENT_URI, null,
				"created_date = '" + getFormateSendDate() + " " + getFormateSendTime() + "'", null, "");
		if (c.getCount() == 0) {

			// 准备保存的数据
			ContentValues vContacts = new ContentValues();

			// 联系人ID
			vContacts.put("contact_id", contactId);
			// 联系人姓名
			vContacts.put("name", name);
			// 联系人手机
			vContacts.put("mobile_no", mobile);
			// 日期
			vContacts.put("created_date", getFormateSendDate() + " " + getFormateSendTime());
			// 内容
			vContacts.put("sms_content", "");
			// 电话还是短信
			vContacts.put("phone_or_sms", phoneOrSms);
			// 将数据保存到数据库
			getContentResolver().insert(ContactsHiddenInfoHolder.ContactsHiddenInfoColumns.CONTENT_URI, vContacts);
		}
		// Closed here because this cursor comes from query, not managedQuery.
		c.close();
	}

	/**
	 * 日期
	 */
	public String getFormateSendDate() {

		// Builds year/month/day with two-digit month and day; for month 3, day 7 the parts are
		// "03/" and "07".
		Calendar calendar = Calendar.getInstance();

		String fd = String.valueOf(calendar.get(Calendar.YEAR)).concat("/");

		// 月份补零
		String month = String.valueOf(calendar.get(Calendar.MONTH) + 1).concat("/");
		// Length 2 means a single digit plus the slash.
		if (month.length() == 2) {
			month = "0".concat(month);
		}
		fd = fd.concat(month);

		// 日期补零
		String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
		if (day.length() == 1) {
			day = "0".concat(day);
		}
		fd = fd.concat(day);

		return fd;

	}

	/**
	 * 时间
	 */
	public String getFormateSendTime() {
		// Builds hour:minute:second on the 24-hour clock with zero padding; 9:05:03 gives "09:",
		// "05:" and "03".
		Calendar calendar = Calendar.getInstance();
		String ft = "";

		// 小时补零
		String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)).concat(":");
		// As in the date, length 2 means one digit plus the colon.
		if (hour.length() == 2) {
			hour = "0".concat(hour);
		}
		ft = ft.concat(hour);

		// 分钟补零
		String minute = String.valueOf(calendar.get(Calendar.MINUTE)).concat(":");
		if (minute.length() == 2) {
			minute = "0".concat(minute);
		}
		ft = ft.concat(minute);

		// 秒补零
		String second = String.valueOf(calendar.get(Calendar.SECOND));
		if (second.length() == 1) {
			second = "0".concat(second);
		}
		ft = ft.concat(second);
		return ft;
	}
}
