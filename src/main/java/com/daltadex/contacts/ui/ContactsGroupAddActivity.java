/*
 * Builds or edits a contact group and its member list. The group URI in the intent data picks the
 * mode: null means a new group, otherwise the URI's id is the group being edited. Member ids
 * arrive in checkedSet, and ids removed from the group arrive in deletedSet. Both sets pass back
 * and forth with ContactsGroupLinkmanActivity through startActivityForResult. After each change,
 * updateGroupLinkmanListDatas re-queries the contacts into a flat list of id/name/number triples
 * for the adapter. Save inserts the group and link rows, or updates them by flag, then refreshes
 * the group list held by ContactsApp.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltadex.contacts.infoHolder.ContactsGroupInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.util.GroupInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ContactsGroupAddActivity extends Activity implements
		View.OnClickListener {

	// 获取参数所用
	private HashSet<String> checkedSet;
	/**
	 * getIntentParams overwrites this initial set with the intent extra, which can be null, so
	 * synchCheckedSetAndDeletedSet recreates it when needed.
	 */
	private HashSet<String> deletedSet = new HashSet<String>();
	private String contactsGroupName;
	/**
	 * "isBlack" and "isPrivate" choose the blacklist_type/hidden_type pair written on each link
	 * row; any other value, including null, writes -1 for both.
	 */
	private String isBlackOrPrivate;
	// 分组成员列表
	private List<String> contactsGroupLinkmanListDatas;
	// 编辑分组里面的"储存"按钮的所用到的变量
	private Uri mUri;
	private EditText contactsGroupAddName;
	/**
	 * Makes onResume open the member picker only once for an existing group that has no members
	 * yet.
	 */
	private boolean mBFirstResume = true;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_group_add);
		// 取从ContactGroupLinkman出来带来的参数
		getIntentParams();
		// 初始化分组成员列表
		updateGroupLinkmanListDatas();
		initializeLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Edit mode with an empty list on the first resume opens the picker automatically. Once
		// that has happened, a later resume with the list still empty closes the screen. In create
		// mode the flag stays true, so an empty new group just stays open.
		if ((mUri != null) && (contactsGroupLinkmanListDatas.size() == 0)
				&& mBFirstResume) {
			mBFirstResume = false;
			actionToNextActivity("contacts_group_linkman_select");
		} else if ((contactsGroupLinkmanListDatas.size() == 0)
				&& !mBFirstResume) {
			finish();
		}
	}

	// 初始化页面布局
	private void initializeLayout() {
		TextView contactsGroupAddTitleText = (TextView) this
				.findViewById(R.id.contacts_group_add_title_text);
		// Stays 0 in create mode, so the default-group check below only applies to an edited
		// group.
		long groupId = 0;
		if (mUri != null) {
			contactsGroupAddTitleText.setText("编辑分组");
			groupId = ContentUris.parseId(mUri);
		}
		TextView contactsGroupAddText = (TextView) this
				.findViewById(R.id.contacts_group_add_text);
		contactsGroupAddText.setOnClickListener(this);
		contactsGroupAddName = (EditText) this
				.findViewById(R.id.contacts_group_add_name);
		if ((contactsGroupName != null) && !"".equals(contactsGroupName)) {
			contactsGroupAddName.setText(contactsGroupName);
		}
		// 默认分组的名称不可编辑
		if ((groupId == GroupInfo.ALL_CONTACTS) || (groupId == GroupInfo.COMMON_CONTACTS)
				|| (groupId == GroupInfo.PRIVATE) || (groupId == GroupInfo.COLLEAGUE)
				|| (groupId == GroupInfo.KINSMAN) || (groupId == GroupInfo.VIP)) {
			// Built-in groups keep their name: the field only loses focus. Its text is still sent
			// to the picker and written back on update.
			contactsGroupAddName.setFocusable(false);
		}

		initViewList();

		Button btnSave = (Button) this.findViewById(R.id.batch_save_button);
		btnSave.setOnClickListener(this);
		Button btnCancel = (Button) this.findViewById(R.id.batch_cancel_button);
		btnCancel.setOnClickListener(this);
	}

	// 初始化LISTVIEW
	private void initViewList() {
		// An adapter is attached only when there are checked ids. Each call creates a new adapter
		// over the shared contactsGroupLinkmanListDatas.
		if ((checkedSet != null) && (checkedSet.size() > 0)) {
			ListView contactsGroupAddList = (ListView) this
					.findViewById(R.id.contacts_group_add_list);
			contactsGroupAddList.setDividerHeight(0);
			ContactsGroupAddListAdapter contactsGroupAddListAdapter = new ContactsGroupAddListAdapter();
			contactsGroupAddList.setAdapter(contactsGroupAddListAdapter);
		}
	}

	// 获取参数所用
	@SuppressWarnings("unchecked")
	private void getIntentParams() {
		// getSerializableExtra gives null when the extra is absent, so both sets may be null from
		// here on; later code checks checkedSet and synch repairs deletedSet.
		checkedSet = (HashSet<String>) getIntent().getSerializableExtra(
				"checkedSet");

		deletedSet = (HashSet<String>) getIntent().getSerializableExtra(
				"deletedSet");
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			contactsGroupName = extras.getString("contactsGroupName");
			isBlackOrPrivate = extras.getString("isBlackOrPrivate");
		}
		mUri = getIntent().getData();
	}

	// 更新分组成员列表数据
	private void updateGroupLinkmanListDatas() {
		StringBuffer filterStr = new StringBuffer();
		// Runs before the filter is built so that any id selected again is no longer marked as
		// deleted. The filter becomes, for example, "12,34,".
		synchCheckedSetAndDeletedSet();
		if ((checkedSet != null) && (checkedSet.size() > 0)) {

			for (String contactId : checkedSet) {
				filterStr.append(contactId).append(",");
			}
		}
		contactsGroupLinkmanListDatas = getContactsGroupLinkmanListDatas(filterStr);

	}

	// 设置菜单背景
	protected void setMenuBackground() {
		// Installs a LayoutInflater factory that only handles the internal icon menu item view. It
		// creates the view and posts a runnable to the main thread that sets the menu background
		// after onCreateView has returned. Returning null, including after a failed creation, lets
		// the inflater create the view normally. An inflater accepts a factory only once.
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {

			public View onCreateView(String name, Context context,
					AttributeSet attrs) {

				if (name
						.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
					try {
						final View view = getLayoutInflater().createView(name,
								null, attrs);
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

				return null;

			}
		});
	}

	// 按钮点击事件
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contacts_group_add_text:
			actionToNextActivity("contacts_group_linkman_select");
			break;
		case R.id.batch_save_button:
			// An empty name shows a toast and saves nothing. In edit mode the screen returns
			// RESULT_OK and closes after the update; saveContactsGroup closes only on success.
			String groupName = contactsGroupAddName.getText().toString().trim();
			if ((groupName == null) || "".equals(groupName)) {
				Toast.makeText(this, "请输入组名!", Toast.LENGTH_SHORT).show();

				break;
			}
			if (mUri == null) {
				saveContactsGroup();
			} else {
				updateContactsGroup();
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		case R.id.batch_cancel_button:
			finish();
			break;
		default:
			break;
		}
	}

	// 进入到添加的分组成员的界面
	private void actionToNextActivity(String to) {
		// Passes the current typed name, the mode, the group URI and both sets, so the picker
		// starts from the current selection. Its answer arrives in onActivityResult with request
		// code 0.
		if ("contacts_group_linkman_select".equals(to)) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("contactsGroupName", contactsGroupAddName
					.getText().toString().trim());
			bundle.putString("isBlackOrPrivate", isBlackOrPrivate);
			intent.putExtras(bundle);
			intent.setData(mUri);
			intent.putExtra("checkedSet", checkedSet);
			intent.putExtra("deletedSet", deletedSet);
			intent.setClass(this, ContactsGroupLinkmanActivity.class);
			this.startActivityForResult(intent, 0);
		} else if ("contacts_group_list".equals(to)) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("activitySel", "contacts_group_list");
			intent.putExtras(bundle);
			// Opens the main UI on its group list page and closes this screen.
			intent.setClass(this, DaltaDexMainUi.class);
			startActivity(intent);
			finish();
		} 
	}

	// 返回分组数据
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		// Only RESULT_OK replaces the sets, name and mode. A cancelled picker leaves the current
		// state unchanged.
		if (resultCode == RESULT_OK) {
			checkedSet = (HashSet<String>) result
					.getSerializableExtra("checkedSet");

			deletedSet = (HashSet<String>) result
					.getSerializableExtra("deletedSet");
			Bundle extras = result.getExtras();
			if (extras != null) {
				contactsGroupName = extras.getString("contactsGroupName");
				isBlackOrPrivate = extras.getString("isBlackOrPrivate");
			}
			this.updateGroupLinkmanListDatas();
			initViewList();
		}
	}

	// 查询联系人中所有被点中的已选好的联系人
	private List<String> getContactsGroupLinkmanListDatas(StringBuffer filterStr) {
		List<String> groupLinkmanListDatas = new ArrayList<String>();
		List<String> selectionArgs = new ArrayList<String>();
		StringBuilder placeholders = new StringBuilder();
		// Adds one "?" per non-empty id and closes the IN list with -1, so it is never empty. For
		// example, "5,9," gives "_id in (?,?,-1)" with args ["5","9"], and an empty filter gives
		// "_id in (-1)".
		for (String contactId : filterStr.toString().split(",")) {
			if (contactId.length() > 0) {
				placeholders.append("?,");
				selectionArgs.add(contactId);
			}
		}
		// Contacts whose flag is '2' are left out. managedQuery ties the cursor's lifecycle to
		// this activity.
		Cursor mCursor = managedQuery(
				ContactsInfoHolder.ContactsColumns.CONTENT_URI,
				ContactsInfoHolder.PROJECTION2, "_id in ("
						+ placeholders.toString() + "-1) and flag <> '2'",
				selectionArgs.toArray(new String[selectionArgs.size()]), "");
		// On an empty cursor isAfterLast is already true, so the loop adds nothing.
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			// Each contact adds three entries in a fixed order: id, name, then first number
			// (possibly null). The adapter indexes by position * 3.
			groupLinkmanListDatas.add(mCursor.getInt(0) + "");
			groupLinkmanListDatas.add(mCursor.getString(1));
			String phoneNumber = ContactsInfoHolder.getFistNumOfContacts(
					mCursor, null);
			groupLinkmanListDatas.add(phoneNumber);
			mCursor.moveToNext();
		}
		return groupLinkmanListDatas;
	}

	/* 保存分组 */

	private void saveContactsGroup() {
		String contactsGroupName = contactsGroupAddName.getText().toString()
				.trim();
		if (!"".equals(contactsGroupName)) {
			boolean sameGroupName = false;
			ContactsApp imApplication = (ContactsApp) getApplicationContext();
			// The duplicate check is an exact, case-sensitive match of the trimmed name against
			// the in-memory group list.
			for (GroupInfo group : imApplication.mGroupList) {
				if (contactsGroupName.equals(group.groupName)) {
					sameGroupName = true;
					break;
				}
			}
			if (sameGroupName) {
				Toast.makeText(this, "分组名称不能重复！", Toast.LENGTH_LONG).show();
			} else {
				ContentValues values = new ContentValues();
				values.put("name", contactsGroupName);
				// Flags in this file: "1" on inserted rows, "3" on updated rows, "2" on link rows
				// marked as deleted.
				values.put("flag", "1");

				Uri mUri = getContentResolver()
						.insert(
								ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI,
								values);
				long groupId = ContentUris.parseId(mUri);
				int contactCount = 0;
				if ((checkedSet != null) && (checkedSet.size() > 0)) {
					contactCount = checkedSet.size();
					// The values object is reused. group_id and the type pair stay fixed, while
					// contact_id and flag are overwritten on each loop pass.
					values.clear();
					values.put("group_id", groupId + "");
					if ("isBlack".equals(isBlackOrPrivate)) {
						values.put("blacklist_type", "0");
						values.put("hidden_type", "-1");
					} else if ("isPrivate".equals(isBlackOrPrivate)) {
						values.put("blacklist_type", "-1");
						values.put("hidden_type", "0");
					} else {
						values.put("blacklist_type", "-1");
						values.put("hidden_type", "-1");
					}
					for (String contactsId : checkedSet) {
						values.put("contact_id", contactsId);
						values.put("flag", "1");
						getContentResolver()
								.insert(
										ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
										values);
					}
				}
				GroupInfo grouInfo = new GroupInfo();
				// Converting through a string and Integer.parseInt throws NumberFormatException if
				// the row id exceeds the int range.
				grouInfo.groupId = Integer.parseInt(groupId + "");
				// The count is the size of checkedSet, not the number of rows the contacts query
				// returned.
				grouInfo.count = contactCount;
				grouInfo.groupName = contactsGroupName;
				GroupInfo.addNewGroup(grouInfo, ((ContactsApp) this
						.getApplicationContext()));
				finish();
				Toast.makeText(this, "添加分组成功！", Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, "分组名称不能为空！", Toast.LENGTH_LONG).show();
		}
	}

	/* 更新分组 */
	private void updateContactsGroup() {
		String contactsGroupName = contactsGroupAddName.getText().toString()
				.trim();
		long groupId = ContentUris.parseId(mUri);
		ContentValues values = null;
		if (!"".equals(contactsGroupName)) {
			values = new ContentValues();
			values.put("name", contactsGroupName);
			values.put("flag", "3");
			// The group row is updated directly through its own URI.
			getContentResolver().update(mUri, values, null, null);
			int contactCount = 0;
			if ((checkedSet != null) && (checkedSet.size() > 0)) {
				contactCount = checkedSet.size();
				values.clear();
				values.put("group_id", groupId + "");
				if ("isBlack".equals(isBlackOrPrivate)) {
					values.put("blacklist_type", "0");
					values.put("hidden_type", "-1");
				} else if ("isPrivate".equals(isBlackOrPrivate)) {
					values.put("blacklist_type", "-1");
					values.put("hidden_type", "0");
				} else {
					values.put("blacklist_type", "-1");
					values.put("hidden_type", "-1");
				}
				for (String contactsId : checkedSet) {
					// One lookup per checked contact decides the action. With no existing link row
					// it inserts one with flag "1"; otherwise it rewrites that row with flag "3"
					// and the current type pair.
					Cursor cursor = managedQuery(
							ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
							ContactsToGroupInfoHolder.PROJECTION,
							"group_id = ? and contact_id = ?",
							new String[] { groupId + "", contactsId }, "");
					if (cursor.getCount() == 0) {
						values.put("contact_id", contactsId);
						values.put("flag", "1");
						getContentResolver()
								.insert(
										ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
										values);
					} else {
						values.put("contact_id", contactsId);
						values.put("flag", "3");
						getContentResolver()
								.update(
										ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
										values,
										"group_id = ? and contact_id = ?",
										new String[] { groupId + "", contactsId });
					}
				}
			}
			// The values are cleared so that only flag changes to "2"; rows are marked, not
			// removed. Because synch strips checked ids from deletedSet, no contact is both
			// upserted and marked. An id with no row updates nothing.
			if ((deletedSet != null) && (deletedSet.size() > 0)) {
				values.clear();
				for (String contactsId : deletedSet) {
					values.put("flag", "2");
					getContentResolver()
							.update(
									ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
									values,
									"group_id = ? and contact_id = ?",
									new String[] { groupId + "", contactsId });
				}
			}
			GroupInfo grouInfo = new GroupInfo();
			grouInfo.groupId = Integer.parseInt(groupId + "");
			grouInfo.count = contactCount;
			grouInfo.groupName = contactsGroupName;
			// Refreshes the shared group list held by ContactsApp with the new name and member
			// count.
			GroupInfo.updateGroup(grouInfo, ((ContactsApp) this
					.getApplicationContext()));
			Toast.makeText(this, "更新分组成功！", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "分组名称不能为空！", Toast.LENGTH_LONG).show();
		}
	}

	// 从删除集合中去掉已选中的联系人
	private void synchCheckedSetAndDeletedSet() {
		// getIntentParams and onActivityResult may set deletedSet to null, so it is recreated here
		// before use.
		if (deletedSet == null) {
			// Both getIntentParams and onActivityResult can leave deletedSet null.
			deletedSet = new HashSet<String>();
		}
		if ((checkedSet != null) && (checkedSet.size() > 0)
				&& deletedSet.size() > 0) {
			// Example: checked {3,7} and deleted {7,9} leave deleted {9}.
			for (String contactsId : checkedSet) {
				if (deletedSet.contains(contactsId)) {
					deletedSet.remove(contactsId);
				}
			}
		}
	}

	// 此类用于分组成员列表的显示
	private class ContactsGroupAddListAdapter extends BaseAdapter {

		private View contactsGroupAddListItemLayout;

		private TextView contactsGroupAddListItemId;
		private TextView contactsGroupAddListItemName;
		private TextView contactsGroupAddListItemMobile;

		public void notifyData() {
			this.notifyDataSetChanged();
		}

		public int getCount() {
			// A list of 6 entries gives 2 rows.
			return contactsGroupLinkmanListDatas.size() / 3;
		}

		public Object getItem(int position) {

			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated on every call and convertView is not reused. The fields only
			// hold the most recently built row.
			contactsGroupAddListItemLayout = ((LayoutInflater) getSystemService(ContactsGroupAddActivity.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.contacts_group_linkman_list_item, null);
			contactsGroupAddListItemId = (TextView) contactsGroupAddListItemLayout
					.findViewById(R.id.contacts_group_linkman_id);
			contactsGroupAddListItemName = (TextView) contactsGroupAddListItemLayout
					.findViewById(R.id.contacts_group_linkman_name);
			contactsGroupAddListItemMobile = (TextView) contactsGroupAddListItemLayout
					.findViewById(R.id.contacts_group_linkman_mobile);
			contactsGroupAddListItemId
					.setText(contactsGroupLinkmanListDatas.get(position * 3));
			contactsGroupAddListItemName
					.setText(contactsGroupLinkmanListDatas.get(position * 3 + 1));
			// A contact with no number shows a single space.
			if (contactsGroupLinkmanListDatas.get(position * 3 + 2) == null) {
				contactsGroupAddListItemMobile.setText(" ");
			} else {
				contactsGroupAddListItemMobile
						.setText(contactsGroupLinkmanListDatas
								.get(position * 3 + 2));
			}
			CheckBox contactGroupLinkmanItemSelect = (CheckBox) contactsGroupAddListItemLayout
					.findViewById(R.id.contacts_group_linkman_item_select);
			// The checkbox text carries the contact id, which the listener reads back.
			contactGroupLinkmanItemSelect
					.setText(contactsGroupLinkmanListDatas.get(position * 3));
			contactGroupLinkmanItemSelect
					.setButtonDrawable(R.drawable.contact_group_add_list_select);
			contactGroupLinkmanItemSelect
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Checking moves the id from checkedSet to deletedSet, rebuilds the
							// triples and notifies the list, so the row disappears. Unchecking
							// does nothing.
							if (isChecked) {
								deletedSet.add(buttonView.getText().toString());
								checkedSet.remove(buttonView.getText()
										.toString());
								updateGroupLinkmanListDatas();
								notifyData();
							}
						}
					});

			return contactsGroupAddListItemLayout;
		}
	}
}
