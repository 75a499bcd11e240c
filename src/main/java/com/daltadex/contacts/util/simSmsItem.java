/*
 * Holds one SMS record: storage, record id, timestamp, address and text.
 */
package com.daltadex.contacts.util;

class simSmsItem {
	byte storage;
	short recordId;
	String sTimeStamp;
	String smsAddress;
	String smsContent;
}
