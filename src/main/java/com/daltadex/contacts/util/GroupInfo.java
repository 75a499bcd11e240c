/*
 * Loads contact groups from the group content provider into the app-wide mGroupList and keeps that
 * list in step as groups are added, deleted, renamed or emptied. getGroupDisplayListFromDb must
 * run first, since it creates mApp.mGroupList in descending id order and the other methods search
 * and edit it. Each edit that finds its target sends the update_group_status broadcast so screens
 * can refresh.
 */
package com.daltadex.contacts.util;

import android.database.Cursor;

import com.daltadex.contacts.infoHolder.ContactsGroupInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.ui.ContactsApp;

import java.util.ArrayList;

public class GroupInfo { 
	
	 public int groupId;
	 public String groupName;
	 public int count; 
	 
	 public static final int ALL_CONTACTS = 1;
	 public static final int COMMON_CONTACTS = 2;
	 public static final int PRIVATE = 3;
	 public static final int COLLEAGUE = 4;
	 public static final int KINSMAN = 5;
	 public static final int VIP = 6;
	 
	 public static ArrayList<GroupInfo> getGroupDisplayListFromDb(ContactsApp mApp){
			// Replaces the list on every call, so changes the methods below made only in memory
			// are lost on reload.
			mApp.mGroupList = new ArrayList<GroupInfo>();
            //---retrieve the groups---
			Cursor mCursor = mApp.getContentResolver().query(
						                ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI, 
						                ContactsGroupInfoHolder.PROJECTION,
						                "flag <> '2' and id <> '3' and id <> '5'", null, "id desc");
			// Rows arrive in descending id order; the filter leaves out rows whose flag is '2' and
			// the ids 3 and 5.
			mCursor.moveToFirst();		
			while(!mCursor.isAfterLast()){
					GroupInfo temGroupInfo = new GroupInfo();
					temGroupInfo.groupId = mCursor.getInt(0);
					temGroupInfo.groupName = mCursor.getString(1);
					// A group with exactly this name is skipped, neither counted nor listed.
					if(temGroupInfo.groupName.equals("私密组")){
						mCursor.moveToNext();
						continue;
					}
					
					if(ALL_CONTACTS == temGroupInfo.groupId){
						if(mApp.mContactList != null){
							// Count is the contact list size minus one, e.g. 11 entries give 10;
							// with no contact list the count stays 0.
							temGroupInfo.count = mApp.mContactList.size()-1;
						}
					}
					else{
						// Other groups are counted by their membership rows for this group_id
						// whose flag is not '2', one query per group.
						Cursor mCursor2 = mApp.getContentResolver().query(
				  				  ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
				  				  ContactsToGroupInfoHolder.PROJECTION, 
				  				  "group_id = " + mCursor.getInt(0)+ " and flag <> '2'", null, "");		
						temGroupInfo.count =  mCursor2.getCount();			
						mCursor2.close();
					}

					mApp.mGroupList.add(temGroupInfo);
					mCursor.moveToNext();
			  }
			mCursor.close(); 
			return mApp.mGroupList;
		}
	
	 //1--success   0--fail
	 public static int addNewGroup(GroupInfo info,ContactsApp mApp){
		 // Returns 1 on insert, 0 for a null group or a name already in the list. The insert index
		 // is the first entry whose id is not above the new id, keeping descending order: ids
		 // 6,4,2 plus 5 stop at index 1, giving 6,5,4,2.
		 int iCycle = 0;
		 if(info == null )
		 {
			 return 0;
		 }
		 
		 for(GroupInfo temInfo:mApp.mGroupList){
			 if(info.groupName.equals(temInfo.groupName)){
				return 0; 
			 }
		 }
		 for(GroupInfo temInfo:mApp.mGroupList){
			 if(info.groupId >= temInfo.groupId){
				 break;
			 }
			 iCycle++;
		 }
		  
		 mApp.mGroupList.add(iCycle, info);
		 GroupInfo.updateGroupListStatus(mApp);
		 return 1;
	 }
	
	 public static void deleteGroup(int groupId,ContactsApp mApp){
		 // Only the first entry with the id is removed; an unknown id changes nothing and sends no
		 // broadcast.
		 int incre = -1;
		 for(GroupInfo temInfo:mApp.mGroupList){
			 if(groupId == temInfo.groupId){
				 incre = mApp.mGroupList.indexOf(temInfo);
				 break;
			 }
		 }
		 
		 if( incre != -1 ){
			 mApp.mGroupList.remove(incre);
			 GroupInfo.updateGroupListStatus(mApp);
		 } 
	 }
	 
	 public static void updateGroup(GroupInfo info,ContactsApp mApp){
		 if(info == null ){
			 return;
		 }
		 
		 for(GroupInfo temInfo:mApp.mGroupList){
			 if(info.groupId == temInfo.groupId){
				 // The incoming group's id picks the entry; its name and count are copied onto it.
				 temInfo.groupName = info.groupName;
				 temInfo.count = info.count;
				 GroupInfo.updateGroupListStatus(mApp);
				 return;
			 }
		 }
	 }
	 
	 public static void clearGroup(int groupId,ContactsApp mApp){
		 for(GroupInfo temInfo:mApp.mGroupList){
			 if(groupId == temInfo.groupId){
				 // Only the in-memory count is zeroed.
				 temInfo.count = 0;
				 GroupInfo.updateGroupListStatus(mApp);
				 return;
			 }
		 }
	 }
	 
	 public static void updateGroupListStatus(ContactsApp mApp){
		 // Receivers listening for this action string refresh their group views.
		 android.content.Intent broadcastintent =new android.content.Intent("update_group_status");
		 mApp.sendBroadcast(broadcastintent);
	 }
}
