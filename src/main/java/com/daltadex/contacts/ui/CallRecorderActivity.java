/*
 * Shows the device call log as a list, newest first, filtered by the call type held in mTypeId.
 * displayView turns mTypeId into a selection in mWhere, and setListAdapter queries
 * Calls.CONTENT_URI with it and binds rows through CallCursorAdapter, which rewrites the date and
 * type columns as readable labels. A long press stores the row id in selItem and opens dialog 5, a
 * list built by MyListAdapter. The activity handles taps on both the call list and the dialog
 * lists in onItemClick, matching the text of a tapped TextView against the label constants. Dialog
 * ids 0 to 3 confirm a bulk delete of every record matching mWhere.
 */
package com.daltadex.contacts.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
* 通话记录
*/
public class CallRecorderActivity extends ListActivity implements OnItemClickListener, OnItemLongClickListener {
	
	/**
	 * Cursor from the latest managedQuery, so the activity manages its lifecycle; each filter
	 * change replaces it.
	 */
	private Cursor mCursor;
	private ListView mListView;
	/**
	 * Selection used both by the list query and by the bulk delete in dialogs 0 to 3, so a
	 * confirmed delete removes exactly the rows being shown.
	 */
	private String mWhere;
	private List<Map<String, Object>> mMap;
	private int mTypeId;
	private String mTempStr;
	/**
	 * _id of the call row last long-pressed, read by the single-record delete option.
	 */
	private long selItem = 0;
    private TextView mTextView;
	
	/**按类型显示常量*/
	public static int VALUE_CALLRECORDER_ALL 		= 0;
    public static int VALUE_CALLRECORDER_MISSED 	= 1;
    public static int VALUE_CALLRECORDER_INCOMING 	= 2;
    public static int VALUE_CALLRECORDER_OUTGOING 	= 3;
    
	/**
	 * Labels shown in dialog 4 and also the keys onItemClick compares against, so changing a label
	 * changes which branch a tap reaches.
	 */
	public static String STRING_CALLRECORDER_ALL 		= "所有通话";
    public static String STRING_CALLRECORDER_MISSED 	= "未接来电";
    public static String STRING_CALLRECORDER_INCOMING 	= "已接来电";
    public static String STRING_CALLRECORDER_OUTGOING 	= "已拨电话";
	
