/*
 * Shows and edits the user's own contact card, kept as a row in the contacts provider marked with
 * isPersonalCard = '1'. onCreate binds the views and fills them from that row. Tapping the photo
 * opens a chooser dialog, and a gallery pick comes back through onActivityResult. The two date
 * buttons share one DatePickerDialog listener, which dateSetId routes to the right button. Saving,
 * from the button or the options menu, reads the fields back, updates the marked row or inserts it
 * when none exists, then passes a reduced ContactInfo to ContactInfo.updatePersonalCardInfo and
 * closes the screen.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.util.ContactInfo;
import com.daltadex.contacts.util.ISSms;
import com.daltadex.contacts.util.ISTools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

/**
 * The activity is its own listener for view clicks, date picks and chooser list clicks, so each
 * callback picks its branch by view id, by dateSetId or by the clicked row's label text.
 */
public class ContactPersonalCardActivity extends Activity implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener, AdapterView.OnItemClickListener {

	/**
	 * URI string source of the photo now shown; saving writes it as photoId, and null means no
	 * photo, which saving stores as a null photoId.
	 */
	private Uri originalUri;
	/**
	 * Progress dialog that mHandler cancels on every send result it handles, so it must be set
	 * before such a message arrives.
	 */
	private ProgressDialog mDialog;

	private ImageView contactPersonalCardPhoto;
	private Button personalCardSave;
	private Button personalCardCancel;

	/**
	 * These two, the WorkAddress/HomeAddress fields and the two province fields below all look up
	 * the same two view ids, so each address is one widget read under three names.
	 */
	private EditText contactPerCardFirstInfoContentWAddressEdit;
	private EditText contactPerCardFirstInfoContentHAddressEdit;

	private EditText contactPersonalCardFirstInfoContentNameEdit;
	private EditText contactPersonalCardFirstInfoContentMobileEdit;
	private EditText contactPersonalCardFirstInfoContentMobile2Edit;
	private EditText contactPersonalCardFirstInfoContentIntroEdit;
	private EditText contactPersonalCardFirstInfoContentWorkNoEdit;
	private EditText contactPersonalCardFirstInfoContentEmailEdit;
	private EditText contactPersonalCardFirstInfoContentHomeNoEdit;
	private EditText contactPersonalCardFirstInfoContentWorkAddressEdit;
	private EditText contactPersonalCardFirstInfoContentHomeAddressEdit;

	/**
	 * Only the work and home province fields are ever bound; the city, district, street, community
	 * and number fields stay null, and saving writes empty strings for those columns instead of
	 * reading them.
	 */
	private EditText contactPersonalCardWAddressProvinceEdit;
	private EditText contactPersonalCardWAddressCityEdit;
	private EditText contactPersonalCardWAddressDistrictEdit;
	private EditText contactPersonalCardWAddressStreetEdit;
	private EditText contactPersonalCardWAddressCommunityEdit;
	private EditText contactPersonalCardWAddressNumEdit;
	private EditText contactPersonalCardHAddressProvinceEdit;
	private EditText contactPersonalCardHAddressCityEdit;
	private EditText contactPersonalCardHAddressDistrictEdit;
	private EditText contactPersonalCardHAddressStreetEdit;
	private EditText contactPersonalCardHAddressCommunityEdit;
	private EditText contactPersonalCardHAddressNumEdit;
	private EditText contactPersonalCardThirdInfoContentQqEdit;
	private EditText contactPersonalCardThirdInfoContentMsnEdit;
	private Button contactPersonalCardThirdInfoContentBirthdayBtn;
	private Button contactPersonalCardThirdInfoContentAnniversaryBtn;

