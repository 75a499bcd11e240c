package com.daltadex.contacts.util;

/**
 * Plain holder for one vCard entry; fields are set directly.
 */
class VcardInfo {
    //vcard info contact name
    public String contactName;
    //the vcard number
    public String userNumber;
}
