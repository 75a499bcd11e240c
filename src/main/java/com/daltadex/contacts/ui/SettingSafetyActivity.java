/*
 * Lets the user change their account password and opens the recovery screen when they have
 * forgotten it. onClick checks the three fields, then a worker thread sends the stored mobile
 * number with the encoded old and new passwords to the server. It posts a result code to mHander
 * on the main thread. The handler closes the progress dialog and shows the success dialog, a
 * mismatch toast or the failure dialog. onCreateDialog builds the numbered alert dialogs that both
 * the checks and the handler ask for through showDialog. After a successful change the new
 * password is saved through ContactsApp.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.daltadex.contacts.server.ContactsServer;

import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class SettingSafetyActivity extends Activity implements OnClickListener{
	
	private EditText settingSafetyNewPasswordEdit;
	
	private EditText settingSafetyConfirmPasswordEdit;
	
	private EditText settingSafetyOriginPasswordEdit;
	
	/**
	 * Made anew for each submit; the handler acts on a result only while this dialog is still
	 * showing.
	 */
	private ProgressDialog mDialog = null;
	
	private ContactsApp mApp;
	
	/**
	 * Copy of the application's stored password, taken at layout setup and refreshed by the worker
	 * thread after a successful change.
	 */
	private String password;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting_safety);
        
        initializeLayout();
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there even though the worker thread posts
	 * to it. arg1 codes: 1 success, 2 user/password mismatch, anything else failure. If the user
	 * cancelled the progress dialog, isShowing is false and the result is dropped silently.
	 */
	Handler mHander = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
				
				// For example, the reply "Success" becomes arg1 1, which shows both the success
				// dialog and a toast.
				if (1 == msg.arg1) {
					showDialog(1);
					Toast.makeText(SettingSafetyActivity.this, "密码修改成功！", Toast.LENGTH_LONG).show();
				} else if (2 == msg.arg1 ) {
					Toast.makeText(SettingSafetyActivity.this, "用户名和密码不匹配！", Toast.LENGTH_LONG).show();
				}
				else {
					// Code 0 covers a wrong-password reply, any other reply and the empty result
					// left by a timeout, so all of them show dialog 3.
					showDialog(3);
				}
			}
		}
	};
	
	private void initializeLayout(){
		Button settingSafetyBtn = (Button)findViewById(R.id.setting_safety_password_btn);
		settingSafetyBtn.setOnClickListener(this);
		TextView settingSafetyPasswordForget = (TextView)findViewById(R.id.setting_safety_password_forget);
		settingSafetyPasswordForget.setText(Html.fromHtml("<u>忘记密码怎么办？<u>"));
		settingSafetyPasswordForget.setOnClickListener(this);
		
		settingSafetyNewPasswordEdit = (EditText)findViewById(R.id.setting_safety_new_password_edit);
		settingSafetyConfirmPasswordEdit = (EditText)findViewById(R.id.setting_safety_confirm_password_edit);
		settingSafetyOriginPasswordEdit = (EditText)findViewById(R.id.setting_safety_origin_password_edit);
		
		// The cast needs the application class to be ContactsApp, which also holds the phone
		// number used in the request.
		mApp = (ContactsApp)getApplicationContext();
		password = mApp.mPassWord;
	}

	@Override
	public void onClick(View v) {
		String originPwd = "",
			   newPwd = "",
			   confirmNewPwd = "";
		
		switch(v.getId()) {
		case R.id.setting_safety_password_btn:
			// Trimmed values are used only for the checks; the thread later reads the raw field
			// text again.
			originPwd = settingSafetyOriginPasswordEdit.getText().toString().trim();
			newPwd = settingSafetyNewPasswordEdit.getText().toString().trim();
			confirmNewPwd = settingSafetyConfirmPasswordEdit.getText().toString().trim();
			
			// The checks run in order: empty original gives dialog 4, then mismatch gives 2, then
			// empty new gives 5. So new "" with confirm "abc" gives 2, while both empty passes the
			// mismatch test and gives 5.
			if (null == originPwd || "".equals(originPwd)) {
				showDialog(4);
			} else if (!newPwd.equals(confirmNewPwd)) {
				showDialog(2);
			} else if (null == newPwd || "".equals(newPwd)) {
				showDialog(5);
			} else {
				mDialog = new ProgressDialog(this);
				mDialog.setMessage("正在上传更新密码,请稍候...");
				mDialog.setIndeterminate(true);
				// Back dismisses the dialog, and the handler then ignores the request's outcome.
				mDialog.setCancelable(true);
				mDialog.show();
				
				Thread thread = new Thread() {
					public void run() {
						String result = "";
						// The network call runs off the main thread; the plain-text reply is
						// compared with fixed strings below.
						try {
							result = ContactsServer.sendAndReceive("http://ct.contacts-server.example:8089/cts/updatepassword.action?mobile="+ 
									 mApp.mPhoneNumer +
									 "&oldpassword=" +
									 ContactsServer.encode(settingSafetyOriginPasswordEdit.getText().toString()) +
									 "&newpassword=" +
									 ContactsServer.encode(settingSafetyNewPasswordEdit.getText().toString()),
								 	 new JSONObject(), "daltadex_back", SettingSafetyActivity.this);
						} catch (SocketTimeoutException e) {
							// On timeout result stays "", which falls through to code 0.
							e.printStackTrace();
						}
						
						Message msg = mHander.obtainMessage();
						if ("Failed_userpass".equals(result)) {
							msg.arg1 = 2;
						} else {
							if ("Success".equals(result)) {
								msg.arg1 = 1;
								// Persists the raw new-password text through ContactsApp from this
								// worker thread, then mirrors it into password.
								mApp.setmPassWord(settingSafetyNewPasswordEdit.getText().toString(), SettingSafetyActivity.this);
								password = mApp.mPassWord;
							} else {
								msg.arg1 = 0;
							}
						}
						
						
						mHander.sendMessage(msg);
					}
				};
				thread.start();
			}
			
			break;
		// Opens the recovery screen and finishes this one, so Back does not come back here.
		case R.id.setting_safety_password_forget:
			 /**
	           * 跳转，获取保存密码问题信息页面
	           */
	          Intent intent = new Intent();
	          intent.setClass(this, SettingSafetyForgetActivity.class);
	          startActivity(intent);
	          this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * showDialog calls this once per id and keeps the dialog until removeDialog. Ids: 1 success, 2
	 * passwords differ, 3 original wrong, 4 original empty, 5 new empty.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id){
			case 1:
				dialog = new AlertDialog.Builder(SettingSafetyActivity.this)
							.setTitle("密码设置")
							.setMessage("密码修改成功！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int whichButton) {
									// Removing the cached dialog on OK or cancel makes the next
									// showDialog(1) build a fresh one.
									removeDialog(1);
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener(){
								public void onCancel(DialogInterface dialog) {
									removeDialog(1);
								}
							})
							.create();
			 break;
			 
			case 2:
				dialog = new AlertDialog.Builder(SettingSafetyActivity.this)
							.setTitle("密码设置")
							.setMessage("两次输入的密码不一致，请重试！")
							.setPositiveButton("确定", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int whichButton) {
									removeDialog(2);
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener(){
								public void onCancel(DialogInterface dialog) {
									removeDialog(2);
								}
							})
							.create();
			 break;
			 
			case 3:
				
				dialog = new AlertDialog.Builder(SettingSafetyActivity.this)
								.setTitle("密码设置")
								.setMessage("原始密码不正确，请重试！")
								.setPositiveButton("确定", new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int whichButton) {
										removeDialog(3);
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener(){
									public void onCancel(DialogInterface dialog) {
										removeDialog(3);
									}
								})
								.create();
			break;
			
			case 4:
				dialog = new AlertDialog.Builder(SettingSafetyActivity.this)
										.setTitle("密码设置")
										.setMessage("原始密码不能为空，请重试！")
										.setPositiveButton("确定", new DialogInterface.OnClickListener(){
											public void onClick(DialogInterface dialog, int whichButton) {
												removeDialog(3);
											}
										})
										.setOnCancelListener(new DialogInterface.OnCancelListener(){
											public void onCancel(DialogInterface dialog) {
												removeDialog(3);
											}
										})
										.create();
			 break;
			case 5:
				dialog = new AlertDialog.Builder(SettingSafetyActivity.this)
											.setTitle("密码设置")
											.setMessage("新密码不能为空，请重试！")
											.setPositiveButton("确定", new DialogInterface.OnClickListener(){
												public void onClick(DialogInterface dialog, int whichButton) {
													removeDialog(3);
												}
											})
											.setOnCancelListener(new DialogInterface.OnCancelListener(){
												public void onCancel(DialogInterface dialog) {
													removeDialog(3);
												}
											})
											.create();
			break;
		}
		
		// Stays null for an id not listed.
		return dialog;
	}
}
