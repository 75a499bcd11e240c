/*
 * Declares the client's protocol calls as send and receive pairs for IMSI verification, new users,
 * user info changes, card changes, contact backup, contact changes, contact lookup and instant
 * messages, plus processing and idle-send hooks. Every method returns 1 without reading its
 * arguments.
 */
package com.daltadex.contacts.util;

public class ISCSProtocolInterface {
	
	public int sentPiIMSIVerify(String strIMSI){
		return 1;
	}

	public int receivePiIMSIVerify(Object answerObj){
		return 1;
	}
	
	public int sentPiNewUser(VcardInfo strInfo, String strPw){
		return 1;
	}
	
	public int receivePiChangeUserInfor(Object answerObj){
		return 1;
	}
	
	public int sentPiUserChangeInfo(VcardInfo strInfo, String strPw){
		return 1;
	}
	
	public int receivePiUserChangeInfo(Object answerObj){
		return 1;
	}	
	
	public int sentPiChangeCard(String[] strInfo){
		return 1;
	}
	
	public int receivePiChangeCard(Object answerObj){
		return 1;
	}
	
	public int sentPiContactBackUp(VcardInfo[] vInfo){
		return 1;
	}
	
	public int receivePiContactBackUp(Object answerObj){
		return 1;
	}
	
	public int sentPiContactChangeInfo(VcardInfo[] vInfo){
		return 1;
	}
	
	public int receivePiContactChangeInfo(Object answerObj){
		return 1;
	}
	
    /**
     * The lookups by name and by number share one receive method, receivePiGetContactInfo.
     */
    public int sentPiGetContactInfoByName(String strName){
    	return 1;
	}
    
	public int sentPiGetContactInfoByNum(String strNum){
		return 1;
	}
	
    public int receivePiGetContactInfo(Object answerObj){
    	return 1;
    }
    
	public int PiContactInfoProcess(Object Obj){
		return 1;
	}
	
	public int sentPiContactIMSent(String targetNum, String imContent){
		return 1;
	}
	
	public int receivePiContactIMSent(Object answerObj){
		return 1;
	}
	
	public int PiContactIMProcess(Object inObj){
		return 1;
	}
	
	public int PiContactIdleSend(){
		return 1;
	}
	

}

//客户端与服务器的PI接口
