package com.daltadex.contacts.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;

import com.daltadex.contacts.ui.ContactsApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The 200 to 208 codes are sent to the caller's Handler as Message.what.
 */
public class ISSms {
	
	public  static final int ISSMS_NOTHINT = 200;
	public  static final int ISSMS_RESULT_OK = 201;
	public  static final int ISSMS_RESULT_CANCELED = 202;
	public  static final int ISSMS_GENERIC_FAILURE = 203;
	public  static final int ISSMS_NO_SERVICE = 204;
	public  static final int ISSMS_NULL_PDU = 205;
	public  static final int ISSMS_RADIO_OFF = 206;
	public  static final int ISSMS_NEW_SMS = 207;
	public  static final int ISSMS_SEND_TIME_OUT = 208;

	
	public  static final String VALUE_MESSAGE_TYPE_RECEIVE = "receive";
	public  static final String VALUE_MESSAGE_TYPE_DELIVERY = "delevery";
	public  static final String VALUE_MESSAGE_TYPE_AUTOREPLAY = "autosend";
	
	public  List<simSmsItem> simSmsList;
	
	/** Numbers each call's action, so that a part's result reaches only its own call's receiver. */
	private static int sentCalls;
	
	public  int smsSentMultipleSMS(String[] phoneNums, String message){
		return 1;
	}
	
	public  void smsReceive(String inStr, String numStr){
		
	}
	
	public  List<simSmsItem> smsReadFromSim(){
		return null;
	}
	
	public  int smsDelFromSim(int iPosition){
		return 0;
	}
	
	public  int smsDesTroyList(){
		this.simSmsList.clear();
		return 1;	
	}
	
	public  Date smsContentFilter(String inStr){
		return  null;
	}
	
	/**
	 * Returns 0 without sending if no IMSI can be read. The IMSI is cached in mApp.mRTImsiNum
	 * after the first successful read. A return of 1 means sending started, not that it was
	 * delivered.
	 */
	public static int smsSentSingleSMS(String phoneNumber,
             String message, Context context, Handler tHandler){
		ContactsApp mApp = (ContactsApp)context.getApplicationContext(); 
		if(mApp.mRTImsiNum == null)
		{
			mApp.mRTImsiNum = ISSim.getImsiNumber(context);
		}
		
		if(mApp.mRTImsiNum != null){
				String SENT = "SMS_SENT" + (sentCalls++);
				
				// All parts of this call share this one PendingIntent. Its action is the call's
				// own, so a result broadcast says which call it belongs to, not which part.
				PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
						 new Intent(SENT), 0);
				
				class My1BroadcastReceiver extends BroadcastReceiver{
						private Handler mHandler;
						// Parts whose result has not come yet, and the call's result so far
						private int mPartsLeft;
						private int mResult = ISSMS_RESULT_OK;
						
						public My1BroadcastReceiver(Handler tHandler){
							mHandler = tHandler;
						}
						
						@Override
				        public void onReceive(Context context, Intent intent) {
					
							Message mMessage = new Message();
							
							// Only the success code is reported as ISSMS_RESULT_OK; a failure code
							// not listed below is reported as ISSMS_GENERIC_FAILURE.
							switch (getResultCode()) {
	                        case Activity.RESULT_OK:
	                            mMessage.what = ISSMS_RESULT_OK;
	                            break;
	                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
	                            mMessage.what = ISSMS_GENERIC_FAILURE;
	                            break;
	                        case SmsManager.RESULT_ERROR_RADIO_OFF:
	                            mMessage.what = ISSMS_RADIO_OFF;
	                            break;
	                        case SmsManager.RESULT_ERROR_NULL_PDU:
	                            mMessage.what = ISSMS_NULL_PDU;
	                            break;
	                        case SmsManager.RESULT_ERROR_NO_SERVICE:
	                            mMessage.what = ISSMS_NO_SERVICE;
	                            break;
	                       	default:
	                    	    mMessage.what = ISSMS_GENERIC_FAILURE;	
	                    	    break;
							}
							
							// The first failing part gives the call's result.
							if (mResult == ISSMS_RESULT_OK) {
								mResult = mMessage.what;
							}
							if (--mPartsLeft > 0) {
								return;
							}
							mMessage.what = mResult;
							if(mHandler != null){
								mHandler.sendMessage(mMessage);
							}
							// The receiver unregisters after the last part's result, so each
							// call reports once even when the message has several parts.
							context.unregisterReceiver(this);
				        }
				   }

			        //---when the SMS has been sent---
				    My1BroadcastReceiver m1BroadcastReceiver = new My1BroadcastReceiver(tHandler);
			        // The receiver is registered before sending so that the first result broadcast
			        // can reach it.
			        context.registerReceiver(m1BroadcastReceiver, 
			                new IntentFilter(SENT));
			        
			        SmsManager sms = SmsManager.getDefault();
			        // Text longer than one SMS is split into parts that go out as one concatenated
			        // message, each part's result coming to sentPI; a short text gives a single part.
			        ArrayList<String> divideContent = sms.divideMessage(message);
			        m1BroadcastReceiver.mPartsLeft = divideContent.size();
			        try {
			        if (divideContent.size() > 1) {
			        	sms.sendMultipartTextMessage(phoneNumber, null, divideContent,
			        			new ArrayList<PendingIntent>(Collections.nCopies(divideContent.size(), sentPI)), null);
			        } else {
				    for (String text : divideContent) {
				    	sms.sendTextMessage(phoneNumber, null, text, sentPI, null);
				    }
			        }
			        } catch (IllegalArgumentException e) {
			        	// The platform refuses an empty number: the call reports a failed send
			        	context.unregisterReceiver(m1BroadcastReceiver);
			        	tHandler.sendEmptyMessage(ISSMS_GENERIC_FAILURE);
			        }
					return 1;	
				}		
			return 0;	
	}
	
	private class SmsBroadcastReceiver extends BroadcastReceiver {	    
		public Handler mHandler;
		
		public SmsBroadcastReceiver(Handler tHandler){
			mHandler = tHandler;
		}
	    
        @Override
	    public void onReceive(Context context, Intent intent) {
		
	    }
  }
	
}
