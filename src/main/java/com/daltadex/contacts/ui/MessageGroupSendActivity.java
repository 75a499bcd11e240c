/*
 * Lets the user send one text message to the members of a contact group. The group comes from the
 * launching Intent; the screen builds the list of its contacts that have a usable number, shows
 * them with every checkbox ticked at first, and hands the ticked ones to MessageGroupSendService.
 * For the all-contacts group the contacts come from the app's in-memory list; for any other group
 * they come from the contact-to-group table followed by one contact-table lookup per member.
 * Deselection is kept as a set of contact-id strings that both the row click handler and the
 * adapter read, so the sending list is groupContacts minus that set. getIntentParams has to run
 * before getGroupContacts, which parses the URI it stores.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.util.ContactInfo;
import com.daltadex.contacts.util.GroupInfo;

import java.util.ArrayList;
import java.util.HashSet;

public class MessageGroupSendActivity extends Activity implements View.OnClickListener {

	/**
	 * Filled once during onCreate; the adapter and getCheckedContacts both index into it.
	 */
	private ArrayList<ContactInfo> groupContacts;
	private EditText mMsgEdit;
	private ContactsApp mApp;
	/**
	 * Contact ids, as strings, that the user has unticked; an id absent from the set counts as
	 * selected. The same string is written as each row's checkbox text so clicks can find it.
	 */
	private HashSet<String> unCheckedContacts;
	/**
	 * Set from the extras, then replaced in getGroupContacts by the id at the end of the data URI,
	 * so the URI's value is the one used.
	 */
	private long groupId;
	private Uri mUri;
	private String groupName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		unCheckedContacts = new HashSet<String>();
		groupContacts = new ArrayList<ContactInfo>();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message_group_send);
		
		mApp = (ContactsApp) getApplicationContext();
		
		initialView();
	}
	
	
	private void initialView() {
		
		getIntentParams();
		
		getGroupContacts();
		
		Button sendBtn = (Button) findViewById(R.id.message_group_send_btn);
		sendBtn.setOnClickListener(this);
		
		Button backBtn = (Button) findViewById(R.id.message_group_back_btn);
		backBtn.setOnClickListener(this);
		
		RelativeLayout mMsgSelectArea = (RelativeLayout) findViewById(R.id.message_group_select_area);
		mMsgSelectArea.setOnClickListener(this);
		
		mMsgEdit = (EditText) findViewById(R.id.message_group_set_content_text);
		
		initListView();
	}
	
	private void initListView() {
		ListView groupContactList = (ListView) findViewById(R.id.message_group_send_list);
		
		GroupContactAdapter groupContactAdapter = new GroupContactAdapter();
		groupContactList.setDividerHeight(0);
		groupContactList.setAdapter(groupContactAdapter);
	}
	
	/**
	 * Expects both a data URI and an extras bundle, read under the keys "groupId" and "GroupName".
	 */
	private void getIntentParams() {
		Intent mIntent = getIntent();
        mUri = mIntent.getData();
        Bundle bundle = getIntent().getExtras();          
        groupId = bundle.getLong("groupId");
        groupName = bundle.getString("GroupName");
	}
	
	private void getGroupContacts() {
			
		// parseId reads the URI's last path segment as a long.
		groupId = ContentUris.parseId(mUri);
		if(GroupInfo.ALL_CONTACTS == groupId){ //全部联系人
            for(ContactInfo info : mApp.mContactList){
                // Entries with bCard equal to 1 and entries without a mobile number are left out.
                if(info.bCard != 1){
                    if(!(info.mobileNum == null || "".equals(info.mobileNum))){
                        groupContacts.add(info);
                    }
                }
            }
        }else{ //分组联系人
		    
		    // 选择id在该分组id内的所有联系人
		    Cursor mCursor = getContentResolver().query(
		            ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, 
		            ContactsToGroupInfoHolder.PROJECTION, 
		            "group_id = '" + groupId + "' and flag <> '2'", 
		                    null, 
		                    "");
		    
		   // 逐个取得联系人id,并在联系人数据库中选择他的信息 
		    for(mCursor.moveToFirst() ; !mCursor.isAfterLast() ; mCursor.moveToNext()){
		        // Column 2 of the membership row is the contact id looked up here; memberships
		        // flagged '2' were already excluded by the outer query.
		        Cursor contactsCursor = getContentResolver().query(
		                ContactsInfoHolder.ContactsColumns.CONTENT_URI, 
		                ContactsInfoHolder.PROJECTION2 , 
		                "_id = " + mCursor.getString(2),  
		                null, 
		                "");
		        
		        // Only the first matching row is read; columns 0, 1, 2, 5 and 6 supply id, name,
		        // mobile, home and office as used below.
		        contactsCursor.moveToFirst();
		        
		        ContactInfo ci = new ContactInfo();
                ci.contactId = contactsCursor.getInt(0);
                ci.contactName = contactsCursor.getString(1);
                
                String mobile = contactsCursor.getString(2);
                String office = contactsCursor.getString(6);
                String home = contactsCursor.getString(5);
                
                // The number is chosen by priority: mobile, then office, then home. Example: an
                // empty mobile with office "123" uses "123"; a contact with all three empty is
                // skipped.
                if(mobile != null && !"".equals(mobile)){
                    ci.mobileNum = mobile;
                }else if(office != null && !"".equals(office)){
                    ci.mobileNum = office;
                }else if(home != null && !"".equals(home)){
                    ci.mobileNum = home;
                }
                if(ci.mobileNum != null && !"".equals(ci.mobileNum)){
                    groupContacts.add(ci);
                }
	            
		        // Each per-member cursor is closed inside the loop, and the membership cursor
		        // after it.
		        contactsCursor.close();
		    }
		    mCursor.close();
		}

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.message_group_select_area:{
			Intent messageIntent = new Intent(MessageGroupSendActivity.this,SelectMessageActivity.class);
			startActivityForResult(messageIntent, 0);
			break;
		}
	    
		case R.id.message_group_send_btn:{
			String messageContent = mMsgEdit.getText().toString();
			// An empty text shows a prompt and sends nothing.
			if(!"".equals(messageContent) && messageContent != null){
				ArrayList<ContactInfo> checkedContactList = getCheckedContacts();
				if(checkedContactList.size() != 0) {
					Intent intent = new Intent(MessageGroupSendActivity.this, MessageGroupSendService.class);
					// The ArrayList goes in as a Serializable extra, so ContactInfo objects have
					// to be serializable for the intent to be delivered.
					intent.putExtra("groupContacts", checkedContactList);
					intent.putExtra("messageContent", messageContent);
					intent.putExtra("groupName", groupName);
	                // The service does the sending in the background; this screen finishes right
	                // after starting it.
	                Toast.makeText(MessageGroupSendActivity.this, "短信群发已在后台运行，稍后我们会把发送报告呈送给您!" , Toast.LENGTH_LONG).show();
					startService(intent);
					finish();
				} else {
					Toast.makeText(MessageGroupSendActivity.this, "请选择联系人！", Toast.LENGTH_SHORT).show();	
				}
			}else {
				Toast.makeText(MessageGroupSendActivity.this, "请填写短信内容！", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case R.id.message_group_back_btn:{
			finish();
			break;
		}
		// By the time onClick runs the checkbox has already toggled, so isChecked is the new
		// state: ticked removes the id from unCheckedContacts, unticked adds it. The checkbox's
		// tag is its ViewHolder, set in getView.
		case R.id.message_group_linkman_item_select:{
			ViewHolder holder = (ViewHolder) v.getTag();
			
			if(holder.groupContactItemCheck.isChecked()){
				holder.groupContactItemCheck.setChecked(true);
				unCheckedContacts.remove(holder.groupContactItemCheck.getText().toString());
			} else {
				holder.groupContactItemCheck.setChecked(false);
				unCheckedContacts.add(holder.groupContactItemCheck.getText().toString());
			}
			break;
		}
	 }
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		if(resultCode == RESULT_OK){
			String messageContent = data.getExtras().getString("messageContent");
			mMsgEdit.setText(messageContent);
		}
	}
	
	/**
	 * Example: contacts with ids 5, 7 and 9 and "7" in the unchecked set give a list of 5 and 9.
	 */
	private ArrayList<ContactInfo> getCheckedContacts() {
		ArrayList<ContactInfo> retList = new ArrayList<ContactInfo>();	
		for(ContactInfo mInfo : groupContacts){
			if(!unCheckedContacts.contains(mInfo.contactId + "")){
				retList.add(mInfo);
			}
		}
		return retList;
	}
	
	private class ViewHolder{
		private TextView groupContactsItemName;
		private TextView groupContactItemPhone;
		private CheckBox groupContactItemCheck;
		
	}
	
	/**
	 * getItem returns null; rows read groupContacts directly by position.
	 */
	private class GroupContactAdapter extends BaseAdapter{

		public int getCount() {
			return groupContacts.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// New rows tag the holder on both the row and its checkbox, so onClick can reach the
			// holder from the clicked checkbox.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.message_group_send_item, null);
				holder.groupContactsItemName = (TextView) convertView.findViewById(R.id.message_group_linkman_name);
				holder.groupContactItemPhone = (TextView) convertView.findViewById(R.id.message_group_linkman_mobile);
				holder.groupContactItemCheck = (CheckBox) convertView.findViewById(R.id.message_group_linkman_item_select);
				holder.groupContactItemCheck.setOnClickListener(MessageGroupSendActivity.this);
				holder.groupContactItemCheck.setChecked(true);
				holder.groupContactItemCheck.setTag(holder);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			holder.groupContactsItemName.setText(groupContacts.get(position).contactName);
			holder.groupContactItemPhone.setText(groupContacts.get(position).mobileNum);
			// The checkbox text carries the contact id that onClick uses as the key into
			// unCheckedContacts.
			holder.groupContactItemCheck.setText(groupContacts.get(position).contactId + "");
			// A recycled row shows this contact's selection, not the previous one's
			holder.groupContactItemCheck.setChecked(!unCheckedContacts.contains(groupContacts.get(position).contactId + ""));
			return convertView;
		}
		
	}

}
