package com.daltadex.contacts.ui;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.telecom.TelecomManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daltadex.contacts.infoHolder.ContactsHiddenInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.server.ContactsServer;
import com.daltadex.contacts.util.ContactInfo;
import com.daltadex.contacts.util.ISSim;
import com.daltadex.contacts.util.ToolBarView;
import com.daltadex.contacts.util.TopSlipView;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 * 主界面第一个布局，加载后面的3个子界面(各自为一个activity)：联系人搜索、群组管理、服务
 */
public class DaltaDexMainUi extends ActivityGroup {

	/** 自动登录异步通知 */
	public static String AUTO_LOGIN_NOFITY = "Auto_Login_Nofify";

	/**
	 * 手机屏幕的宽度，高度 当前整个UI从0点开始的x, y坐标(像素): .getRawX();.getRawY(); 从当前View原点0的xy坐标
	 * .getX();.getY()
	 */
	public static int screenWidth, screenHeight;

	public ToolBarView toolBarView;
	private RelativeLayout global;
	private LinearLayout mContainer;
	private TopSlipView topSlipView;
	private Intent mIntent;
	private LocalActivityManager mLocalActivityManager;
	private View mDecorView;
	private Window mWindow;
	/** 下面工具条起始x坐标 */
	private final int STARTX = 0;
	private boolean needAnimation = false;
	private boolean isFirstAnim = true;
	/** 当前索引 */
	private int currentIndex = -1;
	/** 补充清除x坐标字段 */
	private int clearX = -1;
	/** 菜单项的数量 */
	private final int focusNumber = 3;
	private boolean onlyClickFlag = true;
	private ContactsApp mApp;
	private int AUTO_LOGIN_COMPLETE = 3;
	/** 连接服务 */
	private ILoginBindService loginBindService;
	private float DISTANCE;
	private String activitySel = "contact_search_list";

	public DaltaDexMainUi() {
		super();
	}

	/**
	 * 创建完成主activity时候调用，初始化各个组件...
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.infoskymainui);
		getIntentParams();
		// 初始化组件
		initialView();
		global = (RelativeLayout) findViewById(R.id.global);
		toolBarView = (ToolBarView) findViewById(R.id.toobar);
		String inflaterService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(inflaterService);
		RelativeLayout mainLayout = (RelativeLayout) layoutInflater.inflate(
				R.layout.infoskymainui, null);
		RelativeLayout top = (RelativeLayout) findViewById(R.id.container_main_title);
		toolBarView.TOOL_BAR_HEIGHT = top.getLayoutParams().height;
		toolBarView.reSetY();
		topSlipView = new TopSlipView(this);
		toolBarView.setOnTouchListener(bottomListener);

		if ("contacts_group_list".equals(activitySel)) {
			DisplayGroupView();
			toolBarView.setParameters(toolBarView.getIndexX(1), 1);
		} else {
			DisplaySearchListView();
		}

		initializeBlacklist();
		if (mApp.mBAutoLogin
				&& mApp.mCurrentStatus == 0) {
			if (verifyMobilePassword()) {// 验证密码用户名
				Toast.makeText(this, "正在自动登录", Toast.LENGTH_SHORT).show();
				// 采用服务方式自动登录
				bindService(new Intent(
						"com.daltadex.contacts.ui.LoginRegistrationService").setPackage(getPackageName()),
						serviceConnection, Context.BIND_AUTO_CREATE);
				BroadcastReceiver rec = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						try {
							ContactsApp imApplication = (ContactsApp) getApplicationContext();
							if ((loginBindService.getState() != null && loginBindService
									.getState().equals("friends"))
									|| (loginBindService.getState() != null && loginBindService
											.getState().equals("unSuccess2"))) {

								imApplication.mCurrentStatus = 11;
								imApplication.isLogin = true;
								initializeReceiveMessageService();
								ContactInfo
										.updateSearchListOnlineStatus(imApplication);
								System.out
										.println("################## auto Login success  "
												+ loginBindService.getState());
							} else {
								System.out
										.println("################## auto Login failed "
												+ loginBindService.getState());
								ContactInfo
										.updateSearchListOnlineStatus(imApplication);
							}
							if (serviceConnection != null) {
								context.unbindService(serviceConnection);
							}
							context.unregisterReceiver(this);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				registerReceiver(rec, new IntentFilter(AUTO_LOGIN_NOFITY));
			}
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			loginBindService = (ILoginBindService) service;
			loginBindService.setPassword(mApp.mPassWord);
			loginBindService.setPhoneNumber(ISSim
					.getPhoneNumber(DaltaDexMainUi.this));
			loginBindService.setLOrRFlag("login");
			loginBindService.setOIfAutoLogin(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			loginBindService = null;
		}
	};

	// 验证时输入完整的号码或密码
	public boolean verifyMobilePassword() {
		return ISSim.getPhoneNumber(this) != null
				&& ISSim.getPhoneNumber(this).trim().length() != 0
				&& mApp.mPassWord != null && mApp.mPassWord.trim().length() != 0;
	}

	private void initializeReceiveMessageService() {
		ContactsApp imApplication = (ContactsApp) getApplicationContext();
		imApplication.setContactsSet(new HashSet<String>());
		imApplication.setIsInContactsIMActivity(false);
		imApplication.setConnect(true);
		Intent intent = new Intent(DaltaDexMainUi.this,
				ReceiveMessageService.class);
		startService(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void getIntentParams() {
		Bundle bunde = getIntent().getExtras();
		if (null != bunde) {
			activitySel = bunde.getString("activitySel");
		}
		mApp = (ContactsApp) getApplicationContext();
		screenWidth = mApp.screenWidth;
		// 划分区域值
		DISTANCE = screenWidth / focusNumber;
	}

	public void sendMsg(int msgwhat) {
		Message msg = Message.obtain();
		msg.what = msgwhat;
		mHandler.sendMessageDelayed(msg, 6L);
	}

	/**
	 * 顶部布局响应操作友好性处理方法...
	 * 
	 * @param x
	 *            x坐标
	 * @param y
	 *            y坐标
	 */
	private void touch_move(float x, float y) {
		show(whichToShow(x), (int) x);
	}

