/*
 * Holds one contact row from a content provider and maps that row to and from Java fields.
 * ContactsColumns gives the provider URI, the column names and the cursor positions those columns
 * take. PROJECTION, PROJECTION2 and PROJECTION_FULL list the columns in the order those positions
 * assume. getFullContactsInfo copies a PROJECTION_FULL row into a holder, while
 * getFistNumOfContacts and getFistEmailOfContacts scan a row for its first usable phone number or
 * email. getFistNumOfContacts records the kind of number it found in the static iNumType, and
 * getFistNumType reads that value back, so read it before another scan replaces it.
 */
package com.daltadex.contacts.infoHolder;

import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.daltadex.contacts.util.ISToPinYin;

import java.io.Serializable;

/**
 * Plain data object whose public fields are written directly by getFullContactsInfo and by
 * callers; implementing Serializable lets a whole holder travel as one value, with all its
 * instance fields but no static ones.
 */
public class ContactsInfoHolder  implements Serializable{

	/**
	 * Fixed serialization version: while it stays 1L, holders serialized before fields were added
	 * or removed still deserialize, and any missing fields take their default values.
	 */
	private static final long serialVersionUID = 1L;
	
	public String contactId;       //保存在ContactsProvider中的id
	public String name;            //姓名
	/**
	 * setContactName keeps this in step with name, but getFullContactsInfo reads it straight from
	 * the NAMEPY column instead.
	 */
	public String namepy;          //姓名拼音
	public String nickname;        //呢称
	public String isPersonalCard;  //是否是个人名片
	public String mobileNumber;    //手机号
	public String num_home;        //家庭电话
	public String num_work;        //工作电话	
	public String num_fax_work;    //工作传真
	public String num_fax_home;    //家庭传真
	public String num_car;         //车载号
	public String num_other;       //其他电话

	public String email;           //邮件
	public String email_work;
	public String email_home;
	public String email_custom;
	public String email_other;
	
	
	public long createdDate;       //用户在Infonavi系统创建的时间
	public long modifiedDate;      //Infonavi系统中用户修改的时间
	public String status;          //是用户在线/isocial用户
	
	/**
	 * Not filled by getFullContactsInfo, even though PROJECTION_FULL selects FIRST_INFO at
	 * position 57.
	 */
	public String firstInfo;       //10种电话号码分类，保存第一个电话
	
	//IM
	public String im_qq;
	public String im_msn;
	public String im_gtalk;
	public String im_skype;
	public String im_yahoo;
	
	 /**
	  * The two values status can take here; only VALUE_STATUS_OFFLINE is ever assigned in this
	  * class.
	  */
	 static final public String VALUE_STATUS_ONLINE="11";
	 static final public String VALUE_STATUS_OFFLINE="0";
	 //联系人头像
	 public String photoId;

	 //生日
	 public String birthday;
	 //纪念日
	 public String important_day;
	 
	 public String ringtone; 
	 /**
	  * Read with getLong, as are times_contacted and last_time_contacted, so these hold numbers
	  * while the other contact fields hold text.
	  */
	 public long starred; 
	 public long times_contacted;      //已联系次数
	 public long last_time_contacted;  //最后一次联系时间
	 public String note;               //备注
	 
	 //家庭地址
	 public String addr_home_province;
	 public String addr_home_city;
	 public String addr_home_district;
	 public String addr_home_street;
	 public String addr_home_community;
	 public String addr_home_num;
	 //工作单位
	 public String company;
	 public String title_work;         //当前工作
	 
	 public String company1;
	 public String title1_work;
	 public String company2;
	 public String title2_work;
	 
	 public String addr_work_province;
	 public String addr_work_city;
	 public String addr_work_district;
	 public String addr_work_street;
	 public String addr_work_community;
	 public String addr_work_num;
	 //其他地址
	 public String addr_other_province;
	 public String addr_other_city;
	 public String addr_other_district;
	 public String addr_other_street;
	 public String addr_other_community;
	 public String addr_other_num;
	 
	 /**
	  * Like firstInfo, neither of these is set by getFullContactsInfo.
	  */
	 public String secondInfo;  //10种电话号码分类，保存第二个电话
	 public String thirdInfo;   //10种电话号码分类，保存第三个电话
	 
	 /**
	  * Copied from position FLAG_F (61) by getFullContactsInfo.
	  */
	 public String flag; 
	 
