/*
 * Shows a short new-message toast and finishes at once, so it never displays a screen of its own.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class ReceiveNewMessageActivity extends Activity{
	 @Override   
	 protected void onCreate(Bundle savedInstanceState) {     
		 super.onCreate(savedInstanceState);     
		 
		 Toast.makeText(ReceiveNewMessageActivity.this, "新消息通知！", Toast.LENGTH_SHORT).show(); 
		 finish();
	}
}
