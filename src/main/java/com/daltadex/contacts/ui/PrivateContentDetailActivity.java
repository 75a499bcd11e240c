/*
 * Shows one stored record named by the URI in the launching Intent, and opens an SMS compose
 * screen addressed to that record's number when the button is pressed. onCreate must read the URI
 * before initializeLayout queries it, because the query uses mUri.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daltadex.contacts.infoHolder.ContactsHiddenInfoHolder;

public class PrivateContentDetailActivity extends Activity {
	private Uri mUri;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.private_content_detail);
		getIntentParams();
		initializeLayout();
	}

	private void initializeLayout() {
		TextView privateContentDetailText = (TextView) findViewById(R.id.private_content_detail_text);
		Cursor cursor = managedQuery(mUri, ContactsHiddenInfoHolder.PROJECTION , null , null , "");
		// With no matching row, the text keeps its layout default and mobileNo is empty, so the
		// button opens compose with a bare "smsto:" URI.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// Joins columns 2, 4, 3 and 5 with spaces, the same fields the list screen shows for a
			// record.
			privateContentDetailText.setText(cursor.getString(2) + " " + cursor.getString(4) + " " + cursor.getString(3) + " " + cursor.getString(5));
		}
		final String mobileNo = cursor.getCount() > 0 ? cursor.getString(3) : "";
		Button privateContentDetailButton = (Button) findViewById(R.id.private_content_detail_btn);
		privateContentDetailButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Uri smsUri = Uri.parse("smsto:" + mobileNo);
				Intent it=new Intent();
	            it.setAction(Intent.ACTION_SENDTO);
	            // FLAG_ACTIVITY_NEW_TASK starts the compose screen in its own task.
	            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            it.putExtra("cmp", "com.android.mms/.ui.ComposeMessageActivity");
	            it.setData(smsUri);
	            startActivity(it);
			}
		});
	}
	
	private void getIntentParams(){
		mUri = getIntent().getData();
	}
}
