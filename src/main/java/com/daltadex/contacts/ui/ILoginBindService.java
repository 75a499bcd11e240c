/*
 * Setters for a phone number, password, auto-login switch, lOrR flag and reqans, plus a string
 * state getter.
 */
package com.daltadex.contacts.ui;

public interface ILoginBindService {
	void setPhoneNumber(String pn);

	void setPassword(String pw);

	void setOIfAutoLogin(boolean b);

	void setLOrRFlag(String lOrR);

	void setReqans(String reqans);
	
	String getState();
}
