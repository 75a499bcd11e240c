/*
 * Hosts three private-area screens as embedded child activities and swaps between them under one
 * row of tab-like buttons. onCreate reads activitySel, contactsGroupName and the data URI from the
 * intent, wires the buttons and opens the page named by activitySel; a missing or unknown value
 * opens no page. Each display method highlights its button, starts the child through the
 * LocalActivityManager under a fixed id and puts that child's window decor view into the container
 * in place of the previous one. Only the contacts page receives the URI and the group name.
 */
package com.daltadex.contacts.ui;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class ContactsPrivateGroupActivity extends ActivityGroup implements View.OnClickListener{
	
	private Button privateContactsBtn;
	private Button privateContentBtn;
	private Button privateSettingBtn;
	
	/**
	 * Window of the child activity started most recently; mView holds its decor view, which is
	 * what the container displays.
	 */
	private Window mW;
	private View mView;
	private LinearLayout mContainer;
	private Intent mIntent;
	private LocalActivityManager mLm;

	private Uri mUri;
	private String activitySel;
	private String contactsGroupName;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_private_group);

		getIntentParams();//Get the extras to decide show which page
		initializeLayout();
		if("contact_private_contacts".equals(activitySel)){
			displayPrivateContactsView();
		}else if("contact_private_content".equals(activitySel)){
			displayPrivateContentView();
		}else if("contact_private_setting".equals(activitySel)){
			displayPrivateSettingView(); 
		}
	}
	
	private void getIntentParams(){
		Bundle bundle = getIntent().getExtras();
		// Without extras both strings stay null; the data URI is read either way.
		if(bundle!=null){
			activitySel = bundle.getString("activitySel");
			contactsGroupName = bundle.getString("contactsGroupName");
		}
		mUri = getIntent().getData();
	}
	
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.private_contacts_btn:
				displayPrivateContactsView();
				break;
			case R.id.private_content_btn:
				displayPrivateContentView();
				break;
			case R.id.private_setting_btn:
				displayPrivateSettingView();
				break;
		}
	}
	
	private void initializeLayout(){
		privateContactsBtn = (Button)findViewById(R.id.private_contacts_btn);
		privateContactsBtn.setOnClickListener(this);
		privateContentBtn = (Button)findViewById(R.id.private_content_btn);
		privateContentBtn.setOnClickListener(this);
		privateSettingBtn = (Button)findViewById(R.id.private_setting_btn);
		privateSettingBtn.setOnClickListener(this);
		
		// This must run before any display method, because they all use mLm and mContainer.
		mLm = getLocalActivityManager();
		mContainer = (LinearLayout)findViewById(R.id.containerMainBody);
	}

	private void displayPrivateContactsView(){
		changeBtnColor(true, false, false);
		
		mIntent = new Intent(this,PrivateContactsActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mIntent.setData(mUri);
		Bundle bundle = new Bundle();
		bundle.putString("contactsGroupName", contactsGroupName);
		mIntent.putExtras(bundle);
		// The string id is the child's key in the manager, so each page keeps one slot of its own.
		mW = mLm.startActivity("PrivateContactsActivity", mIntent);
		mView = mW.getDecorView();
        // Removing all views first ensures that only one child's view sits in the container.
        mContainer.removeAllViews();
        mContainer.addView(mView);
	}
	
	private void displayPrivateContentView(){
		// mView is still null when this is the first page shown.
		if (mView != null) {
			mView.setFocusable(false);
		}
        // Focus is taken off the old view and the container during the swap and given back once
        // the new view is added.
        mContainer.setFocusable(false);
        
		changeBtnColor(false, true, false);
		
		mIntent = new Intent(this,PrivateContentActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mW = mLm.startActivity("PrivateContentActivity", mIntent);
		mView = mW.getDecorView();
        mContainer.removeAllViews();
        mView.setFocusable(true);
        mContainer.addView(mView);
        mContainer.setFocusable(true);
	}
	
	private void displayPrivateSettingView(){
		changeBtnColor(false, false, true);
		
		mIntent = new Intent(this,PrivateSettingActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mW = mLm.startActivity("PrivateSettingActivity", mIntent);
		mView = mW.getDecorView();
        mContainer.removeAllViews();
        mView.setFocusable(true);
        mContainer.addView(mView);
        mContainer.setFocusable(true);
	}
	
	/**
	 * Every caller passes exactly one true, so exactly one button is shown fully opaque with 18
	 * text and the other two are transparent with 15 text.
	 */
	private void changeBtnColor(Boolean isPrivateContactsBtn, Boolean isPrivateContentBtn, Boolean isPrivateSettingBtn)
	{
		if (isPrivateContactsBtn) {
			privateContactsBtn.getBackground().setAlpha(255);
			privateContactsBtn.setTextSize(18);
		} else {
			privateContactsBtn.getBackground().setAlpha(0);
			privateContactsBtn.setTextSize(15);
		}
		
		if (isPrivateContentBtn) {
			privateContentBtn.getBackground().setAlpha(255);
			privateContentBtn.setTextSize(18);
		} else {
			privateContentBtn.getBackground().setAlpha(0);
			privateContentBtn.setTextSize(15);
		}
		
		if (isPrivateSettingBtn) {
			privateSettingBtn.getBackground().setAlpha(255);
			privateSettingBtn.setTextSize(18);
		} else {
			privateSettingBtn.getBackground().setAlpha(0);
			privateSettingBtn.setTextSize(15);
		}		
		}
}
