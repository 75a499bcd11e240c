/*
 * Reports a failed registration in a dialog that cannot be cancelled and that finishes the
 * activity when confirmed, and posts a status-bar notification at the same time. onCreate shows
 * dialog 1, then setNotiType posts notification 0 with the default sound, an empty ticker text and
 * a tap target that opens ReceiveNewMessageActivity.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class ContactsRegistInfoActivity extends Activity {

	public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initializeLayout();
		// No content view is set, so the dialog is the only visible UI.
		setNotiType(R.drawable.icon, "");
	}

	private void initializeLayout()
	{
		showDialog(1);
	}

	@Override
	protected Dialog onCreateDialog(int id){
		Dialog mDialog = null;
		switch(id){
		case 1:
			mDialog = new AlertDialog.Builder(this)
		    .setTitle("注册提示")
		    .setMessage("注册失败，请查看网络，然后重新注册！")
		    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	removeDialog(1);
		        	finish();
		         }
		    })
		   .setCancelable(false)
		   .create();
		   break;
		}
		return mDialog;
	}
	
	private void setNotiType(int notifyIcon, String notifyText)
    {
		Intent notifyIntent = new Intent(this, ReceiveNewMessageActivity.class);
    	notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
    	
    	Notification notity = new Notification();
    	notity.icon = notifyIcon;
    	notity.tickerText = notifyText;
    	notity.defaults = Notification.DEFAULT_SOUND;
    	
    	notity.setLatestEventInfo(this, "", notifyText, pendingIntent);
    	NotificationManager myNotiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	// Any later notify call with id 0 replaces this notification.
    	myNotiManager.notify(0, notity);
    }
}
