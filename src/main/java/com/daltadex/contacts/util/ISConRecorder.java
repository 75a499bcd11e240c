/*
 * Holds a public list of call and message records with create, destroy, record and lookup methods
 * that return fixed values without touching the list.
 */
package com.daltadex.contacts.util;

import java.util.Date;
import java.util.List;

public class ISConRecorder {
	
	public List<SingleConRecorderInfo> recorderList;
	
	public int CreateRecorderList(){
		return 1;
	}
	
	public int DestroyRecorderList(){
		return 1;
	}
	
	public int crCallReceive(String strNum, Date iStart, int iDur, int iType){
		return 0;
	}
	
	public int crMsgSaveRecorde(String strNum, Date iStart, int iCount){
		return 0;
	}
	
	public SingleConRecorderInfo getConRecorder(String strName){
		return null;
	}
}
