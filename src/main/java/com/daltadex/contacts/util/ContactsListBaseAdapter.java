/*
 * Binds a list of ContactInfo records to rows of the vlist layout, showing each contact's photo,
 * name, mobile number and an online marker. Rows are recycled: the first time a row is inflated, a
 * holder of its child views is stored as the view's tag, and later binds read it back. Callers
 * pass the list in with setAdapterData and then call notifyData to redraw. An optional click
 * listener set with setImageClickListener goes on each row's icon, and the icon's tag carries the
 * row position so one listener can tell rows apart.
 */
package com.daltadex.contacts.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltadex.contacts.ui.ContactsApp;
import com.daltadex.contacts.ui.R;

import java.util.ArrayList;

public class ContactsListBaseAdapter extends BaseAdapter {
	
	/**
	 * Attached to a row's icon only while it is non-null at bind time, so rows bound before it is
	 * set pick it up the next time they are rebound.
	 */
	public View.OnClickListener imageOnClickListener = null;
	private LayoutInflater mInflater;
	private ArrayList<ContactInfo> mList = null;
	/**
	 * Scratch field overwritten on every getView call with the contact being bound.
	 */
	private ContactInfo temContact;
	private String mTempStr;
	private ContactsApp mApp;
	
	public ContactsListBaseAdapter(Context context) {
	    mApp = (ContactsApp)context.getApplicationContext();
		mInflater = LayoutInflater.from(context);
	}

	 /**
	  * Keeps the caller's list object itself, so later changes to that list show up after
	  * notifyData.
	  */
	 public void setAdapterData(ArrayList<ContactInfo> list){
		 mList = list;
	 }
	 
	 public void setImageClickListener(View.OnClickListener temClickListener){
		 imageOnClickListener = temClickListener;
	 }
	 
	 public void notifyData(){
		 notifyDataSetChanged();
	 }
	
	@Override
	public int getCount() {
		// A null list gives zero rows, so the list can be shown before any data is set.
		return mList!=null?mList.size():0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderBase holder;
			// A new row gets a holder built once from findViewById; a reused row takes its holder
			// back from the tag.
			if (convertView == null) {
				holder = new ViewHolderBase();
				// Inflated with no parent, so the layout's root layout parameters are not applied
				// from the ListView.
				convertView = mInflater.inflate(R.layout.vlist, null);
				holder.img_top_line = (ImageView) convertView.findViewById(R.id.img_top_line);
				holder.img_letter = (ImageView)convertView.findViewById(R.id.img_letter);
				holder.img_icon = (ImageView) convertView.findViewById(R.id.img);
				holder.contact_name =	(TextView)convertView.findViewById(R.id.contact_name);
				holder.contact_num =  (TextView)convertView.findViewById(R.id.contact_num);
				holder.is_online = (ImageView)convertView.findViewById(R.id.is_online);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderBase) convertView.getTag();
			}
			
			// getCount keeps position below the list size, so this read stays in range.
			temContact = mList.get(position);
			
			convertView.setBackgroundResource(R.drawable.bg_list);

			// A non-empty photoId is parsed as a URI and read through the app's ContentResolver;
			// ISTools reads at most ICON_SIZE_LIMITED bytes and decodes them into the icon bitmap.
			if(temContact.photoId != null && !"".equals(temContact.photoId)){
				try{
						Bitmap bm = ISTools.getPicFromBytes(ISTools.getBytesFromInputStream(mApp.getContentResolver().openInputStream
																	  (Uri.parse(temContact.photoId)),ContactInfo.ICON_SIZE_LIMITED)
																	  , null);
						holder.img_icon.setImageBitmap(bm);
				}
				catch(Exception e){
				
				}
			}
			else{
				// The bitmap is cleared so the default person drawable set as background is what
				// shows.
				holder.img_icon.setImageBitmap(null);
				holder.img_icon.setBackgroundResource(R.drawable.icon_man);
			}
			
			if(imageOnClickListener != null){
				holder.img_icon.setOnClickListener(imageOnClickListener);
			}	
			
			holder.img_top_line.setBackgroundResource(R.drawable.line_green_samller );

			
			holder.contact_name.setText(temContact.contactName);
			
			if(temContact.mobileNum == null && "".equals(temContact.mobileNum)){
				holder.contact_num.setText("");
			}
			else{
				holder.contact_num.setText(temContact.mobileNum);
			}
			
			// A positive status shows the online icon; zero or a negative status clears the
			// background with resource 0.
			if(temContact.status == 0){
			    holder.is_online.setBackgroundResource(0);
			}else if(temContact.status>0){
				holder.is_online.setBackgroundResource(R.drawable.icon_online);
			}else{
			    holder.is_online.setBackgroundResource(0);
			}
			
			// The position tag lets the shared icon click listener find which contact was tapped.
			holder.img_icon.setTag(position);
			
		return convertView;
	}	
}
