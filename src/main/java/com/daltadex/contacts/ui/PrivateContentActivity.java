/*
 * Shows the records stored through ContactsHiddenInfoHolder and lets the user open, delete or
 * clear them. Each list is backed by a flat List<String> that a loader method fills with five
 * strings per record, and an inner adapter slices those strings back into row views. Both lists
 * load only when the two stored preference strings match; otherwise they start empty. The
 * broadcast, the menu's clear action and the delete dialog each reload both lists, pass the new
 * list objects to the adapters and call notifyData.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltadex.contacts.infoHolder.ContactsHiddenInfoHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists hidden records from ContactsHiddenInfoHolder in two lists, SMS and phone. Tapping a row
 * opens the record's detail and asks for confirmation before deleting that record.
 */
public class PrivateContentActivity extends Activity implements AdapterView.OnItemClickListener{
	
	/**
	 * Broadcast action the receiver registered in initializeLayout listens for; sending it makes
	 * this screen reload both lists.
	 */
	public static final String NEW_PRIVATE_CONTENT = "new_private_content";
	
	private PrivateContentListAdapter privateContentSMSListAdapter;
	private PrivateContentListAdapter privateContentPhoneListAdapter;
	private BroadcastReceiver receiver;
	
	private List<String> privateContentSMSListDatas;
	private List<String> privateContentPhoneListDatas;
	/**
	 * URI of the most recently tapped record, or null before any tap; the detail launch and the
	 * delete dialog both read it.
	 */
	private Uri mUri;
	/**
	 * Row view that was highlighted last, so the next tap can reset its background; null until the
	 * first tap.
	 */
	private View preClickItem = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.private_content);
		
		initializeLayout();
	}

	private void initializeLayout() {
		// Both values come from the "private_password" preferences file and default to an empty
		// string when missing.
		String password = getSharedPreferences("private_password", Context.MODE_PRIVATE).getString("password", "");
		String wrongPassword = getSharedPreferences("private_password", Context.MODE_PRIVATE).getString("wrongPassword", "");
		// The same comparison is repeated for the phone list and again inside the receiver, which
		// captures both strings, so a mismatch keeps the lists empty even after a broadcast.
		if (password.equals(wrongPassword)){
			getPrivateContactsSMSlistDatas();
		} else {
			// An empty list rather than null lets the adapter's getCount return 0 for this case.
			privateContentSMSListDatas = new ArrayList<String>();
		}
		ListView contactsSMSGroupList = (ListView) findViewById(R.id.contacts_private_content_sms_list);
		privateContentSMSListAdapter = new PrivateContentListAdapter();
		privateContentSMSListAdapter.setPrivateContentListDatas(privateContentSMSListDatas);
		contactsSMSGroupList.setAdapter(privateContentSMSListAdapter);
		contactsSMSGroupList.setOnItemClickListener(this);
		
		if (password.equals(wrongPassword)){
			getPrivateContactsPhonelistDatas();
		} else {
			privateContentPhoneListDatas = new ArrayList<String>();
		}
		ListView contactsPhoneGroupList = (ListView) findViewById(R.id.contacts_private_content_phone_list);
		privateContentPhoneListAdapter = new PrivateContentListAdapter();
		privateContentPhoneListAdapter.setPrivateContentListDatas(privateContentPhoneListDatas);
		contactsPhoneGroupList.setAdapter(privateContentPhoneListAdapter);
		contactsPhoneGroupList.setOnItemClickListener(this);
		contactsPhoneGroupList.setFocusable(false);
		
		// Reloads both lists on a broadcast only when the password comparison made at startup passed.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!password.equals(wrongPassword)) {
					return;
				}
				getPrivateContactsSMSlistDatas();
				privateContentSMSListAdapter.setPrivateContentListDatas(privateContentSMSListDatas);
				privateContentSMSListAdapter.notifyData();
				
				getPrivateContactsPhonelistDatas();
				privateContentPhoneListAdapter.setPrivateContentListDatas(privateContentPhoneListDatas);
				privateContentPhoneListAdapter.notifyData();
			}
		};
		// Registered once per creation and unregistered in onDestroy; the two calls must stay
		// paired.
		registerReceiver(receiver, new IntentFilter(NEW_PRIVATE_CONTENT));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	/**
	 * Highlights the tapped row and restores the previous row's background. It then keeps the
	 * row's record URI for the detail screen and the delete dialog.
	 */
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		//before click item,change the last one's background to normal
		if(preClickItem!=null){
			preClickItem.setBackgroundResource(R.drawable.bg_list);	
		}
		//set click item background.
		preClickItem = v;
		v.setBackgroundResource(R.drawable.jiaodian_list_green);
		
		TextView privateContentListItemId = (TextView) v.findViewById(R.id.private_content_list_item_id);
		// The hidden id view holds the text that getView wrote from cursor column 0, so text "7"
		// gives CONTENT_URI with /7 appended. Integer.parseInt throws if that text is not a whole
		// number.
		mUri =  ContentUris.withAppendedId(ContactsHiddenInfoHolder.ContactsHiddenInfoColumns.CONTENT_URI, Integer.parseInt(privateContentListItemId.getText().toString()));
		// The first showDialog(1) builds the dialog through onCreateDialog(1). The detail activity
		// is started right after, and both use the mUri set above.
		showDialog(1);
		actionToNextActivity("private_content_detail");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.private_content_option, menu);
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_private_content_delete:
				// No selection or arguments are passed, so the delete is not restricted to any
				// rows.
				getContentResolver().delete(ContactsHiddenInfoHolder.ContactsHiddenInfoColumns.CONTENT_URI, null, null);
				Toast.makeText(this, "成功清空私密内容！", Toast.LENGTH_LONG).show();
				
				getPrivateContactsSMSlistDatas();
				privateContentSMSListAdapter.setPrivateContentListDatas(privateContentSMSListDatas);
				privateContentSMSListAdapter.notifyData();
				
				getPrivateContactsPhonelistDatas();
				privateContentPhoneListAdapter.setPrivateContentListDatas(privateContentPhoneListDatas);
				privateContentPhoneListAdapter.notifyData();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void actionToNextActivity(String to){
		if("private_content_detail".equals(to)){
			Intent intent = new Intent(this, PrivateContentDetailActivity.class);
			intent.setData(mUri);
			startActivity(intent);
		}
	}
	
	private void getPrivateContactsPhonelistDatas(){
		// A new list is created on every call, so each caller must pass it to the adapter again;
		// the adapter still points at the old list until setPrivateContentListDatas runs.
		privateContentPhoneListDatas = new ArrayList<String>();
		Cursor cursor = managedQuery(ContactsHiddenInfoHolder.ContactsHiddenInfoColumns.CONTENT_URI, ContactsHiddenInfoHolder.PROJECTION ,
				"phone_or_sms = '0'", null , "");
		// On an empty cursor, moveToFirst fails and isAfterLast is already true, so the loop adds
		// nothing.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()){
			// Each record adds five strings in adapter order: id, name from column 2, bracketed
			// date from column 4, number from column 3, and an empty placeholder. The placeholder
			// keeps phone rows at the five-string stride that getView indexes by.
			privateContentPhoneListDatas.add(cursor.getInt(0) + "");
			privateContentPhoneListDatas.add(cursor.getString(2));
			privateContentPhoneListDatas.add("["+ cursor.getString(4) + "]");
			privateContentPhoneListDatas.add(cursor.getString(3));
			privateContentPhoneListDatas.add("");
			cursor.moveToNext();
		}
	}
	
	private void getPrivateContactsSMSlistDatas(){
		privateContentSMSListDatas = new ArrayList<String>();
		Cursor cursor = managedQuery(ContactsHiddenInfoHolder.ContactsHiddenInfoColumns.CONTENT_URI, ContactsHiddenInfoHolder.PROJECTION ,
				"phone_or_sms = '1'", null , "");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()){
			privateContentSMSListDatas.add(cursor.getInt(0) + "");
			privateContentSMSListDatas.add(cursor.getString(2));
			privateContentSMSListDatas.add("["+ cursor.getString(4) + "]");
			privateContentSMSListDatas.add(cursor.getString(3));
			// SMS records fill the fifth slot with column 5 instead of the empty placeholder the
			// phone loader uses.
			privateContentSMSListDatas.add(cursor.getString(5));
			cursor.moveToNext();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than 1 falls through and returns null.
		Dialog deleteDialog = null;
		AlertDialog.Builder builder = null;
		
		switch (id) {
			case 1:
				builder = new AlertDialog.Builder(this);
				deleteDialog = builder.setTitle("确认删除").setMessage("确定删除此项吗？")
		        .setPositiveButton("确定",
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog,
		                        int which) {
		                	// The delete runs only after a row has been tapped. After the delete,
		                	// both lists are rebuilt so the removed row disappears from whichever
		                	// list held it.
		                	if (mUri != null) {
								getContentResolver().delete(mUri, null, null);
								Toast.makeText(PrivateContentActivity.this, "成功删除私密内容！", Toast.LENGTH_LONG).show();
								
								getPrivateContactsSMSlistDatas();
								privateContentSMSListAdapter.setPrivateContentListDatas(privateContentSMSListDatas);
								privateContentSMSListAdapter.notifyData();
								
								getPrivateContactsPhonelistDatas();
								privateContentPhoneListAdapter.setPrivateContentListDatas(privateContentPhoneListDatas);
								privateContentPhoneListAdapter.notifyData();
		                	}
		    		        // Removing the dialog discards the built instance, so the next
		    		        // showDialog(1) calls onCreateDialog again; the cancel button and
		    		        // cancel listener do the same.
		    		        removeDialog(1);
		                }
		            })
		        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			removeDialog(1);				
		    		}
		    	})
		    	.setOnCancelListener(new DialogInterface.OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(1);
						
					}
		    	}).create();
		    break;
		}
		
		return deleteDialog;
	}
	
	private class PrivateContentListAdapter extends BaseAdapter {
		
		/**
		 * These fields are overwritten on every getView call, so they only ever refer to the views
		 * of the row built last.
		 */
		private View privateContentListItemLayout;
		private TextView privateContentListItemId;
		private TextView privateContentListItemName;
		private TextView privateContentListItemDate;
		private TextView privateContentListItemNo;
		private TextView privateContentListItemSms;
		private List<String> privateContentListDatas;
		
		/**
		 * Only stores the reference; the caller must call notifyData for the ListView to redraw.
		 */
		public void setPrivateContentListDatas(List<String> privateContentListDatas) {
			this.privateContentListDatas = privateContentListDatas;
		}

		public void notifyData(){
			notifyDataSetChanged();
		}

		// each list entry occupies five consecutive strings
		public int getCount(){
			// With 10 strings this gives 2 rows. Integer division drops a trailing partial group
			// of fewer than five strings.
			return privateContentListDatas.size()/5;
		}
  	
		public Object getItem(int position) {
			// No item object is returned; onItemClick reads the record id from the row's hidden id
			// view instead.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not used, so no highlight set
			// in onItemClick carries over to rebuilt rows.
			privateContentListItemLayout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.private_content_item, null);
			
			privateContentListItemId = (TextView) privateContentListItemLayout.findViewById(R.id.private_content_list_item_id);
			// Row position p reads indices p*5 to p*5+4, so position 1 uses strings 5 through 9.
			privateContentListItemId.setText(privateContentListDatas.get(position*5));
			
			privateContentListItemName = (TextView) privateContentListItemLayout.findViewById(R.id.private_content_list_item_name);
			privateContentListItemName.setText(privateContentListDatas.get(position*5+1));
			
			privateContentListItemDate = (TextView) privateContentListItemLayout.findViewById(R.id.private_content_list_item_date);
			privateContentListItemDate.setText(privateContentListDatas.get(position*5+2));
			
			privateContentListItemNo = (TextView) privateContentListItemLayout.findViewById(R.id.private_content_list_item_no);
			privateContentListItemNo.setText(privateContentListDatas.get(position*5+3));
			
			privateContentListItemSms = (TextView) privateContentListItemLayout.findViewById(R.id.private_content_list_item_sms);
			privateContentListItemSms.setText(privateContentListDatas.get(position*5+4));
			
			return privateContentListItemLayout;
		}
	}
}
