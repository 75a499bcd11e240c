/*
 * Lists local contacts whose flag is not '2', sorted by namepy, with a checkbox on each row, and
 * deletes the checked ones after the user confirms. The adapter gives each row a key of local id
 * plus original id and stores it on the row's checkbox. The checkbox listener adds or removes that
 * key in checkedSet, which is the one state the adapter and the delete routine share. OK with an
 * empty set only shows a toast; otherwise dialog 1 asks to confirm, and its positive button
 * deletes every keyed contact, removes the dialog and rebuilds the list.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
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

import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder.ContactsToGroupColumns;
import com.daltadex.contacts.util.ContactInfo;
import com.daltadex.contacts.util.GroupInfo;

import java.util.HashSet;
import java.util.Iterator;

import static com.daltadex.contacts.infoHolder.ContactsInfoHolder.PROJECTION_FULL;
import static com.daltadex.contacts.infoHolder.ContactsInfoHolder.ContactsColumns.CONTENT_URI;
import static com.daltadex.contacts.infoHolder.ContactsInfoHolder.ContactsColumns.MOBILE_COLUMN_F;
import static com.daltadex.contacts.infoHolder.ContactsInfoHolder.ContactsColumns.NAME_COLUMN_F;
import static com.daltadex.contacts.infoHolder.ContactsInfoHolder.ContactsColumns.NUM_CAR_COLUMN_F;
import static com.daltadex.contacts.infoHolder.ContactsInfoHolder.ContactsColumns.NUM_FAX_HOME_COLUMN_F;
import static com.daltadex.contacts.infoHolder.ContactsInfoHolder.ContactsColumns.NUM_FAX_WORK_COLUMN_F;
import static com.daltadex.contacts.infoHolder.ContactsInfoHolder.ContactsColumns.NUM_HOME_COLUMN_F;
import static com.daltadex.contacts.infoHolder.ContactsInfoHolder.ContactsColumns.NUM_OTHER_COLUMN_F;
import static com.daltadex.contacts.infoHolder.ContactsInfoHolder.ContactsColumns.NUM_WORK_COLUMN_F;
import static com.daltadex.contacts.infoHolder.ContactsInfoHolder.ContactsColumns.ORIGINAL_ID_COLUMN_F;
import static com.daltadex.contacts.infoHolder.ContactsInfoHolder.ContactsColumns.PHOTO_ID_COLUMN_F;
import static com.daltadex.contacts.infoHolder.ContactsInfoHolder.ContactsColumns._ID_COLUMN_F;

public class DeleteContactActivity extends Activity implements
		View.OnClickListener {
	private ListView mList;
	/**
	 * Keys of checked rows, in the same form as the checkbox tags; bindView reads checks from
	 * here, so they survive view recycling.
	 */
	private HashSet<String> checkedSet = new HashSet<String>();
	ContactsDeleteCursorAdapter mDdapter;
	private Button mOkBtn;
	private Button mCancelBtn;
	private Cursor mCursor;
	/**
	 * Scratch string reused by each bindView call.
	 */
	private String mTempStr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.contacts_list);

		// Views must be found before displayView hands mList an adapter.
		initialView();
		displayView();
	}

	private void initialView() {
		mList = (ListView) findViewById(R.id.contacts_delete_list);
		mOkBtn = (Button) findViewById(R.id.contacts_delete_ok_btn);
		mOkBtn.setOnClickListener(this);
		mCancelBtn = (Button) findViewById(R.id.contacts_delete_cancel_btn);
		mCancelBtn.setOnClickListener(this);
	}

	private void displayView() {
		// The managed cursor follows the activity's lifecycle.
		mCursor = managedQuery(CONTENT_URI, PROJECTION_FULL, "flag <> '2'", null,
				"namepy asc");
		// A new adapter over a new cursor on each call is how the list refreshes after a delete.
		mDdapter = new ContactsDeleteCursorAdapter(this,
				R.layout.contacts_list_item, mCursor);
		mList.setAdapter(mDdapter);
	}

	private void deleteSelectedMsgData() {
		Iterator<String> checkedIterator;
		String[] subStringArray;
		String checkedKey = null;
		int iCount = checkedSet.size();

		// With nothing checked, nothing is deleted and the group list is not rebuilt.
		if (iCount != 0) {
			checkedIterator = checkedSet.iterator();
			while (checkedIterator.hasNext()) {
				checkedKey = checkedIterator.next();
				// Entries are "localId#originalContactId"
				subStringArray = checkedKey.split("#");
				getContentResolver()
						.delete(CONTENT_URI,
								"_id = '" + subStringArray[0] + "'",
								null);
				// Its group links go with it, so no group lists a contact that is gone.
				getContentResolver().delete(ContactsToGroupColumns.CONTENT_URI,
						"contact_id = ?", new String[] { subStringArray[0] });
				// When the key has a second part, the matching contact in the platform contacts
				// provider is deleted as well.
				if (subStringArray.length > 1) {
					getContentResolver().delete(
							ContactsContract.Contacts.CONTENT_URI,
							ContactsContract.Contacts._ID
									+ " = '" + subStringArray[1] + "'", null);
				}
				ContactInfo.deleteContacts(Integer.parseInt(subStringArray[0]),
						(ContactsApp) getApplicationContext());
			}
			// Runs once after all deletions, not once per contact.
			GroupInfo.getGroupDisplayListFromDb((ContactsApp) getApplicationContext());
			// Cleared so the rebuilt list starts with no rows checked.
			checkedSet.clear();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contacts_delete_ok_btn:
			if (checkedSet.size() == 0) {
				Toast.makeText(this, "请选择需要删除的消息！", Toast.LENGTH_LONG).show();
				return;
			}
			// Builds dialog 1 directly and shows it.
			onCreateDialog(1).show();
			break;
		case R.id.contacts_delete_cancel_btn:
			finish();
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Only id 1 builds a dialog; any other id returns null.
		case 1: {
			dialog = new AlertDialog.Builder(DeleteContactActivity.this)
					.setTitle("删除联系人记录").setMessage("是否确定删除这些联系人？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Deleting before displayView ensures the new query no longer returns
							// the removed rows.
							deleteSelectedMsgData();
							removeDialog(1);
							displayView();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							removeDialog(1);
						}
					}).create();
		}
			break;
		}
		return dialog;
	}

	/**
	 * One holder per row view, kept as the view's tag so bindView skips findViewById.
	 */
	private final class ViewHolder {
		public CheckBox checkBox;
		public TextView name;
		public TextView msg;
		public ImageView img;
	}

	private class ContactsDeleteCursorAdapter extends ResourceCursorAdapter {
		public ContactsDeleteCursorAdapter(Context context, int layout,
				Cursor c) {
			super(context, layout, c);
		}

		/**
		 * Original id of the row being bound, joined into the checkbox key.
		 */
		private String mOriginalIdStr;

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The holder always exists here because newView sets it on every view it creates.
			ViewHolder holder = (ViewHolder) view.getTag();

			// The photo column is used as a file path and decoded on every bind. A null path falls
			// back to the default icon, and clears a bitmap left from a recycled row.
			mTempStr = cursor.getString(PHOTO_ID_COLUMN_F);
			if (mTempStr != null) {
				holder.img.setImageBitmap(BitmapFactory.decodeFile(mTempStr));
			} else {
				holder.img.setImageBitmap(null);
				holder.img.setBackgroundResource(R.drawable.icon_man);
			}

			holder.name.setText(cursor.getString(NAME_COLUMN_F));

			// Show the first available phone number
			mTempStr = cursor.getString(MOBILE_COLUMN_F);
			// For example, a null mobile and a home number of 123 shows 123; when every column is
			// null the text is left empty.
			if (mTempStr == null) {
				mTempStr = cursor.getString(NUM_HOME_COLUMN_F);
			}
			if (mTempStr == null) {
				mTempStr = cursor.getString(NUM_WORK_COLUMN_F);
			}
			if (mTempStr == null) {
				mTempStr = cursor.getString(NUM_CAR_COLUMN_F);
			}
			if (mTempStr == null) {
				mTempStr = cursor.getString(NUM_FAX_HOME_COLUMN_F);
			}
			if (mTempStr == null) {
				mTempStr = cursor.getString(NUM_FAX_WORK_COLUMN_F);
			}
			if (mTempStr == null) {
				mTempStr = cursor.getString(NUM_OTHER_COLUMN_F);
			}
			holder.msg.setText(mTempStr);

			// For example, local id 7 and original id 42 give the key "7#42", which
			// deleteSelectedMsgData splits back into its two parts.
			mTempStr = String.valueOf(cursor
					.getInt(_ID_COLUMN_F));
			mOriginalIdStr = String.valueOf(cursor
					.getInt(ORIGINAL_ID_COLUMN_F));
			if (mOriginalIdStr != null) {
				mTempStr = mTempStr + "#"
						+ mOriginalIdStr;
			}
			// Tag first so the check listener updates the entry of this row
			holder.checkBox.setTag(mTempStr);
			// setChecked may fire the listener, but it only adds a key already in the set or
			// removes one already absent, so checkedSet does not change.
			holder.checkBox.setChecked(checkedSet.contains(mTempStr));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			ViewHolder holder = new ViewHolder();

			holder.img = (ImageView) view.findViewById(R.id.img);
			holder.name = (TextView) view.findViewById(R.id.contact_name);
			holder.msg = (TextView) view.findViewById(R.id.contact_num);
			holder.checkBox = (CheckBox) view
					.findViewById(R.id.contacts_item_delete_select);
			// Attached once per view; reading the tag when the event fires keeps the listener
			// pointed at whichever row the view currently shows.
			holder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								checkedSet.add((String) buttonView.getTag());
							} else {
								checkedSet.remove((String) buttonView.getTag());
							}
						}
					});

			view.setTag(holder);
			return view;
		}
	}
}
