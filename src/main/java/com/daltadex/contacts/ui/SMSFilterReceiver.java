/*
 * Screens every incoming SMS and decides, for each message, whether to suppress it, store it
 * privately, trigger registration, show a shared-card dialog or pass the sender to an auto-reply
 * flow. On each SMS_RECEIVED broadcast, onReceive rebuilds the blacklist and hidden list from the
 * content provider and reloads the application's saved data. It then decodes the PDUs and routes
 * each message through an if/else chain in which the first match wins. Messages not caught by the
 * lists are classified by SmsFilterInfo, and its integer result picks the action. The list fields
 * and mApp are set at the start of onReceive and read by the helpers later in the same call.
 */
package com.daltadex.contacts.ui;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Message;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.daltadex.contacts.infoHolder.ContactsHiddenInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsHiddenInfoHolder.ContactsHiddenInfoColumns;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder.ContactsColumns;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder.ContactsToGroupColumns;
import com.daltadex.contacts.server.ContactsServer;
import com.daltadex.contacts.util.ISSim;
import com.daltadex.contacts.util.ISSms;
import com.daltadex.contacts.util.SmsFilterInfo;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class SMSFilterReceiver extends BroadcastReceiver {
	/**
	 * Dash-free mobile numbers of contacts whose group-membership row has column 3 equal to "0" or
	 * "2". The list is rebuilt on every broadcast, so provider changes apply to the next SMS.
	 */
	private List<String> smsBlacklist;
	/**
	 * Built like smsBlacklist but keyed on column 4 of the membership row. A number in both lists
	 * is treated as blacklisted, because that branch is tested first.
	 */
	private List<String> smsHiddenlist;
	/**
	 * Only this action is handled; any other intent reaching onReceive is ignored.
	 */
	private static final String mACTION = "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * Assigned in onReceive before the message loop; autoReplayeProcess reads its settings and
	 * would fail if it ran before that assignment.
	 */
	private ContactsApp mApp;
	public void onReceive(Context context, Intent intent) {
		Log.v("onReceive message", "onReceive");
		if(intent.getAction().equals(mACTION)){
			// Both lists are loaded before the loop, so every PDU in one broadcast is checked
			// against the same snapshot.
			initializeBlacklistDatas(context);
			initializeHiddenlistDatas(context);
			mApp=(ContactsApp) context.getApplicationContext();
				// Runs before any message is examined, so the application fields compared below
				// are read only after it.
				mApp.readApplicationSaveFileData(context);
				Log.v("onReceive message", "getAutoReplySettingInfo");
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
	                String senderNumber;// 来短信的手机号码
	                String smsContent;
	                // The "pdus" extra holds one byte array per PDU. Each one becomes its own
	                // SmsMessage and is routed separately, so a multi-part text is judged part by
	                // part.
	                Object pdus[] = (Object[]) bundle.get("pdus");
	                SmsMessage[] messages = new SmsMessage[pdus.length];

	                for (int i = 0; i < pdus.length; i++) {
	                	messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
	                }
	                for (SmsMessage currentMessage : messages) {
	         
	                	senderNumber = currentMessage.getDisplayOriginatingAddress();
	                		// Strips the country prefix so "+8612345678901" becomes "12345678901".
	                		// This matches the dash-free local form stored in both lists and used
	                		// in the contact lookup.
	                		if(senderNumber.startsWith("+86"))
	                		{
	                			senderNumber = senderNumber.substring(3);
	                		}

	                		 Log.v("SMSFilterReceiver", "phoneBlacklistSMS filter note:"+senderNumber);
	                		 smsContent= currentMessage.getDisplayMessageBody();
	                		 //判断是否为注册短信：来自本机号码且内容为欢迎短信时启动注册服务
	                		 if(senderNumber.equals(mApp.mPhoneNumer)&&smsContent.equals("\u6b22\u8fce\u4f7f\u7528E\u53cb\u8054\u7cfb\u4eba\uff01")){
	                			 Log.v("SMSFilterReceiver", "\u6ce8\u518c\u4fe1\u606f\u5df2\u7ecf\u6536\u5230\uff01");
	                			 this.abortBroadcast();//屏蔽手机收到的短信信息
	                			 Intent i=new Intent(context,LoginRegistrationService.class);
		                   			ContactsApp imApplication=(ContactsApp) context.getApplicationContext();
		                   			//判断是否是初始化注册
		                   			imApplication.isBackupOrResume=false;
		                   			context.startService(i);
		                   			}
	                		 else if(smsBlacklist.contains(senderNumber)){
	                				this.abortBroadcast();//屏蔽黑名单号码的短信
	                			}  
	                			else if(smsHiddenlist.contains(senderNumber)){

	                				this.abortBroadcast();//屏蔽隐私名单号码的短信
	                				//make announcement sound
	                				try {
	                					// Playback errors are caught and logged, so a failure here
	                					// still lets the message be stored below.
	                					MediaPlayer mp = new MediaPlayer();
	                					mp.reset();
	                					mp.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
	                					mp.prepare();
	                					mp.start(); 
	                					} catch (Exception e) {
	                					e.printStackTrace();
	        					    }
	                				//store the message in the hidden list

	                				Cursor oldCursor = context.getContentResolver().query(ContactsInfoHolder.ContactsColumns.CONTENT_URI, ContactsInfoHolder.PROJECTION, "replace(mobileNumber, '-', '') = ?", new String[] { senderNumber }, "");
	                				// The sender is matched against mobileNumber with dashes
	                				// removed, the same normalisation the lists use. If no contact
	                				// matches, nothing is stored and no broadcast is sent.
	                				oldCursor.moveToFirst();
	                				if (oldCursor.getCount() > 0)
	                				{
	                					// Column 0 gives the contact id and column 1 the name,
	                					// taken from the first matching row only. "1" is passed as
	                					// phoneOrSms.
	                					saveHiddenlistDatas(context, oldCursor.getInt(0)+"", senderNumber, oldCursor.getString(1), "1",smsContent);
	                					
	                					// Tells receivers registered for "new_private_content"
	                					// that a hidden entry may have been added.
	                					Intent intent2 = new Intent("new_private_content");  
	                					context.sendBroadcast(intent2);
	                				}
	                			}
	                			else{
	    	                		 Log.v("onReceive message", "SmsFilterInfo");
	    	                		 SmsFilterInfo mfilterInfo=new SmsFilterInfo(context);
	    	                		 // The result selects the action. Results 0, 2 and any
	    	                		 // unlisted value all lead to auto-reply, 1 only suppresses, 3
	    	                		 // handles registration and 4 opens the card dialog.
	    	                		 switch(mfilterInfo.isSmsFilterInfo(smsContent ))
	    	                		 {
	    	                		 	case 0:
	    	                		 		this.autoReplayeProcess(context, senderNumber,mApp.autoReplyMsg);
	    	                		 		break;
	    	                		 	case 1:
	    	                		 		this.abortBroadcast();
	    	                		 		break;
	    	                		 	case 2:
	    	            					 this.autoReplayeProcess(context, senderNumber,mApp.autoReplyMsg);
	    	                		 		break;
	    	                		 	case 3:
	    	                		 		 mApp=(ContactsApp) context.getApplicationContext();
	    	                		 		 // This uses the raw originating address, which may
	    	                		 		 // still carry a prefix, so contains is used instead
	    	                		 		 // of equals.
	    	                		 		 if(currentMessage.getOriginatingAddress().contains(mApp.mPhoneNumer))
	    	                		 		 {
	    	                		 			// The registered status is set only when the request
	    	                		 			// returns true, meaning it completed without a
	    	                		 			// socket timeout.
	    	                		 			if(this.saveContactsRegisterInfo(mApp.mPhoneNumer,mApp.mPassWord,context))
	    	                	    			mApp.setmRegisterStatus("register_status_registed",context);
	    	                		 		 }
	    	                		 		break;
	    	                		 	case 4://名片分享消息推出框
	    	                		 		String messageContent=smsContent;
	    	                		 		// The card text is split by label positions. The phone
	    	                		 		// label is chosen by trying the three markers in the
	    	                		 		// order shown, and the first one found wins.
	    	                		 		int nameIndex=messageContent.indexOf("\u59d3\u540d:");
	    	                		 		int phoneIndex=0;
	    	                		 		if(messageContent.indexOf("\u5de5\u4f5c\u7535\u8bdd:")>-1)
	    	                		 		{
	    	                		 			phoneIndex=messageContent.indexOf("\u5de5\u4f5c\u7535\u8bdd:");
	    	                		 		}
	    	                		 		else if(messageContent.indexOf("\u5bb6\u5ead\u7535\u8bdd:")>-1)
	    	                		 		{
	    	                		 			phoneIndex=messageContent.indexOf("\u5bb6\u5ead\u7535\u8bdd:");
	    	                		 		}
	    	                		 		else if(messageContent.indexOf("\u7535\u8bdd:")>-1)
	    	                		 		{
	    	                		 			phoneIndex=messageContent.indexOf("\u7535\u8bdd:");
	    	                		 		}
	    	                		 		
	    	                		 		// phoneIndex-1 drops the single character just before
	    	                		 		// the phone label. For a name label at 0 and a phone
	    	                		 		// label at 10, nameStr covers characters 0 to 8.
	    	                		 		String nameStr=messageContent.substring(nameIndex,phoneIndex-1);
	    	                		 		String phoneStr=messageContent.substring(phoneIndex,messageContent.length());
	    	                		 		// Skips the three characters of the name label,
	    	                		 		// leaving only the value.
	    	                		 		String name=nameStr.substring(3);
	    	                		 		String phone="";
	    	                		 		// The two longer labels are skipped with an offset of
	    	                		 		// 5 and the short one with 3, so phone keeps only the
	    	                		 		// digits and text after the label.
	    	                		 		if(messageContent.indexOf("\u5de5\u4f5c\u7535\u8bdd:")>-1||messageContent.indexOf("\u5bb6\u5ead\u7535\u8bdd:")>-1)
	    	                		 		{
	    	                		 			phone=phoneStr.substring(5);
	    	                		 		}
	    	                		 		else
	    	                		 		{
	    	                		 			phone=phoneStr.substring(3);
	    	                		 		}
	    	                		 		Intent it = new Intent();
	    	                		 		// Starting an activity from a receiver's Context,
	    	                		 		// which is not an Activity, requires
	    	                		 		// FLAG_ACTIVITY_NEW_TASK.
	    	                		 		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	                		 		it.setClass(context, PersonalCardDialogActivity.class);
	    	                		 		it.putExtra("nameStr", nameStr);
	    	                		 		it.putExtra("phoneStr",phoneStr);
	    	                		 		it.putExtra("name", name);
	    	                		 		it.putExtra("phone",phone);
	    	                		 		context.startActivity(it);
	    	                		 		
	    	                		 		break;
	    	                		 	default:
	    	                		 		Log.v("onReceive message", "autoReplayeProcess");
	    	                		 		 mApp=(ContactsApp) context.getApplicationContext();
	    	                		 		this.autoReplayeProcess(context, senderNumber,mApp.autoReplyMsg);
	    	                		 		break;
	    	                		 }
	    	                	  }
	                }
	            }
		}
	}
	/**
	 * Queries membership rows with group_id '3' and flag other than '2'. For each row whose column
	 * 3 is "0" or "2", it looks up the contact whose _id is in column 2 and adds that contact's
	 * column 2 with dashes removed. Contacts with a null number are skipped, and duplicates are
	 * kept.
	 */
	private void initializeBlacklistDatas(Context context) {
    	smsBlacklist = new ArrayList<String>();

    	Cursor contactsToGroupCursor = context.getContentResolver().query(ContactsToGroupColumns.CONTENT_URI, ContactsToGroupInfoHolder.PROJECTION, "group_id = '3' and flag <> '2'", null, "");

    	contactsToGroupCursor.moveToFirst();
		while (!contactsToGroupCursor.isAfterLast())
		{
			if ("0".equals(contactsToGroupCursor.getString(3)) || "2".equals(contactsToGroupCursor.getString(3)))
			{
				Cursor contactsCursor = context.getContentResolver().query(ContactsColumns.CONTENT_URI, ContactsInfoHolder.PROJECTION, "_id = " + contactsToGroupCursor.getString(2), null, "");
				contactsCursor.moveToFirst();
				if (contactsCursor.getCount() > 0 && contactsCursor.getString(2) != null)
				{
					smsBlacklist.add(contactsCursor.getString(2).replace("-", ""));
				}
			}
			contactsToGroupCursor.moveToNext();
		}
    }
	/**
	 * Same walk as initializeBlacklistDatas, but tests column 4 of the membership row, so a
	 * contact can be in either list or both.
	 */
	private void initializeHiddenlistDatas(Context context) {
    	smsHiddenlist = new ArrayList<String>();

    	Cursor contactsToGroupCursor = context.getContentResolver().query(ContactsToGroupColumns.CONTENT_URI, ContactsToGroupInfoHolder.PROJECTION, "group_id = '3' and flag <> '2'", null, "");

    	contactsToGroupCursor.moveToFirst();
		while (!contactsToGroupCursor.isAfterLast())
		{
			if ("0".equals(contactsToGroupCursor.getString(4)) || "2".equals(contactsToGroupCursor.getString(4)))
			{
				Cursor contactsCursor = context.getContentResolver().query(ContactsColumns.CONTENT_URI, ContactsInfoHolder.PROJECTION, "_id = " + contactsToGroupCursor.getString(2), null, "");
				contactsCursor.moveToFirst();
				if (contactsCursor.getCount() > 0 && contactsCursor.getString(2) != null)
				{
					smsHiddenlist.add(contactsCursor.getString(2).replace("-", ""));
				}
			}
			contactsToGroupCursor.moveToNext();
		}
    }
	/**
	 * Inserts a hidden-list row only when no existing row has the same created_date, which is
	 * precise to the second. A second hidden message arriving in the same second is therefore not
	 * stored.
	 */
	private void saveHiddenlistDatas(Context context, String contactId, String mobile, String name, String phoneOrSms,String phoneHiddenlistSMSContent) {
    	Cursor oldCursor = context.getContentResolver().query(ContactsHiddenInfoColumns.CONTENT_URI, null, "created_date = '" + getFormateSendDate() + " " + getFormateSendTime()+"'", null, "");
				if (oldCursor.getCount() == 0)
				{
					ContentValues values = new ContentValues();	
					values.put("contact_id", contactId);
					values.put("name", name);
					values.put("mobile_no", mobile);
		            values.put("created_date", getFormateSendDate() + " " + getFormateSendTime());
		            values.put("sms_content", phoneHiddenlistSMSContent);
		            values.put("phone_or_sms", phoneOrSms);
					
		            context.getContentResolver().insert(ContactsHiddenInfoColumns.CONTENT_URI, values);
				}
    }
	/**
	 * Builds "YYYY/MM/DD" using the device's local calendar. MONTH is zero-based, hence the +1.
	 * The month string already includes "/", so a length of 2 means one digit; month 3, day 5
	 * gives a result ending in "/03/05".
	 */
	public String getFormateSendDate() {
		Calendar calendar = Calendar.getInstance();
		
		String ret = (calendar.get(Calendar.YEAR)+"/");
		
		String month = ((calendar.get(Calendar.MONTH)+1)+"/");
		if (month.length() == 2)
		{
			month = "0" + month;
		}
	    ret += month;
		
		String day = (calendar.get(Calendar.DAY_OF_MONTH)+"");
		if (day.length() == 1)
		{
			day = "0" + day;
		}
	    ret += day;
	
		return ret;
	}
	/**
	 * Builds "HH:mm:ss" on a 24-hour clock. The hour and minute strings include ":", so a length
	 * of 2 means a single digit; 9h 5m 7s gives "09:05:07".
	 */
	public String getFormateSendTime() {
		Calendar calendar = Calendar.getInstance();
		
		String ret = (calendar.get(Calendar.HOUR_OF_DAY) + ":");
		if (ret.length() == 2)
		{
			ret = "0" + ret;
		}
		
		String minute = (calendar.get(Calendar.MINUTE) + ":");
		if (minute.length() == 2)
		{
			minute = "0" + minute;
		}
		ret += minute;
		
		String second = (calendar.get(Calendar.SECOND)+"");
		if (second.length() == 1)
		{
			second = "0" + second;
		}
		ret += second;
	
		return ret;
	}
	//判断是否需要自动回复
	private void autoReplayeProcess(Context context,String numStr,String msgStr){
		// Proceeds only if auto-reply is on, a message is set, and the expiry time in milliseconds
		// is still in the future. The contact name is just the number, and the id is always 0.
		// With no live handler the reply activity is launched with the message text; otherwise an
		// ISSMS_NEW_SMS message without the text is posted to the existing handler.
		if(mApp.autoReplyOpen&&mApp.autoReplyMsg!=null&&mApp.autoReplyInvalidTime>System.currentTimeMillis()){
			String contactName = numStr;
			int contactId = 0;
			if(ContactAutoReplayActivity.mHandler==null){
			//启动自动回复界面
			Intent mIntent =new Intent(context, ContactAutoReplayActivity.class);
			 mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 mIntent.putExtra("phone_number", numStr);
			 mIntent.putExtra("msg_content", msgStr);
			 mIntent.putExtra("conectName", contactName);
			 mIntent.putExtra("conectId", contactId);
			 context.startActivity(mIntent);
			}else{
				
				Message mMessage = new Message();
				mMessage.what=ISSms.ISSMS_NEW_SMS;
				Bundle b=new Bundle();
				b.putString("phone_number", numStr);
				b.putString("conectName", contactName);
				b.putInt("conectId", contactId);
				mMessage.setData(b);
				ContactAutoReplayActivity.mHandler.sendMessage(mMessage);
				
			}
			
		}
	}
	/**
	 * send the register request to the server
	 * @param mobileNo the phone number of the user
	 * @param password the password of the user
	 * @param context the context of the application
	 * @return false when the request did not reach the server
	 */
	private boolean saveContactsRegisterInfo(String mobileNo,String password,Context context){
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
		try {
	    	ContactsApp imApplication=(ContactsApp) context.getApplicationContext();
			// The mobile, password and answer values are passed through ContactsServer.encode
			// before being appended as query parameters.
			String params = "http://ct.service.example:8089/cts/register.action" 
					+ "?" + "mobile" + "=" + ContactsServer.encode(mobileNo) 
					+ "&" + "password" + "=" + ContactsServer.encode(password)
					+ "&" + "imsi" + "=" + ISSim.getImsiNumber(context)
					+ "&" + "reqans" + "=" + ContactsServer.encode(imApplication.answer);
			JSONObject jsonPost = new JSONObject();
			// The request is sent with an empty JSON object and the response is ignored. Reaching
			// the return means no timeout occurred.
			ContactsServer.sendAndReceive(params, jsonPost, null, context);	
			return true;
		}catch(SocketTimeoutException ste)
		{
			ste.printStackTrace();
			// Only a socket timeout yields false, which leaves the registered status unchanged in
			// onReceive.
			return false;
		}
	}
	
}
