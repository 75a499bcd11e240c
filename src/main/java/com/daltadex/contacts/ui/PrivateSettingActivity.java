/*
 * Builds the private-space settings screen, whose two tappable areas open numbered dialogs through
 * showDialog, which the framework creates once in onCreateDialog and then caches by id. Id 1
 * changes the stored password, id 2 renames group row 3, id 3 offers a list of interception modes
 * and id 4 wipes the private space. Each dialog's listener ends by calling removeDialog with the
 * same id, so the cached dialog is dropped and the next showDialog inflates fresh views with empty
 * fields. Password state lives in the "private_password" preferences and the interception code in
 * "private_user"; contacts data sits behind content providers.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltadex.contacts.infoHolder.ContactsGroupInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsHiddenInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;

public class PrivateSettingActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, otherwise the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题头
		setContentView(R.layout.private_setting);	
		initializeLayout();
	}
	
	private void initializeLayout(){
		View layout_more_update_privatepassword = findViewById(R.id.update_private_password_area);
		layout_more_update_privatepassword.setOnClickListener(this);
		View layout_more_clear_privatecontent = findViewById(R.id.clear_private_content_area);
		layout_more_clear_privatecontent.setOnClickListener(this);
		}
	
	@Override
	public void onClick(View v)
	{
		// Tapping the password area opens dialog 1 and the clear area opens dialog 4; taps on any
		// other view are ignored.
		switch (v.getId())
		{
			case R.id.update_private_password_area:
				showDialog(1);
				break;
			case R.id.clear_private_content_area:
				showDialog(4);
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id)
	{		
		// The tapped row's label picks the interception code, with the four labels in
		// MyListAdapter's order mapping to "0" through "3". The cast holds because
		// MyListAdapter.getView always returns a TextView. A label matching none of them leaves
		// the stored code unchanged.
		if("手机正忙".equals(((TextView)v).getText())){
			this.getSharedPreferences("private_user", Context.MODE_WORLD_READABLE).edit().putString("intercept", "0").commit();
		} 
		else if("无人接听".equals(((TextView)v).getText())){
			this.getSharedPreferences("private_user", Context.MODE_WORLD_READABLE).edit().putString("intercept", "1").commit();
		} 
		else if("挂断来电".equals(((TextView)v).getText())){
			this.getSharedPreferences("private_user", Context.MODE_WORLD_READABLE).edit().putString("intercept", "2").commit();
		} 
		else if("来电静音".equals(((TextView)v).getText())){
			this.getSharedPreferences("private_user", Context.MODE_WORLD_READABLE).edit().putString("intercept", "3").commit();
		}
		// Dropping dialog 3 closes the list so the next showDialog(3) builds it again. The toast
		// then reads the code back, showing the previous value, or an empty string if none was
		// ever stored.
		removeDialog(3);
		Toast.makeText(PrivateSettingActivity.this, this.getSharedPreferences("private_user", Context.MODE_PRIVATE).getString("intercept", ""),Toast.LENGTH_LONG).show();
		
	}
	
	@Override
	 protected Dialog onCreateDialog(int id) {
	    	// Both layouts are inflated on every call whatever the id. The two-field layout is
	    	// used by ids 1 and 2, and the list layout only by id 3, with this activity receiving
	    	// its item clicks.
	    	LayoutInflater factory = null;
	    	RelativeLayout twoET_textview = null;
	    	AlertDialog customDialog = null;
		 
	    	factory = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			twoET_textview = (RelativeLayout)factory.inflate(R.layout.set_pass_dialog,null);
			// The title comes from the AlertDialog builder, so the layout's own title text is
			// hidden.
			twoET_textview.findViewById(R.id.set_pass_dialog_title_text).setVisibility(View.GONE);

			
			View relativeLayout = factory.inflate(R.layout.contacts_add_pic,null);
			ListView listView = (ListView)relativeLayout.findViewById(R.id.contacts_add_pic_list);
			ListAdapter mAdapter = new MyListAdapter();
			listView.setAdapter(mAdapter);
			listView.setOnItemClickListener(this);
				
			switch (id) {
			
				case 1:
					customDialog = new AlertDialog.Builder(PrivateSettingActivity.this).setTitle("更改隐私密码").setPositiveButton("确定",
							new MyDialogButtonListener(twoET_textview))
							.setNegativeButton("取消", new MyDialogButtonListener(twoET_textview))
							.setOnCancelListener(new MyDialogButtonListener(twoET_textview))//点其它地方或返回键，取消对话框
							.create();
					// Zero spacing lets the custom layout fill the dialog's content area up to its
					// edges.
					customDialog.setView(twoET_textview,0,0,0,0);//设置自定义对话框样式
					break;
				case 2:
					// Renaming needs a single field, so the label and both confirmation views are
					// hidden. The remaining edit shows its typed text and spans the full width.
					twoET_textview.findViewById(R.id.set_pass_dialog_text).setVisibility(View.GONE);
					twoET_textview.findViewById(R.id.confirm_pass_dialog_text).setVisibility(View.GONE);
					twoET_textview.findViewById(R.id.confirm_pass_dialog_edit).setVisibility(View.GONE);
					EditText setPassDialogEdit = (EditText)twoET_textview.findViewById(R.id.set_pass_dialog_edit);
					setPassDialogEdit.setInputType(EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					setPassDialogEdit.setLayoutParams(lp);
					customDialog = new AlertDialog.Builder(PrivateSettingActivity.this).setTitle("更改显示名称").setPositiveButton("确定",
							new MyDialogButtonListener2(twoET_textview))
							.setNegativeButton("取消", new MyDialogButtonListener2(twoET_textview))
							.setOnCancelListener(new MyDialogButtonListener2(twoET_textview))//点其它地方或返回键，取消对话框
							.create();
					customDialog.setView(twoET_textview,0,0,0,0);//设置自定义对话框样式
					break;
				case 3:
					
					// The interception dialog has no buttons; it closes either through a list tap
					// handled in onItemClick or through a cancel handled by
					// MyDialogButtonListener3.
					customDialog = new AlertDialog.Builder(this).setTitle("拦截模式")
							.setOnCancelListener(new MyDialogButtonListener3())
							.create();
					
					customDialog.setView(relativeLayout,0,0,0,0);
					break;
					
				case 4:
					// Confirmation only: the wipe itself runs in MyDialogButtonListener4 when the
					// positive button is pressed.
					customDialog = new AlertDialog.Builder(PrivateSettingActivity.this).setTitle("清除私密空间").setMessage("该操作会清除私密空间的内容和密码，确定清除私密空间吗？")
					.setPositiveButton("确定",new MyDialogButtonListener4())
					.setNegativeButton("取消", new MyDialogButtonListener4()).create();
					break;
			}
				
			// Any id other than 1 to 4 leaves customDialog null, so no dialog is shown.
			return customDialog;
	    }
			
	
	
	
	
	//更改隐私空间密码
	class MyDialogButtonListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
	{	
	    /**
	     * The same layout instance the dialog displays, so the fields read in onClick hold what
	     * the user typed.
	     */
	    private View layout;
	    public MyDialogButtonListener(View twoET_textview)
	    {
	       this.layout = twoET_textview;
	    }
		@Override
		public void onCancel(DialogInterface dialog)
		{
			// The back key or an outside tap drops dialog 1 from the cache, just as the negative
			// button does.
			removeDialog(1);
		}
		@Override
		public void onClick(DialogInterface dialog, int which)
		{	
			//取消按钮只关闭对话框
			if(which == DialogInterface.BUTTON_NEGATIVE)
			{
				removeDialog(1);
				return;
			}
			EditText set_pass_dialog_edit = (EditText)layout.findViewById(R.id.set_pass_dialog_edit);
			EditText confirm_pass_dialog_edit = (EditText)layout.findViewById(R.id.confirm_pass_dialog_edit);
	 
			// The change goes ahead only when the stored "password" and "wrongPassword" entries
			// match, each read with an empty-string default.
			if(PrivateSettingActivity.this.getSharedPreferences("private_password", Context.MODE_PRIVATE).getString("password", "").equals(PrivateSettingActivity.this.getSharedPreferences("private_password", Context.MODE_PRIVATE).getString("wrongPassword", "")))
			{
				// The new password must be non-empty and equal to the confirmation field. For
				// example, "abc" and "abc" pass, while "" and "", or "abc" and "abd", get the
				// error toast.
				if(!"".equals(set_pass_dialog_edit.getText().toString()) && (set_pass_dialog_edit.getText().toString()).equals(confirm_pass_dialog_edit.getText().toString())){
					// Both keys get the new value together, so the equality tested above still
					// holds on the next change.
					PrivateSettingActivity.this.getSharedPreferences("private_password", Context.MODE_PRIVATE).edit().putString("password", confirm_pass_dialog_edit.getText().toString()).putString("wrongPassword", confirm_pass_dialog_edit.getText().toString()).commit();
					Toast.makeText(PrivateSettingActivity.this, "密码更改成功！", Toast.LENGTH_LONG).show();
				}
				else{
					Toast.makeText(PrivateSettingActivity.this, "密码输入有误！", Toast.LENGTH_LONG).show();
				}
			}
			else 
			{
				Toast.makeText(PrivateSettingActivity.this, "密码更改成功！", Toast.LENGTH_LONG).show();
			}
			// Reached on every non-negative path, so dialog 1 is rebuilt with empty fields the
			// next time it opens.
			removeDialog(1);
		}
	}
	
	//更改显示名称
	class MyDialogButtonListener2 implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
	{

			private View layout;
			public MyDialogButtonListener2(View twoET_textview)
			{
		     this.layout = twoET_textview;
			}
			@Override
			public void onCancel(DialogInterface dialog)
			{
				removeDialog(2);
			}
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				//取消按钮只关闭对话框
				if(which == DialogInterface.BUTTON_NEGATIVE)
				{
					removeDialog(2);
					return;
				}
				// Reads the single visible field set up by case 2 of onCreateDialog.
				EditText setPassDialogEdit = (EditText)layout.findViewById(R.id.set_pass_dialog_edit);
				String name = setPassDialogEdit.getText().toString();
				ContentValues values = new ContentValues();
				values.put("name", setPassDialogEdit.getText().toString());
				
				// Any group row already carrying this exact name blocks the rename. managedQuery
				// ties the cursor's lifecycle to this activity, so it is not closed here.
				Cursor cursor = managedQuery(ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI,
						ContactsGroupInfoHolder.PROJECTION,
						"name = ?", new String[] { name },
						"");
				
				if(cursor.getCount() > 0){
					Toast.makeText(PrivateSettingActivity.this,  "同名无法更改！", Toast.LENGTH_LONG).show();
				}else{
					// Only the group row whose id is 3 is renamed, taking the typed text under
					// "name".
					getContentResolver().update(ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI, values,
							  "id = 3", null);
				
					Toast.makeText(PrivateSettingActivity.this,  "名称更改成功！", Toast.LENGTH_LONG).show();
				}
				removeDialog(2);
				
			}
	}
	
	//清空私密空间
	class MyDialogButtonListener4 implements DialogInterface.OnClickListener
	{		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			//取消按钮只关闭对话框
			if(which == DialogInterface.BUTTON_NEGATIVE)
			{
				removeDialog(4);
				return;
			}
			//清空该私密空间密码   
			PrivateSettingActivity.this.getSharedPreferences("private_password", Context.MODE_PRIVATE).edit().putString("password", "").commit();
	        PrivateSettingActivity.this.getSharedPreferences("private_password", Context.MODE_PRIVATE).edit().putString("wrongPassword", "").commit();
	     
	        // An empty selection deletes every row of the hidden-contacts table. The second delete
	        // removes only the group links whose hidden_type is something other than '-1'.
	        getContentResolver().delete(ContactsHiddenInfoHolder.ContactsHiddenInfoColumns.CONTENT_URI, "", null);
	        getContentResolver().delete(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, "hidden_type" +" <> '-1'", null);
			removeDialog(4);
			PrivateSettingActivity.this.finish();
		}
	}
	
	//拦截模式选项
	class MyDialogButtonListener3 implements DialogInterface.OnCancelListener
	{		
		@Override
		public void onCancel(DialogInterface dialog)
		{
			// Cancelling drops dialog 3 from the cache, the same as a list selection does in
			// onItemClick.
			removeDialog(3);
		}
	}
	
	
	public class MyListAdapter extends BaseAdapter	
	{
		/**
		 * Row order fixes the interception codes stored by onItemClick: indexes 0 to 3 correspond
		 * to "0" to "3".
		 */
		private String[] groups = {"手机正忙","无人接听","挂断来电","来电静音"};
	
		@Override
		public int getCount()
		{
			return groups.length;
		}
	
		@Override
		public Object getItem(int position)
		{
			return groups[position];
			}
	
		@Override
		public long getItemId(int position)
		{
			return position;
		}
	
		public TextView getGenericView()  
		{  
			// Each row fills the list width and is 64 pixels tall; these are raw pixel sizes, not
			// density-scaled values.
			AbsListView.LayoutParams lp=new AbsListView.LayoutParams(  
		    AbsListView.LayoutParams.FILL_PARENT, 64);
			TextView textView = new TextView(PrivateSettingActivity.this);  
			textView.setTextColor(Color.parseColor("#000000"));  
			textView.setLayoutParams(lp);  
			textView.setGravity(Gravity.CENTER_VERTICAL |Gravity.LEFT);  
			textView.setPadding(36, 0, 0, 0);  
			return textView;  
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
		    // convertView is ignored, so a new TextView is built for every row, which is what lets
		    // onItemClick cast any row to TextView.
		    TextView textView = getGenericView();  
		    textView.setText(getItem(position).toString());  
		    return textView;
		}
	}	
}
