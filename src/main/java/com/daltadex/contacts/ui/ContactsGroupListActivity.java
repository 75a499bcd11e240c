/*
 * Shows the app's contact groups in a list and routes each tap to a follow-up screen or action.
 * onResume reads the group list held by the application object into mGroupInfo and rebuilds the
 * adapter, which renders one row per entry. A short tap or long press first records the chosen
 * GroupInfo and its content URI in mCurrentInfo and mUri, and every later intent, dialog and
 * database update reads those two fields. Long press opens a numbered options dialog that can lead
 * to confirm dialogs which flag group rows and membership rows in the content provider and then
 * update the in-memory list. A broadcast re-reads the shared list, and the back key notifies the
 * server on a background thread.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltadex.contacts.infoHolder.ContactsGroupInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.server.ContactsServer;
import com.daltadex.contacts.util.ContactInfo;
import com.daltadex.contacts.util.GroupInfo;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * 列出所有通信分组的页面
 */

public class ContactsGroupListActivity extends Activity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * The message code handleMessage reacts to; any other what value is ignored.
	 */
	private static final int UPDATE_CONTACTS_LIST_MESSAGE = 2;

	/** Action to Contacts Group Add event */
	private static final String ACTION_TO_CONTACTS_GROUP_ADD = "contacts_group_add";
	/** Action to Contacts Group Edit event */
	private static final String ACTION_TO_CONTACTS_GROUP_EDIT = "contacts_group_edit";
	/** Action to Contacts Group Detail event */
	private static final String ACTION_TO_CONTACTS_GROUP_DETAIL = "contacts_group_detail";
	/** Action to Contacts Group Linkman Select event */
	private static final String ACTION_TO_CONTACTS_GROUP_LINKMAN_SELECT = "contacts_group_linkman_select";
	/** Action to Contacts Group Delete event */
	private static final String ACTION_TO_CONTACTS_GROUP_DELETE = "contacts_group_delete";

	/**
	 * Application object; its mGroupList is the single source of the rows shown here.
	 */
	private ContactsApp mApp;
	private ContactsGroupListAdapter contactsGroupListAdapter;
	/**
	 * Holds a reference to mApp.mGroupList, not a copy, so it is reassigned after every delete,
	 * clear or broadcast to pick up the current list.
	 */
	private ArrayList<GroupInfo> mGroupInfo;
	/**
	 * Group picked by the last tap; must be set by clickType before any dialog or the edit, detail
	 * and linkman actions run.
	 */
	private GroupInfo mCurrentInfo;
	/**
	 * Row view highlighted by the last tap; also supplies the title of the long-press dialog.
	 */
	private View preClickItem;
	/**
	 * Member ids of the selected group, filled just before the edit action sends them as the
	 * "checkedSet" extra.
	 */
	private HashSet<String> checkedSet = new HashSet<String>();

	/**
	 * Content URI of the selected group, built as the group table URI plus groupId; its trailing
	 * id is the group id used by every query and update below.
	 */
	private Uri mUri;

	// 刷新分组显示
	Handler contactsGroupListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_CONTACTS_LIST_MESSAGE:
				// Refreshes the rows and hides the progress overlay that the delete and clear
				// confirmations show.
				contactsGroupListAdapter.notifyDataSetChanged();
				RelativeLayout listInitLayout = (RelativeLayout) findViewById(R.id.contacts_group_list_init);
				listInitLayout.setVisibility(View.GONE);
				break;
			}
		}
	};

	// Activity界面
	/**
	 * 创建
	 * 
	 * @param savedInstanceState
	 *            上次保存的状态
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_group_list);

		// Re-reads the shared group list when the "update_group_status" broadcast arrives. The
		// adapter null check also guarantees mApp is set, because initializeLayout assigns mApp
		// before creating the adapter.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (contactsGroupListAdapter != null) {
					mGroupInfo = mApp.mGroupList;
					contactsGroupListAdapter.notifyDataSetChanged();
				}
			}
		};
		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity, not just while it is visible.
		registerReceiver(mReceiver,
				new IntentFilter("update_group_status"));
	}

	/**
	 * 调到前面
	 */
	@Override
	public void onResume() {
		super.onResume();
		initializeLayout();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always falls through to the default handling; the only extra work is the offline
		// notice started first.
		boolean handle = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Captured so the worker thread can reach the application context after the activity
			// finishes.
			final Activity activity = ContactsGroupListActivity.this;
			// 在后台线程中通知服务器下线
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					ContactsApp mApp = (ContactsApp) activity
							.getApplicationContext();
					// Marks the app disconnected before the network call, so the flag is cleared
					// even if the request fails.
					mApp.setConnect(false);

					// The request carries the session id, type 2 and the user's own number as
					// query parameters.
					String sendMSGNumber = mApp.mPhoneNumer;
					String sendMSGUrl = "http://chat.example:8089/cts/chat.action";
					sendMSGUrl += "?jsessionid="
							+ ((ContactsApp) activity.getApplicationContext())
									.getjSessionId();
					sendMSGUrl += "&type=" + "2";
					sendMSGUrl += "&sendNumber=" + sendMSGNumber;

					try {
						// A timeout is only logged; the status reset and clearing of online state
						// below still run either way.
						ContactsServer.sendAndReceive(sendMSGUrl,
								new JSONObject(), "result", activity);
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
					}
					// 重置当前状态值
					mApp.mCurrentStatus = 0;
					// 清空在线状态
					ContactInfo.clearOnlineStatus(mApp);
				}
			});
			// Runs off the UI thread because sendAndReceive does network I/O.
			t.start();
			handle = super.onKeyDown(keyCode, event);
		} else {
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mReceiver);
	}

	private BroadcastReceiver mReceiver = null;

	private void initializeLayout() {
		// Called on every resume so changes made in the add, edit, delete or detail screens show
		// up when the user comes back.
		mApp = (ContactsApp) getApplicationContext();
		mGroupInfo = mApp.mGroupList;
		initializeContactsGroupListLayout();
	}

	private void initializeContactsGroupListLayout() {
		RelativeLayout listInitLayout = (RelativeLayout) findViewById(R.id.contacts_group_list_init);
		// Starts hidden; only the delete and clear confirmations show it while they work.
		listInitLayout.setVisibility(View.GONE);
		ListView contactsGroupList = (ListView) findViewById(R.id.contacts_group_list);
		contactsGroupList.setDividerHeight(0);
		// A fresh adapter is attached on each resume; it reads mGroupInfo directly rather than
		// holding its own copy.
		contactsGroupListAdapter = new ContactsGroupListAdapter();
		contactsGroupList.setAdapter(contactsGroupListAdapter);
		contactsGroupList.setOnItemClickListener(this);
		contactsGroupList.setOnItemLongClickListener(this);
	}

	/**
	 * 选项菜单的更换
	 * 
	 * @param menu
	 *            菜单
	 * @return 是否创建成功
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Returning true makes the menu show.
		getMenuInflater().inflate(R.menu.contacts_group_option, menu);
		return true;
	}

	/**
	 * 选项菜单的背景
	 */
	protected void setMenuBackground() {
		// Installs a factory that only intercepts the option menu's internal icon item view; for
		// every other name it returns null so normal inflation runs.
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {
			@Override
			public View onCreateView(String name, Context context,
					AttributeSet attrs) {
				if (name
						.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {
					try {
						LayoutInflater f = getLayoutInflater();
						final View view = f.createView(name, null, attrs);

						// The background is set in a posted runnable so it is applied after the
						// framework finishes setting up the inflated item; setting it during
						// inflation could be overwritten.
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
				// Also reached when the intercepted inflation throws, so the default inflater
				// takes over.
				return null;
			}
		});
	}

	/**
	 * 触发事件处理
	 * 
	 * @param item
	 *            选择的选项菜单项
	 * @return 是否处理
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the delete item is handled here; every other item goes to the shared
		// OptionsItemSelected helper.
		if (item.getItemId() == R.id.menu_contacts_group_delete) {
			actionToNextActivity(ACTION_TO_CONTACTS_GROUP_DELETE);
			return true;
		}
		return DaltaDexMainUi.OptionsItemSelected(this, item);
	}

	private void actionToNextActivity(String to) {
		// Builds the intent for one of the action strings; the edit, detail and linkman branches
		// read mCurrentInfo and mUri, so clickType must have run first.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		if (ACTION_TO_CONTACTS_GROUP_ADD.equals(to)) {
			// 新建分组

			intent.setClass(this, ContactsGroupAddActivity.class);
		} else if (ACTION_TO_CONTACTS_GROUP_EDIT.equals(to)) {
			// 编辑分组

			intent.setData(mUri);
			// The add screen is reused for editing; the presence of a data URI, the name and the
			// member set distinguish an edit from a new group.
			bundle.putString("contactsGroupName", mCurrentInfo.groupName);

			// HashSet is Serializable, so the set of member ids can travel as an extra.
			intent.putExtra("checkedSet", checkedSet);
			intent.putExtras(bundle);

			intent.setClass(this, ContactsGroupAddActivity.class);
		} else if (ACTION_TO_CONTACTS_GROUP_DELETE.equals(to)) {
			// 删除分组

			intent.setClass(this, ContactsGroupDeleteActivity.class);
		} else if (ACTION_TO_CONTACTS_GROUP_DETAIL.equals(to)) {
			// 查看分组成员详细信息

			intent.setData(mUri);
			bundle.putString("contactsGroupName", mCurrentInfo.groupName);
			bundle.putInt("contactsGroupId", mCurrentInfo.groupId);
			intent.putExtras(bundle);
			intent.setClass(this, ContactsGroupDetailListActivity.class);
		} else if (ACTION_TO_CONTACTS_GROUP_LINKMAN_SELECT.equals(to)) {
			// 给分组成员添加联系人
			bundle.putString("contactsGroupName", mCurrentInfo.groupName);
			intent.putExtras(bundle);
			intent.setData(mUri);
			intent.setClass(this, ContactsGroupLinkmanActivity.class);
		}
		// Started for every action string; the list is refreshed by onResume when the user
		// returns.
		startActivity(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialog ids: 1 is the long-press option list, 3 confirms deleting a group, 4 confirms
		// clearing its members. Each path calls removeDialog so the dialog is rebuilt next time
		// with the newly selected group's title and options.
		switch (id) {
		case 1:
			int groupId = mCurrentInfo.groupId;
			int optionArray = 0;
			// The all-contacts entry gets a two-item list (group message, email); other groups get
			// a four-item list.
			if (groupId == GroupInfo.ALL_CONTACTS) {
				optionArray = R.array.all_contacts_group_item_option;
				// The title is read from the tapped row's name view, so preClickItem must be the
				// row that was long-pressed.
				dialog = new AlertDialog.Builder(ContactsGroupListActivity.this)
						.setTitle(
								((TextView) preClickItem
										.findViewById(R.id.contacts_group_list_item_name))
										.getText().toString())
						.setItems(optionArray,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										// Index 0 and 1 here match the third and fourth choices of
										// the other groups' list.
										if (which == 0) {
											// 给所有联系人分组群发信息、
											Intent intent = new Intent();
											Bundle bundle = new Bundle();

											 intent.setClass(ContactsGroupListActivity.this,MessageGroupSendActivity.class);
											 intent.setData(mUri);
											 // The group id passed to the send screen comes from
											 // the URI tail, e.g. a URI ending in /7 gives 7.
											 bundle.putLong("groupId",ContentUris.parseId(mUri));
											 bundle.putString("GroupName",mCurrentInfo.groupName);
											 intent.putExtras(bundle);
											 startActivity(intent);
										} else if (which == 1) {
											// 给分组成员发送邮件、
											Intent intent1 = new Intent(
													android.content.Intent.ACTION_SEND);
											intent1.setType("plain/text");
											// Collects one email per member of the selected group
											// and hands them to any app that accepts ACTION_SEND.
											String strEmailReciver[] = getEmails();
											intent1.putExtra(
													android.content.Intent.EXTRA_EMAIL,
													strEmailReciver);
											startActivity(Intent
													.createChooser(intent1,
															"请选择邮箱"));
										}
										// Dropped after any choice so the next long press builds a
										// fresh dialog.
										removeDialog(1);
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								removeDialog(1);
							}
						}).create();
			} else {
				// Groups with id 6 or below use the common option array, higher ids the normal
				// one; both are read by the same index handler below.
				if (groupId <= 6) {
					optionArray = R.array.contacts_group_item_common_option;
				} else {
					optionArray = R.array.contacts_group_item_option;
				}
				dialog = new AlertDialog.Builder(ContactsGroupListActivity.this)
						.setTitle(
								((TextView) preClickItem
										.findViewById(R.id.contacts_group_list_item_name))
										.getText().toString())
						.setItems(optionArray,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										if (which == 0) {
											// 编辑分组、
											checkedSet = getContactsListDatas();
											actionToNextActivity(ACTION_TO_CONTACTS_GROUP_EDIT);
										} else if (which == 1) {
											// 删除分组或清空分组联系人、
											if (mCurrentInfo.groupId > 1
													&& mCurrentInfo.groupId <= 6) {
												// Ids 2 to 6 are only cleared (group kept, members
												// flagged); anything else, e.g. id 9, goes to the
												// full delete confirmation in dialog 3.
												showDialog(4);
											} else {
												showDialog(3);
											}
										} else if (which == 2) {
											// 给分组成员群发信息、
											Intent intent = new Intent();
											Bundle bundle = new Bundle();
											 intent.setClass(ContactsGroupListActivity.this,MessageGroupSendActivity.class);
											 intent.setData(mUri);
											 bundle.putLong("groupId",ContentUris.parseId(mUri));
											 bundle.putString("GroupName",mCurrentInfo.groupName);
											 intent.putExtras(bundle);
											 startActivity(intent);
										} else if (which == 3) {
											// 给分组成员发送邮件、
											Intent intent1 = new Intent(
													android.content.Intent.ACTION_SEND);
											intent1.setType("plain/text");
											String strEmailReciver[] = getEmails();
											intent1.putExtra(
													android.content.Intent.EXTRA_EMAIL,
													strEmailReciver);
											startActivity(Intent
													.createChooser(intent1,
															"请选择邮箱"));
										}
										removeDialog(1);
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								removeDialog(1);
							}
						}).create();
			}
			break;
		case 3:
			dialog = new AlertDialog.Builder(ContactsGroupListActivity.this)
					.setTitle("删除分组")
					.setMessage("是否确定删除这个分组？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									// Shows the overlay, flags the rows in the provider, removes
									// the group from the in-memory list, then refreshes. The
									// provider update and list change run synchronously on the UI
									// thread before the overlay is hidden again.
									RelativeLayout listInitLayout = (RelativeLayout) findViewById(R.id.contacts_group_list_init);
									TextView message = (TextView) findViewById(R.id.contacts_group_list_init_text);
									message.setText("正在删除相关分组信息，请稍后...");
									listInitLayout.setVisibility(View.VISIBLE);

									// 把分组下的人员标记为删除 或 把 该分组信息标记为删除
									deleteSelectedContactsGroupDatas();
									// 删除 内存中的分组信息
									GroupInfo.deleteGroup(Integer
											.parseInt(ContentUris.parseId(mUri)
													+ ""), (ContactsApp) getApplicationContext());
									// deleteGroup changes the application's list, so the field is
									// re-read before notifying the adapter. The id passed to it
									// goes long to string to int, e.g. 7L becomes "7" then 7.
									mGroupInfo = mApp.mGroupList; // 重新获取分组list
									contactsGroupListAdapter
											.notifyDataSetChanged();

									listInitLayout.setVisibility(View.GONE);
									removeDialog(3);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									removeDialog(3);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(3);
						}
					}).create();
			break;
		case 4:
			dialog = new AlertDialog.Builder(ContactsGroupListActivity.this)
					.setTitle("清空分组")
					.setMessage("是否确定清空这个分组？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									// Same sequence as the delete confirmation, but only member
									// rows are flagged and clearGroup keeps the group entry.
									RelativeLayout listInitLayout = (RelativeLayout) findViewById(R.id.contacts_group_list_init);
									TextView message = (TextView) findViewById(R.id.contacts_group_list_init_text);
									message.setText("正在清空相关分组信息，请稍后...");
									listInitLayout.setVisibility(View.VISIBLE);

									// 清空分组
									clearSelectedContactsGroupDatas();
									// 清空内存中的分组信息
									GroupInfo.clearGroup(Integer
											.parseInt(ContentUris.parseId(mUri)
													+ ""), (ContactsApp) getApplicationContext());
									// Re-read after clearGroup updates the shared list, so the row
									// shows the new count.
									mGroupInfo = mApp.mGroupList; // 重新获取分组list
									contactsGroupListAdapter
											.notifyDataSetChanged();

									listInitLayout.setVisibility(View.GONE);
									removeDialog(4);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									removeDialog(4);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(4);
						}
					}).create();
			break;
		}
		return dialog;
	}

	/**
	 * 处理短按的事件
	 * 
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		clickType(1, view, position);
	}

	/**
	 * 处理长按的事件
	 * 
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		clickType(2, view, position);
		return true;
	}

	/**
	 * 点击事件处理
	 * 
	 * @param type
	 *            1：短按，2：长按
	 * @param view
	 *            触发事件的View
	 * @param position
	 *            触发事件的Item对应的position
	 */
	private void clickType(int type, View view, int position) {
		if (preClickItem != null) {
			preClickItem.setBackgroundResource(R.drawable.bg_list);
		}
		preClickItem = view;
		view.setBackgroundResource(R.drawable.jiaodian_list_green);

		mCurrentInfo = mGroupInfo.get(position);
		mUri = ContentUris
				.withAppendedId(
						ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI,
						mCurrentInfo.groupId);

		switch (type) {
		case 1:
			// 查看分组详细信息
			actionToNextActivity(ACTION_TO_CONTACTS_GROUP_DETAIL);
			break;
		case 2:
			showDialog(1);
			break;
		}
	}

	/**
	 * 把选择的分组信息及分组上的人员都标记上删除flag
	 */
	private void deleteSelectedContactsGroupDatas() {

		// 把分组信息标记为删除
		ContentValues values = new ContentValues();
		// Sets flag to "2" on the group's own row; the member queries in this class skip rows
		// whose flag is "2".
		values
				.put("flag",
						"2");
		// mUri targets the single group row by id.
		getContentResolver().update(mUri, values, null, null);

		// 把分组下的人员标记为删除
		values.clear();
		// The same ContentValues is cleared and refilled for the second update.
		values
				.put("flag",
						"2");
		// Selection is built by concatenation, e.g. "group_id = 7", and matches every membership
		// row of the group.
		long groupId = ContentUris.parseId(mUri);
		getContentResolver()
				.update(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
						values,
						"group_id"
								+ " = " + groupId, null);

	}

	/**
	 * 把选择的分组上的人员标记为删除,分组信息还保留
	 */
	private void clearSelectedContactsGroupDatas() {
		// 把分组下的人员标记为删除

		long groupId = ContentUris.parseId(mUri);

		// Only membership rows are flagged, so the group row itself stays.
		ContentValues values = new ContentValues();
		values
				.put("flag",
						"2");
		// Selection matches all memberships of the group, e.g. "group_id = 7".
		getContentResolver()
				.update(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
						values,
						"group_id"
								+ " = " + groupId, null);

	}

	/**
	 * Returns the phone numbers of the selected group's members joined with commas, e.g. two
	 * members give "A,B".
	 */
	private String getSMSNumbers() {
		StringBuffer smsNos = new StringBuffer();

		long groupId = ContentUris.parseId(mUri);
		// Active memberships only: rows whose flag is "2" are excluded.
		Cursor mCursor = this.managedQuery(
				ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
				ContactsToGroupInfoHolder.PROJECTION,
				"group_id"
						+ " = '" + groupId + "' and flag <> '2'", null, "");

		// 获取分组成员信息.
		mCursor.moveToFirst();
		// An empty membership cursor makes moveToFirst leave it after the last row, so the loop
		// does not run and the result is an empty string.
		while (!mCursor.isAfterLast()) {
			// Column 2 of the membership row is used as the member's contact _id for the lookup.
			Cursor mCursor2 = this
					.managedQuery(
							ContactsInfoHolder.ContactsColumns.CONTENT_URI,
							ContactsInfoHolder.PROJECTION,
							"_id = "
									+ mCursor
											.getString(2),
							null, "");
			// Column 2 of the contact row is read as the phone; a null value is skipped.
			mCursor2.moveToFirst();
			// 获取分组中的电话
			if (mCursor2.getString(2) != null) {
				// The comma is left off for the last membership row.
				if (mCursor.isLast()) {
					smsNos.append(mCursor2
							.getString(2));
				} else {
					smsNos.append(mCursor2
							.getString(2)
							+ ",");
				}
			}
			mCursor.moveToNext();
		}
		return smsNos.toString();
	}

	/**
	 * Collects the first email of each active member of the selected group; members without one
	 * are skipped, and an empty group gives an empty array.
	 */
	private String[] getEmails() {
		List<String> emails = new ArrayList<String>();
		// Zero-length array used only to give toArray its element type.
		String[] s = new String[0];
		long groupId = ContentUris.parseId(mUri);
		// Same membership query as getSMSNumbers, skipping rows flagged "2".
		Cursor mCursor = this.managedQuery(
				ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
				ContactsToGroupInfoHolder.PROJECTION,
				"group_id"
						+ " = '" + groupId + "' and flag <> '2'", null, "");

		// 获取分组成员信息.
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			// Uses the full projection so the helper can find an email among the contact's
			// columns.
			Cursor mCursor2 = this
					.managedQuery(
							ContactsInfoHolder.ContactsColumns.CONTENT_URI,
							ContactsInfoHolder.PROJECTION_FULL,
							"_id = "
									+ mCursor
											.getString(2),
							null, "");
			mCursor2.moveToFirst();
			//获取分组中的email 
			if (ContactsInfoHolder.getFistEmailOfContacts(mCursor2)!=null) {
				// The helper is called twice, once for the null check and once for the value.
				emails.add(ContactsInfoHolder.getFistEmailOfContacts(mCursor2));
			}	
			mCursor.moveToNext();
		}
		// toArray allocates a new array of the right size because the given one has length zero.
		return emails.toArray(s);
	}

	/**
	 * Returns the contact ids (membership column 2) of the selected group's active members;
	 * duplicates collapse, and a null mUri yields an empty set.
	 */
	private HashSet<String> getContactsListDatas() {
		HashSet<String> checkedSet = new HashSet<String>();
		if (mUri != null) {
			long groupId = ContentUris.parseId(mUri);
			// Active memberships only, filtering out flag "2".
			Cursor mCursor = this.managedQuery(
					ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
					ContactsToGroupInfoHolder.PROJECTION,
					"group_id"
							+ " = '" + groupId + "' and flag <> '2'", null, "");

			// 获取分组成员信息.
			mCursor.moveToFirst();
			// An empty cursor is already after the last row, so the set stays empty.
			while (!mCursor.isAfterLast()) {
				checkedSet
						.add(mCursor
								.getString(2));
				mCursor.moveToNext();
			}	
		}

		return checkedSet;
	}

	/**
	 * Inflates the detail option menu; it carries a different name from the framework callback, so
	 * it runs only when called directly.
	 */
	public boolean onCreateOptionsMenu1(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.contacts_detail_option, menu);
		return true;
	}

	/**
	 * Finishes the activity whatever item is passed and always returns true.
	 */
	public boolean onOptionsItemSelected1(MenuItem item) {
		boolean result = true;
		item.getItemId();
		finish();
		return result;
	}

	// /////////////////////////////////////////////////////Adapter///////////////////////////////////////////////////////////

	private class ContactsGroupListAdapter extends BaseAdapter {

		/**
		 * No state of its own; every method reads the activity's mGroupInfo.
		 */
		public ContactsGroupListAdapter() {

		}

		/**
		 * Same effect as notifyDataSetChanged.
		 */
		public void notifyData() {

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {

			// Row count follows whatever list mGroupInfo currently points to.
			return mGroupInfo.size();
		}

		@Override
		public Object getItem(int position) {

			// Items are not returned through the adapter; clickType reads mGroupInfo by position
			// instead.
			return null;
		}

		@Override
		public long getItemId(int position) {

			// Row id is the position, so the id passed to the click listeners matches the index
			// into mGroupInfo.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// The row content comes straight from the shared list at this index.
			GroupInfo temInfo = mGroupInfo.get(position);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates and caches child views only for a new row; a recycled row reuses the
			// ViewHolder stored in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.contacts_group_list_item, null);
				holder.contactsGroupListItemImg = (ImageView) convertView
						.findViewById(R.id.contacts_group_list_item_img);
				holder.contactsGroupListItemName = (TextView) convertView
						.findViewById(R.id.contacts_group_list_item_name);
				holder.contactsGroupListItemNum = (TextView) convertView
						.findViewById(R.id.contacts_group_list_item_num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Stored for reference; the click handlers take their position from the ListView
			// instead.
			holder.position = position;
			holder.contactsGroupListItemName.setText(temInfo.groupName);
			// Shows the member count in parentheses, e.g. a count of 5 gives "( 5 )".
			holder.contactsGroupListItemNum.setText("( " + temInfo.count + " )");

			// Each built-in group id has its own icon; any other id falls to the default icon.
			switch (temInfo.groupId) {
			case GroupInfo.ALL_CONTACTS:
				holder.contactsGroupListItemImg
						.setBackgroundResource(R.drawable.icon_contacts);
				break;
			case GroupInfo.COMMON_CONTACTS:
				holder.contactsGroupListItemImg
						.setBackgroundResource(R.drawable.icon_common_contacts);
				break;
			case GroupInfo.COLLEAGUE:
				holder.contactsGroupListItemImg
						.setBackgroundResource(R.drawable.icon_colleagues);
				break;
			case GroupInfo.KINSMAN:
				holder.contactsGroupListItemImg
						.setBackgroundResource(R.drawable.icon_family);
				break;
			case GroupInfo.VIP:
				holder.contactsGroupListItemImg
						.setBackgroundResource(R.drawable.icon_vip);
				break;

			// User-created groups and any id not listed above take this icon.
			default:
				holder.contactsGroupListItemImg
						.setBackgroundResource(R.drawable.icon_addgroup);
				break;
			}

			return convertView;
		}

	}

	/**
	 * Caches a row's child views in the row's tag so getView avoids repeated lookups on recycled
	 * rows.
	 */
	public class ViewHolder {
		public ImageView contactsGroupListItemImg;
		public TextView contactsGroupListItemName;
		public TextView contactsGroupListItemNum;
		public int position;
	}

}