	/**
	 * 在限定区域内：处理抬起动作并清除状态 ...
	 * 
	 * @param x
	 *            x坐标
	 * @param y
	 *            y坐标
	 */
	private void touch_up(float x, float y) {
		show(whichToShow(x), (int) x);
		clearArea();
	}

	private void clearArea() {
		needAnimation = false;
		isFirstAnim = true;
		currentIndex = -1;
	}

	/**
	 * 切换子项
	 * 
	 * @param x
	 * @return 切换结果
	 */
	private int whichToShow(float x) {
		int index = -1;
		if (x >= STARTX && x < DISTANCE) {
			index = 0;
		} else if (x >= DISTANCE && x < DISTANCE * 2) {
			index = 1;
		} else if (x >= DISTANCE * 2 && x < DISTANCE * 3) {
			index = 2;
		}
		return index;
	}

	private void show(int index, int x) {
		if (currentIndex != index) {
			currentIndex = index;
			needAnimation = true;
		}
		switch (index) {
		case 0:// 第一个
			showSlider(R.drawable.icon_contacts);
			break;
		case 1:// 第二个
			showSlider(R.drawable.icon_group);
			break;
		case 2:// 第三个
			showSlider(R.drawable.icon_service);
			break;
		default:
			clearArea();
			break;
		}
	}

	private void showSlider(int resId) {
		if (needAnimation) {
			/* 创建一个显示图片的ImageView */
			ImageView image = new ImageView(this);
			image.setBackgroundResource(resId);
			if (isFirstAnim) {
				isFirstAnim = false;
			}
			// 请管好这个flag。
			needAnimation = false;
		}
		global.invalidate();

	}

	/**
	 * View初始化（联系人列表；群组；服务）
	 */
	private void initialView() {
		mLocalActivityManager = getLocalActivityManager();
		mContainer = (LinearLayout) findViewById(R.id.containerMainBody);
	}

	private void DisplaySearchListView() {
		if (null != mDecorView) {
			// remove needt to focusable that will can't toush.
			mDecorView.setFocusable(false);
			mContainer.setFocusable(false);
		}
		mIntent = new Intent(DaltaDexMainUi.this, SearchListActivity.class);
		mWindow = mLocalActivityManager.startActivity("SearchListActivity",
				mIntent);
		mDecorView = mWindow.getDecorView();
		mDecorView.setFocusable(true);
		mContainer.removeAllViews();
		mContainer.addView(mDecorView);
		mContainer.setFocusable(true);
	}

