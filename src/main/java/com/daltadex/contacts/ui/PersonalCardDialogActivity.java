/*
 * Shows a dialog with a received personal card, built from the name and phone lines passed as
 * intent extras. Save inserts a contact row through the contacts content provider and adds the
 * same contact to the app's in-memory list. Cancel just closes. The phone column is chosen by the
 * label found in phoneStr. mHandler maps ISSms send results to closing a progress dialog and
 * showing a toast.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.util.ContactInfo;
import com.daltadex.contacts.util.ISSms;
import com.daltadex.contacts.util.ISToPinYin;

/**
 * ClassName：PersonalCardDialogActivity <br/>
 * Function: 保存个人名片信息Activity.
 */
public class PersonalCardDialogActivity extends Activity {
	private ProgressDialog 			mDialog;

	/**
	 * Handler:短信发送状态反馈
	 */
	private Handler 				mHandler = new Handler() {

		// On success it closes the progress dialog, shows a short toast and finishes the activity.
		// The failure codes below close the dialog and show a longer toast but leave the activity
		// open for a retry. Other codes go to the base Handler.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ISSms.ISSMS_RESULT_OK: // 短信发送成功
			    mDialog.cancel();
			    
			    Toast.makeText(PersonalCardDialogActivity.this, "个人名片短信已发送", Toast.LENGTH_SHORT).show();
    
			    PersonalCardDialogActivity.this.finish();
			    
			    break;
            case ISSms.ISSMS_RESULT_CANCELED:
            case ISSms.ISSMS_GENERIC_FAILURE:
            case ISSms.ISSMS_NO_SERVICE:
        	case ISSms.ISSMS_NULL_PDU:
            case ISSms.ISSMS_RADIO_OFF:
        	case ISSms.ISSMS_SEND_TIME_OUT:
        		mDialog.cancel();
                
                Toast.makeText(PersonalCardDialogActivity.this, "个人名片短信发送失败，请重试!", Toast.LENGTH_LONG).show();
        		
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// nameStr and phoneStr are only the display lines for the message. The plain name and
		// phone values are what gets stored.
		final String nameStr = getIntent().getStringExtra("nameStr");
		final String phoneStr = getIntent().getStringExtra("phoneStr");
		final String name = getIntent().getStringExtra("name");
		final String phone = getIntent().getStringExtra("phone");

		Dialog dialog = new AlertDialog.Builder(PersonalCardDialogActivity.this)
				.setTitle("您收到新的个人名片")
				.setMessage(nameStr + "\n" + phoneStr)
				.setPositiveButton("保存", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						ContentValues values = new ContentValues();
						values.put("name", name);
						// The order matters because "电话:" is contained in both longer labels. For
						// example, "工作电话:123" must match here to go into num_work instead of
						// mobileNumber. If no label matches, no number column is written.
						if (phoneStr.indexOf("工作电话:") > -1) {
							values.put("num_work", phone);
						} else if (phoneStr.indexOf("家庭电话:") > -1) {
							values.put("num_home", phone);
						} else if (phoneStr.indexOf("电话:") > -1) {
							values.put("mobileNumber", phone);
						}

						values.put("flag", "1");

						// The returned URI ends in the new row id, which parseId reads and which
						// is narrowed to int below.
						Uri uri = getContentResolver().insert(ContactsInfoHolder.ContactsColumns.CONTENT_URI, values);
						
						/*****更新客户端联系人信息及列表*******/
						ContactInfo ci = new ContactInfo();
						
						ci.contactId = (int)ContentUris.parseId(uri);
						ci.contactName = name;
						ci.pinyinName = ISToPinYin.getFullSpell(name);
						// The in-memory contact always gets the number as mobileNum, whichever
						// column it was stored in.
						ci.mobileNum = phone;
						
						// The application context must be a ContactsApp, or the cast throws.
						ContactInfo.addNewContacts(ci, (ContactsApp)getApplicationContext());
						
						PersonalCardDialogActivity.this.finish();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The activity exists only to host this dialog, so both buttons end it.
						dialog.dismiss();
						PersonalCardDialogActivity.this.finish();
					}
				}).create();

		dialog.show();
	}
}
