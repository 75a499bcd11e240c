/*
 * Builds the app's index of distinct first characters of contact names, replacing
 * mApp.mLastNameList and returning it. Characters that encode to more than one byte are added in
 * order of first appearance. ASCII letters are folded to upper case, collected in a separate list
 * and appended after them, so letter entries always come last. Contacts with bCard 1 or a null or
 * empty name are skipped, and so are single-byte first characters that are not letters.
 */
package com.daltadex.contacts.util;

import com.daltadex.contacts.ui.ContactsApp;

import java.io.Serializable;
import java.util.ArrayList;

public class LastNameInfo implements Serializable{

	private static final long serialVersionUID = 6874428950357168635L;
	public char lastName;
	public int count;
 	
	public static ArrayList<LastNameInfo> getLastnameDisplayList(ContactsApp mApp){
		
		LastNameInfo temInfo=null;
		LastNameInfo temCharInfo=null;
		
		ArrayList<ContactInfo> mContactList=mApp.mContactList;
		mApp.mLastNameList=new ArrayList<LastNameInfo>();
		ArrayList<LastNameInfo> tempLastNameList=new ArrayList<LastNameInfo>();
		 
		for(ContactInfo info:mApp.mContactList){
			
			if(info.bCard==1 ||info.contactName==null ||"".equals(info.contactName)){
				continue;
			}
			char fistChar = info.contactName.charAt(0);
			// getBytes uses the platform default charset, so that charset decides what counts as
			// multi-byte; under UTF-8 any non-ASCII character does, while 'A' gives one byte.
			byte[] charBytes = String.valueOf(fistChar).getBytes();
			if (charBytes.length > 1) {
				 if(temInfo==null){
					 temInfo=new LastNameInfo();
					 temInfo.lastName=fistChar;
					 mApp.mLastNameList.add(temInfo);
				 }else{
					 // A repeat of the entry added last is skipped without a scan; otherwise the
					 // list is searched so that no character is added twice.
					 if(temInfo.lastName==fistChar){
						 continue;
					 }else{
						 boolean bHinted=false;
						 for(LastNameInfo tempInfo:mApp.mLastNameList){
							 if(tempInfo.lastName==fistChar){
								 bHinted=true;
								 break;
							 }
						 }
						 if(!bHinted){
							 temInfo=new LastNameInfo();
							 temInfo.lastName=fistChar;
							 mApp.mLastNameList.add(temInfo);
						 }
					 }
				 }
	        } else {
	        	
			      // 97–122 are 'a'–'z' and 65–90 are 'A'–'Z'; subtracting 32 maps 'b' (98) to 'B'
			      // (66).
			      if((fistChar > 96 && fistChar <  123) || (fistChar > 64 && fistChar <  91)){
			            // lower-case letters are shown as upper-case
			            if(fistChar > 96 && fistChar <  123)
			            {
			            	fistChar -= 32;
			            }
			    		if(temCharInfo==null){
			    			temCharInfo=new LastNameInfo();
			    			temCharInfo.lastName=fistChar;
			    			tempLastNameList.add(temCharInfo);
			    		}else {
			    			
			    			if(temCharInfo.lastName==fistChar){
			    				continue;
			    			}else{
			    				boolean bHinted=false;
				   				 for(LastNameInfo tempInfo:tempLastNameList){
				   					 if(tempInfo.lastName==fistChar){
				   						 bHinted=true;
				   						 break;
				   					 }
				   				 }
				   				 if(!bHinted){
				   					 temCharInfo=new LastNameInfo();
				   					 temCharInfo.lastName=fistChar;
				   					 tempLastNameList.add(temCharInfo);
				   				 }
			    			}
			    		}
			      }
	           
	        }
		}
		if(tempLastNameList.size()>0){
			mApp.mLastNameList.addAll(tempLastNameList);
		}
		
		return mApp.mLastNameList;
		
	}
	
	public static void addNewLastName(LastNameInfo info,ContactsApp mApp){
		
	}
	
	public static int delLastName(char lastName,ContactsApp mApp){
		
		return 0;
	}
	
	public static int delLastName(LastNameInfo info,ContactsApp mApp){
		
		return 0;
	}
	 
	
}