	private void DisplayGroupView() {
		if (null != mDecorView) {
			// remove needt to focusable that will can't toush.
			mDecorView.setFocusable(false);
			mContainer.setFocusable(false);
		}
		mIntent = new Intent(DaltaDexMainUi.this, ContactsGroupListActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mWindow = mLocalActivityManager.startActivity(
				"ContactGroupListActivity", mIntent);
		mDecorView = mWindow.getDecorView();
		mContainer.removeAllViews();
		mDecorView.setFocusable(true);
		mContainer.addView(mDecorView);
		mContainer.setFocusable(true);
	}

	@SuppressWarnings("unused")
	private void DisplayCRecorderView() {
		mDecorView.setFocusable(false);
		mContainer.setFocusable(false);
		mIntent = new Intent(DaltaDexMainUi.this, CallRecorderActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mWindow = mLocalActivityManager.startActivity("CallRecorderActivity",
				mIntent);
		mDecorView = mWindow.getDecorView();
		mContainer.removeAllViews();
		mDecorView.setFocusable(true);
		mContainer.addView(mDecorView);
		mContainer.setFocusable(true);
	}

	private void DisplayDaltaDexServiceView() {
		mDecorView.setFocusable(false);
		mContainer.setFocusable(false);
		mIntent = new Intent(DaltaDexMainUi.this, DaltaDexServiceActivity.class);
		mWindow = mLocalActivityManager.startActivity(
				"DaltaDexServiceActivity", mIntent);
		mDecorView = mWindow.getDecorView();
		mContainer.removeAllViews();
		mDecorView.setFocusable(true);
		mContainer.addView(mDecorView);
		mContainer.setFocusable(true);
	}

	private void DisplayTestView() {
		mIntent = new Intent(DaltaDexMainUi.this, test.class);
		startActivity(mIntent);
	}

	/**
	 * 根据消息切换子界面
	 */
	@SuppressWarnings("static-access")
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				DisplaySearchListView();
				break;
			case 1:
				DisplayGroupView();
				break;
			case 2:
				DisplayDaltaDexServiceView();
				break;
			}
		}
	};

	private List<String> phoneBlacklist = new ArrayList<String>();
	private List<String> phoneHiddenlist = new ArrayList<String>();

	private void initializeBlacklist() {
		ContactsApp myApp = (ContactsApp) getApplicationContext();
		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (null != myApp.myPhoneCallListener) {
			telMgr.listen(
					(PhoneStateListener) myApp.myPhoneCallListener,
					PhoneStateListener.LISTEN_NONE);
		}
		MyPhoneCallListener myPhoneCallListener = new MyPhoneCallListener();
		myApp.myPhoneCallListener = myPhoneCallListener;
		telMgr.listen(myPhoneCallListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}

	public class MyPhoneCallListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				initializeBlacklistDatas();
				initializeHiddenlistDatas();
				if (phoneBlacklist.contains(incomingNumber)) {
					try {
						((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).endCall();
					} catch (SecurityException e) {

					}
				} else if (phoneHiddenlist.contains(incomingNumber)) {
					Cursor cursor = managedQuery(ContactsInfoHolder.ContactsColumns.CONTENT_URI,
							ContactsInfoHolder.PROJECTION, "replace(mobileNumber, '-', '') = ?",
							new String[] { incomingNumber }, "");
					cursor.moveToFirst();
					if (cursor.getCount() > 0) {
						Toast.makeText(DaltaDexMainUi.this, "收到消息",
								Toast.LENGTH_LONG).show();
						saveHiddenlistDatas(cursor.getInt(0) + "", incomingNumber,
								cursor.getString(1), "0");
						Intent intent = new Intent("new_private_content");
						sendBroadcast(intent);
					}
				}
				Log.i("-----------state------------", state + "");
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				initializeBlacklistDatas();
				initializeHiddenlistDatas();
				if (phoneBlacklist.contains(incomingNumber)) {
					try {
						((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).endCall();
					} catch (SecurityException e) {

					}
				}
				Log.i("-----------state------------", state + "");
				break;

			case TelephonyManager.CALL_STATE_IDLE:
				audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

				Log.i("-----------state------------", state + "");
				break;
			}

			// 删除隐私名单号码的通话记录
			for (int i = 0; i < phoneHiddenlist.size(); i++) {
				incomingNumber = phoneHiddenlist.get(i);
				Cursor cursor = getContentResolver()
						.query(CallLog.Calls.CONTENT_URI,
								new String[] { CallLog.Calls._ID },
								CallLog.Calls.NUMBER + "=?",
								new String[] { incomingNumber }, "");
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int id = cursor.getInt(0);
					getContentResolver().delete(CallLog.Calls.CONTENT_URI,
							CallLog.Calls._ID + "=?", new String[] { id + "" });
					cursor.moveToNext();
				}

			}
			super.onCallStateChanged(state, incomingNumber);
		}

	}

	private void initializeBlacklistDatas() {
		phoneBlacklist = new ArrayList<String>();
		Cursor c = managedQuery(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
				ContactsToGroupInfoHolder.PROJECTION, "group_id = '3' and flag <> '2'", null, "");
		c.moveToFirst();
		while (!c.isAfterLast()) {

			if ("0".equals(c.getString(3)) ||"1".equals(c.getString(3)) ) {
				Cursor cursor = managedQuery(
						ContactsInfoHolder.ContactsColumns.CONTENT_URI,
						ContactsInfoHolder.PROJECTION, "_id = "
								+ c.getString(2), null,
						"");

				cursor.moveToFirst();

				if (cursor.getCount() > 0 && cursor.getString(2) != null) {
					phoneBlacklist
							.add(cursor.getString(2).replace("-", ""));
				}
			}

			c.moveToNext();
		}
	}

	private void initializeHiddenlistDatas() {
		phoneHiddenlist = new ArrayList<String>();
		Cursor c = managedQuery(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI,
				ContactsToGroupInfoHolder.PROJECTION, "group_id = '3' and flag <> '2'", null, "");
		c.moveToFirst();
		while (!c.isAfterLast()) {

			if ("0".equals(c.getString(4)) ||"1".equals(c.getString(4)) ) {
				Cursor cursor = managedQuery(
						ContactsInfoHolder.ContactsColumns.CONTENT_URI,
						ContactsInfoHolder.PROJECTION, "_id = "
								+ c.getString(2), null,
						"");

				cursor.moveToFirst();

				if (cursor.getCount() > 0 && cursor.getString(2) != null) {
					phoneHiddenlist
							.add(cursor.getString(2).replace("-", ""));
				}
			}

			c.moveToNext();
		}
	}

	private void saveHiddenlistDatas(String contactId, String phoneNumber,
			String name, String status) {
		Cursor cc = managedQuery(ContactsHiddenInfoHolder.ContactsHiddenInfoColumns.CONTENT_URI,
				null, "created_date = '" + getFormateSendDate()
						+ " " + getFormateSendTime()+"'", null, "");
		if (cc.getCount() == 0) {
			ContentValues values = new ContentValues();
			values.put("contact_id", contactId);
			values.put("name", name);
			values.put("mobile_no", phoneNumber);
			values.put("created_date", getFormateSendDate() + " "
					+ getFormateSendTime());
			values.put("sms_content", "");
			values.put("phone_or_sms", status);
			getContentResolver().insert(ContactsHiddenInfoHolder.ContactsHiddenInfoColumns.CONTENT_URI,
					values);
		}
		cc.close();
	}

	public String getFormateSendDate() {
		Calendar calendar = Calendar.getInstance();
		String year = calendar.get(Calendar.YEAR) + "/";
		String month = (calendar.get(Calendar.MONTH) + 1) + "/";
		if (month.length() == 2) {
			month = "0" + month;
		}
		String day = calendar.get(Calendar.DAY_OF_MONTH) + "";
		if (day.length() == 1) {
			day = "0" + day;
		}
		return year + month + day;
	}

	public String getFormateSendTime() {
		Calendar calendar = Calendar.getInstance();
		String hour = calendar.get(Calendar.HOUR_OF_DAY) + ":";
		if (hour.length() == 2) {
			hour = "0" + hour;
		}
		String minute = calendar.get(Calendar.MINUTE) + ":";
		if (minute.length() == 2) {
			minute = "0" + minute;
		}
		String seconds = calendar.get(Calendar.SECOND) + "";
		if (seconds.length() == 1) {
			seconds = "0" + seconds;
		}
		return hour + minute + seconds;
	}

	/**
	 * 选项菜单选择时的处理事件。
	 * 
	 * @param item
	 *            选定的项目
	 * @return 对处理的项目
	 */

	public static boolean OptionsItemSelected(Context context, MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case R.id.menu_contacts_group_add:
			intent.setClass(context, ContactsGroupAddActivity.class);
			break;
		case R.id.menu0id_help:
			intent.setClass(context, HelpActivity.class);
			break;
		case R.id.menu_login:
			intent.setClass(context, contactsLoginActivity.class);
			break;
		case R.id.menu_register:
			intent.setClass(context, ContactsRegisterActivity.class);
			break;
		case R.id.menu0id_discnnect:
			final ProgressDialog mDialog = new ProgressDialog(context);
			mDialog.setMessage("正在断开连接...");
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(true);
			mDialog.show();
			final Handler disconnectHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						mDialog.dismiss();
						Toast.makeText(context, "连接已断开...", Toast.LENGTH_SHORT).show();
						break;
					default:
						super.handleMessage(msg);
						break;
					}
				}
			};
			Thread disconnectThread = new Thread(new Runnable() {
				@Override
				public void run() {
					ContactsApp mApp = (ContactsApp) context.getApplicationContext();
					ContactsApp imApplication = (ContactsApp) context.getApplicationContext();
					imApplication.setConnect(false);
					
					String sendMSGNumber = mApp.mPhoneNumer;
					String sendMSGUrl = "http://chat.example:8089/"
					+ "cts/chat.action?jsessionid="
							+ ((ContactsApp) context.getApplicationContext()).getjSessionId() + "&type=2&"
							+ "sendNumber=" + sendMSGNumber;
					try {
						ContactsServer.sendAndReceive(sendMSGUrl, new JSONObject(), "result",
								context);
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
					}
					
					mApp.mCurrentStatus = 0;
					ContactInfo.clearOnlineStatus(mApp);
					Message disconnectMessage = new Message();
					disconnectMessage.what = 1;
					disconnectHandler.sendMessage(disconnectMessage);
				}
			});
			disconnectThread.start();
			return true;
		case R.id.menu0id_add:
			intent.setClass(context, AddNewContactActivity.class);
			break;
		case R.id.menu0id_delete:
			intent.setClass(context, DeleteContactActivity.class);
			break;
		case R.id.menu0id_card:
			intent.setClass(context, ContactPersonalCardDetailActivity.class);
			break;
		case R.id.menu0id_setting:
			intent = new Intent(context, SettingActivity.class);
			break;
		case R.id.menu0id_sync:
			intent.setClass(context, SyncContactsActivity.class);
			break;
		case R.id.menu0id_fillter_sms:
			intent.setClass(context, Contacts_sms_filter_setting.class);
			break;
		default:
			return false;
		}
		context.startActivity(intent);
		return true;
	}

	private View.OnTouchListener bottomListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			/* 触摸小区域的正常响应 */
			float x = event.getX();
			float y = event.getY();

			/* 触摸界面的范围，左右不过界 */
			if (x > screenWidth - ToolBarView.DISTANCE / 2) {
				x = screenWidth - ToolBarView.DISTANCE / 2;
			} else if (x < ToolBarView.DISTANCE / 2) {
				x = ToolBarView.DISTANCE / 2;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				/* 刚按下，线程停止，动画变量归位 */
				toolBarView.finalDraw = false;
				toolBarView.oldIndex = toolBarView.index;
				/* 启动动画 */
				Thread threadTool = new Thread(toolBarView);
				threadTool.start();
				toolBarView.setParameters(x, whichToShow(x));
				break;
			case MotionEvent.ACTION_MOVE:
				if (toolBarView.longPress) {
					/* 清除View层的东西 bottomlayout */
					mContainer.removeAllViews();
					/* 不断地刷新显示界面 */
					topSlipView.initResource(whichToShow(x));
					mContainer.addView(topSlipView);
					topSlipView.playAnimation = false;
					toolBarView.setParameters(x, whichToShow(x));
					topSlipView.setParameters(x, whichToShow(x));
					onlyClickFlag = false;
					topSlipView.playAnimation = false;
					touch_move(x, y);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (onlyClickFlag) {
					if (toolBarView.ifNeedChangeIndex(x)) {
						toolBarView.setParameters(
								toolBarView.getIndexX(whichToShow(x)),
								whichToShow(x));
						sendMsg(whichToShow(x));
					} else {
						toolBarView.resetX();
					}
					toolBarView.invalidate();
				} else {
					toolBarView.setParameters(x, whichToShow(x));
					topSlipView.setParameters(x, whichToShow(x));
					/* 启动线程 */
					Thread thread = new Thread(topSlipView);
					topSlipView.playAnimation = true;
					thread.start();
				}
				onlyClickFlag = true;
				toolBarView.longPress = false;
				break;
			}
			return true;
		}
	};
}