	public static String STRING_DISPLAY_CR_DETAIL_RECORDER	= "查看详细通话记录";
	public static String STRING_DISPLAY_DELETE_FROM_CR		= "从通话记录中删除";
	public static String STRING_DISPLAY_CONTACTS_INFO		= "查看联系人";
	public static String STRING_DISPLAY_GET_CONTACTS_INFO	= "已拨电话";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.callrecorder);
		
		Intent temIntent = getIntent();
		if (temIntent != null){
			mWhere = temIntent.getStringExtra("where");
		}
		// Must run before displayView, because setListAdapter sets its adapter on mListView.
		initialView();
     	
		mTypeId = VALUE_CALLRECORDER_ALL;
		displayView();
    }
	
	/**
	*初始化
	*/
	private void initialView(){
		mListView = getListView();
		mListView.setDividerHeight(0);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
	}
	
	/**
	 * Turns mTypeId into a selection on the type column; for example mTypeId 2 gives "type = '1'",
	 * since Calls.INCOMING_TYPE is 1, and 0 clears the filter. An unknown value leaves the
	 * previous mWhere in place.
	 */
	private void displayView(){
		
		switch (mTypeId) {
		case 0:
			mWhere = null;
			break;
		case 1:
			mWhere = Calls.TYPE + " = '" + Calls.MISSED_TYPE + "'";
			break;
		case 2:
			mWhere = Calls.TYPE + " = '" + Calls.INCOMING_TYPE + "'";
			break;
		case 3:
			mWhere = Calls.TYPE + " = '" + Calls.OUTGOING_TYPE + "'";
			break;
		default:
			break;
		}
		
		setListAdapter(mWhere,null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
       
        return true;
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
		RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.contacts_add_pic,null);
		ListView temListView = (ListView)layout.findViewById(R.id.contacts_add_pic_list);

		AlertDialog okDeleteRecorder = null;
		if (4 == id){
			
			MyListAdapter mlAdapter=new MyListAdapter(id); 
			temListView.setAdapter(mlAdapter);
			// Taps in the dialog list go to this activity's onItemClick, the same handler as the
			// call list.
			temListView.setOnItemClickListener(this);
			
	       	okDeleteRecorder = new AlertDialog.Builder(this)
	       		.setTitle("选择标签")
                .setOnCancelListener(new OnCancelListener(){
					public void onCancel(DialogInterface dialogCancel) {
						// removeDialog discards the cached dialog, so the next showDialog calls
						// onCreateDialog again and builds a fresh one.
						removeDialog(4);						
					}})
               .create();
	       	okDeleteRecorder.setView(layout,0,0,0,0);
		}
		else if (5 == id){
			MyListAdapter mlAdapter=new MyListAdapter(id); 
			temListView.setAdapter(mlAdapter);
			temListView.setOnItemClickListener(this);
			
	       	okDeleteRecorder = new AlertDialog.Builder(this)
	       		.setTitle("选择标签")
               .setOnCancelListener(new OnCancelListener(){
					public void onCancel(DialogInterface dialogCancel) {
						removeDialog(5);						
					}})
              .create();
	       	okDeleteRecorder.setView(layout,0,0,0,0);

		}
		else if (id <= 3){

			String titleStr = "删除记录";
			String msgStr = "是否确定删除记录？";
	        // The id only picks the title and message; the rows deleted are chosen by mWhere.
	        switch(id) {
	        case 0:
	        	titleStr = "删除所有记录";
	        	msgStr = "是否确定删除所有通话记录？";
	        	break;
	        case 1:
	        	titleStr = "删除所有未接电话记录";
	        	msgStr = "是否确定删除所有未接电话记录？";
	        	break;
	        case 2:
	        	titleStr = "删除所呼入记录";
	        	msgStr = "是否确定删除所有呼入记录？";
	        	break;
	        case 3:
	        	titleStr = "删除所有拨出记录";
	        	msgStr = "是否确定删除所有拨出记录？";
	        	break;
	        default:
	        	break;
	        }
	        
	        okDeleteRecorder = new AlertDialog.Builder(this)
	            .setTitle(titleStr)
	            .setMessage(msgStr)
	            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// With mWhere null, as after choosing all calls, this deletes every call
	                	// log row.
	                	getContentResolver().delete(Calls.CONTENT_URI, mWhere, null);
	        			removeDialog(id);
	                }
	            })
	            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	removeDialog(id);
	                }
	            })
	            .create();

		}
        return okDeleteRecorder;
    }
	
	/**
	*设置列表项
	*where 显示条件
	*order 显示顺序
	*/
	protected void setListAdapter(String where, String order){
		// Newest first unless the caller gives an order.
		if (order == null) order = "date DESC";
		mCursor = managedQuery(Calls.CONTENT_URI, null, where, null, order);
        // The two arrays are paired by index, so number goes to TextNumber and date to
        // TextDuration; CallCursorAdapter walks them by the length of the view id array.
        CallCursorAdapter adapter = new CallCursorAdapter(this,R.layout.call_recorder_info, mCursor,new String[]{"number", "name", "date", "type"},
							new int[]{R.id.TextNumber, R.id.TextName, R.id.TextDuration, R.id.TextType});
		mListView.setAdapter(adapter);
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int arg2, long id) {
		// Only TextView rows, as built by MyListAdapter, are matched by label.
		if (view instanceof TextView){
			mTempStr = (String)((TextView)view).getText();
			// The four type labels come from dialog 4: each sets the filter, closes the picker and
			// requeries.
			if (mTempStr.equals(STRING_CALLRECORDER_ALL)){
				mTypeId = VALUE_CALLRECORDER_ALL;
				removeDialog(4);
				displayView();
			}
			else if (mTempStr.equals(STRING_CALLRECORDER_MISSED)){
				mTypeId = VALUE_CALLRECORDER_MISSED;
				removeDialog(4);
				displayView();
			}			
			else if (mTempStr.equals(STRING_CALLRECORDER_INCOMING)){
				mTypeId = VALUE_CALLRECORDER_INCOMING;
				removeDialog(4);
				displayView();
			}			
			else if (mTempStr.equals(STRING_CALLRECORDER_OUTGOING)){
				mTypeId = VALUE_CALLRECORDER_OUTGOING;
				removeDialog(4);
				displayView();
			}
			else if (mTempStr.equals(STRING_DISPLAY_CR_DETAIL_RECORDER)){
				removeDialog(5);
				
			}
			else if (mTempStr.equals(STRING_DISPLAY_DELETE_FROM_CR)){
				// selItem is reassigned only at the end of this method, so here it still holds the
				// _id from the long press.
				getContentResolver().delete(Calls.CONTENT_URI,"_id = '" + selItem + "'",null);
				removeDialog(5);
				
			}
			else if (mTempStr.equals(STRING_DISPLAY_CONTACTS_INFO)){
				removeDialog(5);

			}
			else if (mTempStr.equals(STRING_DISPLAY_GET_CONTACTS_INFO)){
				removeDialog(6);

			}
		}
		// Reassigned on every click. For dialog rows, id is the row position, since
		// MyListAdapter.getItemId returns the position.
		selItem = id;
	}

	
	private class CallCursorAdapter extends ResourceCursorAdapter {
		
		/**
		 * Minutes in a day, 1440, because the row age below is measured in minutes.
		 */
		final int DAY = 24 * 60;
		private String[] mOriginalFrom;
		private int[] mTo;

		public CallCursorAdapter(Context context, int layout,Cursor c,String[] from,int[] to) {
			super(context, layout, c);
			mOriginalFrom = from;
			mTo = to;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			View[] holder = new View[mTo.length];
			for (int i = 0; i < holder.length; i++) {
				holder[i] = view.findViewById(mTo[i]);
				// The query uses a null projection, so every call log column, including each name
				// in mOriginalFrom, is present.
				String value = cursor.getString(cursor.getColumnIndex(mOriginalFrom[i]));
				if (holder[i] instanceof TextView) {
					if ("date".equals(mOriginalFrom[i])){
						// The date column holds epoch milliseconds.
						long temDate = Long.parseLong(value);
						// Age in whole minutes, e.g. 90 gives "1小时前" (hours truncate), 4000 falls
						// in [2880, 4320) and gives "前天", 5000 gives 5000/1440 = 3 days ago, and
						// 10080 or more shows month and day. A date in the future gives a negative
						// age and lands in the minutes branch.
						long temTime = (new Date().getTime() - temDate)/(1000 * 60);
						if (temTime < 60){
							value = temTime + "分钟前";
						}
						else if (temTime >= 60 && temTime < DAY){
							value = temTime/60 + "小时前";
						}
						else if (temTime >= DAY && temTime < 2 * DAY){
							value = "昨天";
						}
						else if (temTime >= 2 * DAY && temTime < 3 * DAY){
							value = "前天";
						}
						else if (temTime >= 7 * DAY){
							SimpleDateFormat format = new SimpleDateFormat("M月dd日");
							value = format.format(new Date(temDate));
						}
						else{
							value = (temTime/DAY) + "天前";
						}
						
					}
					else if ("type".equals(mOriginalFrom[i])){
						// Types other than the three shown keep their raw number text.
						int type = Integer.parseInt(value);
						if (Calls.INCOMING_TYPE == type){
							value = "已接电话";
						}
						else if (Calls.OUTGOING_TYPE == type){
							value = "已拨电话";
						}
						else if (Calls.MISSED_TYPE == type){
							value = "未接电话";
						}
					}
					else if ("name".equals(mOriginalFrom[i])){
						// Falls back to the number when the call has no cached name.
						if (value == null || "".equals(value)){
							value = cursor.getString(cursor.getColumnIndex("number"));
						}
					}
					setText((TextView)holder[i], value);
				}
			}
			
			// Alternates the two backgrounds by even and odd cursor position.
			if(cursor.getPosition()%2 == 0){
				view.setBackgroundResource(R.drawable.list_contact_1); 
		        }
			else{
				view.setBackgroundResource(R.drawable.list_contact_2); 
		        }
			
			final Context mContext = context;
			// Captured for the click listener, which reads the number text when the icon is
			// tapped, not when the row is bound.
			final TextView mNumber = (TextView)view.findViewById(R.id.TextNumber);
			ImageView temImageView = (ImageView)view.findViewById(R.id.contacts_icon);
			if (temImageView != null){
				temImageView.setBackgroundResource(R.drawable.icon_man);
				temImageView.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
			        	// ACTION_SENDTO with an smsto URI opens a messaging app addressed to that
			        	// number.
			        	Uri smsToUri = Uri.parse("smsto:" + mNumber.getText());
			        	Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri );
			        	mContext.startActivity(mIntent);
					}
				});
			}
			
		}
		
		public void setText(TextView v, String text) {
			v.setText(text);
		}
		
	}

	
	 /**
	  * Supplies plain text rows for dialogs 4 and 5, choosing the label array from the dialog id
	  * given to the constructor.
	  */
	 public class MyListAdapter extends BaseAdapter {
		 private String[] groups;
		 
		 private	 String[] callRecorderTypeSelect={STRING_CALLRECORDER_ALL, 
					 						  STRING_CALLRECORDER_MISSED, 
					 						  STRING_CALLRECORDER_INCOMING,
					 						  STRING_CALLRECORDER_OUTGOING}; 
		 
		 private String[] crOperationItemSelect={STRING_DISPLAY_CR_DETAIL_RECORDER, 
											  STRING_DISPLAY_DELETE_FROM_CR,
											  STRING_DISPLAY_CONTACTS_INFO
											  };
		 
		 private String[] crOperationItemSelectExt={STRING_DISPLAY_CR_DETAIL_RECORDER, 
			  					STRING_DISPLAY_DELETE_FROM_CR,
			  					STRING_DISPLAY_GET_CONTACTS_INFO};
		 
		 public MyListAdapter(final int id){ 
			 if (4 == id){
				 groups = callRecorderTypeSelect;
			 }
			 else if (5 == id){
				 groups = crOperationItemSelect;
			 }
		 }
		 
		 @Override
		 public int getCount() {
			 return groups.length;
		 } 
		 @Override
		 public Object getItem(int serItem) { 
			 return groups[serItem];
		 } 
		 
		 @Override
		 public long getItemId(int serItem) { 
			 // Position is the item id, which is why onItemClick receives the position as id for
			 // dialog rows.
			 return serItem;
		 } 
		 
		 /**
		  * Builds a new row each time, 64 pixels high with 36 pixels of left padding; getView does
		  * not reuse convertView.
		  */
		 public TextView getGenericView(){//创建这个列表项目View的方法
			 AbsListView.LayoutParams lp = 
			 new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,64);
			 TextView textView = new TextView(CallRecorderActivity.this);
			 textView.setTextColor(Color.parseColor("#000000"));
			 textView.setLayoutParams(lp);
			 textView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			 textView.setPadding(36,0,0,0);
			 return textView;
		 } 
		 

		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) { 
			 TextView textView = getGenericView();
			 textView.setText(getItem(position).toString());
			 return textView;
		 }	 

	 }

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,long id) {
		// showDialog returns before the user can tap an option, so selItem is set in time for
		// onItemClick to read it.
		showDialog(5);
		selItem = id;
		// Returns false, so the long press is not reported as consumed.
		return false;
	}  
}
