/*
 * Lets the user build or edit a blacklist or private-space member list from a set of contact ids.
 * The ids arrive in the launch intent and come back from ContactsGroupLinkmanActivity. Each time
 * they pass through synchCheckedSetAndDeletedSet and a contacts query that fills a flat list,
 * which the inner adapter shows. Checking a row's box moves that id from checkedSet to deletedSet.
 * Saving either inserts a new group with member rows, when the intent had no data Uri, or updates
 * the group that Uri points to, then returns RESULT_OK and finishes.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltadex.contacts.infoHolder.ContactsGroupInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ContactsBlackListAddActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Flat list holding three strings per contact in query order: id, name, first phone number
	 * (possibly null). The adapter reads it at position*3 and counts size/3 rows.
	 */
	private List<String> contactsBlackListLinkmanListDatas; 
	/**
	 * Contact ids to show and save as members. It is replaced wholesale by the picker's result,
	 * and is null if the launch intent carried no set.
	 */
	private HashSet<String> checkedSet;                        //add contacts list checked set
	/**
	 * getIntentParams overwrites this and may leave it null. synchCheckedSetAndDeletedSet puts back an
	 * empty set before anything adds to it.
	 */
	private HashSet<String> deletedSet = new HashSet<String>();              //no checked(deleted) set
	/**
	 * Group name from the "contactsGroupName" extra. Saving is refused with a toast only when it
	 * equals the empty string.
	 */
	private String contactsBlackListName;
	/**
	 * Intent data Uri. Null means a new group is created on save; otherwise it names the existing
	 * group row to update, and its id becomes group_id.
	 */
	private Uri mUri;
	/**
	 * Expected "isBlack" or "isPrivate". It picks the titles, toasts, return path and which type
	 * column is written.
	 */
	private String isBlackOrPrivate;

	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		// requestWindowFeature has to run before setContentView, so the title bar is dropped
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_blacklist_add);
        
        /** Get params from intent */
        getIntentParams();
        
        /** Get group's linkman list datas */
        updateBlackListLinkmanListDatas();
        
        /** Initialize layout */
        initializeLayout();
	}
	
	/**
	 * Lets onResume open the picker unprompted only once, on the first resume of an existing group
	 * whose member list is empty.
	 */
	private boolean mBFirstResume = true;
	 @Override
    public void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so a picker return that still leaves the list
        // empty reaches the second branch and finishes the screen. For a new group (mUri null) the
        // flag never clears, so neither branch fires.
        if(mUri != null && contactsBlackListLinkmanListDatas.size() == 0 && mBFirstResume){
            mBFirstResume = false;
        	actionToNextActivity("contacts_group_linkman_select");
        }else if(contactsBlackListLinkmanListDatas.size() == 0 && !mBFirstResume){
        	finish();
        }
	 }
	 
	 private void initializeLayout(){
		 TextView contactsBlackListAddTitleText = (TextView)findViewById(R.id.contacts_blacklist_add_title_text);
		 TextView contactsBlackListAddText = (TextView)findViewById(R.id.contacts_blacklist_add_text);
		 
		 
		 // Headings are only changed when editing an existing group; a new group keeps the
		 // layout's own text. Any type other than "isBlack" gets the private-space wording.
		 if(mUri != null){
			 if(isBlackOrPrivate.equals("isBlack")){
		    	contactsBlackListAddTitleText.setText("编辑黑名单");
			 }else{
			    contactsBlackListAddTitleText.setText("编辑私密空间");
			 }
		 }
		 
		 if(mUri != null){
			 if(isBlackOrPrivate.equals("isBlack")){
				contactsBlackListAddText.setText("添加联系人到黑名单");
			 }else{
			    contactsBlackListAddText.setText("添加联系人到私密空间");
			 }
		 }
		           
		 if(mUri != null){
			 ContentUris.parseId(mUri);
		 }
		 
		 /** Set blacklist listview dates and layout view */
		 initEditBlackList();
		 
		 // The add area, the options menu item and the first resume all open the same picker.
		 RelativeLayout addArea = (RelativeLayout)findViewById(R.id.contacts_blacklist_add_content2);
		 addArea.setOnClickListener(this);

		 Button batchSave = (Button)findViewById(R.id.blacklist_edit_save_button);
		 batchSave.setOnClickListener(this);
		 Button batchCancel = (Button)findViewById(R.id.blacklist_edit_cancel_button);
		 batchCancel.setOnClickListener(this);
    }
	 
   private void initEditBlackList(){
	 	// With no checked ids no adapter is attached. Each call with ids attaches a fresh adapter
	 	// rather than notifying the old one, which is how picker results reach the list.
	 	if(checkedSet != null && checkedSet.size() > 0){
		    ListView contactsBlackListAddList = (ListView)findViewById(R.id.contacts_blacklist_add_list);
		    contactsBlackListAddList.setDividerHeight(0);
		    ContactsBlackListAddListAdapter contactsBlackListAddListAdapter = new ContactsBlackListAddListAdapter();
		    contactsBlackListAddList.setAdapter(contactsBlackListAddListAdapter);
	    }
    }
	 
	 private void getIntentParams(){
		 
        // Both sets travel as Serializable extras. The unchecked casts give null when an extra is
        // absent, and a value of another type throws ClassCastException here.
        Serializable sExtra = getIntent().getSerializableExtra("checkedSet");
        checkedSet = (HashSet<String>)sExtra;
        
        sExtra = getIntent().getSerializableExtra("deletedSet");
        deletedSet = (HashSet<String>)sExtra;
        
        // Name and type are only read when the intent has extras; otherwise they stay null.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
        	contactsBlackListName = bundle.getString("contactsGroupName");
        	isBlackOrPrivate = bundle.getString("isBlackOrPrivate");
        }
        
        mUri = getIntent().getData();
	 	
	 }
	 
	 private void updateBlackListLinkmanListDatas(){
		 // Ids are joined as "12,15," with a trailing comma and split again by the query method,
		 // which skips empty pieces.
		 StringBuffer filterStr = new StringBuffer();
		 
		 // Syncing first means an id that was picked again is no longer queued for removal before
		 // the list is rebuilt.
		 synchCheckedSetAndDeletedSet();
		 
		 if(checkedSet != null && checkedSet.size() > 0){ 
		     for(String checkId:checkedSet){
		    	 filterStr.append(checkId).append(",");
		     }
		 }
		 
	        /** Get linkman list data from database */
	     contactsBlackListLinkmanListDatas = getContactsBlackListLinkmanListDatas(filterStr);
		 
	 }
	 
    @Override
   	public boolean onCreateOptionsMenu(Menu menu){
   		super.onCreateOptionsMenu(menu);
   		MenuInflater inflater = getMenuInflater();
   		inflater.inflate(R.menu.contacts_group_add_option, menu);
   		return true;
   	}
    
    @Override
   	public boolean onOptionsItemSelected(MenuItem item) {
   		
   		boolean result = true;
   		
   		switch(item.getItemId()){
   		
   		    // The one handled item opens the same picker as the add area.
   		    case R.id.menu_contact_group_add_member :
   			 actionToNextActivity("contacts_group_linkman_select");
   			    
   	         break;
   		    // Other items fall through to the platform handler, and its return value is passed on.
   		    default : result = super.onOptionsItemSelected(item);
   		
   		}
   		
   		return result;
   	}
    
    protected void setMenuBackground(){

        // The factory sees every view this inflater creates. Only the icon menu item class is
        // built here. Returning null for everything else, or when creation throws, leaves
        // inflation to the default path.
        getLayoutInflater().setFactory(new LayoutInflater.Factory() {
                public View onCreateView(String name, Context context, AttributeSet attrs){
                    if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")){
                        try{
                            LayoutInflater li = getLayoutInflater();
                            final View view = li.createView(name, null, attrs);

                            // The background is set in a posted Runnable, so it runs on a later
                            // pass of this thread's message loop, after the view has been returned
                            // to the inflater.
                            new Handler().post(new Runnable(){
                                    public void run(){
                                        view.setBackgroundResource(R.drawable.menu_background);
                                    }
                                });

                            return view;
                        } catch(InflateException e){
                        } catch(ClassNotFoundException e){
                        }
                    }
                    return null;
                }
            });
    }
    
    public void onClick(View v){
        switch(v.getId()){
        case R.id.contacts_blacklist_add_content2: 	actionToNextActivity("contacts_group_linkman_select");
         	                         break;
	    	                
        // No data Uri means the screen was opened to create a group, so saving inserts; otherwise
        // it updates the group named by mUri.
        case R.id.blacklist_edit_save_button: if(mUri == null){
        	                                 saveContactsBlackList();
                                    }else{
                                   	        updateContactsBlackList();
                                    }
                                   			
	                                 break;
        case R.id.blacklist_edit_cancel_button: finish();
	    	                
	    	                           break;
    	default:
    		break;
	    }
    }
    
    private void actionToNextActivity(String to){
 		// The group name extra is always the fixed "blackList". The picker also gets the Uri and
 		// both sets, and its answer comes back through onActivityResult.
 		if("contacts_group_linkman_select".equals(to)){

 			Intent groupLinkmanSelectIntent = new Intent();
 			Bundle bundle = new Bundle();
 			bundle.putString("contactsGroupName", "blackList");
 			bundle.putString("isBlackOrPrivate", isBlackOrPrivate);
 			groupLinkmanSelectIntent.putExtras(bundle);
 			
 			groupLinkmanSelectIntent.setData(mUri);
 			
 				groupLinkmanSelectIntent.putExtra("checkedSet", checkedSet);
 				groupLinkmanSelectIntent.putExtra("deletedSet", deletedSet);
 			
			groupLinkmanSelectIntent.setClass(this, ContactsGroupLinkmanActivity.class);
			startActivityForResult(groupLinkmanSelectIntent,0);
 			
 		}else if("contacts_blacklist_list".equals(to)){
 			// The Intent naming a list activity is only result data for the caller; nothing is
 			// started from it.
 			Intent backIntent = new Intent(ContactsBlackListAddActivity.this, BlacklistActivity.class);
 		    setResult(RESULT_OK, backIntent);
 			finish();
	   	 
 		}else if("contacts_private_list".equals(to)){
 			Intent backIntent = new Intent(ContactsBlackListAddActivity.this, PrivateContactsActivity.class);
 		    setResult(RESULT_OK, backIntent);
 		    finish();
 		}
 	}
    
    /**
     * Every request code is handled the same way, and only RESULT_OK is acted on.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
   		
   	    super.onActivityResult(requestCode, resultCode, data);
   		
   		switch(resultCode){
   		    	
   			case RESULT_OK:
   				
   				// Only checkedSet is replaced; deletedSet keeps its ids, and the sync in the
   				// requery drops any that the picker returned again. A result without the extra
   				// leaves checkedSet null, so the query finds no rows.
   				checkedSet = (HashSet<String>)data.getSerializableExtra("checkedSet");
		        
		        updateBlackListLinkmanListDatas();
		        initEditBlackList();
		        
   				break;
   				
   			default :
   			
   			    break;
   		}
   	}
    
    private List<String> getContactsBlackListLinkmanListDatas(StringBuffer filterStr){
		List<String> groupLinkmanListDatas = new ArrayList<String>();
		
		List<String> selectionArgs = new ArrayList<String>();
		StringBuilder placeholders = new StringBuilder();
		// split drops the trailing empty piece, and the length check skips any other empty ones,
		// so each id gets one placeholder and one bound argument.
		for(String id : filterStr.toString().split(",")){
			if(id.length() > 0){
				placeholders.append("?,");
				selectionArgs.add(id);
			}
		}
		
		// The final -1 closes the IN list so it stays valid SQL with zero ids. For example, ids 12
		// and 15 give "_id in (?,?,-1) and flag <> '2'" with arguments {"12","15"}. Rows with flag
		// '2' are left out.
		Cursor mCursor = managedQuery(ContactsInfoHolder.ContactsColumns.CONTENT_URI, ContactsInfoHolder.PROJECTION2, "_id in ("+placeholders.toString()+"-1) and flag <> '2'", selectionArgs.toArray(new String[selectionArgs.size()]), "");
		
		// On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped and
		// an empty list is returned.
		mCursor.moveToFirst();
		
		while(mCursor.isAfterLast() == false){
			// Three entries per row, in the order the adapter reads them: the id as text, column 1
			// of PROJECTION2, and the first number found for the contact.
			groupLinkmanListDatas.add(mCursor.getInt(0)+"");
			groupLinkmanListDatas.add(mCursor.getString(1));
			String phoneNumber = ContactsInfoHolder.getFistNumOfContacts(mCursor, null);
			groupLinkmanListDatas.add(phoneNumber);
			
			mCursor.moveToNext();
		}
		
		return groupLinkmanListDatas;
	}
    
    /**
     * Creating a group writes one group row with flag "1", then one link row per checked id. The
     * type pair is "0"/"-1" for a blacklist, "-1"/"0" for private, and "-1"/"-1" for any other
     * type value.
     */
    private void saveContactsBlackList(){
    	// A null name also passes, since only the empty string is refused.
    	if(!"".equals(contactsBlackListName)){
    		ContentValues values = new ContentValues();
            values.put("name", contactsBlackListName);
            values.put("flag", "1");
    		// This local Uri names the new group row; the field mUri keeps its own value.
    		Uri mUri = getContentResolver().insert(ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI, values);
    		if(checkedSet != null && checkedSet.size() > 0){
    			// parseId reads the new group's id from the last path segment of the returned Uri.
    			long groupId = ContentUris.parseId(mUri);
                values.clear();
    			values.put("group_id", groupId+"");
    			if("isBlack".equals(isBlackOrPrivate)){
        			values.put("blacklist_type", "0");
        			values.put("hidden_type", "-1");
    			}else if("isPrivate".equals(isBlackOrPrivate)){
    				values.put("blacklist_type", "-1");
        			values.put("hidden_type", "0");
    			}else{
    				values.put("blacklist_type", "-1");
        			values.put("hidden_type", "-1");
    			}
    			
	            // The same ContentValues is reused, so each insert carries the shared group and
	            // type columns plus this iteration's contact_id.
	            for(String contactsId:checkedSet){
	        	    values.put("contact_id", contactsId);
	        	    values.put("flag", "1");
	        	    getContentResolver().insert(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, values);
	            }
    		}
            
            // The toast and return path depend only on the type; any value other than "isBlack"
            // goes back as the private list.
            if(isBlackOrPrivate.equals("isBlack")){
            	Toast.makeText(this, "添加黑名单成功！", Toast.LENGTH_LONG).show();
            	actionToNextActivity("contacts_blacklist_list");
            }else{
                Toast.makeText(this, "添加私密联系人成功！", Toast.LENGTH_LONG).show();
                actionToNextActivity("contacts_private_list");
            }
    		
    	}else{
    		Toast.makeText(this, "分组名称不能为空！", Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Group rows, existing member rows and removed ones are marked flag "3", new member rows "1".
     * Rows are never deleted. The blacklist and the private space share one row per contact, so
     * only this list's own type changes: "0" for a contact joining it, "-1" for one removed, and a
     * member keeps the type chosen on its spinner.
     */
    private void updateContactsBlackList(){
    	// mUri must end in a numeric id, which becomes the group_id of every member row below.
    	long groupId = ContentUris.parseId(mUri);
    	// Any type other than "isBlack" writes hidden_type.
    	String ownType = "isBlack".equals(isBlackOrPrivate) ? "blacklist_type" : "hidden_type";
    	if(!"".equals(contactsBlackListName)){
    		
    		ContentValues values = new ContentValues();
            values.put("name", contactsBlackListName);
            values.put("flag", "3");
    		// The group row is renamed in place.
    		getContentResolver().update(mUri, values, null, null);
    		
    		if(checkedSet != null && checkedSet.size() > 0){
                values.clear();
    			values.put("group_id", groupId+"");
    			if("isBlack".equals(isBlackOrPrivate)){
        			values.put("blacklist_type", "0");
        			values.put("hidden_type", "-1");
    			}else if("isPrivate".equals(isBlackOrPrivate)){
    				values.put("blacklist_type", "-1");
        			values.put("hidden_type", "0");
    			}else{
    				values.put("blacklist_type", "-1");
        			values.put("hidden_type", "-1");
    			}
    			
	            for(String contactsId:checkedSet){
	        	    Cursor cursor = managedQuery(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, ContactsToGroupInfoHolder.PROJECTION, "group_id = ? and contact_id = ?", new String[]{groupId+"", contactsId} ,"");
	        	    // A contact with no link row yet is inserted with the full type pair set
	        	    // above. For an existing row, a blacklist_type of "-1" left by an earlier
	        	    // removal becomes "0", while a row already at "0" keeps its value.
	        	    if(cursor.getCount() == 0){
	        	    	values.put("contact_id", contactsId);
	            	    values.put("flag", "1");
		        	    getContentResolver().insert(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, values);
	        	    }else{
	        	    	ContentValues own = new ContentValues();
	        	    	cursor.moveToFirst();
	        	    	if("-1".equals(cursor.getString(cursor.getColumnIndex(ownType)))){
	        	    		own.put(ownType, "0");
	        	    	}
		        	    own.put("flag", "3");
			        	getContentResolver().update(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, own, "group_id = ? and contact_id = ?", new String[]{groupId+"", contactsId});
	        	    }
	            }
    		}
    		
    		if(deletedSet != null && deletedSet.size() > 0){
        		// Clearing drops group_id and both types, so only this list's type and the flag
        		// change on removed members. The list query then leaves them out.
        		values.clear();
                for(String contactsId:deletedSet){
        	        values.put(ownType, "-1");
        	        values.put("flag", "3");
        	        getContentResolver().update(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, values, "group_id = ? and contact_id = ?", new String[]{groupId+"", contactsId});
                }
    		}
            
            if(isBlackOrPrivate.equals("isBlack")){
            	Toast.makeText(this, "添加黑名单成功！", Toast.LENGTH_LONG).show();
            	actionToNextActivity("contacts_blacklist_list");
            }else{
                Toast.makeText(this, "添加私密联系人成功！", Toast.LENGTH_LONG).show();
                actionToNextActivity("contacts_private_list");
            }
    		
    	}else{
    		Toast.makeText(this, "分组名称不能为空！", Toast.LENGTH_LONG).show();
    	}
    }
    
    private void synchCheckedSetAndDeletedSet(){
    	if(deletedSet == null) deletedSet = new HashSet<String>();
    	// An id present in both sets counts as kept. For example, checkedSet {5} and deletedSet
    	// {5, 9} leave deletedSet as {9}.
    	if(checkedSet != null && checkedSet.size() > 0 && deletedSet.size() > 0){
        	for(String contactsId:checkedSet){
        		if(deletedSet.contains(contactsId)){
        			deletedSet.remove(contactsId);
        		}
        	}
    	}
    }
    
    /**
     * Reads the activity's flat list field directly, so a requery followed by notifyData is enough
     * to refresh it.
     */
    private class ContactsBlackListAddListAdapter extends BaseAdapter {
    	
    	/**
    	 * These fields only hold the most recently built row, since getView overwrites them on
    	 * each call.
    	 */
    	private View contactsGroupAddListItemLayout;
		private TextView contactsGroupAddListItemId;
		private TextView contactsGroupAddListItemName;
		private TextView contactsGroupAddListItemMobile;
		
		public void notifyData(){
			notifyDataSetChanged();
		}
		
		public int getCount() {
			// Three list entries make one row; for example, nine entries give three rows.
			return contactsBlackListLinkmanListDatas.size()/3;
		}
		
		public Object getItem(int position) {
			return null;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call, and convertView is not reused.
			contactsGroupAddListItemLayout = li.inflate(R.layout.contacts_group_linkman_list_item, null);
			
			// Even and odd positions alternate between two backgrounds.
			if(position%2 == 0){
				contactsGroupAddListItemLayout.setBackgroundResource(R.drawable.list_contact_1);
			}else{
				contactsGroupAddListItemLayout.setBackgroundResource(R.drawable.list_contact_2);
			}
			
			contactsGroupAddListItemId = (TextView)contactsGroupAddListItemLayout.findViewById(R.id.contacts_group_linkman_id);
			contactsGroupAddListItemName = (TextView)contactsGroupAddListItemLayout.findViewById(R.id.contacts_group_linkman_name);
			contactsGroupAddListItemMobile = (TextView)contactsGroupAddListItemLayout.findViewById(R.id.contacts_group_linkman_mobile);
			
			contactsGroupAddListItemId.setText(contactsBlackListLinkmanListDatas.get(position*3));
			contactsGroupAddListItemName.setText(contactsBlackListLinkmanListDatas.get(position*3+1));
			// A contact without a number has null here and is shown as a single space.
			if(contactsBlackListLinkmanListDatas.get(position*3+2) == null ){
				contactsGroupAddListItemMobile.setText(" ");
			}else{
		        contactsGroupAddListItemMobile.setText(contactsBlackListLinkmanListDatas.get(position*3+2));
			}
			
			CheckBox contactGroupLinkmanItemSelect = (CheckBox)contactsGroupAddListItemLayout.findViewById(R.id.contacts_group_linkman_item_select);
			// The box's text carries the contact id, which the listener reads back to know which
			// contact to drop.
			contactGroupLinkmanItemSelect.setText(contactsBlackListLinkmanListDatas.get(position*3));    
			contactGroupLinkmanItemSelect.setButtonDrawable(R.drawable.contact_group_add_list_select);
			contactGroupLinkmanItemSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                    // Checking a box removes that contact, and unchecking does nothing. The id has
                    // to leave checkedSet before the requery, or the sync inside the requery would
                    // take it back out of deletedSet.
                    if(isChecked){
                    	deletedSet.add(buttonView.getText().toString());
                    	checkedSet.remove(buttonView.getText().toString());
                    	
                    	updateBlackListLinkmanListDatas();
                    	// The list then rereads the field the requery just replaced, so the row
                    	// disappears.
                    	ContactsBlackListAddListAdapter.this.notifyData();
			        }
				}
				
			});	
			return contactsGroupAddListItemLayout;
		}
    }
    
}
