/*
 * Server-side calls for registration, IMSI checks, contact update and backup, search and messages;
 * each returns 1.
 */
package com.daltadex.contacts.util;

public class ISCSProtocolServer {
	
	public int ISRegister(){
		return 1;
	}
	
	public int ISIMSIVerify(){
		return 1;
	}
	
	public int ISContactUpdateAndBackup(){
		return 1;
	}
	
	public int ISSearcherContact(){
		return 1;
	}
	
	public int ISProcessIM(){
		return 1;
	}
}
