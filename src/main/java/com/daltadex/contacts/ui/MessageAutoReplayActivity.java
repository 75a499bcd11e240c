/*
 * Shows and edits the auto-reply settings held on the shared ContactsApp object: whether
 * auto-reply is on, the reply text, and a validity period picked from a five-entry spinner.
 * onCreate wires the views in initialView, then displayView fills the spinner and copies the app's
 * current values into the widgets, including the time left before expiry. Pressing OK either
 * stamps a new expiry of now plus the chosen span and saves it through saveAutoReplySettingInfo,
 * or, when the box is unticked, resets all four values to off, empty and zero and saves those;
 * both paths close the screen. Reply text can also come back from SelectMessageActivity, and the
 * list button opens DisplayReplayListActivity only when autosend records exist.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.daltadex.contacts.infoHolder.ContactsImInfoHolder;

import java.util.ArrayList;
import java.util.List;

public class MessageAutoReplayActivity extends Activity implements View.OnClickListener{
    
    private CheckBox mOpenCheckBox;
    private Button mOkBtn;
    private Button mDisplayListBtn;
    private RelativeLayout mMsgSelectBtn;
    private EditText mMsgEdit;
    private TextView validTimeText;
    private Spinner mStatusTimeSpinner;
    
    /**
     * Spinner labels whose order must match the cases in setInvalidTime: position 0 is one hour, 1
     * two hours, 2 one day, 3 two days, 4 three days.
     */
    public List<String> mStatusTime;
    private ArrayAdapter<String> mStatusTimeAdapter;
    
    public static final String SET_FILE_NAME = "setting_data";
    public static final String SET_AUTOREPLY_OPEN = "set_autoreply_open";
    public static final String SET_INVALIDE_TIME = "set_invalide_time";
    public static final String SET_NOTE_MSG = "set_note_msg";
    public static final String SET_TIME_POS = "set_time_pos";
    
    SharedPreferences mSharedata;
    ContactsApp mApp;
    
    /**
     * Epoch milliseconds of the OK press; setInvalidTime reads it, so it must be set before that
     * call.
     */
    private Long mStartTime;
    private Long mInvalidTime;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The window feature has to be requested before setContentView or the platform rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contacts_status);
        
        // The application object doubles as the settings store: displayView reads its auto-reply
        // fields and onClick writes them back.
        mApp = (ContactsApp) getApplicationContext();
        
        initialView();
        
        displayView();
    }
    
    private void initialView(){
        mOpenCheckBox = (CheckBox)findViewById(R.id.auto_reply_checkbox);
        mOpenCheckBox.setOnClickListener(this);
        
        mStatusTimeSpinner = (Spinner)findViewById(R.id.auto_reply_set_time_spinner);
        
        mOkBtn = (Button)findViewById(R.id.auto_reply_ok_btn);
        mOkBtn.setOnClickListener(this);
        
        mDisplayListBtn = (Button)findViewById(R.id.auto_reply_display_list_btn);
        mDisplayListBtn.setOnClickListener(this);
        
        mMsgSelectBtn = (RelativeLayout)findViewById(R.id.auto_reply_select_area);
        mMsgSelectBtn.setOnClickListener(this);
        
        mMsgEdit = (EditText)findViewById(R.id.auto_reply_set_content_text);
        mMsgEdit.setOnClickListener(this);
        
        validTimeText = (TextView)findViewById(R.id.auto_reply_valid_time_text);
    }
    
    private void displayView(){
        mStatusTime = new ArrayList<String>();
        mStatusTime.add("1小时");
        mStatusTime.add("2小时");
        mStatusTime.add("1天");
        mStatusTime.add("2天");
        mStatusTime.add("3天");
        
        mStatusTimeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mStatusTime);
        mStatusTimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStatusTimeSpinner.setAdapter(mStatusTimeAdapter);
        
        if(mApp.autoReplyOpen) {
          mOpenCheckBox.setChecked(true);          
        }else {
          mOpenCheckBox.setChecked(false);
        }
        
        // Zero marks "no expiry set", the value the off path in onClick saves. Example: an expiry
        // 90 minutes ahead shows "1小时30分钟".
        if (mApp.autoReplyInvalidTime != 0) {
          long currentTime = System.currentTimeMillis();
          long endTime = mApp.autoReplyInvalidTime;
          if (currentTime >= endTime) {
            validTimeText.setText("您设置的有效时间已过期，请重新设置");
          } else {
            long timeLeft = endTime - currentTime;
            String reaminTimeStr = getRemainTimeStr(timeLeft);
            validTimeText.setText("有效时间还剩下:" + reaminTimeStr);  
          }
          
        } else {
          validTimeText.setText("请您设置自动回复短信有效时间");
        }
        
        // Restores the position saved on OK, so the spinner matches the span that produced the
        // stored expiry.
        mStatusTimeSpinner.setSelection(mApp.autoReplayTimePosition, true);
        mMsgEdit.setText(mApp.autoReplyMsg);
    }
    

    @Override
    public void onClick(View v) {
        
        switch(v.getId()) {
        
          // Request code 0; the picked text arrives in onActivityResult.
          case R.id.auto_reply_select_area:{
            Intent intent = new Intent(MessageAutoReplayActivity.this,SelectMessageActivity.class);
            startActivityForResult(intent,0);
            break;
          }
          case R.id.auto_reply_ok_btn:{
            if (mOpenCheckBox.isChecked()) {
              mApp.autoReplyOpen = true;
              // With no reply text nothing is saved and the screen stays open with a prompt.
              if(!"".equals(mMsgEdit.getText().toString()) && mMsgEdit.getText().toString() != null ) {
                // The validity span counts from this press, not from when the screen opened.
                mStartTime = System.currentTimeMillis();
                setInvalidTime();
                mApp.autoReplyInvalidTime = mInvalidTime;   
                mApp.autoReplyMsg = mMsgEdit.getText().toString();
                mApp.autoReplayTimePosition = mStatusTimeSpinner.getSelectedItemPosition();
                mApp.saveAutoReplySettingInfo(this, mApp.autoReplyOpen, mApp.autoReplyMsg, mApp.autoReplyInvalidTime, mApp.autoReplayTimePosition);
                
                // The remainder equals the chosen span exactly. Example: position 2 gives
                // 86,400,000 ms, which getRemainTimeStr renders as "24小时0分钟" because its day band
                // needs strictly more than one day.
                long reaminTime = mInvalidTime - mStartTime;
                validTimeText.setText("有效时间还剩下:" + getRemainTimeStr(reaminTime));
                
                Toast.makeText(this, "保存成功！", Toast.LENGTH_SHORT).show();
                finish();
              } else {
                Toast.makeText(this, "请填写自动回复内容！", Toast.LENGTH_SHORT).show();       
              }
            } else {
              // Unticking clears the text, span and expiry, and the saved zero expiry makes
              // displayView show the "not set" prompt next time.
              mApp.autoReplyOpen = false;
              validTimeText.setText("请您设置自动回复短信有效时间");
              mMsgEdit.setText("");
              mStatusTimeSpinner.setSelection(0);
              mApp.autoReplyInvalidTime = 0;
              mApp.autoReplyMsg = "";
              mApp.autoReplayTimePosition = 0;
              mApp.saveAutoReplySettingInfo(this, mApp.autoReplyOpen, mApp.autoReplyMsg, mApp.autoReplyInvalidTime, mApp.autoReplayTimePosition);
              Toast.makeText(this, "自动回复短信已取消！", Toast.LENGTH_SHORT).show();
              finish();
            }
            break;
          }
          case R.id.auto_reply_display_list_btn: {
            // Selects only records whose message_type is autosend, newest first by time;
            // managedQuery ties the cursor to this activity's lifecycle.
            String sqlStr = "message_type = 'autosend'";
            Cursor mCursor = managedQuery(ContactsImInfoHolder.ContactsImColumns.CONTENT_URI, ContactsImInfoHolder.PROJECTION, sqlStr, null, "time desc");
            // With no matching rows a toast is shown instead of opening the list.
            if(mCursor.getCount() == 0){
              Toast.makeText(this, "没有回复记录！", Toast.LENGTH_SHORT).show();
            } else {
              Intent intent = new Intent();
              intent.setClass(this, DisplayReplayListActivity.class);
              startActivity(intent);
            }
            break;
          }     
        }
    
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        // Only a RESULT_OK result replaces the text, taken from the "messageContent" extra; a
        // cancelled pick leaves the edit untouched.
        if(resultCode == RESULT_OK){
          String messageContent = data.getExtras().getString("messageContent");
          mMsgEdit.setText(messageContent);
        }
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Adds the span for the selected spinner position to mStartTime; any position outside 0 to 4
     * leaves the expiry equal to the start. The leading (long) cast keeps each product in long
     * arithmetic, e.g. position 3 adds 172,800,000 ms.
     */
    public void setInvalidTime() {
      mInvalidTime = mStartTime;
      int pos = mStatusTimeSpinner.getSelectedItemPosition();
      switch(pos) {
      case 0:  mInvalidTime += (long) 1000 * 60 * 60 ; break; 
      case 1:  mInvalidTime += (long) 1000 * 60 * 60 * 2; break; 
      case 2:  mInvalidTime += (long) 1000 * 60 * 60 * 24; break;
      case 3:  mInvalidTime += (long) 1000 * 60 * 60 * 24 * 2; break; 
      case 4:  mInvalidTime += (long) 1000 * 60 * 60 * 24 * 3; break;
      }
    }
    
    /**
     * Picks the largest band the value strictly exceeds (day, hour, minute) and drops seconds;
     * 60,000 ms or less returns an empty string. Example: 90,061,000 ms gives day 1, leaving
     * 3,661,000, hour 1, leaving 61,000, minute 1, so "1天1小时1分钟".
     */
    public String getRemainTimeStr(long remainTime) {
      String reaminTimeStr = "";
        if (remainTime > (long) 1000 * 60 * 60 * 24) {
          int day =  (int)remainTime / (1000 * 60 * 60 * 24);
          
          remainTime -= day * 24 * 60 * 60 * 1000;
          int hour = (int)remainTime / (1000 * 60 * 60);
          
          remainTime -= hour * 60 * 60 * 1000;
          int min = (int)remainTime / (1000 * 60);
          
          reaminTimeStr = String.valueOf(day) + "天" + String.valueOf(hour)+ "小时" + String.valueOf(min) + "分钟";
        } else if (remainTime > (long) 1000 * 60 * 60){
          int hour = (int) remainTime / (1000 * 60 * 60);
          
          remainTime -= hour * 60 * 60 * 1000;
          int min = (int)remainTime / (1000 * 60);
          
          reaminTimeStr =  String.valueOf(hour) + "小时" + String.valueOf(min) + "分钟";
        } else if (remainTime > (long) 1000 * 60) {
          int min = (int)remainTime / (1000 * 60);
          reaminTimeStr = String.valueOf(min) + "分钟";
        }
        
      return reaminTimeStr;
    }
}
