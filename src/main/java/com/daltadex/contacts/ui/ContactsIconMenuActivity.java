/*
 * Shows a four-icon action menu for one contact and turns a single tap into a call, a text, a chat
 * or a mail screen. onCreate reads the number, the contact id and an optional mail address from
 * the launching intent, then wires the buttons; without a mail address the mail button is hidden
 * and gets no listener. Each tap first recolours the icons so only the tapped one is green, then
 * starts the matching screen and finishes, so the menu closes after any single choice.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import java.util.Set;

public class ContactsIconMenuActivity extends Activity implements View.OnClickListener {
	private ImageButton mCallBtn;
	private ImageButton mMsgBtn;
	private ImageButton mImBtn;
	private ImageButton mMailBtn;
	/**
	 * Comes from the main_number extra and is used for both the tel: and smsto: URIs, so it is
	 * null when that extra was absent.
	 */
	private String mNumStr;
	/**
	 * Set only when the mail_url extra exists, which is also the only case in which the mail
	 * button gets a click listener.
	 */
	private String mMailStr;
	/**
	 * Comes from the contact_id extra; it is passed to the chat screen and added to the
	 * application's contacts set.
	 */
	private String contactsId;
	public void onClick(View v) {
		// Recolours the icons for the same id before dispatching on it.
		setVieFocusChange(v);
		switch(v.getId()){
			case R.id.contactsCall:
				// ACTION_CALL places the call directly; for example, a number of 12345 gives the
				// URI tel:12345.
				Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+mNumStr));
				startActivity(intent);
				finish();
				break;
			case R.id.contactsMsg:
				Intent intent2 = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"+mNumStr));
				startActivity(intent2);
				finish();
				break;
			case R.id.contactsIM:
				Intent intent3 = new Intent();
				ContactsApp imApplication = (ContactsApp)getApplicationContext();
				// Not logged in yet: open the login screen
				if(imApplication.mCurrentStatus == 0){
					intent3.setClass(this,contactsLoginActivity.class);
					startActivity(intent3);
				}else{
					// The id is registered in the application-wide set before the chat screen
					// opens; adding an id that is already present leaves the set unchanged.
					Set<String> contactsSet = imApplication.getContactsSet();
					contactsSet.add(contactsId);
					intent3.putExtra("id", contactsId);
					intent3.setClass(this, ContactsIMActivity.class);
					startActivity(intent3);
				}
				finish();
				break;
			case R.id.contactsMail:
				Intent intent4 = new Intent(Intent.ACTION_SEND);
				intent4.setType("plain/text");
				intent4.putExtra(Intent.EXTRA_EMAIL, new String[] { mMailStr });
				// The chooser lets the user pick which mail app receives the prefilled recipient.
				startActivity(Intent.createChooser(intent4, "请选择邮箱"));
				finish();
				break;
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_icon_menu);
		mNumStr = getIntent().getStringExtra("main_number");
		contactsId = getIntent().getStringExtra("contact_id");
		// The presence of mail_url, not its value, chooses which of the two view setups runs.
		if(getIntent().hasExtra("mail_url")){
			mMailStr = getIntent().getStringExtra("mail_url");
		    InitialView();
		}else{
			InitialViewWithNoMail();
		}
	}
	
	private void InitialView(){
		mCallBtn = (ImageButton)findViewById(R.id.contactsCall);
		mCallBtn.setOnClickListener(this);
		mMsgBtn = (ImageButton)findViewById(R.id.contactsMsg);
		mMsgBtn.setOnClickListener(this);
		mImBtn = (ImageButton)findViewById(R.id.contactsIM);
		mImBtn.setOnClickListener(this);
		mMailBtn = (ImageButton)findViewById(R.id.contactsMail);
		mMailBtn.setOnClickListener(this);
	}
	
	private void InitialViewWithNoMail(){
		mCallBtn = (ImageButton)findViewById(R.id.contactsCall);
		mCallBtn.setOnClickListener(this);
		mMsgBtn = (ImageButton)findViewById(R.id.contactsMsg);
		mMsgBtn.setOnClickListener(this);
		mImBtn = (ImageButton)findViewById(R.id.contactsIM);
		mImBtn.setOnClickListener(this);
		mMailBtn = (ImageButton)findViewById(R.id.contactsMail);
		// INVISIBLE keeps the button's space in the layout, and with no listener attached it
		// cannot trigger the mail branch.
		mMailBtn.setVisibility(View.INVISIBLE);
	}

	/**
	 * Each case sets all four backgrounds, so a green highlight left from an earlier tap is always
	 * cleared; mMailBtn is assigned in both setups, so it is never null here.
	 */
	private void setVieFocusChange(View v) {
		switch(v.getId()){
			case R.id.contactsCall:
				mCallBtn.setBackgroundResource(R.drawable.icon_call_green);
				mMsgBtn.setBackgroundResource(R.drawable.icon_message);
				mImBtn.setBackgroundResource(R.drawable.icon_im);
				mMailBtn.setBackgroundResource(R.drawable.icon_mail);
				break;
			case R.id.contactsMsg:
				mCallBtn.setBackgroundResource(R.drawable.icon_call);
				mMsgBtn.setBackgroundResource(R.drawable.icon_message_green);
				mImBtn.setBackgroundResource(R.drawable.icon_im);
				mMailBtn.setBackgroundResource(R.drawable.icon_mail);
				break;
			case R.id.contactsIM:
				mCallBtn.setBackgroundResource(R.drawable.icon_call);
				mMsgBtn.setBackgroundResource(R.drawable.icon_message);
				mImBtn.setBackgroundResource(R.drawable.icon_im_green);
				mMailBtn.setBackgroundResource(R.drawable.icon_mail);
				break;
			case R.id.contactsMail:
				mCallBtn.setBackgroundResource(R.drawable.icon_call);
				mMsgBtn.setBackgroundResource(R.drawable.icon_message);
				mImBtn.setBackgroundResource(R.drawable.icon_im);
				mMailBtn.setBackgroundResource(R.drawable.icon_mail_green);
				break;
		}
	}

}
