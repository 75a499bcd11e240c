/*
 * Runs the login screen: it checks that the phone number and password are both filled in and that
 * a network is up, then binds the login service and shows a progress dialog. Once connected, the
 * service is given the number, password and the "login" flag. A one-shot receiver for
 * "login_state_notify" posts LOGIN_TIME to mHandler, which runs login() on the main thread.
 * login() reads the service state, then either opens the main screen or reports failure, and
 * always unbinds. loginBindService and mDialog are shared across these steps, so a click must come
 * before the broadcast.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.daltadex.contacts.server.ContactsServer;
import com.daltadex.contacts.util.ISSim;

import java.net.SocketTimeoutException;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * 登录界面
 * */
public class contactsLoginActivity extends Activity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private EditText mEditPhoneNumber;
	private EditText mEditPassword;
	private Button mBtnLogin;
	private Button mBtnRegister;
	private CheckBox mAutoLoginCheckBox;
	private CheckBox mRememberPasswordCheckBox;
	
	private ContactsApp mApp;
	private boolean mChanged;
	/**
	 * Created on each login click and dismissed by every branch of login().
	 */
	private ProgressDialog mDialog;
	private Intent intent;
	private BroadcastReceiver receiver;
	/**
	 * Message code that the receiver posts and mHandler matches to start login().
	 */
	private final int LOGIN_TIME = 1;
	//实现bindService
	private ILoginBindService loginBindService;
		/**
		 * Binding is what delivers the credentials: each click binds again, and login() unbinds
		 * when it is done.
		 */
		private ServiceConnection serviceConnection = new ServiceConnection(){
		//与服务建立连接时被调用
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast means the service must return a binder that implements ILoginBindService.
			loginBindService=(ILoginBindService)service;
			// The fields are read at connect time, so edits made while the dialog is open are
			// still sent.
			loginBindService.setPassword(mEditPassword.getText().toString());
			loginBindService.setPhoneNumber(mEditPhoneNumber.getText()
					.toString());
			loginBindService.setLOrRFlag("login");
		}
		//当与服务意外断开连接时被调用		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			loginBindService=null;	
		}		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_login);
		// getParameter must run first, because displayView reads mApp.
		getParameter();
		initialView();
		displayView();
		// Posts notification 0 with the app icon and empty text.
		setNotiType(R.drawable.icon, "");
	}
	public void onDestroy() {
	     super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.login_ok_btn:
				// An empty number or password shows dialog 1 and never binds the service.
				if(verifyMobileNoAndPassword()){
					//没有可用网络时提示进入网络设置
					if (toNewworkSetting()) {
						showDialog(0);
					} else {
						// This local receiver shadows the receiver field, so the field stays
						// unset.
						BroadcastReceiver	receiver = new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent intent) {
								Message loginMessage = Message.obtain();
								loginMessage.what = LOGIN_TIME;
								mHandler.sendMessage(loginMessage);																
								// Unregistering after the first broadcast keeps it one-shot, so
								// repeated clicks do not pile up receivers that would each run
								// login().
								context.unregisterReceiver(this);
							}
						};
						registerReceiver(receiver, new IntentFilter("login_state_notify"));
						mDialog = new ProgressDialog(this);
						mDialog.setMessage("正在登录...");
						mDialog.setIndeterminate(true);
						mDialog.setCancelable(true);
						mDialog.show();
						mApp.isBackupOrResume = false;
						// setPackage keeps the action inside this app, and BIND_AUTO_CREATE starts
						// the service if it is not already running.
						bindService(new Intent("com.daltadex.contacts.ui.LoginRegistrationService").setPackage(getPackageName()), serviceConnection,Context.BIND_AUTO_CREATE);
					}
				}else{
					showDialog(1);
				}
				break;
			case R.id.register_btn:
				intent = new Intent();
				intent.setClass(this, ContactsRegisterActivity.class);
				startActivity(intent);
				// Finishing here takes the login screen off the back stack.
				finish();
				break;
			default:
				break;
		}
	}
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 0:
				dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
						.setTitle("网络设置").setMessage("你没有开通网络，是否进入网络设置界面？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								/* 跳转至网络设置界面 */
								Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
								// Opens the system wireless settings; no result handling is shown.
								startActivityForResult(intent,0);
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								removeDialog(2);
							}
						}).create();
				break;
			case 1: 
				dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
						.setTitle("注意")
						.setMessage("登录账号和密码不能为空！")
						.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								removeDialog(1);
							}
						}).create();
				break;
			//更新IMSI对话框
			case 6:
				dialog = new AlertDialog.Builder(this)
				.setTitle("IMSI提示")
				.setMessage("您确定更换IMSI号？")
				.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The request runs off the main thread, and only the toast is posted back
						// with runOnUiThread.
						new Thread() {
							public void run() {
						try {
							// The new IMSI and the phone number are both read from the SIM through
							// ISSim and sent as query parameters.
							ContactsServer.sendAndReceive("http://ct.example:8089"
									+ "/cts/updateimsi.action" + "?newimsi="
									+ ISSim.getImsiNumber(contactsLoginActivity.this)
									+ "&mobile="
									+ ISSim.getPhoneNumber(contactsLoginActivity.this),
									new JSONObject(), "daltadex_back",
								contactsLoginActivity.this);
							runOnUiThread(new Runnable() {
								public void run() {
							Toast.makeText(contactsLoginActivity.this, "IMSI已经更新，" +
									"请重新登录一次！",Toast.LENGTH_LONG).show();
								}
							});
						} catch (SocketTimeoutException e) {
							// A timeout is only printed, so the user sees no toast in that case.
							e.printStackTrace();
						}
							}
						}.start();
					}
				})
				.setNegativeButton("取消", 
						new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							removeDialog(6);
						}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(6);
					}
				})
				.create();
				break;
			//登录提示
			case 7:
				String titleString = "提示";
				String msgString = "登录后您可以进行好友间免费即时聊天，省钱又给力。";
				dialog = new AlertDialog.Builder(this)
						.setIcon(R.drawable.alert_dialog_icon)
						.setTitle(titleString)
						.setMessage(msgString)
						.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								removeDialog(7);
							}
						})
						.setNegativeButton("确定并不再提示",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// Storing "0" under firstLogin is what makes displayView
										// skip dialog 7 on later launches.
										getSharedPreferences("setting",Context.MODE_WORLD_READABLE|Context.MODE_PRIVATE)
											.edit().putString("firstLogin", "0").commit();
										removeDialog(7);
									}
								}).create();
				break;
		}// end switch
		return dialog;
	}
	// 判断是否没有可用的网络
	public boolean toNewworkSetting() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returns true when no active network exists or the active one is not connected, which
		// makes onClick offer settings instead of logging in.
		return !(cm != null && info != null && info.isConnected());
	}	
	//登录
	private void login() {
		// State "friends" is the full success path: open the main screen, start
		// ReceiveMessageService, and save the number, password and auto-login choice into mApp.
		if (loginBindService.getState() != null
				&& loginBindService.getState().equals("friends")) {
			intent = new Intent();
			intent.setClass(this, DaltaDexMainUi.class);
			startActivity(intent);
			finish();
			mDialog.dismiss();
			// This starts the message service with an empty contacts set and the connected flag
			// set to true.
			initializeReceiveMessageService();
			ContactsApp imApplication = (ContactsApp) getApplicationContext();
			imApplication.mCurrentStatus = 11;
			mApp.setmPhoneNumer(mEditPhoneNumber.getText().toString(), this);
			System.out.println("**************** setmPhoneNumer" + mEditPhoneNumber.getText().toString());
			mApp.setmPassWord(mEditPassword.getText().toString(), this);
			mApp.setmBAutoLogin(mAutoLoginCheckBox.isChecked(), this);
			Toast.makeText(this, "登录成功！", Toast.LENGTH_LONG).show();
		} else if (loginBindService.getState() != null
				&& loginBindService.getState().equals("unSuccess1")) {
			mDialog.dismiss();
			Toast.makeText(this, "登录失败，账号密码错误！", Toast.LENGTH_LONG).show();
		} else if(loginBindService.getState() != null
				&& loginBindService.getState().equals("unSuccess2")){
			mDialog.dismiss();
			ContactsApp imApplication = (ContactsApp) getApplicationContext();
			imApplication.mCurrentStatus = 11;
			intent = new Intent();
			intent.setClass(this, DaltaDexMainUi.class);
			startActivity(intent);
			finish();
			Toast.makeText(this, "登录成功！", Toast.LENGTH_LONG)
					.show();
		} else if(loginBindService.getState() != null 
				&& loginBindService.getState().equals(
				"Failed_imsi")){
			mDialog.dismiss();
			showDialog(6);
		}else if(loginBindService.getState() != null &&
				loginBindService.getState().equals("unSuccess")){
			mDialog.dismiss();
			Toast.makeText(this, "网络有问题，稍后再试！", Toast.LENGTH_LONG).show();
		} else {
			mDialog.dismiss();
			Toast.makeText(this, "登录失败！", Toast.LENGTH_LONG).show();
		}
		// Unbinding after every outcome means the next click binds again and onServiceConnected
		// runs again.
		if (serviceConnection != null) {
			unbindService(serviceConnection);
		}
	}

	//初始化视图
	private void initialView() {
		mEditPhoneNumber = (EditText) findViewById(R.id.register_mobile_phone_edit);
		mEditPassword = (EditText) findViewById(R.id.register_password_edit);
		mBtnLogin = (Button) findViewById(R.id.login_ok_btn);
		mBtnLogin.setOnClickListener(this);
		mBtnRegister = (Button) findViewById(R.id.register_btn);
		mBtnRegister.setOnClickListener(this);
		mAutoLoginCheckBox = (CheckBox) findViewById(R.id.check_autologin);
		mAutoLoginCheckBox.setOnCheckedChangeListener(this);
	}

	//初始化参数
	private void getParameter() {
		// mChanged is set to true in onCheckedChanged but is not read anywhere in this class.
		mChanged = false;
		mApp = (ContactsApp) getApplicationContext();
	}
	
	private void displayView()
	{		
		//第1次登录时提示
		if (!"0".equals(getSharedPreferences("setting",Context.MODE_WORLD_READABLE|Context.MODE_PRIVATE)
				.getString("firstLogin", ""))) {
			showDialog(7);
		}
		if (mApp.mPhoneNumer != null) {
			mEditPhoneNumber.setText(mApp.mPhoneNumer);
		} 
		else
		{
			// With no stored number, the SIM number is used and cached in mApp; if it is null as
			// well, the field stays empty.
			mApp.mPhoneNumer=ISSim.getPhoneNumber(this);
			if(mApp.mPhoneNumer!=null)
				mEditPhoneNumber.setText(mApp.mPhoneNumer);
		}
		// The password is filled in only when auto-login was saved and a password is stored, so a
		// stored password alone is not shown.
		if(mApp.mBAutoLogin && mApp.mPassWord != null)
		{
			mAutoLoginCheckBox.setChecked(true);
			mEditPassword.setText(mApp.mPassWord);			
		}
	}
	
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mChanged = true;
	}
	
	private void initializeReceiveMessageService() {
		ContactsApp imApplication = (ContactsApp) getApplicationContext();
		// Resets the shared contacts set and flags before the service starts, so no state carries
		// over from an earlier session.
		imApplication.setContactsSet(new HashSet<>());
		imApplication.setIsInContactsIMActivity(false);
		imApplication.setConnect(true);
		Intent intent = new Intent(this, ReceiveMessageService.class);
		startService(intent);
	}	
	
	private boolean verifyMobileNoAndPassword() {
		// Only an exactly empty string fails the check: a single space " " counts as filled in.
		if (!"".equals(mEditPhoneNumber.getText().toString())
				&& !"".equals(mEditPassword.getText().toString())) {
			return true;
		}else{
			return false;
		}
	}	

       /**
        * run() calls login() directly on the calling thread; it does not start a new thread.
        */
       class LoginTask implements Runnable {
	     @Override
     	public void run() {

		login();
	  }
   }


    /**
     * The handler is created with the activity, so its messages are handled on the main thread's
     * looper.
     */
    private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
         switch (msg.what) {
		   case LOGIN_TIME:
			    // the outcome shows dialogs and toasts and opens screens: main thread
	            new LoginTask().run();
	            break;
		   default:
			    super.handleMessage(msg);
			    break;
		  }
	   }
    };
    private void setNotiType(int iconId, String text){
        final Intent notificationIntent = new Intent(this, ReceiveNewMessageActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and flags 0 are passed, so a repeat call can reuse a matching existing
        // PendingIntent.
        final PendingIntent appIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification notification = new Notification();
        notification.icon = iconId;
        notification.tickerText = text;
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.setLatestEventInfo(this, "", text, appIntent);
        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is fixed, so each call replaces the earlier notification rather than adding
        // another.
        nm.notify(0 , notification);
   }
}
