/*
 * Shows the members of one contact group that have a blacklist setting and lets the interception
 * type of each row be changed; when the screen pauses, it installs a call-state listener that acts
 * on incoming calls. The group comes from the intent's data Uri. getBlacklistDatas reads the
 * group's members into a flat list of four strings per contact, and BlacklistAdapter renders that
 * list; each row's spinner writes a changed type straight back through saveBlacklistType. An empty
 * list opens ContactsBlackListAddActivity, and a RESULT_OK reply reloads the list. The listener is
 * kept on the application object so that pausing again replaces it rather than adding a second
 * one.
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

import com.daltadex.contacts.ui.R;
import com.daltadex.contacts.infoHolder.ContactsHiddenInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsHiddenInfoHolder.ContactsHiddenInfoColumns;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder.ContactsColumns;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder.ContactsToGroupColumns;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

public class BlacklistActivity extends Activity implements View.OnClickListener{
	
	// 编辑按钮
	private Button editBtn;
	
	private Button backBtn;
    // listView列表数据
	private List<String> blacklistDatas;
	
	/**
	 * Read from the intent extras and only passed on, unchanged, to the add screen.
	 */
	private String contactsGroupName;
	
	private String isBlackOrPrivate;
	// 已选择的黑名单的类型
	private HashSet<String> blacklistTypeSet;
	// 已经选中的黑名单
	private HashSet<String> checkedSet;
	
	/**
	 * Content Uri of the group being shown; ContentUris.parseId takes the group id from its last
	 * path segment for every group query here.
	 */
	private Uri mUri;
	
	// 是否第一次执行onResume
	private boolean mBFirstResume = true;

	
	
	/**
	 * Dash-free numbers of group 3 members whose type blocks calls, rebuilt each time a call
	 * rings.
	 */
	private List<String> phoneBlacklist = new ArrayList<String>();
	
	/**
	 * Dash-free numbers of group 3 members whose privacy type is 0 or 1; the call-log purge in the
	 * listener walks this list on every state change.
	 */
	private List<String> phoneHiddenlist = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.black_contacts_list);
		// Must run before getBlacklistDatas, because that method parses the group id from mUri,
		// which is set here.
		getIntentParams();
		blacklistDatas = getBlacklistDatas();
		// With no members to show, the user is sent straight to the add screen; the layout is
		// still built behind it.
		if(blacklistDatas.size() == 0) {
			actionToNextActivity("contacts_group_blacklist_add");
		}
	
		initializeLayout();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// 初始化黑名单
		initializeBlacklist();
		
	}
	
	@Override 
	public void onResume() {
		super.onResume();
		// The first resume only clears the flag. A later resume with the list still empty means
		// the user came back from the add screen without adding anyone, so the screen closes.
		// onActivityResult runs before this and reloads the list, so a successful add keeps the
		// screen open.
		if(mUri != null && blacklistDatas.size() == 0 && mBFirstResume) {
			mBFirstResume = false;
			actionToNextActivity("contacts_group_linkman_select");
		} else if(blacklistDatas.size() == 0 && !mBFirstResume) {
			finish();
		}
	}
	
	private void initializeLayout() {
		// 编辑按钮
		editBtn = (Button)this.findViewById(R.id.blacklist_edit_button);
		editBtn.setOnClickListener(this);
		// 取消按钮
		backBtn = (Button)this.findViewById(R.id.blacklist_cancel_button);
		backBtn.setOnClickListener(this);
		// 黑名单
		initBlackList();
		
	}
	
	// 初始化黑名单
	private void initBlackList() {

		ListView blackList = (ListView)this.findViewById(R.id.black_list);
		BlacklistAdapter blacklistAdapter = new BlacklistAdapter();
		// A fresh adapter is attached on every call, so a reloaded blacklistDatas is shown without
		// calling notifyDataSetChanged.
		blackList.setAdapter(blacklistAdapter);
		blackList.setDividerHeight(0);
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// 编辑按钮
		case R.id.blacklist_edit_button :
			actionToNextActivity("contacts_group_blacklist_add");
			break;
		// 取消按钮
		case R.id.blacklist_cancel_button :
			finish();
			break;
		default:
			break;
		
		}
	}
	
	public void getIntentParams() {
		// The set of already-chosen contact ids travels to and from the add screen; if it is
		// absent, it starts empty.
		checkedSet = (HashSet<String>) this.getIntent().getSerializableExtra(
				"checkedSet");
		if (checkedSet == null) {
			checkedSet = new HashSet<String>();
		}
		if (blacklistTypeSet == null) {
		    blacklistTypeSet = new HashSet<String>();
	    }
		mUri = getIntent().getData();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			contactsGroupName = bundle.getString("contactsGroupName");
		}
	}
	
	/**
	 * 打开选择联系人界面
	 */
	public void actionToNextActivity(String to) {
		// Only this target opens a screen; any other string leaves this method with nothing done.
		if ("contacts_group_blacklist_add".equals(to)) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("contactsGroupName",
					contactsGroupName);
			// checkedSet is filled by getBlacklistDatas, so the add screen receives the current
			// members as already selected.
			intent.putExtra("checkedSet", checkedSet);
			intent.putExtra("isBlackOrPrivate", "isBlack");
			intent.putExtras(bundle);
			intent.setData(mUri);
			intent.setClass(this,
					ContactsBlackListAddActivity.class);
			startActivityForResult(intent, 0);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The set is cleared first so that getBlacklistDatas refills it with exactly the members
		// now in the group.
		if (resultCode == RESULT_OK) {
			checkedSet.clear();
			blacklistDatas = getBlacklistDatas();
			initBlackList();
		}
	}
	
	// 获取黑名单的数据
	private List<String> getBlacklistDatas() {
		List<String> groupLinkmanListDatas = new ArrayList<String>();
		long groupId = ContentUris.parseId(mUri);
		// Skips members whose blacklist_type is -1 or whose flag is 2. Column 2 of each row is the
		// contact id and column 3 is the type, which becomes the fourth entry of each record.
		Cursor mCursor = managedQuery(ContactsToGroupColumns.CONTENT_URI,
				ContactsToGroupInfoHolder.PROJECTION, "group_id = " + "'" + groupId + "' and " + "blacklist_type" + " <> '-1' and " + "flag" + " <> 2 and contact_id in (select _id from contacts)", null, "");
		mCursor.moveToNext();
		// The cursor ends up positioned on the first row; an empty result is already after the
		// last row, so the loop does not run.
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			// The query keeps only members whose contact row exists, so getInt finds a row.
			Cursor mCursor2 = managedQuery(ContactsColumns.CONTENT_URI,
					ContactsInfoHolder.PROJECTION2, "_id = " + mCursor.getString(2), null, "");
			mCursor2.moveToFirst();
			// Each listed contact id also goes into checkedSet, which is later handed to the add
			// screen.
			checkedSet.add(mCursor2.getInt(0) + "");
			
			// Records are four entries long: id, name, first phone number, type. For example,
			// "12", "Ann", "5550100", "1" forms one row, and getView reads them at position*4
			// through position*4+3.
			groupLinkmanListDatas.add(mCursor2.getInt(0) + "");
			groupLinkmanListDatas.add(mCursor2.getString(1));
			String phoneNumber = ContactsInfoHolder.getFistNumOfContacts(mCursor2, null);
			groupLinkmanListDatas.add(phoneNumber);
			groupLinkmanListDatas.add(mCursor.getString(3));
			mCursor.moveToNext();
		}
		return groupLinkmanListDatas;
	}
	
	// 保存黑名单的类型
	private void saveBlacklistType() {
		long groupId = ContentUris.parseId(mUri);
		// Each entry has the form "contactId,type". For example, "12,1" sets blacklist_type 1 on
		// the row for contact 12 in this group.
		for (String temp : blacklistTypeSet) {
			String[] contactsAndGroupId = temp.split(",");
    		ContentValues values = new ContentValues();
    		values.put("blacklist_type", contactsAndGroupId[1]);
    		getContentResolver().update(ContactsToGroupColumns.CONTENT_URI, values, "group_id = " + "'" + groupId + "' and " + "contact_id" + " = " + "'" + contactsAndGroupId[0] + "'", null);
		}
	}
	
	private class BlacklistAdapter extends BaseAdapter {
		
		// 黑名单列表项
		private View blacklistItemLayout;
		// 联系人id
		private TextView blacklistItemId;
		// 联系人姓名
		private TextView blacklistItemName;
		// 联系人号码
		private TextView blacklistItemMobile;
		
		@Override
		public int getCount() {
			// One list row per four-string record.
			return blacklistDatas.size()/4;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is not reused.
			blacklistItemLayout = ((LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.black_list_item, null);
			
			// id
			blacklistItemId = (TextView)blacklistItemLayout.findViewById(R.id.blacklist_id);
			// name
			blacklistItemName = (TextView)blacklistItemLayout.findViewById(R.id.blacklist_name);
			final String[] blacklistDropListDatas = {"拦截电话和短信", "拦截电话", "拦截短信", "都不拦截"};
			Spinner blacklistDropList = (Spinner)blacklistItemLayout.findViewById(R.id.blacklist_drop_list);
			ArrayAdapter<String> blacklistDropListAdapter = new ArrayAdapter<String>(BlacklistActivity.this, android.R.layout.simple_spinner_item, blacklistDropListDatas);
			blacklistDropListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
			blacklistDropList.setAdapter(blacklistDropListAdapter);
			// Kept final so the spinner listener below can capture the contact id for this row.
			final int id = Integer.parseInt(blacklistDatas.get(position * 4));
			
			// The stored type is used directly as the spinner index, so types 0 to 3 line up with
			// the four options above.
			blacklistDropList.setSelection(Integer.parseInt(blacklistDatas.get(position * 4 + 3)));
			blacklistDropList.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int blacklistType, long arg3) {
					// Only the row just changed is written: the set is emptied, then holds one
					// "contactId,index" entry such as "12,1". The row's cached type follows, so a
					// rebuilt row shows it.
					blacklistTypeSet.clear();
		    		blacklistTypeSet.add(id + "" + "," + blacklistType);
		    		blacklistDatas.set(position * 4 + 3, blacklistType + "");
		    		saveBlacklistType();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}	
			});
			// mobile
			blacklistItemMobile = (TextView)blacklistItemLayout.findViewById(R.id.blacklist_mobile);
			
			blacklistItemId.setText(blacklistDatas.get(position * 4));
			blacklistItemName.setText(blacklistDatas.get(position * 4 + 1));
			// A contact with no phone number gets a null third entry, and that shows as an empty
			// field.
			if (blacklistDatas.get(position * 4 + 2) == null) {
				blacklistItemMobile.setText("");
			} else {
				blacklistItemMobile.setText(blacklistDatas.get(position * 4 + 2));
			}
			
			return blacklistItemLayout;
		}
	}
	
	// 初始化黑名单拦截
	private void initializeBlacklist() {
		MyPhoneCallListener myPhoneCallListener;
		// The application object holds the current listener, so the previous registration can be
		// cancelled before the new one is made.
		ContactsApp myApp = (ContactsApp)getApplicationContext();		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(myApp.myPhoneCallListener != null){
		    tm.listen((PhoneStateListener) myApp.myPhoneCallListener, PhoneStateListener.LISTEN_NONE);
		}
		
	    myPhoneCallListener = new MyPhoneCallListener();
	    myApp.myPhoneCallListener = myPhoneCallListener;
	    // From here on, the listener runs for every call-state change, even after this screen is
	    // closed.
	    tm.listen(myPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	private void initializeBlacklistDatas(){
		phoneBlacklist = new ArrayList<String>();
		// 获取分组3中的联系人
		Cursor cursor = managedQuery(ContactsToGroupColumns.CONTENT_URI,
				ContactsToGroupInfoHolder.PROJECTION, "group_id = '3' and " + "flag" + " <> '2'", 
				null, "");
		 cursor.moveToFirst(); 
		 while (!cursor.isAfterLast()){
			//当黑名单类型为接打电话和收发短信时则记录
			//0：拦截所有接打电话和收发短信；1：拦截接打电话； 2：拦截收发短信
			if("0".equals(cursor.getString(3)) || "1".equals(cursor.getString(3))){
				Cursor c = managedQuery(ContactsColumns.CONTENT_URI, ContactsInfoHolder.PROJECTION, 
						"_id = " + cursor.getString(2), null, "");
				c.moveToFirst();
				if(c.getCount() > 0 && c.getString(2) != null){
					// Dashes are stripped before storing, for example "555-0100" becomes
					// "5550100", because the incoming number is matched by exact string
					// comparison.
					phoneBlacklist.add(c.getString(2).replace("-",""));
				}
			} 	
			cursor.moveToNext();
		 }   		
	}
	
	private void initializeHiddenlistDatas(){
		phoneHiddenlist = new ArrayList<String>();
		// 获取分组3中的联系人
		Cursor cursor = managedQuery(ContactsToGroupColumns.CONTENT_URI,
				ContactsToGroupInfoHolder.PROJECTION, "group_id = '3' and " + "flag" + " <> '2'", 
				null, "");
		 cursor.moveToFirst(); 
		 while (!cursor.isAfterLast()){
			// 隐私类型为0或1时记录号码
			if("0".equals(cursor.getString(4)) || "1".equals(cursor.getString(4))){
				Cursor c = managedQuery(ContactsColumns.CONTENT_URI, ContactsInfoHolder.PROJECTION, 
						"_id = " + cursor.getString(2), null, "");
				c.moveToFirst();
				if(c.getCount() > 0 && c.getString(2) != null){
					phoneHiddenlist.add(c.getString(2).replace("-",""));
				}
			} 	
			cursor.moveToNext();
		 }   		
	}
	
	// 保存隐私来电记录，同一时间只保存一条
	private void saveHiddenlistDatas(String contactId, String mobile, String name, String phoneOrSms) {
		Cursor c = getContentResolver().query(ContactsHiddenInfoColumns.CONTENT_URI, null,
				"created_date = '" + getFormateSendDate() + " " + getFormateSendTime() + "'", null, "");
		if (c.getCount() == 0) {
			ContentValues values = new ContentValues();
			values.put("contact_id", contactId);
			values.put("name", name);
			values.put("mobile_no", mobile);
			values.put("created_date", getFormateSendDate() + " " + getFormateSendTime());
			values.put("sms_content", "");
			values.put("phone_or_sms", phoneOrSms);
			getContentResolver().insert(ContactsHiddenInfoColumns.CONTENT_URI, values);
		}
		c.close();
	}
	
	// 当前日期，格式 yyyy/MM/dd
	public String getFormateSendDate() {
		Calendar calendar = Calendar.getInstance();
		String year = calendar.get(Calendar.YEAR) + "/";
		String month = (calendar.get(Calendar.MONTH) + 1) + "/";
		// "3/" has length 2 and becomes "03/", while "11/" stays as it is.
		if (month.length() == 2) {
			month = "0" + month;
		}
		String day = calendar.get(Calendar.DAY_OF_MONTH) + "";
		if (day.length() == 1) {
			day = "0" + day;
		}
		return year + month + day;
	}
	
	// 当前时间，格式 HH:mm:ss
	public String getFormateSendTime() {
		Calendar calendar = Calendar.getInstance();
		String hour = calendar.get(Calendar.HOUR_OF_DAY) + ":";
		// The colon counts toward the length, so "9:" has length 2 and is padded to "09:".
		if (hour.length() == 2) {
			hour = "0" + hour;
		}
		String minute = calendar.get(Calendar.MINUTE) + ":";
		if (minute.length() == 2) {
			minute = "0" + minute;
		}
		String second = calendar.get(Calendar.SECOND) + "";
		if (second.length() == 1) {
			second = "0" + second;
		}
		return hour + minute + second;
	}
	
	/**
	 * 监听来电
	 */
	@SuppressWarnings("static-access")
	public class MyPhoneCallListener extends PhoneStateListener{

		public void onCallStateChanged(int state, String incomingNumber) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			switch(state){
			    //电话等待接听
				case TelephonyManager.CALL_STATE_RINGING :					
					// Both lists are rebuilt from the provider on every ringing call, so changes
					// made on the screen take effect at the next call.
					initializeBlacklistDatas();
					initializeHiddenlistDatas();
					// A blacklisted caller is hung up; if the app lacks permission, the
					// SecurityException is ignored and the call keeps ringing.
					if(phoneBlacklist.contains(incomingNumber)){
						try {
							((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).endCall();
						} catch (SecurityException e) {
							
						}
    				} else if (phoneHiddenlist.contains(incomingNumber)) {
						Cursor cursor = managedQuery(ContactsColumns.CONTENT_URI, ContactsInfoHolder.PROJECTION,
								"replace(mobileNumber, '-', '') = ?", new String[] { incomingNumber }, "");
						cursor.moveToFirst();
						if (cursor.getCount() > 0) {
							Toast.makeText(BlacklistActivity.this, "收到消息", Toast.LENGTH_LONG).show();
							// The record gets phone_or_sms "0", and the broadcast lets other
							// screens pick up the new private entry.
							saveHiddenlistDatas(cursor.getInt(0) + "", incomingNumber, cursor.getString(1), "0");
							Intent intent = new Intent("new_private_content");
							sendBroadcast(intent);
						}
					}
					Log.i("-----------state4------------", state +"");
			     break; 
			    //电话挂机
				case TelephonyManager.CALL_STATE_IDLE :
					Log.i("-----------state4------------", state +"");
					// With no break, this case falls through into default, which ends the switch.
					audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
								
			     default:
			    	 break;

					
			}
			// 删除隐私号码的通话记录
			for (int i = 0; i < phoneHiddenlist.size(); i++) {
				incomingNumber = phoneHiddenlist.get(i);
				Cursor cc = getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] { "_id" },
						"number=?", new String[] { incomingNumber }, "");
				cc.moveToFirst();
				while (!cc.isAfterLast()) {
					int id = cc.getInt(0);
					getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_id=?", new String[] { id + "" });
					cc.moveToNext();
				}
			}
			// The loop reuses incomingNumber, so when the hidden list is not empty the superclass
			// receives the last hidden number.
			super.onCallStateChanged(state, incomingNumber);
		}
		
	}

	
}
