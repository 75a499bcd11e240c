/*
 * Shows a contact form that either adds a new contact or edits an existing one, then saves it on a
 * background thread. When the launch intent carries a data Uri (mUri), that row fills the form and
 * a save updates it; without one, a save inserts a new row. onCreate reads mUri first, then binds
 * the views and prefills them, so the prefill sees both. The save button checks the name, shows a
 * progress dialog and sends a message to mHandler. mHandler starts a HandlerThread whose task
 * writes the app's own contact table, copies new contacts into the system contacts provider,
 * starts a backup service, then closes the dialog and the activity.
 */
package com.daltadex.contacts.ui;

import static com.daltadex.contacts.infoHolder.ContactsInfoHolder.ContactsColumns.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.daltadex.contacts.infoHolder.ContactsGroupInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsGroupInfoHolder.ContactsGroupColumns;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder.ContactsColumns;
import com.daltadex.contacts.util.ContactInfo;
import com.daltadex.contacts.util.GroupInfo;
import com.daltadex.contacts.util.ISToPinYin;

import java.util.Calendar;
import java.util.Locale;

/**
 * Handles the save and cancel buttons itself, and receives the date chosen in either date picker
 * through onDateSet.
 */
public class AddNewContactActivity extends Activity implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener {
	private EditText contactsAddName;
	private EditText contactsAddMobileEdit;
	private EditText contactsAddHomeNumEdit;
	private EditText contactsAddWorkNumEdit;
	private EditText contactsAddWorkFaxEdit;
	private EditText contactsAddHomeFaxEdit;
	private EditText contactsAddCarNumEdit;
	private EditText contactsAddOtherNumEdit;
	private EditText contactsAddEmailEdit;
	private EditText contactsAddEmailHomeEdit;
	private EditText contactsAddEmailWorkEdit;
	private EditText contactsAddEmailCustomEdit;
	private EditText contactsAddEmailOtherEdit;

	private Spinner contactsGroupSpinner;
	/**
	 * Group names loaded from the group table by getContactsGroup, in id order, for the group
	 * spinner adapter.
	 */
	private String[] contactsGroup;

	private Button contactsAddBirthdayBtn;
	private Button contactsAddAnniversaryBtn;

	private EditText contactsAddImQQEdit;
	private EditText contactsAddImMSNEdit;
	private EditText contactsAddImSkypeEdit;
	private EditText contactsAddImGTalkEdit;

	private EditText contactsAddHomeAddressEdit;
	private EditText contactsAddHomeAddressProvinceEdit;
	private EditText contactsAddHomeAddressCityEdit;
	private EditText contactsAddHomeAddressDistrictEdit;
	private EditText contactsAddHomeAddressStreetEdit;
	private EditText contactsAddHomeAddressCommunityEdit;
	private EditText contactsAddHomeAddressNumEdit;

	private EditText contactsAddWorkAddressEdit;
	private EditText contactsAddWorkAddressProvinceEdit;
	private EditText contactsAddWorkAddressCityEdit;
	private EditText contactsAddWorkAddressDistrictEdit;
	private EditText contactsAddWorkAddressStreetEdit;
	private EditText contactsAddWorkAddressCommunityEdit;
	private EditText contactsAddWorkAddressNumEdit;

	private EditText contactsAddOtherAddressEdit;
	private EditText contactsAddOtherAddressProvinceEdit;
	private EditText contactsAddOtherAddressCityEdit;
	private EditText contactsAddOtherAddressDistrictEdit;
	private EditText contactsAddOtherAddressStreetEdit;
	private EditText contactsAddOtherAddressCommunityEdit;
	private EditText contactsAddOtherAddressNumEdit;

	private EditText contactsAddMarkEdit;

	/**
	 * Copied from the application's mCurrentStatus when the layout is built; nothing else in this
	 * class reads it.
	 */
	private int currentStatus;
	/**
	 * Photo Uri. When it is non-null, its string form is written to the photoId column and copied
	 * into ContactInfo.photoId on both the add and the edit path.
	 */
	private Uri originalUri;

	/**
	 * Holds the id of the date button that opened the picker. Both buttons share one onDateSet
	 * callback, and this id tells it which button's text to change.
	 */
	private int dateSetId;

	/**
	 * Data Uri from the launch intent. Null means a new contact is inserted. Non-null means the
	 * row it names is loaded into the form and updated on save, and its trailing id becomes the
	 * contact id.
	 */
	private Uri mUri;
	/**
	 * Progress dialog created in onClick and dismissed by whichever save task runs, after its
	 * writes are done.
	 */
	private ProgressDialog mDialog;
	
