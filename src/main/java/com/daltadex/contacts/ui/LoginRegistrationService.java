/*
 * Runs login, registration, backup and restore for the contacts app as a service that is both
 * started and bound. Clients set the credentials and mode through ServiceBinder. Then onCreate
 * (for login) or the onStart extras (for backup or restore) send a message to the main-thread
 * handler. The handler starts a fresh HandlerThread and posts the matching task, so all network
 * and database work runs off the main thread. Login and registration map the server reply to a
 * state string, which clients read through getState after the completion broadcast. Backup uploads
 * locally flagged rows and then marks or deletes them. Restore replaces the local contact tables
 * with the server's list. Every path ends in stopSelf.
 */
package com.daltadex.contacts.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.daltadex.contacts.infoHolder.ContactsGroupInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.server.ContactsServer;
import com.daltadex.contacts.util.AES;
import com.daltadex.contacts.util.ContactInfo;
import com.daltadex.contacts.util.ISSim;
import com.daltadex.contacts.util.ISTools;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*登录注册服务*/
public class LoginRegistrationService extends Service implements ILoginBindService{
	/**
	 * Broadcast action sent when a login or registration that is not automatic finishes, including
	 * after a timeout; receivers then read the outcome through getState.
	 */
	public static final String LOGIN_STATE_NOTIFY="login_state_notify";
	/**
	 * Reply values compared with the status string pulled from the server reply; FAIL_USERPASS is
	 * also matched as a substring against the whole backup reply.
	 */
	public static final String SUCCESS="Success";
	public static final String FAIL_RELOGIN="Failed";
	public static final String FAIL_IMSI="Failed_imsi";
	public static final String FAIL_USERPASS="Failed_userpass";
	
	/**
	 * Message codes carried in msg.what; each one picks which worker thread is created and which
	 * task is posted to it.
	 */
	private final int LOGIN_REGISTRATION_TYPE=1; //登录注册类型
	private final int BACKUP_TYPE=2; //备份类型
	private final int RESUME_TYPE=3; //恢复类型
	private String phoneNumber;//要登录注册的电话号
	private String password;//要登录注册的密码
	private String reqans;//验证码
	/**
	 * Outcome read back through the binder: "have_record", "success", "unSuccess", "unSuccess1",
	 * "unSuccess2", "Failed_imsi" or "friends", and null before any attempt has finished.
	 */
	private String state;//登录或注册结果
	/**
	 * "login" selects the login request and "registration" the registration request; any other
	 * value, null included, takes the third request. Null also makes a Have_record or Success
	 * reply, or a final timeout, show a notification and stop, instead of setting state and
	 * broadcasting.
	 */
	private String lOrRFlag;//登陆或注册标识
	/**
	 * Chooses which completion broadcast loginRegistration sends; only
	 * ServiceBinder.setOIfAutoLogin writes it.
	 */
	private boolean ifAutoLogin; // 是否自动登陆
	/**
	 * Filled from the restore start extras and used only for the restore request; the login fields
	 * are not used there.
	 */
	private String updateNumber;//恢复联系人时的手机号
	private String updatePassword;//恢复联系人时的密码
	/**
	 * Static, so the count outlives a single service instance; it counts retries after
	 * SocketTimeoutException and is reset to 0 only when the retries run out.
	 */
	public static int countConnect=0;//链接的次数
	private HandlerThread loginRegistrationWorker=null;
	private Handler loginRegistrationWorkerHandler= null;
	private HandlerThread backupWorker=null;
	private Handler backupWorkerHandler= null;
	private HandlerThread resumeWorker=null;
	private Handler resumeWorkerHandler= null;
	/**
	 * Returned from every onBind; its setters write straight into this instance's fields, which
	 * the worker tasks read later.
	 */
	private ServiceBinder serviceBinder=new ServiceBinder();
	private boolean isBackup=false; //是否执行备份
	private boolean isResume=false; //是否执行恢复
	/**
	 * When true, backup runs without toasts or the completion notification; the database and
	 * preference updates still happen.
	 */
	private boolean isAddBackup=false; //是否为附加备份
	/**
	 * The six id lists are created in the constructor. sendUpdateContactsDatas fills them by row
	 * flag: "2" goes to a delete list, anything else to an add-and-update list.
	 * updateContactsInfoDatas uses them only after the server has accepted the upload.
	 */
	private List<String> contactsIdsDeleteList; //存放要删除的联系人_id
	private List<String> contactsGroupIdsDeleteList; //存放要删除的联系人Group的id
	private List<String> contactsToGroupIdsDeleteList; //存放要删除的联系人to_group的id
	private List<String> contactsGroupIdsAddAndUpdateList; //存放要添加或更新的联系人Group的id
	private List<String> contactsToGroupIdsAddAndUpdateList; //存放要添加或更新的联系人to_group的id
	private List<String> contactsIdsAddAndUpdateList; //存放要添加或更新的联系人_id

	@Override
	public IBinder onBind(Intent intent) {
		return serviceBinder;
	}
     
