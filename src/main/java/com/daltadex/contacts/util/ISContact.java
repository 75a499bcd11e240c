/*
 * Keeps the in-memory contact list sorted by pinyin spelling and builds filtered display lists
 * from it. addContacts computes each contact's pinyinName and inserts it in order.
 * getContactDisplayList matches typed filter characters against those spellings and returns either
 * the full list or mTempList, filled with the matches.
 */
package com.daltadex.contacts.util;

import android.util.Log;

import java.util.ArrayList;

public class ISContact {
	
	public ArrayList<ContactInfo> mContactList;
	public ArrayList<ContactInfo> mTempList;
	
	
	public ISContact(){
		mContactList = new ArrayList<ContactInfo>();
		mTempList = new ArrayList<ContactInfo>();
	}
	
	public ArrayList<ContactInfo> getContactList(){
			return mContactList;
	}
	
	public int DestroyContactsList(){
		return 1;
	}
	
	public ContactInfo getContactInfo(String numStr){
		return null;
	}
	
	public  int saveVcardToContactInfo(VcardInfo vInfo){
		return  0;
	}
	
	public  VcardInfo getContactInfoToVcard(String strName){
		return  null;
	}
	
	public int getContactsNum(){
		return mContactList.size();
	}
	
	public int addContacts(ContactInfo inObject){
		inObject.pinyinName = ISToPinYin.getFullSpell(inObject.contactName);
		// Inserts before the first entry whose spelling compares equal or greater, so a contact
		// with an equal spelling goes before it. Spellings li and wang plus liu: li is smaller,
		// wang is not, so liu lands at index 1.
		int iCycle = 0, iCount = mContactList.size();
		if(iCount != 0 ){
			for(;iCycle < iCount; iCycle ++){
				ContactInfo temInfo = mContactList.get(iCycle);
				if( temInfo.pinyinName.compareTo(inObject.pinyinName) >= 0 ){
						break;
				}	
			}
			mContactList.add(iCycle, inObject);
			Log.v("Contacts num", String.valueOf(iCount));
		}else{
			mContactList.add(inObject);
		}
		return 1;
	}

    
    public ArrayList<ContactInfo> getContactDisplayList(String filterStr){
    	int iSize = mTempList.size();
	    if(iSize > 0 ){
	    	// Replaced rather than cleared because after an empty filter mTempList is the same
	    	// object as mContactList, and clearing it would empty the contacts.
	    	mTempList = null;
	    	mTempList = new ArrayList<ContactInfo>();
	    }
	    
	    if(filterStr.length() == 0){
	    	// An empty filter returns the main list itself, not a copy of it.
	    	mTempList = mContactList;
	    	return mTempList;
	    }

        iSize = mContactList.size();
        Log.v("getContactDisplayList", String.valueOf(iSize));
	    
        for(int iCycle = 0; iCycle < iSize; iCycle++){
		    ContactInfo temConInfo = mContactList.get(iCycle);
		    int iCharCount = filterStr.length();
		    String suSting = temConInfo.pinyinName;

		    int jCycle;
		    // Each filter character must appear in the spelling after the previous one matched,
		    // not necessarily adjacent: zs matches zhang san, since z is found at 0 and s later,
		    // but sz does not.
		    for(jCycle = 0; jCycle < iCharCount; jCycle++){
		    	
		    	if(suSting.length() <=0){
		    		break;
		    	}
		    	
		    	char tempChar = filterStr.charAt(jCycle);
				int iCharIndex = suSting.indexOf(tempChar);
			    if(iCharIndex < 0)
					break;
				else{
					suSting = suSting.substring(iCharIndex+1);
				}
		    }
		    
		    if(jCycle == iCharCount){
		    	 Log.v("tag1",filterStr);
		    	 mTempList.add(temConInfo);
		    }
	    }
		return mTempList;
    }

}
