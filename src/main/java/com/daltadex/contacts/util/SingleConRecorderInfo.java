package com.daltadex.contacts.util;

import java.util.Date;

/* 
 * 单个联系人通话统计信息
 * 
 * */
class SingleConRecorderInfo{
		//通话类型
		public byte callType;
		//联系人姓名
		public String contactName;
		//联系人号码
		public String contactNum;
		//第一次联系时间
		public Date firstContact;
		//最后联系时间
		public Date lastContact;
		//通话次数
		public int iCallCount;
		//通话时长(秒)
		public int iCallDuration;
		//信息数
		public int iMessageCount;
}
