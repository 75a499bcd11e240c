/*
 * Shows one contact's details as two lists and lets the user act on them. On every resume,
 * displayView reads the contact id from ContactDetails.mContactInfo and queries the contacts
 * provider for the full row. It fills mContactInfo from that row, then rebuilds two lists of maps,
 * each shown through its own DetailsOperationListAdapter: action rows (call, message, chat, email)
 * and display rows (accounts, dates, organizations, addresses). Tapping an action row or its side
 * icon starts an intent built from the row's "info" value. The options menu edits the contact,
 * deletes it after confirmation, sends an invite SMS through ISSms with results reported to
 * mHandler, or shares the contact as an SMS body. The field item is scratch state reused by the
 * builders, the adapter and both click handlers.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.util.ContactInfo;
import com.daltadex.contacts.util.GroupInfo;
import com.daltadex.contacts.util.ISSms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 联系人详细信息Activity
 * @功能概述 联系人详细信息Activity
 */
public class ContactDetailsDetails extends Activity implements
		OnItemClickListener {
	
	private ImageView mImageView; //头像显示ImageView
	private TextView mTitleView; //姓名头衔TextView
	private ListView mOperationListView; //操作信息列表
	private ListView mInfomationListView; //联系人信息列表
	/**
	 * Scratch map that the list builders, getView and both click handlers overwrite, so it holds
	 * only the last map touched and carries nothing from one call to the next.
	 */
	private Map<String, Object> item;
	DetailsOperationListAdapter mOperationAdapter; //第一列表adapter
	DetailsOperationListAdapter mInfomationAdapter; //第二列表adapter
	/**
	 * Rows of the action list; a new list is built on each displayView, and onItemClick indexes it
	 * by position.
	 */
	ArrayList<Map<String, Object>> mOperationsItems;
	/**
	 * Rows of the display list; rebuilt on each displayView.
	 */
	ArrayList<Map<String, Object>> mInformationItems;
	/**
	 * Replaced only when the query finds a row; if a later query misses, the previous holder
	 * stays, and if none was ever found an empty holder is used.
	 */
	private ContactsInfoHolder mContactInfo = null; //联系人信息类
	/**
	 * Holds the contact id only during displayView, then is reset to "".
	 */
	private String mTempStr;
	/**
	 * Managed cursor left on the contact row by displayView; the share menu action also reads
	 * phone columns from it.
	 */
	private Cursor mCursor;
	
	/**
	 * Created when the invite menu item is chosen and cancelled by mHandler when a result code
	 * arrives.
	 */
	ProgressDialog mDialog;
    /**
     * Receives ISSms result codes; built in onCreate on the main thread, so its handler may show
     * toasts and touch mDialog.
     */
    private Handler mHandler;
    
	/**
	 * These values are stored under the "operateType" key of a row map and compared in onItemClick
	 * and myOnClickListener.
	 */
	public static final String OPERATION_CALL = "CALL"; //电话键
	public static final String OPERATION_MESSAGE = "MESSAGE"; //短信键
	public static final String OPERATION_EMAIL = "EMAIL"; //邮箱键
	public static final String OPERATION_IM = "IM"; //发起聊天操作

	private ArrayList<ContactsInfoHolder> mContactList;
	/**
	 * Set once in initialview; supplies the contact id used by the chat action.
	 */
	private ContactsInfoHolder currentContact;
	//onCreate生命周期中的操作
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_detail_details);
		
		// Each listed ISSms result shows a toast and cancels the progress dialog; any other code
		// is ignored and leaves the dialog showing.
		mHandler = new Handler()
        {
			@Override
            public void handleMessage(Message msg) {
            	switch (msg.what) {
				case ISSms.ISSMS_RESULT_OK:
					// 发送成功
					Toast.makeText(ContactDetailsDetails.this, "发送成功", Toast.LENGTH_SHORT).show();
					mDialog.cancel();
					break;
				case ISSms.ISSMS_RESULT_CANCELED:
					// 用户取消
					Toast.makeText(ContactDetailsDetails.this, "短信发送被用户取消", Toast.LENGTH_SHORT).show();
					mDialog.cancel();
					break;
				case ISSms.ISSMS_GENERIC_FAILURE:
					// ISSMS_GENERIC_FAILURE
					Toast.makeText(ContactDetailsDetails.this, "ISSMS_GENERIC_FAILURE", Toast.LENGTH_SHORT).show();
					mDialog.cancel();
					break;
				case ISSms.ISSMS_NO_SERVICE:
					// 没有服务
					Toast.makeText(ContactDetailsDetails.this, "无服务", Toast.LENGTH_SHORT).show();
					mDialog.cancel();
					break;
				case ISSms.ISSMS_NULL_PDU:
					// 没有内容
					Toast.makeText(ContactDetailsDetails.this, "无内容", Toast.LENGTH_SHORT).show();
					mDialog.cancel();
					break;
				case ISSms.ISSMS_RADIO_OFF:
					// 无线电关闭
					Toast.makeText(ContactDetailsDetails.this, "ISSMS_RADIO_OFF", Toast.LENGTH_SHORT).show();
					mDialog.cancel();
					break;
				}
            }

        };
        
		// Only binds views; the data is loaded in onResume, which runs after onCreate.
		initialview();
	}
	//声明该类为AdapterView.OnItemClickListener中的一个成员方法
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Only the action list registers this listener, so position always indexes
		// mOperationsItems.
		item = mOperationsItems.get(position);
		switch (parent.getId()) {
		   //判断什么时候点击了哪一项，或者说哪个button
			case R.id.contacts_details_details_operation_list:
				// The row's info becomes the URI body, e.g. info 5550100 on a call row gives
				// tel:5550100.
				String strTemp = (String) item.get("info");
				if (item.containsKey("operateType")) {
					if (((String) item.get("operateType")).equals(OPERATION_CALL)) {
						//建立拨打电话的intent并传递其Uri
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strTemp));
						startActivity(intent);
					} else if (((String) item.get("operateType"))
							.equals(OPERATION_MESSAGE)) { 
						// ACTION_SENDTO with an smsto: URI opens a message composer addressed to
						// the number.
						Uri smsToUri = Uri.parse("smsto:" + strTemp);
						Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
						startActivity(intent);
					} else if (((String) item.get("operateType")).equals(OPERATION_EMAIL))
					{
						Intent intent = new Intent(Intent.ACTION_SENDTO,
								Uri.parse("mailto:" + strTemp));
						startActivity(intent);
					}
					//发起聊天
					else if(((String) item.get("operateType")).equals(OPERATION_IM))
					{
						for (ContactInfo ci : ((ContactsApp)getApplicationContext()).mContactList) {
							if (ci.contactId == Integer.parseInt(currentContact.contactId)) {
								int status = ci.status;
							}
								
						}
						
						Intent intent = new Intent();
						// When mCurrentStatus is 0 the user is sent to the login screen; otherwise
						// the chat screen opens with the contact id as the "id" extra.
						ContactsApp imApplication = (ContactsApp)getApplicationContext();
						
						if (imApplication.mCurrentStatus == 0) {
							intent.setClass(ContactDetailsDetails.this, contactsLoginActivity.class);
							startActivity(intent);
						} else {
							Set<String> contactsSet = imApplication.getContactsSet();
                            // Records this contact id in the application's contacts set before the
                            // chat screen opens.
                            contactsSet.add(currentContact.contactId);
							intent.putExtra("id", currentContact.contactId);
							intent.setClass(ContactDetailsDetails.this, ContactsIMActivity.class);
							startActivity(intent);
						}				

					}
				}
				break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning true makes the inflated menu show.
		super.onCreateOptionsMenu(menu);
		//通过MenuInflater的方式加载一个xml形式的menu
		getMenuInflater().inflate(R.menu.contacts_detail_option, menu);
		return true;
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case R.id.menu_contact_detail_edit:
			intent.setClass(ContactDetailsDetails.this, AddNewContactActivity.class);
			// Passes this Activity's data URI along so the editor opens the same contact.
			intent.setData(getIntent().getData());
			startActivity(intent);
			break;
		case R.id.menu_contact_detail_delete:
			// onCreateDialog ignores its id, so id 2 builds the delete confirmation; removing id 1
			// drops any dialog cached under that id.
			showDialog(2);
			removeDialog(1);
			break;
		case R.id.menu_contact_detail_all:
			
			// The dialog can be dismissed by the user; mHandler also cancels it for each listed
			// result code.
			mDialog = new ProgressDialog(ContactDetailsDetails.this);
			mDialog.setMessage("正在发送邀请信息,请稍候...");
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(true);
			mDialog.show();
			
			// Sends the invite text from resources to the mobile number, giving mHandler so the
			// result code can be reported back.
			ISSms.smsSentSingleSMS(mContactInfo.mobileNumber, getResources().getString(R.string.e_friends_invite_message), this, mHandler);
			
			break;
		// Builds a text with the contact's name and one phone number and opens an SMS composer
		// prefilled with it and no recipient.
		case R.id.menu_contact_detail_send:
			//获得ID
			ContentUris.parseId(getIntent().getData());			
			// 根据ID查询
			Cursor cursor = managedQuery(
					ContactsInfoHolder.ContactsColumns.CONTENT_URI,
					ContactsInfoHolder.PROJECTION2,
					"_id = "
							+ ContentUris.parseId(getIntent().getData()), null, "");

			// 查询成功
			cursor.moveToFirst();
			
			String number = "";
			// The name comes from column 1 of the fresh query, while these numbers come from
			// columns 2, 6 and 5 of mCursor, so mCursor must still sit on the row displayView
			// loaded.
			String cellPhone = mCursor.getString(2);
			String officePhone = mCursor.getString(6);
			String telephone = mCursor.getString(5);
			// Takes the first non-empty number in the order mobile, office, home. If all three are
			// null or empty, number stays "". For example, name "Li" with an empty mobile and office
			// "5550100" gives the body " 姓名:Li 电话:5550100 ".
			if (cellPhone != null && !"".equals(cellPhone)) {
				number = cellPhone;
			} else if (officePhone != null && !"".equals(officePhone)) {
				number = officePhone;
			}  else if (telephone != null && !"".equals(telephone)) {
				number = telephone;
			}
			
			StringBuffer sb = new StringBuffer();
            sb.append(" ").append("姓名:")
            .append(cursor.getString(1)).append(" ")
            .append("电话:").append(number).append(" ");
            
            //发送短信
            Uri uri = Uri.parse("smsto:");
            			
    		// An smsto: URI with no number leaves the recipient empty; the prepared text goes in
    		// the "sms_body" extra, and the new-task flag starts the composer in its own task.
    		Intent it = new Intent();
    		it.setAction(Intent.ACTION_SENDTO);
    		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		it.putExtra("cmp","com.android.mms/.ui.ComposeMessageActivity");
    		it.putExtra("sms_body", sb.toString());
    		it.setData(uri);
    		startActivity(it);
    		
			break;
		default:
			// Unknown items go to the superclass; handled items fall through to return true to
			// consume the selection.
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	//创建删除联系人的确认对话框
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the same delete confirmation for any id. Confirming sets flag to "2" on the
		// contact's group links and on the contact row, passes the id to
		// ContactInfo.deleteContacts, reloads the group display list, and finishes the Activity.
		return new AlertDialog.Builder(ContactDetailsDetails.this).setIcon(
				R.drawable.alert_dialog_icon).setTitle("删除联系人").setMessage(
				"是否确定删除联系人？").setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ContentValues values = new ContentValues();
						values.put("flag", "2");																									
						// The contact id is matched as a quoted string, e.g. id 42 gives
						// contact_id = '42'.
						getContentResolver().update(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, values,
								"contact_id = '"
										+ ContentUris.parseId(getIntent().getData()) + "'", null);
						
						// Appending the id addresses the single contact row, so this update needs
						// no selection.
						Uri dUri = ContentUris.withAppendedId(ContactsInfoHolder.ContactsColumns.CONTENT_URI,ContentUris.parseId(getIntent().getData()));						
						// Clearing the shared values leaves only the flag for the second update.
						values.clear();
						values.put("flag", "2");
						getContentResolver().update(dUri, values, null, null);
						ContactInfo ci = new ContactInfo();
						// The long id goes through a String into an int; an id above
						// Integer.MAX_VALUE makes parseInt throw NumberFormatException.
						ci.deleteContacts(Integer.parseInt(String.valueOf(ContentUris.parseId(getIntent().getData()))), (ContactsApp)getApplication());
						GroupInfo.getGroupDisplayListFromDb((ContactsApp)getApplicationContext());
						Toast.makeText(ContactDetailsDetails.this, "联系人成功删除！", Toast.LENGTH_SHORT).show();
						//关闭当前Activity
						finish();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			//点击取消按钮的响应函数
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// Removing the dialog means the next delete request builds a fresh one.
				removeDialog(2);
			}

		}).create();

	}
	
    /**
     * Installs an inflater factory that creates the platform icon menu item view itself and gives
     * it the menu background; every other name gets null, so normal inflation continues.
     * LayoutInflater accepts only one factory, and a second setFactory call throws.
     */
    protected void setMenuBackground() {
    	//为菜单项视图设置背景
        getLayoutInflater().setFactory(new LayoutInflater.Factory() {
    		public View onCreateView(String name, Context context, AttributeSet attrs) {			
    			if ( name.equalsIgnoreCase( "com.android.internal.view.menu.IconMenuItemView" ) ) {
    				try {
    					final LayoutInflater f = getLayoutInflater();
    					//创建一个视图，填充一个布局
    					final View v = f.createView( name, null, attrs );
    					// Posting defers the background until after the inflater returns the view.
    					new Handler().post( new Runnable() {
    						public void run () {
    							v.setBackgroundResource( R.drawable.menu_background );
    						}
    					} );
    					return v;
    				} catch ( InflateException e ) {
    					
    				} catch ( ClassNotFoundException e ) {}
    			}
    			// Reached for other names and after a failed creation, leaving inflation to the
    			// default path.
    			return null;
    		}
    	});
    }
	

	//声明类型为BaseAdapter的“集合项适配器类”类，以用于构建ListView的列表
	private class DetailsOperationListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * Keeps the list passed in by reference; displayView builds a new list and adapter on each
		 * resume.
		 */
		ArrayList<Map<String, Object>> mItems;

		//有参构造函数
		public DetailsOperationListAdapter(Context context, ArrayList<Map<String, Object>> c) {
			mInflater = LayoutInflater.from(context);
			mItems = c;

		}
		//getCount()方法
		public int getCount() {
			// The row count follows the list size; an empty list shows no rows.
			return mItems.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public boolean onTouch(View v, MotionEvent event) {
			event.getAction();
			return true;
		}
		
		//getView()方法
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled convertView carries its ViewHolder as a tag, so inflation and child
			// lookups happen only for new views, while binding from the row map happens on every
			// call.
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.contacts_details_operation_list_item, null);

				holder.img = (ImageView) convertView
						.findViewById(R.id.imgIcon);
				//给图标设置可以修改的tag
				holder.img.setTag(Integer.valueOf(position));

				holder.title = (TextView) convertView
						.findViewById(R.id.num_title);
				holder.info = (TextView) convertView
						.findViewById(R.id.num_info);
				holder.msg = (ImageView) convertView
						.findViewById(R.id.img_msg);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Reads into the shared item field, overwriting whatever a builder or click left
			// there.
			item = mItems.get(position);
			//给Imageview的消息图标设置该行自己的项
			holder.msg.setTag(item);

			// Display rows store 0 as imgIcon, and setBackgroundResource(0) removes the
			// background, so they show no icon.
			holder.img.setBackgroundResource((Integer) item.get("imgIcon"));
			//动态加载组件的名字
			holder.title.setText((String) item.get("title"));
			//动态加载组件的所表达的信息
			holder.info.setText((String) item.get("info"));

			// Rows without img_msg keep the side-icon background the recycled view already had.
			if (item.containsKey("img_msg")) {
				holder.msg.setBackgroundResource((Integer) item
						.get("img_msg"));
			}
			// Every row gets the listener, but it acts only on maps that contain operateType.
			holder.msg.setOnClickListener(myOnClickListener);
			return convertView;

		}
	}

	/**
	 * 用于缓存列表项中的各个视图，以快速访问
	 */
	private final class ViewHolder {
	    
	    public ImageView img;
	    public TextView title;
	    public TextView info;
	    public ImageView msg;
	    public TextView msg2;
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		// Reads the row map from the tapped icon's tag rather than from a list position.
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_msg:
				//获取每个ImageView中的tag，即该行自己列表中的项
				item = (Map<String, Object>) v.getTag();
				String numStr = (String) item.get("info");
				
				if (item.containsKey("operateType")) {
					//判断是短信键按去，还是邮箱键
					if (((String) item.get("operateType")).equals(OPERATION_MESSAGE)) {
						// The contact's status chooses the action: null gives ACTION_VIEW, any
						// other value ACTION_EDIT, both on an smsto: URI with the row's info.
						if(mContactInfo.status == null)
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:"+ numStr));
							startActivity(intent);
						}
						else
						{
							Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("smsto:" + numStr));
							startActivity(intent);
						}
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + numStr));
						startActivity(intent);
					}
				}
				break;
			}
		}
	};

	//生命周期中的onResume()
	@Override
	protected void onResume() {
		// Reloading on each resume lets the lists show changes made in the editor opened from the
		// menu.
		super.onResume();
		displayView();
	}

	//初始化操作
	private void initialview() {
		//获得整体的所有信息
		currentContact = ContactDetails.mContactInfo;			
		mImageView = (ImageView) findViewById(R.id.contacts_details_details_img);
		mTitleView = (TextView) findViewById(R.id.contacts_details_details_name_nickname);
		mOperationListView = (ListView) findViewById(R.id.contacts_details_details_operation_list);
		// Only the action list gets item clicks; display rows react only through the side icon.
		mOperationListView.setOnItemClickListener(this);
		mInfomationListView = (ListView) findViewById(R.id.contacts_details_details_infomation_list);
		
	}

	//查询联系人并刷新界面
	private void displayView() {
		// ContactDetails.mContactInfo must be non-null here; its contactId selects the row.
		mTempStr = ContactDetails.mContactInfo.contactId;
		
		if (null != mTempStr) {
			// The id is compared as a quoted string, e.g. id 42 gives _id = '42'; managedQuery
			// ties the cursor to this Activity's lifecycle.
			mCursor = managedQuery(ContactsInfoHolder.ContactsColumns.CONTENT_URI, ContactsInfoHolder.PROJECTION_FULL, "_id = '" + mTempStr + "'", null, "");
			//如果有联系人
			if (mCursor.moveToFirst()) {
				mContactInfo = new ContactsInfoHolder();
				ContactsInfoHolder.getFullContactsInfo(mCursor, mContactInfo);
			}
		}

		mTempStr = "";

		if (null != mContactInfo) {
			// Only null hides the bracket, so an empty nickname shows as "Li()"; name Li with
			// nickname Xiao shows "Li(Xiao)".
			if (mContactInfo.nickname != null) {
				mTitleView.setText(mContactInfo.name + "(" + mContactInfo.nickname + ")");
			} else {
				mTitleView.setText(mContactInfo.name);
			}
		} else {
			// No contact row was found: the builders read an empty holder and add no rows.
			mContactInfo = new ContactsInfoHolder();
		}
		
		// Fresh lists and adapters on each resume mean old rows are dropped, not appended to. Each
		// builder sets the visibility of its own list.
		mOperationsItems = new ArrayList<Map<String, Object>>();
		initialOperationData(mOperationsItems);
		mOperationAdapter = new DetailsOperationListAdapter(this, mOperationsItems);
		mOperationListView.setAdapter(mOperationAdapter);
		
		mInformationItems = new ArrayList<Map<String, Object>>();
		initialInfomationData(mInformationItems);
		mInfomationAdapter = new DetailsOperationListAdapter(this, mInformationItems); 
		mInfomationListView.setAdapter(mInfomationAdapter);

	}

	/**
	 * 联系人的详细信息列表
	 * @param infomationItems
	 */
	private void initialInfomationData(ArrayList<Map<String, Object>> infomationItems) {

		// Each field adds one row only when it is non-null and non-empty, in this fixed order.
		// Display rows carry no operateType, so tapping them starts nothing.
		if (null != mContactInfo.im_qq && !"".equals(mContactInfo.im_qq)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", 0);
			item.put("title", "QQ号码");
			item.put("info", mContactInfo.im_qq);
			infomationItems.add(item);
		}
		
		if (null != mContactInfo.im_msn && !"".equals(mContactInfo.im_msn)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", 0);
			item.put("title", "MSN号码");
			item.put("info", mContactInfo.im_msn);
			infomationItems.add(item);
		}
		
		if (null != mContactInfo.im_skype && !"".equals(mContactInfo.im_skype)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", 0);
			item.put("title", "SKYPE号码");
			item.put("info", mContactInfo.im_skype);
			infomationItems.add(item);
		}
		
		if (null != mContactInfo.im_yahoo && !"".equals(mContactInfo.im_yahoo)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", 0);
			item.put("title", "yahoo号码");
			item.put("info", mContactInfo.im_yahoo);
			infomationItems.add(item);
		}
		
		if (null != mContactInfo.im_gtalk && !"".equals(mContactInfo.im_gtalk)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", 0);
			item.put("title", "GTALK号码");
			item.put("info", mContactInfo.im_gtalk);
			infomationItems.add(item);
		}

		if (null != mContactInfo.birthday && !"".equals(mContactInfo.birthday)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", 0);
			item.put("title", "生日");
			item.put("info", mContactInfo.birthday);
			infomationItems.add(item);
		}

		if (null != mContactInfo.important_day && !"".equals(mContactInfo.important_day)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", 0);
			item.put("title", "纪念日");
			item.put("info", mContactInfo.important_day);
			infomationItems.add(item);
		}
		
		// The work title is appended without a check, and string concatenation turns a null title
		// into the text null.
		if (null != mContactInfo.company && !"".equals(mContactInfo.company)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", 0);
			item.put("title", "组织");
			item.put("info", mContactInfo.company + " " + mContactInfo.title_work);
			infomationItems.add(item);
		}
		
		if (null != mContactInfo.company1 && !"".equals(mContactInfo.company1)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", 0);
			item.put("title", "组织");
			item.put("info", mContactInfo.company1 + " " + mContactInfo.title1_work);
			infomationItems.add(item);
		}
		
		if (null != mContactInfo.company2 && !"".equals(mContactInfo.company2)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", 0);
			item.put("title", "组织");
			item.put("info", mContactInfo.company2 + " " + mContactInfo.title2_work);
			infomationItems.add(item);
		}
		
		//工作地址
		String str = "";
		if (null != mContactInfo.addr_work_province && !"".equals(mContactInfo.addr_work_province)) {
			str += mContactInfo.addr_work_province;
		}
		if (null != mContactInfo.addr_work_city && !"".equals(mContactInfo.addr_work_city)) {
			str += mContactInfo.addr_work_city;
		}
		if (null != mContactInfo.addr_work_district && !"".equals(mContactInfo.addr_work_district)) {
			str += mContactInfo.addr_work_district;
		}
		if (null != mContactInfo.addr_work_street && !"".equals(mContactInfo.addr_work_street)) {
			str += mContactInfo.addr_work_street;
		}
		if (null != mContactInfo.addr_work_community && !"".equals(mContactInfo.addr_work_community)) {
			str += mContactInfo.addr_work_community;
		}
		if (null != mContactInfo.addr_work_num && !"".equals(mContactInfo.addr_work_num)) {
			str += mContactInfo.addr_work_num;
		}

		// A row is added only when at least one address part was non-empty.
		if (null != str && str.length() > 0) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", 0);
			item.put("title", "办公地址");
			item.put("info", str);
			infomationItems.add(item);
		}
		
		//家庭地址
		str = "";
		if (null != mContactInfo.addr_home_province && !"".equals(mContactInfo.addr_home_province)) {
			str += mContactInfo.addr_home_province;
		}
		if (null != mContactInfo.addr_home_city && !"".equals(mContactInfo.addr_home_city)) {
			str += mContactInfo.addr_home_city;
		}
		if (null != mContactInfo.addr_home_district && !"".equals(mContactInfo.addr_home_district)) {
			str += mContactInfo.addr_home_district;
		}
		if (null != mContactInfo.addr_home_street && !"".equals(mContactInfo.addr_home_street)) {
			str += mContactInfo.addr_home_street;
		}
		if (null != mContactInfo.addr_home_community && !"".equals(mContactInfo.addr_home_community)) {
			str += mContactInfo.addr_home_community;
		}
		if (null != mContactInfo.addr_home_num && !"".equals(mContactInfo.addr_home_num)) {
			str += mContactInfo.addr_home_num;
		}

		if (null != str && str.length() > 0) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", 0);
			item.put("title", "地址");
			item.put("info", str);
			infomationItems.add(item);
		}
		
		
		// An empty display list is hidden so no blank list shows.
		if (infomationItems.size() == 0) {
			mInfomationListView.setVisibility(View.GONE);
		} else {
			mInfomationListView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 联系人操作信息列表
	 * @param operationItems
	 */
	private void initialOperationData(ArrayList<Map<String, Object>> operationItems) {
		//手机号码
		if (null != mContactInfo.mobileNumber && !"".equals(mContactInfo.mobileNumber)) {
			// A mobile number yields three rows in this order, call, message and chat, each with
			// the number as info, so the chat row exists only when a mobile number does.
			item = new HashMap<String, Object>();
			//给每个键匹配相应的组件
			item.put("imgIcon", R.drawable.icon_dianhua);
			item.put("title", "拨打电话");
			//动态加载存在的联系人信息
			item.put("info", mContactInfo.mobileNumber);
			item.put("operateType", OPERATION_CALL);
			//向arraylist中添加该子项
 			operationItems.add(item);
		}
		//向短信信息列表项添加子项
		if (null != mContactInfo.mobileNumber && !"".equals(mContactInfo.mobileNumber)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", R.drawable.icon_message_1);
			item.put("title", "发送信息");
			item.put("info", mContactInfo.mobileNumber);
			item.put("operateType", OPERATION_MESSAGE);
			operationItems.add(item);
		}
		
		if (null != mContactInfo.mobileNumber && !"".equals(mContactInfo.mobileNumber)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", R.drawable.icon_im_small);
			item.put("title", "发起聊天");
			item.put("info", mContactInfo.mobileNumber);
			item.put("operateType", OPERATION_IM);
			operationItems.add(item);
	 	}
		
		 //家庭电话，工作电话。。。。。
		if (null != mContactInfo.num_home && !"".equals(mContactInfo.num_home)) {
			// Home, work, fax, car and other numbers each add a CALL row, so fax numbers are
			// dialed when tapped too.
			item = new HashMap<String, Object>();
			item.put("imgIcon", R.drawable.icon_dianhua);
			item.put("title", "家庭电话");
			item.put("info", mContactInfo.num_home);
			item.put("operateType", OPERATION_CALL);
			operationItems.add(item);
		}

		if (null != mContactInfo.num_work && !"".equals(mContactInfo.num_work)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", R.drawable.icon_dianhua);
			item.put("title", "办公电话");
			item.put("info", mContactInfo.num_work);
			item.put("operateType", OPERATION_CALL);
			operationItems.add(item);
		}

		if (null != mContactInfo.num_fax_home && !"".equals(mContactInfo.num_fax_home)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", R.drawable.icon_dianhua);
			item.put("title", "家用传真");
			item.put("info", mContactInfo.num_fax_home);
			item.put("operateType", OPERATION_CALL);
			operationItems.add(item);
		}
		
		if (null != mContactInfo.num_fax_work && !"".equals(mContactInfo.num_fax_work)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", R.drawable.icon_dianhua);
			item.put("title", "公司传真");
			item.put("info", mContactInfo.num_fax_work);
			item.put("operateType", OPERATION_CALL);
			operationItems.add(item);
		}
		
		if (null != mContactInfo.num_car && !"".equals(mContactInfo.num_car)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", R.drawable.icon_dianhua);
			item.put("title", "车载电话");
			item.put("info", mContactInfo.num_car);
			item.put("operateType", OPERATION_CALL);
			operationItems.add(item);
		}
		
		if (null != mContactInfo.num_other && !"".equals(mContactInfo.num_other)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", R.drawable.icon_dianhua);
			item.put("title", "其它电话");
			item.put("info", mContactInfo.num_other);
			item.put("operateType", OPERATION_CALL);
			operationItems.add(item);
		}

		//电子邮箱。。。
		if (null != mContactInfo.email && !"".equals(mContactInfo.email)) {
			// Each email field adds an EMAIL row with the message icon; the row's info becomes the
			// mailto: address.
			item = new HashMap<String, Object>();
			item.put("imgIcon", R.drawable.icon_message_1);
			item.put("title", "电子邮箱");
			item.put("info", mContactInfo.email);
			item.put("operateType", OPERATION_EMAIL);
			operationItems.add(item);
		}
		
		if (null != mContactInfo.email_work && !"".equals(mContactInfo.email_work)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", R.drawable.icon_message_1);
			item.put("title", "公司邮箱");
			item.put("info", mContactInfo.email_work);
			item.put("operateType", OPERATION_EMAIL);
			operationItems.add(item);
		}
		
		if (null != mContactInfo.email_home && !"".equals(mContactInfo.email_home)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", R.drawable.icon_message_1);
			item.put("title", "家用邮箱");
			item.put("info", mContactInfo.email_home);
			item.put("operateType", OPERATION_EMAIL);
			operationItems.add(item);
		}
		
		if (null != mContactInfo.email_custom && !"".equals(mContactInfo.email_custom)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", R.drawable.icon_message_1);
			item.put("title", "定制邮箱");
			item.put("info", mContactInfo.email_custom);
			item.put("operateType", OPERATION_EMAIL);
			operationItems.add(item);
		}
		
		if (null != mContactInfo.email_other && !"".equals(mContactInfo.email_other)) {
			item = new HashMap<String, Object>();
			item.put("imgIcon", R.drawable.icon_message_1);
			item.put("title", "其它邮箱");
			item.put("info", mContactInfo.email_other);
			item.put("operateType", OPERATION_EMAIL);
			operationItems.add(item);
		}
		
		// An empty action list is hidden, for example when the contact has no numbers or emails.
		if (operationItems.size() == 0) {
			mOperationListView.setVisibility(View.GONE);
		} else {
			mOperationListView.setVisibility(View.VISIBLE);
		}
	}

	
}