	 /**
	  * Shared by every caller: getFistNumOfContacts writes the type of the number it returns here
	  * and getFistNumType reads it. Being static, it is not serialized with a holder, and each new
	  * scan overwrites the previous result.
	  */
	 static byte iNumType = 0;

	 /**
	  * Type codes stored in iNumType. As initialised, each code equals the _F cursor position of
	  * its column; for example, home is code 5 and NUM_HOME_COLUMN_F is 5. A code of 0 means no
	  * number was found.
	  */
	 public static final byte num_type_mobile = 2;
	 public static final byte num_type_home = 5;
	 public static final byte num_type_work = 6;
	 public static final byte num_type_fax_work = 7;
	 public static final byte num_type_fax_home = 8;
	 public static final byte num_type_car = 9;
	 public static final byte num_type_other = 10;
	 
	 public String getContactName()
	 {
		 return name;
	 }
	 
	 /**
	  * Stores the name and derives namepy from it with ISToPinYin.getFullSpell, so the two fields
	  * change together.
	  */
	 public void setContactName(String name)
	 {
		 this.name=name;
		 this.namepy = ISToPinYin.getFullSpell(name);
	 }
	 
	 public String getPinyinName()
	 {
		 return namepy;
	 }
	 
	 /**
	  * Overwrites the pinyin that setContactName computed, so if both setters are used, call this
	  * one last.
	  */
	 public void setPinyinName(String name)
	 {
		 this.namepy=name;
	 }
	 
	 public String getMobileNum()
	 {
		 return mobileNumber;
	 }
	 
	 public void setMobileNum(String num)
	 {
		 this.mobileNumber=num;
	 }

     /**
      * Returns the type left by the latest getFistNumOfContacts call, or 0 if no call has set it
      * yet.
      */
     static public byte getFistNumType()
     {
    	 return iNumType;
     }
     /**
      * 返回第一个非空号码，号码类型存入iNumType：
      *                2 手机
      *                5 家庭电话
      *                6 工作电话
      *                7 工作传真
      *                8 家庭传真
      *                9 车载电话
      *                10 其他电话
      *                0 没有号码
      **/
	 static public String getFistNumOfContacts(Cursor cursor,Integer iTemp)
	 {
		 // Expects a cursor on a row laid out like PROJECTION2 or PROJECTION_FULL, since it reads
		 // positions 2 and 5–10. A null cursor returns null and leaves iNumType unchanged.
		 String strNumber = null;
		 if(cursor == null)
		 {
			 return strNumber;
		 }
		 // Mobile is tried first; a null or empty value falls through to the next column.
		 strNumber = cursor.getString(ContactsColumns.MOBILE_COLUMN_F);
		 if( (strNumber != null) && (strNumber.length() > 0) )
		 {
			 iNumType = num_type_mobile;
			 return strNumber;
		 }
		 
		 strNumber = cursor.getString(ContactsColumns.NUM_HOME_COLUMN_F);
		 if( (strNumber != null) && (strNumber.length() > 0) )
		 {
			 iNumType = num_type_home;
			 return strNumber;
		 }
		 
		 strNumber = cursor.getString(ContactsColumns.NUM_WORK_COLUMN_F);
		 if( (strNumber != null) && (strNumber.length() > 0) )
		 {
			 iNumType = num_type_work;
			 return strNumber;
		 }
		 
		 // The search order is mobile, home, work, car, other, home fax, then work fax, which is
		 // not the numeric order of the codes: a row with only a car number and a work fax yields
		 // the car number and type 9.
		 strNumber = cursor.getString(ContactsColumns.NUM_CAR_COLUMN_F);
		 if( (strNumber != null) && (strNumber.length() > 0) )
		 {
			 iNumType = num_type_car;
			 return strNumber;
		 }
		 

		 strNumber = cursor.getString(ContactsColumns.NUM_OTHER_COLUMN_F);
		 if( (strNumber != null) && (strNumber.length() > 0) )
		 {
			 iNumType = num_type_other;
			 return strNumber;
		 }
		 
		 strNumber = cursor.getString(ContactsColumns.NUM_FAX_HOME_COLUMN_F);
		 if( (strNumber != null) && (strNumber.length() > 0) )
		 {
			 iNumType = num_type_fax_home;
			 return strNumber;
		 }
		 
		 strNumber = cursor.getString(ContactsColumns.NUM_FAX_WORK_COLUMN_F);
		 if( (strNumber != null) && (strNumber.length() > 0) )
		 {
			 iNumType = num_type_fax_work;
			 return strNumber;
		 }
		 
		 // No column had text, so the type resets to 0 and null is returned.
		 iNumType = 0;
		 return null;
	 }
	 
