/*
 * Serializable record of one recipient's name, mobile number and send result in a group message
 * report.
 */
package com.daltadex.contacts.util;

import java.io.Serializable;

public class MessageGroupSendReportInfo implements Serializable{
	
	public String contactName;
	public String mobileNum; 
	public String sendResult;
	
	private static final long serialVersionUID = 3234326054090030636L;
}
