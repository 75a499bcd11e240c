/*
 * Shows the log of automatically sent replies (message_type 'autosend'), newest first, with photo,
 * name, formatted time and message text. Clear asks for confirmation, then deletes every such row
 * and closes the screen; go back just closes it. The managed cursor is requeried in onRestart, so
 * returning from the delete screen that a long press opens shows the current rows.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.daltadex.contacts.util.ISTools;

import static com.daltadex.contacts.infoHolder.ContactsImInfoHolder.MESSAGE_STR_COLUMN;
import static com.daltadex.contacts.infoHolder.ContactsImInfoHolder.NAME_COLUMN;
import static com.daltadex.contacts.infoHolder.ContactsImInfoHolder.PHOTO_ID_COLUMN;
import static com.daltadex.contacts.infoHolder.ContactsImInfoHolder.PROJECTION;
import static com.daltadex.contacts.infoHolder.ContactsImInfoHolder.TIME_COLUMN;
import static com.daltadex.contacts.infoHolder.ContactsImInfoHolder.ContactsImColumns.CONTENT_URI;

public class DisplayReplayListActivity extends Activity implements
		View.OnClickListener {
	private Button clearButton;
	private Button gobackButton;
	private Cursor mCursor;
	private ListView mListView;
	private String mTempStr;
	private int iCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_replay_list);
		initializeLayout();
	}

	private void initializeLayout() {
		clearButton = (Button) findViewById(R.id.contacts_status_list_clear_btn);
		clearButton.setOnClickListener(this);
		gobackButton = (Button) findViewById(R.id.contacts_status_list_goback_btn);
		gobackButton.setOnClickListener(this);

		// Selection shared with the clear button's delete, so clearing removes exactly the rows
		// listed.
		mTempStr = "message_type = 'autosend'";
		// Newest replies first.
		mCursor = managedQuery(CONTENT_URI, PROJECTION, mTempStr, null, "time desc");
		iCount = mCursor.getCount();
		try {
			mListView = (ListView) this
					.findViewById(R.id.contacts_status_replay_listview);
			AutoReplayMsgCursorAdapter adapter = new AutoReplayMsgCursorAdapter(
					this, R.layout.message_auto_reply_item, mCursor);
			mListView.setAdapter(adapter);
			// A long press opens the screen that deletes chosen replies; onRestart requeries the
			// log when the user comes back, so it then lists the rest.
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					startActivity(new Intent(DisplayReplayListActivity.this,
							ContactsMsgDeleteActivity.class).putExtra("msg_type", "autosend"));
					return true;
				}
			});
			// No dividers between rows; focus is given to the list so it gets key navigation.
			mListView.setDividerHeight(0);
			mListView.setFocusable(true);
			mListView.requestFocus();
		} catch (Exception iet) {
			iet.toString();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Refreshes the cursor the adapter holds, so rows deleted elsewhere drop from the list.
		mCursor.requery();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contacts_status_list_clear_btn:
			Dialog dialog = new AlertDialog.Builder(this).setTitle("提示")
					.setMessage("确定要删除所有的回复记录吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Deletes every autosend row; finishing then means the emptied list is
							// never shown.
							getContentResolver().delete(CONTENT_URI, "message_type = 'autosend'", null);
							finish();
						}
					}).setNeutralButton("返回",
							new DialogInterface.OnClickListener() {
								// Only closes the dialog; nothing is deleted.
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create();
			dialog.show();
			break;
		case R.id.contacts_status_list_goback_btn:
			finish();
			break;
		}
	}
	
	/**
	 * One holder per row view, stored as its tag in newView.
	 */
	private final class ViewHolder {
		public ImageView img;
		public TextView name;
		public TextView time;
		public TextView msg;
	}

	private class AutoReplayMsgCursorAdapter extends ResourceCursorAdapter {
		public AutoReplayMsgCursorAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();

			cursor.getCount();
			// The photo column is used as a file path and decoded on each bind.
			mTempStr = cursor.getString(PHOTO_ID_COLUMN);
			if (mTempStr != null) {
				holder.img.setImageBitmap(BitmapFactory.decodeFile(mTempStr));
			} else {
				holder.img.setImageDrawable(null); // a recycled row's photo goes
				holder.img.setBackgroundResource(R.drawable.icon_man);
			}

			holder.name.setText(cursor.getString(NAME_COLUMN));

			// The time column must hold a decimal long; a null or other text throws
			// NumberFormatException during binding.
			holder.time
					.setText(ISTools.calenderToFormatString(Long
							.parseLong(cursor.getString(TIME_COLUMN)),
							0));

			holder.msg.setText(cursor.getString(MESSAGE_STR_COLUMN));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Views are looked up once here and reused through the holder on each later bind.
			View view = super.newView(context, cursor, parent);
			ViewHolder holder = new ViewHolder();

			holder.img = (ImageView) view.findViewById(R.id.imgMsgIcon);
			holder.name = (TextView) view.findViewById(R.id.msg_name);
			holder.time = (TextView) view.findViewById(R.id.msg_time);
			holder.msg = (TextView) view.findViewById(R.id.msg_info);

			view.setTag(holder);
			return view;
		}
	}
}
