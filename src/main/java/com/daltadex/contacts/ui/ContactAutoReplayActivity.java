/*
 * Sends a fixed auto-reply SMS to the number in the launching intent, then to each number queued
 * while the activity runs, one at a time, and finishes once the queue is empty. The static
 * mHandler is the shared channel: send results and new-message numbers arrive on it, and a Timer
 * posts ISSMS_SEND_TIME_OUT every 3 seconds. On success or timeout, saveReplaySms logs a record in
 * the ContactsIm table, then AutoReplaySmsExt takes the next queued number into mPhoneNum and
 * sends; failure results skip the log. mMsgStr is read once from the intent and reused for every
 * number.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import com.daltadex.contacts.infoHolder.ContactsImInfoHolder.ContactsImColumns;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.util.ISSms;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 自动发送短信
 */
public class ContactAutoReplayActivity extends Activity
        implements DialogInterface.OnClickListener {
	
	private Cursor mCursor;
	private String mTempStr;
	private String mPhoneNum;
	private String mContactName;
	private String mMsgStr;
	private int mContactId;
	private List<String> mNumStrList;

	private Timer mTimer;
	private TimerTask lietask;
	/**
	 * Static so code outside the activity can post to the running instance; cleared in onDestroy.
	 */
	public static Handler mHandler = null;

	@Override
	protected void onDestroy() {
		
		if (mTimer != null) {
			mTimer.cancel();
		}
		mHandler = null;
		
		super.onDestroy();
	}
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_auto_replay);
		// Created in onCreate, so messages run on the main thread, where all queue and field
		// updates happen.
		mHandler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ISSms.ISSMS_RESULT_OK:

					try{
						mTimer.wait();
						
					}catch(Exception e){
						mTempStr = e.getMessage();
					}
					
					/*start currtent SMS task*/
					saveReplaySms();
					// Logs the reply for the current mPhoneNum before AutoReplaySmsExt replaces it
					// with the next number.
					AutoReplaySmsExt();

					break;
				case ISSms.ISSMS_RESULT_CANCELED:
				case ISSms.ISSMS_GENERIC_FAILURE:
				case ISSms.ISSMS_NO_SERVICE:
				case ISSms.ISSMS_NULL_PDU:
				case ISSms.ISSMS_RADIO_OFF:

					try{
						mTimer.wait();
						
					}catch(Exception e){
						mTempStr = e.getMessage();
					}
					
					// Failure results move to the next number without logging the reply.
					AutoReplaySmsExt();
					break;
				case ISSms.ISSMS_NEW_SMS:
					// Only the number is queued; saveReplaySms later resolves the name and contact
					// id on its own.
					mTempStr = msg.getData().getString("phone_number");
					mContactName = msg.getData().getString("conectName");
					mContactId = msg.getData().getInt("conectId");
					if (mTempStr != null)
						addStringToList(mTempStr);
					break;
				
				// sent by the periodic timer task
				case ISSms.ISSMS_SEND_TIME_OUT:
				{
					Log.v("ContactAutoReplayActivity","receiver timer");
					// A timer tick advances the queue the same way a success does, so a send with
					// no result is not waited on forever.
					saveReplaySms();
					AutoReplaySmsExt();
				}break;
				default:
					break;
				}
			}
		};
		
		mTimer = new Timer("sendMsgTimer");
		lietask = new TimerTask() {
			
			public void run() {
				// The timer runs on its own thread, so it only posts a message and leaves the work
				// to the handler.
				Message message = new Message();
				message.what = ISSms.ISSMS_SEND_TIME_OUT;
				mHandler.sendMessage(message);

				Log.v("ContactAutoReplayActivity","sendMessage ISSMS_SEND_TIME_OUT");

				try{
					mTimer.wait();
					
				}catch(Exception e){
					mTempStr = e.getMessage();
				}
			}
		};
		
		Intent temIntent = getIntent();
		if (temIntent != null){
			mPhoneNum = temIntent.getStringExtra("phone_number");
			mMsgStr = temIntent.getStringExtra("msg_content");
			mContactName = temIntent.getStringExtra("conectName");
			mContactId = temIntent.getIntExtra("conectId",0);
			
			AutoReplaySms(mPhoneNum, mMsgStr);
		}
		
		// First tick 3 seconds after start, then every 3 seconds.
		mTimer.schedule(lietask, 3*1000,3*1000);
	}

	public void AutoReplaySms(String numStr, String msgStr) {

		// Sends only when both number and text are present and no reply record exists yet.
		if (numStr != null && msgStr != null) {

			// A number that already has a record for the current autoReplyInvalidTime is not
			// texted again. That gives at most one reply per number per valid_time value. The
			// record holds the number without +86, so that is what is looked for.
			mCursor = getContentResolver().query(
					ContactsImColumns.CONTENT_URI, null,
					"number=? AND valid_time="
							+ String.valueOf(((ContactsApp) getApplicationContext()).autoReplyInvalidTime),
					new String[]{numStr.startsWith("+86") ? numStr.substring(3) : numStr}, null);

			/* start search the trust number */
			if (mCursor.getCount() == 0) {
					
					ISSms.smsSentSingleSMS(numStr,msgStr,this,mHandler);
			}
			
			mCursor.close();
		}
	}

	/**
	 * Empty queue: stop the timer and finish. Otherwise the head number becomes mPhoneNum, is
	 * sent, and is then removed, so mPhoneNum keeps the number for the next saveReplaySms.
	 */
	public void AutoReplaySmsExt(){
		
		if (getListSize() == 0){
			Log.v("ContactAutoReplayActivity","list size=0");
			mTimer.cancel();
			
			finish();
		}
		else{
			
			mPhoneNum = getStringFromList(0);
			
			/*start new SMS task*/
			AutoReplaySms(mPhoneNum, mMsgStr);
			
			try{
				mTimer.notify();
				Log.v("ContactAutoReplayActivity","start timer");
			}catch(Exception e){
				mTempStr = e.getMessage();
			}
			
			deleteStringFromList(0);
		}
	}
	
	public void saveReplaySms(){

        mCursor = getContentResolver().query(ContactsImColumns.CONTENT_URI, null,
                "number=? AND " + 
                "valid_time=" + String.valueOf(((ContactsApp)getApplicationContext()).autoReplyInvalidTime),
                new String[]{mPhoneNum.startsWith("+86") ? mPhoneNum.substring(3) : mPhoneNum}, null);
        // Same duplicate check as AutoReplaySms, so each number is logged only once per
        // valid_time, on the number as stored (without +86).
        if(mCursor.getCount() == 0){
        	mCursor.close();
        	
        	// Stored and matched without +86, so one contact matches either form.
        	if(mPhoneNum.startsWith("+86")) {
                mPhoneNum = mPhoneNum.substring(3);
            }
        	
        	String temStr = "mobileNumber like ? or " + 
        					"num_home like ? or " + 
        					"num_fax_home like ? or " + 
        					"num_work like ? or " + 
        					"num_fax_work like ? or " + 
        					"num_car like ?";
        	// Substring match, e.g. "123" becomes "%123%" and matches any stored number containing
        	// 123; the first matching contact wins.
        	String likeArg = "%" + mPhoneNum + "%";
        	
        	mCursor = getContentResolver().query(
					ContactsInfoHolder.ContactsColumns.CONTENT_URI, ContactsInfoHolder.PROJECTION, temStr,
					new String[]{likeArg, likeArg, likeArg, likeArg, likeArg, likeArg}, null);
        	
			if (mCursor.moveToFirst()){
				// The first two projection columns are taken as contact id and name.
				mContactId = mCursor.getInt(0);
				mContactName = mCursor.getString(1);
			}
			else{
				// No matching contact: id 0 and the number as name.
				mContactId = 0;
				mContactName = mPhoneNum;
			}
			mCursor.close();

            ContentValues values = new ContentValues();
            
            values.put("message", mMsgStr);
            values.put("message_type", "autosend");
            values.put("name", mContactName);
            values.put("contact_id", mContactId);
			values.put("time", System.currentTimeMillis());
			values.put("valid_time", ((ContactsApp)getApplicationContext()).autoReplyInvalidTime);
			values.put("number", mPhoneNum);

            getContentResolver().insert(ContactsImColumns.CONTENT_URI, values);
            
        }
        else{
        	mCursor.close();
        }
    
	}

	/*AlertDialog default listener*/
	public void onClick(DialogInterface arg0, int arg1) {
		
	}
	
	/**
	 * List access is synchronized and the list is created on first add, so getListSize reports 0
	 * before any number arrives.
	 */
	public synchronized void addStringToList(String temStr){
		if (mNumStrList == null){
			mNumStrList = new LinkedList<String>();
		}
		mNumStrList.add(temStr);
	}
	
	public synchronized int getListSize(){
		return (mNumStrList == null ? 0 : mNumStrList.size());
	}
	
	public synchronized void deleteStringFromList(int iPos){
		if (mNumStrList.size() > iPos){
			mNumStrList.remove(iPos);
		}
	}
	
	public synchronized String getStringFromList(int iPos){
		return mNumStrList.get(iPos);
	}					
 }