	//处理登录或注册的handler
	private final Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOGIN_REGISTRATION_TYPE:
				loginRegistrationWorker=new HandlerThread("LoginRegistrationWorker");
				loginRegistrationWorker.start();
				loginRegistrationWorkerHandler=new Handler(loginRegistrationWorker.getLooper());
				// The task reads phoneNumber, password, lOrRFlag and the other fields only when it
				// runs, so values set through the binder within these 2500 ms after onCreate are
				// the ones sent.
				loginRegistrationWorkerHandler.postDelayed(new LoginRegistrationTask(), 2500);//延时启动登陆
				break;			
			case BACKUP_TYPE:
				backupWorker=new HandlerThread("BackupWorker");
				backupWorker.start();
				backupWorkerHandler=new Handler(backupWorker.getLooper());
				// Backup starts at once because its inputs come from the database and the start
				// extras, not from binder calls.
				backupWorkerHandler.post(new BackupTask());			
				break;
			case RESUME_TYPE:
				resumeWorker=new HandlerThread("ResumeWorker");
				resumeWorker.start();
				resumeWorkerHandler=new Handler(resumeWorker.getLooper());
				// Restore also starts at once; updateNumber and updatePassword are already set,
				// because onStart assigns them before it sends this message.
				resumeWorkerHandler.post(new ResumeTask());			
				break;
			default:
				break;
			}
		}
		
	};
	//登录注册任务
	private class LoginRegistrationTask implements Runnable{

		/**
		 * Each task runs on its own HandlerThread and simply forwards to the matching method.
		 */
		@Override
		public void run() {
			loginRegistration();
		}	
	}

	//备份任务
	private class BackupTask implements Runnable{

		@Override
		public void run() {
			backup();
		}	
	}
	
	//恢复任务
	private class ResumeTask implements Runnable{

		@Override
		public void run() {
			resume();
		}	
	}
	
	/**
	 * Picks one of three requests from lOrRFlag, reduces the reply to a status string, and maps
	 * that string to a state or, for the automatic registration path, to a notification. Any
	 * unknown reply is parsed as a session and friend list. A timeout is retried up to three
	 * times.
	 */
	private void loginRegistration(){
		try {
			// backWords holds the reduced status, while rawBackWords keeps the full login reply;
			// the friend-list branch parses rawBackWords, so only a login reply can fill sessionId
			// and online status.
			String backWords = "";
			String rawBackWords="";//返回好友信息
			 
			// Application object that holds the stored credentials for the third request; mApp and
			// imApplication below refer to the same context.
			ContactsApp mApp=(ContactsApp) getApplicationContext();
			
			if ("login".equals(lOrRFlag)) {// 登陆操作
				 
				// The mobile number and password go through ContactsServer.encode; the IMSI from
				// ISSim is appended as it is.
				backWords=ContactsServer.sendAndReceive("http://contacts.example:8089/cts/login.action?" +
						"mobile="+ ContactsServer.encode(phoneNumber) + "&password=" + ContactsServer.encode(password) + "&imsi=" +ISSim.getImsiNumber(this) , new JSONObject(), "daltadex_back",this);
				rawBackWords=backWords;
				try {
					JSONObject obj = new JSONObject(backWords);
					// If the reply's status value is a plain string, it replaces backWords. If it
					// is the session and friend array, getString coerces it to its JSON text,
					// which matches no status and falls through to the list branch. A parse
					// failure leaves the raw reply in backWords.
					backWords = obj.getString("daltadex_back");	
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else if ("registration".equals(lOrRFlag)) {// 注册操作				
		// Registration sends the same fields as login plus reqans, the verification answer; the
		// reply string is compared as it is, with no JSON unwrapping.
		backWords = ContactsServer.sendAndReceive("http://contacts.example:8089/cts/"
		+ "register.action?" + "mobile="+ ContactsServer.encode(phoneNumber) + "&password=" + ContactsServer.encode(password) + "&imsi="+ ISSim.getImsiNumber(this)+"&reqans="+ContactsServer.encode(reqans), 
		new JSONObject(),"daltadex_back",this);					
			} else {// 自动登陆
				// Reached when lOrRFlag is neither "login" nor "registration". It sends the
				// number, password and answer kept on ContactsApp to the registration action, so
				// this is the automatic registration path.
				backWords = ContactsServer.sendAndReceive(
				"http://contacts.example:8089/cts/"
							+ "register.action?" + "mobile="+ ContactsServer.encode(mApp.mPhoneNumer) + "&password=" + ContactsServer.encode(mApp.mPassWord) + "&imsi="+ ISSim.getImsiNumber(this)+"&reqans="+ContactsServer.encode(mApp.answer), 
							new JSONObject(),"daltadex_back",this);

			}

			ContactsApp imApplication= (ContactsApp) getApplicationContext();


			// A duplicate-record reply on the automatic path (null flag) shows a notification that
			// opens SearchListActivity and stops with no broadcast; otherwise it only sets state.
			if ("Have_record".equals(backWords)) {
				if (lOrRFlag==null) {//注册
					// Toast works on this worker thread because a HandlerThread has its own
					// Looper.
					Toast.makeText(LoginRegistrationService.this, "注册同名！", Toast.LENGTH_LONG).show();
					setNotiType4(R.drawable.icon, getResources().
							                     getString(R.string.receive_auto_regist_message_same),
							                     LoginRegistrationService.this,null);
					stopSelf();
					return;
				}
				setState("have_record");
				
			} else if (SUCCESS.equals(backWords)) {
				// A successful automatic registration posts a notification that opens
				// contactsLoginActivity and stops before any broadcast.
				if (lOrRFlag==null) {//注册
					Toast.makeText(LoginRegistrationService.this, "注册成功！", Toast.LENGTH_LONG).show();
					setNotiType(R.drawable.icon,getResources().getString(R.string.receive_auto_regist_message), LoginRegistrationService.this,null);
					
					stopSelf();
					return;				
				}				
				setState("success");

			} else if (FAIL_RELOGIN.equals(backWords)) {//登录中出现"重新登录"
				
				// "unSuccess2" is the relogin reply, "unSuccess1" is a wrong user or password, and
				// "Failed_imsi" is a number that does not match the SIM.
				setState("unSuccess2");
			} else if (FAIL_USERPASS.equals(backWords)) {//用户名密码错误
				
				setState("unSuccess1");
			}else if (FAIL_IMSI.equals(backWords)) {//号码和运营商不匹配
				
				setState("Failed_imsi");
	
			} else {
				// Any other reply is treated as a login that returned a session. Element 0 carries
				// sessionId, and each later element is a friend with mobile and status. For
				// example, an array of three elements stores the session from [0] and updates
				// online status for [1] and [2].
				try {

					/* 服务器返回好友列表和用户状况,解析 */
					JSONObject obj = new JSONObject(rawBackWords);
					
					JSONArray array = obj.getJSONArray("daltadex_back");
					String sessionID = "";
					
					
					/* 登录后解析出服务器返回的所有sessionID和好友在线情况 */
					/* array.length()>1 超过一个元素说明服务器返回了好友列表 */
					if (array.length() > 1) {
						for (int i = 0; i < array.length(); i++) {
							
							if (i == 0) {
								JSONObject receiveMSGObj = (JSONObject) array.get(i);
								sessionID = receiveMSGObj.getString("sessionId");

								imApplication.setjSessionId(sessionID);
								continue;
							}
							JSONObject receiveMSGObj = (JSONObject) array.get(i);
							ContactInfo.updateOnlineStatus(receiveMSGObj.getString("mobile"), receiveMSGObj.getString("status"),imApplication);

						}
					} else {/* 否则只返回sessionID */

						// With one element only the session is stored; an empty array makes
						// array.get(0) throw JSONException, which is logged below.
						JSONObject receiveMSGObj = (JSONObject) array.get(0);
						sessionID = receiveMSGObj.getString("sessionId");

						imApplication.setjSessionId(sessionID);

					}
					/* 判断是否有password返回，有则获取 */
					if (obj.has("password")) {

						// A password sent back by the server overwrites the one stored under
						// "login"; this local variable hides the password field.
						String password = obj.getString("password");	
						getSharedPreferences("login",Context.MODE_PRIVATE).edit().putString("password",password).commit();
					}
	
						// State becomes "friends" and isLogin becomes true only when every parse
						// step succeeded; after a JSONException, state keeps whatever value it had
						// before.
						setState("friends");
						mApp.isLogin= true;	

				} catch (JSONException e) {
					Log.i("LoginRegService","LoginTaskException");	
				}
			}
			
			// Exactly one completion broadcast is sent: the automatic-login action from
			// DaltaDexMainUi, or LOGIN_STATE_NOTIFY for login and registration started by the
			// user.
			if (ifAutoLogin) {
				Intent intent =new Intent(DaltaDexMainUi.AUTO_LOGIN_NOFITY);
				sendBroadcast(intent);//广播通知自动登陆结束
				
			} else {
				Intent intent =new Intent(LOGIN_STATE_NOTIFY);//给登陆注册通知
				sendBroadcast(intent);//广播通知登陆注册结束
				
			}

		} catch (SocketTimeoutException e) {
			// Retries by recursion on the same worker thread. Starting from 0, the count goes 1,
			// 2, 3 on the first three timeouts, and the fourth timeout finds 3 < 3 false and gives
			// up, so at most four requests are made.
			if (countConnect < 3) {
				countConnect++;
				loginRegistration();
				Log.i("-----------------------------", "loginRegistration()");
			}
			else {
				// On giving up, state becomes "unSuccess" and the counter is reset so the next run
				// gets its full retries again.
				setState("unSuccess");
				countConnect = 0;
				if (ifAutoLogin) {
					Intent intent1 =new Intent(DaltaDexMainUi.AUTO_LOGIN_NOFITY);
					sendBroadcast(intent1);//广播通知自动登陆结束
					
				} else {
					// On the automatic registration path a final timeout shows a failure
					// notification that opens ContactsRegistInfoActivity, and nothing is
					// broadcast.
					if (lOrRFlag==null) {//注册时连接超时失败
					Toast.makeText(LoginRegistrationService.this, "注册超时失败！", Toast.LENGTH_LONG).show();
					setNotiType2(R.drawable.icon, getResources()
							.getString(R.string.receive_auto_regist_message_failure),
							LoginRegistrationService.this, null);
					stopSelf();
					return;
				  }
					Intent intent =new Intent(LOGIN_STATE_NOTIFY);//给登陆注册通知
					sendBroadcast(intent);//广播通知登陆注册结束
					
				}
				stopSelf();
			}

			Log.i("LoginRegService","LoginTaskException");
		}
		// Reached on every path without an early return, including after a nested retry call has
		// already run its own stopSelf.
		stopSelf();
	}
	
	//备份
	private void backup(){		
		//发送联系人信息列表
		sendUpdateContactsDatas();
	}
	
	//恢复
	private void resume(){
		//从服务器更新联系人信息列表
		getUpdateContactsDatas();
	}
	
	
	//更新服务器联系人信息（服务器到本地）
	private void getUpdateContactsDatas(){
		// Restore: fetches the server's contact list with the restore credentials, clears the
		// local contact and contact-to-group tables and the in-memory list, then inserts each
		// contact with flag "0" into group "1".
		ContactsApp mApp=(ContactsApp) this.getApplication();
		ContentValues values=new ContentValues();	
		JSONArray contactsArray;
		JSONObject receiveContactsObj;
		String receiveContactsInfoResult; //联系人信息同步回传结果 
		JSONObject receiveContactsInfoObj; //联系人信息同步回传信息对象
		
		//设置联系人更新时间
		getSharedPreferences("contacts_sync",Context.MODE_WORLD_READABLE).edit().putString("update_time","0").commit();
		
		// update_time was just set to "0"; it gets a real date only after the whole restore
		// finishes, so a failed restore leaves "0".
		try{
			receiveContactsInfoResult= ContactsServer.sendAndReceive("http://contacts.example:8089/cts/contactsyntoclient.action?"
                    +"mobile="+ContactsServer.encode(updateNumber)+"&password="+ContactsServer.encode(updatePassword), new JSONObject(),"daltadex_back",this);
			receiveContactsInfoObj=new JSONObject(receiveContactsInfoResult);		
			if(receiveContactsInfoObj.has("daltadex_back")){
				// Only a wrong user or password reply aborts here. A reply without "contacts"
				// leaves the local data alone, yet still reaches the success stamp, notification
				// and toast below.
				if(FAIL_USERPASS.equals(receiveContactsInfoObj.get("daltadex_back"))){ 
					Toast.makeText(this, "输入账号密码错误", Toast.LENGTH_LONG).show();
					stopSelf();
					return;
				}				
			}
			if(receiveContactsInfoObj.has("contacts")){
				contactsArray=receiveContactsInfoObj.getJSONArray("contacts");	
				// The empty where clause deletes every row, so restore replaces local data instead
				// of merging it; the contact-to-group rows are removed before the contacts they
				// point to.
				getContentResolver().delete(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, "", null); //删除联系人组关系表数据
				getContentResolver().delete(ContactsInfoHolder.ContactsColumns.CONTENT_URI, "", null); //删除联系人信息表数据
				mApp.mContactList.clear();
				for(int i=0;i<contactsArray.length();i++){
					receiveContactsObj=(JSONObject) contactsArray.get(i);
					
					// isPersonalCard defaults to "0" when the field is missing; every other column
					// is written only when the server sent that key.
					values.put("isPersonalCard", receiveContactsObj.optString("isPersonalCard", "0")); 
					if(receiveContactsObj.has("namepy"))
					values.put("namepy", receiveContactsObj.getString("namepy")); 
					// The name arrives encrypted and is stored after AES.decrypt; if decryption
					// throws, an empty name is stored and the restore goes on.
					if(receiveContactsObj.has("name")){
						getSharedPreferences("login",Context.MODE_PRIVATE).
								getString("password", "");
				
						// 解密明文
						String aes_plain = "";
						try {

								 aes_plain = AES.decrypt(receiveContactsObj
										.getString("name"));

						} catch (Exception e) {
							e.printStackTrace();
						}
						values.put("name", aes_plain); 
					}
					if(receiveContactsObj.has("mobileNumber"))
					values.put("mobileNumber", receiveContactsObj.getString("mobileNumber")); 
					if(receiveContactsObj.has("num_home"))
					values.put("num_home", receiveContactsObj.getString("num_home")); 
					if(receiveContactsObj.has("num_work"))
					values.put("num_work", receiveContactsObj.getString("num_work")); 
					if(receiveContactsObj.has("num_fax_work"))
					values.put("num_fax_work", receiveContactsObj.getString("num_fax_work")); 
					if(receiveContactsObj.has("num_fax_home"))
					values.put("num_fax_home", receiveContactsObj.getString("num_fax_home")); 
					if(receiveContactsObj.has("num_car"))
					values.put("num_car", receiveContactsObj.getString("num_car")); 
					if(receiveContactsObj.has("num_other"))
					values.put("num_other", receiveContactsObj.getString("num_other")); 
					if(receiveContactsObj.has("email"))
					values.put("email", receiveContactsObj.getString("email")); 
					if(receiveContactsObj.has("email_work"))
					values.put("email_work", receiveContactsObj.getString("email_work")); 
					if(receiveContactsObj.has("email_home"))
					values.put("email_home", receiveContactsObj.getString("email_home")); 
					if(receiveContactsObj.has("email_custom"))
					values.put("email_custom", receiveContactsObj.getString("email_custom")); 
					if(receiveContactsObj.has("email_other"))
					values.put("email_other", receiveContactsObj.getString("email_other")); 
					if(receiveContactsObj.has("im_qq"))
					values.put("im_qq", receiveContactsObj.getString("im_qq")); 
					if(receiveContactsObj.has("im_msn"))
					values.put("im_msn", receiveContactsObj.getString("im_msn")); 
					if(receiveContactsObj.has("im_gtalk"))
					values.put("im_gtalk", receiveContactsObj.getString("im_gtalk")); 
					if(receiveContactsObj.has("im_skype"))
					values.put("im_skype", receiveContactsObj.getString("im_skype")); 
					if(receiveContactsObj.has("im_yahoo"))
					values.put("im_yahoo", receiveContactsObj.getString("im_yahoo")); 
					if(receiveContactsObj.has("photoId"))
					if("0".equals(receiveContactsObj.getString("photoId"))){
						values.put("photoId", ""); 
					}else{
						values.put("photoId", receiveContactsObj.getString("photoId")); 
					}
					if(receiveContactsObj.has("birthday"))
					values.put("birthday", receiveContactsObj.getString("birthday")); 
					if(receiveContactsObj.has("important_day"))
					values.put("important_day", receiveContactsObj.getString("important_day")); 
					if(receiveContactsObj.has("addr_home_province"))
					values.put("addr_home_province", receiveContactsObj.getString("addr_home_province")); 
					if(receiveContactsObj.has("addr_home_city"))
					values.put("addr_home_city", receiveContactsObj.getString("addr_home_city")); 
					if(receiveContactsObj.has("addr_home_district"))
					values.put("addr_home_district", receiveContactsObj.getString("addr_home_district")); 
					if(receiveContactsObj.has("addr_home_street"))
					values.put("addr_home_street", receiveContactsObj.getString("addr_home_street")); 
					if(receiveContactsObj.has("addr_home_community"))
					values.put("addr_home_community", receiveContactsObj.getString("addr_home_community")); 
					if(receiveContactsObj.has("addr_home_num"))
					values.put("addr_home_num", receiveContactsObj.getString("addr_home_num")); 
					if(receiveContactsObj.has("company"))
					values.put("company", receiveContactsObj.getString("company")); 
					if(receiveContactsObj.has("title_work"))
					values.put("title_work", receiveContactsObj.getString("title_work")); 
					if(receiveContactsObj.has("company1"))
					values.put("company1", receiveContactsObj.getString("company1")); 
					if(receiveContactsObj.has("title1_work"))
					values.put("title1_work", receiveContactsObj.getString("title1_work")); 
					if(receiveContactsObj.has("company2"))
					values.put("company2", receiveContactsObj.getString("company2")); 
					if(receiveContactsObj.has("title2_work"))
					values.put("title2_work", receiveContactsObj.getString("title2_work"));
					if(receiveContactsObj.has("addr_work_province"))
					values.put("addr_work_province", receiveContactsObj.getString("addr_work_province")); 
					if(receiveContactsObj.has("addr_work_city"))
					values.put("addr_work_city", receiveContactsObj.getString("addr_work_city")); 
					if(receiveContactsObj.has("addr_work_district"))
					values.put("addr_work_district", receiveContactsObj.getString("addr_work_district")); 
					if(receiveContactsObj.has("addr_work_street"))
					values.put("addr_work_street", receiveContactsObj.getString("addr_work_street")); 
					if(receiveContactsObj.has("addr_work_community"))
					values.put("addr_work_community", receiveContactsObj.getString("addr_work_community")); 
					if(receiveContactsObj.has("addr_work_num"))
					values.put("addr_work_num", receiveContactsObj.getString("addr_work_num")); 
					if(receiveContactsObj.has("addr_other_province"))
					values.put("addr_other_province", receiveContactsObj.getString("addr_other_province")); 
					if(receiveContactsObj.has("addr_other_city"))
					values.put("addr_other_city", receiveContactsObj.getString("addr_other_city")); 
					if(receiveContactsObj.has("addr_other_district"))
					values.put("addr_other_district", receiveContactsObj.getString("addr_other_district")); 
					if(receiveContactsObj.has("addr_other_street"))
					values.put("addr_other_street", receiveContactsObj.getString("addr_other_street")); 
					if(receiveContactsObj.has("addr_other_community"))
					values.put("addr_other_community", receiveContactsObj.getString("addr_other_community")); 
					if(receiveContactsObj.has("addr_other_num"))
					values.put("addr_other_num", receiveContactsObj.getString("addr_other_num")); 
					if(receiveContactsObj.has("ringtone"))
					values.put("ringtone", receiveContactsObj.getString("ringtone")); 
					if(receiveContactsObj.has("note"))
					values.put("note", receiveContactsObj.getString("note")); 
					if(receiveContactsObj.has("nickname"))
					values.put("nickname", receiveContactsObj.getString("nickname")); 
					if(receiveContactsObj.has("times_contacted"))
					values.put("times_contacted", receiveContactsObj.getString("times_contacted")); 
					if(receiveContactsObj.has("last_time_contacted"))
					values.put("last_time_contacted", receiveContactsObj.getString("last_time_contacted")); 
					if(receiveContactsObj.has("starred"))
					values.put("starred", receiveContactsObj.getString("starred")); 
					if(receiveContactsObj.has("status"))
					values.put("status", receiveContactsObj.getString("status")); 
					if(receiveContactsObj.has("createdDate"))
					values.put("createdDate", receiveContactsObj.getString("createdDate")); 
					if(receiveContactsObj.has("modifiedDate"))
					values.put("modifiedDate", receiveContactsObj.getString("modifiedDate")); 
					if(receiveContactsObj.has("firstInfo"))
					values.put("firstInfo", receiveContactsObj.getString("firstInfo")); 
					if(receiveContactsObj.has("secondInfo"))
					values.put("secondInfo", receiveContactsObj.getString("secondInfo")); 
					if(receiveContactsObj.has("thirdInfo"))
					values.put("thirdInfo", receiveContactsObj.getString("thirdInfo"));
					if(receiveContactsObj.has("first_char_flay"))
					values.put("first_char_flay", receiveContactsObj.getString("first_char_flay")); 
					// Flag "0" marks the row as in sync, so the next backup's query on flags '1',
					// '2' and '3' skips restored rows.
					values.put("flag", "0"); 
					
					// The new row id, taken from the returned Uri by parseId, links the
					// group-membership row and becomes contactId in the in-memory entry.
					Uri mUri= getContentResolver().insert(ContactsInfoHolder.ContactsColumns.CONTENT_URI, values);
					// One ContentValues object is reused; clearing it here keeps contact columns
					// out of the group row, and the clear after that insert gives the next contact
					// an empty set.
					values.clear(); 
					// Every restored contact joins group "1", with "-1" for blacklist_type and
					// hidden_type.
					values.put("group_id", "1"); 
					values.put("contact_id", String.valueOf(ContentUris.parseId(mUri))); 
					values.put("blacklist_type", "-1"); 
					values.put("hidden_type", "-1");
					values.put("flag", "0");
					getContentResolver().insert(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, values);
					values.clear();
					// Builds the in-memory entry from the same JSON, so mContactList matches the
					// rows just inserted without querying them again.
					ContactInfo info=new ContactInfo();
					if(receiveContactsObj.has("name")){
						// 解密明文
						info.contactName =AES.decrypt(receiveContactsObj.getString("name"));//解密
					}
					if(receiveContactsObj.has("namepy"))
					info.pinyinName = receiveContactsObj.getString("namepy");
					if(receiveContactsObj.has("mobileNumber"))
					info.mobileNum = receiveContactsObj.getString("mobileNumber");
					info.contactId = (int)ContentUris.parseId(mUri);
					if("0".equals(receiveContactsObj.optString("photoId", "0"))){
						info.photoId = "";
					}else{
						info.photoId = receiveContactsObj.getString("photoId");	
					}
					// firstChar is the first character of first_char_flay and is set only when
					// that field is non-empty.
					if(receiveContactsObj.optString("first_char_flay").length() > 0)
						info.firstChar = receiveContactsObj.getString("first_char_flay").toCharArray()[0];
					// bCard is 1 only for the exact string "1"; anything else, a missing key
					// included, gives 0.
					info.bCard = (byte)("1".equals(receiveContactsObj.optString("isPersonalCard")) ? 1 : 0);
					info.status = 0;
					ContactInfo.addNewContacts(info, (ContactsApp) this.getApplication());
				}			
			    values.clear();
			}		              				
		}catch(JSONException e){
			// JSON errors and timeouts give the same failure toast, and tables already cleared
			// stay as they were left.
			Toast.makeText(this, "数据恢复到本地失败", Toast.LENGTH_LONG).show();
			stopSelf();
			return;
		}catch(SocketTimeoutException e){
			Toast.makeText(this, "数据恢复到本地失败", Toast.LENGTH_LONG).show();
			stopSelf();
			return;
		}
		// Stamped only after every contact was inserted.
		getSharedPreferences("contacts_sync",Context.MODE_WORLD_READABLE).edit().putString("update_time",ISTools.getFormateDate()).commit();
		// The notification opens SyncContactsActivity and uses the restore message as its title.
		setNotiType3(R.drawable.icon, getResources().getString(R.string.receive_auto_update_message),
		LoginRegistrationService.this, null,R.string.receive_auto_update_message);
		Toast.makeText(this, "数据恢复到本地完成", Toast.LENGTH_LONG).show();
		stopSelf();
	}
	
	//同步联系人信息（本地到服务器）
	private void sendUpdateContactsDatas(){
		 // Picks rows changed locally, those with flag '1', '2' or '3'; rows with flag "0" are
		 // already in sync and are not sent.
		 Cursor mContactsCursor=getContentResolver().query(ContactsInfoHolder.ContactsColumns.CONTENT_URI, ContactsInfoHolder.PROJECTION_FULL, "flag in ('1', '2', '3')", null, "");
		 Cursor mContactsGroupCursor=getContentResolver().query(ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI, ContactsGroupInfoHolder.PROJECTION, "flag in ('1', '2', '3')", null, "");
		 Cursor mContactsToGroupCursor=getContentResolver().query(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, ContactsToGroupInfoHolder.PROJECTION, "flag in ('1', '2', '3')", null, "");

		 // The loop runs iTotalCount times and drains the cursors in order: contacts, then groups,
		 // then links. For example, 2 contacts, 1 group and 3 links give 6 passes: passes 0–1 read
		 // contacts, pass 2 the group, and passes 3–5 the links.
		 int iTotalCount=mContactsCursor.getCount()+mContactsGroupCursor.getCount()+mContactsToGroupCursor.getCount();//总共需要更新的条数
		 if(iTotalCount>0){
			 // have_sync is "0" while a backup is pending and turns "1" only after the server
			 // reply has been handled.
			 getSharedPreferences("contacts_sync",Context.MODE_WORLD_READABLE).edit().putString("have_sync","0").commit();
			 Toast.makeText(this, "数据正在后台备份到服务器，请稍候...", Toast.LENGTH_LONG).show();
		 }			 
		 // On an empty cursor moveToFirst leaves it after the last row, so isAfterLast skips its
		 // branch from the first pass.
		 mContactsCursor.moveToFirst();
		 mContactsGroupCursor.moveToFirst();
		 mContactsToGroupCursor.moveToFirst();
		 
		 JSONObject contactsInfoGroup=new JSONObject();
		 JSONArray contactsArray=new JSONArray();
		 JSONArray contactsGroupArray=new JSONArray();
		 JSONArray contactsToGroupArray=new JSONArray();	 
		 
		 JSONObject contactsInfoObj;
		 JSONObject contactsGroupInfoObj;
		 JSONObject contactsToGroupInfoObj;
		 
		 for(int i=0;i<iTotalCount;i++){
			 if(!mContactsCursor.isAfterLast()){
				 contactsInfoObj=new JSONObject();
				 try {
					// Columns are read through the ContactsInfoHolder index constants, which must
					// match PROJECTION_FULL; the name is sent encrypted, or as "" if AES.encrypt
					// throws.
					contactsInfoObj.put("_id", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns._ID_COLUMN_F));
					contactsInfoObj.put("isPersonalCard", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.ISPERSONALCARD_COLUMN_F)); 
					contactsInfoObj.put("namepy", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.NAMEPY_COLUMN_F)); 
					getSharedPreferences("login",Context.MODE_PRIVATE).
							getString("password", "");
					// 加密明文
					String aes_cipher = "";
					try {
						aes_cipher = AES.encrypt(mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.NAME_COLUMN_F));
					} catch (Exception e) {
						e.printStackTrace();
					}
					contactsInfoObj.put("name", aes_cipher);	
					contactsInfoObj.put("mobileNumber", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.MOBILE_COLUMN_F)); 
					contactsInfoObj.put("num_home", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.NUM_HOME_COLUMN_F)); 
					contactsInfoObj.put("num_work", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.NUM_WORK_COLUMN_F)); 
					contactsInfoObj.put("num_fax_work", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.NUM_FAX_WORK_COLUMN_F)); 
					contactsInfoObj.put("num_fax_home", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.NUM_FAX_HOME_COLUMN_F)); 
					contactsInfoObj.put("num_car", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.NUM_CAR_COLUMN_F)); 
					contactsInfoObj.put("num_other", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.NUM_OTHER_COLUMN_F)); 
					contactsInfoObj.put("email", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.EMAIL_COLUMN_F)); 
					contactsInfoObj.put("email_work", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.EMAIL_WORK_COLUMN_F)); 
					contactsInfoObj.put("email_home", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.EMAIL_HOME_COLUMN_F)); 
					contactsInfoObj.put("email_custom", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.EMAIL_CUSTOM_COLUMN_F)); 
					contactsInfoObj.put("email_other", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.EMAIL_OTHER_COLUMN_F)); 
					contactsInfoObj.put("im_qq", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.IM_QQ_COLUMN_F)); 
					contactsInfoObj.put("im_msn", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.IM_MSN_COLUMN_F)); 
					contactsInfoObj.put("im_gtalk", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.IM_GTALK_COLUMN_F)); 
					contactsInfoObj.put("im_skype", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.IM_SKYPE_COLUMN_F)); 
					contactsInfoObj.put("im_yahoo", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.IM_YAHOO_COLUMN_F)); 
					contactsInfoObj.put("photoId", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.PHOTO_ID_COLUMN_F)); 
					contactsInfoObj.put("birthday", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.BIRTHDAY_COLUMN_F)); 
					contactsInfoObj.put("important_day", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.IMPORANT_DAY_COLUMN_F)); 
					contactsInfoObj.put("addr_home_province", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_HOME_PROVINCE_COLUMN_F)); 
					contactsInfoObj.put("addr_home_city", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_HOME_CITY_COLUMN_F));
					contactsInfoObj.put("addr_home_district", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_HOME_DISTRICT_COLUMN_F)); 
					contactsInfoObj.put("addr_home_street", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_HOME_STREET_COLUMN_F)); 
					contactsInfoObj.put("addr_home_community", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_HOME_COMMUNITY_COLUMN_F)); 
					contactsInfoObj.put("addr_home_num", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_HOME_NUM_COLUMN_F)); 
					contactsInfoObj.put("company", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.COMPANY_COLUMN_F)); 
					contactsInfoObj.put("title_work", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.TITLE_WORK_COLUMN_F)); 
					contactsInfoObj.put("company1", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.COMPANY1_COLUMN_F)); 
					contactsInfoObj.put("title1_work", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.TITLE1_WORK_COLUMN_F)); 
					contactsInfoObj.put("company2", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.COMPANY2_COLUMN_F)); 
					contactsInfoObj.put("title2_work", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.TITLE2_WORK_COLUMN_F));
					contactsInfoObj.put("addr_work_province", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_WORK_PROVINCE_COLUMN_F)); 
					contactsInfoObj.put("addr_work_city", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_WORK_CITY_COLUMN_F)); 
					contactsInfoObj.put("addr_work_district", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_WORK_DISTRICT_COLUMN_F)); 
					contactsInfoObj.put("addr_work_street", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_WORK_STREET_COLUMN_F)); 
					contactsInfoObj.put("addr_work_community", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_WORK_COMMUNITY_COLUMN_F)); 
					contactsInfoObj.put("addr_work_num", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_WORK_NUM_COLUMN_F)); 
					contactsInfoObj.put("addr_other_province", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_OTHER_PROVINCE_COLUMN_F)); 
					contactsInfoObj.put("addr_other_city", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_OTHER_CITY_COLUMN_F)); 
					contactsInfoObj.put("addr_other_district", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_OTHER_DISTRICT_COLUMN_F)); 
					contactsInfoObj.put("addr_other_street", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_OTHER_STREET_COLUMN_F)); 
					contactsInfoObj.put("addr_other_community", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_OTHER_COMMUNITY_COLUMN_F)); 
					contactsInfoObj.put("addr_other_num", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_OTHER_NUM_COLUMN_F));
					contactsInfoObj.put("ringtone", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.RINGTONE_COLUMN_F)); 
					contactsInfoObj.put("note", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.NOTE_COLUMN_F)); 
					contactsInfoObj.put("nickname", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.NICKNAME_COLUMN_F)); 
					contactsInfoObj.put("times_contacted", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.TIMES_CONTACTED_COLUMN_F)); 
					contactsInfoObj.put("last_time_contacted", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.LAST_TIME_CONTACTED_COLUMN_F)); 
					contactsInfoObj.put("starred", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.STARRED_COLUMN_F)); 
					contactsInfoObj.put("status", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.STATUS_COLUMN_F)); 
					contactsInfoObj.put("createdDate", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.CREATED_COLUMN_F)); 
					contactsInfoObj.put("modifiedDate", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.MODIFIED_COLUMN_F)); 
					contactsInfoObj.put("firstInfo", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.FIRST_INFO_COLUMN_F)); 
					contactsInfoObj.put("secondInfo", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.SECOND_INFO_COLUMN_F)); 
					contactsInfoObj.put("thirdInfo", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.THIRD_INFO_COLUMN_F)); 
					contactsInfoObj.put("first_char_flay", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.FIRST_CHAR_FLAG_F)); 
					contactsInfoObj.put("flag", mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.FLAG_F));
					contactsArray.put(contactsInfoObj);
					// Flag "2" queues the id for deletion after upload; flags "1" and "3" queue it
					// to be reset to "0".
					if("2".equals(mContactsCursor.getString(ContactsInfoHolder.ContactsColumns.FLAG_F))){
						contactsIdsDeleteList.add(mContactsCursor.getString(ContactsInfoHolder.ContactsColumns._ID_COLUMN_F));
					}else{
						contactsIdsAddAndUpdateList.add(mContactsCursor.getString(ContactsInfoHolder.ContactsColumns._ID_COLUMN_F));
					}
				} catch (JSONException e) {
					// A JSON error stops the whole backup before any request is sent, and the
					// error toast is held back for an add-on backup.
					if(!isAddBackup){
						Toast.makeText(LoginRegistrationService.this, "服务器连接问题，请稍后重试", Toast.LENGTH_LONG).show();	
					}
					return;
				}
				 mContactsCursor.moveToNext();
			 }else if(!mContactsGroupCursor.isAfterLast()){
				 contactsGroupInfoObj=new JSONObject();
				 try {
					// Reads by position, so the group projection must list id, name and flag in
					// that order.
					contactsGroupInfoObj.put("id", mContactsGroupCursor.getString(0));
					contactsGroupInfoObj.put("name", mContactsGroupCursor.getString(1));
					contactsGroupInfoObj.put("flag", mContactsGroupCursor.getString(2));
					contactsGroupArray.put(contactsGroupInfoObj);
					if("2".equals(mContactsGroupCursor.getString(2))){
						contactsGroupIdsDeleteList.add(mContactsGroupCursor.getString(0));
					}else{
						contactsGroupIdsAddAndUpdateList.add(mContactsGroupCursor.getString(0));
					}
				} catch (JSONException e) {
					if(!isAddBackup){
					Toast.makeText(LoginRegistrationService.this, "服务器连接问题，请稍后重试", Toast.LENGTH_LONG).show();
				     }
					return;
				}
				 mContactsGroupCursor.moveToNext();
			 }else if(!mContactsToGroupCursor.isAfterLast()){
				 contactsToGroupInfoObj=new JSONObject();
				 try {
					// Reads by position again: id, group_id, contact_id, blacklist_type,
					// hidden_type and flag.
					contactsToGroupInfoObj.put("id", mContactsToGroupCursor.getString(0));
					contactsToGroupInfoObj.put("group_id",mContactsToGroupCursor.getString(1));
					contactsToGroupInfoObj.put("contact_id", mContactsToGroupCursor.getString(2));
					contactsToGroupInfoObj.put("blacklist_type", mContactsToGroupCursor.getString(3));
					contactsToGroupInfoObj.put("hidden_type", mContactsToGroupCursor.getString(4));
					contactsToGroupInfoObj.put("flag", mContactsToGroupCursor.getString(5));
					contactsToGroupArray.put(contactsToGroupInfoObj);		
					if("2".equals(mContactsToGroupCursor.getString(5))){
						contactsToGroupIdsDeleteList.add(mContactsToGroupCursor.getString(0));
					}else{
						contactsToGroupIdsAddAndUpdateList.add(mContactsToGroupCursor.getString(0));
					}
				} catch (JSONException e) {
					if(!isAddBackup){
						Toast.makeText(LoginRegistrationService.this, "服务器连接问题，请稍后重试", Toast.LENGTH_LONG).show();
					}
					return;
				}	
				 mContactsToGroupCursor.moveToNext();
			 }		 
		 }
		mContactsCursor.close();
		mContactsGroupCursor.close();
		mContactsToGroupCursor.close();
		String backWords;
		try {
			// The upload is one object with three arrays, "contacts", "contacts_group" and
			// "contacts_to_group", each holding only the changed rows.
			contactsInfoGroup.put("contacts", contactsArray);
			contactsInfoGroup.put("contacts_group", contactsGroupArray);
			contactsInfoGroup.put("contacts_to_group", contactsToGroupArray);
			
			ContactsApp mApp= (ContactsApp) LoginRegistrationService.this.getApplicationContext();
			if(iTotalCount>0){

			// The mobile parameter is the SIM number when ISSim gives a non-empty one, and
			// otherwise the number stored on ContactsApp.
			if(ISSim.getPhoneNumber(this)!=null&&!"".equals(ISSim.getPhoneNumber(this))){
			backWords=ContactsServer.sendAndReceive("http://contacts.example:8089/cts/"
                  +"contactsyn.action?mobile="+ISSim.getPhoneNumber(this), contactsInfoGroup,"daltadex_back",this);
			}else{
				backWords= ContactsServer.sendAndReceive("http://contacts.example:8089/cts/"
	                        +"contactsyn.action?mobile="+mApp.mPhoneNumer, contactsInfoGroup,"daltadex_back",this);
			}	
			}else{
				// With nothing flagged, no request is sent; the service only reports, unless this
				// is an add-on backup, and stops.
				if(!isAddBackup){
				Toast.makeText(LoginRegistrationService.this, "没有需要备份的数据", Toast.LENGTH_LONG).show();
				}
				stopSelf();
				return;
			}		
		} catch (JSONException e) {
			if(!isAddBackup){
				Toast.makeText(LoginRegistrationService.this, "服务器连接问题，请稍后重试", Toast.LENGTH_LONG).show();
			}
			return;
		}	catch (SocketTimeoutException  ee) {
			ee.printStackTrace();
			if(!isAddBackup){
			Toast.makeText(LoginRegistrationService.this, "服务器连接问题，请稍后重试", Toast.LENGTH_LONG).show();
			}
			return;
		}catch (Exception ee) {
				return;
		}
		
		 ContactsApp imApplication= (ContactsApp) getApplicationContext();
			// A reply counts as accepted when it is non-empty and does not contain FAIL_USERPASS;
			// its session array is then handled as in loginRegistration, with element 0 giving
			// sessionId and the rest online status.
			if(!"".equals(backWords) && !backWords.contains(FAIL_USERPASS)){
			/* 返回结果处理 */
			try {
				/* 服务器返回好友列表和用户状况,解析 */
				JSONObject obj = new JSONObject(backWords);

				JSONArray array = obj.getJSONArray("daltadex_back");
				String sessionID = "";

				/* 解析出服务器返回的所有sessionID和好友在线情况 */
				/* array.length()>1 超过一个元素说明服务器返回了好友列表 */
				if (array.length() > 1) {
					for (int i = 0; i < array.length(); i++) {

						if (i == 0) {
							JSONObject receiveMSGObj = (JSONObject) array.get(i);
							sessionID = receiveMSGObj.getString("sessionId");
							imApplication.setjSessionId(sessionID);
						} else {
							JSONObject receiveMSGObj = (JSONObject) array.get(i);
						ContactInfo.updateOnlineStatus(receiveMSGObj.getString("mobile"), receiveMSGObj.getString("status"),imApplication);

						}
					}
				} else {/* 否则只返回sessionID */

					JSONObject receiveMSGObj = (JSONObject) array.get(0);
					sessionID = receiveMSGObj.getString("sessionId");
					imApplication.setjSessionId(sessionID);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				if(!isAddBackup){
					Toast.makeText(this, "数据备份到服务器失败", Toast.LENGTH_LONG).show();
				}
				stopSelf();
				return;
			}
			
			// Local rows are marked or deleted only after a reply was parsed, so the server has
			// the changes before they are cleared here.
			updateContactsInfoDatas();
			getSharedPreferences("contacts_sync",Context.MODE_WORLD_READABLE).edit().putString("backup_time",ISTools.getFormateDate()).commit();
			getSharedPreferences("contacts_sync",Context.MODE_WORLD_READABLE).edit().putString("have_sync","1").commit();
			// The success notification opens SyncContactsActivity and is skipped for add-on
			// backups, as is the toast.
			if(!isAddBackup){
				setNotiType3(R.drawable.icon, getResources().getString(R.string.receive_auto_backup_message),
				LoginRegistrationService.this, null,R.string.receive_auto_backup_message);
				Toast.makeText(this, "数据备份到服务器成功", Toast.LENGTH_LONG).show();
			}
			stopSelf();

			}else{
				// An empty reply or a wrong user or password reply ends here without touching any
				// local rows.
				if(!isAddBackup){
				Toast.makeText(this, "数据备份到服务器失败", Toast.LENGTH_LONG).show();
			    }
				stopSelf();
		    }
	}
	
	//更新联系人信息（更新数据库）
	private void updateContactsInfoDatas(){
		// Resets flag to "0" for rows that were added or updated, and deletes rows queued for
		// deletion, in each of the three tables. Each id is concatenated into the where clause;
		// contacts use "_id" and the group tables use "id". The values object only ever holds
		// "flag".
		ContentValues values=new ContentValues();
		for(int i=0;i<contactsIdsAddAndUpdateList.size();i++){ //新增和更新的联系人信息
			values.put("flag", "0"); 					
			getContentResolver().update(ContactsInfoHolder.ContactsColumns.CONTENT_URI, values, "_id = "+contactsIdsAddAndUpdateList.get(i), null);
		}
		for(int i=0;i<contactsIdsDeleteList.size();i++){ //删除的联系人信息
			getContentResolver().delete(ContactsInfoHolder.ContactsColumns.CONTENT_URI, "_id = "+contactsIdsDeleteList.get(i), null);
		}
		for(int i=0;i<contactsGroupIdsAddAndUpdateList.size();i++){ //新增和更新的联系人组信息
			values.put("flag", "0");							
			getContentResolver().update(ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI, values, "id = "+contactsGroupIdsAddAndUpdateList.get(i), null);
		}
		for(int i=0;i<contactsGroupIdsDeleteList.size();i++){ //删除的联系人组信息
			getContentResolver().delete(ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI, "id = "+contactsGroupIdsDeleteList.get(i), null);
		}
		for(int i=0;i<contactsToGroupIdsAddAndUpdateList.size();i++){ //新增和更新的联系人组关系信息
			values.put("flag", "0");							
			getContentResolver().update(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, values, "id = "+contactsToGroupIdsAddAndUpdateList.get(i), null);
		}
		for(int i=0;i<contactsToGroupIdsDeleteList.size();i++){ //删除的联系人组关系信息
			getContentResolver().delete(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, "id = "+contactsToGroupIdsDeleteList.get(i), null);
		}
	}
	
	
	@Override
	public void onCreate() {	
		super.onCreate();
		// A login starts at creation unless ContactsApp.isBackupOrResume is set, so a backup or
		// restore caller must set that flag before starting the service.
		ContactsApp imApplication= (ContactsApp) getApplicationContext();
		if(!imApplication.isBackupOrResume){
			Message msg=Message.obtain();
			msg.what=LOGIN_REGISTRATION_TYPE;
			handler.sendMessage(msg);			
		}
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("com.daltadex.contacts.ui.LoginRegistrationService");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		  ContactsApp imApplication= (ContactsApp) getApplicationContext();
		  // A null intent or missing extras leave isBackup, isResume and isAddBackup at their
		  // previous values for this instance.
		  Bundle extras=intent==null?null:intent.getExtras();
		  if(extras!=null){
		       
		       isBackup=extras.getBoolean("isBackup");
		       isResume=extras.getBoolean("isResume");
		       isAddBackup=extras.getBoolean("isAddBackup");
		       }
		
			 // Backup and restore each post their own code; both clear isBackupOrResume, so the
			 // next creation of the service logs in again.
			 Message msg=Message.obtain();
             if(isBackup){
            	 imApplication.isBackupOrResume=false;
            	 msg.what=BACKUP_TYPE;
            	 handler.sendMessage(msg);
            	 
             }
             if(isResume){
            	 // The restore credentials are stored before the message is sent, so ResumeTask
            	 // always sees them.
            	 updateNumber=extras.getString("updateNumber");
            	 updatePassword=extras.getString("updatePassword");
            	 imApplication.isBackupOrResume=false;
            	 msg.what=RESUME_TYPE;
            	 handler.sendMessage(msg);
             }
		
	}

    /**
     * Returns the last outcome written by loginRegistration; it is null until a login or
     * registration attempt has finished.
     */
    public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setLOrRFlag(String lOrRFlag) {
		this.lOrRFlag = lOrRFlag;
	}

	/**
	 * Binder handed to bound clients. Its setters write the fields that the login task reads when
	 * it runs, so they must be called within the 2500 ms after onCreate.
	 */
	private class ServiceBinder extends Binder implements ILoginBindService{

		public ServiceBinder() {
		}

		@Override
		public String getState() {
			return LoginRegistrationService.this.state;
		}

		@Override
		public void setPassword(String mPassword) {
			LoginRegistrationService.this.password=mPassword;
			
		}

		@Override
		public void setPhoneNumber(String mPhoneNumber) {
			LoginRegistrationService.this.phoneNumber=mPhoneNumber;
			
		}

		@Override
		public void setLOrRFlag(String mLOrRFlag) {
			LoginRegistrationService.this.lOrRFlag=mLOrRFlag;
			
		}

		@Override
		public void setOIfAutoLogin(boolean ifAuto) {
			LoginRegistrationService.this.ifAutoLogin=ifAuto;
			
		}

		@Override
		public void setReqans(String mReqans) {
			LoginRegistrationService.this.reqans=mReqans;
		}
		
	}
    /**
     * Builds the six id lists once per service instance; they collect ids across backup passes of
     * this instance.
     */
    public LoginRegistrationService() {
    	contactsIdsDeleteList=new ArrayList<String>();
    	contactsGroupIdsDeleteList=new ArrayList<String>();
    	contactsToGroupIdsDeleteList=new ArrayList<String>();
    	contactsGroupIdsAddAndUpdateList=new ArrayList<String>();
    	contactsToGroupIdsAddAndUpdateList=new ArrayList<String>();
    	contactsIdsAddAndUpdateList=new ArrayList<String>();
	}

		@Override
		public void setOIfAutoLogin(boolean iIfAutoLogin) {
		}
		/**
		 * Posts a notification with id 0 that opens contactsLoginActivity in a new task. All four
		 * notification helpers share id 0, so each one replaces whichever was shown before.
		 */
		@SuppressWarnings("static-access")
		private void setNotiType(int iNotifyIcon,String sNotifyText,Context context,Intent newItent){
	    	 Intent notifyIntent=new Intent(context, contactsLoginActivity.class);// 单击指定此消息后启动
	    	 notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//在新任务中启动
	    	 PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, notifyIntent, 0);// 此PendingIntent在消息单击后启动
	    	 Notification notify=new Notification();
	    	 notify.icon=iNotifyIcon;
	    	 notify.tickerText=sNotifyText;//在状态栏中处显示的通知信息
	    	 notify.defaults=Notification.DEFAULT_SOUND;//设置声音
	    	 notify.setLatestEventInfo(context, context.getResources().getString(R.string.receive_auto_regist_message),
	    			 sNotifyText, pendingIntent);
			 NotificationManager myNotiManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			 myNotiManager.notify(0, notify);
	    }
		@SuppressWarnings("static-access")
		private void setNotiType2(int iNotifyIcon,String sNotifyText,Context context,Intent newItent){
	    	 Intent notifyIntent=new Intent(context, ContactsRegistInfoActivity.class);// 单击指定此消息后启动
	    	 notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//在新任务中启动
	    	 PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, notifyIntent, 0);// 此PendingIntent在消息单击后启动
	    	 Notification notify=new Notification();
	    	 notify.icon=iNotifyIcon;
	    	 notify.tickerText=sNotifyText;//在状态栏中处显示的通知信息
	    	 notify.defaults=Notification.DEFAULT_SOUND;//设置声音
	    	 notify.setLatestEventInfo(context, context.getResources().getString(R.string.receive_auto_regist_message_failure),
	    			 sNotifyText, pendingIntent);
			 NotificationManager myNotiManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			 myNotiManager.notify(0, notify);
	    }
		@SuppressWarnings("static-access")
		private void setNotiType3(int iNotifyIcon,String sNotifyText,Context context,Intent newItent, int id){
	    	 Intent notifyIntent=new Intent(context, SyncContactsActivity.class);// 单击指定此消息后启动
	    	 notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//在新任务中启动
	    	 PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, notifyIntent, 0);// 此PendingIntent在消息单击后启动
	    	 Notification notify=new Notification();
	    	 notify.icon=iNotifyIcon;
	    	 notify.tickerText=sNotifyText;//在状态栏中处显示的通知信息
	    	 notify.defaults=Notification.DEFAULT_SOUND;//设置声音
	    	 notify.setLatestEventInfo(context, context.getResources().getString(id),
	    			 sNotifyText, pendingIntent);
			 NotificationManager myNotiManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			 myNotiManager.notify(0, notify);
	    }
		@SuppressWarnings("static-access")
		private void setNotiType4(int iNotifyIcon,String sNotifyText,Context context,Intent newItent){
	    	 Intent notifyIntent=new Intent(context, SearchListActivity.class);// 单击指定此消息后启动
	    	 notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//在新任务中启动
	    	 PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, notifyIntent, 0);// 此PendingIntent在消息单击后启动
	    	 Notification notify=new Notification();
	    	 notify.icon=iNotifyIcon;
	    	 notify.tickerText=sNotifyText;//在状态栏中处显示的通知信息
	    	 notify.defaults=Notification.DEFAULT_SOUND;//设置声音
	    	 notify.setLatestEventInfo(context, context.getResources().getString(R.string.receive_auto_regist_message_same),
	    			 sNotifyText, pendingIntent);
			 NotificationManager myNotiManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			 myNotiManager.notify(0, notify);
	    }
		@Override
		public void setReqans(String reqans) {
			this.reqans=reqans;
		}
}
