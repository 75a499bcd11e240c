/*
 * Sends one SMS text to each contact passed in the start intent, strictly one after another.
 * onStart resets the lists and calls sendSingleMessage, which hands the contact at currentPosition
 * to ISSms together with mHandler. The handler gets the result for that contact, files it as a
 * success or a failure, and calls sendSingleMessage again. Once the position passes the end of the
 * list, the service broadcasts GROUP_MESSAGE_SEND_FINISH with both lists and the group name.
 * currentContact is shared between the sending code and the handler, so the next send only starts
 * after the current result arrives.
 */
package com.daltadex.contacts.ui;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.daltadex.contacts.util.ContactInfo;
import com.daltadex.contacts.util.ISSms;
import com.daltadex.contacts.util.MessageGroupSendReportInfo;

import java.util.ArrayList;

/**
 * 
 * ClassName: MessageGroupSendService <br/>
 * Function:  短信群发服务
 */
public class MessageGroupSendService extends Service {
    /*短信群发完成标识*/
	public static final String GROUP_MESSAGE_SEND_FINISH = "group_message_send_finish";
	
    /*待发送联系人列表*/
	private ArrayList<ContactInfo> 					phoneList;
    
	/*短信内容*/
	private String 									messageContent;
	
	/*当前正在发送短信的联系人*/
	private MessageGroupSendReportInfo 					currentContact;
	
	/*短信发送成功的联系人列表*/
	private ArrayList<MessageGroupSendReportInfo> 		successList;
    
	/*短信发送失败的联系人列表*/
	private ArrayList<MessageGroupSendReportInfo> 		failList;
	
	/*群名*/
	private String 									groupName;
	
	/*Handler*/
	private Handler 								mHandler;
	
    /*待发送短信的联系人在联系人列表中的位置*/
	private int 									currentPosition;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created in onCreate, so the handler runs on the main thread's looper. Each message it
		// gets is the send result for the contact in currentContact.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case ISSms.ISSMS_RESULT_OK:
						currentContact.sendResult = "发送成功";
						
						successList.add(currentContact);
						
						sendSingleMessage();
						break;
					// Every result code other than ISSMS_RESULT_OK, timeouts included, counts as a
					// failure and still moves on to the next contact.
					default:
						Log.v("ContactAutoReplayActivity", "receiver timer");
						currentContact.sendResult = "发送失败";
						
						failList.add(currentContact);
						
						sendSingleMessage();
		    	}
		    }
		};
		
		phoneList = new ArrayList<ContactInfo>();
		successList = new ArrayList<MessageGroupSendReportInfo>();
		failList = new ArrayList<MessageGroupSendReportInfo>();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// Clearing here means a new start begins from scratch and drops any results from an
		// earlier run.
		phoneList.clear();
		successList.clear();
	    failList.clear();
        		
		@SuppressWarnings("unchecked") ArrayList<ContactInfo> tempphoneList = (ArrayList<ContactInfo>) 
				intent.getSerializableExtra("groupContacts");

	    messageContent = intent.getStringExtra("messageContent");
	    
        groupName = intent.getStringExtra("groupName"); // 群名
	    
		phoneList.addAll(tempphoneList);
		
		currentPosition = 0;
		
		// Starts the chain; later sends are driven only by results reaching mHandler.
		sendSingleMessage();
	}

	/**
	 * sendSingleMessage:发送单条短信.
	 */
	private void sendSingleMessage() {
		// With three contacts, positions 0, 1 and 2 each send, and the fourth call takes the else
		// branch and broadcasts.
		if(currentPosition < phoneList.size()) {
			ContactInfo contact = phoneList.get(currentPosition);
		
		    currentContact = new MessageGroupSendReportInfo();
		    currentContact.contactName = contact.contactName;
		    currentContact.mobileNum = contact.mobileNum;
		    
			ISSms.smsSentSingleSMS(contact.mobileNum, messageContent, MessageGroupSendService.this, mHandler);
		
			// Incremented right after the send is handed off, so the handler's next call to
			// sendSingleMessage picks up the following contact.
			currentPosition += 1;
		} else {
			// 所有短信发送完毕, 广播发送成功和失败的联系人列表
			Intent intent = new Intent(GROUP_MESSAGE_SEND_FINISH);
			
			intent.putExtra("successList",successList);
			intent.putExtra("failList",failList);
			intent.putExtra("groupName", groupName);
			
			sendBroadcast(intent);
		}
	}
	
}
