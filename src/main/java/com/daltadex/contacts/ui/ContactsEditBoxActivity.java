/*
 * Shows a one-field text editor whose title, starting text and note come from intent extras, and
 * sends the edited text back to the caller. OK with non-empty text returns RESULT_OK on the launch
 * intent, with the text and list index added. Cancel returns RESULT_CANCELED with no data.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ContactsEditBoxActivity extends Activity implements View.OnClickListener {
    /**
     * Extra keys shared with callers, used for both the request and the result.
     */
    public static String KEY_TITLE = "title_string";
    public static String KEY_EDIT_TEXT = "edit_string";
    public static String KEY_NOTE_TEXT = "note_string";
    public static String KEY_LIST_INDEX = "list_index";
	private String mTitleStr;
	private String mEditTextStr;
	private String mNoteStr;
	private int mIndex;  // Index of the edited list item, returned with the result
	private Button mOkBtn;
	private Button mCancelBtn;
	private TextView mTitleView;
	private EditText mEditTextView;
	private TextView mNoteView;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contacts_edit_box);
        // Views must be looked up before displayView writes the extras into them.
        initialView();
        getParameter();
        displayView();
    }
    
    void initialView() {
    	mTitleView = (TextView)findViewById(R.id.edit_title);
    	mEditTextView = (EditText)findViewById(R.id.edit_box);
    	mNoteView = (TextView)findViewById(R.id.view_note);
    	mOkBtn = (Button)findViewById(R.id.ok_button);
    	mOkBtn.setOnClickListener(this);
    	mCancelBtn = (Button)findViewById(R.id.cancel_button);
    	mCancelBtn.setOnClickListener(this);
    }
    
    void getParameter() {
    	Intent mIntent = getIntent();
    	if (mIntent != null) {
    		mTitleStr = mIntent.getStringExtra(KEY_TITLE);
    		mEditTextStr = mIntent.getStringExtra(KEY_EDIT_TEXT);
    		mNoteStr = mIntent.getStringExtra(KEY_NOTE_TEXT);
    		// A missing index reads as 0.
    		mIndex = mIntent.getIntExtra(KEY_LIST_INDEX, 0);
    	}
    }
    
    void displayView() {
    	mTitleView.setText(mTitleStr);
    	mEditTextView.setText(mEditTextStr);
    	mNoteView.setText(mNoteStr);
    }
    
    public void onClick(View v) {
     	switch (v.getId()) {
    	case R.id.ok_button:
    		mEditTextStr = mEditTextView.getText().toString();
    		// Only an empty field is refused; the toast shows and the screen stays open. Text of
    		// only spaces passes, since it is not trimmed.
    		if (mEditTextStr.length() < 1) {
    			Toast.makeText(this, "请输入文本!", Toast.LENGTH_SHORT).show();
    			break;
    		}
    		
    		Bundle mBundle = new Bundle();
    		mBundle.putString(KEY_EDIT_TEXT, mEditTextStr);
    		mBundle.putInt(KEY_LIST_INDEX, mIndex);
    		// The launch intent is reused as the result, so the caller also gets back the title
    		// and note extras, with the edit text replaced. For example, launched with "abc" and
    		// index 2, entering "abcd" returns edit_string "abcd" and list_index 2.
    		ContactsEditBoxActivity.this.setResult(Activity.RESULT_OK,
    				getIntent().putExtras(mBundle));
    		finish();
    		break;
    	case R.id.cancel_button:
    		this.setResult(Activity.RESULT_CANCELED);
    		finish();
    		break;
    	default:
    		break;
    	}
    }
   
}
