/*
 * Shows the user's own contact card, read from the contacts provider, and lets the user either
 * text its name and one number or open the editing screen. onCreate binds the views and wires both
 * buttons. onResume re-runs the query, so the card is refreshed each time the activity returns to
 * the foreground, for example after the edit screen closes. The query fills the labelled text
 * views and also caches name and phone strings in fields. onClick reads those cached strings when
 * building the SMS text, so sending depends on a load having happened first.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.util.ISTools;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Acts as its own click listener for both buttons, so onClick tells them apart by view id.
 */
public class ContactPersonalCardDetailActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Application object, used only as a fallback source for the first mobile number when the card
	 * has none.
	 */
	private ContactsApp mApp;
	private ImageView contactPersonalCardPhoto;
	private TextView contactPersonalCardDetailName2, contactPersonalCardDetailNameInfo,
			contactPersonalCardDetailMobileInfo,contactPersonalCardDetailMobile2Info,
			contactPersonalCardDetailWorkNoInfo, contactPersonalCardDetailHomeNoInfo,
			contactPersonalCardDetailWorkAddressInfo,contactPersonalCardDetailHomeAddressInfo,
			contactPersonalCardDetailQqInfo,contactPersonalCardDetailMSNInfo, contactPersonalCardDetailEmailInfo, 
			contactPersonalCardDetailBirthdayInfo,contactPersonalCardDetailAnniversaryInfo;
	private Button contactPersonalCardSend, contactPersonalCardEdit;
	/**
	 * Filled by getLocalContactPersonalCardInfo and read later by onClick, so they hold whatever
	 * the most recent load found; before any row is found they stay null.
	 */
	private String userName, userNote, userPhone, userEmail, userWorkPhone, userHomePhone, userPhone2, userWorkAddress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features cannot be requested once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_personal_card_detail);
		// Must precede the first load in onResume, which dereferences mApp when the card has no
		// mobile number.
		getIntentParams();
		initializeLayout();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading here rather than in onCreate means changes saved by the edit screen appear
		// once this screen is shown again.
		getLocalContactPersonalCardInfo();
	}
	
	private void getIntentParams() {
		mApp = (ContactsApp) getApplicationContext();
	}	

	private void initializeLayout() {
		contactPersonalCardPhoto = ((ImageView) this
				.findViewById(R.id.contact_personal_card_detail_photo));
		
		contactPersonalCardDetailName2 = (TextView) this
				.findViewById(R.id.contact_personal_card_detail_name2);
		
		contactPersonalCardDetailNameInfo = (TextView) this
				.findViewById(R.id.contact_personal_card_detail_name);
		contactPersonalCardDetailMobileInfo = (TextView) this
		.findViewById(R.id.contact_personal_card_detail_mobile);
		
		contactPersonalCardDetailMobile2Info = (TextView) this
			.findViewById(R.id.contact_personal_card_detail_mobile2);
		
		contactPersonalCardDetailWorkNoInfo = (TextView) this
		.findViewById(R.id.contact_personal_card_detail_work_no);
		contactPersonalCardDetailHomeNoInfo = (TextView) this
		.findViewById(R.id.contact_personal_card_detail_home_no);
		
		contactPersonalCardDetailWorkAddressInfo = (TextView) this
			.findViewById(R.id.contact_personal_card_detail_work_address);
		contactPersonalCardDetailHomeAddressInfo = (TextView) this
			.findViewById(R.id.contact_personal_card_detail_home_address);
		
		contactPersonalCardDetailEmailInfo = (TextView) this
		.findViewById(R.id.contact_personal_card_detail_email);
		contactPersonalCardDetailQqInfo = (TextView) this
		.findViewById(R.id.contact_personal_card_detail_qq);
		contactPersonalCardDetailMSNInfo = (TextView) this
		.findViewById(R.id.contact_personal_card_detail_msn);
		
		contactPersonalCardDetailBirthdayInfo = (TextView) this
		.findViewById(R.id.contact_personal_card_detail_birthday);
		contactPersonalCardDetailAnniversaryInfo = (TextView) this
		.findViewById(R.id.contact_personal_card_detail_anniversary);
		

		// Both buttons route to this activity's onClick.
		contactPersonalCardSend = (Button) this
				.findViewById(R.id.contact_personal_card_send);
		contactPersonalCardSend
				.setOnClickListener(this);
		contactPersonalCardEdit = (Button) this
				.findViewById(R.id.contact_personal_card_edit);
		contactPersonalCardEdit
				.setOnClickListener(this);
	}
	
	private void getLocalContactPersonalCardInfo()
	{
		// Picks rows flagged isPersonalCard = '1' with an empty sort order; managedQuery ties the
		// cursor's lifecycle to this activity, so it is not closed here.
		Cursor mCursor = this.managedQuery(ContactsInfoHolder.ContactsColumns.CONTENT_URI,
				ContactsInfoHolder.PROJECTION_FULL,
				"isPersonalCard = '1'",
				null, "");
		
		// With no matching row nothing is set: the views keep their layout text and the cached
		// fields keep their earlier values.
		if (mCursor.getCount() > 0) 
		{
			// Only the first matching row is ever used, even if several rows are flagged.
			mCursor.moveToFirst();
			
			try {
				// The photo column holds a URI string that is opened through the content resolver
				// and decoded to a bitmap.
				if (mCursor.getString(ContactsInfoHolder.ContactsColumns.PHOTO_ID_COLUMN_F) != null) 
				{
					Bitmap bm = ISTools.getPicFromBytes(ISTools
							.getBytesFromInputStream(
									getContentResolver().openInputStream(Uri.parse(mCursor.getString(ContactsInfoHolder.ContactsColumns.PHOTO_ID_COLUMN_F))) ,3500000), null);
					// If decoding yields null, the view keeps whatever image and background it
					// already had.
					if(bm != null) {
						contactPersonalCardPhoto.setImageBitmap(bm);
						contactPersonalCardPhoto.setBackgroundResource(0);
					}
				} else {
					// With no photo URI, the bitmap is cleared and a default drawable is shown as
					// the background.
					contactPersonalCardPhoto.setImageBitmap(null);
					contactPersonalCardPhoto.setBackgroundResource(R.drawable.icon_man);
				}
			} catch (FileNotFoundException e) {
				// Photo failures are only logged; the text fields below are still filled because
				// the try block covers the photo alone.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			//姓名
			userName = mCursor.getString(ContactsInfoHolder.ContactsColumns.NAME_COLUMN_F);
			// Every field follows the same pattern: the label alone when the column is null,
			// otherwise the label followed by the value.
			if(userName != null) {
				contactPersonalCardDetailNameInfo
					.setText("姓       名：" +userName);
			} else {
				contactPersonalCardDetailNameInfo
					.setText("姓       名：");
			}
			//手机1
			userPhone = mCursor.getString(ContactsInfoHolder.ContactsColumns.MOBILE_COLUMN_F);
			if(userPhone != null) {
				contactPersonalCardDetailMobileInfo.setText("手     机1：" + userPhone );
			} else if(mApp.mPhoneNumer != null) {
				contactPersonalCardDetailMobileInfo.setText("手     机1：" + mApp.mPhoneNumer );
			} else {
				contactPersonalCardDetailMobileInfo.setText("手     机1：");	
			}
			//手机2
			userPhone2 = mCursor.getString(ContactsInfoHolder.ContactsColumns.MOBILE2_COLUMN_F);
			if(userPhone2 != null) {
				contactPersonalCardDetailMobile2Info.setText("手     机2：" + userPhone2 );
			} else {
				contactPersonalCardDetailMobile2Info.setText("手     机2：");	
			}
			//个性签名
			userNote = mCursor.getString(ContactsInfoHolder.ContactsColumns.NOTE_COLUMN_F);
			if(userNote != null) {
				contactPersonalCardDetailName2.setText("个人说明："+userNote );	
			} else {
				contactPersonalCardDetailName2.setText("个人说明：");	
			}
			
			//工作电话
			userWorkPhone = mCursor.getString(ContactsInfoHolder.ContactsColumns.NUM_WORK_COLUMN_F);
			if(userWorkPhone != null) {
				contactPersonalCardDetailWorkNoInfo
					.setText("工作电话："+userWorkPhone );	

			} else {
				contactPersonalCardDetailWorkNoInfo
					.setText("工作电话：");	
			}
			//邮箱
			userEmail = mCursor.getString(ContactsInfoHolder.ContactsColumns.EMAIL_COLUMN_F);
			if(userEmail != null) {
				contactPersonalCardDetailEmailInfo
					.setText("邮       箱：" +userEmail);
			} else {
				contactPersonalCardDetailEmailInfo
					.setText("邮       箱：");
			}
			//家庭电话
			userHomePhone = mCursor.getString(ContactsInfoHolder.ContactsColumns.NUM_HOME_COLUMN_F);
			if(userHomePhone != null) {
				contactPersonalCardDetailHomeNoInfo
					.setText("家庭电话："+userHomePhone );	
			} else {
				contactPersonalCardDetailHomeNoInfo
					.setText("家庭电话：");	
			}
				//工作地址
				if(mCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_WORK_PROVINCE_COLUMN_F)==null && 
						mCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_WORK_CITY_COLUMN_F)==null &&
						mCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_WORK_DISTRICT_COLUMN_F)==null && 
						mCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_WORK_STREET_COLUMN_F)==null &&
						mCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_WORK_COMMUNITY_COLUMN_F)==null && 
						mCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_WORK_NUM_COLUMN_F)==null) {
					// Reached only when all six work address parts are null; a single non-null
					// part sends control to the concatenation instead.
					contactPersonalCardDetailWorkAddressInfo
					.setText("工作地址：");
				} else {
					// Parts are joined with no separator, in the order province, city, district,
					// street, community, number. For example, province "A", city null and street
					// "B" give "AB", since part turns null into an empty string instead of the
					// text "null".
					userWorkAddress = part(mCursor.getString(
							ContactsInfoHolder.ContactsColumns.ADDR_WORK_PROVINCE_COLUMN_F)) + 
							part(mCursor.getString(
									ContactsInfoHolder.ContactsColumns.ADDR_WORK_CITY_COLUMN_F)) + 
							part(mCursor.getString(
									ContactsInfoHolder.ContactsColumns.ADDR_WORK_DISTRICT_COLUMN_F)) + 
							part(mCursor.getString(
									ContactsInfoHolder.ContactsColumns.ADDR_WORK_STREET_COLUMN_F)) + 
							part(mCursor.getString(
									ContactsInfoHolder.ContactsColumns.ADDR_WORK_COMMUNITY_COLUMN_F)) + 
							part(mCursor.getString(
									ContactsInfoHolder.ContactsColumns.ADDR_WORK_NUM_COLUMN_F));
					contactPersonalCardDetailWorkAddressInfo
					.setText("工作地址："+userWorkAddress);
				}
				
				//家庭地址
				if(mCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_HOME_PROVINCE_COLUMN_F)==null && 
						mCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_HOME_CITY_COLUMN_F)==null &&
						mCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_HOME_DISTRICT_COLUMN_F)==null && 
						mCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_HOME_STREET_COLUMN_F)==null &&
						mCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_HOME_COMMUNITY_COLUMN_F)==null && 
						mCursor.getString(ContactsInfoHolder.ContactsColumns.ADDR_HOME_NUM_COLUMN_F)==null) {
					contactPersonalCardDetailHomeAddressInfo
					.setText("家庭地址：");
				} else {
					// Same rule as the work address, but the joined text goes straight into the
					// view and is not cached in a field.
					contactPersonalCardDetailHomeAddressInfo
					.setText("家庭地址："+
							part(mCursor.getString(
									ContactsInfoHolder.ContactsColumns.ADDR_HOME_PROVINCE_COLUMN_F)) + 
							part(mCursor.getString(
									ContactsInfoHolder.ContactsColumns.ADDR_HOME_CITY_COLUMN_F)) + 
							part(mCursor.getString(
									ContactsInfoHolder.ContactsColumns.ADDR_HOME_DISTRICT_COLUMN_F)) + 
							part(mCursor.getString(
									ContactsInfoHolder.ContactsColumns.ADDR_HOME_STREET_COLUMN_F)) + 
							part(mCursor.getString(
									ContactsInfoHolder.ContactsColumns.ADDR_HOME_COMMUNITY_COLUMN_F)) + 
							part(mCursor.getString(
									ContactsInfoHolder.ContactsColumns.ADDR_HOME_NUM_COLUMN_F)));
				}
				//QQ
				if(mCursor.getString(ContactsInfoHolder.ContactsColumns.IM_QQ_COLUMN_F)!= null)
				{
					// QQ, MSN, birthday and anniversary are read directly from the cursor each
					// time and are not cached for onClick.
					contactPersonalCardDetailQqInfo
					.setText("         QQ："+mCursor.getString(
							ContactsInfoHolder.ContactsColumns.IM_QQ_COLUMN_F));
				} else {
					contactPersonalCardDetailQqInfo
					.setText("         QQ：");
				}
				//MSN
				if(mCursor.getString(ContactsInfoHolder.ContactsColumns.IM_MSN_COLUMN_F)!= null)
				{
					contactPersonalCardDetailMSNInfo
					.setText("       MSN："+mCursor.getString(
							ContactsInfoHolder.ContactsColumns.IM_MSN_COLUMN_F));
				} else {
					contactPersonalCardDetailMSNInfo
					.setText("       MSN：");
				}
				//生日
				if(mCursor.getString(ContactsInfoHolder.ContactsColumns.BIRTHDAY_COLUMN_F)!= null)
				{
					contactPersonalCardDetailBirthdayInfo
					.setText("生       日："+mCursor.getString(
							ContactsInfoHolder.ContactsColumns.BIRTHDAY_COLUMN_F));
				} else {
					contactPersonalCardDetailBirthdayInfo
					.setText("生       日：");
				}
				//纪念日
				if(mCursor.getString(ContactsInfoHolder.ContactsColumns.IMPORANT_DAY_COLUMN_F)!= null)
				{
					contactPersonalCardDetailAnniversaryInfo
					.setText("纪  念  日：" + mCursor.getString(
							ContactsInfoHolder.ContactsColumns.IMPORANT_DAY_COLUMN_F));
				} else {
					contactPersonalCardDetailAnniversaryInfo
					.setText("纪  念  日：");
				}	
				
			}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contact_personal_card_send:
			StringBuffer sendInfo = new StringBuffer();
			String messageContent = "";
			 // A name that is null or empty stops the send and shows a toast; the name check comes
			 // before the number check.
			 if(userName !=null && !"".equals(userName)) {
					// At least one of mobile, work or home phone must be non-empty; otherwise a
					// different toast is shown.
					if((userPhone != null && !"".equals(userPhone)) || (userWorkPhone != null 
							&& !"".equals(userWorkPhone)) || (userHomePhone != null && !"".equals(userHomePhone))) {
						messageContent = messageContent +"姓名:"+userName+" ";
						// Only one number goes into the message, chosen by priority: mobile, then
						// work, then home. For example, an empty mobile with work "123" and name
						// "X" gives "姓名:X 工作电话:123".
						if(userPhone != null && !"".equals(userPhone)) {
							messageContent = messageContent + "电话:"+userPhone;
						} else if( userWorkPhone != null 
								&& !"".equals(userWorkPhone)) {
							messageContent = messageContent + "工作电话:"+userWorkPhone;	
						} else if(userHomePhone != null && !"".equals(userHomePhone)) {
							messageContent = messageContent + "家庭电话:"+userHomePhone;
						}
						sendInfo.append(messageContent);
						// An ACTION_SENDTO intent with an "smsto:" URI and no recipient opens an
						// SMS composer with the body prefilled from the sms_body extra.
						Uri smsUri = Uri.parse("smsto:");
						
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SENDTO);
						// Starts the composer in a new task rather than on top of this activity's
						// task.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("cmp", "com.android.mms/.ui.ComposeMessageActivity");
						intent.putExtra("sms_body", sendInfo.toString());
						intent.setData(smsUri);
						startActivity(intent);
					} else {
						Toast.makeText(this, "您必须设置至少一个号码!",Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, "您必须编辑您的姓名!",Toast.LENGTH_SHORT).show();
			 }
			break;
		case R.id.contact_personal_card_edit:
			// Opens the edit screen explicitly; when it closes, onResume reloads the card.
			Intent intent = new Intent();
			intent.setClass(this, ContactPersonalCardActivity.class);
			this.startActivity(intent);
			break;
		default:
			break;
		}
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		boolean result = true;
	    // Back finishes the activity and returns true, marking the key as handled; all other keys
	    // go to the default handling and return its result.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	this.finish();
	    }else{
	    	result = super.onKeyDown(keyCode, event);
	    }
		return result;         
	}

	/** A missing address part adds nothing, not the word null. */
	private static String part(String s) {
		return s == null ? "" : s;
	}
}
