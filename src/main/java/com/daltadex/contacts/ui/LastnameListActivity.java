/*
 * Activity that shows contact names from the app's contacts provider in a grid, filtered by the
 * "lastname" intent extra. onCreate reads the extra, sets the layout, wires the grid, then queries
 * and fills it. Results are ordered by the namepy column.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.daltadex.contacts.ui.R;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LastnameListActivity extends Activity implements AdapterView.OnItemClickListener {

	//定义主UI
	private GridView mContactsGrid;
	//定义已显示项目的列表
	private ArrayList<Map<String, Object>> mItems;
	//定义游标
	private Cursor mCursor;
	private String mLastname;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// May be null, and in that case getContactDisplayListByLastName returns all contacts.
		mLastname = getIntent().getStringExtra("lastname");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lastnamelist);
		initialView();
		displayView();
	}
	//初始化View,锁定主UI控件
	private void initialView(){
		//锁定界面主要控件
		mContactsGrid = (GridView)findViewById(R.id.lastnamelistgridview);
		mContactsGrid.setOnItemClickListener(this);
	}

	//从Cursor提取到的内容中过滤出所需显示的姓名列
	private void displayView(){
		//初始化联系人游标

		mCursor = this.getContactDisplayListByLastName(mLastname);
		startManagingCursor(mCursor);
		//处理游标
		mItems = new ArrayList<Map<String, Object>>();
		if (mCursor.moveToFirst()) {
			do{
				Map<String, Object> item = new HashMap<String, Object>();
				// Column index 1 of ContactsInfoHolder.PROJECTION becomes each cell's text.
				item.put("textItem", mCursor.getString(1));
				mItems.add(item);
			}while(mCursor.moveToNext());
		}

		//设定网格列表适配器
		SimpleAdapter adapter = new SimpleAdapter(this, mItems, R.layout.lastnamelistitem,
				new String[] { "textItem" }, new int[] { R.id.lastnamelist_nametext });
		mContactsGrid.setAdapter(adapter);
	}

	//根据额外字符过滤结果集（联系人姓名）
	public  Cursor getContactDisplayListByLastName(String filterStr) {
		Cursor cursor;
		if (filterStr == null) {
			//筛选条件为空，返回全集
			cursor = this.managedQuery(ContactsInfoHolder.ContactsColumns.CONTENT_URI,
					ContactsInfoHolder.PROJECTION,
					null,
					null,
					"namepy asc");

		}else {
			//单个半角字符按首字母查询，否则按包含查询
			String selectionArg;
			// A one-byte string is matched as a name prefix, for example "W" becomes "W%".
			// Anything longer, including a single Chinese character (which has several bytes in
			// UTF-8), is matched anywhere in the name, for example "%张%".
			if(filterStr.getBytes().length==1)//为半角English
				selectionArg=filterStr+"%";
			else
				selectionArg = "%"+filterStr+"%";
			cursor = this.managedQuery(ContactsInfoHolder.ContactsColumns.CONTENT_URI,
					ContactsInfoHolder.PROJECTION,
					"name like ?",
					new String[] {selectionArg},
					"namepy asc");
		}
		return cursor;
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}


}
