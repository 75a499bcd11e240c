/*
 * Runs the sign-up screen. onCreate loads SIM data into the shared ContactsApp object, wires the
 * form and question spinner, and builds a toast handler for SMS results. Tapping OK checks the
 * fields in a fixed order, saves the credentials on the app object and registers a one-shot
 * receiver for "login_state_notify". If the SIM reports a phone number, the activity binds a
 * registration service and passes it the form values in onServiceConnected. When the broadcast
 * arrives, the main-thread handler reads the service state to finish, warn or report failure, then
 * unbinds. Without a SIM number it sends a welcome SMS and closes.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.daltadex.contacts.util.ISSim;
import com.daltadex.contacts.util.ISSms;

import java.util.regex.Pattern;

public class ContactsRegisterActivity extends Activity implements View.OnClickListener {

	private Button mBtnOk;
	private Button mBtnCancel;
	private EditText mEditPhoneNumber;
	private EditText mEditPassword;
	private EditText mEditPassWordRepeat;
	private EditText registerAnswerEdit;
	private Spinner questionSpinner;

	private String mPhonenum;
	private String mPassword;
	private String mPasswordRepeat;
	private String mAnswer;

	private ContactsApp mApp;
	private Handler mSmsSentHandler;

	private ProgressDialog mDialog;
	public final static String LOGIN_STATE_NO_PHONE_NO = "login_state_no_phone_no";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.contacts_register);
		// getParameter must fill mApp before displayView reads mImsiNum and mPhoneNumer.
		// initialView must find the views before displayView enables or fills them.
		getParameter();
		initialView();
		displayView();
		 // Only toasts the result code of the welcome SMS sent from onClick. Codes with no case,
		 // such as ISSMS_SEND_TIME_OUT, fall into default and show nothing.
		 mSmsToastHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ISSms.ISSMS_RESULT_OK:
					Toast.makeText(ContactsRegisterActivity.this, "短信发送成功", Toast.LENGTH_LONG).show(); // 短信已发送
					break;
				case ISSms.ISSMS_RESULT_CANCELED:
					Toast.makeText(ContactsRegisterActivity.this, "短信发送被用户取消", Toast.LENGTH_LONG).show(); // 用户取消发送
					break;
				case ISSms.ISSMS_GENERIC_FAILURE:
					Toast.makeText(ContactsRegisterActivity.this, "ISSMS_GENERIC_FAILURE", Toast.LENGTH_LONG).show(); // 一般故障，发送失败
					break;
				case ISSms.ISSMS_NO_SERVICE:
					Toast.makeText(ContactsRegisterActivity.this, "无服务", Toast.LENGTH_LONG).show(); // 发送失败,无服务
					break;
				case ISSms.ISSMS_NULL_PDU:
					Toast.makeText(ContactsRegisterActivity.this, "无内容", Toast.LENGTH_LONG).show(); // 发送失败,无内容
					break;
				case ISSms.ISSMS_RADIO_OFF:
					Toast.makeText(ContactsRegisterActivity.this, "ISSMS_RADIO_OFF", Toast.LENGTH_LONG).show(); // 发送失败,短信无线电被设置关闭
					break;
				default:
					break;
				}

			}
		};
	}

      /**
       * Binds the same service with the same connection as the OK path, but shows no progress
       * dialog and registers no notify receiver.
       */
      private void  autoRegist(){     
    	  bindService(new Intent("com.daltadex.contacts.ui.LoginRegistrationService").setPackage(getPackageName()), serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_ok_btn:
			// Unlike password and answer, the phone number is not trimmed, so a value of only
			// spaces passes the empty check below.
			mPhonenum = mEditPhoneNumber.getText().toString();
			mPassword = mEditPassword.getText().toString().trim();
			mAnswer = registerAnswerEdit.getText().toString().trim();
			// Spinner positions start at 0, so the prefix is one higher. For example, the third
			// question with answer "apple" gives "3$apple". The value is set even when a later
			// check fails.
			mApp.answer = questionSpinner.getSelectedItemPosition()+1+"$"+mAnswer;
			mPasswordRepeat = mEditPassWordRepeat.getText().toString().trim();
			// Only the first failing check shows its numbered dialog and returns, so each tap
			// opens at most one dialog.
			if (mPhonenum == null || mPhonenum.length() < 1) {
				showDialog(1);
				return;
			}
			if (mPassword == null || mPassword.length() < 1) {
				showDialog(2);
				return;
			}
			if (mPasswordRepeat == null || mPasswordRepeat.length() < 1) {
				showDialog(3);
				return;
			}
			if (!mPasswordRepeat.equals(mPassword)) {
				// 两次密码不一样
				showDialog(4);
				return;
			}
			if (mAnswer == null || mAnswer.length() < 1) {
				showDialog(6);
				return;
			}

			// Requires one or more ASCII letters or digits and nothing else. "abc123" passes,
			// while "abc 123" or one with Chinese characters opens dialog 5. Outer spaces never
			// fail because mPassword was trimmed.
			String patternStr = "[a-zA-Z0-9]+";
			Pattern pattern = Pattern.compile(patternStr);
			if (!pattern.matcher(mPassword).matches()) {
				// 登陆密码只能由字母和数字组成
				showDialog(5);
				return;
			}

			// Fires once. It unregisters itself on the first "login_state_notify" and posts
			// REGISTRATION_TIME, so the outcome is handled by mRegistrationStartHandler.
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Message registerMessage = Message.obtain();
					registerMessage.what = REGISTRATION_TIME;
					mRegistrationStartHandler.sendMessage(registerMessage);
					context.unregisterReceiver(this);
				}
			};
			registerReceiver(receiver, new IntentFilter("login_state_notify"));
			// Credentials are saved and auto-login is switched on before the result is known. A
			// successful registration() switches auto-login off again.
			mApp.mPhoneNumer = mPhonenum;
			mApp.mPassWord = mPassword;
			mApp.saveRegisterInfo();
			mApp.setmBAutoLogin(true, this);

			// 找到本机号码时通过注册服务注册，否则发送注册短信后关闭界面
			if (ISSim.getPhoneNumberForRegist(this) == null || "".equals(ISSim.getPhoneNumberForRegist(this))) {
				Toast.makeText(this, "注册信息已发送,请等待激活通知。", Toast.LENGTH_LONG).show();
				ISSms.smsSentSingleSMS(mEditPhoneNumber.getText().toString(), "欢迎使用E友联系人！", this, mSmsToastHandler);
				finish();
			} else {
				// The progress dialog is created once and reused on later taps. Because it is
				// cancelable, the user can close it while the service stays bound.
				if (mDialog == null)
					mDialog = new ProgressDialog(this);
				mDialog.setMessage("正在发送注册信息,请稍候...");
				mDialog.setIndeterminate(true);
				mDialog.setCancelable(true);
				mDialog.show();
			  
				// setPackage limits the action intent to this app's own package. BIND_AUTO_CREATE
				// starts the service if it is not running.
				bindService(new Intent("com.daltadex.contacts.ui.LoginRegistrationService").setPackage(getPackageName()), serviceConnection, Context.BIND_AUTO_CREATE);
			}

			break;
		case R.id.register_cancel_btn:
			ContactsRegisterActivity.this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * The message tag shared by the notify receiver and mRegistrationStartHandler.
	 */
	private final int REGISTRATION_TIME = 1;
	private Handler mSmsToastHandler = null;
    /**
     * A no-argument Handler attaches to the looper of the thread that builds the activity, which
     * is the main thread. This lets registration() touch dialogs and start activities.
     */
    private final Handler mRegistrationStartHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REGISTRATION_TIME:
				// 注册结果在主线程处理：它关闭对话框、提示并打开界面
				new RegistrationTask().run();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
     /**
      * run() calls registration() directly on the calling thread; no new thread is started.
      */
     class RegistrationTask implements Runnable {

		public void run() {
           registration();
		}
	}

	/**
	 * Reads the service state string. "success" sets mCurrentStatus to 11, turns auto-login off,
	 * opens the login screen and finishes. "have_record" shows a duplicate-name toast and keeps
	 * the form open. Any other value, including null, shows a failure toast. Every branch
	 * dismisses the progress dialog.
	 */
	private void registration() {
		if (registrationBindService.getState() != null && registrationBindService.getState().equals("success")) {
			mDialog.dismiss();
			ContactsApp app = (ContactsApp) getApplicationContext();
			app.mCurrentStatus = 11;
			app.setmBAutoLogin(false, this);
			Toast.makeText(this, "注册成功！", Toast.LENGTH_LONG).show();
			Intent intent = new Intent();
			intent.setClass(ContactsRegisterActivity.this, contactsLoginActivity.class);
			startActivity(intent);
			finish();
		} else if (registrationBindService.getState() != null && registrationBindService.getState().equals("have_record")) {
			mDialog.dismiss();
			Toast.makeText(this, "注册同名！", Toast.LENGTH_LONG).show();
		} else {
			mDialog.dismiss();
			Toast.makeText(this, "注册失败！", Toast.LENGTH_LONG).show();
		}
		// Unbinding runs after every outcome, so another OK tap binds again and onServiceConnected
		// sends fresh values.
		if (serviceConnection != null) {
			unbindService(serviceConnection);
		}
	}
    
  
	/**
	 * Set when the service connects and cleared when it disconnects. registration() reads its
	 * state.
	 */
	private ILoginBindService registrationBindService;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast succeeds only when the returned binder is an ILoginBindService object, as
			// with a local binder in the same process.
			registrationBindService = (ILoginBindService) service;
			registrationBindService.setPassword(mPassword);
			registrationBindService.setPhoneNumber(mEditPhoneNumber.getText().toString());
			registrationBindService.setLOrRFlag("registration");
			// Removing '#' turns "my#dog" into "mydog" for the service, while mApp.answer from
			// onClick keeps the '#'. The spinner position is read again here, so a change made
			// after the tap is picked up.
			mAnswer = mAnswer.replaceAll("#", ""); // 过滤掉答案里包含的“#”
			registrationBindService.setReqans(questionSpinner.getSelectedItemPosition()+1+"$"+mAnswer);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			registrationBindService = null;

		}
	};

	private void initialView() {
		mEditPhoneNumber = (EditText) findViewById(R.id.register_mobile_phone_edit);
		mEditPassword = (EditText) findViewById(R.id.register_password_edit);
		// When the SIM gives a number, the field is locked, so the number sent matches the SIM.
		if (ISSim.getPhoneNumberForRegist(this) != null && !"".equals(ISSim.getPhoneNumberForRegist(this))) {
			mEditPhoneNumber.setEnabled(false);
		}
		mEditPassWordRepeat = (EditText) findViewById(R.id.register_password_repeat_edit);
		mBtnOk = (Button) findViewById(R.id.register_ok_btn);
		mBtnOk.setOnClickListener(this);
		mBtnCancel = (Button) findViewById(R.id.register_cancel_btn);
		mBtnCancel.setOnClickListener(this);

		// On success it marks the register status as sent, saves it and closes the screen. Every
		// listed failure closes the progress dialog and asks the user to retry.
		mSmsSentHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ISSms.ISSMS_RESULT_OK:
					mDialog.cancel();
					mApp.mRegisterStatus = "register_status_sms_send";
					mApp.saveRegisterInfo();
					Toast.makeText(ContactsRegisterActivity.this, "注册短信已发送", Toast.LENGTH_SHORT).show();
					ContactsRegisterActivity.this.finish();
					break;
				case ISSms.ISSMS_GENERIC_FAILURE:
				case ISSms.ISSMS_NULL_PDU:
				case ISSms.ISSMS_NO_SERVICE:
				case ISSms.ISSMS_RADIO_OFF:
				case ISSms.ISSMS_SEND_TIME_OUT:
				case ISSms.ISSMS_RESULT_CANCELED:
					mDialog.cancel();
					Toast.makeText(ContactsRegisterActivity.this, "注册短信发送失败，请重试!", Toast.LENGTH_LONG).show();
					break;
				default:
					super.handleMessage(msg);
				}
			}
		};

		// List order fixes the numeric prefix, 1 to 5, stored with the answer. Reordering the list
		// changes which number stands for each question.
		String[] questions = {
				"你毕业于哪所学校",
				"你的生日是多少",
				"你母亲的生日是多少",
				"你女友叫什么名字",
				"你喜欢什么水果"
		};
		ArrayAdapter<String> questionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, questions);
		questionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		questionSpinner = (Spinner) findViewById(R.id.register_question_edit);
		questionSpinner.setAdapter(questionAdapter);
		registerAnswerEdit = (EditText) findViewById(R.id.register_answer_edit);
		
		// 首次进入注册界面弹出服务条款确认框
		SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
		// A missing key returns the "" default, so the terms dialog appears until the negative
		// button stores "0".
		if(!"0".equals(preferences.getString("firstRegist", ""))){
			showDialog(7);
		}
		
	}

	private void getParameter() {
		mApp = (ContactsApp) getApplicationContext();
		// A null IMSI means no SIM. The phone number is read only when a SIM is present; otherwise
		// mPhoneNumer keeps its earlier value.
		mApp.mImsiNum = ISSim.getImsiNumber(this);
		if (mApp.mImsiNum != null) {
			mApp.mPhoneNumer = ISSim.getPhoneNumberForRegist(this);
		}
	}

	private void displayView() {

		// The answer field, the spinner and Cancel stay enabled, but OK is disabled, so the form
		// cannot be sent.
		if (mApp.mImsiNum == null) {
			// no SIM card
			mEditPassword.setEnabled(false);
			mEditPhoneNumber.setEnabled(false);
			mEditPassWordRepeat.setEnabled(false);
			mBtnOk.setEnabled(false);
		} else {
			if (mApp.mPhoneNumer != null) {
				mEditPhoneNumber.setText(mApp.mPhoneNumer);
				mEditPassword.requestFocus();
			}
		}
	}

	/**
	 * Activity caches dialogs by id. Each button calls removeDialog, so the next showDialog builds
	 * a fresh dialog. Id 7 is the terms dialog; ids 1 to 6 are validation messages.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// 弹出用户协议条款
		if(id == 7){
			String titleString = "e友联系人服务条款";
			String msgString =  "欢迎使用示例软件工作室提供的“e友联系人”（以下简称“e友”）手机软件。请用户仔细阅读以下全部内容。如用户注册成功，即表示用户与本公司达成协议，自愿接受本服务条款的所有内容。\n"
								+ "1.“e友”的所有权以及相关软件的知识产权归示例软件工作室所有。\n"
								+ "2.“e友”是一款基于真实身份的通讯录工具，注册前请填写真实的手机号码。\n"
								+ "3.注册账号后，您将收到确认信息。\n"
								+ "4.登录成功后，您即可进行好友间免费即时聊天。\n"
								+ "5.我们将依法保护您的个人隐私，请放心使用。";
			return new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(titleString).setMessage(msgString)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							ContactsRegisterActivity.this.removeDialog(id);
						}
					})
					
					.setNegativeButton("确定并不再提示", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							SharedPreferences preferences = getSharedPreferences("setting", MODE_PRIVATE);
							// commit writes synchronously. The positive button writes nothing, so
							// the terms appear again on the next visit.
							preferences.edit().putString("firstRegist", "0").commit();
							ContactsRegisterActivity.this.removeDialog(id);
						}
					}).create();
		}
		
		// Ids outside 1 to 6 keep these one-space defaults and show an almost empty dialog.
		String titleString = " ";
		String msgString = " ";
		switch (id) {
		case 1:
			titleString = "提示信息";
			msgString = "请输入电话号码";
			break;
		case 2:
			titleString = "提示信息";
			msgString = "请输入密码";
			break;
		case 3:
			titleString = "提示信息";
			msgString = "请重复输入密码";
			break;
		case 4:
			titleString = "提示信息";
			msgString = "密码输入不一致,请重新输入!";
			break;
		case 5:
			titleString = "提示信息";
			msgString = "密码只能包含数字和字母,请重新输入!";
			break;
		case 6:
			titleString = "提示信息";
			msgString = "请输入回答!";
			break;
		}

		return new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(titleString).setMessage(msgString)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ContactsRegisterActivity.this.removeDialog(id);
					}
				}).create();

	}
}
