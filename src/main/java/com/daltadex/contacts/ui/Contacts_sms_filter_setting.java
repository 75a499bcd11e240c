/*
 * Lists the SMS filter rules held by an SmsFilterInfo and lets the user add, edit or delete them.
 * Add and edit start ContactsEditBoxActivity for a result, passing the rule text and, for an edit,
 * the row index. onActivityResult writes the returned text into SmsFilterInfo and saves it. The
 * chosen row is kept in mListIndex, which item selection or a tap sets and a delete resets to -1.
 * Edit and delete refuse to act while mListIndex is negative.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltadex.contacts.util.SmsFilterInfo;

public class Contacts_sms_filter_setting extends Activity implements android.view.View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener {
	private ListView mListView;
	private Button mEditBtn;
	private Button mDeleBtn;
	private Button mAddBtn;
	private TextView mEmptyView;

	private SmsFilterInfo mFilterInfo;

	/**
	 * Row that edit and delete act on; -1 means none is chosen.
	 */
	private int mListIndex;

	private String mRuleText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_sms_filter);

		// Order matters here: displayView reads both the view fields filled by initialView and the
		// mFilterInfo made by getParameter.
		initialView();
		getParameter();
		displayView();
		// The screen starts with no row chosen, so edit and delete show a prompt until the user
		// picks one.
		mListIndex = -1;
	}

	@Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onActivityResult when returning from the editor, so this call shows
        // rules that were added or changed there.
        displayView();
    }
	
	/*
	 * 功能:初始化界面
	 */
	void initialView() {
		mListView = (ListView) findViewById(R.id.filter_rule_listview);
		mListView.setOnItemSelectedListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setFocusableInTouchMode(true);

		mEditBtn = (Button) findViewById(R.id.filter_rule_edit);
		mEditBtn.setOnClickListener(this);
		mDeleBtn = (Button) findViewById(R.id.filter_rule_delete);
		mDeleBtn.setOnClickListener(this);
		mAddBtn = (Button) findViewById(R.id.filter_rule_add);
		mAddBtn.setOnClickListener(this);
		mEmptyView = (TextView) findViewById(R.id.empty_view);
	}

	void getParameter() {
		mFilterInfo = new SmsFilterInfo(this);
	}

	void displayView() {
		// With no rules, the empty text replaces the list and edit and delete are disabled, so
		// only add stays usable.
		if (mFilterInfo.mFilterStringlist.size() == 0) {
			mListView.setVisibility(View.GONE);		
			mEditBtn.setEnabled(false);
			mDeleBtn.setEnabled(false);
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);			
			mEditBtn.setEnabled(true);
			mDeleBtn.setEnabled(true);
			mEmptyView.setVisibility(View.GONE);
			
			// A new adapter is built on every call, so the rows follow the current contents of
			// mFilterStringlist.
			ArrayAdapter<String> functionlistadapter =
			new ArrayAdapter<String>(this,
			android.R.layout.simple_list_item_1,
			mFilterInfo.mFilterStringlist);
	        
			mListView.setAdapter(functionlistadapter);
			mListView.setSelection(0);
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.filter_rule_edit:

			// This guard keeps the get(mListIndex) below from running with -1.
			if (mListIndex < 0) {
				Toast.makeText(this, "请选择编辑条目", Toast.LENGTH_LONG).show();
				break;
			}
			Intent intent = new Intent();
			intent.putExtra(ContactsEditBoxActivity.KEY_TITLE, "编辑规则");
			intent.putExtra(ContactsEditBoxActivity.KEY_NOTE_TEXT, "说明：您可以在过滤规则中使用#标示任意一个数字或者字符，或者用*表示任意多个数字和字符，以实现规则的模糊匹配");
			intent.putExtra(ContactsEditBoxActivity.KEY_EDIT_TEXT, mFilterInfo.mFilterStringlist.get(mListIndex));
			// The index travels with the request and is read back from the result's extras in
			// onActivityResult, which picks the row to update.
			intent.putExtra(ContactsEditBoxActivity.KEY_LIST_INDEX, mListIndex);
			intent.setClass(this, ContactsEditBoxActivity.class);
			mRequestcode = REQUEST_UPDATE_FILTER_RULE;
			startActivityForResult(intent, mRequestcode);
			break;

		case R.id.filter_rule_delete:
			if (mListIndex < 0) {
				Toast.makeText(this, "请选择删除条目", Toast.LENGTH_LONG).show();
				break;
			}

			// Dialog id 1 is the delete confirmation built in onCreateDialog.
			showDialog(1);
			break;

		case R.id.filter_rule_add:

			intent = new Intent();
			intent.putExtra(ContactsEditBoxActivity.KEY_TITLE, "增加规则");
			intent.putExtra(ContactsEditBoxActivity.KEY_NOTE_TEXT, "说明：您可以在过滤规则中使用#标示任意一个数字或者字符，或者用*表示任意多个数字和字符，以实现规则的模糊匹配");
			// An empty text opens the editor blank for a new rule.
			intent.putExtra(ContactsEditBoxActivity.KEY_EDIT_TEXT, "");
			intent.setClass(this, ContactsEditBoxActivity.class);
			mRequestcode = REQUEST_ADD_FILTER_RULE;
			startActivityForResult(intent, mRequestcode);

			break;
		}
	}

	/**
	 * These request codes tell add results apart from update results in onActivityResult.
	 */
	static final private int REQUEST_ADD_FILTER_RULE = 101;
	static final private int REQUEST_UPDATE_FILTER_RULE = 102;
	private int mRequestcode;

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Bundle bunde;
		// Only RESULT_OK is handled, so a cancelled editor leaves the rules untouched.
		switch (resultCode) {
		case Activity.RESULT_OK:

			bunde = data.getExtras();
			mRuleText = bunde.getString(ContactsEditBoxActivity.KEY_EDIT_TEXT);

			if (requestCode == REQUEST_ADD_FILTER_RULE) {
				// A missing text extra adds nothing, but an update passes mRuleText even when it is
				// null.
				if (mRuleText != null) {					

					mFilterInfo.addFilterString(mRuleText);
					mFilterInfo.saveSmsFilterInfo();					
				}
				break;
			} else if (requestCode == REQUEST_UPDATE_FILTER_RULE) {
				// getInt returns 0 when the extra is absent, so a result without an index updates
				// the first rule.
				int iIndex = bunde.getInt(ContactsEditBoxActivity.KEY_LIST_INDEX);
				mFilterInfo.updateFilterString(iIndex, mRuleText);
				mFilterInfo.saveSmsFilterInfo();
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Selection sets the working row; a tap sets it too, in onItemClick.
		mListIndex = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}


	/**
	 * Delete confirmation and prompt dialogs
	 */

	protected Dialog onCreateDialog(int id) {
		String m_title = " ";
		String m_message = " ";
		switch (id) {
		case 1:
			m_title = "删除";
			m_message = "确定删除过滤信息 ";
			try {
				// If mListIndex is out of range, for example -1, get throws and the catch leaves
				// an empty message, so the dialog is still built.
				m_message += mFilterInfo.mFilterStringlist.get(mListIndex) + "  ?";
			} catch (Exception e) {
				m_message = "";
			}
			break;
		case 2:
			m_title = "提示信息";
			m_message = "请输入密码";
			break;
		case 3:
			m_title = "提示信息";
			m_message = "请重复输入密码";
			break;
		case 4:
			m_title = "提示信息";
			m_message = "密码输入不一致,请重新输入!";
			break;
		default:
			break;
		}
		// The positive button acts on mListIndex whatever the dialog id, and removeDialog(id) on
		// each way out, back included, drops the cached dialog so the next showDialog builds it
		// again with the current rule text.
		return new AlertDialog.Builder(Contacts_sms_filter_setting.this).setIcon(
				R.drawable.alert_dialog_icon).setTitle(m_title)
				.setMessage(m_message).setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// With no row chosen, the confirm button only shows a toast and
								// deletes nothing.
								if (mListIndex < 0) {
									Toast.makeText(Contacts_sms_filter_setting.this,
											"请选择删除条目",
											Toast.LENGTH_SHORT).show();
									return;
								}
								mFilterInfo.deleteFilterString(mListIndex);
								mFilterInfo.saveSmsFilterInfo();
								
								// After a removal the old index may name a different row or none,
								// so the choice is cleared and the list is rebuilt.
								mListIndex = -1;
								displayView();	
								
								removeDialog(id);

							}
						}).setNeutralButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								removeDialog(id);
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								removeDialog(id);
							}
						}).create();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap chooses the working row the same way a selection does.
		mListIndex = position;
	}
}
