/*
 * Lets the user tick entries of the app-wide SIM contact list and hands the ticked list positions
 * to InOutputService, which writes them to the local contacts store. Rows are keyed by their
 * position: getView writes it into each row's checkbox text, the click handlers parse it back into
 * currentCheckedSet, and the adapter redraws ticks from that set. Once OK is pressed, dialog 2
 * polls ContactsApp's shared progress state every 600 ms on a Timer thread and posts it to
 * mHandler, which updates the bar on the main thread and, at state 113, closes the dialog and
 * finishes. initialParam has to run before initialView, because the adapter reads the list it
 * loads.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daltadex.contacts.util.ContactInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ExportContactsFromSimActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

    /**
     * Direction of the next select-all press: true after it ticked everything, false after it
     * cleared. Unticking single rows leaves it unchanged.
     */
    private boolean isCheckAll = false;
    private ContactsSimListAdapter contactsSimListAdapter;
    /**
     * Positions in contactsSimListDatas, not contact ids; being a set, ticking a row twice stores
     * it once. It goes to the service in the start intent.
     */
    private HashSet<Integer> currentCheckedSet = new HashSet<Integer>();
	private List<ContactInfo> contactsSimListDatas;
	ContactInfo temContactInfo;
	private ContactsApp mApp;
	public static int iType;
	public static int iTotalCount = 0;
	public static int iCurrentIndex = 0;
	private Handler mHandler;
	private ProgressBar progressHorizontal;
	private TextView importContactsInfoNum, importContactsInfoPro;
	private TimerTask lietask;
	private Timer updateTimer;
	private int mProgress, mTotalCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_group_linkman_list);
		initialParam();
		initialView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    protected void onDestroy() {
        currentCheckedSet = null;
        super.onDestroy();
    }

    /**
	 * 初始化参数
	 * 
	 */
	private void initialParam() {
		// Created on the main thread, so handleMessage runs there; it is where the Timer's polls
		// reach the dialog's views.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 111:
					// 开始了,但还不知道共多少条
					break;
				case 112:
					mProgress = msg.arg1;
					mTotalCount = msg.arg2;
					progressHorizontal.setProgress(mProgress);
					// The guard skips the percentage while the count is 0. Example: arg1 = 3, arg2
					// = 8 sets the bar to 3 and gives 300 / 8 = 37 in integer division, so "37%".
					if (mTotalCount != 0)
						importContactsInfoPro.setText(String.valueOf(mProgress * 100
								/ mTotalCount) + "%");
					importContactsInfoNum.setText("第 "+ mProgress+"个联系人（共" + mTotalCount + "个）");
					break;
				case 113:
					// Stopping the Timer first keeps it from posting more messages after the
					// activity finishes; removeDialog(2) drops the dialog so a later showDialog(2)
					// would rebuild it and restart polling.
					updateTimer.cancel();
					removeDialog(2);
					Toast.makeText(ExportContactsFromSimActivity.this, "导入完成",
							Toast.LENGTH_SHORT).show();
					finish();
					break;

				default:
					super.handleMessage(msg);
				}
			}
		};
		updateTimer = new Timer();
		// Runs on the Timer's own thread, so it must not touch views and only forwards the state
		// read from mApp. A TimerTask can be scheduled only once, and a cancelled Timer accepts no
		// new tasks, so dialog 2 runs it from a new task on a new Timer each time it is built.
		lietask = new TimerTask() {
			public void run() {
				Message message = new Message();
				// Reads the state InOutputService's thread writes through
				// setInitialDataProgressInfo; a state other than 111, 112 or 113 sends nothing
				// this tick.
				switch (mApp.getInitialDataProgressState()) {
				case 111:
					// 开始了,但还不知道共多少条
					message.what = 111;
					mHandler.sendMessage(message);
					break;
				case 112:
					// 已经在更新数据了
					message.what = 112;
					message.arg1 = mApp.getInitialDataProgressIndex();
					message.arg2 = mApp.getInitialDataProgressCount();
					mHandler.sendMessage(message);
					break;
				case 113:
					// 完成了
					message.what = 113;
					mHandler.sendMessage(message);
					break;
				}

			}
		};

		// mApp is assigned after lietask is built, which works because the task only reads it when
		// it runs. The service indexes mApp.mSimContactList too, so a position ticked here names
		// the entry it imports.
		mApp = (ContactsApp) getApplicationContext();
		contactsSimListDatas = mApp.mSimContactList;
	}

	/**
	 * 初始化界面
	 */
	private void initialView() {
		CheckBox allSelected = (CheckBox) findViewById(R.id.contacts_group_linkman_all_select);
		allSelected.setOnClickListener(this);
		((TextView) findViewById(R.id.contacts_group_linkman_title_text)).setText("选择联系人");
		ListView contactsLinkmanList = (ListView) findViewById(R.id.contacts_group_linkman_list);
		contactsLinkmanList.setOnItemClickListener(this);
		// OK starts the import via actionToNextActivity; Cancel just finishes.
		findViewById(R.id.batch_button_area).setVisibility(View.VISIBLE);
		Button batchOk = (Button) findViewById(R.id.batch_ok_button);
		batchOk.setOnClickListener(this);
		Button batchCancel = (Button) findViewById(R.id.batch_cancel_button);
		batchCancel.setOnClickListener(this);
		// getCount dereferences contactsSimListDatas, so this must follow initialParam; a null
		// list here would throw once the list view asks for the count.
		contactsSimListAdapter = new ContactsSimListAdapter();
		contactsLinkmanList.setAdapter(contactsSimListAdapter);
	}

	/**
	 * 更新的对话框类
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The activity builds a dialog once per id and keeps it until removeDialog, so the view is
		// inflated and the three progress fields rebound only on a new build; the handler then
		// writes into the views of the latest dialog.
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.contacts_import, null);
		AlertDialog dialog = null;
		progressHorizontal = (ProgressBar) v
				.findViewById(R.id.progress_horizontal);
		importContactsInfoNum = (TextView) v
				.findViewById(R.id.import_contacts_info_num);
		importContactsInfoPro = (TextView) v
				.findViewById(R.id.import_contacts_info_pro);
		TextView importContactsInfoTilte = (TextView) v
				.findViewById(R.id.import_contacts_info_tilte);

		if (id == 1) {
			importContactsInfoTilte.setText("");
			dialog = new AlertDialog.Builder(this).setTitle("正在读取手机卡数据")
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface arg0) {
							updateTimer.cancel();
							removeDialog(1);
						}
					}).create();
			dialog.setView(v, 0, 0, 0, 0);
			// First poll after 100 ms, then every 600 ms: 100, 700, 1300 and so on.
			updateTimer.schedule(lietask, 100, 600); // 定时运行
		} else if (id == 2) {
			importContactsInfoTilte.setText("");
			dialog = new AlertDialog.Builder(this).setTitle("正在导入数据")
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface arg0) {
							// Back cancels the dialog: polling stops and the dialog is discarded
							// so the next import builds a fresh one; the running import thread is
							// not signalled from here.
							updateTimer.cancel();
							removeDialog(2);
						}
					}).create();
			dialog.setView(v, 0, 0, 0, 0);
			// A cancelled Timer and a TimerTask once scheduled can't be scheduled again, so after
			// a cancel the next import polls through a new Timer and a new task that runs lietask.
			updateTimer.cancel();
			updateTimer = new Timer();
			updateTimer.schedule(new TimerTask() {
				public void run() {
					lietask.run();
				}
			}, 100, 600); // 定时运行
		}
		return dialog;
	}

    /**
     * 事件处理函数。
     * 
     * @param v
     *            对应的view
     */
    public void onClick(View v) {
        // Routes the select-all box, each row's checkbox and the OK and Cancel buttons, which all
        // register this activity as their listener.
        ViewHolder viewHolder;
        switch (v.getId()) {
        case R.id.contacts_group_linkman_all_select:
            // 全选
            if (!isCheckAll) {
                // 全选
                isCheckAll = true;
				if (contactsSimListDatas != null) {
					int iCount = contactsSimListDatas.size();
					for (int iCycle = 0; iCycle < iCount; iCycle++) {
						// Example: 5 contacts give {0, 1, 2, 3, 4}; a null list leaves the set
						// empty but still flips isCheckAll.
						currentCheckedSet.add(iCycle);
					}
				}
            } else {
                isCheckAll = false;
                currentCheckedSet.clear();
            }
            // Redraws the visible rows, whose ticks getView takes from currentCheckedSet.
            contactsSimListAdapter.notifyData();
            break;
        case R.id.contacts_group_linkman_item_select:
	        viewHolder = (ViewHolder) v.getTag();
	        // A CheckBox flips its own state before calling onClick, so isChecked is already the
	        // new state and the setChecked calls only restate it.
	        if (viewHolder.contactGroupLinkmanItemSelect.isChecked()) {
	            viewHolder.contactGroupLinkmanItemSelect.setChecked(true);
	            // The checkbox text is the row position written by getView, e.g. "7" for row 7;
	            // text that isn't a number would throw NumberFormatException.
	            currentCheckedSet.add(Integer.parseInt(viewHolder.contactGroupLinkmanItemSelect.getText().toString()));
	        } else {
	            viewHolder.contactGroupLinkmanItemSelect.setChecked(false);
	            currentCheckedSet.remove(Integer.parseInt(viewHolder.contactGroupLinkmanItemSelect.getText().toString()));
	        }
            break;
        case R.id.batch_ok_button:
            actionToNextActivity("contacts_add_to_db");
            break;
        case R.id.batch_cancel_button:
            // 取消
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * 启动后台服务导入所选的联系人
     * 
     * @param intentType
     *            跳转类型,如："contacts_add_to_db"
     */
    private void actionToNextActivity(String intentType) {
        Intent intent;
        Bundle bundle;

        // With nothing ticked only a toast shows; no dialog opens and no service starts.
        if (currentCheckedSet.size() == 0) {
            Toast.makeText(this, "请选择要导入的数据!",
                    Toast.LENGTH_SHORT).show();
        } else {
            // The state left at 113 by an earlier import is set back to 111 before the polling
            // starts, so only this import's end closes the dialog.
            mApp.setInitialDataProgressInfo(111, 0, 0);
            // showDialog(2) must come first: it runs onCreateDialog, which assigns
            // progressHorizontal used just below, and starts the polling Timer.
            showDialog(2);

			mProgress = 0;
			mTotalCount = currentCheckedSet.size();
			progressHorizontal.setProgress(mProgress);
			// Example: 3 ticked rows give a max of 3, and the service's 112 reports then move the
			// bar through 1, 2, 3.
			progressHorizontal.setMax(mTotalCount);
			
			intent = new Intent(this, InOutputService.class);
            bundle = new Bundle();
            // InOutputService.onStart reads the set under this key when inoutType is 0, and
            // otherwise starts no work.
            bundle.putSerializable("currentCheckedSet", currentCheckedSet);
            intent.putExtras(bundle);
            intent.putExtra("inoutType", 0);
            this.startService(intent);
        }
    }

	/**
	 * 监听item的类，用于处理点击时的选择操作
	 * 
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap on the row body leaves the checkbox untouched, so, unlike onClick, the branches
		// flip it by hand and update the set to match.
		ViewHolder viewHolder;
		viewHolder = (ViewHolder) view.getTag();
		switch (parent.getId()) {
		case R.id.contacts_group_linkman_list:
            if (viewHolder.contactGroupLinkmanItemSelect.isChecked()) {
                viewHolder.contactGroupLinkmanItemSelect.setChecked(false);
                currentCheckedSet.remove(Integer.parseInt(viewHolder.contactGroupLinkmanItemSelect.getText().toString()));
            } else {
                viewHolder.contactGroupLinkmanItemSelect.setChecked(true);
                currentCheckedSet.add(Integer.parseInt(viewHolder.contactGroupLinkmanItemSelect.getText().toString()));
            }
			break;

		default:
			break;
		}
	}

    /**
     * 生成联系人列表的adapter类。
     */
    private class ContactsSimListAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;
        ContactInfo temContact;
        private TextView contactsGroupLinkmanListItemName;
        private TextView contactsGroupLinkmanListItemMobile;
        private View contactsGroupLinkmanListItemLayout;

        public void notifyData() {
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return contactsSimListDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, matching the keys in currentCheckedSet.
            return position;
        }

		/**
		 * getView这个类的作用是，重新生成一个ConcactGroupLinkmanListItem中的view， 这个view中包含，checkBox,
		 * 联系人名字，设置contactsSimListDatas界面中的checkBox,item.
		 * 
		 * @param position
		 *            ：ConcactGroupLinkmanListItem中checkBox的坐标
		 * @param convertView
		 *            ：ConcactGroupLinkmanListItem中的checkBox的视图
		 * @param parent
		 *            :父值
		 */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            layoutInflater = (LayoutInflater) ExportContactsFromSimActivity.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            temContact = contactsSimListDatas.get(position);
            ViewHolder viewHolder;

            // A recycled row keeps its holder in the tag, so findViewById and listener setup run
            // only for newly inflated rows.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = layoutInflater.inflate(
                        R.layout.contacts_group_linkman_list_item, null);

                viewHolder.contactsGroupLinkmanListItemId = (TextView) convertView
                .findViewById(R.id.contacts_group_linkman_id);
                viewHolder.contactsGroupLinkmanListItemName = (TextView) convertView
                        .findViewById(R.id.contacts_group_linkman_name);
                viewHolder.contactsGroupLinkmanListItemMobile = (TextView) convertView
                .findViewById(R.id.contacts_group_linkman_mobile);
                viewHolder.contactGroupLinkmanItemSelect = (CheckBox) convertView
                        .findViewById(R.id.contacts_group_linkman_item_select);
                viewHolder.contactGroupLinkmanItemSelect
                        .setOnClickListener(ExportContactsFromSimActivity.this);
                // The checkbox carries the holder as its own tag so onClick, which receives the
                // checkbox view, can reach the row's fields; the row's tag serves onItemClick.
                viewHolder.contactGroupLinkmanItemSelect
                    .setTag(viewHolder);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            // Both the id TextView and the checkbox get the position as text, e.g. "4" for row 4;
            // the click handlers parse that text back to update currentCheckedSet.
            viewHolder.contactsGroupLinkmanListItemId.setText(String.valueOf(position));
            viewHolder.contactGroupLinkmanItemSelect.setText(viewHolder.contactsGroupLinkmanListItemId.getText().toString());

            viewHolder.contactsGroupLinkmanListItemName
                    .setText(temContact.contactName);

            viewHolder.contactsGroupLinkmanListItemMobile
            .setText(temContact.mobileNum);
            // The tick comes from currentCheckedSet: select-all has already put every position
            // into it, so a row unticked since then stays unticked when it is drawn again. A
            // recycled convertView keeps the previous row's check state, so both branches must
            // set it explicitly.
            if (currentCheckedSet.contains(position)) {
                viewHolder.contactGroupLinkmanItemSelect.setChecked(true);
            } else {
                viewHolder.contactGroupLinkmanItemSelect.setChecked(false);
            }

            return convertView;
        }
    }

	/**
	 * ConcactGroupLinkmanListItem中的checkBox和联系人名字
	 */
	private class ViewHolder {
		public TextView contactsGroupLinkmanListItemId;
		public TextView contactsGroupLinkmanListItemName;
		public TextView contactsGroupLinkmanListItemMobile;
		public CheckBox contactGroupLinkmanItemSelect;
	}
}
