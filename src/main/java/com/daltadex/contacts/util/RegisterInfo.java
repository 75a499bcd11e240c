/*
 * Reads and writes registration data (IMSI, phone number, password and status) in the private
 * preferences file register_file. The constructor loads these four values once into public fields.
 * saveRegisterInfo writes the fields back and updateRegisterStatus writes only the status.
 * checkIsRegistered reads the file directly and needs no instance. An instance never reloads, so
 * its fields do not show status changes made after it was built.
 */
package com.daltadex.contacts.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

 /* 
  * RegisterInfo文件存取用与备份用户注册信息。
  * 
  * */
 public class RegisterInfo implements Serializable{ 
 
	public static final String VALUE_REGISTER_SMS_CONTENT =  "321";
	
	public static final String KEY_OBJECT = "RegisterInfo";
	public static final String FILE_NAME_REGISTER = "register_file";
	public static final String KEY_REGISTER_STATUS = "register_status";
	public static final String VALUE_REGISTER_STATUS_REGISTED = "register_status_registed";
	public static final String VALUE_REGISTER_STATUS_SMS_SEND = "register_status_sms_send";
	public static final String VALUE_REGISTER_STATUS_UNREGISTED = "register_status_unregiste";	
	public static final String KEY_REGISTER_IMSI = "register_imsi_number";
	public static final String KEY_REGISTER_NUMBER = "register_number";
	public static final String KEY_REGISTER_PASSWORD = "register_password";   
	
    public int mCurrentStatus;
   	public String mImsiNum;
    public String mPhoneNumer;
    public String mPassWord;
    public String mRegisterStatus;
    private SharedPreferences mSharedata;
    private Context mContext;
     
     public RegisterInfo(Context context){
     	mContext=context;
     	
     	// Keys that are absent load as null. The password goes through stringToDeEncrypt, the
     	// counterpart of the stringToEncrypt call used when saving.
     	mSharedata=mContext.getSharedPreferences(FILE_NAME_REGISTER, mContext.MODE_PRIVATE);
     	if(mSharedata!=null){
     		mPhoneNumer=mSharedata.getString(KEY_REGISTER_NUMBER,null);
     		mImsiNum=mSharedata.getString(KEY_REGISTER_IMSI,null);
     		mPassWord=ISTools.stringToDeEncrypt(mSharedata.getString(KEY_REGISTER_PASSWORD,null));
     		mRegisterStatus=mSharedata.getString(KEY_REGISTER_STATUS,null);
     	}
     }
     
     /**
      * commit writes synchronously. Its result is not checked, and 1 is returned in every case.
      */
     public int updateRegisterStatus(String newStatus){
    	 
    	 SharedPreferences sharedata=mContext.getSharedPreferences(FILE_NAME_REGISTER, mContext.MODE_PRIVATE);
         SharedPreferences.Editor spEd = sharedata.edit();
         spEd.putString(KEY_REGISTER_STATUS, newStatus);
         spEd.commit();
    	 
         return 1;
     }
     
     
     /**
      * The status is always written as the SMS-sent value, whatever mRegisterStatus holds, so
      * reaching the registered value takes a later updateRegisterStatus call.
      */
     public int saveRegisterInfo(){
		SharedPreferences sharedata = mContext.getSharedPreferences(
				FILE_NAME_REGISTER, mContext.MODE_PRIVATE);
		SharedPreferences.Editor spEd = sharedata.edit();
		spEd.putString(KEY_REGISTER_IMSI, mImsiNum);
		spEd.putString(KEY_REGISTER_NUMBER, mPhoneNumer);
		spEd.putString(KEY_REGISTER_PASSWORD, ISTools.stringToEncrypt(mPassWord));
		spEd.putString(KEY_REGISTER_STATUS, VALUE_REGISTER_STATUS_SMS_SEND);
		spEd.commit();

		return 1;
     }  
     
     /**
      * True only when the current IMSI is known, equals the stored one, and the stored status is
      * exactly the registered value. For example, the IMSI of a different SIM gives false.
      */
     public static boolean checkIsRegistered(Context context ){
 		String currentImsi=ISSim.getImsiNumber(context);
 		if (null == currentImsi) {
			return false;
		}
 		SharedPreferences mSharedata=null;
 		mSharedata=context.getSharedPreferences(FILE_NAME_REGISTER, context.MODE_PRIVATE);
 		if(mSharedata==null){
 			return false;
 		}
 		 
 		String mTempString=mSharedata.getString(KEY_REGISTER_IMSI, null);
 		if(mTempString==null ){
 			return false; 
 		}
 		if(!mTempString.equals(currentImsi)){
 			return false;
 		}
 		
 		 
 		mTempString=mSharedata.getString(KEY_REGISTER_STATUS, null);
 		if (null == mTempString) {
			return false;
		}
 		return mTempString.equals(VALUE_REGISTER_STATUS_REGISTED);
     }
     
 }
