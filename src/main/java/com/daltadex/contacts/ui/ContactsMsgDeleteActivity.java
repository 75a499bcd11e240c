/*
 * Lists stored chat messages of one type, with a checkbox on each row, and deletes the checked
 * messages after a confirmation. onCreate reads msg_type, then displayView queries the content
 * provider for rows whose message_type equals that string and binds them through a cursor adapter.
 * The checked row ids live in checkedSet: the checkbox listeners fill it and bindView reads it
 * back, so a selection survives row recycling. The OK button opens a confirmation dialog;
 * confirming deletes each checked id, clears the set and queries again to rebuild the list.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.daltadex.contacts.infoHolder.ContactsImInfoHolder;
import com.daltadex.contacts.util.ISTools;

import java.util.HashSet;

public class ContactsMsgDeleteActivity extends Activity implements View.OnClickListener{

	/**
	 * Row _id values kept as strings; this set is the only record of the selection and is shared
	 * by the checkbox listeners, bindView and deleteSelectedMsgData.
	 */
	private HashSet<String> checkedSet = new HashSet<String>();
	
	private String mMsgTypeStr;
	private ListView mList;
	private Button mOkBtn;
	private Button mCancelBtn;
	private Cursor mCursor;
	/**
	 * Scratch string reused for a photo path, a row id and a selection clause; it carries no
	 * meaning from one call to the next.
	 */
	private String mTempStr;
	private int mMsgTyp;
	
	MsgDeleteCursorAdapter mDdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if(intent != null){
			// Null when the extra is missing, which makes displayView skip the query and leave the
			// list empty.
			mMsgTypeStr = intent.getStringExtra("msg_type");
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_msg_delete);
		initialView();
		displayView();
	}
	
	private class MsgDeleteCursorAdapter extends ResourceCursorAdapter
	{
		public MsgDeleteCursorAdapter(Context context, int layout, Cursor c) 
		{
			super(context, layout, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) 
		{
			ViewHolder holder = (ViewHolder) view.getTag();
			
			// The photo column holds a file path that is decoded again on every bind.
			mTempStr = cursor.getString(ContactsImInfoHolder.PHOTO_ID_COLUMN);
			
			if (mTempStr != null) 
			{
				// BitmapFactory.decodeFile returns null for a file it cannot decode, which leaves
				// the image empty.
				holder.img.setImageBitmap(BitmapFactory.decodeFile(mTempStr));
			} else {
				holder.img.setImageDrawable(null); // a recycled row's photo goes
				holder.img.setBackgroundResource(R.drawable.icon_man);
			}
			
			holder.name.setText(cursor.getString(ContactsImInfoHolder.NAME_COLUMN));
			// The time is stored as numeric text and parsed to a long before ISTools formats it
			// with mode 1; text that is not numeric makes parseLong throw.
			holder.time.setText(ISTools.calenderToFormatString(Long.parseLong(cursor.getString(ContactsImInfoHolder.TIME_COLUMN)), 1));
			holder.msg.setText(cursor.getString(ContactsImInfoHolder.MESSAGE_STR_COLUMN));

			mTempStr = String.valueOf(cursor.getInt(ContactsImInfoHolder._ID_COLUMN));
			// Tag first so the check listener of a recycled row sees this row's id
			holder.checkBox.setTag(mTempStr);
			// setChecked calls the listener only when the state changes, and then it only adds an
			// id that is already in the set or removes one that is absent, so the set is
			// unchanged.
			holder.checkBox.setChecked(checkedSet.contains(mTempStr));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) 
		{
			// The superclass inflates the row layout given to the constructor.
			View view =  super.newView(context, cursor, parent);
			
			final ViewHolder holder = new ViewHolder();
			holder.img = (ImageView) view.findViewById(R.id.imgMsgIcon);
			holder.name = (TextView) view.findViewById(R.id.msg_name);
			holder.time = (TextView) view.findViewById(R.id.msg_time);
			holder.msg = (TextView) view.findViewById(R.id.msg_info);
			
			holder.checkBox = (CheckBox) view.findViewById(R.id.contacts_msg_item_delete_select);
			// One listener per inflated row reads the id from the tag at the moment of the click,
			// so it stays correct after the row is rebound to another message.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
					if(isChecked){
						checkedSet.add((String)buttonView.getTag());
					}
					else{
						checkedSet.remove((String)buttonView.getTag());
					}
				}
			});
			view.setTag(holder);
			
			return view;
		}
		
	}
	
	/**
	 * View holder for the views in each message row.
	 */
	private final class ViewHolder {
		public CheckBox checkBox;
		public ImageView img;
		public TextView name;
		public TextView time;
		public TextView msg;
	}	
	private void initialView()
	{
		mList = (ListView)findViewById(R.id.contacts_delete_list);
		
		mOkBtn = (Button)findViewById(R.id.contacts_delete_ok_btn);
		mOkBtn.setOnClickListener(this);
		
		mCancelBtn = (Button)findViewById(R.id.contacts_delete_cancel_btn);
		mCancelBtn.setOnClickListener(this);
	}
	
	private void displayView()
	{
		// Without a type nothing is queried and no adapter is set.
		if(mMsgTypeStr != null)
		{
			if(mMsgTypeStr.equals("autosend")){
				mMsgTyp = 3;
			}
			else if(mMsgTypeStr.equals("delevery")){
				mMsgTyp = 2;
			}
			else if(mMsgTypeStr.equals("receive")){
				mMsgTyp = 1;
			}
			
			mTempStr = "message_type = ?";
			// managedQuery ties the cursor's lifecycle to this activity.
			mCursor = managedQuery(	ContactsImInfoHolder.ContactsImColumns.CONTENT_URI, 
									ContactsImInfoHolder.PROJECTION,
									mTempStr, 
									new String[] { mMsgTypeStr }, 
									null);
			
			mDdapter = new MsgDeleteCursorAdapter(this, R.layout.contacts_msg_delete_item, mCursor);
			
			mList.setAdapter(mDdapter);
		}
	}
	
	private void deleteSelectedMsgData(){
		int iCount = checkedSet.size();
		if(iCount != 0){
			// Each selected id is removed with its own delete call that matches on _id.
			for(String str : checkedSet){
				getContentResolver().delete(ContactsImInfoHolder.ContactsImColumns.CONTENT_URI, "_id = ?", new String[] { str });
			}
			// Clearing the set stops deleted ids from counting toward the next OK press.
			checkedSet.clear();
		}
	}
	
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.contacts_delete_ok_btn:
				// With an empty selection the user only gets a toast, and no dialog appears.
				if(checkedSet.size() == 0){
					Toast.makeText(this, "请选择需要删除的消息！", Toast.LENGTH_LONG).show();
					return;
				}
				// Builds the dialog by calling onCreateDialog directly, then shows it.
				Dialog mDialog = onCreateDialog(1);
				mDialog.show();
				break;
			case R.id.contacts_delete_cancel_btn:
				finish();
				break;
			default:
				break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog mDialog = null;
		switch(id){
		case 1:
			mDialog = new AlertDialog.Builder(this)
		    .setTitle("删除消息记录")
		    .setMessage("是否确定删除这些消息？")
		    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	deleteSelectedMsgData();
		        	Toast.makeText(ContactsMsgDeleteActivity.this, "消息已删除！", Toast.LENGTH_LONG).show();
		        	removeDialog(1);
		        	// Queries again after deleting and replaces the adapter, so the list no longer
		        	// shows the removed rows.
		        	mCursor = managedQuery(	ContactsImInfoHolder.ContactsImColumns.CONTENT_URI, 
								ContactsImInfoHolder.PROJECTION, 
								"message_type = ?", 
								new String[] { mMsgTypeStr }, 
								null);
		        	mDdapter = new MsgDeleteCursorAdapter(	ContactsMsgDeleteActivity.this,
									R.layout.contacts_msg_delete_item,
									mCursor);
		        	mList.setAdapter(mDdapter);
		         }
		    })
		    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {

		            /* User clicked Cancel */
		        	removeDialog(1);
		        }
		    })
		   .create();
		   break;
		}
		return mDialog;
	}
}
