/*
 * Hosts two settings pages as child activities inside one screen, with two tabs across the top. On
 * create, and whenever a tab label is tapped, the matching child activity is started through the
 * group's LocalActivityManager under a fixed id. Its decor view then replaces whatever is in the
 * containerMainBody layout, and changeBtnColor highlights the chosen tab while dimming the other
 * one. The safety page is shown first.
 */
package com.daltadex.contacts.ui;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingActivity extends ActivityGroup  implements View.OnClickListener, AdapterView.OnItemClickListener{
	
	private Button settingSafetyBtn;
	private Button settingSoftwareBtn;
	private TextView settingSafetyText;
	private TextView settingSoftwareText;
	private LinearLayout mContainer;
	private Intent mIntent;
	private View mView;
	private Window mW;
	private LocalActivityManager mLm;
     
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		
		// initializeLayout must run before displaySettingSafetyBtn, which uses the buttons, mLm
		// and mContainer that it assigns.
		getIntentParams();
        initializeLayout();
        displaySettingSafetyBtn();
	}
	
	private void getIntentParams() {
		
	}

	private void initializeLayout() {
		settingSafetyBtn = (Button)findViewById(R.id.setting_safety_btn);
		settingSoftwareBtn = (Button)findViewById(R.id.setting_software_btn);
		settingSafetyText = (TextView) findViewById(R.id.setting_safety_text);
		// Click listeners sit on the text labels, not on the buttons, so onClick only switches on
		// the two text ids.
		settingSafetyText.setOnClickListener(this);
		settingSoftwareText = (TextView) findViewById(R.id.setting_software_text);
		settingSoftwareText.setOnClickListener(this);
		mLm = getLocalActivityManager();
		mContainer = (LinearLayout) findViewById(R.id.containerMainBody);

	}
	
	// Embeds the child activity's window into the container
	private void displaySettingSafetyBtn(){
		changeBtnColor(true, false);
		mIntent = new Intent(SettingActivity.this, SettingSafetyActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mW = mLm.startActivity("SettingSafetyActivity", mIntent);
		mView = mW.getDecorView();
		// Clearing the container first keeps exactly one child page on screen.
		mContainer.removeAllViews();
		mContainer.addView(mView);
	}
	
	private void displaySettingSoftwareBtn(){
		changeBtnColor(false, true);
		mIntent = new Intent(SettingActivity.this, SettingSoftwareActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Each child is started under its own id string, so the manager tracks the two pages
		// separately.
		mW = mLm.startActivity("SettingSoftwareActivity", mIntent);
		mView = mW.getDecorView();
		mContainer.removeAllViews();
		mContainer.addView(mView);
	}
	
	public void onClick(View v) {
		
		switch(v.getId()){
			case R.id.setting_safety_text:
				displaySettingSafetyBtn();
				break;
			case R.id.setting_software_text:
				displaySettingSoftwareBtn();
				break;
			default:
				break;
		}
		
	}
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		
	}
	
	/**
	 * Each flag styles one tab: true gives it full alpha, its tab drawable and 20-unit text, while
	 * false makes its background transparent and sets text to 16. For example,
	 * displaySettingSoftwareBtn passes (false, true), which dims safety and highlights software.
	 */
	private void changeBtnColor(Boolean isSettingSafetyBtn, Boolean isSettingSoftwareBtn){
		if(isSettingSafetyBtn){
			settingSafetyBtn.getBackground().setAlpha(255);
			settingSafetyBtn.setBackgroundResource(R.drawable.yeqian_big);
			settingSafetyText.setTextSize(20);
		}
		else{
			settingSafetyBtn.getBackground().setAlpha(0);
			settingSafetyText.setTextSize(16);
		}
		
		if(isSettingSoftwareBtn){
			settingSoftwareBtn.getBackground().setAlpha(255);
			settingSoftwareBtn.setBackgroundResource(R.drawable.yeqian_big1);
			settingSoftwareText.setTextSize(20);
		}
		else{
			settingSoftwareBtn.getBackground().setAlpha(0);
			settingSoftwareText.setTextSize(16);
		}
	}
}
