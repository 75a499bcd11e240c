/*
 * Builds an AlertDialog that lists seven fixed quick-reply texts and writes the chosen text into
 * the EditText given to createDialog. The object itself is the dialog's click and cancel listener.
 * AddAdapter fills the shared mItems list in its constructor, and onClick later reads the same
 * list by index. Cancelling or pressing the button only dismisses the dialog.
 */
package com.daltadex.contacts.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * ClassName: OptionListDialog <br/>
 * Function: 弹出框列表选项.
 */
class OptionListDialog implements DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener {

	/**
	 * Filled by the AddAdapter constructor; the adapter rows and onClick both index into it, so
	 * row position equals list index.
	 */
	private final ArrayList<ListItem> mItems = new ArrayList<ListItem>();

	private class ListItem {
		public CharSequence text;
	}

	private Context mContext;
	private AlertDialog mAlertDialog;
	private EditText mView;
	private TextView mButton;
	private AddAdapter mAddAdapter;

	public Dialog createDialog(Context context, View view) {
		mContext = context;
		// The view must be an EditText, or this cast throws ClassCastException.
		mView = (EditText) view;
		mAddAdapter = new AddAdapter(mContext);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("请选择信息:");
		builder.setAdapter(mAddAdapter, this);
		mAlertDialog = builder.create();
		mAlertDialog.setOnCancelListener(this);
		// The button reports a negative which value, so onClick's range check leaves the text
		// unchanged.
		mAlertDialog.setButton("取消", this);
		return mAlertDialog;
	}

	public void onClick(DialogInterface dialog, int which) {
		cleanup();
		// List rows report which as 0 to size-1. Negative button codes fail this check, so only a
		// real row choice changes the text.
		if (which >= 0 && which < mItems.size()) {
			mView.setText(mItems.get(which).text);
		}
	}

	/**
	 * Shared by the click and cancel paths so that both close the dialog the same way.
	 */
	private void cleanup() {
		mAlertDialog.dismiss();
	}

	public void onCancel(DialogInterface dialog) {
		cleanup();
	}

	/**
	 * ClassName: AddAdapter <br/>
	 * Function: 适配器.
	 */
	private class AddAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;

		public AddAdapter(Context ctx) {
			mInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			/*要添加的项*/
			ListItem item = new ListItem();
			item.text = "正在忙，稍后回电给你!";
			mItems.add(item);
            
			item = new ListItem();
			item.text = "正开会，稍后回电！";
			mItems.add(item);
			
			item = new ListItem();
			item.text = "请打我家里电话！";
			mItems.add(item);

			item = new ListItem();
			item.text = "请打办公室电话！";
			mItems.add(item);

			item = new ListItem();
			item.text = "节日快乐！";
			mItems.add(item);

			item = new ListItem();
			item.text = "晚些到，抱歉！";
			mItems.add(item);

			item = new ListItem();
			item.text = "我稍后到达！";
			mItems.add(item);
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the row id because the list is fixed and never reordered.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ListItem item = (ListItem) getItem(position);
			// Inflate only when no recycled row is offered; otherwise the old row is refilled.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.contacts_details_msg_pre_item, parent, false);
			}
			TextView tv = (TextView) convertView
					.findViewById(R.id.contacts_msg_pre_item);
			tv.setTag(item);
			tv.setText(item.text);
			// Clears any compound drawables so a recycled row shows plain text.
			tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			return convertView;
		}
	}
}
