/*
 * Hosts two child screens inside one container and switches between them with two tab-like
 * buttons: contact details and message history. On creation it reads the contact id from the
 * launching intent and loads that contact into the static mContactInfo, which the message screen
 * reads for its queries. It then shows the details screen first. Each switch restarts the chosen
 * child through the local activity manager, swaps that child's decor view into the container, and
 * restyles the buttons so the active one is opaque and larger.
 */
package com.daltadex.contacts.ui;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.daltadex.contacts.infoHolder.ContactsInfoHolder;

public class ContactDetails extends ActivityGroup implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	
	private Intent mIntent;
	
	private Button btnDetails;
	private Button btnMsg;
	private LinearLayout mContainer = null;
	private LocalActivityManager mLm;
	private Window mW;
	
	private int mContactId;
	public static ContactsInfoHolder mContactInfo = null;
	private Cursor mCursor;
	private View mView;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_detail);
		
		initialParameter();
		initialView();
		
		displayContactDetails();
	}

	private void initialParameter(){
		Intent data = getIntent();
        
		if(data == null) {
			return;

		} else {
			// A missing extra yields id 0. The holder is built before the query, so mContactInfo
			// carries the id even when no row matches; only the first matching row is copied into
			// it.
			mContactId = data.getIntExtra("contactId", 0);
			//if the data is not null,get the full information of a
			//special contact according to mContactId
			mContactInfo = new ContactsInfoHolder();
			mContactInfo.contactId = mContactId + "";
			mCursor = managedQuery(ContactsInfoHolder.ContactsColumns.CONTENT_URI,
					ContactsInfoHolder.PROJECTION_FULL,
					"_id='" + String.valueOf(mContactId) + "'", null, null );
			
			if(mCursor.moveToFirst()) {
				ContactsInfoHolder.getFullContactsInfo(mCursor,mContactInfo);
			}
		}
	}
	
	private void initialView(){
		btnDetails = (Button) findViewById(R.id.detailsBtn);
		btnDetails.setOnClickListener(this);
		btnMsg = (Button) findViewById(R.id.detailsMsgsBtn);
		btnMsg.setOnClickListener(this);
		
		mLm = getLocalActivityManager();
		mContainer = (LinearLayout) findViewById(R.id.containerDetailsBody);
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detailsBtn:
			displayContactDetails();
			break;
		case R.id.detailsMsgsBtn:
			// Focus is taken from the previous child view before it is removed, so only the newly
			// added view holds focus.
			changeBtnColor(false, true);
			if (mView != null) {
				mView.setFocusable(false);
				mContainer.setFocusable(false);
			}
			mIntent = new Intent(ContactDetails.this, ContactDetailsMsg.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// With the clear-top flag, a child already running under this id is restarted, so the
			// message list is read from the database again each time this button is pressed.
			mW = mLm.startActivity("contactdetailsmsg", mIntent);
			mView = mW.getDecorView();
			mContainer.removeAllViews();
			mView.setFocusable(true);
			mView.requestFocus();
			mContainer.addView(mView);
			mContainer.setFocusable(true);
			break;
		default:
			break;
		}

	}

	//change btn's alpha and text size
	private void changeBtnColor(Boolean isfirstBtn,Boolean isSecondBtn){
		// True gives an opaque background and text size 20, false a transparent one and size 15;
		// the callers always pass opposite values, so exactly one button looks active.
		if(isfirstBtn){
			btnDetails.getBackground().setAlpha(255);
			btnDetails.setTextSize(20);
		}
		else{
			btnDetails.getBackground().setAlpha(0);
			btnDetails.setTextSize(15);
		}
		
		if(isSecondBtn){
			btnMsg.getBackground().setAlpha(255);
			btnMsg.setTextSize(20);
		}
		else{
			btnMsg.getBackground().setAlpha(0);
			btnMsg.setTextSize(15);
		}
	}
	
	private void displayContactDetails() {
		changeBtnColor(true, false);
		// mView is null only on the first display from onCreate, before any child has been added.
		if (mView != null) {
			mView.setFocusable(false);
			mContainer.setFocusable(false);
		}
		mIntent = new Intent(ContactDetails.this, ContactDetailsDetails.class);		
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The details child receives the data URI this group was launched with, while the message
		// child receives none and relies on mContactInfo instead.
		mIntent.setData(getIntent().getData());
		mW = mLm.startActivity("contactdetailsdetails", mIntent);
		mView = mW.getDecorView();
		mContainer.removeAllViews();
		mView.setFocusable(true);
		mContainer.addView(mView);
		mContainer.setFocusable(true);
	}
	
}
