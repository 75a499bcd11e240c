/*
 * Lets the user tick contacts from the app's shared contact list, narrow them with a search box,
 * and return the picked ids to the calling screen. onCreate reads the caller's checkedSet and
 * deletedSet, builds the base list without card entries, and wires the search box, list and
 * buttons. The adapter always renders whichever list mCurrentContactList points at. Row taps,
 * checkbox clicks and the select-all box all edit currentCheckedSet, and the OK button merges that
 * set into checkedSet and hands both sets back through setResult before finishing.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltadex.contacts.util.ContactInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ContactsGroupLinkmanActivity extends Activity implements
		OnClickListener, OnItemClickListener {
	private CheckBox allSelected;
	/**
	 * While true, every row the adapter binds is drawn ticked and its id is added to
	 * currentCheckedSet.
	 */
	private boolean isCheckAll = false;
	private HashSet<String> checkedSet;// 已经存在的选中所有的联系人列表
	private HashSet<String> deletedSet;
	/**
	 * Ids ticked on this screen, stored as String.valueOf(contactId); kept across filter changes
	 * and only merged into checkedSet when OK is pressed.
	 */
	private HashSet<String> currentCheckedSet = new HashSet<String>();

	private ContactsGroupLinkmanListAdapter contactsGroupLinkmanListAdapter;

	private String mListTypeString = null;

	private ContactsApp mApp;

	/**
	 * Contacts whose bCard is not 1, built once in onCreate; each search filters this full list,
	 * never the previous filtered result.
	 */
	ArrayList<ContactInfo> mTempList;
	/**
	 * The list the adapter shows; it starts as the same object as mTempList and is replaced by a
	 * filtered list on each text change.
	 */
	private ArrayList<ContactInfo> mCurrentContactList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_group_linkman_list);
		// Must run before the loop below, which reads mApp.mContactList.
		getIntentParams();

		mTempList = new ArrayList<ContactInfo>();
		for (ContactInfo contact : mApp.mContactList) {
			// Entries with bCard equal to 1 are left out of the pickable list.
			if(contact.bCard==1){
				
			}else{
				this.mTempList.add(contact);	
			}
		}
		this.mCurrentContactList = this.mTempList;
		
		initializeLayout();
	}

	private void initializeLayout() {
		allSelected = (CheckBox) findViewById(R.id.contacts_group_linkman_all_select);
		allSelected.setOnClickListener(this);
		RelativeLayout allSelectLayout = (RelativeLayout) findViewById(R.id.contacts_group_linkman_all_select_area);

		EditText contactsGroupLinkmanSearch = (EditText) findViewById(R.id.contacts_group_linkman_search);
		contactsGroupLinkmanSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A new filter clears the select-all flag and box, but ids already in
				// currentCheckedSet stay, including ones now filtered out of view.
				isCheckAll = false;
				allSelected.setChecked(false);
				String filterStr = s.toString();
				mCurrentContactList = ContactInfo.getContactDisplayList(
						filterStr, mTempList);
				// Rebinding is what makes getCount and getView pick up the newly assigned list.
				contactsGroupLinkmanListAdapter.notifyDataSetChanged();
			}

		});

		ListView contactsLinkmamList = (ListView) findViewById(R.id.contacts_group_linkman_list);
		contactsLinkmamList.setOnItemClickListener(this);
		contactsGroupLinkmanListAdapter = new ContactsGroupLinkmanListAdapter();
		contactsLinkmamList.setDividerHeight(0);
		contactsLinkmamList.setAdapter(contactsGroupLinkmanListAdapter);
		
		// The OK and Cancel buttons are only made visible and wired when there is at least one
		// contact at creation time.
		if(mCurrentContactList.size() > 0){			
			View batchButtonArea = findViewById(R.id.batch_button_area); 
			batchButtonArea.setVisibility(View.VISIBLE);
			Button batchOk = (Button) findViewById(R.id.batch_ok_button); 
			batchOk.setOnClickListener(this);
			Button batchCancel = (Button) findViewById(R.id.batch_cancel_button);
			batchCancel.setOnClickListener(this);
		}
	}

	private void getIntentParams() {
		// Either extra may be absent and come back null; synchCheckedSet creates checkedSet in
		// that case, while deletedSet is passed back as received.
		checkedSet = (HashSet<String>) getIntent().getSerializableExtra("checkedSet");
		deletedSet = (HashSet<String>) getIntent().getSerializableExtra("deletedSet");
		mApp = (ContactsApp) this.getApplicationContext();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contacts_group_linkman_all_select_area:
			ContactsGroupLinkmanActivity.ViewHolder holderAll = (ContactsGroupLinkmanActivity.ViewHolder) v
					.getTag();
			// Select-all adds the ids of the visible, possibly filtered, contacts; clearing it
			// empties the whole set, including ids ticked under an earlier filter.
			if (!isCheckAll) {
				Log.i("isCheckAll1======================", isCheckAll + "");
				allSelected.setSelected(true);
				isCheckAll = true;
				if (this.mCurrentContactList != null) {
					for (ContactInfo contact : this.mCurrentContactList) {
						this.currentCheckedSet
								.add(String.valueOf(contact.contactId));
					}
				}
			} else {
				allSelected.setSelected(false);
				Log.i("isCheckAll2======================", isCheckAll + "");
				isCheckAll = false;
				currentCheckedSet.clear();
			}
			contactsGroupLinkmanListAdapter.notifyData();
			break;

		case R.id.contacts_group_linkman_all_select:
			ContactsGroupLinkmanActivity.ViewHolder holderAll2 = (ContactsGroupLinkmanActivity.ViewHolder) v
					.getTag();
			// Same toggle as the area case but without changing the box's selected state; for
			// example with a filter showing 3 of 10 contacts, ticking adds those 3 ids and
			// unticking removes every ticked id.
			if (!isCheckAll) {
				Log.i("isCheckAll1======================", isCheckAll + "");
				isCheckAll = true;
				if (this.mCurrentContactList != null) {
					for (ContactInfo contact : this.mCurrentContactList) {
						this.currentCheckedSet
								.add(String.valueOf(contact.contactId));
					}
				}
			} else {
				Log.i("isCheckAll2======================", isCheckAll + "");
				isCheckAll = false;
				currentCheckedSet.clear();
			}
			contactsGroupLinkmanListAdapter.notifyData();
			break;

		case R.id.contacts_group_linkman_item_select:
			ContactsGroupLinkmanActivity.ViewHolder holderItem = (ContactsGroupLinkmanActivity.ViewHolder) v
					.getTag();
			// The CheckBox has already toggled itself when onClick runs, so isChecked is the new
			// state; the id comes from the box's text, which getView sets to the contact id.
			if (holderItem.contactGroupLinkmanItemSelect.isChecked()) {
				holderItem.contactGroupLinkmanItemSelect.setChecked(true);
				currentCheckedSet.add(holderItem.contactGroupLinkmanItemSelect
						.getText().toString());
			} else {
				holderItem.contactGroupLinkmanItemSelect.setChecked(false);
				currentCheckedSet.remove(holderItem.contactGroupLinkmanItemSelect
						.getText().toString());
				// Unticking one contact ends select-all, so rebinding keeps it unticked.
				isCheckAll = false;
				allSelected.setChecked(false);
			}
			break;

		case R.id.batch_ok_button:
			// Merges the ticks into checkedSet and returns it with deletedSet as the result.
			actionToNextActivity("blackList");

			break;

		case R.id.batch_cancel_button:
			finish();
			break;

		default:
			break;
		}
	}
	


	private class ViewHolder {
		public TextView contactsGroupLinkmanListItemId;
		public TextView contactsGroupLinkmanListItemName;
		public TextView contactsGroupLinkmanListItemMobile;
		public CheckBox contactGroupLinkmanItemSelect;
	}

	protected void setMenuBackground() {

		// Only the icon menu item view is intercepted; returning null for every other name, or
		// when creation throws, lets the inflater build the view the normal way.
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {

			@Override
			public View onCreateView(String name, Context context,
					AttributeSet attrs) {

				if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
					try { // Ask our inflater to create the view

						LayoutInflater f = getLayoutInflater();

						// A null prefix makes createView use name as the full class name.
						final View view = f.createView(name, null, attrs);

						// Apply the custom background after the item view has been set up
						new Handler().post(new Runnable() {
							public void run() {
								view.setBackgroundResource(R.drawable.menu_background);
							}
						});
						return view;
					} catch (InflateException | ClassNotFoundException e) {
					}
				}
				return null;
			}
		});
	}

	private void actionToNextActivity(String title) {
		// Must run first so checkedSet exists and holds the new ticks before it is put in the
		// intent.
		synchCheckedSet();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.putExtra("checkedSet", checkedSet);
		intent.putExtra("deletedSet", deletedSet);
		intent.putExtras(bundle);

		this.setResult(RESULT_OK, intent);
		this.finish();
	}

	private List<String> getContactsGroupLinkmanListDatas(String filterStr) {

		// Each matching contact becomes three consecutive entries, id, name and mobile number, so
		// contact k starts at index 3k; two matches give six entries.
		List<String> groupLinkmanListDatas = new ArrayList<String>();
		ArrayList<ContactInfo> contactList = ContactInfo.getContactDisplayList(
				filterStr, false, (ContactsApp) getApplicationContext());

		for (ContactInfo con : contactList) {
			groupLinkmanListDatas.add(String.valueOf(con.contactId));
			groupLinkmanListDatas.add(con.contactName);
			groupLinkmanListDatas.add(con.mobileNum);
		}

		return groupLinkmanListDatas;
	}

	private class ContactsGroupLinkmanListAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;
		private char mCurrentChar;
		private char mReserverChar;
		private String mTempStr;
		private ContactInfo temContact;

		public void notifyData() {
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Reads the field on every call, so after the filter swaps the list,
			// notifyDataSetChanged makes the ListView use the new size.
			return mCurrentContactList.size();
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
			layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			temContact = mCurrentContactList.get(position);
			ContactsGroupLinkmanActivity.ViewHolder viewHolder;

			// A fresh row inflates the item layout and caches its views in a ViewHolder tagged on
			// both the row and its CheckBox, so onItemClick and onClick can each reach it.
			if (convertView == null) {

				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.contacts_group_linkman_list_item, null);

				/* 存储相关View至viewHold */
				viewHolder.contactsGroupLinkmanListItemId = (TextView) convertView
						.findViewById(R.id.contacts_group_linkman_id);
				viewHolder.contactsGroupLinkmanListItemName = (TextView) convertView
						.findViewById(R.id.contacts_group_linkman_name);
				viewHolder.contactsGroupLinkmanListItemMobile = (TextView) convertView
						.findViewById(R.id.contacts_group_linkman_mobile);
				viewHolder.contactGroupLinkmanItemSelect = (CheckBox) convertView
						.findViewById(R.id.contacts_group_linkman_item_select);
				viewHolder.contactGroupLinkmanItemSelect
						.setOnClickListener(ContactsGroupLinkmanActivity.this);
				viewHolder.contactGroupLinkmanItemSelect.setTag(viewHolder);

				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.contactsGroupLinkmanListItemId.setText(String
					.valueOf(temContact.contactId));
			// The CheckBox text carries the contact id; both click handlers read it back to know
			// which id to add or remove.
			viewHolder.contactGroupLinkmanItemSelect
					.setText(viewHolder.contactsGroupLinkmanListItemId
							.getText().toString());
			viewHolder.contactsGroupLinkmanListItemName
					.setText(temContact.contactName);
			viewHolder.contactsGroupLinkmanListItemMobile
					.setText(temContact.mobileNum);

			// Under select-all every row bound, even one scrolled into view later, is ticked and
			// its id added; otherwise the tick mirrors set membership, which also resets reused
			// rows.
			if (isCheckAll) {
				viewHolder.contactGroupLinkmanItemSelect.setChecked(true);
				currentCheckedSet.add(viewHolder.contactsGroupLinkmanListItemId
						.getText().toString());
			} else {
				if (currentCheckedSet.contains(String
						.valueOf(temContact.contactId))) {
					viewHolder.contactGroupLinkmanItemSelect.setChecked(true);
				} else {
					viewHolder.contactGroupLinkmanItemSelect.setChecked(false);
				}

			}
			return convertView;
		}
	}

	private void synchCheckedSet() {

		// The caller may not have sent a checkedSet.
		if (checkedSet == null) {
			checkedSet = new HashSet<String>();
		}

		// Only adds: ids already in the incoming checkedSet stay even if unticked here, and
		// duplicates collapse in the HashSet.
		Iterator<String> it = currentCheckedSet.iterator();
		while (it.hasNext()) {
			String contactsId = it.next();
			checkedSet.add(contactsId);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The row view's tag is the ViewHolder set in getView.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		switch (parent.getId()) {
		case R.id.contacts_group_linkman_list:

			// A row tap does not toggle the box itself, so the new state is set here by hand;
			// unticking also ends select-all so the next rebinding does not tick the row again.
			if (viewHolder.contactGroupLinkmanItemSelect.isChecked()) {
				viewHolder.contactGroupLinkmanItemSelect.setChecked(false);
				currentCheckedSet.remove(viewHolder.contactGroupLinkmanItemSelect
						.getText().toString());
				isCheckAll = false;
				allSelected.setChecked(false);
			} else {
				viewHolder.contactGroupLinkmanItemSelect.setChecked(true);
				currentCheckedSet.add(viewHolder.contactGroupLinkmanItemSelect
						.getText().toString());
			}
			break;
		}

	}
}
