/*
 * Polls a chat server on a background thread for incoming messages and presence updates, stores
 * them through content providers and signals the UI by broadcast. onCreate posts one message to
 * the main-thread handler, which starts a HandlerThread and schedules ReceiveMessageTask. Each run
 * polls once and reposts itself after myApp.receiveMessageTime while the application reports a
 * connection; otherwise the service stops itself. The interval is shared through the application
 * object and adjusted by receiveContactsMessageToLDB: 5 seconds after any non-empty reply, and 60
 * seconds once 20 empty replies have built up in the static countEmpty.
 */
package com.daltadex.contacts.ui;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.daltadex.contacts.infoHolder.ContactsImInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.server.ContactsServer;
import com.daltadex.contacts.util.ContactInfo;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReceiveMessageService extends Service {
	public static String RECEIVE_MESSAGE_NOTIFY = "receive_message_notify";
	public static String RECEIVE_MESSAGE_REFRESH_NOTIFY = "receive_message_refresh_notify";
	private final int RECEIVE_MESSAGE_TYPE = 2;
	/**
	 * Static, so the count of empty replies is shared by every instance of the service in the
	 * process; it is capped at 20.
	 */
	private static int countEmpty = 0;
	private ContactsApp myApp;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		myApp = (ContactsApp)getApplication();
		Message receiverMessage = Message.obtain();
		receiverMessage.what = RECEIVE_MESSAGE_TYPE;
		mHandler.sendMessage(receiverMessage);
	}
	
	private HandlerThread mWorker = null;
	private Handler mWorkerHandler = null;
	
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {				
				// onCreate sends exactly one such message, so each service instance starts one
				// worker thread and one polling loop.
				case RECEIVE_MESSAGE_TYPE:
					mWorker = new HandlerThread("MyWorker2");
					mWorker.start();

					mWorkerHandler = new Handler(mWorker.getLooper());
					mWorkerHandler.postDelayed(new ReceiveMessageTask(), myApp.receiveMessageTime);
					break;
				default:
					break;
			}

		}
	};
	
	private class ReceiveMessageTask implements Runnable{

		@Override
		public void run() {
			// Failures in a poll are logged and swallowed so that the rescheduling below still
			// runs.
			try{
				ReceiveMessageService.this.receiveMessage();
			}catch(Exception e){
				Log.i("ARCHERMIND","ReceiveMessageTaskException");
			}
			
			final ContactsApp imApplication = (ContactsApp) ReceiveMessageService.this.getApplicationContext();
				
			if(imApplication.isConnect())
			{
				// The delay is read at each repost, so an interval changed by the poll that just
				// ran applies to the very next wait.
				mWorkerHandler.postDelayed(this, myApp.receiveMessageTime);
			}else
				ReceiveMessageService.this.stopSelf();
		}
	} 
	
	/**
	 * Synchronized on the service instance, so polls on this instance run one at a time.
	 */
	private synchronized void receiveMessage(){
		
		try {
			receiveContactsMessageToLDB();
		} catch (Exception e) {
			Log.i("ARCHERMIND","receiveMessageException");
		}
	}
	
	private void receiveContactsMessageToLDB(){
		ContactsApp imApplication = (ContactsApp) getApplicationContext();
		
		
		String sendMSGNumber = ((ContactsApp)getApplicationContext()).mPhoneNumer;
				//获取消息的url
				String receiveMSGUrl = "http://messaging.example:8089/cts/chat.action?jsessionid=" 
										+ ((ContactsApp)getApplicationContext()).getjSessionId()
										+ "&type=0&sendNumber=" 
										+ sendMSGNumber;
				ContentValues values = new ContentValues();
				Cursor cursor = null;
				try{
					String receiveMSGResult = ContactsServer.sendAndReceive(receiveMSGUrl, new JSONObject(), "result",this);
					// The switch to 60 seconds happens on the poll after the twentieth empty reply
					// in a row. The counter reaches 20 at the end of that twentieth poll, and this
					// check sees it at the start of the next one.
					if(countEmpty==20){
						myApp.receiveMessageTime = 60000;
						Log.i("-------------set 60000------------------","60000");
					}
					// Any non-empty reply resets the counter and returns to 5-second polling
					// before the reply is parsed.
					if (!"".equals(receiveMSGResult)) {
						countEmpty = 0;
						myApp.receiveMessageTime = 5000;
						Log.i("-------------set 5000------------------","5000");
						JSONArray jsonArray = new JSONArray(receiveMSGResult);
						// At most one broadcast per non-empty batch, and only while
						// imApplication.getIsInContactsIMActivity() is true.
						if (jsonArray.length() > 0 && imApplication.getIsInContactsIMActivity()) {
							Intent changeOnLineStatusIntent = new Intent(RECEIVE_MESSAGE_NOTIFY);
							sendBroadcast(changeOnLineStatusIntent);
						}
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject receiveMSGObj = (JSONObject)jsonArray.get(i);
							// Items with a "status" key are presence updates. A non-numeric status
							// makes parseInt throw, which ends the whole batch in the catch below.
							if(receiveMSGObj.has("status")){
								Integer.parseInt(receiveMSGObj.getString("status"));
								//更新好友状态
								ContactInfo.updateOnlineStatus(receiveMSGObj.getString("sendNumber"), receiveMSGObj.getString("status"), imApplication);
							}else{
								//查找发送者对应的联系人
								cursor = getContentResolver().query(ContactsInfoHolder.ContactsColumns.CONTENT_URI,
										ContactsInfoHolder.PROJECTION,
										"mobileNumber = ?", new String[] { receiveMSGObj.getString("sendNumber") },
										"");
								

								// contactsSet records senders already announced, keyed by the
								// contact's id for a known number and by the raw number otherwise.
								// RECEIVE_MESSAGE_NOTIFY therefore fires only for a sender's first
								// message.
								Set<String> contactsSet = imApplication.getContactsSet();
									
								if(cursor.getCount()>0){
									cursor.moveToFirst();
									
									if (!contactsSet.contains(cursor.getInt(0) + "")) {
										contactsSet.add(cursor.getInt(0) + "");
										Intent intent = new Intent(RECEIVE_MESSAGE_NOTIFY);
										imApplication.curUserId = String.valueOf(cursor.getInt(0));
										
										System.out.println(" ---------------------------- cursor.getInt(0) = " + cursor.getInt(0));
										sendBroadcast(intent);
									}
								}else{
									if (!contactsSet.contains(receiveMSGObj.getString("sendNumber"))) {
										contactsSet.add(receiveMSGObj.getString("sendNumber"));
										imApplication.curUserId = receiveMSGObj.getString("sendNumber");
										Intent intent = new Intent(RECEIVE_MESSAGE_NOTIFY);
										
										sendBroadcast(intent);
									}else{
										imApplication.curUserId = receiveMSGObj.getString("sendNumber");
									}
								}
								
								// contact_id is the contact's integer id when one was found, else
								// the sender's number itself; for example, an unknown sender 12345
								// is stored with contact_id "12345".
								if(cursor.getCount()>0){
									values.put("contact_id", cursor
											.getInt(0));
								}else{
									values.put("contact_id", receiveMSGObj.getString("sendNumber"));
									contactsSet.add(receiveMSGObj.getString("sendNumber"));
								}
								values.put("time", receiveMSGObj.getString("sendDate"));
								
								values.put("name", receiveMSGObj.getString("sendNumber"));
								values.put("message", receiveMSGObj.getString("message"));
								values.put("message_type", "0");
								
								getContentResolver().insert(ContactsImInfoHolder.ContactsImColumns.CONTENT_URI, values);
								
								 
								// values is reused for every item, so it is cleared after each
								// insert to keep one message's keys out of the next.
								values.clear();
								
								//更新聊天列表
								Intent intent = new Intent(RECEIVE_MESSAGE_REFRESH_NOTIFY);
								// curUserId is set again just before the refresh broadcast, so it
								// names this item's sender when the broadcast goes out.
								if(cursor.getCount() == 0){
									imApplication.curUserId = receiveMSGObj.getString("sendNumber");
								}else{
									imApplication.curUserId = String.valueOf(cursor.getInt(0));
								}
								
								// Each item's cursor is closed before the next query replaces it;
								// the catch below closes a cursor left open by an exception.
								cursor.close();
								sendBroadcast(intent);
								
							}
						}
					}else{
						if(countEmpty < 20){
							countEmpty++;
						}
						Log.i("-------------this.myApp.receiveMessageTime------------------",String.valueOf(myApp.receiveMessageTime));
					}
				}catch(Exception e){
					if (cursor != null) {
						cursor.close();
					}
					e.printStackTrace();
					Log.i("ARCHERMIND","receiveContactsMessageToLDBException");
				}
	}

}