	 /**
	  * Returns the first non-null email from the main, work, home, custom and other columns at
	  * positions 3 and 12–15, so the cursor needs the PROJECTION_FULL layout. Unlike the phone
	  * scan, it checks only for null: an empty string in the main column is returned and ends the
	  * search. It never touches iNumType, and a null cursor gives null.
	  */
	 static public String getFistEmailOfContacts(Cursor cursor)
	 {
		 String strEmail = null;
		 
		 if(cursor == null)
			 return strEmail;
		 
		 strEmail = cursor.getString(ContactsColumns.EMAIL_COLUMN_F);
		 if(strEmail != null)
		 {
			 return strEmail;
		 }
		 strEmail = cursor.getString(ContactsColumns.EMAIL_WORK_COLUMN_F);
		 if(strEmail != null)
		 {
			 return strEmail;
		 }	 
		 strEmail = cursor.getString(ContactsColumns.EMAIL_HOME_COLUMN_F);
		 if(strEmail != null)
		 {
			 return strEmail;
		 }
		 strEmail = cursor.getString(ContactsColumns.EMAIL_CUSTOM_COLUMN_F);
		 if(strEmail != null)
		 {
			 return strEmail;
		 }
		 strEmail = cursor.getString(ContactsColumns.EMAIL_OTHER_COLUMN_F);
		 if(strEmail != null)
		 {
			 return strEmail;
		 }
		 return null;
	 }
	 
	 /**
	  * Constants for the provider's contacts table: content URI, column names, MIME types and two
	  * sets of cursor positions. The private constructor stops instances from being created.
	  */
	 public static final class ContactsColumns implements BaseColumns 
	 {
		 /**
		  * Every query on this table goes through this URI; ContactsToGroupColumns uses the same
		  * authority with another path.
		  */
		 public static final Uri CONTENT_URI =  Uri.parse("content://com.android.archermind.dao.info.contentprovider/contacts");

		 /**
		  * These final positions put GROUP_ID at 5, so from 5 onward each phone column sits one
		  * higher than its _F counterpart; the scan and copy methods here use only the _F set.
		  */
		 public static final int _ID_COLUMN = 0;
		 public static final int NAME_COLUMN = 1;
		 public static final int MOBILE_COLUMN = 2;
		 public static final int EMAIL_COLUMN = 3;
		 public static final int NAMEPY_COLUMN = 4;
		 public static final int GROUP_ID_COLUMN = 5;
		 public static final int NUM_HOME_COLUMN = 6;
		 public static final int NUM_WORK_COLUMN = 7;
		 public static final int NUM_FAX_WORK_COLUMN = 8;
		 public static final int NUM_FAX_HOME_COLUMN = 9;
		 public static final int NUM_CAR_COLUMN = 10;
		 public static final int NUM_OTHER_COLUMN = 11;

		 /**
		  *needed for query
		  */
		 public static int _ID_COLUMN_F = 0;
		 /**
		  * Positions in PROJECTION_FULL order; 0–10 also match PROJECTION2 and 0–4 match
		  * PROJECTION. They are not final, so reassigning one changes what every reader in this
		  * class fetches.
		  */
		 public static int NAME_COLUMN_F = 1;
		 public static int MOBILE_COLUMN_F = 2;
		 public static int EMAIL_COLUMN_F = 3;
		 public static int NAMEPY_COLUMN_F = 4; 		
		 public static int NUM_HOME_COLUMN_F = 5;
		 public static int NUM_WORK_COLUMN_F = 6;
		 public static  int NUM_FAX_WORK_COLUMN_F = 7;
		 public static  int NUM_FAX_HOME_COLUMN_F = 8;
		 public static  int NUM_CAR_COLUMN_F = 9;
		 public static  int NUM_OTHER_COLUMN_F = 10;
		 
		 /**
		  * From here on, only PROJECTION_FULL supplies these columns, so a cursor built from
		  * PROJECTION or PROJECTION2 has no column at these positions.
		  */
		 public static int ISPERSONALCARD_COLUMN_F = 11;
		 
