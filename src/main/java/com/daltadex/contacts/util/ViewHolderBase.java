package com.daltadex.contacts.util;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one list row's views; the fields are filled and read directly.
 */
class ViewHolderBase {
	//the first letter image 
	public ImageView img_letter; 	
	//the contact icon
    public ImageView img_icon;
	
	public ImageView is_online;
	//the contact name
	public TextView  contact_name;

	//the contact phone number
	public TextView  contact_num;
	//the top line
	public ImageView img_top_line;
}