	/**
	 * Message codes for mHandler. Each code picks which task the new worker thread runs.
	 */
	private final int SAVE_TYPE = 1;
	private final int SAVE_TO_SERVER_TYPE = 2;

	/**
	 * Each SAVE_TYPE message replaces this thread and its handler with a new HandlerThread, so the
	 * task runs on a fresh looper off the main thread.
	 */
	private HandlerThread saveWorker = null;
	private Handler saveWorkerHandler = null;

	/**
	 * Same pattern as saveWorker, but created for SAVE_TO_SERVER_TYPE messages and running
	 * SaveToServerTask.
	 */
	private HandlerThread saveToServerWorker = null;
	private Handler saveToServerWorkerHandler = null;

	/**
	 * Built with the no-argument constructor while the activity is being created, so it is bound
	 * to the main thread's looper and handleMessage runs there. Its only job is to start the right
	 * worker thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SAVE_TYPE:
				saveWorker = new HandlerThread("SaveWorker");
				saveWorker.start();
				// The looper exists once start() has run, so getLooper() here returns the new
				// thread's looper, and the posted task runs on that thread.
				saveWorkerHandler = new Handler(saveWorker.getLooper());
				saveWorkerHandler.post(new SaveTask());
				break;
			case SAVE_TO_SERVER_TYPE:
				saveToServerWorker = new HandlerThread("SaveToServerWorker");
				saveToServerWorker.start();
				saveToServerWorkerHandler = new Handler(saveToServerWorker.getLooper());
				saveToServerWorkerHandler.post(new SaveToServerTask());
				break;

			default:
				// Unknown codes go to the default Handler behaviour, so stray messages are
				// ignored.
				super.handleMessage(msg);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView, or the window rejects
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_new_contact);
		// Must run before initializeLayout, because updateLocalContactsInfo at the end of
		// initializeLayout reads mUri to decide whether to prefill.
		getIntentParams();
		initializeLayout();
	}

	private void initializeLayout() {
		ContactsApp imApplication = (ContactsApp) getApplicationContext();
		// Taken from the shared application object, so it reflects whatever state the app had when
		// this screen opened.
		currentStatus = imApplication.mCurrentStatus;

		contactsAddName = (EditText) findViewById(R.id.contacts_add_name);
		contactsAddMobileEdit = (EditText) findViewById(R.id.contacts_add_mobile_edit);
		contactsAddHomeNumEdit = (EditText) findViewById(R.id.contacts_add_home_num_edit);
		contactsAddWorkNumEdit = (EditText) findViewById(R.id.contacts_add_work_num_edit);
		contactsAddWorkFaxEdit = (EditText) findViewById(R.id.contacts_add_work_fax_edit);
		contactsAddHomeFaxEdit = (EditText) findViewById(R.id.contacts_add_home_fax_edit);
		contactsAddCarNumEdit = (EditText) findViewById(R.id.contacts_add_car_num_edit);
		contactsAddOtherNumEdit = (EditText) findViewById(R.id.contacts_add_other_num_edit);

		contactsAddEmailEdit = (EditText) findViewById(R.id.contacts_add_email_edit);
		contactsAddEmailHomeEdit = (EditText) findViewById(R.id.contacts_add_email_home_edit);
		contactsAddEmailWorkEdit = (EditText) findViewById(R.id.contacts_add_email_work_edit);
		contactsAddEmailCustomEdit = (EditText) findViewById(R.id.contacts_add_email_custom_edit);
		contactsAddEmailOtherEdit = (EditText) findViewById(R.id.contacts_add_email_other_edit);

		// The adapter below is built from this array. With no matching groups the array is empty
		// and the adapter has no items.
		contactsGroup = getContactsGroup();
		ArrayAdapter<String> contactsGroupAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, contactsGroup);
		contactsGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		contactsAddBirthdayBtn = (Button) findViewById(R.id.contacts_add_birthday_btn);
		// Sets dateSetId before showing the picker, so onDateSet changes this button's text. The
		// picker starts at today's date; Calendar months are zero-based, which matches what
		// DatePickerDialog expects.
		contactsAddBirthdayBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dateSetId = R.id.contacts_add_birthday_btn;
				Calendar c = Calendar.getInstance(Locale.CHINA);
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog birthDate = new DatePickerDialog(AddNewContactActivity.this,
						AddNewContactActivity.this, year, month, day);
				birthDate.setTitle("生日");
				birthDate.show();
			}
		});

		contactsAddAnniversaryBtn = (Button) findViewById(R.id.contacts_add_anniversary_btn);
		// Same as the birthday button, but sets dateSetId to the anniversary button so the chosen
		// date goes to its text.
		contactsAddAnniversaryBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dateSetId = R.id.contacts_add_anniversary_btn;
				Calendar c = Calendar.getInstance(Locale.CHINA);
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog birthDate = new DatePickerDialog(AddNewContactActivity.this,
						AddNewContactActivity.this, year, month, day);
				birthDate.setTitle("纪念日");
				birthDate.show();
			}
		});

		contactsAddImQQEdit = (EditText) findViewById(R.id.contacts_add_im_qq_edit);
		contactsAddImMSNEdit = (EditText) findViewById(R.id.contacts_add_im_msn_edit);
		contactsAddImSkypeEdit = (EditText) findViewById(R.id.contacts_add_im_skype_edit);
		contactsAddImGTalkEdit = (EditText) findViewById(R.id.contacts_add_im_gtalk_edit);

		contactsAddHomeAddressEdit = (EditText) findViewById(R.id.contacts_add_home_address_edit);
		contactsAddWorkAddressEdit = (EditText) findViewById(R.id.contacts_add_work_address_edit);
		contactsAddOtherAddressEdit = (EditText) findViewById(R.id.contacts_add_other_address_edit);
		contactsAddMarkEdit = (EditText) findViewById(R.id.contacts_add_mark_edit);

		// Save and cancel both route to this activity's onClick, which tells them apart by view
		// id.
		Button contactsAddSaveUpdate = (Button) findViewById(R.id.contacts_add_save_update);
		contactsAddSaveUpdate.setOnClickListener(this);

		Button contactsAddCancel = (Button) findViewById(R.id.contacts_add_cancel);
		contactsAddCancel.setOnClickListener(this);

		// Runs last, because it writes into every field bound above; calling it earlier would
		// touch unbound views.
		updateLocalContactsInfo();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contacts_add_save_update:
			// Only a non-empty name goes on to save. An empty name shows a toast and nothing is
			// written.
			if (contactsAddName.getText().toString() != null
					&& !"".equals(contactsAddName.getText().toString())) {
				mDialog = new ProgressDialog(this);
				mDialog.setMessage("正在保存信息，请稍候...");
				mDialog.setIndeterminate(true);
				mDialog.setCancelable(true);
				mDialog.show();
				// The message goes through mHandler, which starts a worker thread, so the database
				// and provider writes do not run on the main thread. The save button always sends
				// SAVE_TO_SERVER_TYPE, which also starts the backup service.
				Message msg = mHandler.obtainMessage();
				msg.what = SAVE_TO_SERVER_TYPE;
				mHandler.sendMessage(msg);
			} else {
				Toast.makeText(this, "请输入用户名！", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.contacts_add_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the names of groups with flag other than '2' and id other than 3, ordered by id. The
	 * name is read from column 1 of ContactsGroupInfoHolder.PROJECTION. When no rows match,
	 * isAfterLast is true on the fresh cursor and the method returns an empty array.
	 */
	private String[] getContactsGroup() {
		// Starts as an empty array, so the caller gets a usable zero-length result when no groups
		// match.
		String[] contactsGroup = new String[0];

		Cursor cursor = managedQuery(ContactsGroupColumns.CONTENT_URI, ContactsGroupInfoHolder.PROJECTION,
				"flag <> '2' and id<>3", null, " id ");

		if (!cursor.isAfterLast()) {
			cursor.moveToFirst();
			// The array is sized from the row count and the loop fills it with i from 0 up to
			// count - 1. For example, three rows fill slots 0, 1 and 2.
			contactsGroup = new String[cursor.getCount()];
			int i = 0;
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				contactsGroup[i++] = cursor.getString(1);
				cursor.moveToNext();
			}
		}
		return contactsGroup;
	}

	private void getIntentParams() {
		// Null when the activity is started without data, which puts the screen in add mode for
		// every later step.
		mUri = getIntent().getData();
	}

	/**
	 * Opens the contact list for "contacts_list" and the group-add screen for
	 * "contacts_group_add". Any other value, or null, does nothing.
	 */
	private void actionToNextActivity(String to) {
		if ("contacts_list".equals(to)) {
			Intent intent = new Intent();
			intent.setClass(this, SearchListActivity.class);
			startActivity(intent);
		} else if ("contacts_group_add".equals(to)) {
			Intent intent = new Intent();
			intent.setClass(this, ContactsGroupAddActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.contacts_add_more, null);
		RelativeLayout layoutAddress1 = (RelativeLayout) inflater.inflate(
				R.layout.contact_personal_card_address_dialog, null);
		RelativeLayout layoutAddress2 = (RelativeLayout) inflater.inflate(
				R.layout.contact_personal_card_address_dialog2, null);
		RelativeLayout layoutAddress3 = (RelativeLayout) inflater.inflate(
				R.layout.contact_personal_card_address_dialog3, null);

		Dialog dialog = null;
		// Only id 1 builds a dialog. Any other id returns null.
		switch (id) {
		case 1:
			// Builds the tag-selection dialog. Cancelling it calls removeDialog(1), so the next
			// request for id 1 builds a new dialog instead of reusing the cached one.
			dialog = new AlertDialog.Builder(this).setTitle("选择标签").setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							removeDialog(1);
						}
					}).create();
			((AlertDialog) dialog).setView(layout, 0, 0, 0, 0);
			break;
		}
		return dialog;
	}

	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// dateSetId decides which button gets the date. The month arrives zero-based, so 1 is
		// added: monthOfYear 0 is shown as 1 and 11 as 12.
		switch (dateSetId) {
		case R.id.contacts_add_birthday_btn:
			// The text built here is what saveLocalContactsInfo stores as the birthday, unless it
			// still equals the placeholder text.
			contactsAddBirthdayBtn.setText(String.valueOf(year) + "年" + (monthOfYear + 1) + "月"
					+ dayOfMonth + "日");
			break;
		case R.id.contacts_add_anniversary_btn:
			contactsAddAnniversaryBtn.setText(String.valueOf(year) + "年" + (monthOfYear + 1) + "月"
					+ dayOfMonth + "日");
			break;
		}
	}

	private void updateLocalContactsInfo() {
		// In add mode (mUri null) no query runs and the form keeps its layout defaults.
		if (mUri != null) {
			// Rows with flag '2' are excluded, so such a row leaves the form empty even when mUri
			// names it.
			Cursor cursor = managedQuery(mUri, ContactsInfoHolder.PROJECTION_FULL, "flag <> '2'",
					null, "");
			// Reads only the first row the Uri returns. Each field below is set only when its
			// column is non-null and non-empty, so the layout's default text stays otherwise.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				contactsAddName.setText(cursor.getString(NAME_COLUMN_F));
				if (cursor.getString(ContactsColumns.MOBILE_COLUMN_F) != null
						&& !"".equals(cursor.getString(MOBILE_COLUMN_F))) {
					contactsAddMobileEdit.setText(cursor.getString(MOBILE_COLUMN_F));
				}
				if (cursor.getString(ContactsColumns.NUM_HOME_COLUMN_F) != null
						&& !"".equals(cursor.getString(NUM_HOME_COLUMN_F))) {
					contactsAddHomeNumEdit.setText(cursor.getString(NUM_HOME_COLUMN_F));
				}
				if (cursor.getString(ContactsColumns.NUM_WORK_COLUMN_F) != null
						&& !"".equals(cursor.getString(NUM_WORK_COLUMN_F))) {
					contactsAddWorkNumEdit.setText(cursor.getString(NUM_WORK_COLUMN_F));
				}
				if (cursor.getString(ContactsColumns.NUM_FAX_WORK_COLUMN_F) != null
						&& !"".equals(cursor.getString(NUM_FAX_WORK_COLUMN_F))) {
					contactsAddWorkFaxEdit.setText(cursor.getString(NUM_FAX_WORK_COLUMN_F));
				}
				if (cursor.getString(ContactsColumns.NUM_FAX_HOME_COLUMN_F) != null
						&& !"".equals(cursor.getString(NUM_FAX_HOME_COLUMN_F))) {
					contactsAddHomeFaxEdit.setText(cursor.getString(NUM_FAX_HOME_COLUMN_F));
				}
				if (cursor.getString(ContactsColumns.NUM_CAR_COLUMN_F) != null
						&& !"".equals(cursor.getString(NUM_CAR_COLUMN_F))) {
					contactsAddCarNumEdit.setText(cursor.getString(NUM_CAR_COLUMN_F));
				}
				if (cursor.getString(ContactsColumns.NUM_OTHER_COLUMN_F) != null
						&& !"".equals(cursor.getString(NUM_OTHER_COLUMN_F))) {
					contactsAddOtherNumEdit.setText(cursor.getString(NUM_OTHER_COLUMN_F));
				}

				if (cursor.getString(ContactsColumns.EMAIL_COLUMN_F) != null
						&& !"".equals(cursor.getString(EMAIL_COLUMN_F))) {
					contactsAddEmailEdit.setText(cursor.getString(EMAIL_COLUMN_F));
				}
				if (cursor.getString(ContactsColumns.EMAIL_HOME_COLUMN_F) != null
						&& !"".equals(cursor.getString(EMAIL_HOME_COLUMN_F))) {
					contactsAddEmailHomeEdit.setText(cursor.getString(EMAIL_HOME_COLUMN_F));
				}
				if (cursor.getString(ContactsColumns.EMAIL_WORK_COLUMN_F) != null
						&& !"".equals(cursor.getString(EMAIL_WORK_COLUMN_F))) {
					contactsAddEmailWorkEdit.setText(cursor.getString(EMAIL_WORK_COLUMN_F));
				}
				if (cursor.getString(ContactsColumns.EMAIL_CUSTOM_COLUMN_F) != null
						&& !"".equals(cursor.getString(EMAIL_CUSTOM_COLUMN_F))) {
					contactsAddEmailCustomEdit.setText(cursor.getString(EMAIL_CUSTOM_COLUMN_F));
				}
				if (cursor.getString(ContactsColumns.EMAIL_OTHER_COLUMN_F) != null
						&& !"".equals(cursor.getString(EMAIL_OTHER_COLUMN_F))) {
					contactsAddEmailOtherEdit.setText(cursor.getString(EMAIL_OTHER_COLUMN_F));
				}

				// These two checks test only for the empty string. When the stored date is empty
				// the button keeps its placeholder text, and saving then writes "" again.
				if (!"".equals(cursor.getString(ContactsColumns.BIRTHDAY_COLUMN_F))) {
					contactsAddBirthdayBtn.setText(cursor.getString(BIRTHDAY_COLUMN_F));
				}
				if (!"".equals(cursor.getString(ContactsColumns.IMPORANT_DAY_COLUMN_F))) {
					contactsAddAnniversaryBtn.setText(cursor.getString(IMPORANT_DAY_COLUMN_F));
				}
				if (cursor.getString(ContactsColumns.IM_QQ_COLUMN_F) != null
						&& !"".equals(cursor.getString(IM_QQ_COLUMN_F))) {
					contactsAddImQQEdit.setText(cursor.getString(IM_QQ_COLUMN_F));
				}
				if (cursor.getString(ContactsColumns.IM_MSN_COLUMN_F) != null
						&& !"".equals(cursor.getString(IM_MSN_COLUMN_F))) {
					contactsAddImMSNEdit.setText(cursor.getString(IM_MSN_COLUMN_F));
				}
				if (cursor.getString(ContactsColumns.IM_GTALK_COLUMN_F) != null
						&& !"".equals(cursor.getString(IM_GTALK_COLUMN_F))) {
					contactsAddImGTalkEdit.setText(cursor.getString(IM_GTALK_COLUMN_F));
				}
				if (cursor.getString(ContactsColumns.IM_SKYPE_COLUMN_F) != null
						&& !"".equals(cursor.getString(IM_SKYPE_COLUMN_F))) {
					contactsAddImSkypeEdit.setText(cursor.getString(IM_SKYPE_COLUMN_F));
				}

				// Only the province column fills each single address field. This mirrors the save,
				// which puts each field's text into its province column and blanks the other
				// address parts.
				if (cursor.getString(ContactsColumns.ADDR_HOME_PROVINCE_COLUMN_F) != null
						&& !"".equals(cursor.getString(ADDR_HOME_PROVINCE_COLUMN_F))) {
					contactsAddHomeAddressEdit.setText(cursor
							.getString(ADDR_HOME_PROVINCE_COLUMN_F));
				}
				if (cursor.getString(ContactsColumns.ADDR_WORK_PROVINCE_COLUMN_F) != null
						&& !"".equals(cursor.getString(ADDR_WORK_PROVINCE_COLUMN_F))) {
					contactsAddWorkAddressEdit.setText(cursor
							.getString(ADDR_WORK_PROVINCE_COLUMN_F));
				}
				if (cursor.getString(ContactsColumns.ADDR_OTHER_PROVINCE_COLUMN_F) != null
						&& !"".equals(cursor.getString(ADDR_OTHER_PROVINCE_COLUMN_F))) {
					contactsAddOtherAddressEdit.setText(cursor
							.getString(ADDR_OTHER_PROVINCE_COLUMN_F));
				}
				// The note area is made visible only when a note exists, so an empty note leaves
				// its layout at its default visibility.
				if (cursor.getString(ContactsColumns.NOTE_COLUMN_F) != null
						&& !"".equals(cursor.getString(NOTE_COLUMN_F))) {
					findViewById(R.id.contacts_add_mark_layout).setVisibility(
							android.widget.LinearLayout.VISIBLE);
					contactsAddMarkEdit.setText(cursor.getString(NOTE_COLUMN_F));
				}
			}
		}
	}
	
	private void saveInitContactsToServer() {
		Intent intent = new Intent(this, LoginRegistrationService.class);
		Bundle b = new Bundle();
		// Sets the application-wide isBackupOrResume flag before the service starts, so it is
		// already set when the service runs. The two extras ask the service for a backup of an
		// added contact.
		ContactsApp imApplication = (ContactsApp) getApplicationContext();
		imApplication.isBackupOrResume = true;
		b.putBoolean("isBackup", true);
		b.putBoolean("isAddBackup", true);
		intent.putExtras(b);
		startService(intent);
	}

	private void saveLocalContactsInfo() {
		ContentValues values = new ContentValues();
		ContactInfo info = new ContactInfo();

		info.contactName = contactsAddName.getText().toString();

		// The full pinyin spelling of the name fills namepy. Its first character later becomes
		// firstChar.
		info.pinyinName = ISToPinYin.getFullSpell(contactsAddName.getText().toString());

		// Picks one number for ContactInfo in priority order: mobile gives numType 2, then work
		// gives 6, then home gives 5. For example, an empty mobile and a work number of 123 give
		// mobileNum 123 and numType 6. If all three are empty, mobileNum is "".
		if (contactsAddMobileEdit.getText().toString() != null
				&& !"".equals(contactsAddMobileEdit.getText().toString())) {
			info.mobileNum = contactsAddMobileEdit.getText().toString();
			info.numType = 2;
		} else if (contactsAddWorkNumEdit.getText().toString() != null
				&& !"".equals(contactsAddWorkNumEdit.getText().toString())) {
			info.mobileNum = contactsAddWorkNumEdit.getText().toString();
			info.numType = 6;
		} else if (contactsAddHomeNumEdit.getText().toString() != null
				&& !"".equals(contactsAddHomeNumEdit.getText().toString())) {
			info.mobileNum = contactsAddHomeNumEdit.getText().toString();
			info.numType = 5;
		} else {
			info.mobileNum = "";
		}
		info.bCard = 0;
		info.status = 0;

		values.put("name", info.contactName);
		values.put("namepy", info.pinyinName);
		// When the mobile field was chosen, both branches write the same text. For a work or home
		// fallback, the column gets the mobile field's own text, so the fallback number is kept
		// only in ContactInfo.
		if (info.numType == 2) {
			values.put("mobileNumber", info.mobileNum);
		} else {
			values.put("mobileNumber", contactsAddMobileEdit
					.getText().toString());
		}
		values.put("num_home", contactsAddHomeNumEdit
				.getText().toString());
		values.put("num_work", contactsAddWorkNumEdit
				.getText().toString());
		values.put("num_fax_work",
				contactsAddWorkFaxEdit.getText().toString());
		values.put("num_fax_home",
				contactsAddHomeFaxEdit.getText().toString());
		values.put("num_car", contactsAddCarNumEdit
				.getText().toString());
		values.put("num_other", contactsAddOtherNumEdit
				.getText().toString());

		values.put("email", contactsAddEmailEdit
				.getText().toString());
		values.put("email_home", contactsAddEmailHomeEdit
				.getText().toString());
		values.put("email_work", contactsAddEmailWorkEdit
				.getText().toString());
		values.put("email_custom",
				contactsAddEmailCustomEdit.getText().toString());
		values.put("email_other",
				contactsAddEmailOtherEdit.getText().toString());

		// The placeholder text means no date was picked, so it is stored as "". Any other button
		// text is stored exactly as shown.
		if (!"单击添加".equals(contactsAddBirthdayBtn.getText().toString())) {
			values.put("birthday",
					contactsAddBirthdayBtn.getText().toString());
		} else {
			values.put("birthday", "");
		}
		if (!"单击添加".equals(contactsAddAnniversaryBtn.getText().toString())) {
			values.put("important_day",
					contactsAddAnniversaryBtn.getText().toString());
		} else {
			values.put("important_day", "");
		}
		if (originalUri != null) {
			values.put("photoId", originalUri
					.toString());
		}

		values.put("im_qq", contactsAddImQQEdit.getText()
				.toString());
		values.put("im_msn", contactsAddImMSNEdit
				.getText().toString());
		values.put("im_skype", contactsAddImSkypeEdit
				.getText().toString());
		values.put("im_gtalk", contactsAddImGTalkEdit
				.getText().toString());

		// Each address field's text goes to its province column and the city, district, street,
		// community and number columns are set to "". On an edit, this overwrites any values those
		// columns held.
		if (contactsAddHomeAddressEdit != null) {
			values.put("addr_home_province",
					contactsAddHomeAddressEdit.getText().toString());
			values.put("addr_home_city", "");
			values.put("addr_home_district", "");
			values.put("addr_home_street", "");
			values.put("addr_home_community", "");
			values.put("addr_home_num", "");
		}

		if (contactsAddWorkAddressEdit != null) {
			values.put("addr_work_province",
					contactsAddWorkAddressEdit.getText().toString());
			values.put("addr_work_city", "");
			values.put("addr_work_district", "");
			values.put("addr_work_street", "");
			values.put("addr_work_community", "");
			values.put("addr_work_num", "");
		}
		if (contactsAddOtherAddressEdit != null) {
			values.put("addr_other_province",
					contactsAddOtherAddressEdit.getText().toString());
			values.put("addr_other_city", "");
			values.put("addr_other_district", "");
			values.put("addr_other_street", "");
			values.put("addr_other_community", "");
			values.put("addr_other_num", "");
		}
		values.put("note", contactsAddMarkEdit.getText()
				.toString());

		if (originalUri != null) {
			values.put("photoId", originalUri
					.toString());
		}

		// Edit path: flag "3" marks the row as edited, and the row is updated in place through
		// mUri. The contact id is the Uri's trailing number; a Uri ending in /42 gives 42.
		if (mUri != null) {
			values.put("flag", "3");
			getContentResolver().update(mUri, values, null, null);
			info.contactId = (int) ContentUris.parseId(mUri);

			if (originalUri != null) {
				info.photoId = originalUri.toString();
			}

			// Guarded so that an empty pinyin spelling does not reach charAt(0), which would
			// throw. firstChar then keeps its default.
			if (info.pinyinName != null && !"".equals(info.pinyinName)) {
				info.firstChar = info.pinyinName.charAt(0);
			}

			// Updates the application's in-memory contact data with the edited info, so other
			// screens see the change without a reload.
			ContactInfo.editContacts(info, (ContactsApp) getApplication());
		} else {
			// Add path: a new row gets isPersonalCard "0", status "0" and flag "1". The Uri
			// returned by the insert supplies the id used for ContactInfo.
			values.put("isPersonalCard", "0");
			values.put("status", "0");
			values.put("flag", "1");

			info.contactId = (int) ContentUris.parseId(getContentResolver().insert(
					ContactsColumns.CONTENT_URI, values));

			if (originalUri != null) {
				info.photoId = originalUri.toString();
			}

			if (info.pinyinName != null && !"".equals(info.pinyinName)) {
				info.firstChar = info.pinyinName.charAt(0);

			}
			// Adds the new contact to the application's in-memory contact data with the id from
			// the insert.
			ContactInfo.addNewContacts(info, (ContactsApp) getApplication());
		}
		// Rebuilds the group display list from the database after either path, so group views
		// reflect the saved contact.
		GroupInfo.getGroupDisplayListFromDb((ContactsApp) getApplication());
		Toast.makeText(this, "联系人本地保存成功！", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Mirrors the form into the system contacts provider. The empty RawContacts insert must come
	 * first, because its returned id is the RAW_CONTACT_ID every Data row below points to. One
	 * Data row is inserted per field, even when the field is empty. Only a new contact is
	 * mirrored: an edit (mUri set) adds no second raw contact for the same person.
	 */
	private void saveInitContactsInfo() {
		if (mUri != null) {
			return;
		}
		ContentValues values = new ContentValues();
		// Inserting empty values creates a raw contact with no account fields set. Its parsed id
		// links every Data row below to this contact.
		Uri rawContactUri = this.getContentResolver().insert(RawContacts.CONTENT_URI, values);
        long rawContactId = ContentUris.parseId(rawContactUri);
        values.clear();
        // Name row: a StructuredName row whose DISPLAY_NAME is the form's name text.
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);// 内容类型
        values.put(StructuredName.DISPLAY_NAME, contactsAddName.getText().toString());
        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI,values); //插入姓名metimeType
 
        // 向data表插入联系人电话信息
        values.clear();
        // Seven Phone rows follow, one per number field, each with its own Phone.TYPE (mobile,
        // home, work, work fax, home fax, car, other). Their order does not matter; they all share
        // rawContactId.
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);// 内容类型
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Phone.TYPE, Phone.TYPE_MOBILE);
        values.put(Phone.NUMBER, contactsAddMobileEdit.getText().toString());
        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI,values); //插入手机号码
        
        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);// 内容类型
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Phone.TYPE, Phone.TYPE_HOME);
        values.put(Phone.NUMBER, contactsAddHomeNumEdit.getText().toString());
        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI,values);
        
        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);// 内容类型
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Phone.TYPE, Phone.TYPE_WORK);
        values.put(Phone.NUMBER, contactsAddWorkNumEdit.getText().toString());
        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI,values);
        
        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);// 内容类型
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Phone.TYPE, Phone.TYPE_FAX_WORK);
        values.put(Phone.NUMBER, contactsAddWorkFaxEdit.getText().toString());
        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI,values);
        
        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);// 内容类型
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Phone.TYPE, Phone.TYPE_FAX_HOME);
        values.put(Phone.NUMBER, contactsAddHomeFaxEdit.getText().toString());
        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI,values);
        
        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);// 内容类型
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Phone.TYPE, Phone.TYPE_CAR);
        values.put(Phone.NUMBER, contactsAddCarNumEdit.getText().toString());
        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI,values);
        
        values.clear();
        values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);// 内容类型
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Phone.TYPE, Phone.TYPE_OTHER);
        values.put(Phone.NUMBER, contactsAddOtherNumEdit.getText().toString());
        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI,values);
        
        values.clear();
        // Five Email rows follow. The general email field is stored with Email.TYPE_MOBILE, and
        // the home, work, custom and other fields use the matching types.
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);// 内容类型
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Email.TYPE, Email.TYPE_MOBILE);
        values.put(Email.DATA, contactsAddEmailEdit.getText().toString());
        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI,values);
        
        values.clear();
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);// 内容类型
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Email.TYPE, Email.TYPE_HOME);
        values.put(Email.DATA, contactsAddEmailHomeEdit.getText().toString());
        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI,values);
        
        values.clear();
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);// 内容类型
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Email.TYPE, Email.TYPE_WORK);
        values.put(Email.DATA, contactsAddEmailWorkEdit.getText().toString());
        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI,values);
        
        values.clear();
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);// 内容类型
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Email.TYPE, Email.TYPE_CUSTOM);
        values.put(Email.DATA, contactsAddEmailCustomEdit.getText().toString());
        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI,values);
        
        values.clear();
        values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);// 内容类型
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Email.TYPE, Email.TYPE_OTHER);
        values.put(Email.DATA, contactsAddEmailOtherEdit.getText().toString());
        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI,values);
        
        values.clear();
        // Four Im rows follow. Each one selects its service through Im.PROTOCOL (QQ, MSN, Skype,
        // Google Talk) and puts the handle in Im.DATA.
        values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);// 内容类型
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Im.PROTOCOL, Im.PROTOCOL_QQ);
        values.put(Im.DATA, contactsAddImQQEdit.getText().toString());
        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI,values);
        
        values.clear();
        values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);// 内容类型
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Im.PROTOCOL, Im.PROTOCOL_MSN);
        values.put(Im.DATA, contactsAddImMSNEdit.getText().toString());
        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI,values);
        
        values.clear();
        values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);// 内容类型
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Im.PROTOCOL, Im.PROTOCOL_SKYPE);
        values.put(Im.DATA, contactsAddImSkypeEdit.getText().toString());
        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI,values);
        
        values.clear();
        values.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);// 内容类型
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Im.PROTOCOL, Im.PROTOCOL_GOOGLE_TALK);
        values.put(Im.DATA, contactsAddImGTalkEdit.getText().toString());
        this.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI,values);
		
	}

	/**
	 * Runs on the worker thread for SAVE_TYPE. It writes the app table first, then the system
	 * provider, and only after both writes returns does it dismiss the dialog and finish the
	 * activity.
	 */
	class SaveTask implements Runnable {
		public void run() {
			saveLocalContactsInfo();
			saveInitContactsInfo();
			mDialog.dismiss();
			finish();
		}
	}

	/**
	 * Same steps as SaveTask, but also starts the backup service. The service is started only
	 * after both local writes have returned, and the dialog closes after that.
	 */
	class SaveToServerTask implements Runnable {
		public void run() {
			saveLocalContactsInfo();
			saveInitContactsInfo();
			saveInitContactsToServer();
			mDialog.dismiss();
			finish();
		}
	}
}