		 public static int EMAIL_WORK_COLUMN_F = 12;
		 public static int EMAIL_HOME_COLUMN_F = 13;
		 public static int EMAIL_CUSTOM_COLUMN_F = 14;
		 public static int EMAIL_OTHER_COLUMN_F = 15;
		 
		 //IM
		 public static int IM_QQ_COLUMN_F = 16;
		 public static int IM_MSN_COLUMN_F = 17;
		 public static int IM_GTALK_COLUMN_F = 18;
		 public static int IM_SKYPE_COLUMN_F = 19;
		 public static int IM_YAHOO_COLUMN_F = 20;
		 //照片
		 public static int PHOTO_ID_COLUMN_F = 21;
		 //生日
		 public static int BIRTHDAY_COLUMN_F = 22;
		 //重要日子
		 public static int IMPORANT_DAY_COLUMN_F = 23;
		 
		 //家庭地址
		 public static int ADDR_HOME_PROVINCE_COLUMN_F = 24;
		 public static int ADDR_HOME_CITY_COLUMN_F = 25;
		 public static int ADDR_HOME_DISTRICT_COLUMN_F = 26;
		 public static int ADDR_HOME_STREET_COLUMN_F = 27;
		 public static int ADDR_HOME_COMMUNITY_COLUMN_F = 28;
		 public static int ADDR_HOME_NUM_COLUMN_F = 29;
		 
         //工作
		 public static int COMPANY_COLUMN_F = 30;
		 public static int TITLE_WORK_COLUMN_F = 31;
		 public static int COMPANY1_COLUMN_F = 32;
		 public static int TITLE1_WORK_COLUMN_F = 33;
		 public static int COMPANY2_COLUMN_F = 34;
		 public static int TITLE2_WORK_COLUMN_F = 35;
		 
		 //工作地址
		 public static int ADDR_WORK_PROVINCE_COLUMN_F = 36;
		 public static int ADDR_WORK_CITY_COLUMN_F = 37;
		 public static int ADDR_WORK_DISTRICT_COLUMN_F = 38;
		 public static int ADDR_WORK_STREET_COLUMN_F = 39;
		 public static int ADDR_WORK_COMMUNITY_COLUMN_F = 40;
		 public static int ADDR_WORK_NUM_COLUMN_F = 41;
		 
		 //其他地址
		 public static int ADDR_OTHER_PROVINCE_COLUMN_F = 42;
		 public static int ADDR_OTHER_CITY_COLUMN_F = 43;
		 public static int ADDR_OTHER_DISTRICT_COLUMN_F = 44;
		 public static int ADDR_OTHER_STREET_COLUMN_F = 45;
		 public static int ADDR_OTHER_COMMUNITY_COLUMN_F = 46;
		 public static int ADDR_OTHER_NUM_COLUMN_F = 47;
		 //铃声
		 public static int RINGTONE_COLUMN_F = 48;
		 //备注
		 public static int NOTE_COLUMN_F = 49;
		 //昵称
		 public static int NICKNAME_COLUMN_F = 50;
		 
		 public static int TIMES_CONTACTED_COLUMN_F = 51;
		 public static int LAST_TIME_CONTACTED_COLUMN_F = 52;
		 public static int STARRED_COLUMN_F = 53;
		 
		 public static int STATUS_COLUMN_F = 54;
		 public static int CREATED_COLUMN_F = 55;
		 public static int MODIFIED_COLUMN_F = 56;
		 
		 public static int FIRST_INFO_COLUMN_F = 57;
		 public static int SECOND_INFO_COLUMN_F = 58; 
		 public static int THIRD_INFO_COLUMN_F = 59;
		 
		 public static int ORIGINAL_ID_COLUMN_F = 60;	 
		 public static int FLAG_F = 61;
		 public static int FIRST_CHAR_FLAG_F = 62;
		 
		 /**
		  * PROJECTION_FULL lists FLAG, FIRST_CHAR_FLAG and MOBILE2 without index comments; they
		  * are at 61, 62 and 63.
		  */
		 public static int MOBILE2_COLUMN_F = 63;
		
		 /**
		  * Android dir and item MIME types, for a list of contacts and for a single contact.
		  */
		 public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.contacts";
	     public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.contacts";
	     
