/*
 * Turns two broadcasts into status-bar notifications. The polling service's new-message action
 * opens the chat screen, and the "group_message_send_finish" action passes its report lists on to
 * MessageGroupSendReportActivity. Both paths build the notification the same way and post it under
 * id 0, so a later notification replaces an earlier one instead of stacking.
 */
package com.daltadex.contacts.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.daltadex.contacts.util.MessageGroupSendReportInfo;

import java.util.ArrayList;

public class ReceiveMessageBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// A missing action makes getAction() return null and the equals call throw. That and
			// any other failure is caught below and only logged, so no notification appears.
			if(intent.getAction().equals(ReceiveMessageService.RECEIVE_MESSAGE_NOTIFY))
			{
				setNotiType(R.drawable.icon,
				context.getResources().getString(R.string.receive_new_message),context,intent);
			}
			else if(intent.getAction().equals("group_message_send_finish"))
			{
				setGroupMessageNotify(R.drawable.icon,
				context.getResources().getString(R.string.receive_group_message),context,intent);
			}
		}
		catch(Exception e)
		{
			Log.i("Archermind","ReceiveMessageBroadcastReceiverException");
		}
	}
	
	private void setNotiType(int iconId, String ticker, Context context,Intent intent)
	{
		Intent notifyIntent = new Intent(context, ContactsIMActivity.class);
		// NEW_TASK is needed because the activity is started from a receiver rather than from an
		// activity context.
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with no flags reuses any matching pending intent as it stands. That is
		// enough here because this intent carries no extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);
	
		//Notification
		Notification myNoti = new Notification();
		myNoti.icon = iconId;
		myNoti.tickerText = ticker;
		myNoti.defaults = Notification.DEFAULT_SOUND;
		myNoti.setLatestEventInfo(context, context.getResources().getString(R.string.receive_new_message),
				ticker, pendingIntent);
		
		//ShowNotification
		NotificationManager myNotiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		myNotiManager.notify(0, myNoti);
	}
	private void setGroupMessageNotify(int iconId,String ticker, Context context,Intent intent){
		
		// The three report lists are unchecked casts of serializable extras. A missing extra
		// yields null, which is passed on into the bundle unchanged.
		ArrayList<MessageGroupSendReportInfo> successList = (ArrayList<MessageGroupSendReportInfo>)intent.getSerializableExtra("successList");
		ArrayList<MessageGroupSendReportInfo> failList = (ArrayList<MessageGroupSendReportInfo>)intent.getSerializableExtra("failList");
		ArrayList<MessageGroupSendReportInfo> illegalList = (ArrayList<MessageGroupSendReportInfo>)intent.getSerializableExtra("illegalList");
		String groupName = intent.getStringExtra("groupName");
		
		Intent notifyIntent = new Intent(context, MessageGroupSendReportActivity.class);
		Bundle bundle=new Bundle();
		bundle.putSerializable("successList", successList);
		bundle.putSerializable("failList", failList);
		bundle.putSerializable("illegalList", illegalList);
		bundle.putString("groupName", groupName);
		
		notifyIntent.putExtras(bundle);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent, so
		// tapping the notification always opens the latest report.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
		//Notification
		Notification myNoti = new Notification();
		myNoti.icon = iconId;
		myNoti.tickerText = ticker;
		myNoti.defaults = Notification.DEFAULT_SOUND;
		myNoti.setLatestEventInfo(context, context.getResources().getString(R.string.receive_group_message),
				ticker, pendingIntent);
		
		//ShowNotification
		NotificationManager myNotiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		myNotiManager.notify(0, myNoti);
	
		
	}
}
