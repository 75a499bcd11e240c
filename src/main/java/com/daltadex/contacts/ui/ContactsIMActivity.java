/*
 * Shows a chat screen for one contact chosen from a set the app holds. It has a swipeable strip of
 * contact names, five per page, a list of the last five stored messages for the selected contact,
 * and a text input with emoticons. The tapped name's view is the selection, and its tag is the
 * contact id that every query uses. Sending runs on a fresh worker thread: it stores the outgoing
 * row, posts it to a chat server, and may store a reply and offer an SMS fallback. List refreshes
 * always reach the UI thread through mHandler, and a broadcast from the receive service triggers
 * the same refresh.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.daltadex.contacts.infoHolder.ContactsImInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.server.ContactsServer;
import com.daltadex.contacts.util.ISSim;
import com.daltadex.contacts.util.ISSms;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Touches on the flipper come here and go on to gestureDetector; clicks on the close box, the
 * emoticon icon and the send button come to onClick.
 */
public class ContactsIMActivity extends Activity implements View.OnTouchListener,
		View.OnClickListener {

	// 发送信息type
	final private int SEND_MESSAGE_TYPE = 1;
	// 更新信息type
	final private int REFRESH_MESSAGE_TYPE = 2;
	// 总信息数
	final private String TOTAL_MESSAGE = "5";
	/**
	 * Each send creates a new worker thread, and these fields hold only the latest thread and its
	 * handler.
	 */
	private HandlerThread mWorker = null;
	private Handler mWorkerHandler = null;
	/**
	 * Created on the UI thread for each refresh, so tasks posted to it run on the UI thread.
	 */
	private Handler mRefreshHandler = null;
	private ListView contactsChatList;
	private ChatListAdapter chatListAdapter;
	/**
	 * Contact id to highlight when the strip is built; it comes from the intent extra "id",
	 * otherwise from the app's curUserId.
	 */
	private String curSelContactId;
	private CheckBox contactsInfoClose;
	/**
	 * The highlighted name view; its tag is the contact id that refreshMessage, sendMessage and
	 * the close box use. It stays null until a name matches curSelContactId or is tapped.
	 */
	private View preClickView;
	private ImageView facesImage;
	private EditText messageEdit;
	private Button sendMessageButton;
	private BroadcastReceiver receiver;
	private ViewFlipper contactsFlipper;
	private GestureDetector gestureDetector;
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	/**
	 * Five per page matches the five name slots in the contacts_flipper layout.
	 */
	private final int contactsPerPage = 5;
	/**
	 * Index of the page now shown; pageNum below holds the index of the last page, not the page
	 * count.
	 */
	private int curPageNum = 0;
	private int pageNum = 0;
	/**
	 * These three lists run in parallel: index k in each is one message, oldest first, and
	 * ChatListAdapter reads them by position.
	 */
	private List<String> chatNames = new ArrayList<String>();
	private List<String> chatContents = new ArrayList<String>();
	private List<String> chatTimes = new ArrayList<String>();
	// 短信发送结果处理
	private final Handler mSmsResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ISSms.ISSMS_RESULT_OK:
				Toast.makeText(ContactsIMActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
				mDialog.cancel();
				break;
			case ISSms.ISSMS_RESULT_CANCELED:
				Toast.makeText(ContactsIMActivity.this, "短信发送被用户取消", Toast.LENGTH_SHORT).show();
				mDialog.cancel();
				break;
			case ISSms.ISSMS_GENERIC_FAILURE:
				Toast.makeText(ContactsIMActivity.this, "ISSMS_GENERIC_FAILURE",
						Toast.LENGTH_SHORT).show();
				mDialog.cancel();
				break;
			case ISSms.ISSMS_NO_SERVICE:
				Toast.makeText(ContactsIMActivity.this, "无服务", Toast.LENGTH_SHORT).show();
				mDialog.cancel();
				break;
			case ISSms.ISSMS_NULL_PDU:
				Toast.makeText(ContactsIMActivity.this, "无内容", Toast.LENGTH_SHORT).show();
				mDialog.cancel();
				break;
			case ISSms.ISSMS_RADIO_OFF:
				Toast.makeText(ContactsIMActivity.this, "ISSMS_RADIO_OFF", Toast.LENGTH_SHORT)
						.show();
				mDialog.cancel();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_im);
		// 获取当前选择的联系人id
		curSelContactId = getIntent().getStringExtra("id");
		if (curSelContactId == null) {
			curSelContactId = ((ContactsApp)getApplicationContext()).curUserId;
		}
		initializeLayout();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The receiver of an earlier start stays registered through a stop; one is enough
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		// Each broadcast reloads the selected id from the app and queues a refresh; the refresh
		// itself reads the tag of preClickView.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Message refreshMessage = Message.obtain();
				curSelContactId = ((ContactsApp)getApplicationContext()).curUserId;
				refreshMessage.what = REFRESH_MESSAGE_TYPE;
				mHandler.sendMessage(refreshMessage);
			}
		};
		registerReceiver(receiver, new IntentFilter(ReceiveMessageService.RECEIVE_MESSAGE_REFRESH_NOTIFY));
	}

	@Override
	public void onPause() {
		super.onPause();
		// Sets the flag to true when the screen pauses; initializeReceiveMessageService sets it to
		// false when the screen is created.
		ContactsApp imApplication = (ContactsApp) getApplicationContext();
		// 设置进入IM界面标志为true
		imApplication.setIsInContactsIMActivity(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the receiver that onStart registered.
		unregisterReceiver(receiver);
	}

	/**
	 * 初始化页面信息
	 */
	private void initializeLayout() {
		// The chat list is set up before the strip, but its refresh is only queued and runs after
		// onCreate returns, when the strip may have set preClickView. If no name matched,
		// refreshMessage throws on the null view, and RefreshMessageTask catches and logs the
		// exception.
		initializeReceiveMessageService();
		initializeContactsChatListLayout();
		initializeContactsFlipperLayout();
		initializeContactsSendMessageLayout();
		// The chat is open: the new-message notice (id 0) is cleared, which posting a blank one with
		// icon 0 did on the platform this was written for
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
	}

	/**
	 * 初始化服务
	 */
	private void initializeReceiveMessageService() {
		ContactsApp imApplication = (ContactsApp) getApplicationContext();
		// 设置进入IM界面标志为false
		imApplication.setIsInContactsIMActivity(false);
	}

	/**
	 * 初始化联系人切换组件信息
	 */
	private void initializeContactsFlipperLayout() {
		contactsInfoClose = (CheckBox) findViewById(R.id.contacts_info_close);
		contactsInfoClose.setOnClickListener(this);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		contactsFlipper = (ViewFlipper) findViewById(R.id.contacts_flipper);
		// Emptied first, because the close box rebuilds the strip through this method.
		contactsFlipper.removeAllViews();
		slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		slideRightIn = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		slideRightOut = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		ContactsApp imApplication = (ContactsApp) getApplicationContext();
		Set<String> contactsSet = imApplication.getContactsSet();

		TextView chatUserName = null;
		// Page count is size/5+1. For example, 7 contacts give 2 pages.
		int remaining = contactsSet.size();
		Iterator<String> it = contactsSet.iterator();
		for (int i = 0; i < contactsSet.size() / contactsPerPage + 1; i++) {
			// When the loop ends, pageNum is the index of the last page.
			pageNum = i; // 取得总页数
			View contactsFlipperView = layoutInflater.inflate(R.layout.contacts_flipper, null);
			// With 7 contacts, page 0 gets remaining 2 > 0 and so 5 names; page 1 gets remaining
			// -3 and so -3+5 = 2 names.
			remaining -= contactsPerPage;
			int num;
			if (remaining > 0) {
				num = contactsPerPage;
			} else {
				num = remaining + contactsPerPage;
			}

			for (int j = 0; j < num; j++) {
				// Slots j = 0..4 map to image1..image5, and the iterator advances once per slot,
				// so each contact appears once, in set order.
				if (j == 0) {
					chatUserName = (TextView) contactsFlipperView.findViewById(R.id.contacts_flipper_image1);
					chatUserName.setVisibility(View.VISIBLE);
					chatUserName.setBackgroundResource(0);
					chatUserName.setTag(it.next());
				} else if (j == 1) {
					chatUserName = (TextView) contactsFlipperView.findViewById(R.id.contacts_flipper_image2);
					chatUserName.setVisibility(View.VISIBLE);
					chatUserName.setBackgroundResource(0);
					chatUserName.setTag(it.next());
				} else if (j == 2) {
					chatUserName = (TextView) contactsFlipperView.findViewById(R.id.contacts_flipper_image3);
					chatUserName.setVisibility(View.VISIBLE);
					chatUserName.setBackgroundResource(0);
					chatUserName.setTag(it.next());
				} else if (j == 3) {
					chatUserName = (TextView) contactsFlipperView.findViewById(R.id.contacts_flipper_image4);
					chatUserName.setVisibility(View.VISIBLE);
					chatUserName.setBackgroundResource(0);
					chatUserName.setTag(it.next());
				} else if (j == 4) {
					chatUserName = (TextView) contactsFlipperView.findViewById(R.id.contacts_flipper_image5);
					chatUserName.setVisibility(View.VISIBLE);
					chatUserName.setBackgroundResource(0);
					chatUserName.setTag(it.next());
				}

				// The contact matching curSelContactId is highlighted and its messages are loaded;
				// its page index is kept so the flipper can open on that page.
				if (curSelContactId != null && chatUserName.getTag().equals(curSelContactId)) {
					chatUserName.setBackgroundResource(R.drawable.page_sign_smaller);
					preClickView = chatUserName;
					refreshMessage();
					curPageNum = i;
				}

				// Looks up the display name by id, skipping rows whose flag is '2'. Ids with no
				// row show as "陌生人", and the tag still holds the id.
				Cursor cursor = managedQuery(ContactsInfoHolder.ContactsColumns.CONTENT_URI, ContactsInfoHolder.PROJECTION,
						"_id = ? and flag <> '2'", new String[] { String.valueOf(chatUserName.getTag()) }, "");
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					chatUserName.setText(cursor.getString(1));
				} else {
					chatUserName.setText("陌生人");
				}

				// A tap moves the highlight from the previous view to this one and reloads the
				// message list for its tag.
				chatUserName.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (preClickView != null) {
							preClickView.setBackgroundResource(0);
						}
						v.setBackgroundResource(R.drawable.page_sign_smaller);
						preClickView = v;
						refreshMessage();
					}
				});
			}
			contactsFlipper.addView(contactsFlipperView, i, params);
		}

		// The flipper takes swipes only when there is more than one full page.
		if (contactsSet.size() > contactsPerPage) { // 联系人大于5人才显示箭头
			System.out.println("************************** = setOnTouchListener  " + curPageNum);
			contactsFlipper.setOnTouchListener(this);
			contactsFlipper.setLongClickable(true);
			//显示箭头
			showLeftRightArrow(curPageNum);
		}
		// Steps forward curPageNum times so the page holding the selected contact is the one
		// shown.
		for (int pageNumber = 0; pageNumber < curPageNum; pageNumber++) {
			try {
				contactsFlipper.showNext(); // 显示指定页数的联系人
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 根据页数显示左右箭头
	 * @param curNum 当前页数
	 */
	public void showLeftRightArrow(int curNum){
		//页数小于总页数显示行箭头
		if( curNum < pageNum){
			ImageView imageViewRihgt = (ImageView)findViewById(R.id.right_arrow_image);
			imageViewRihgt.setVisibility(View.VISIBLE);
		}
		if(curNum > 0){
			ImageView imageViewLeft = (ImageView)findViewById(R.id.left_arrow_image);
			imageViewLeft.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化聊天框列表信息
	 */
	private void initializeContactsChatListLayout() {
		// The "firstChat" setting is written as "0" unless it already holds that value.
		if (!"0".equals(this.getSharedPreferences("setting", MODE_WORLD_READABLE).getString("firstChat", ""))) {
			this.getSharedPreferences("setting", MODE_WORLD_READABLE).edit().putString("firstChat", "0").commit();
		}
		contactsChatList = (ListView) findViewById(R.id.contacts_chat_list);
		chatListAdapter = new ChatListAdapter(this);
		contactsChatList.setAdapter(chatListAdapter);
		contactsChatList.setDividerHeight(0);
		// Only queued; the refresh runs when mHandler handles the message.
		Message refreshMessage = Message.obtain();
		refreshMessage.what = REFRESH_MESSAGE_TYPE;
		mHandler.sendMessage(refreshMessage);

	}

	/**
	 * 初始化聊天框信息
	 */
	private void initializeContactsSendMessageLayout() {
		facesImage = (ImageView) findViewById(R.id.contacts_send_message_biaoqing);
		facesImage.setOnClickListener(this);
		messageEdit = (EditText) findViewById(R.id.contacts_send_message_edit);
		// The watcher turns emoticon tokens into images after every edit.
		messageEdit.addTextChangedListener(messageEditWatcher);
		sendMessageButton = (Button) findViewById(R.id.contacts_send_message_button);
		sendMessageButton.setOnClickListener(this);
	}

	/**
	 * 页面点击处理
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contacts_info_close: // 图标点击删除该图标显示的联系人
			ContactsApp imApplication = (ContactsApp) getApplicationContext();
			Set<String> contactsSet = imApplication.getContactsSet();
			// Removes the highlighted contact from the app's shared set.
			contactsSet.remove(preClickView.getTag());
			// With no contacts left, the main screen is started and the method returns; this
			// activity is not finished here.
			if (contactsSet.size() == 0) {
				//退到InfoSkyMainUI界面
				Intent intent = new Intent();
				intent.setClass(this, DaltaDexMainUi.class);
				startActivity(intent);
				return;
			}
			// The removed partner can't stay selected: the first one left is
			if (!contactsSet.contains(curSelContactId)) {
				curSelContactId = contactsSet.iterator().next();
			}
			// Rebuilding the strip re-highlights the contact whose id is in curSelContactId.
			initializeContactsFlipperLayout();
			refreshMessage();
			break;
		case R.id.contacts_send_message_biaoqing: // 表情
			showHideFacesPopup(v);
			break;
		case R.id.contacts_send_message_button: // 发送短信
			sendContactsMessageToUI();
			break;
		}
	}

	/**
	 * 返回键关闭页面
	 */
  @Override
  public boolean onKeyDown( int keyCode, KeyEvent event) {
    // Back finishes the screen, and the key event still goes to super.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
    	this.finish();
    }
    return super.onKeyDown(keyCode, event);
  }

	// 标识表情是否显示
	private Boolean isFacesPopupShow = false;

	private PopupWindow pw = null;

	/**
	 * 根据isFacesPopupShow 显示或隐藏表情
	 */

	private void showHideFacesPopup(View v) {

		if (isFacesPopupShow) {
			pw.dismiss();
			isFacesPopupShow = false;
		}
		else {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View facespopupView = layoutInflater.inflate(R.layout.im_faces_pop, null);
			GridView facesColorGrid = (GridView) facespopupView.findViewById(R.id.im_faces_grid);
			facesColorGrid.setAdapter(new FacesImageList());
			isFacesPopupShow = true;
			// A new popup is made only when none exists or the last one is no longer showing; a
			// popup still on screen is reused.
			if (pw == null) {
				pw = new PopupWindow(facespopupView);
				pw.showAtLocation(v, Gravity.CENTER, 0, 0);
			} else if (!pw.isShowing()) {
				pw = new PopupWindow(facespopupView);
				pw.showAtLocation(v, Gravity.CENTER, 0, 0);
			}
			// 显示并更新表情列表位置
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			// Places the popup at x 0, with its top 301 px above the icon's top on screen, and
			// sizes it 250 by 120.
			pw.update(0, location[1] - 301, 250, 120);
		}

	}

	// 发送短信到UI
	private void sendContactsMessageToUI() {
		// Only exactly empty text is blocked; text of spaces alone is sent.
		if ("".equals(messageEdit.getText().toString())) {
			Toast.makeText(this, "不能发送空消息！", Toast.LENGTH_LONG).show();
		} else {
			sendContactsMessageToSDB();
		}
	}

	/**
	 * Ids already added to the lists in this refresh, so a row is listed at most once.
	 */
	private HashSet<String> messageIdSet = new HashSet<String>();

	/**
	 * Reloads the three chat lists from the stored messages for the highlighted contact, then
	 * redraws and scrolls the list to the end.
	 */
	private void refreshMessage() {
		messageIdSet.clear();
		chatNames.clear();
		chatContents.clear();
		chatTimes.clear();
		// The sort argument also carries "limit 5", so the provider returns the five newest rows
		// by _id, newest first.
		Cursor cursor = managedQuery(ContactsImInfoHolder.ContactsImColumns.CONTENT_URI, ContactsImInfoHolder.PROJECTION,
				"contact_id = ?", new String[] { String.valueOf(preClickView.getTag()) },
				" _id desc limit " + TOTAL_MESSAGE);
		// Walks from the last row back to the first to list messages oldest first. For example,
		// rows 9,8,7,6,5 are added as 5,6,7,8,9.
		cursor.moveToLast();
		while (!cursor.isBeforeFirst()) {
			if (!messageIdSet.contains(cursor.getInt(ContactsImInfoHolder._ID_COLUMN) + "")) {
				messageIdSet.add(cursor.getInt(ContactsImInfoHolder._ID_COLUMN) + "");

				managedQuery(ContactsInfoHolder.ContactsColumns.CONTENT_URI,
						ContactsInfoHolder.PROJECTION, "mobileNumber = ? and flag <> '2'",
						new String[] { String.valueOf(cursor.getString(ContactsImInfoHolder.NAME_COLUMN)) }, "");
				chatNames.add(cursor.getString(ContactsImInfoHolder.NAME_COLUMN));
				chatContents.add(cursor.getString(ContactsImInfoHolder.MESSAGE_STR_COLUMN));
				chatTimes.add(cursor.getString(ContactsImInfoHolder.TIME_COLUMN));
			}
			cursor.moveToPrevious();
		}
		chatListAdapter.notifyDataSetChanged();
		// Selecting the row count as the position scrolls the list to its end.
		contactsChatList.setSelection(cursor.getCount());
	}

	/**
	 * 发送手机短信到SDB
	 */
	private void sendContactsMessageToSDB() {
		Message receiverMessage = Message.obtain();
		receiverMessage.what = SEND_MESSAGE_TYPE;
		mHandler.sendMessage(receiverMessage);
	}

	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs on
	 * the UI thread.
	 */
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SEND_MESSAGE_TYPE:
				// A new thread is started for every send.
				mWorker = new HandlerThread("MyWorker");
				mWorker.start();
				mWorkerHandler = new Handler(mWorker.getLooper());
				mWorkerHandler.post(new SendMessageTask());
				// The worker ends once the send has run (quit, as quitSafely needs API 18)
				final HandlerThread worker = mWorker;
				// Queued after the send task on the same looper, so the thread quits only once the
				// send has run.
				mWorkerHandler.post(new Runnable() {
					public void run() {
						worker.quit();
					}
				});
				break;
			case REFRESH_MESSAGE_TYPE:
				mRefreshHandler = new Handler();
				mRefreshHandler.post(new RefreshMessageTask());
				break;
			}

		}
	};

	/**
	 * Exceptions other than those sendMessage catches end the send here and are only logged.
	 */
	private class SendMessageTask implements Runnable {
		public void run() {
			try {
				sendMessage();
			} catch (Exception e) {
				Log.i("ContactsIM", "SendMessageTaskException");
			}
		}
	}

	/**
	 * Kept for dialog 2, which texts sendMsg to sendNumber.
	 */
	private String sendNumber;
	private String sendMsg;

	/**
	 * Runs on the worker thread. It resolves the receiver's number, stores the outgoing message,
	 * posts it to the server, stores any reply and offers the SMS prompt, then refreshes the list.
	 */
	private void sendMessage() {
		// 取得用户号码
		String sendMSGNumber = ((ContactsApp) getApplicationContext()).mPhoneNumer;
		Cursor cursor = managedQuery(ContactsInfoHolder.ContactsColumns.CONTENT_URI, ContactsInfoHolder.PROJECTION,
				"_id = ?", new String[] { String.valueOf(preClickView.getTag()) }, "");
		cursor.moveToFirst();
		String receiveMSGNumber;
		if (!cursor.isAfterLast()) {
			// Column 2 of the contact row is taken as the receiver's number.
			receiveMSGNumber = cursor.getString(2);
		} else {
			// Not a contact: the selected partner's tag is the number
			receiveMSGNumber = String.valueOf(preClickView.getTag());
		}
		((ContactsApp) getApplication()).receiveMessageTime = 5000;
		// The query string carries the app's session id, type=1, and the receiver and sender
		// numbers; the message itself goes in the JSON body.
		String sendMSGUrl = "http://chat.example:8089/cts/chat.action?jsessionid="
				+ ((ContactsApp) getApplicationContext()).getjSessionId() + "&type=1&reciveNumber=" + receiveMSGNumber
				+ "&sendNumber=" + sendMSGNumber;
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ContentValues values = new ContentValues();
		Uri sentUri = null;
		try {
			JSONObject sendMSGObj = new JSONObject();
			sendMSGObj.put("sendNumber", sendMSGNumber);
			// The text is read before the clear below is posted, so the JSON keeps what the user
			// typed.
			sendMSGObj.put("message", messageEdit.getText().toString());
			// This runs on the worker: views change on the UI thread
			runOnUiThread(new Runnable() {
				public void run() {
					messageEdit.setText("");
				}
			});
			sendMSGObj.put("sendDate", sf.format(new Date()));
			// The outgoing row, message_type "1", is stored before the server call, and its uri is
			// kept so a timeout can delete it.
			values.put("contact_id", preClickView.getTag().toString());
			values.put("time", sendMSGObj.getString("sendDate"));
			values.put("name", sendMSGObj.getString("sendNumber"));
			values.put("message", sendMSGObj.getString("message"));
			values.put("message_type", "1");
			sendMsg = sendMSGObj.getString("message");
			sentUri = getContentResolver().insert(ContactsImInfoHolder.ContactsImColumns.CONTENT_URI, values);
			values.clear();
			String sendMSGResult = ContactsServer.sendAndReceive(sendMSGUrl, sendMSGObj, "result", this);
			// A non-empty answer is parsed as a message and stored as message_type "0"; the
			// receiver's number is kept and dialog 2 offers an SMS. A null or empty answer skips
			// this step.
			if (sendMSGResult != null && !sendMSGResult.equals("")) {
				JSONObject resultMSGObj = new JSONObject(sendMSGResult);
				values.put("contact_id", preClickView.getTag().toString());
				values.put("time", resultMSGObj.getString("sendDate"));
				values.put("name", resultMSGObj.getString("sendNumber"));
				values.put("message", resultMSGObj.getString("message"));
				values.put("message_type", "0");
				getContentResolver().insert(ContactsImInfoHolder.ContactsImColumns.CONTENT_URI, values);
				sendNumber = receiveMSGNumber;
				runOnUiThread(new Runnable() {
					public void run() {
						showDialog(2);
					}
				});
			}
			// The list refresh is posted to the UI thread whether or not a reply came back.
			runOnUiThread(new RefreshMessageTask());
		} catch (JSONException e) {
			// A JSON error is only logged, and the stored row stays.
			Log.i("ContactsIM", "sendMessageException");
		} catch (SocketTimeoutException e) {
			Log.i("ContactsIM", "sendMessageException");
			// Not sent: the stored copy goes, the text comes back and the user is told
			getContentResolver().delete(sentUri, null, null);
			final String unsent = sendMsg;
			runOnUiThread(new Runnable() {
				public void run() {
					messageEdit.setText(unsent);
					Toast.makeText(ContactsIMActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Refresh failures, such as preClickView still being null, are logged and leave the lists as
	 * they were.
	 */
	private class RefreshMessageTask implements Runnable {
		public void run() {
			try {
				refreshMessage();
			} catch (Exception e) {
				Log.i("ContactsIM", "RereshMessageTaskException");
			}
		}
	}

	/**
	 * 聊天信息列表
	 * 
	 */
	@SuppressWarnings("unused")
	private class ChatListAdapter extends BaseAdapter {
		public ChatListAdapter(Context context) {
		}

		public int getCount() {
			return chatNames.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each row is inflated fresh. The user's number comes from the SIM, or from the app's
		 * mPhoneNumer when the SIM gives none.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout chatView = (RelativeLayout) inflater.inflate(R.layout.chat, null);
			chatView.setMinimumHeight(50);
			Button button_my = (Button) chatView.findViewById(R.id.chat_contents_my);
			Button button_sender = (Button) chatView.findViewById(R.id.chat_contents_sender);
			TextView chatTimeText_my = (TextView) chatView.findViewById(R.id.chat_time_my);
			TextView chatTimeText_sender = (TextView) chatView.findViewById(R.id.chat_time_sender);
			String myNumber = ISSim.getPhoneNumber(ContactsIMActivity.this);
			if (myNumber == null || myNumber.trim().length() == 0) {
				myNumber = ((ContactsApp) ContactsIMActivity.this.getApplicationContext()).mPhoneNumer;
			}
			// Rows whose name equals the user's number fill the "my" bubble and hide the sender
			// bubble; all other rows do the reverse.
			if (myNumber != null && chatNames.get(position).equals(myNumber)) {
				button_my.setTextColor(getResources().getColor(R.drawable.white));
				button_my.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_theme_chat_white));
				button_my.setText(convertTextFace(chatContents.get(position)));
				chatTimeText_my.setText(chatTimes.get(position));
				button_sender.setVisibility(View.GONE);
			} else {
				button_sender.setTextColor(getResources().getColor(R.drawable.black));
				button_sender.setBackgroundDrawable(getResources().getDrawable(R.drawable.blackground_theme_chat));
				button_sender.setText(convertTextFace(chatContents.get(position)));
				chatTimeText_sender.setText(chatTimes.get(position));
				button_my.setVisibility(View.GONE);
			}
			return chatView;
		}
	}

	/**
	 * The token "[faceN]" maps to facesImages[N-1], both when it is typed and when it is shown.
	 */
	private int[] facesImages = { R.drawable.face1, R.drawable.face2, R.drawable.face3,
			R.drawable.face4, R.drawable.face5, R.drawable.face6, R.drawable.face7, R.drawable.face8, R.drawable.face9,
			R.drawable.face10 };

	private class FacesImageList extends BaseAdapter {

		public FacesImageList() {
			Log.i("ContactsIM", "Start");
		}

		public int getCount() {
			return facesImages.length;
		}

		public Object getItem(int position) {
			return facesImages[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds one grid cell; a tap closes the popup and inserts the matching token.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			final int pos = position;
			LinearLayout faceImageLayout = new LinearLayout(ContactsIMActivity.this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ImageView faceImage = new ImageView(ContactsIMActivity.this);
			faceImage.setImageResource(facesImages[position]);
			faceImageLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pw.dismiss();
					isFacesPopupShow = false;
					// Position 0 inserts "[face1]", which convertTextFace maps back to
					// facesImages[0].
					setFace("face" + (pos + 1), facesImages[pos]);
				}
			});
			faceImageLayout.setMinimumWidth(30);
			faceImageLayout.setMinimumHeight(30);
			faceImageLayout.addView(faceImage, lp);
			return faceImageLayout;
		}

	}

	/**
	 * Inserts the bracketed token at the cursor and covers it with an image span, so the stored
	 * text stays plain while the user sees the picture.
	 */
	private void setFace(String faceTitle, int faceImg) {

		int start = messageEdit.getSelectionStart();
		// The insert also fires messageEditWatcher, which re-spans every token in the text.
		Spannable ss = messageEdit.getText().insert(start, "[" + faceTitle + "]");
		Drawable d = getResources().getDrawable(faceImg);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		ImageSpan span = new ImageSpan(d, (faceTitle + ".gif"), ImageSpan.ALIGN_BASELINE);
		// The span covers the whole token including both brackets. For example, "[face2]" spans 7
		// characters.
		ss.setSpan(span, start, start + ("[" + faceTitle + "]").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

	}

	// 将消息中的图片转化为表情--调出表情
	private SpannableString convertTextFace(String chatContents) {
		int i = 0;
		SpannableString chatContentsSpan = new SpannableString(chatContents);
		while (i < chatContents.length()) {
			int start = chatContents.indexOf("[", i);
			int end = chatContents.indexOf("]", i);
			if (start == -1 || end == -1)
				break;
			// Adding 5 skips "[face", so the text from there up to ']' is the number.
			int idStart = start + 5;
			try {
				String id = chatContents.substring(idStart, end);
				// For "hi[face3]!", start is 2 and end is 8, so the id is "3" and the image is
				// facesImages[2]; the span covers 2..9.
				Drawable d = getResources().getDrawable(facesImages[Integer.parseInt(id) - 1]);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
				chatContentsSpan.setSpan(span, start, end + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				// Scanning resumes just after the ']' just handled.
				i = 0;
				i += end + 1;
			} catch (Exception e) {
				// A token that fails to parse or has no image stops the scan, so the rest of the
				// text stays plain.
				i = chatContents.length() + 1;
			}
		}

		return chatContentsSpan;
	}

	// 将文本中的图片转化为表情--调出表情
	private void convertEditFace(String editText) {

		int i = 0;
		Spannable ss = messageEdit.getText();
		while (i < editText.length()) {
			int start = editText.indexOf("[", i);
			int end = editText.indexOf("]", i);
			if (start == -1 || end == -1)
				break;
			int idStart = start + 5;
			try {
				String id = editText.substring(idStart, end);
				Drawable d = getResources().getDrawable(facesImages[Integer.parseInt(id) - 1]);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
				ss.setSpan(span, start, end + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				i = 0;
				i += end + 1;
			} catch (Exception e) {
				i = editText.length() + 1;
			}
		}
	}

	private TextWatcher messageEditWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
			convertEditFace(s.toString());
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	};

	private boolean isMyself;

	/**
	 * Feeds the flipper's touches to the gesture detector; its result decides whether the touch is
	 * consumed.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * A fling must move more than 80 px horizontally at more than 100 px/s to turn the page.
	 */
	private static final int SWIPE_MIN_DISTANCE = 80;
	private static final int SWIPE_THRESHOLD_VELOCITY = 100;

	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Finger moving left shows the next page; finger moving right shows the previous one.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// Fling Left
				contactsFlipper.setInAnimation(slideLeftIn);
				contactsFlipper.setOutAnimation(slideLeftOut);
				contactsFlipper.showNext();
				curPageNum++;
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				// Fling Right
				contactsFlipper.setInAnimation(slideRightIn);
				contactsFlipper.setOutAnimation(slideRightOut);
				contactsFlipper.showPrevious();
				curPageNum--;
			}
			
			showLeftRightArrow(curPageNum);
			// Returns false even after turning the page, so the fling is not reported as consumed.
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		String titleString, msgString;

		switch (id) {
		case 1:
			titleString = "聊天提示";
			msgString = "尊敬的用户：\n\r1. e友采用行业标准对您接收或发送的信息进行加密，请放心使用。\n\r2. e友联系人功能强大、与众不同，欢迎您介绍更多好友一起来使用。";
			break;
		case 2:
			titleString = "在线提示";
			msgString = "对方目前不在线，是否需要发送短信通知？";
			// Its confirm button opens mDialog, then sends the SMS with the result going to
			// mSmsResultHandler.
			return new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(titleString)
					.setMessage(msgString).setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mDialog = new ProgressDialog(ContactsIMActivity.this);
							mDialog.setMessage("正在发送信息,请稍候...");
							mDialog.setIndeterminate(true);
							mDialog.setCancelable(true);
							mDialog.show();
							// The SMS text is the last sent message with the invite string
							// appended.
							ISSms.smsSentSingleSMS(sendNumber, sendMsg + getResources().getString(R.string.e_friends_invite_chat_message), ContactsIMActivity.this,
									mSmsResultHandler);

							// The dialog is removed so the next showDialog(2) builds it again.
							removeDialog(id);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							removeDialog(id);
						}
					}).create();
		default:
			titleString = " ";
			msgString = " ";

		}
		// Dialog 1 and unknown ids share this single-button builder.
		return new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon).setTitle(titleString)
				.setMessage(msgString).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						removeDialog(id);
					}
				}).create();
	}

	/**
	 * Progress dialog opened by dialog 2's confirm button and closed by mSmsResultHandler.
	 */
	private ProgressDialog mDialog;

}
