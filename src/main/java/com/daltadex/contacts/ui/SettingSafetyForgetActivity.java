/*
 * Recovers a forgotten password. The user picks a security question and enters the answer and a
 * mobile number. A worker thread sends the number and "question$answer" to the server and stores
 * the reply in backwords. A handler made on each click then sends that reply by SMS to the entered
 * number through ISSms, unless the reply is empty or "Fail". mSmsHandler turns the SMS send status
 * codes into toasts.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.daltadex.contacts.server.ContactsServer;
import com.daltadex.contacts.util.ISSms;

import java.net.SocketTimeoutException;

import org.json.JSONObject;

public class SettingSafetyForgetActivity extends Activity implements OnClickListener{
	private Spinner questionSpinner;
	private EditText registerAnswerEdit;
	private Button settingSafetyForgetFind;
	private EditText setFindMobileEdit;
	/**
	 * Written by the worker thread and read by the handler; it is "" at start and after a timeout.
	 */
	private String backwords="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_safety);
		// Order matters: the selected position plus one is sent as the question number, so
		// reordering changes which question the server checks.
		String[] questions = { "你毕业于哪所学校", "你的生日是多少", "你母亲的生日是多少","你女友叫什么名字","你喜欢什么水果" };
		ArrayAdapter<String> questionAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, questions);
		questionAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		questionSpinner = (Spinner) this
				.findViewById(R.id.set_find_question_edit);
		questionSpinner.setAdapter(questionAdapter);
		registerAnswerEdit = (EditText) findViewById(R.id.set_find_answer_edit);
		setFindMobileEdit = (EditText) findViewById(R.id.set_find_mobile_edit);

		settingSafetyForgetFind = (Button) findViewById(R.id.setting_safety_forget_find);
		settingSafetyForgetFind.setOnClickListener(this);

	}
	/**
	 * Gets ISSms status codes in msg.what; codes not listed here are ignored.
	 */
	private Handler mSmsHandler = new Handler() {//反馈短信操作成功信息
        @Override  
        public void handleMessage(Message msg) {  
           // SMS send result codes reported by ISSms
           switch(msg.what) {  
           case ISSms.ISSMS_RESULT_OK:{
        	   Toast.makeText(SettingSafetyForgetActivity.this, "短信发送成功", Toast.LENGTH_LONG).show(); 
        	   break;
           }
           case ISSms.ISSMS_RESULT_CANCELED:{
        	   Toast.makeText(SettingSafetyForgetActivity.this, "短信发送被用户取消", Toast.LENGTH_LONG).show(); 
        	   break;
           }
           case ISSms.ISSMS_GENERIC_FAILURE:{
        	   Toast.makeText(SettingSafetyForgetActivity.this, "ISSMS_GENERIC_FAILURE", Toast.LENGTH_LONG).show(); 
        	   break;
           }
           case ISSms.ISSMS_NO_SERVICE:{
        	   Toast.makeText(SettingSafetyForgetActivity.this, "无服务", Toast.LENGTH_LONG).show(); 
        	   break;
           }
           case ISSms.ISSMS_NULL_PDU:{
        	   Toast.makeText(SettingSafetyForgetActivity.this, "无内容", Toast.LENGTH_LONG).show(); 
        	   break;
           }
           case ISSms.ISSMS_RADIO_OFF:{
        	   Toast.makeText(SettingSafetyForgetActivity.this, "ISSMS_RADIO_OFF", Toast.LENGTH_LONG).show(); 
        	   break;
           }
           }
        }  
    }; 
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.setting_safety_forget_find:
			// The mobile number is checked before the answer; there is no trimming, so a field of
			// only spaces passes.
			if("".equals(setFindMobileEdit.getText().toString())||setFindMobileEdit.getText().toString()==null){
				Toast.makeText(SettingSafetyForgetActivity.this, "请填写号码！", Toast.LENGTH_SHORT).show();
			}else if("".equals(registerAnswerEdit.getText().toString())||registerAnswerEdit.getText().toString()==null){
				Toast.makeText(SettingSafetyForgetActivity.this, "请填写回答！", Toast.LENGTH_SHORT).show();
			}else{
				final ProgressDialog mDialog = new ProgressDialog(this);
				mDialog.setMessage("正在找回密码...");
				mDialog.setIndeterminate(true);
				mDialog.setCancelable(true);
				mDialog.show();
				
				// Made on the main thread for each click and captures this click's progress
				// dialog, so each request closes its own dialog.
				final Handler mHandler = new Handler() {
				        @Override
				        public void handleMessage(Message msg) {
				            switch(msg.what){
				            case 1:
				            	// A "Fail" reply and the empty string from a timeout both count as
				            	// failure.
				            	if ("Fail".equals(backwords) || "".equals(backwords)){
				            		Toast.makeText(SettingSafetyForgetActivity.this, "账号、问题有误，找回密码失败",Toast.LENGTH_LONG).show();
				            	}else{
				            		// The recipient is read from the field again here, when the
				            		// reply arrives, not when the request was sent.
				            		ISSms.smsSentSingleSMS(setFindMobileEdit.getText().toString(), "您的E友密码是："+backwords,
									SettingSafetyForgetActivity.this, mSmsHandler);
									// Shown right after the send is queued, before mSmsHandler
									// reports the real outcome.
									Toast.makeText(SettingSafetyForgetActivity.this, "短信已经发送，请注意查收",Toast.LENGTH_LONG).show();
				            	}
				            	// Dismissed on both branches, whether or not an SMS was sent.
				            	mDialog.dismiss();
				            	break;
				            default:
				                super.handleMessage(msg);
				            }
				        }
				    };
				 Thread thread=new Thread(new Runnable(){
						public void run(){
							// '#' is removed from the answer; for example, question 2 with answer
							// "a#b" sends reqans=2$ plus the encoded "ab".
							String answer=registerAnswerEdit.getText().toString().replaceAll("#", "");
							String mobile = setFindMobileEdit.getText().toString();
							// Spinner positions start at 0, so the first question is sent as 1.
							int question=questionSpinner.getSelectedItemPosition()+1;
							String url="http://ct.contacts-server.example:8089/cts/checkreqans.action?mobile="+ContactsServer.encode(mobile)+"&reqans="+question+"$"+ContactsServer.encode(answer);
							try {
								backwords = ContactsServer.sendAndReceive(url, new JSONObject(),"daltadex_back",SettingSafetyForgetActivity.this);
							} catch (SocketTimeoutException e) {
								e.printStackTrace();
								backwords = "";
							}
							
							
							// Logs only whether the reply was "Fail", not its contents.
							Log.i("--------------backwords-------------------------", "Fail".equals(backwords) ? "Fail" : "received");
							//线程通讯，消息的发送过程
							Message message = new Message();
							// The value 1 matches the only case the handler acts on; other values
							// go to the default Handler.
							message.what = 1; //消息的标识
							//利用消息处理器Handler
							mHandler.sendMessage(message);
						}
					});
					thread.start();
			}
			break;
		}
	}
}
