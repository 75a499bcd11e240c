/*
 * Holds process-wide state for the contacts app as one Application object: registration details,
 * auto-reply settings, in-memory contact and group lists, session and connection flags, and
 * progress of a data-initialization job. readApplicationSaveFileData loads the "register_file" and
 * "setting_data" preference files into public fields once per process. After that, each
 * Context-taking setter updates its field and commits that single key to "register_file" at once,
 * so memory and file stay in step. checkIsRegistered combines the loaded registration fields with
 * the IMSI read from the current SIM. The progress counters and the initial-data status are
 * guarded by this object's monitor so that a worker thread and the UI can share them.
 */
package com.daltadex.contacts.ui;

import a_vcard.android.util.Log;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.daltadex.contacts.util.ContactInfo;
import com.daltadex.contacts.util.GroupInfo;
import com.daltadex.contacts.util.ISSim;
import com.daltadex.contacts.util.ISTools;
import com.daltadex.contacts.util.LastNameInfo;
import com.daltadex.contacts.util.SmsFilterInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ContactsApp extends Application {

	/**
	 * Created lazily by getContactsSet, so callers never receive null unless setContactsSet stored
	 * null.
	 */
	private Set<String> contactsSet;

	public static final String KEY_PHONE_NUMBER = "phone_number";

	public static final String FILE_NAME_REGISTER = "register_file";
	public static final String KEY_OBJECT = "RegisterInfo";

	/**
	 * Its int value mirrors mInitialDataStatus: getRegisterSaveData reads it and
	 * setmInitialDataStatus writes it.
	 */
	public static final String KEY_INITIALIZE_ORIGINAL_COMPLETED_STATUS = "INITIALIZE_ORIGINALDATA_COMPLETED_STATUS";

	public static final String KEY_REGISTER_IMSI = "register_imsi_number";
	public static final String KEY_REGISTER_NUMBER = "register_number";
	public static final String KEY_REGISTER_PASSWORD = "register_password";
	public static final String KEY_REGISTER_PASSWORD_REMEMBER = "register_password_remember";
	public static final String KEY_REGISTER_STATUS = "register_status";
	public static final String KEY_SETTING_AUTOLOGIN = "setting_auto_login";

	/**
	 * Values stored under KEY_REGISTER_STATUS; checkIsRegistered accepts only
	 * VALUE_REGISTER_STATUS_REGISTED.
	 */
	public static final String VALUE_REGISTER_STATUS_UNREGISTED = "register_status_unregiste";
	public static final String VALUE_REGISTER_STATUS_SMS_SEND = "register_status_sms_send";
	public static final String VALUE_REGISTER_STATUS_REGISTED = "register_status_registed";

	public static final String VALUE_REGISTER_SMS_CONTENT = "\u793a\u4f8b\u8054\u7cfb\u4eba\u8f6f\u4ef6\u6ce8\u518c\u4fe1\u606f";
	
	public int receiveMessageTime = 5000;
	
	public String answer;
	
	public String curUserId;

	public boolean isLogin;
	
	private String sessionId;
	private String jSessionId;
	
	private boolean isConnect;
	
	public boolean isConnect() {
		return isConnect;
	}

	public void setConnect(boolean isConnect) {
		this.isConnect = isConnect;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getjSessionId() {
		return jSessionId;
	}

	public void setjSessionId(String jsessionId) {
		this.jSessionId = jsessionId;
	}

	public ArrayList<ContactInfo> mContactList;
	public ArrayList<ContactInfo> mSimContactList;
	public ArrayList<ContactInfo> mStrangerList;
	public ArrayList<LastNameInfo> mLastNameList;
	public ArrayList<GroupInfo> mGroupList;

	public int screenWidth;
	public int screenHeight;

	public String mImsiNum;
	public String mPhoneNumer;
	public String mPassWord;
	public String mRTImsiNum = null;
	public String mRegisterStatus;
	public boolean mPassWordRemember = false;
	public boolean mBAutoLogin = false;
	public boolean autoReplyOpen = false;
	public String autoReplyMsg;
	public long autoReplyInvalidTime;
	public int autoReplayTimePosition;
	public int mCurrentStatus = 0;
	public boolean isBackupOrResume = false;

	public Object myPhoneCallListener;
	private SmsFilterInfo mSmsFilterInfo;

	/**
	 * Written together by setInitialDataProgressInfo. Each getter takes the lock on its own, so
	 * reading all three in a row can mix values from two different updates.
	 */
	private int mState;
	private int mIndex;
	private int mCount;
	
	private int mInitialDataStatus = 0;
	
	private int mInitialSimDataStatus = 0;
	
	public ContactsApp()
	{
		mInitialFileData = false;
	}
	
	/**
	 * One-time guard for readApplicationSaveFileData. Once it is true, the preference files are
	 * never read again in this process.
	 */
	private boolean mInitialFileData = false;

	/**
	 * Returns 1 after loading and 0 on every later call. The flag is set even if either loader
	 * returns 0, so a failed read is not retried.
	 */
	public int readApplicationSaveFileData(Context nContext)
	{
	
		if(mInitialFileData)
		{
			return 0;
		}
		
		getRegisterSaveData(nContext);
		getAutoReplySaveData(nContext);
		
		mInitialFileData = true;
		
		return 1;
	}
	
	/**
	 * Absent keys leave the fields at null, false or 0. The password is decrypted only when a
	 * value is stored; otherwise mPassWord keeps whatever it held before.
	 */
	private int getRegisterSaveData(Context nContext)
	{
		SharedPreferences mSharedata = nContext.getSharedPreferences(FILE_NAME_REGISTER, Context.MODE_PRIVATE );
		if(mSharedata == null)
			return 0;
		
		mImsiNum = mSharedata.getString(KEY_REGISTER_IMSI, null);
		mPhoneNumer = mSharedata.getString(KEY_REGISTER_NUMBER, null);
		String temStr = mSharedata.getString(KEY_REGISTER_PASSWORD, null);
		
		if(temStr != null)
		{
			mPassWord = ISTools.stringToDeEncrypt(temStr);
		}
		
		mPassWordRemember = mSharedata.getBoolean(KEY_REGISTER_PASSWORD_REMEMBER, false);
		mRegisterStatus = mSharedata.getString(KEY_REGISTER_STATUS, null);
		mBAutoLogin = mSharedata.getBoolean(KEY_SETTING_AUTOLOGIN, false);
		
		mInitialDataStatus = mSharedata.getInt(KEY_INITIALIZE_ORIGINAL_COMPLETED_STATUS, 0);
		
		return 1;
	}
	
	/**
	 * These key names must match those written by saveAutoReplySettingInfo, or the saved settings
	 * come back as the defaults.
	 */
	private int getAutoReplySaveData(Context nContext)
	{
		SharedPreferences mSharedata = nContext.getSharedPreferences("setting_data", Context.MODE_PRIVATE );
		if(mSharedata == null)
			return 0;
		
		autoReplyOpen = mSharedata.getBoolean("set_autoreply_open", false);
		autoReplyMsg = mSharedata.getString("set_note_msg", null);
		autoReplyInvalidTime = mSharedata.getLong("set_invalide_time", 0);
		
		autoReplayTimePosition = mSharedata.getInt("set_time_pos", 0);
		
		return 1;
	}

	/**
	 * clear() removes every key in "setting_data" before the four puts, so any other key kept in
	 * that file is lost. nInvalidTime is unboxed for putLong, so passing null throws
	 * NullPointerException. Only the file is written; the autoReply fields of this object keep
	 * their old values.
	 */
	public int saveAutoReplySettingInfo(Context nContext,boolean nOpen,String nNote,Long nInvalidTime, int nPosition)
	{
		SharedPreferences mSharedata = nContext.getSharedPreferences("setting_data", Context.MODE_PRIVATE );
		SharedPreferences.Editor spEd = mSharedata.edit();
		
		spEd.clear();
		spEd.putBoolean("set_autoreply_open", nOpen);
		spEd.putLong("set_invalide_time", nInvalidTime);
		spEd.putString("set_note_msg", nNote);
		spEd.putInt("set_time_pos", nPosition);
		spEd.commit();
		
		return 1;
	}
	
	/**
	 * Writes only the IMSI, number, encrypted password and status keys, without clear(). The
	 * remember-password, auto-login and initial-data keys already in the file are kept.
	 */
	public int saveRegisterInfo()
	{
		SharedPreferences mSharedata = getSharedPreferences(FILE_NAME_REGISTER, Context.MODE_PRIVATE );
		SharedPreferences.Editor spEd = mSharedata.edit();
		
		spEd.putString(KEY_REGISTER_IMSI, mImsiNum);
		spEd.putString(KEY_REGISTER_NUMBER, mPhoneNumer);
		spEd.putString(KEY_REGISTER_PASSWORD, ISTools.stringToEncrypt(mPassWord));
		spEd.putString(KEY_REGISTER_STATUS, mRegisterStatus);
		spEd.commit();
		
		return 1;
	}
	
	public int getmInitialSimDataStatus() {
		return mInitialSimDataStatus;
	}

	public void setmInitialSimDataStatus(int mInitialSimDataStatus) {
		this.mInitialSimDataStatus = mInitialSimDataStatus;
	}

	public int getmInitialContactsIndexStatus() {
		return mInitialContactsIndexStatus;
	}

	public void setmInitialContactsIndexStatus(int mInitialContactsIndexStatus) {
		this.mInitialContactsIndexStatus = mInitialContactsIndexStatus;
	}

	private int mInitialContactsIndexStatus = 0;
	
	/**
	 * Synchronized with setmInitialDataStatus, so a reader on another thread sees the latest
	 * stored value.
	 */
	public synchronized int getmInitialDataStatus() {
		return mInitialDataStatus;
	}

	public Set<String> getContactsSet() {
		if (contactsSet == null)
			contactsSet = new HashSet<String>();
		return contactsSet;
	}
	
	public void setContactsSet(Set<String> contactsSet) {
		this.contactsSet = contactsSet;
	}

	/**
	 * Updates the field, commits it under KEY_INITIALIZE_ORIGINAL_COMPLETED_STATUS and logs the
	 * new value. The value therefore survives a restart and is restored by getRegisterSaveData.
	 */
	public synchronized void setmInitialDataStatus(int mInitialDataStatus,Context nContext) {
		this.mInitialDataStatus = mInitialDataStatus;
		SharedPreferences mSharedata = nContext.getSharedPreferences(FILE_NAME_REGISTER, Context.MODE_PRIVATE);
		SharedPreferences.Editor spEd = mSharedata.edit();
		spEd.putInt(KEY_INITIALIZE_ORIGINAL_COMPLETED_STATUS, mInitialDataStatus);
		spEd.commit();
		
		Log.v("InitialDataService", String.valueOf(mInitialDataStatus));
	}

	public String getmRegisterStatus() {
		return mRegisterStatus;
	}

	/**
	 * Like the setters below, this writes the field first and then commits the single matching key
	 * to "register_file".
	 */
	public void setmRegisterStatus(String mRegisterStatus,Context nContext) {
		this.mRegisterStatus = mRegisterStatus;
		SharedPreferences mSharedata = nContext.getSharedPreferences(FILE_NAME_REGISTER, Context.MODE_PRIVATE );
		SharedPreferences.Editor spEd = mSharedata.edit();
		spEd.putString(KEY_REGISTER_STATUS, mRegisterStatus);
		spEd.commit();
	}

	public void setmPassWordRemember(boolean mPassWordRemember,Context nContext) {
		this.mPassWordRemember = mPassWordRemember;
		SharedPreferences mSharedata = nContext.getSharedPreferences(FILE_NAME_REGISTER, Context.MODE_PRIVATE );
		SharedPreferences.Editor spEd = mSharedata.edit();
		spEd.putBoolean(KEY_REGISTER_PASSWORD_REMEMBER, mPassWordRemember);
		spEd.commit();
	}

	public void setmBAutoLogin(boolean mBAutoLogin,Context nContext) {
		this.mBAutoLogin = mBAutoLogin;
		SharedPreferences mSharedata = nContext.getSharedPreferences(FILE_NAME_REGISTER, Context.MODE_PRIVATE );
		SharedPreferences.Editor spEd = mSharedata.edit();
		spEd.putBoolean(KEY_SETTING_AUTOLOGIN, mBAutoLogin);
		spEd.commit();
	}

	/**
	 * The password is stored encrypted with ISTools.stringToEncrypt and decrypted again on load.
	 * The field itself holds the plain value.
	 */
	public void setmPassWord(String mPassWord,Context nContext) {
		this.mPassWord = mPassWord;
		SharedPreferences mSharedata = nContext.getSharedPreferences(FILE_NAME_REGISTER, Context.MODE_PRIVATE );
		SharedPreferences.Editor spEd = mSharedata.edit();
		spEd.putString(KEY_REGISTER_PASSWORD, ISTools.stringToEncrypt(mPassWord));
		spEd.commit();
	}

	public void setmPhoneNumer(String mPhoneNumer,Context nContext) {
		this.mPhoneNumer = mPhoneNumer;
		SharedPreferences mSharedata = nContext.getSharedPreferences(FILE_NAME_REGISTER, Context.MODE_PRIVATE );
		SharedPreferences.Editor spEd = mSharedata.edit();
		spEd.putString(KEY_REGISTER_NUMBER, mPhoneNumer);
		spEd.commit();
	}

	/**
	 * Returns false when the SIM gives no IMSI, when no status is loaded, when the stored IMSI
	 * differs from the current one, or when the status is anything but REGISTED. For example,
	 * status REGISTED with stored IMSI "A" and current IMSI "B" gives false, so changing the SIM
	 * makes the app unregistered.
	 */
	public boolean checkIsRegistered(Context nContext)
	{
		String currentImsi = ISSim.getImsiNumber(nContext);
		if(currentImsi == null)
			return false;
		
		if(mRegisterStatus == null)
			return false;
		
		if(!currentImsi.equals(mImsiNum))
			return false;
		
		if(mRegisterStatus == null)
			return false;
		
		if(mRegisterStatus.equals(VALUE_REGISTER_STATUS_REGISTED) == false)
			return false;
		
		return true;
	}
	
	/**
	 * Always returns 1. The three values are replaced in one locked step.
	 */
	public synchronized int setInitialDataProgressInfo(int state, int index, int count)
	{
		mState = state;
		mIndex = index;
		mCount = count;
		
		return 1;
	}
	
	public synchronized int getInitialDataProgressState()
	{
		return mState;
	}
	
	public synchronized int getInitialDataProgressCount()
	{
		return mCount;
	}
	
	public synchronized int getInitialDataProgressIndex()
	{
		return mIndex;
	}

	public Boolean getIsInContactsIMActivity() {
		return isInContactsIMActivity;
	}

	public void setIsInContactsIMActivity(Boolean isInContactsIMActivity) {
		this.isInContactsIMActivity = isInContactsIMActivity;
	}
	
	/**
	 * Boxed Boolean that stays null until the setter runs, so a caller that unboxes the getter's
	 * result before then gets a NullPointerException.
	 */
	private Boolean isInContactsIMActivity;
}
