/*
 * Holds a public list of notification items; its init, record, fetch and delete methods return
 * fixed values without touching it.
 */
package com.daltadex.contacts.util;

import java.util.Date;
import java.util.List;

public class ISNotifications {
	
	public List<NotificationItem> notifiedList;
	
	public int InitialNoticeList(){
		return 0;
	}
	
	public int setNoticeRecorde(Date iDate, String noticeStr,
			String sourceNum, String notifyDate){
		return 0;
	}
	
	public List<NotificationItem> getNotifications(){
		return null;
	}
	
	public int delNotifications(NotificationItem pItem){
		return 0;
	}

}
