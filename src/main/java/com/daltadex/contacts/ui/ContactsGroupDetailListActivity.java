package com.daltadex.contacts.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.LayoutInflater.Factory;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder.ContactsColumns;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder.ContactsToGroupColumns;
import com.daltadex.contacts.util.ContactInfo;
import com.daltadex.contacts.util.ContactsListBaseAdapter;
import com.daltadex.contacts.util.GroupInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Provide operation details for the specified group
 *
 *
 * Realize functions:
 * (1)Show the list of contacts under the group
 * (2)Add contacts under the group
 * (3)Batch SMS / mail to the contact under the group
 *
 *
 */
public class ContactsGroupDetailListActivity extends Activity implements
		OnClickListener, OnItemClickListener{

	// Return parameters of group id
	private Uri mUri;

	private ContactsListBaseAdapter mAdapter;

	// Application
	private ContactsApp mApp;

	// Details of a group
	private GroupInfo mGroupInfo;

	private ContactInfo mContactsInfo;

	// Contact list under current group
	private ArrayList<ContactInfo> mCurrentContactList;

	private HashSet<String> checkedSet = new HashSet<String>();

	private boolean mBFirstResume = true;

	// Broadcast receiver
	private BroadcastReceiver mReceiver;
	private View preClickItem = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.contacts_group_detail_list);

		// Initialize the parameters
		getIntentParams();

		// This must run after getIntentParams, which sets mGroupInfo and mApp. It must also run before
		// initializeLayout, because initListView hands this list to the adapter.
		mCurrentContactList = ContactInfo.getContactDisplayListByGroupId(
				mGroupInfo.groupId, mApp);

		// Initialize checkSet
		initialCheckSet();

		// Initialize the View
		initializeLayout();

		// Register the receiver
		mReceiver = new BroadcastReceiver() {
			// Each "update_online_status" broadcast reloads the list, adapter and checkedSet, then
			// updates the shared group list.
			public void onReceive(Context context, Intent intent) {

				// Update the current group information
				mCurrentContactList = ContactInfo
						.getContactDisplayListByGroupId(mGroupInfo.groupId,
								mApp);
				mAdapter.setAdapterData(mCurrentContactList);
				mAdapter.notifyDataSetChanged();

				// Initialize checkSet
				initialCheckSet();

				// Update group information
				GroupInfo.updateGroupListStatus(mApp);
			}
		};
		// The receiver is registered once here and unregistered in onDestroy. Registering it
		// anywhere else would break that pairing.
		registerReceiver(mReceiver, new IntentFilter(
				"update_online_status"));
	}

	protected void onResume() {
		super.onResume();

		// Populate the first time, will need to join the members first into a
		// group
		if (mGroupInfo.count == 0 && mBFirstResume) {
			mBFirstResume = false;

			// If current group is empty, to group add interface directly
			actionToNextActivity("contacts_group_add");
		} else {
			// If group has been updated, returns to the group interface
			// of the data is empty
			if (mGroupInfo.count == 0) {
				// finish() does not end this method, so the title below is still set before the
				// activity closes.
				finish();
			}
		}

		// Show title
		TextView contactsGroupTitleText = ((TextView) findViewById(R.id.contacts_group_title_text));
		contactsGroupTitleText.setText(mGroupInfo.groupName);
	}

	/**
	 * Rebuilds the set of contact ids in the current list. Call it after every reload of
	 * mCurrentContactList so the add screen gets matching ids.
	 */
	private void initialCheckSet() {
		checkedSet.clear();
		
		for (ContactInfo info : mCurrentContactList) {
			// Ids are stored as strings, for example contactId 42 becomes "42".
			checkedSet.add(info.contactId + "");
		}
	}

	/**
	 * initialize Layout
	 *  
	 */
	public void initializeLayout() {
		// Except the "everyone" group,shows two states of bottom button
		if (mGroupInfo.groupId != GroupInfo.ALL_CONTACTS) {
			// Singleton group edit button
			Button editBtn = (Button) findViewById(R.id.group_edit_button);
			// Group id 1 is the everyone group. Only other groups get the edit button, in area
			// one, with area two hidden.
			editBtn.setOnClickListener(this);

			// Group to send message button
			Button smsBtn = (Button) findViewById(R.id.group_sms_button);

			// Mass mail button
			Button emailBtn = (Button) findViewById(R.id.group_email_button);

			smsBtn.setOnClickListener(this);
			emailBtn.setOnClickListener(this);

			// Shows the button area one
			RelativeLayout buttonArea1 = ((RelativeLayout) findViewById(R.id.group_bottom_button_area1));
			buttonArea1.setVisibility(View.VISIBLE);
			RelativeLayout buttonArea2 = ((RelativeLayout) findViewById(R.id.group_bottom_button_area2));
			buttonArea2.setVisibility(View.GONE);
		} else {
			// Group to send message button
			Button smsBtn = (Button) findViewById(R.id.group_sms_button2);

			// Mass mail button
			Button emailBtn = (Button) findViewById(R.id.group_email_button2);

			smsBtn.setOnClickListener(this);
			emailBtn.setOnClickListener(this);

			// Shows the button area two
			RelativeLayout buttonArea1 = ((RelativeLayout) findViewById(R.id.group_bottom_button_area1));
			buttonArea1.setVisibility(View.GONE);
			RelativeLayout buttonArea2 = ((RelativeLayout) findViewById(R.id.group_bottom_button_area2));
			buttonArea2.setVisibility(View.VISIBLE);
		}

		initListView();
	}

	/**
	 *	Initialize the list of controls.
	 */
	private void initListView() {

		// Contact list
		ListView contactsGroupList = (ListView) findViewById(R.id.contacts_group_list);

		mAdapter = new ContactsListBaseAdapter(this);

		mAdapter.setAdapterData(mCurrentContactList);

		mAdapter.setImageClickListener(myOnClickListener);

		contactsGroupList.setOnItemClickListener(this);

		// Sets the dividing line
		contactsGroupList.setDividerHeight(0);

		contactsGroupList.setAdapter(mAdapter);
	}

	// Get the parameters passed between the activites
	private void getIntentParams() {
		mApp = (ContactsApp) getApplicationContext();

		// The last segment of this URI is parsed as the group id for the SMS extras and the email
		// query.
		mUri = this.getIntent().getData();

		// The group is the first entry in mApp.mGroupList whose name equals the
		// "contactsGroupName" extra. The caller must pass extras holding that name.
		String contactsGroupName = this.getIntent().getExtras().getString(
				"contactsGroupName");

		for (GroupInfo groupInfo : mApp.mGroupList) {
			if (groupInfo.groupName.equals(contactsGroupName)) {
				mGroupInfo = groupInfo;
				break;
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();

		// Deregister the receiver
		unregisterReceiver(mReceiver);
	}

	// Set the background of the menu
	protected void setMenuBackground() {

		// LayoutInflater accepts a factory only once, so this method can run at most once per
		// activity.
		getLayoutInflater().setFactory(new Factory() {

			public View onCreateView(String name, Context context,
					AttributeSet attrs) {

				if (name
						.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {

					try { // Ask our inflater to create the view

						LayoutInflater f = getLayoutInflater();
						final View view = f.createView(name, null, attrs);

						// The desired background Id
						new Handler().post(new Runnable() {
							public void run() {
								view.setBackgroundResource(R.drawable.menu_background);
							}
						});

						return view;
					} catch (InflateException e) {

					} catch (ClassNotFoundException e) {

					}
				}
				// Returning null lets the inflater create every other view, and any view whose
				// creation failed above, in the usual way.
				return null;
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {

		// Edit group (add members)
		case R.id.group_edit_button:
			actionToNextActivity("contacts_group_add");
			break;

		// Group to send message
		case R.id.group_sms_button:
			// To jump to the group to send message interface
			Intent intent_sms = new Intent();
			Bundle bundle_sms = new Bundle();
			intent_sms.setClass(this, MessageGroupSendActivity.class);
			intent_sms.setData(mUri);
			bundle_sms.putLong("groupId", ContentUris
					.parseId(mUri));
			bundle_sms.putString("GroupName", mGroupInfo
					.groupName);
			intent_sms.putExtras(bundle_sms);
			startActivity(intent_sms);
			break;

		// Everyone's Group to send message button
		case R.id.group_sms_button2:
			// Jumps to group to send message interface
			Intent intent_sms2 = new Intent();
			Bundle bundle_sms2 = new Bundle();
			intent_sms2.setClass(this, MessageGroupSendActivity.class);
			intent_sms2.setData(mUri);
			bundle_sms2.putLong("groupId", ContentUris
					.parseId(mUri));
			bundle_sms2.putString("GroupName", mGroupInfo
					.groupName);
			intent_sms2.putExtras(bundle_sms2);
			startActivity(intent_sms2);
			break;

		// Group to send email button
		case R.id.group_email_button:
			// Calling default mail client
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");

			// Obtain email of the group
			String[] emailReceivers = getEmails();
			intent.putExtra(Intent.EXTRA_EMAIL, emailReceivers);
			startActivity(Intent.createChooser(intent, "请选择邮箱"));
			break;

		// Everyone group to send email button
		case R.id.group_email_button2:
			// Calling default mail client
			Intent intent2 = new Intent(Intent.ACTION_SEND);
			intent2.setType("plain/text");

			// Obtain email of the group
			String[] emailReceivers2 = getEmails();
			intent2.putExtra(Intent.EXTRA_EMAIL, emailReceivers2);
			startActivity(Intent.createChooser(intent2, "请选择邮箱"));
			break;
		}
	}

	/**
	 * Navigation between activities
	 * 
	 * To: destination activity type
	 */

	private void actionToNextActivity(String to) {

		if ("contacts_group_add".equals(to)) {
			// Jump to group add interface
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("contactsGroupName", mGroupInfo
					.groupName);
			// The add screen receives the ids already in the group as a HashSet extra.
			intent.putExtra("checkedSet", checkedSet);
			intent.putExtras(bundle);
			intent.setData(mUri);
			intent.setClass(this, ContactsGroupAddActivity.class);
			// onActivityResult checks only resultCode, so request code 0 is never compared.
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Back from the group add activity, refresh the data in the current
	 * activity.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK reloads the list. Any other result keeps the current list and adapter
		// data.
		if (resultCode == RESULT_OK) {

			// Has selected the data is empty, it shows the group cannot
			// contacts, returns to the previous interface
			mCurrentContactList = ContactInfo
					.getContactDisplayListByGroupId(mGroupInfo.groupId,
							mApp);

			// If the group has no contacts after editing, this screen closes.
			if (mCurrentContactList.size() == 0) {
				finish();
			} else {
				// Sets the data for the adapter
				if (null != mAdapter) {

					// The list is reloaded and checkedSet rebuilt before the adapter is refreshed,
					// so all three match.
					mCurrentContactList = ContactInfo
							.getContactDisplayListByGroupId(mGroupInfo
									.groupId, mApp);

					// Initialize checkSet
					initialCheckSet();

					mAdapter.setAdapterData(mCurrentContactList);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Gets all the group phone number (used to send text message).
	 */
	private String getSMSNumbers() {

		/** The following method suitable for all groups */
		StringBuffer smsNos = new StringBuffer();
		long groupId = ContentUris.parseId(mUri);

		Cursor cursor_id = null;
		// Everyone's group
		if (GroupInfo.ALL_CONTACTS == groupId) {

			// Get the contact phone number from the apps 'list
			int iCycle = 0;
			int iCount = mApp.mContactList.size();
			for (ContactInfo info : mApp.mContactList) {

				// Filter personal card information
				if (1 == info.bCard) {
					// Card entries still advance iCycle, so it keeps pointing at the current
					// position in mApp.mContactList.
					iCycle++;
					continue;
				}

				iCycle++;
				// Initialize phone number
				if (iCycle == iCount) {
					// Numbers shorter than 11 characters are skipped. On the last contact a
					// skipped number removes the comma left by the earlier entry, so
					// "12345678901," becomes "12345678901".
					if (info.mobileNum == null
							|| info.mobileNum.length() < 11) {
						smsNos.deleteCharAt(smsNos.length() - 1);
					} else {
						smsNos.append(info.mobileNum);
					}

				} else {
					if (null != info.mobileNum && info.mobileNum.length() >= 11) {
						smsNos.append(info.mobileNum + ",");
					}
				}
			}
			// Singleton groups
		} else {
			// Only link rows whose flag is not '2' are read. Column 2 of each link row is the
			// contact id used in the inner query.
			cursor_id = managedQuery(
					ContactsToGroupColumns.CONTENT_URI,
					ContactsToGroupInfoHolder.PROJECTION,
					"group_id = '" + groupId
							+ "' and flag <> '2'", null, "");

			cursor_id.moveToFirst();

			while (!cursor_id.isAfterLast()) {
				Cursor cursor_name = managedQuery(ContactsColumns.CONTENT_URI,
						ContactsInfoHolder.PROJECTION, "_id = "
								+ cursor_id.getString(2), null, "");

				cursor_name.moveToFirst();
				if (cursor_name.getString(2) != null) {
					// A comma follows every number except the one from the last link row.
					if (cursor_id.isLast()) {
						smsNos.append(cursor_name.getString(2));
					} else {
						smsNos.append(cursor_name.getString(2)).append(",");
					}

				}
				cursor_id.moveToNext();
			}
		}
		return smsNos.toString();
	}

	/**
	 * Obtain the group of all the email address
	 * 
	 * @return Email address array
	 */
	private String[] getEmails() {
		List<String> emails = new ArrayList<String>();

		String[] array = {};

		long groupId = ContentUris.parseId(mUri);

		Cursor cursor_id = managedQuery(ContactsToGroupColumns.CONTENT_URI,
				ContactsToGroupInfoHolder.PROJECTION,
				"group_id = '" + groupId + "' and flag <> '2'", null, "");

		cursor_id.moveToFirst();

		while (!cursor_id.isAfterLast()) {
			Cursor cursor_name = managedQuery(ContactsColumns.CONTENT_URI,
					ContactsInfoHolder.PROJECTION_FULL, "_id = "
							+ cursor_id.getString(2), null, "");

			cursor_name.moveToFirst();

			// Null or empty addresses are not added, so a group without email yields an empty
			// array.
			String Email = ContactsInfoHolder
					.getFistEmailOfContacts(cursor_name); // Obtain email string
															// of contacts

			if (null != Email && !"".equals(Email)) {
				emails.add(Email);
			}

			// Close cursor, no longer managed, so that a restart does not requery it closed
			stopManagingCursor(cursor_name);
			cursor_name.close();
			cursor_id.moveToNext();
		}
		stopManagingCursor(cursor_id);
		cursor_id.close();
		// toArray allocates a new array sized to the list.
		return emails.toArray(array);
	}

	/**
	 * Click on row to view the contact details
	 *
	 * @param parent
	 *            The adapter view
	 * @param view
	 *            The current view
	 * @param position
	 *            Click the item position
	 * @param id
	 *            Click the item ID
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		 
		// Only the most recently clicked row keeps the highlight. The previous one is reset to
		// bg_list.
		if (preClickItem != null) {
		 preClickItem.setBackgroundResource(R.drawable.bg_list);
		}
		preClickItem = view;
		view.setBackgroundResource(R.drawable.jiaodian_list_green);

		// position indexes mCurrentContactList, which must be the same list the adapter shows.
		int tempContactId = mCurrentContactList.get(position).contactId;

		Intent intent = new Intent();

		Uri detailUrl = ContentUris.withAppendedId(
				ContactsColumns.CONTENT_URI, tempContactId);

		intent.setClass(this, ContactDetails.class);
		intent.setData(detailUrl);
		intent.putExtra("contactId", tempContactId);
		startActivity(intent);
	}

	/**
	 * Handles clicks on a contact avatar in the list
	 */
	private OnClickListener myOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();

			switch (id) {
			case R.id.img: // Contact Avatar
				Intent intent = new Intent();

				// The avatar's tag is read as an Integer index into mCurrentContactList.
				mContactsInfo = mCurrentContactList.get((Integer) v.getTag());

				// Entries with bCard equal to 1 open the personal card screen, and no number or id
				// extras are added for them.
				if (1 == mContactsInfo.bCard) {
					// Jump to the details of the interface personal card
					intent.setClass(ContactsGroupDetailListActivity.this,
							ContactPersonalCardDetailActivity.class);
				} else {
					if (mContactsInfo.mobileNum != null) {
						intent.putExtra("main_number",
								mContactsInfo.mobileNum);
					}

					// The id is passed only when positive, and as a string.
					if (mContactsInfo.contactId > 0) {
						intent.putExtra("contact_id",
								mContactsInfo.contactId + "");
					}

					intent.setClass(ContactsGroupDetailListActivity.this,
							ContactsIconMenuActivity.class);
				}

				startActivity(intent);

				break;
			default:
				break;
			}
		}
	};
}
