/*
 * Runs the contacts backup and restore screen: it shows the last backup and restore state from the
 * "contacts_sync" preferences, and it chains numbered dialogs that end by starting
 * LoginRegistrationService. Backup goes from dialog 1 to dialog 2, which shows the pending add,
 * modify and delete counts counted on a worker thread. Restore goes from dialog 4, where the user
 * enters an account and password, to dialog 3. The dialog callbacks share state through the
 * activity's fields: the counts for backup, and updateNumber and updatePassword for restore. Each
 * dialog is removed after use so that onCreateDialog rebuilds it with fresh values.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltadex.contacts.infoHolder.ContactsInfoHolder;

/**
 * The three counts are written by the worker thread in dialog 1 and read when dialog 2 is built;
 * updateNumber and updatePassword are written by dialog 4 and put into the restore intent by
 * dialog 3.
 */
public class SyncContactsActivity extends Activity implements View.OnClickListener {
	private ContactsApp imApplication;
	private Intent intent;
	private int addInfoCount;
	private int deleteInfoCount;
	private int updateInfoCount;
	private String updateNumber;
	private String updatePassword;
	private int currentStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.synccontacts);
		initializeLayout();
	}

	public void initializeLayout() {
		imApplication = ((ContactsApp) getApplicationContext());
		// The status is read only once, when the screen is created, so onClick sees the value from
		// that moment and not any later change.
		currentStatus = imApplication.mCurrentStatus;
		Button syncContacts = (Button) findViewById(R.id.sync_contacts_btn);
		syncContacts.setOnClickListener(this);
		Button updateContacts = (Button) findViewById(R.id.update_contacts_btn);
		updateContacts.setOnClickListener(this);
		TextView syncContactsText = (TextView) findViewById(R.id.sync_contacts_text);
		// A have_sync value of "1" shows the stored backup_time, and "0" shows a "backing up"
		// notice. Any other value, including a missing key, leaves the text from the layout.
		if ("1".equals(getSharedPreferences("contacts_sync",
				Context.MODE_PRIVATE).getString("have_sync", ""))) {
			syncContactsText.setText("您最后一次备份是:"
					+ getSharedPreferences("contacts_sync", Context.MODE_PRIVATE)
							.getString("backup_time", ""));
		} else if ("0".equals(getSharedPreferences("contacts_sync",
				Context.MODE_PRIVATE).getString("have_sync", ""))) {
			syncContactsText.setText("数据正在后台备份，请稍候");
		}
		TextView updateContactsText = (TextView) findViewById(R.id.update_contacts_text);
		// update_time does double duty: "0" means a restore is in progress, any other non-empty
		// value is shown as the last restore time, and an empty or missing value leaves the layout
		// text.
		if ("0".equals(getSharedPreferences("contacts_sync",
				Context.MODE_PRIVATE).getString("update_time", ""))) {
			updateContactsText.setText("数据正在后台恢复，请稍候");
		} else if (!"".equals(getSharedPreferences("contacts_sync",
				Context.MODE_PRIVATE).getString("update_time", ""))) {
			updateContactsText.setText("您最后一次恢复是:"
					+ getSharedPreferences("contacts_sync", Context.MODE_PRIVATE)
							.getString("update_time", ""));
		}
		// Posts a notification under id 0 with icon 0 and empty text. NotificationManager replaces
		// any earlier notification from this app that used id 0.
		setNotiType(0, "");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sync_contacts_btn:
			// status 0: user is offline and has to log in first
			if (currentStatus == 0) {
				intent = new Intent();
				intent.setClass(SyncContactsActivity.this,
						contactsLoginActivity.class);
				startActivity(intent);
			} else {
				// Dialog ids: 1 asks to confirm a backup, 2 shows the change counts, 3 asks to
				// confirm a restore, and 4 asks for the account and password.
				showDialog(1);
			}
			break;

		case R.id.update_contacts_btn:
			showDialog(4);
		}
	}

	/**
	 * Returns null for any id other than 1 to 4.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case 1: {
			dialog = new AlertDialog.Builder(SyncContactsActivity.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle("备份通讯录")
					.setMessage(
							"若同步将手机名片与网络名片保持一致，首次使用则将手机名片（不含SIM卡）和网络名片合并，并且备份到服务器，是否同步？")
					.setPositiveButton("是，立刻同步",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									final ProgressDialog mDialog = new ProgressDialog(
											SyncContactsActivity.this);
									mDialog.setMessage("获取系统电话本的更新数据...");
									mDialog.setIndeterminate(true);
									mDialog.setCancelable(true);
									mDialog.show();
									// The handler is created on the UI thread inside the click
									// callback, so handleMessage runs there even though the worker
									// thread sends the message. This lets it dismiss the progress
									// dialog and open dialog 2 safely.
									final Handler mHandler = new Handler() {
										@Override
										public void handleMessage(Message msg) {

											switch (msg.what) {
											case 1:
												mDialog.dismiss();
												showDialog(2);
												break;

											default:
												super.handleMessage(msg);
											}
										}

									};
									Thread t = new Thread(new Runnable() {

										public void run() {
											// The counts must be filled in before message 1 is
											// sent, because dialog 2 reads them when it is built.
											getUpdateContactsDatasCount();

											Message message = new Message();
											message.what = 1;
											mHandler.sendMessage(message);
										}
									});
									t.start();

									// Removing dialog 1 makes the next sync click build a new one
									// instead of reusing the cached instance.
									removeDialog(1);
								}
							})
					.setNegativeButton("否，以后再说",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									removeDialog(1);

								}
							}).create();
			break;
		}

		case 2: {
			// For example, 3 rows with flag 1, 0 with flag 2 and 2 with flag 3 give the lines
			// "added 3", "modified 2" and "deleted 0". Because dialog 2 is removed after each use,
			// every backup shows freshly built counts.
			String msg = "添加数目：" + addInfoCount + "\n修改数目：" + updateInfoCount
					+ "\n删除数目：" + deleteInfoCount;
			dialog = new AlertDialog.Builder(SyncContactsActivity.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle("是否继续备份").setMessage(msg).setPositiveButton(
							"确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									final Handler mHandler = new Handler() {
										@Override
										public void handleMessage(Message msg) {

											switch (msg.what) {
											case 1: {
												Intent intent = new Intent(
														SyncContactsActivity.this,
														LoginRegistrationService.class);
												Bundle b = new Bundle();
												ContactsApp imApplication = (ContactsApp) getApplicationContext();
												// The application-wide flag is set before the
												// service starts, so the service can read it from
												// ContactsApp as well as from the "isBackup" extra.
												imApplication.isBackupOrResume = true;
												b.putBoolean("isBackup", true);
												intent.putExtras(b);
												startService(intent);
												// The activity closes right after handing the work
												// to the service; the service carries on in the
												// background.
												finish();
												break;
											}
											default:
												super.handleMessage(msg);
											}
										}

									};
									// The thread only posts message 1, so the service start still
									// happens on the UI thread through the handler.
									Thread t = new Thread(new Runnable() {

										public void run() {
											Message message = new Message();
											message.what = 1;
											mHandler.sendMessage(message);
										}
									});
									t.start();

									removeDialog(2);
								}
							}).setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									removeDialog(2);
								}
							}).create();

			break;
		}
		case 3: {
			dialog = new AlertDialog.Builder(SyncContactsActivity.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle("恢复通讯录").setMessage("是否继续恢复").setPositiveButton(
							"确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Toast.makeText(SyncContactsActivity.this,
											"数据正在后台恢复到本地，请稍候...",
											Toast.LENGTH_LONG).show();

									final Handler mHandler = new Handler() {
										@Override
										public void handleMessage(Message msg) {
											switch (msg.what) {
											case 2: {
												Intent intent1 = new Intent(
														SyncContactsActivity.this,
														LoginRegistrationService.class);
												ContactsApp imApplication = (ContactsApp) getApplicationContext();
												imApplication.isBackupOrResume = true;
												Bundle b = new Bundle();
												// The service receives the account and password from
												// dialog 4 alongside the "isResume" extra. They are
												// read from the fields when the handler runs, not
												// when the dialog was built.
												b.putBoolean("isResume", true);
												b.putString("updateNumber",
														updateNumber);
												b.putString("updatePassword",
														updatePassword);
												intent1.putExtras(b);
												startService(intent1);
												finish();
												break;
											}
											default:
												super.handleMessage(msg);
											}
										}
									};
									Thread t = new Thread(new Runnable() {
										public void run() {
											Message message = new Message();
											// The restore path uses message code 2; the handler
											// only acts on that code.
											message.what = 2;
											mHandler.sendMessage(message);
										}
									});
									t.start();

									removeDialog(3);
								}
							}).setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked cancel */
									removeDialog(3);
								}
							}).create();

			break;
		}
		case 4: {
			final View pwView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.set_syn_dialog, null);
			// Both fields come from the inflated set_syn_dialog layout, which is attached below
			// with zero padding.
			final EditText setNumDialogEdit = (EditText) pwView
					.findViewById(R.id.set_num_dialog_edit);
			final EditText setPassDialogEdit = (EditText) pwView
					.findViewById(R.id.set_pass_dialog_edit);

			dialog = new AlertDialog.Builder(this).setTitle("恢复").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					updateNumber = setNumDialogEdit.getText().toString();
					updatePassword = setPassDialogEdit.getText().toString();
					// Both values must be non-empty before restore goes on to dialog 3; otherwise
					// a toast reports the problem and the flow stops.
					if (updateNumber == null || "".equals(updateNumber)
							|| updatePassword == null
							|| "".equals(updatePassword)) {
						Toast.makeText(SyncContactsActivity.this, "账号密码不能为空！",
								Toast.LENGTH_LONG).show();
					} else {
						showDialog(3);
					}
					// Dialog 4 is removed on every path (confirm, cancel and back), so the next
					// restore attempt shows empty fields.
					removeDialog(4);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(4);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					removeDialog(4);
				}
			}).create();
			dialog.setView(pwView, 0, 0, 0, 0);
		}
		}
		return dialog;
	}

	/**
	 * Counts the ContactsInfoHolder rows by their flag column: '1' becomes added, '2' becomes
	 * deleted and '3' becomes updated. Each count is one managedQuery with that filter. It runs on
	 * the worker thread started from dialog 1.
	 */
	private void getUpdateContactsDatasCount() {
		Cursor addContactsCursor = managedQuery(
				ContactsInfoHolder.ContactsColumns.CONTENT_URI,
				ContactsInfoHolder.PROJECTION_FULL, "flag = '1'", null, "");
		addInfoCount = addContactsCursor.getCount();
		Cursor deleteContactsCursor = managedQuery(
				ContactsInfoHolder.ContactsColumns.CONTENT_URI,
				ContactsInfoHolder.PROJECTION_FULL, "flag = '2'", null, "");
		deleteInfoCount = deleteContactsCursor.getCount();
		Cursor updateContactsCursor = managedQuery(
				ContactsInfoHolder.ContactsColumns.CONTENT_URI,
				ContactsInfoHolder.PROJECTION_FULL, "flag = '3'", null, "");
		updateInfoCount = updateContactsCursor.getCount();
	}

	private void setNotiType(int iconId, String text) {
		Intent intent = new Intent(this, ReceiveNewMessageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The pending intent opens ReceiveNewMessageActivity in a new task when the notification
		// is tapped.
		PendingIntent pending = PendingIntent.getActivity(this, 0, intent, 0);
		Notification notify = new Notification();
		notify.icon = iconId;
		notify.tickerText = text;
		// DEFAULT_SOUND makes each call to this method play the default notification sound.
		notify.defaults = Notification.DEFAULT_SOUND;
		notify.setLatestEventInfo(this, "", text, pending);

		NotificationManager myNotiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		myNotiManager.notify(0, notify);
	}
}
