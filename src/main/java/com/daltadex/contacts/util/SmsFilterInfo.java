/*
 * Keeps a user-editable list of SMS filter rules in the private preferences file sms_filter_file
 * and checks message text against it. The rules are stored as a count plus one string under each
 * index key 0, 1, 2 and so on. The constructor loads them; add, update and delete change only the
 * in-memory list, and saveSmsFilterInfo must be called to store it. isSmsFilterInfo puts the
 * message in mMsgStr, which the card, rule and date checks read, so it has to run before them.
 */
package com.daltadex.contacts.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SmsFilterInfo{
	private Context mContext;
	private SharedPreferences mSharedata;
	public static final String FILE_NAME_SMS_FILTER = "sms_filter_file";
	/**
	 * Key under which the number of stored rules is kept.
	 */
	public static final String KEY_FILTER_COUNT = "filter_imsi_number";
	public List<String> mFilterStringlist;
	public SmsFilterInfo(Context context){
		mContext=context;
		mFilterStringlist=new ArrayList<String>();
		mSharedata=mContext.getSharedPreferences(FILE_NAME_SMS_FILTER, mContext.MODE_PRIVATE);
		if(mSharedata!=null){
			// Index strings that are missing are skipped, so the list can end up shorter than the
			// stored count.
			int iCount=mSharedata.getInt(KEY_FILTER_COUNT,0);
			if(iCount!=0){
				for(int iCycle=0; iCycle < iCount; iCycle++){
					String temStr=mSharedata.getString(String.valueOf(iCycle), null);
					if(temStr!=null){
						mFilterStringlist.add(temStr);
					}
				}
			}
		}
	}
	public int saveSmsFilterInfo(){
		SharedPreferences sharedata = mContext.getSharedPreferences(
				FILE_NAME_SMS_FILTER, mContext.MODE_PRIVATE);
		SharedPreferences.Editor spEd = sharedata.edit();
		// clear first removes every old key, so saving two rules after five leaves nothing under
		// keys 2 to 4.
		spEd.clear();
		int iCount=mFilterStringlist.size();
		spEd.putInt(KEY_FILTER_COUNT, iCount);
		if(iCount>0){
			for(int iCycle=0; iCycle < iCount; iCycle++){
				spEd.putString(String.valueOf(iCycle), mFilterStringlist.get(iCycle));
			}
		}
		spEd.commit();
		return 1;
	}

private String mMsgStr;

/**
 * Classifies a message: 3 when it contains the fixed registration text, 4 for a contact card, 1
 * when a filter rule matches, otherwise -1. The registration check runs first, so it wins when both
 * match. The message is kept for the other checks.
 */
public int isSmsFilterInfo(String temStr){
	mMsgStr=temStr;
	Log.i("mMsgStr====================================",mMsgStr);
	if(mMsgStr.contains("讯天联系人软件注册信息")){
		return 3;
	}
	if(contentPersonalCardFilter()){
		return 4;
	}
	for(int iCycle=0; iCycle < mFilterStringlist.size(); iCycle++){
		if(contentStringFilter(iCycle)==1){
			return 1;
		}
	}
	return -1;
}
/**
 * Null is ignored and duplicates are accepted; the result is 1 either way.
 */
public int addFilterString(String filterStr){
	if(filterStr!=null){
		mFilterStringlist.add(filterStr);
	}
	return 1;
}
/**
 * True when the text contains the name label together with any of the three phone labels; their
 * order in the text is not checked.
 */
public boolean contentPersonalCardFilter()
{ 
    int iNameStart=-1;
    int iMobileNumStart=-1;
    int iPhoneNumStart=-1;
    int iHomeNumStart=-1;
    boolean isPersonalCard=false;
    
	iNameStart=mMsgStr.indexOf("姓名:");
	if(iNameStart>-1){
		 iMobileNumStart=mMsgStr.indexOf("电话:");
		if(iMobileNumStart>-1){
			isPersonalCard=true;
		}else{
			iPhoneNumStart=mMsgStr.indexOf("工作电话:");
			if(iPhoneNumStart>-1){
				isPersonalCard=true;
			}else{
				iHomeNumStart=mMsgStr.indexOf("家庭电话:");
				if(iHomeNumStart>-1){
					isPersonalCard=true;
				}
			}
		}
	}
	return isPersonalCard;
    
}
public int updateFilterString(int index, String filterStr){

	if(filterStr!=null && index< mFilterStringlist.size()){
		mFilterStringlist.set(index, filterStr);
	}
	return 1;
}

/**
 * Later rules move down one place and are saved under new index keys. An index out of range leaves
 * the list unchanged.
 */
public int deleteFilterString(int index){
	
	if(index>=0 &&index< mFilterStringlist.size()){
		mFilterStringlist.remove(index);
	}
	return 1;
}

/**
 * 1 when the rule occurs in the message, else 0: '#' stands for any one character, '*' for any
 * run of characters, every other character for itself.
 */
private int contentStringFilter(int index){
	// Pattern.quote wraps the rule in \Q...\E. Each replacement closes the literal, inserts . or
	// .* and reopens it, so the rule ab#c becomes \Qab\E.\Qc\E and matches abXc. find accepts a
	// match anywhere in the message, and DOTALL lets the wildcards cross line breaks.
	String regEx=Pattern.quote(mFilterStringlist.get(index)).replace("#", "\\E.\\Q").replace("*", "\\E.*\\Q");
	
	Pattern p = Pattern.compile(regEx, Pattern.DOTALL); 
	
	return p.matcher(mMsgStr).find() ? 1 : 0;
	}
	/**
	 * Year, month and day strings that contentDateFilter sets when it succeeds; the year is empty
	 * when the date was found through the month marker.
	 */
	String sResultYear,sResultMonth,sResultDay;
	private int contentDateFilter()
	{   
	      	String regEx = "[^0-9]";  
	      	String[] sString=new String[9];
	        sString[0]="";sString[1]="";sString[2]="";sString[3]="";
	        sString[4]="";sString[5]="";sString[6]="";sString[7]="";sString[8]="";
	        int[] iStartString=new int[7];
	        
	        int iResult=0,iPosition;
	         int  i=0,j=0;
	        int iPosOfYear=-1;
	        Pattern p = Pattern.compile(regEx);  
	        String[] r = p.split(mMsgStr); 
	        for(i=0;i<r.length;i++) {
	                if(r[i].length()>0){
	                	sString[j]=r[i];
	                	j++;
	                	if(j>=9){
	                		break;
	                	}
	                }

	    	}
	        // number of digit groups found
	        int iCount=j;
	        for(i=0,j=0;i<iCount;i++) {
	        	iStartString[j]=Integer.parseInt(sString[i]);
	        	// A group is kept only if it lies in 0–31 or 2010–2050, so 100 is blanked while
	        	// 2015 and 7 stay. A digit run beyond the int range makes parseInt throw
	        	// NumberFormatException.
	        	if((iStartString[j]<0 || iStartString[j]>31) && (iStartString[j]<2010 || iStartString[j]>2050)){
	        		sString[i]="";
	        		continue;
	        	}else{
	        		j++;
	        	}


	    	}
	        if(j<1){
	        	return 0;
	        }
	        // When groups were blanked, later ones move into the gaps so that the kept groups sit
	        // next to each other. iStartString is then reused to hold, for each group, the first
	        // position of its digits in the message.
	        if(j!=iCount){
	        	for(i=0;i<iCount;i++){
	        		if(sString[i].length()<=0){
	        			for(int k=i+1;k<=iCount;k++){
		        			if(sString[k].length()>0){
		        				sString[i]= sString[k];
		        				if(iStartString[i]>=2010 &&iStartString[i]<=2050){
		        					iPosOfYear=i;
		        				}
		        				iStartString[i] =mMsgStr.indexOf(sString[i]);
		        				sString[k]="";
		        				break;
		        			}
		        		}
	        		}else{
	        			iStartString[i] =mMsgStr.indexOf(sString[i]);
	        		}
	        	}
	        }else{
	        	for(i=0;i<iCount;i++){
    				if(iStartString[i]>=2010 &&iStartString[i]<=2050){
    					iPosOfYear=i;
    				}
    				iStartString[i] =mMsgStr.indexOf(sString[i]);
	        	}
	        }
	        // i is the number of kept groups, and strategy k runs only when i is greater than k.
	        // The strategies take the groups after the year marker, then the groups after the
	        // month marker, then three groups starting from the one taken as the year. For
	        // 2015year6month3day, the year marker at 4 lies between 2015 at 0 and 6 at 8, which
	        // gives 2015, 6 and 3.
	        i=j;
			for(int k=0;k<i;k++){
				switch(k){
				case 0:
					iPosition=mMsgStr.indexOf("year");
					if(iPosition<0){
						iResult=-1;
						break;
					}
					for(j=0;j<=i;j++){
						if(iPosition>= iStartString[j] && iPosition<= iStartString[j+1]){
							break;
						}
					}
					if(j>i){
						iResult=-1;
						break;
					}
					if(i-j>=2){
						iResult=1;
						sResultYear=sString[j];
						sResultMonth=sString[j+1];
						sResultDay=sString[j+2];
					}else{
						iResult=-1;
					}
					break;
				case 1:
					iPosition=mMsgStr.indexOf("month");
					if(iPosition<0){
						iResult=-1;
						break;
					}
					for(j=0;j<=i;j++){
						if(iPosition>= iStartString[j] && iPosition<= iStartString[j+1]){
							break;
						}
					}
					if(j>i){
						iResult=-1;
						break;
					}
					if(i-j>=1){
						iResult=1;
						sResultYear="";
						sResultMonth=sString[j];
						sResultDay=sString[j+1];
					}else{
						iResult=-1;
					}
					break;
				case 2:
					if(iPosOfYear<0){
						iResult=-1;
						break;
					}
					if(i-iPosOfYear>=2){
						iResult=1;
						sResultYear=sString[iPosOfYear];
						sResultMonth=sString[iPosOfYear+1];
						sResultDay=sString[iPosOfYear+2];
					}else{
						iResult=-1;
					}
					break;
				default:
					break;
				}
				if(iResult>0){
					break;
				}
			}
			
			// A two-digit year must be 10–50 and a four-digit one 2010–2050; a non-empty month
			// must be 1–12 and a non-empty day 1–31. So 2015, 6 and 3 return 1.
			if(iResult>0){
				if(sResultYear.length()==2){
					j=Integer.parseInt(sResultYear);
					if(j<10 || j>50){
						iResult=-1;
					}
				}else  if(sResultYear.length()==4){
					j=Integer.parseInt(sResultYear);
					if(j<2010 || j>2050){
						iResult=-1;
					}
				}
				
				if( sResultMonth.length()>0){
					j=Integer.parseInt(sResultMonth);
					if(j<1 || j>12){
						iResult=-1;
					}
				}
				
				if(sResultDay.length()>0){
					j=Integer.parseInt(sResultDay);
					if(j<1 || j>31){
						iResult=-1;
					}
				}
			}
			if(iResult<=0){
				return 0;
			}else{
				return 1;
			}
	}
	 

}