	     /**
	      * The string values, exactly as spelled, are what must match the provider's columns; the
	      * constant names do not matter to queries.
	      */
	     public static final String ORIGINAL_ID = "origianl_id";
	     public static final String ISPERSONALCARD = "isPersonalCard";
	     public static final String NAME = "name";
	     public static final String NAMEPY = "namepy";
	     public static final String NICKNAME = "nickname";
	     public static final String _ID = "_id";
	     public static final String MOBILE = "mobileNumber";
	     
	     public static final String EMAIL = "email";
		 public static final String NUM_HOME = "num_home";
		 public static final String NUM_WORK = "num_work";
		 public static final String NUM_FAX_WORK = "num_fax_work";
		 public static final String NUM_FAX_HOME = "num_fax_home";
		 public static final String NUM_CAR = "num_car";
		 public static final String NUM_OTHER = "num_other";
		 
		 public static final String EMAIL_WORK = "email_work";
		 public static final String EMAIL_HOME = "email_home";
		 public static final String EMAIL_CUSTOM = "email_custom";
		 public static final String EMAIL_OTHER = "email_other";
		 
		 //IM
		 public static final String IM_QQ = "im_qq";
		 public static final String IM_MSN = "im_msn";
		 public static final String IM_GTALK = "im_gtalk";
		 public static final String IM_SKYPE = "im_skype";
		 public static final String IM_YAHOO = "im_yahoo";
		 //照片
		 public static final String PHOTO_ID = "photoId";
		 //生日
		 public static final String BIRTHDAY = "birthday";
		 //重要日子
		 public static final String IMPORANT_DAY = "important_day";
		 
		 //家庭地址
		 public static final String ADDR_HOME_PROVINCE = "addr_home_province";
		 public static final String ADDR_HOME_CITY = "addr_home_city";
		 public static final String ADDR_HOME_DISTRICT = "addr_home_district";
		 public static final String ADDR_HOME_STREET = "addr_home_street";
		 public static final String ADDR_HOME_COMMUNITY = "addr_home_community";
		 public static final String ADDR_HOME_NUM = "addr_home_num";
		 
         //工作
		 public static final String COMPANY = "company";
		 public static final String TITLE_WORK = "title_work";
		 public static final String COMPANY1 = "company1";
		 public static final String TITLE1_WORK = "title1_work";
		 public static final String COMPANY2 = "company2";
		 public static final String TITLE2_WORK = "title2_work";
		 
		 //工作地址
		 public static final String ADDR_WORK_PROVINCE = "addr_work_province";
		 public static final String ADDR_WORK_CITY = "addr_work_city";
		 public static final String ADDR_WORK_DISTRICT = "addr_work_district";
		 public static final String ADDR_WORK_STREET = "addr_work_street";
		 public static final String ADDR_WORK_COMMUNITY = "addr_work_community";
		 public static final String ADDR_WORK_NUM = "addr_work_num";
		 
		 //其他地址
		 public static final String ADDR_OTHER_PROVINCE = "addr_other_province";
		 public static final String ADDR_OTHER_CITY = "addr_other_city";
		 public static final String ADDR_OTHER_DISTRICT = "addr_other_district";
		 public static final String ADDR_OTHER_STREET = "addr_other_street";
		 public static final String ADDR_OTHER_COMMUNITY = "addr_other_community";
		 public static final String ADDR_OTHER_NUM = "addr_other_num";
		 //铃声
		 public static final String RINGTONE = "ringtone";
		 //备注
		 public static final String NOTE = "note";
		 
		 public static final String TIMES_CONTACTED = "times_contacted";
		 public static final String LAST_TIME_CONTACTED = "last_time_contacted";
		 public static final String STARRED = "starred";
		 
		 public static final String STATUS = "status";
		 public static final String CREATED = "createdDate";
		 public static final String MODIFIED = "modifiedDate";
		 
		 public static final String FIRST_INFO = "firstInfo";
		 public static final String SECOND_INFO = "secondInfo"; 
		 public static final String THIRD_INFO = "thirdInfo";
		 
		 public static final String FLAG = "flag";
		 public static final String FIRST_CHAR_FLAG = "first_char_flay";
		 
		 public static final String MOBILE2 = "mobile2";

