/*
 * Shows the chat history of the contact chosen in ContactDetails, read from the static
 * mContactInfo, which must be loaded before this activity starts. On creation it queries every
 * message for that contact except auto-sent ones, newest first, and copies each row into a map. An
 * adapter then renders each map as a bubble on the own side or the other side, replacing bracketed
 * face tokens with images. The clear button deletes the same rows after confirmation and closes
 * the screen. The start button opens either a login screen or the chat screen, depending on the
 * application's status, and then closes this screen.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltadex.contacts.infoHolder.ContactsImInfoHolder;
import com.daltadex.contacts.util.ISSim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ContactDetailsMsg extends Activity implements View.OnClickListener{

	private  ListView mListView;
	private Button mClearBtn;
	private Button mStartMsgBtn;

	public ArrayList<Map<String, Object>> mMaplist;
	DetailsMsgListAdapter mAdapter;
	Dialog mDialog;
	Handler mHandler;
	
	private int mCount;
	private Cursor mCursor;
	private String mTempStr;
	private Map<String, Object> item;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_details_msg);
		
		initialView();
		displayView();
		
	}

	private void initialView(){
		mListView = (ListView)findViewById(R.id.contacts_msg_listview);
		mListView.setDividerHeight(0);
		// A transparent cache color hint keeps the list from painting a solid background behind
		// the rows while scrolling.
		mListView.setCacheColorHint(Color.parseColor("#00000000"));
		
		mClearBtn = (Button)findViewById(R.id.contact_clean_recorder);
		mClearBtn.setOnClickListener(this);
		
		mStartMsgBtn = (Button)findViewById(R.id.contact_start_msg);
		mStartMsgBtn.setOnClickListener(this);
	}
	
	private void displayView(){
		
		// The adapter keeps this same list object, so refilling it and calling msgUpdateNotify
		// refreshes the rows without building a new adapter.
		mMaplist = new ArrayList<Map<String,Object>>();	
		
		DisPlayListView(mMaplist);					
		mAdapter = new DetailsMsgListAdapter(this, mMaplist);
		mListView.setAdapter(mAdapter);
	}
	
	private void DisPlayListView(ArrayList<Map<String, Object>> list) {
		if(list != null)
			list.clear();
		// The contact id comes from the static holder set by ContactDetails, so this query selects
		// messages for whichever contact that screen loaded last.
		mTempStr = "contact_id = " + ContactDetails.mContactInfo.contactId + " and " +
		"message_type <> \'autosend\'";
		mCursor = managedQuery(ContactsImInfoHolder.ContactsImColumns.CONTENT_URI
				,ContactsImInfoHolder.PROJECTION
				,mTempStr
				,null
				,"time desc");
		
		if(mCursor.moveToFirst()) {
			do {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("imgIcon", mCursor.getString(ContactsImInfoHolder.PHOTO_ID_COLUMN));
				map.put("name",mCursor.getString(ContactsImInfoHolder.NAME_COLUMN));
				map.put("time",mCursor.getString(ContactsImInfoHolder.TIME_COLUMN));
				map.put("msg",mCursor.getString(ContactsImInfoHolder.MESSAGE_STR_COLUMN));
				map.put("msgType", mCursor.getString(ContactsImInfoHolder.MESSAGE_TYPE_COLUMN));
			
				list.add(map);//one row of "cursor" is a hashMap,several hashmap compose a list

			} while (mCursor.moveToNext());	
		}
		// The rows have been copied into maps, so the cursor is not needed after this. It leaves
		// the activity's management first, so that a restart does not requery it closed.
		stopManagingCursor(mCursor);
		mCursor.close();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.contact_clean_recorder:	
			// Deletion runs only when the positive button is pressed. It uses the same condition
			// as the list query, so it removes exactly the rows this screen showed, and then
			// closes the screen; the neutral button only dismisses the dialog.
			Dialog dlg = new AlertDialog.Builder(ContactDetailsMsg.this)
			.setTitle("提示")
			.setMessage("确定要删除所有聊天记录吗？")
			.setPositiveButton("确定",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton){
					String mMessageStr = "contact_id = " + ContactDetails.mContactInfo.contactId + " and " +
					"message_type <> \'autosend\'";
					getContentResolver().delete(ContactsImInfoHolder.ContactsImColumns.CONTENT_URI
							, mMessageStr, null);
					ContactDetailsMsg.this.finish();
				}
				})
				.setNeutralButton("返回", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						dialog.dismiss();
					}
				})
				.create();
				dlg.show();
			break;
		case R.id.contact_start_msg:
			Intent intent = new Intent();
			ContactsApp contactsApp = (ContactsApp) getApplicationContext();
			// When the application's mCurrentStatus is 0, the login activity opens. Otherwise the
			// contact id is added to the application's contacts set and passed as the "id" extra
			// to the chat activity.
			if (contactsApp.mCurrentStatus == 0) {
				intent.setClass(ContactDetailsMsg.this, contactsLoginActivity.class);
				startActivity(intent);
			} else {
				Set<String> mContactsSet = contactsApp.getContactsSet();
				mContactsSet.add(ContactDetails.mContactInfo.contactId);
				intent.putExtra("id", ContactDetails.mContactInfo.contactId);
				intent.setClass(ContactDetailsMsg.this, ContactsIMActivity.class);
				startActivity(intent);
			}
			// finish runs on both paths, so this screen closes whichever activity it opens.
			finish();
			break;
		default:
			break;
		}
		
	}
	

	private class DetailsMsgListAdapter extends BaseAdapter{
			
		ArrayList<Map<String,Object>> mItems;
		private LayoutInflater mInflater;
		private String mTempStr;
		
		public DetailsMsgListAdapter(Context context,ArrayList<Map<String,Object>> items){
			mInflater = LayoutInflater.from(context);	
			mItems = items;
		}
		
		public boolean onTouch(View arg0, MotionEvent arg1) {
			return false;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		public void msgUpdateNotify(){
			notifyDataSetChanged();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row layout holding both bubbles is inflated for every position, and the
			// bubble that does not match the sender is hidden.
			RelativeLayout layout = (RelativeLayout)((LayoutInflater)getSystemService
		    		(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contacts_details_msg_item, null);
			Button msgInfo = (Button)layout.findViewById(R.id.msg_info_my);
			Button msgInfoSender = (Button)layout.findViewById(R.id.msg_info_sender);
			TextView chatTimeText = (TextView)layout.findViewById(R.id.msg_time_my);
			TextView chatTimeTextSender = (TextView)layout.findViewById(R.id.msg_time_sender);
			item = mItems.get(position);
			// messages sent from this phone's own number are shown on the "my" side
			if(ISSim.getPhoneNumber(ContactDetailsMsg.this) != null
					&& item.get("name").equals(ISSim.getPhoneNumber(ContactDetailsMsg.this))) {
				msgInfo.setTextColor(getResources().getColor(R.drawable.white));
				msgInfo.setText(convertTextFace(item.get("msg").toString()));
				chatTimeText.setText(item.get("time").toString());
				msgInfoSender.setVisibility(View.GONE);
			} else {
				msgInfoSender.setTextColor(getResources().getColor(R.drawable.black));
				msgInfoSender.setText(convertTextFace(item.get("msg").toString()));
				chatTimeTextSender.setText(item.get("time").toString());
				msgInfo.setVisibility(View.GONE);
			}
			return layout;
		}
		
		/**
		 * Scans left to right for bracketed face tokens and covers each one with an image span, so
		 * the token's text is drawn as the matching picture while the string itself is unchanged.
		 */
		private SpannableString convertTextFace(String chatContents){
			SpannableString chatContentsSpan = new SpannableString(chatContents);
			int i = 0;//flag for while loop
			while(i < chatContents.length()) {
				int start = chatContents.indexOf("[", i);//flag begin
				int end = chatContents.indexOf("]", i);//flag end
				// Scanning stops when either bracket is missing from position i onward, and the
				// remaining text stays plain.
				if(start == -1 || end == -1) {
					break;
				}
				try {
					// The number is taken from five characters past the '[', so for "[face3]" the
					// id is "3", which selects facesImages[2]. A non-number, a number outside 1 to
					// 10, or a ']' found before the '[' throws, and the loop ends with the rest of
					// the text unchanged.
					String id = chatContents.substring(start+5, end);
					Drawable d = getResources().getDrawable(facesImages[Integer.parseInt(id)-1]);
					d.setBounds(0,0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
					// The span covers both brackets, and the scan then resumes just after the ']'.
					chatContentsSpan.setSpan(span, start, end + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					i = end + 1;
				} catch(Exception e) {
					break;
				}
			}
			return chatContentsSpan;
		}
	}
	
	/**
	 * Entry n-1 holds the image for token number n, so the valid token numbers run from 1 to 10.
	 */
	private int []facesImages = new int[]{
		R.drawable.face1, R.drawable.face2, R.drawable.face3,
		R.drawable.face4, R.drawable.face5, R.drawable.face6,
		R.drawable.face7, R.drawable.face8, R.drawable.face9,
		R.drawable.face10,
	};
}
