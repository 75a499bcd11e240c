package com.daltadex.contacts.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.daltadex.contacts.ui.ContactsApp;

import java.util.ArrayList;

public class ISSim {
	
	ArrayList<ContactInfo> simContactList;
	public static final String SIM_URL = "content://icc/adn";
	
	public static String getImsiNumber(Context context){
		// Returns null when there is no TelephonyManager, no subscriber id, or any exception.
		String strImsi = null;
		try{
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm != null){
				strImsi = tm.getSubscriberId();
			}
		}
		catch(Exception e){
		
		}
		return strImsi; 
	}
	
	public static String getPhoneNumber(Context context){
		ContactsApp imApplication = (ContactsApp)context.getApplicationContext();
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String tel = tm.getLine1Number();

		// A non-empty number stored on the app object wins over the number the SIM reports.
		if(imApplication.mPhoneNumer != null && !"".equals(imApplication.mPhoneNumer)){
			tel = imApplication.mPhoneNumer;
		}	
		return tel; 
	}
	
	public static String getPhoneNumberForRegist(Context context){
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String tel = tm.getLine1Number();
		
		// An empty number becomes null, so callers test only for null.
		if(tel == null || "".equals(tel)){
			tel = null;
		}
		return tel; 
	}
	
	public int simContactDesTroyList(){
		this.simContactList.clear();
		return 1;	
	}
	
	/**
	 * Inserts a row with name and number columns and returns 1 once the insert is issued; either
	 * argument null returns 0 with no insert.
	 */
	public static int contactItemSaveToSim(String namStr, String numStr, Context context){
		if(namStr != null && numStr != null){
			ContentValues values = new ContentValues();     
			values.put("name", namStr); 
			values.put("number", numStr); 
			Uri uri = Uri.parse(SIM_URL);
			context.getContentResolver().insert(uri, values);
			return 1;	
		}
		return 0;
	}
	
	public int contactSaveSingleToSim(String nameStr, String numStr){
		return 0;
	}
	
	public int contactDeleteFromSim(int iPosition){
		return 0;
	}
	
	public static Cursor getContactSimCursor(Context context){
		Cursor mCursor;
		
		try {
			  mCursor = context.getContentResolver().query(
				            Uri.parse(SIM_URL), null, 
			                null, null, null);			
		}
		catch(Exception e){
			// Any query exception gives null, so callers must check before using the cursor.
			mCursor = null;
			Log.v("getContactSimCursor", e.toString() );
		}
		return mCursor;
	}
	
	/**
	 * Reads the row at the cursor's current position, so the caller moves it first. Returns 1 once
	 * all three fields are set, and 0 for null arguments or when a read throws, in which case sci
	 * may already hold the name.
	 */
	public static int contactItemReadFromSim(ContactInfo sci, Cursor mCursor){
		int returnCode = 0;
		if(sci != null && mCursor  != null)
		{
            try{
            	int nameField = mCursor.getColumnIndex("name");
            	sci.contactName = mCursor.getString(nameField);
            	sci.pinyinName = ISToPinYin.getFullSpell(sci.contactName);
            	int numberField = mCursor.getColumnIndex("number");
            	sci.mobileNum = mCursor.getString(numberField);
            	returnCode = 1;
            }
            catch(Exception e){
                Log.i("eoe", e.toString());
            }
		}
		return returnCode;
	}
 
}