		 private ContactsColumns() {}
	 }
	 
	
	 /**
	  * Covers positions 0–4 only, so only columns up to NAMEPY_COLUMN_F can be read from a cursor
	  * built with it.
	  */
	 public static final String[] PROJECTION = new String[] {
			ContactsColumns._ID, // 0  
			ContactsColumns.NAME, //1
			ContactsColumns.MOBILE, //2
			ContactsColumns.EMAIL, //3
			ContactsColumns.NAMEPY, //4  			
	};
	 
	 /**
	  * Adds the six phone columns at positions 5–10, which covers everything getFistNumOfContacts
	  * reads.
	  */
	 public static final String[] PROJECTION2 = new String[] {
		    
			ContactsColumns._ID, // 0  
			ContactsColumns.NAME, //1
			ContactsColumns.MOBILE, //2
			ContactsColumns.EMAIL, //3
			ContactsColumns.NAMEPY, //4  
			ContactsColumns.NUM_HOME,
			ContactsColumns.NUM_WORK,
			ContactsColumns.NUM_FAX_WORK,
			ContactsColumns.NUM_FAX_HOME,
			ContactsColumns.NUM_CAR,
			ContactsColumns.NUM_OTHER,
			
	};
	 
	 /**
	  * Its order defines every _F position; inserting or moving an entry shifts all later indices
	  * and needs the same change in ContactsColumns.
	  */
	 public static final String[] PROJECTION_FULL = new String[] {
		    
			ContactsColumns._ID, //0
			ContactsColumns.NAME, //1
			ContactsColumns.MOBILE,//2
			ContactsColumns.EMAIL,//3
			ContactsColumns.NAMEPY,//4
			ContactsColumns.NUM_HOME,//5
			ContactsColumns.NUM_WORK, //6 
			ContactsColumns.NUM_FAX_WORK, //7
			ContactsColumns.NUM_FAX_HOME, //8
			ContactsColumns.NUM_CAR, //9
			ContactsColumns.NUM_OTHER, //10
			
			ContactsColumns.ISPERSONALCARD,//11
			ContactsColumns.EMAIL_WORK,//12
			ContactsColumns.EMAIL_HOME,//13
			ContactsColumns.EMAIL_CUSTOM,//14
			ContactsColumns.EMAIL_OTHER,//15
			//IM
			ContactsColumns.IM_QQ,//16
			ContactsColumns.IM_MSN,//17
			ContactsColumns.IM_GTALK,//18
			ContactsColumns.IM_SKYPE,//19
			ContactsColumns.IM_YAHOO,//20
			//照片
			ContactsColumns.PHOTO_ID,//21
			ContactsColumns.BIRTHDAY,//22
			ContactsColumns.IMPORANT_DAY,//23
			//住宅地址
			ContactsColumns.ADDR_HOME_PROVINCE,//24
			ContactsColumns.ADDR_HOME_CITY,//25
			ContactsColumns.ADDR_HOME_DISTRICT,//26
			ContactsColumns.ADDR_HOME_STREET,//27
			ContactsColumns.ADDR_HOME_COMMUNITY,//28
			ContactsColumns.ADDR_HOME_NUM,//29
	        //工作单位
			ContactsColumns.COMPANY,//30
			ContactsColumns.TITLE_WORK,//31
			ContactsColumns.COMPANY1,//32
			ContactsColumns.TITLE1_WORK,//33
			ContactsColumns.COMPANY2,//34
			ContactsColumns.TITLE2_WORK,//35
			//工作地址
			ContactsColumns.ADDR_WORK_PROVINCE,//36
			ContactsColumns.ADDR_WORK_CITY,//37
			ContactsColumns.ADDR_WORK_DISTRICT,//38
			ContactsColumns.ADDR_WORK_STREET,//39
			ContactsColumns.ADDR_WORK_COMMUNITY,//40
			ContactsColumns.ADDR_WORK_NUM,//41
			//其他地址
			ContactsColumns.ADDR_OTHER_PROVINCE,//42
			ContactsColumns.ADDR_OTHER_CITY,//43
			ContactsColumns.ADDR_OTHER_DISTRICT,//44
			ContactsColumns.ADDR_OTHER_STREET,//45
			ContactsColumns.ADDR_OTHER_COMMUNITY,//46
			ContactsColumns.ADDR_OTHER_NUM,//47
			//其他
			ContactsColumns.RINGTONE,//48
			ContactsColumns.NOTE,//49
			ContactsColumns.NICKNAME,//50
			
			ContactsColumns.TIMES_CONTACTED,//51
			ContactsColumns.LAST_TIME_CONTACTED,//52
			ContactsColumns.STARRED,//53
			
			ContactsColumns.STATUS,//54
			ContactsColumns.CREATED,//55
			ContactsColumns.MODIFIED,//56
			ContactsColumns.FIRST_INFO,//57
			ContactsColumns.SECOND_INFO,//58
			ContactsColumns.THIRD_INFO,//59
			 
			ContactsColumns.ORIGINAL_ID,//60
			ContactsColumns.FLAG,
			ContactsColumns.FIRST_CHAR_FLAG,
			ContactsColumns.MOBILE2
	};	 
	 
	 
	 /**
	  * 获取全部的联系人信息
	  * @param mCursor 已经赋值的cursor
	  * @param mTempContact 需要填充信息的ContactsInfoHolder
	  * @return int 1.成功，0.失败
	  */
	 static public int getFullContactsInfo(Cursor mCursor,ContactsInfoHolder mTempContact)
	 {
		 // Returns 0 and changes nothing when either argument is null, otherwise 1. The cursor
		 // must already be moved to a row with the PROJECTION_FULL layout.
		 if( (null == mTempContact) || (null == mCursor) )
		 {
			 return 0;
		 }
		 
		 

		 // The copy overwrites each field it reads, so a reused holder still keeps contactId,
		 // firstInfo, secondInfo and thirdInfo from before, since those are not read here.
		 mTempContact.name = mCursor.getString(ContactsColumns.NAME_COLUMN_F);
		 mTempContact.namepy = mCursor.getString(ContactsColumns.NAMEPY_COLUMN_F);
		 mTempContact.nickname = mCursor.getString(ContactsColumns.NICKNAME_COLUMN_F);
		 mTempContact.isPersonalCard = mCursor.getString(ContactsColumns.ISPERSONALCARD_COLUMN_F);
		 mTempContact.mobileNumber = mCursor.getString(ContactsColumns.MOBILE_COLUMN_F);
		 mTempContact.num_home = mCursor.getString(ContactsColumns.NUM_HOME_COLUMN_F);
		 mTempContact.num_work = mCursor.getString(ContactsColumns.NUM_WORK_COLUMN_F);
		 mTempContact.num_fax_work = mCursor.getString(ContactsColumns.NUM_FAX_WORK_COLUMN_F);
		 mTempContact.num_fax_home = mCursor.getString(ContactsColumns.NUM_FAX_HOME_COLUMN_F);
		 mTempContact.num_car = mCursor.getString(ContactsColumns.NUM_CAR_COLUMN_F);
		 mTempContact.num_other = mCursor.getString(ContactsColumns.NUM_OTHER_COLUMN_F);
		 
		 mTempContact.email = mCursor.getString(ContactsColumns.EMAIL_COLUMN_F);
		 mTempContact.email_work = mCursor.getString(ContactsColumns.EMAIL_WORK_COLUMN_F);
		 mTempContact.email_home = mCursor.getString(ContactsColumns.EMAIL_HOME_COLUMN_F);
		 mTempContact.email_custom = mCursor.getString(ContactsColumns.EMAIL_CUSTOM_COLUMN_F);
		 mTempContact.email_other = mCursor.getString(ContactsColumns.EMAIL_OTHER_COLUMN_F);
		 
		 mTempContact.im_qq = mCursor.getString(ContactsColumns.IM_QQ_COLUMN_F);
		 mTempContact.im_msn = mCursor.getString(ContactsColumns.IM_MSN_COLUMN_F);
		 mTempContact.im_gtalk = mCursor.getString(ContactsColumns.IM_GTALK_COLUMN_F);
		 mTempContact.im_skype = mCursor.getString(ContactsColumns.IM_SKYPE_COLUMN_F);
		 mTempContact.im_yahoo = mCursor.getString(ContactsColumns.IM_YAHOO_COLUMN_F);
		 
		 mTempContact.photoId=mCursor.getString(ContactsColumns.PHOTO_ID_COLUMN_F);
		 
		 mTempContact.birthday=mCursor.getString(ContactsColumns.BIRTHDAY_COLUMN_F);
		 mTempContact.important_day=mCursor.getString(ContactsColumns.IMPORANT_DAY_COLUMN_F);
		 
		 mTempContact.addr_home_province=mCursor.getString(ContactsColumns.ADDR_HOME_PROVINCE_COLUMN_F);
		 mTempContact.addr_home_city=mCursor.getString(ContactsColumns.ADDR_HOME_CITY_COLUMN_F);
		 mTempContact.addr_home_district=mCursor.getString(ContactsColumns.ADDR_HOME_DISTRICT_COLUMN_F);
		 mTempContact.addr_home_street=mCursor.getString(ContactsColumns.ADDR_HOME_STREET_COLUMN_F);
		 mTempContact.addr_home_community=mCursor.getString(ContactsColumns.ADDR_HOME_COMMUNITY_COLUMN_F);
		 mTempContact.addr_home_num=mCursor.getString(ContactsColumns.ADDR_HOME_NUM_COLUMN_F);
		 
		 mTempContact.company=mCursor.getString(ContactsColumns.COMPANY_COLUMN_F);
		 mTempContact.addr_work_province=mCursor.getString(ContactsColumns.ADDR_WORK_PROVINCE_COLUMN_F);		
		 mTempContact.addr_work_city=mCursor.getString(ContactsColumns.ADDR_WORK_CITY_COLUMN_F);
		 mTempContact.addr_work_district=mCursor.getString(ContactsColumns.ADDR_WORK_DISTRICT_COLUMN_F);
		 mTempContact.addr_work_street=mCursor.getString(ContactsColumns.ADDR_WORK_STREET_COLUMN_F);
		 mTempContact.addr_work_community=mCursor.getString(ContactsColumns.ADDR_WORK_COMMUNITY_COLUMN_F);
		 mTempContact.addr_work_num=mCursor.getString(ContactsColumns.ADDR_WORK_NUM_COLUMN_F);
		 
		 mTempContact.addr_other_province=mCursor.getString(ContactsColumns.ADDR_OTHER_PROVINCE_COLUMN_F);		
		 mTempContact.addr_other_city=mCursor.getString(ContactsColumns.ADDR_OTHER_CITY_COLUMN_F);
		 mTempContact.addr_other_district=mCursor.getString(ContactsColumns.ADDR_OTHER_DISTRICT_COLUMN_F);
		 mTempContact.addr_other_street=mCursor.getString(ContactsColumns.ADDR_OTHER_STREET_COLUMN_F);
		 mTempContact.addr_other_community=mCursor.getString(ContactsColumns.ADDR_OTHER_COMMUNITY_COLUMN_F);
		 mTempContact.addr_other_num=mCursor.getString(ContactsColumns.ADDR_OTHER_NUM_COLUMN_F);
		 
		 mTempContact.title_work=mCursor.getString(ContactsColumns.TITLE_WORK_COLUMN_F);
		 mTempContact.company1=mCursor.getString(ContactsColumns.COMPANY1_COLUMN_F);
		 mTempContact.title1_work=mCursor.getString(ContactsColumns.TITLE1_WORK_COLUMN_F);
		 mTempContact.company2=mCursor.getString(ContactsColumns.COMPANY2_COLUMN_F);
		 mTempContact.title2_work=mCursor.getString(ContactsColumns.TITLE2_WORK_COLUMN_F);
		 mTempContact.ringtone=mCursor.getString(ContactsColumns.RINGTONE_COLUMN_F);
		 mTempContact.note=mCursor.getString(ContactsColumns.NOTE_COLUMN_F);
		 
		 // Counts and times come through getLong, unlike the text fields above.
		 mTempContact.times_contacted=mCursor.getLong(ContactsColumns.TIMES_CONTACTED_COLUMN_F);
		 mTempContact.last_time_contacted=mCursor.getLong(ContactsColumns.LAST_TIME_CONTACTED_COLUMN_F);
		 mTempContact.starred=mCursor.getLong(ContactsColumns.STARRED_COLUMN_F);
		 // Ignores STATUS_COLUMN_F and marks every loaded contact offline.
		 mTempContact.status = VALUE_STATUS_OFFLINE; //默认都是离线的
		 mTempContact.createdDate = mCursor.getLong(ContactsColumns.CREATED_COLUMN_F);
		 mTempContact.modifiedDate = mCursor.getLong(ContactsColumns.MODIFIED_COLUMN_F);
		 mTempContact.flag = mCursor.getString(ContactsColumns.FLAG_F);
		 
		 return 1;
	 }
}
