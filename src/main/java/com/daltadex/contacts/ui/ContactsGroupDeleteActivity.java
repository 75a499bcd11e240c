/*
 * Lists contact groups with checkboxes and soft-deletes the ones the user ticks. onCreate loads
 * every group not flagged as deleted into a flat list of triples, and the adapter builds one row
 * per triple. Checkbox listeners keep the chosen group ids in checkedSet. The OK button opens
 * confirmation dialog 1; confirming flags each chosen group and its memberships with "2", calls
 * GroupInfo.deleteGroup, and opens DaltaDexMainUi on the group list page. Groups with ids 1 to 6
 * get fixed icons and no checkbox.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltadex.contacts.infoHolder.ContactsGroupInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.util.GroupInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ContactsGroupDeleteActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Ids of the ticked groups, as strings, added and removed by the row checkbox listeners; being
	 * a set, ticking the same id twice keeps one entry.
	 */
	private HashSet<String> checkedSet = new HashSet<String>();
	/**
	 * Three entries per group in order: id, name, and the live member count in full-width
	 * parentheses; every index into it is position*3 plus 0, 1 or 2.
	 */
	private List<String> contactsGroupListDatas;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_group_delete);
		
		// Must be filled before initializeLayout, because the adapter reads this list as soon as
		// it is attached.
		contactsGroupListDatas = getContactsGroupListDatas();
		
		initializeLayout();
	}

	
	private void initializeLayout() {
		final ListView contactsGroupDeleteList = (ListView) findViewById(R.id.contacts_group_delete_list);
		final ContactsGroupLinkmanListAdapter contactsGroupDeleteListAdapter 
				= new ContactsGroupLinkmanListAdapter();
		contactsGroupDeleteList.setDividerHeight(0);
		contactsGroupDeleteList.setAdapter(contactsGroupDeleteListAdapter);
		
		final Button batchOk = (Button) findViewById(R.id.batch_ok_button);
		batchOk.setOnClickListener(this);
		
		final Button batchCancel = (Button) findViewById(R.id.batch_cancel_button);
		batchCancel.setOnClickListener(this);
	}
	
	public void onClick(View v) {
	    switch (v.getId()) {
	    	case R.id.batch_cancel_button:
	    		finish();
	    		break;
	    	case R.id.batch_ok_button:
	    		actionToNextActivity("contacts_group_delete");
	    		break;
	    }
	}
	
	/**
	 * 根据目标显示删除确认框或转到分组列表页面
	 */
	private void actionToNextActivity(String to) {
		// Only two target strings are handled; any other string does nothing.
		if("contacts_group_delete".equals(to)) {
			// Dialog id 1 is built by the case 1 branch of onCreateDialog.
			showDialog(1);
		} else if("contacts_group_list".equals(to)) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The "activitySel" extra tells DaltaDexMainUi which page to show.
			bundle.putString("activitySel","contacts_group_list");
			intent.putExtras(bundle);
			intent.setClass(this, DaltaDexMainUi.class);
		    startActivity(intent);
		}
	}
	
	/** 
	 * 删除分组确认
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 1:
				dialog = new AlertDialog.Builder(ContactsGroupDeleteActivity.this)
					.setTitle("删除分组")
					.setMessage("是否确定删除这个分组？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									deleteSelectedContactsGroupDatas();
									// The delete step leaves checkedSet as it was, so a non-empty
									// set here means groups were just flagged; an empty set shows
									// the toast instead of navigating.
									if(checkedSet.size() > 0) {
										actionToNextActivity("contacts_group_list");
									} else {
										Toast.makeText(
												ContactsGroupDeleteActivity.this, "请选择需要删除的联系人！", Toast.LENGTH_LONG)
												.show();
									}
									// Dropping the dialog makes the next showDialog(1) build a new
									// one instead of reusing the cached instance.
									removeDialog(1);
								}
							}
							)
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								removeDialog(1);
							}
						})
					.create();
				break;
		}
		// Any id other than 1 returns null.
		return dialog;
	}
	
	/**
	 * 获取分组信息内容列表
	 */
	private List<String> getContactsGroupListDatas() {
		List<String> contactsGroupListDatas = new ArrayList<String>();
		// Leaves out groups whose flag is '2' and sorts the newest ids first; column 0 is read as
		// the id and column 1 as the name.
		Cursor mCursor = managedQuery(ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI, ContactsGroupInfoHolder.PROJECTION, "flag <> '2'", null,
				"id desc");
		for(mCursor.moveToFirst();!mCursor.isAfterLast();mCursor.moveToNext()) {
			contactsGroupListDatas.add(mCursor.getInt(0)+"");
			contactsGroupListDatas.add(mCursor.getString(1));
			// One extra query per group counts its live membership rows; for example, group 7 with
			// three unflagged links adds "（3）" after its id and name.
			Cursor cursor = managedQuery(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, ContactsToGroupInfoHolder.PROJECTION, 
					"group_id = "+mCursor.getInt(0)+" and flag <> '2'", null, "");
			contactsGroupListDatas.add("（"+cursor.getCount()+"）");
		}
		return contactsGroupListDatas;
	}
	
	/**
	 * 删除选择的通讯组信息
	 */
	private void deleteSelectedContactsGroupDatas() {
		// One ContentValues is reused for both updates, so it is cleared between them.
		ContentValues values = new ContentValues();
		if(checkedSet.size() > 0) {// 有选中的分组时逐个删除
			Iterator<String> it = checkedSet.iterator();
			while(it.hasNext()) {
				String checkedId = it.next();
				// 删除分组信息（设置flag值为2标记为已删除的分组）
				final Uri mUri = ContentUris.withAppendedId(ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI, Integer.parseInt(checkedId));
				values.put("flag", "2");
				getContentResolver().update(mUri, values, null, null);
				values.clear();

				// 删除分组与联系人对应信息（设置flag值为2标记为已删除）
				values.put("flag", "2");
				// Flags every membership row of the group at once through the group_id where
				// clause, not row by row.
				getContentResolver().update(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, values,
						"group_id = " + checkedId, null);
				// The cast requires the application object to be a ContactsApp.
				GroupInfo.deleteGroup(Integer.parseInt(checkedId), (ContactsApp) getApplicationContext());
			}
		}
	}
	
	private class ContactsGroupLinkmanListAdapter extends BaseAdapter {
		
		/**
		 * These fields are reassigned on each getView call, so they only ever point at the row
		 * built most recently.
		 */
		private RelativeLayout contactsGroupListItemLayout;
		private CheckBox contactsGroupListItemSelect;
		private ImageView contactsGroupListItemImg2;
		private TextView contactsGroupListItemId;
		private TextView contactsGroupListItemName;
		private TextView contactsGroupListItemNum;
		
		/**
		 * 获取适配器中内容的条数
		 */
		public int getCount() {
			// Each row uses three list entries; for example, 12 entries give 4 rows.
			return contactsGroupListDatas.size() / 3;
		}
		
		/* 
		 * 不提供具体的项对象
		 */
		public Object getItem(int position) { 
		     return null;
		} 
		
		/* 
		 * 以位置作为项编号
		 */
		public long getItemId(int position) {
		     return position;
		 }
		
		/**
		 * 设置列表适配器内容信息
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so there is no
			// recycled row state to reset.
			contactsGroupListItemLayout = (RelativeLayout)(
					(LayoutInflater)ContactsGroupDeleteActivity.this.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contacts_group_list_item, null);
			// Even and odd rows get different backgrounds.
			if(position % 2 == 0) {
				contactsGroupListItemLayout.setBackgroundResource(R.drawable.list_contact_1);
			} else {
				contactsGroupListItemLayout.setBackgroundResource(R.drawable.list_contact_2);
			}

			final ImageView contactsGroupListItemImg = (ImageView) contactsGroupListItemLayout.findViewById(R.id.contacts_group_list_item_img);
			// Only ids "1" to "6" get a specific icon; other ids keep the image the layout
			// defines.
			if("1".equals(contactsGroupListDatas.get((position)*3))) {
				contactsGroupListItemImg.setBackgroundResource(R.drawable.icon_contacts);
			} else if("2".equals(contactsGroupListDatas.get((position)*3))) {
				contactsGroupListItemImg.setBackgroundResource(R.drawable.icon_common_contacts);
			} else if("3".equals(contactsGroupListDatas.get((position)*3))) {
				contactsGroupListItemImg.setBackgroundResource(R.drawable.icon_private_group);
			} else if("4".equals(contactsGroupListDatas.get((position)*3))) {
				contactsGroupListItemImg.setBackgroundResource(R.drawable.icon_colleagues);
			} else if("5".equals(contactsGroupListDatas.get((position)*3))) {
				contactsGroupListItemImg.setBackgroundResource(R.drawable.icon_family);
			} else if("6".equals(contactsGroupListDatas.get((position)*3))) {
				contactsGroupListItemImg.setBackgroundResource(R.drawable.icon_vip);
			}
			
			contactsGroupListItemId = (TextView) contactsGroupListItemLayout.findViewById(R.id.contacts_group_list_item_id);
			contactsGroupListItemId.setText(contactsGroupListDatas.get((position)*3));
			contactsGroupListItemName = (TextView) contactsGroupListItemLayout.findViewById(R.id.contacts_group_list_item_name);
			contactsGroupListItemName.setText(contactsGroupListDatas.get((position)*3+1));
			contactsGroupListItemNum = (TextView) contactsGroupListItemLayout.findViewById(R.id.contacts_group_list_item_num);
			contactsGroupListItemNum.setText(contactsGroupListDatas.get((position)*3+2));
			contactsGroupListItemImg2 = (ImageView) contactsGroupListItemLayout.findViewById(R.id.contacts_group_list_item_img2);
			contactsGroupListItemImg2.setVisibility(android.view.View.GONE);
			// The checkbox is shown only for ids outside "1" to "6", so those six groups can never
			// enter checkedSet.
			if(!"1".equals(contactsGroupListItemId.getText().toString()) 
					&& !"2".equals(contactsGroupListItemId.getText().toString()) && !"3".equals(contactsGroupListItemId.getText().toString())
					&& !"4".equals(contactsGroupListItemId.getText().toString()) && !"5".equals(contactsGroupListItemId.getText().toString()) && !"6".equals(contactsGroupListItemId.getText().toString())) {
				contactsGroupListItemSelect = (CheckBox) contactsGroupListItemLayout.findViewById(R.id.contacts_group_list_item_select);
				contactsGroupListItemSelect.setVisibility(android.view.View.VISIBLE);
				// Rows are rebuilt when they scroll back into view, so the check state is restored
				// from the set; it is set before the listener is attached, so no add is triggered.
				if(checkedSet.contains(contactsGroupListDatas.get(position*3))) {
					contactsGroupListItemSelect.setChecked(true);
				}
				// The checkbox text holds the group id, and the listener reads the id back from
				// it.
				contactsGroupListItemSelect.setText(contactsGroupListDatas.get(position*3));
				contactsGroupListItemSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked) {
							// Ticking adds the id and unticking removes it, so the set always
							// matches the visible checkboxes.
							if(isChecked) {
								checkedSet.add(buttonView.getText().toString());
							} else {
								checkedSet.remove(buttonView.getText().toString());
							}
						}
					});
			}
			
			return contactsGroupListItemLayout;
		}
		
	}
	
}