	/**
	 * Id of the date button whose picker is open, set in onClick before the dialog shows and read
	 * in onDateSet, because both pickers report to the same listener.
	 */
	private int dateSetId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView, and initializeLayout has to
		// follow it, since it looks up views in that layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_personal_card);
		getIntentParams();
		this.initializeLayout();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.contact_personal_card_option, menu);
		return true;
	}

	/**
	 * The menu save item behaves like the save button: store, toast, finish, with the success
	 * toast shown whatever the provider write did.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.menu_contact_personal_card_save:
			saveLocalContactPersonalCardInfo();
			Toast.makeText(this, "保存成功!", Toast.LENGTH_SHORT).show();
			this.finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Runs the first time showDialog is called for an id; ids 1 and 3 get dialogs and any other id
	 * returns null. Both dialogs call removeDialog when closed, so the next showDialog builds a
	 * new one instead of reusing the cached one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService("layout_inflater");
		RelativeLayout mRelativeLayout = (RelativeLayout) mLayoutInflater
				.inflate(R.layout.contacts_add_pic, null);

		ListView mListView = (ListView) mRelativeLayout
				.findViewById(R.id.contacts_add_pic_list);
		// The adapter's two labels are the exact strings onItemClick compares against, so the list
		// and the click handling must change together.
		MyListAdapter mAdapter = new MyListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		RelativeLayout contactPersonalCardAddressDialog = (RelativeLayout) mLayoutInflater
				.inflate(R.layout.contact_personal_card_address_dialog, null);

		RelativeLayout contactPersonalCardHomeAddressDialog = (RelativeLayout) mLayoutInflater
				.inflate(R.layout.contact_personal_card_home_address_dialog,
						null);

		AlertDialog dialog = null;
		switch (id) {
		case 1: // set picture
			dialog = new AlertDialog.Builder(this)
					.setTitle("选择照片")
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							removeDialog(1);
						}
					}).create();
			// Zero spacing lets the inflated list layout fill the dialog body with no extra margin
			// around it.
			dialog.setView(mRelativeLayout, 0, 0, 0, 0);
			break;
		case 3: // update info
			dialog = new AlertDialog.Builder(this)
					.setTitle("个人名片")
					.setMessage("更新个人名片成功！")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Confirming removes the dialog first so it is rebuilt next time, then
							// opens the card detail screen; cancelling only removes it.
							removeDialog(3);
							Intent intent = new Intent();
							intent.setClass(
									ContactPersonalCardActivity.this,
									ContactPersonalCardDetailActivity.class);
							startActivity(intent);
						}
					})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							removeDialog(3);
						}
					}).create();
			break;

		}
		return dialog;
	}

	private void getIntentParams() {

	}

	/**
	 * Binds every view and click listener, then loads the stored card into them.
	 */
	private void initializeLayout() {

		contactPersonalCardPhoto = (ImageView) findViewById(R.id.contact_personal_card_photo);

		contactPersonalCardPhoto.setOnClickListener(this);

		personalCardSave = (Button) findViewById(R.id.contact_personal_card_save);
		personalCardSave.setOnClickListener(this);

		personalCardCancel = (Button) findViewById(R.id.contact_personal_card_return);
		personalCardCancel.setOnClickListener(this);

		contactPersonalCardThirdInfoContentBirthdayBtn = (Button) findViewById(R.id.contact_personal_card_third_info_content_birthday_btn);
		contactPersonalCardThirdInfoContentBirthdayBtn.setOnClickListener(this);

		contactPersonalCardThirdInfoContentAnniversaryBtn = (Button) findViewById(R.id.contact_personal_card_third_info_content_anniversary_btn);
		contactPersonalCardThirdInfoContentAnniversaryBtn
		.setOnClickListener(this);

		contactPerCardFirstInfoContentWAddressEdit = (EditText) findViewById(R.id.contact_personal_card_first_info_content_work_address_edit);
		contactPerCardFirstInfoContentHAddressEdit = (EditText) findViewById(R.id.contact_personal_card_first_info_content_home_address_edit);

		contactPersonalCardFirstInfoContentNameEdit = (EditText) findViewById(R.id.contact_personal_card_first_info_content_name_edit);
		contactPersonalCardFirstInfoContentMobileEdit = (EditText) findViewById(R.id.contact_personal_card_first_info_content_mobile_edit);
		contactPersonalCardFirstInfoContentMobile2Edit = (EditText) findViewById(R.id.contact_personal_card_first_info_content_mobile_edit2);
		contactPersonalCardFirstInfoContentIntroEdit = (EditText) findViewById(R.id.contact_personal_card_first_info_content_intro_edit);
		contactPersonalCardFirstInfoContentWorkNoEdit = (EditText) findViewById(R.id.contact_personal_card_first_info_content_work_no_edit);
		contactPersonalCardFirstInfoContentEmailEdit = (EditText) findViewById(R.id.contact_personal_card_first_info_content_email_edit);
		contactPersonalCardFirstInfoContentHomeNoEdit = (EditText) findViewById(R.id.contact_personal_card_first_info_content_home_no_edit);
		contactPersonalCardThirdInfoContentQqEdit = (EditText) findViewById(R.id.contact_personal_card_third_info_content_qq_edit);
		contactPersonalCardThirdInfoContentMsnEdit = (EditText) findViewById(R.id.contact_personal_card_third_info_content_msn_edit);
		contactPersonalCardFirstInfoContentWorkAddressEdit = (EditText) findViewById(R.id.contact_personal_card_first_info_content_work_address_edit);
		contactPersonalCardFirstInfoContentHomeAddressEdit = (EditText) findViewById(R.id.contact_personal_card_first_info_content_home_address_edit);
		// The whole address typed is saved as the province, also by the first save, which inserts.
		contactPersonalCardWAddressProvinceEdit = (EditText) findViewById(R.id.contact_personal_card_first_info_content_work_address_edit);
		contactPersonalCardHAddressProvinceEdit = (EditText) findViewById(R.id.contact_personal_card_first_info_content_home_address_edit);
		// The load must come after all the lookups above, since it writes straight into these
		// fields and a field not yet bound would still be null.
		this.updateLocalContactPersonalCardInfo();
	}

	public void onClick(View v) {

		// Today's date, read once per click, becomes the initial date of whichever picker opens.
		Calendar c = Calendar.getInstance(Locale.CHINA);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		switch (v.getId()) {
		case R.id.contact_personal_card_photo:
			showDialog(1);
			break;
		case R.id.contact_personal_card_third_info_content_birthday_btn:
			// dateSetId is set before show so onDateSet knows which button to relabel.
			dateSetId = R.id.contact_personal_card_third_info_content_birthday_btn;
			DatePickerDialog birthDate = new DatePickerDialog(this, this, year,
					month, day);
			birthDate.setTitle("生日");
			birthDate.show();
			break;
		case R.id.contact_personal_card_third_info_content_anniversary_btn:
			dateSetId = R.id.contact_personal_card_third_info_content_anniversary_btn;
			DatePickerDialog anniversaryDate = new DatePickerDialog(this, this,
					year, month, day);
			anniversaryDate.setTitle("纪念日：");
			anniversaryDate.show();
			break;
		case R.id.contact_personal_card_save:
			// save the personal card into the database and finish
			saveLocalContactPersonalCardInfo();
			Toast.makeText(this, "保存成功!", Toast.LENGTH_SHORT).show();
			this.finish();
			break;

		case R.id.contact_personal_card_return:
			this.finish();
			break;
		}
	}

	/**
	 * Branches on the clicked row's text, not its position, so a label in MyListAdapter and its
	 * string here must match.
	 */
	public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
		if ("相册".equals(((TextView) view).getText().toString())) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Request code 0 is the one onActivityResult checks for the picked image.
			startActivityForResult(intent, 0);
		} else if ("删除照片".equals(((TextView) view).getText().toString())) {
			// Clearing originalUri makes the next save store a null photoId, and the default icon
			// replaces the shown picture.
			originalUri = null;
			contactPersonalCardPhoto.setImageResource(R.drawable.icon_man);
		}
		// The chooser is removed after every row click, gallery or delete, so it is rebuilt the
		// next time the photo is tapped.
		removeDialog(1);
	}

	/**
	 * Adds only a log line to the default restore; no card fields or originalUri are saved or
	 * restored here.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.i("onRestoreInstanceState=========================",
				"onRestoreInstanceState");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i("onSaveInstanceState=========================",
				"onSaveInstanceState");
	}

	/**
	 * Maps ISSms send results: success cancels the progress dialog, toasts and closes the screen,
	 * while each listed failure code cancels it and toasts a retry request but keeps the screen
	 * open. Other codes go to the default handler.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case ISSms.ISSMS_RESULT_OK:
				mDialog.cancel();
				Toast.makeText(ContactPersonalCardActivity.this, "个人名片短信已发送",
						Toast.LENGTH_SHORT).show();
				ContactPersonalCardActivity.this.finish();
				break;
			case ISSms.ISSMS_RESULT_CANCELED:
			case ISSms.ISSMS_GENERIC_FAILURE:
			case ISSms.ISSMS_NO_SERVICE:
			case ISSms.ISSMS_NULL_PDU:
			case ISSms.ISSMS_RADIO_OFF:
			case ISSms.ISSMS_SEND_TIME_OUT:
				mDialog.cancel();
				Toast.makeText(ContactPersonalCardActivity.this,
						"个人名片短信发送失败，请重试!", Toast.LENGTH_LONG).show();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * DatePicker months are zero-based, so monthOfYear + 1 gives the calendar month: a monthOfYear
	 * of 0 is written as 1月.
	 */
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		switch (dateSetId) {
		case R.id.contact_personal_card_third_info_content_birthday_btn:
			contactPersonalCardThirdInfoContentBirthdayBtn
			.setText(new StringBuilder().append(year).append("年")
					.append(monthOfYear + 1).append("月")
					.append(dayOfMonth).append("日").toString());
			break;
		case R.id.contact_personal_card_third_info_content_anniversary_btn:
			contactPersonalCardThirdInfoContentAnniversaryBtn
			.setText(new StringBuilder().append(year).append("年")
					.append(monthOfYear + 1).append("月")
					.append(dayOfMonth).append("日").toString());
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick leaves the photo and originalUri unchanged.
		if (resultCode == RESULT_OK) {
			ContentResolver resolver = getContentResolver();
			if (requestCode == 0) {
				try {

					// The picked URI is read only once, and the bytes read from it are used both
					// for the size check and for the shown bitmap.
					Uri pickedUri = data.getData();

					// A null result is taken to mean the image is over
					// ContactInfo.ICON_SIZE_LIMITED, and the toast asks for a smaller picture.
					// Only an accepted picture becomes originalUri, the photo that a save stores.
					byte[] mContent = ISTools.getBytesFromInputStream(
							resolver.openInputStream(Uri.parse(pickedUri
									.toString())),
									ContactInfo.ICON_SIZE_LIMITED);
					if (mContent == null) {
						Toast.makeText(this, "请选择小于50k的图片！",
								Toast.LENGTH_SHORT).show();
					} else {
						originalUri = pickedUri;
						Bitmap bm = ISTools.getPicFromBytes(mContent, null);
						contactPersonalCardPhoto.setImageBitmap(bm);
						contactPersonalCardPhoto.setBackgroundResource(0);
					}

				} catch (IOException e) {
					// On a read failure the message is printed and the photo and originalUri keep
					// their earlier values.
					System.out.println(e.getMessage());
				}
			}
		}
	}

	/**
	 * Fills the form from the first row marked as the personal card; with no such row, every field
	 * keeps what the layout gives it.
	 */
	private void updateLocalContactPersonalCardInfo() {
		Bitmap bm = null;

		// managedQuery ties the cursor to the activity's lifecycle; the empty string is passed as
		// the sort order, and only the first row is read.
		Cursor mCursor = managedQuery(ContactsInfoHolder.ContactsColumns.CONTENT_URI,
				ContactsInfoHolder.PROJECTION_FULL, "isPersonalCard = '1'",
				null, "");
		if (mCursor.getCount() > 0) {

			mCursor.moveToFirst();

			String temStr = mCursor
					.getString(ContactsInfoHolder.ContactsColumns.PHOTO_ID_COLUMN_F);

			// The photo column holds the URI string saved from originalUri, so a stored photo is
			// reloaded from its source with the same size limit as a fresh pick.
			if (temStr != null) {
				originalUri = Uri.parse(temStr);

				try {

					bm = ISTools.getPicFromBytes(ISTools.getBytesFromInputStream(
							getContentResolver().openInputStream(
									Uri.parse(originalUri.toString())),
							ContactInfo.ICON_SIZE_LIMITED), null);

					// A loaded photo is shown as the image with the background cleared, while the
					// no-photo case below sets the default icon as the background instead.
					contactPersonalCardPhoto.setImageBitmap(bm);
					contactPersonalCardPhoto.setBackgroundResource(0);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {
				contactPersonalCardPhoto.setBackgroundResource(R.drawable.icon_man);
			}

			contactPersonalCardFirstInfoContentNameEdit
			.setText(mCursor
					.getString(ContactsInfoHolder.ContactsColumns.NAME_COLUMN_F));

			// When no mobile number is stored, the application's mPhoneNumer is used if it is set;
			// a stored number, even an empty one, wins over it.
			if (mCursor.getString(ContactsInfoHolder.ContactsColumns.MOBILE_COLUMN_F) == null) {
				if (((ContactsApp) getApplicationContext()).mPhoneNumer != null) {
					contactPersonalCardFirstInfoContentMobileEdit
					.setText(((ContactsApp) getApplicationContext()).mPhoneNumer);
				}
			} else {
				contactPersonalCardFirstInfoContentMobileEdit
				.setText(mCursor
						.getString(ContactsInfoHolder.ContactsColumns.MOBILE_COLUMN_F));
			}
			contactPersonalCardFirstInfoContentMobile2Edit
			.setText(mCursor
					.getString(ContactsInfoHolder.ContactsColumns.MOBILE2_COLUMN_F));
			contactPersonalCardFirstInfoContentIntroEdit
			.setText(mCursor
					.getString(ContactsInfoHolder.ContactsColumns.NOTE_COLUMN_F));
			contactPersonalCardFirstInfoContentWorkNoEdit
			.setText(mCursor
					.getString(ContactsInfoHolder.ContactsColumns.NUM_WORK_COLUMN_F));
			contactPersonalCardFirstInfoContentEmailEdit
			.setText(mCursor
					.getString(ContactsInfoHolder.ContactsColumns.EMAIL_COLUMN_F));
			contactPersonalCardFirstInfoContentHomeNoEdit
			.setText(mCursor
					.getString(ContactsInfoHolder.ContactsColumns.NUM_HOME_COLUMN_F));

			// Joins the six work address parts into the single address field. Saves here write the
			// whole text to province and empty strings to the other five, so for such a row the
			// joined text is just the province value.
			if (mCursor
					.getString(ContactsInfoHolder.ContactsColumns.ADDR_WORK_PROVINCE_COLUMN_F) != null) {
				contactPersonalCardFirstInfoContentWorkAddressEdit
				.setText(new StringBuilder()
				.append(mCursor
						.getString(ContactsInfoHolder.ContactsColumns.ADDR_WORK_PROVINCE_COLUMN_F))
						.append(mCursor
								.getString(ContactsInfoHolder.ContactsColumns.ADDR_WORK_CITY_COLUMN_F))
								.append(mCursor
										.getString(ContactsInfoHolder.ContactsColumns.ADDR_WORK_DISTRICT_COLUMN_F))
										.append(mCursor
												.getString(ContactsInfoHolder.ContactsColumns.ADDR_WORK_STREET_COLUMN_F))
												.append(mCursor
														.getString(ContactsInfoHolder.ContactsColumns.ADDR_WORK_COMMUNITY_COLUMN_F))
														.append(mCursor
																.getString(ContactsInfoHolder.ContactsColumns.ADDR_WORK_NUM_COLUMN_F))
																.toString());

			}

			// Same join for the home address, shown only when a home province is stored.
			if (mCursor
					.getString(ContactsInfoHolder.ContactsColumns.ADDR_HOME_PROVINCE_COLUMN_F) != null) {
				contactPersonalCardFirstInfoContentHomeAddressEdit
				.setText(new StringBuilder()
				.append(mCursor
						.getString(ContactsInfoHolder.ContactsColumns.ADDR_HOME_PROVINCE_COLUMN_F))
						.append(mCursor
								.getString(ContactsInfoHolder.ContactsColumns.ADDR_HOME_CITY_COLUMN_F))
								.append(mCursor
										.getString(ContactsInfoHolder.ContactsColumns.ADDR_HOME_DISTRICT_COLUMN_F))
										.append(mCursor
												.getString(ContactsInfoHolder.ContactsColumns.ADDR_HOME_STREET_COLUMN_F))
												.append(mCursor
														.getString(ContactsInfoHolder.ContactsColumns.ADDR_HOME_COMMUNITY_COLUMN_F))
														.append(mCursor
																.getString(ContactsInfoHolder.ContactsColumns.ADDR_HOME_NUM_COLUMN_F))
																.toString());

			}
			contactPersonalCardThirdInfoContentQqEdit
			.setText(mCursor
					.getString(ContactsInfoHolder.ContactsColumns.IM_QQ_COLUMN_F));
			contactPersonalCardThirdInfoContentMsnEdit
			.setText(mCursor
					.getString(ContactsInfoHolder.ContactsColumns.IM_MSN_COLUMN_F));
			// A null or empty birthday shows the placeholder 单击添加, which saving turns back into an
			// empty string, so the placeholder text is never stored.
			if ((mCursor.getString(ContactsInfoHolder.ContactsColumns.BIRTHDAY_COLUMN_F) != null)
					&& ("".equals(mCursor
							.getString(ContactsInfoHolder.ContactsColumns.BIRTHDAY_COLUMN_F)) == false)) {
				contactPersonalCardThirdInfoContentBirthdayBtn
				.setText(mCursor
						.getString(ContactsInfoHolder.ContactsColumns.BIRTHDAY_COLUMN_F));
			} else {
				contactPersonalCardThirdInfoContentBirthdayBtn.setText("单击添加");
			}

			// The anniversary uses the same placeholder round trip as the birthday.
			if ((mCursor.getString(ContactsInfoHolder.ContactsColumns.IMPORANT_DAY_COLUMN_F) != null)
					&& ("".equals(mCursor
							.getString(ContactsInfoHolder.ContactsColumns.IMPORANT_DAY_COLUMN_F)) == false)) {
				contactPersonalCardThirdInfoContentAnniversaryBtn
				.setText(mCursor
						.getString(ContactsInfoHolder.ContactsColumns.IMPORANT_DAY_COLUMN_F));
			} else {
				contactPersonalCardThirdInfoContentAnniversaryBtn
				.setText("单击添加");
			}

		}
	}

	/**
	 * Reads the form into ContentValues, then updates the marked row if one exists or inserts a
	 * new one, and finally hands a reduced ContactInfo to updatePersonalCardInfo.
	 */
	private void saveLocalContactPersonalCardInfo() {
		String photoId;
		if (originalUri != null) {
			photoId = originalUri.toString();
		} else {
			photoId = null;
		}

		// mCard carries only the photo, the card marker, the name and the one chosen number; the
		// other fields go only into the provider write.
		ContactInfo mCard = new ContactInfo();
		mCard.photoId = photoId;

		String mPersonalCardContactName;
		String mPersonalCardMobileNum;
		String mPersonalCardMobile2Num;
		String mPersonalCardIntro;
		String mPersonalCardWorkNo;
		String mPersonalCardEmail;
		String mPersonalCardHomeNo;
		String mPersonaCardQQ;
		String mPersonaCardMSN;
		String mPersonaCardWAPro = "";
		String mPersonaCardHAPro = "";
		String mPersonalCardBirthday;
		String mPersonalCardAnniversary;

		mPersonalCardContactName = contactPersonalCardFirstInfoContentNameEdit
		.getText().toString();
		mPersonalCardMobileNum = contactPersonalCardFirstInfoContentMobileEdit
		.getText().toString();

		mPersonalCardMobile2Num = contactPersonalCardFirstInfoContentMobile2Edit
		.getText().toString();
		mPersonalCardIntro = contactPersonalCardFirstInfoContentIntroEdit
		.getText().toString();
		mPersonalCardWorkNo = contactPersonalCardFirstInfoContentWorkNoEdit
		.getText().toString();
		mPersonalCardEmail = contactPersonalCardFirstInfoContentEmailEdit
		.getText().toString();
		mPersonalCardHomeNo = contactPersonalCardFirstInfoContentHomeNoEdit
		.getText().toString();

		mCard.bCard = 1;
		mCard.contactName = mPersonalCardContactName;

		// Picks one number for mCard: the mobile if longer than 5 characters, else the home number
		// if longer than 3, else the work number if longer than 3, else null. Example: mobile
		// 12345 (5 characters) fails, home 8888 (4) passes, so the home number is used. The
		// provider row still gets all three numbers as typed.
		if (mPersonalCardMobileNum != null && mPersonalCardMobileNum.length() > 5) {
			mCard.mobileNum = mPersonalCardMobileNum;
		} else if (mPersonalCardHomeNo != null
				&& mPersonalCardHomeNo.length() > 3) {
			mCard.mobileNum = mPersonalCardHomeNo;
		} else if (mPersonalCardWorkNo != null
				&& mPersonalCardWorkNo.length() > 3) {
			mCard.mobileNum = mPersonalCardWorkNo;
		} else {
			mCard.mobileNum = null;
		}

		// If a province field were null its address stays the empty string it was given above
		// rather than failing.
		if (contactPersonalCardWAddressProvinceEdit != null) {
			mPersonaCardWAPro = contactPersonalCardWAddressProvinceEdit.getText()
					.toString();
		}

		if (contactPersonalCardHAddressProvinceEdit != null) {
			mPersonaCardHAPro = contactPersonalCardHAddressProvinceEdit.getText()
					.toString();
		}

		mPersonaCardQQ = contactPersonalCardThirdInfoContentQqEdit.getText()
				.toString();
		mPersonaCardMSN = contactPersonalCardThirdInfoContentMsnEdit.getText()
				.toString();

		mPersonalCardBirthday = contactPersonalCardThirdInfoContentBirthdayBtn
				.getText().toString();

		mPersonalCardAnniversary = contactPersonalCardThirdInfoContentAnniversaryBtn
				.getText().toString();

		ContentValues values = new ContentValues();

		// The marker value 1 is what both queries in this class select on, so it must match the
		// query text.
		values.put("isPersonalCard", "1");
		values.put("photoId", photoId);
		values.put("name", mPersonalCardContactName);
		values.put("mobileNumber", mPersonalCardMobileNum);
		values.put("mobile2", mPersonalCardMobile2Num);
		values.put("note", mPersonalCardIntro);
		values.put("num_work", mPersonalCardWorkNo);
		values.put("email", mPersonalCardEmail);
		values.put("num_home", mPersonalCardHomeNo);

		values.put("addr_work_province", mPersonaCardWAPro);

		values.put("addr_work_city", "");

		values.put("addr_work_district", "");

		values.put("addr_work_street", "");

		values.put("addr_work_community", "");

		values.put("addr_work_num", "");

		values.put("addr_home_province", mPersonaCardHAPro);

		values.put("addr_home_city", "");

		values.put("addr_home_district", "");

		values.put("addr_home_street", "");

		values.put("addr_home_community", "");

		values.put("addr_home_num", "");

		values.put("im_qq", mPersonaCardQQ);
		values.put("im_msn", mPersonaCardMSN);
		// The placeholder text means no date was picked, so it is stored as an empty string.
		if ("单击添加".equals(mPersonalCardBirthday)) {
			values.put("birthday", "");
		} else {
			values.put("birthday", mPersonalCardBirthday);
		}
		if ("单击添加".equals(mPersonalCardAnniversary)) {
			values.put("important_day", "");
		} else {
			values.put("important_day",
					mPersonalCardAnniversary);
		}

		// The three info columns are cleared on every save, and flag starts as 1 for an insert.
		values.put("firstInfo", "");
		values.put("secondInfo", "");
		values.put("thirdInfo", "");
		values.put("flag", "1");

		// A second query decides insert against update, since the earlier load may have found no
		// row.
		Cursor mCursor = managedQuery(ContactsInfoHolder.ContactsColumns.CONTENT_URI,
				ContactsInfoHolder.PROJECTION_FULL, "isPersonalCard = '1'",
				null, "");
		// Both branches store each whole address string in its province column, and the other parts
		// are blanked.
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();

			// These are the same views the province fields read, so the re-read gives the same
			// text already in values.
			if (contactPersonalCardFirstInfoContentWorkAddressEdit != null) {
				mPersonaCardWAPro = contactPersonalCardFirstInfoContentWorkAddressEdit
						.getText().toString();
			}

			if (contactPersonalCardFirstInfoContentHomeAddressEdit != null) {
				mPersonaCardHAPro = contactPersonalCardFirstInfoContentHomeAddressEdit
						.getText().toString();
			}

			values.put("addr_work_province",
					mPersonaCardWAPro);
			values.put("addr_work_city", "");

			values.put("addr_work_district", "");

			values.put("addr_work_street", "");

			values.put("addr_work_community", "");

			values.put("addr_work_num", "");

			values.put("addr_home_province",
					mPersonaCardHAPro);
			values.put("addr_home_city", "");

			values.put("addr_home_district", "");

			values.put("addr_home_street", "");

			values.put("addr_home_community", "");

			values.put("addr_home_num", "");

			// An update sets flag to 3, while an insert keeps the 1 set above.
			values.put("flag", "3");

			// The update touches every row that has the marker, not only the first one the load
			// used.
			getContentResolver().update(ContactsInfoHolder.ContactsColumns.CONTENT_URI, values,
					"isPersonalCard = '1'", null);
		} else {
			getContentResolver().insert(ContactsInfoHolder.ContactsColumns.CONTENT_URI, values);
		}

		// The call's return value does not change what happens afterwards; either way the caller
		// goes on to toast and finish.
		if (ContactInfo
				.updatePersonalCardInfo(mCard,
						(ContactsApp) getApplicationContext()) == 1) {
		}

	}

	/**
	 * Back finishes at once without saving, so unsaved edits are dropped, as with the return
	 * button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}



	/**
	 * Feeds the two rows of the photo chooser dialog.
	 */
	private class MyListAdapter extends BaseAdapter {

		/**
		 * These labels are compared by text in onItemClick; their order sets which row shows
		 * first.
		 */
		private String[] groups = { "相册", "删除照片" };

		public int getCount() {
			return groups.length;
		}

		public Object getItem(int position) {
			return groups[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a black, left-aligned row 64 pixels high with 36 pixels of left padding.
		 */
		public TextView getGenericView() {
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 64);
			TextView mTextView = new TextView(ContactPersonalCardActivity.this);
			mTextView.setTextColor(Color.parseColor("#000000"));
			mTextView.setLayoutParams(lp);
			mTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			mTextView.setPadding(36, 0, 0, 0);
			return mTextView;
		}

		/**
		 * A new TextView is built for each call and convertView is not reused, which is fine for a
		 * list of only two rows.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = getGenericView();
			textView.setText(getItem(position).toString());
			return textView;
		}

	}

}
