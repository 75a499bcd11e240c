/*
 * Shows the contacts in one of three modes chosen by the tab buttons: every contact with a live
 * text filter, the contacts returned as online, or a grid of last names that opens the contacts
 * for one name. mSelection records the mode, and the adapters, the broadcast receiver, the touch
 * index bar and the back key all branch on it. A long press opens a dialog to edit, delete, send,
 * chat with or group a contact, and the options menu leads to import and export. Importing a vCard
 * file runs on a worker thread that publishes its progress through static fields, which a timer
 * samples and a handler shows in a progress dialog.
 */
package com.daltadex.contacts.ui;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import a_vcard.android.syncml.pim.vcard.VCardException;
import a_vcard.android.syncml.pim.vcard.VCardParser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.LayoutInflater.Factory;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltadex.contacts.infoHolder.ContactsGroupInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.server.ContactsServer;
import com.daltadex.contacts.util.ContactInfo;
import com.daltadex.contacts.util.GroupInfo;
import com.daltadex.contacts.util.ISToPinYin;
import com.daltadex.contacts.util.ISTools;
import com.daltadex.contacts.util.LastNameInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Implements the click, item click, long click and touch listeners itself. One method of each kind
 * serves several views and branches on the view id, so the list view, the last-name grid, the tab
 * buttons, the search box and the index bar all share them.
 */
public class SearchListActivity extends Activity implements OnClickListener,OnItemClickListener,OnItemLongClickListener,OnTouchListener{
	private GridView gridView;
	private PopupWindow pw;
	private ListView listView;
	private ContactsListAdapter mAdapter;
	private LastNameGridViewAdapter mGridViewAdapter;
	private Context mContext;
	private EditText mControlEdit;
	/**
	 * The list the contacts adapter currently shows. Every display path passes this same list to
	 * setAdapterData, so a row position, or the position stored in an icon's tag, indexes it
	 * directly.
	 */
	private ArrayList<ContactInfo> mCurrentContactList;
	private ArrayList<LastNameInfo> mCurrentLastNameList;
	/**
	 * True while the last-name mode shows the grid, and false once a name was chosen and its
	 * contacts are listed; the back key and the broadcast receiver use it to tell these two states
	 * apart.
	 */
	private boolean mbDisplayGrid;
	private Button mPinYinBtn;
	private Button mFavoriteBtn;
	private Button mLastnameBtn;
	private ContactInfo mContactsInfo;
	private ContactsApp mApp;
	private RelativeLayout relativeLayout;
	private FrameLayout contactsListLayout;
	private LinearLayout mEditBoxLayout;
	/**
	 * X coordinate, in pixels, beyond which a touch on the list is passed on to the letter index
	 * bar.
	 */
	private int mSeekBarLeft;
    private ImageView seek_bar;
    private TextView mPopTextView;
    private int mProgress;
	/**
	 * Id of the contact chosen by the last long press, kept as text; the actions of dialogs 1 and
	 * 2 read it.
	 */
	private String curSelContactId;
	/**
	 * Letter last picked on the index bar; the list jumps to it when the finger lifts.
	 */
	private char mCurrentZimu;
	private String registerNum;
	private String mTempString;
	private RelativeLayout seekBarLayout;
	private Handler mHandler;// 更新导入进度条
	private Timer updateTimer;
	private ProgressBar progressHorizontal;
	private TextView importContactsInfoNum;
	private TextView importContactsInfoPro;
	/**
	 * Number of values stored per contact in contactsValueList: the name, then the number.
	 */
	private static final int vcfsDatas = 2;
	private List<String> contactsValueList;//导入vcf文件联系人手机号、邮箱、电话列表
	/**
	 * Snapshot of the import progress, copied from the i-prefixed fields by getInfo on the timer
	 * thread; a type of 1 means an import is running, 0 means idle.
	 */
	public static  int mType = 0;//状态类型 
	public static  int mTotalCount = 0;
	public static  int mCurrentIndex=0;
	/**
	 * Progress as written by the import thread through setInfo; only getInfo copies it into the
	 * m-prefixed fields, and both hold the class lock while they do.
	 */
	public static  int iType = 0;//状态类型 
	public static  int iTotalCount = 0;
	public static  int iCurrentIndex=0;
	
    /*  save the current listView selected by user  */
    private int  mSelection;
    /**
     * Created and registered in initialParameter and unregistered in onDestroy, so those two calls
     * must stay paired.
     */
    private BroadcastReceiver mReceiver = null; 
    /**
     * Last name whose contacts are listed in mode 3, or null in every other state.
     */
    private String mCurrentLastName = null;
    
    /* 点击联系人头像时打开对应界面 */
	public OnClickListener myOnClickListener = new OnClickListener(){
		public void onClick(View v){
			switch(v.getId()){
			case R.id.img:
				Intent intent = new Intent();
				// The row's position comes from the icon's tag, set in getView, and indexes
				// mCurrentContactList. The own card (bCard 1) opens the card screen; any other
				// contact opens the icon menu, with the number added only when it is not null and
				// the id only when it is above zero.
				mContactsInfo = mCurrentContactList.get((Integer)v.getTag());
				if (1 == mContactsInfo.bCard){
					intent.setClass(SearchListActivity.this, ContactPersonalCardDetailActivity.class);
				}else{
					if (mContactsInfo.mobileNum != null){
						intent.putExtra("main_number", mContactsInfo.mobileNum);
					}
					if (mContactsInfo.contactId > 0){
						intent.putExtra("contact_id", String.valueOf(mContactsInfo.contactId));
					}
					intent.setClass(SearchListActivity.this, ContactsIconMenuActivity.class);
				}
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.searchlist);
	    // initialParameter must run before anything reads mApp or mSeekBarLeft. Views are not
	    // looked up here but in onResume, through InitialView.
	    initialParameter();//初始化参数
	    initialPopupWindows();
	}
	
	@Override
	protected void onDestroy(){
	    super.onDestroy();
	    // Pairs with the registerReceiver call in initialParameter.
	    unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onResume(){
	    super.onResume();
	    // InitialView looks up the views again and hides both the list and the grid, so one of the
	    // display methods below must follow it to show anything. mSelection is 0 on the first
	    // resume, which falls to the pinyin list.
	    InitialView();//初始管理界面，用于显示不同的联系人列表
	    switch(mSelection){
	    case 1:
	        displayPinyinListView();
	        break;
	    case 2:
	        displayFavoriteListView();
	        break;
	    case 3:
	        displayLastNameListView();
	        break;
	    default:
	        displayPinyinListView();
	        break;
	    }
	    listView.setOnItemLongClickListener(this);
	}

	/**
	 * Resets the adapters, the popup and the mode to their starting values and reads the
	 * application object, whose screen width places the index bar.
	 */
	public void initialParameter() {
	    mAdapter = null;
	    mGridViewAdapter = null;
	    mContext = this;
	    mCurrentContactList = null;
	    mApp = (ContactsApp)getApplicationContext();
	    // Example: on a 480-pixel-wide screen mSeekBarLeft is 420, so touches in the rightmost 60
	    // pixels drive the index bar.
	    mSeekBarLeft = mApp.screenWidth - 60;
	    mSelection = 0;
	    pw = null;
	    mbDisplayGrid = false;
	    // On an "update_online_status" broadcast, the receiver reloads the data of whichever mode
	    // is showing and refreshes the adapter in place, without changing the mode or the visible
	    // layout.
	    mReceiver = new BroadcastReceiver(){
            public void onReceive(Context context,Intent intent){
                switch(mSelection){
                case 1:
                    if (null != mAdapter){
                        mCurrentContactList = ContactInfo.getContactDisplayList(null,false,mApp);
                        mAdapter.setAdapterData(mCurrentContactList);
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    if (null != mAdapter){
                        mCurrentContactList = ContactInfo.getOnlineContactList(mApp);
                        mAdapter.setAdapterData(mCurrentContactList);
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case 3:
                    if (mbDisplayGrid){
                        if (null != mGridViewAdapter){
                            mCurrentLastNameList = LastNameInfo.getLastnameDisplayList(mApp);
                            mGridViewAdapter.setAdapterData(mCurrentLastNameList);
                            mGridViewAdapter.notifyDataSetChanged();
                        }   
                    }else {
                        if (null != mCurrentLastName){
                            // getBytes uses the platform default charset. The second argument to
                            // getContactDisplayList is true only when the name encodes to a single
                            // byte, matching the same test in onItemClick.
                            if (mCurrentLastName.getBytes().length == 1){
                                mCurrentContactList = ContactInfo.getContactDisplayList(mCurrentLastName,true,mApp);
                            }else{
                                mCurrentContactList = ContactInfo.getContactDisplayList(mCurrentLastName,false,mApp);
                            }
                            // When the chosen last name has no contacts left, the grid is shown
                            // again instead of an empty list.
                            if (mCurrentContactList.size() == 0){
                                displayLastNameListView();
                                break;
                            }
                            mAdapter.setAdapterData(mCurrentContactList);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    
                    break;
                }

            }
        };
        // Registered here and not in onResume, so the receiver stays active while the activity is
        // paused, until onDestroy.
        registerReceiver(mReceiver,new IntentFilter("update_online_status"));
	}

	public void onClick(View v){
	    switch(v.getId()){
	    case R.id.topbtnpinyin:
	        /* pinyin button is clicked. */
	        displayPinyinListView();
	        break;
	    case R.id.topbtnlastname:
	        /* Lastname button is clicked. */
	        displayLastNameListView();
	        break;
	    case R.id.topbtnfavorite:
	        /* favorite button is clicked.   */
	        displayFavoriteListView();
	        break;
	    case R.id.searedit:
            // The search box shows a text cursor only in the pinyin mode; the last-name mode also
            // hides the box altogether.
            if (mSelection == 1 ){
                mControlEdit.setCursorVisible(true);
            }else{
                mControlEdit.setCursorVisible(false);
            }
            break;
	    default:
	        break;
	    }
	}
	/**
	 * 加载选项菜单
	 */
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.contacts_searcher_list_option, menu);
	    
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {//选中某一项进行操作
		// The import/export item opens dialog 3, the chooser. Every other item goes to a shared
		// static handler that receives this activity.
		if(item.getItemId() == R.id.menu0id_import_export){
			showDialog(3);
			return true;
		}
		 return DaltaDexMainUi.OptionsItemSelected(this,item);
	}
	
	/**
	 * Installs a factory that intercepts only the icon menu item view, inflates it itself and
	 * gives it the menu background. Any other name, or a failure to create the view, returns null,
	 * so the inflater builds the view as usual. A LayoutInflater accepts a factory only once, so
	 * this must run before any other factory is set on it.
	 */
	protected void setMenuBackground(){  
        getLayoutInflater().setFactory(new Factory(){  

	   public View onCreateView(String name, Context context, AttributeSet attrs) {      
		  if ( name.equalsIgnoreCase( "com.android.internal.view.menu.IconMenuItemView" ) ) {   
		  try { // Ask our inflater to create the view   
		  LayoutInflater f = getLayoutInflater();  
		  final View view = f.createView( name, null, attrs );    
		  // Kind of apply our own background   
				 new Handler().post(new Runnable() {   
				 public void run() {   
					 view.setBackgroundResource( R.drawable.menu_background ); 
				 }   
				  });   
			 return view;   
		  }   
		  catch ( InflateException e ) {}   
		  catch ( ClassNotFoundException e ) {}   
	  }   
	  return null;
	}});
  }
	
	/**
	 * One handler serves both the contact list and the last-name grid, which are told apart by the
	 * parent's id.
	 */
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id){
		switch (parent.getId()) {
			case R.id.contactslistview:
				// Restores the normal background and text colors of the row highlighted before,
				// read through its ViewHolder tag, and then highlights the tapped row in white on
				// green.
				if (preClickItem != null) {
					ViewHolder holder = (ViewHolder)preClickItem.getTag();
					preClickItem.setBackgroundResource(R.drawable.bg_list);
					holder.contact_name.setTextColor(getResources().getColor(R.drawable.listitem_name_color));
					holder.contact_num.setTextColor(getResources().getColor(R.drawable.listitem_number_color));
				}
				ViewHolder holder = (ViewHolder)view.getTag();
				preClickItem = view;
				view.setBackgroundResource(R.drawable.jiaodian_list_green);	
				holder.contact_name.setTextColor(getResources().getColor(R.drawable.white));
				holder.contact_num.setTextColor(getResources().getColor(R.drawable.white));
				mContactsInfo = mCurrentContactList.get(position);
				Intent intent = new Intent();
				// The own card opens its card screen. Any other contact opens the details screen
				// with a content URI built from its id, and with the id also passed as an extra.
				if (1 == mContactsInfo.bCard){
					intent.setClass(this,ContactPersonalCardDetailActivity.class);
				}
				else{
					Uri detailUrl=ContentUris.withAppendedId(ContactsInfoHolder.ContactsColumns.CONTENT_URI, Long.parseLong(String.valueOf(mContactsInfo.contactId)));
					intent.setClass(this,ContactDetails.class);
					intent.setData(detailUrl);
					intent.putExtra("contactId", mContactsInfo.contactId);
				}
				startActivity(intent);
			break;
			case R.id.lastnamegridview1:
				// The grid always shows at least 48 cells, so taps on blank filler cells past the
				// end of the last-name list are ignored here.
				if (position < mCurrentLastNameList.size()){
					mbDisplayGrid = false;
					contactsListLayout.setVisibility(View.VISIBLE);
					relativeLayout.setVisibility(View.GONE);
					mCurrentLastName = String.valueOf(mCurrentLastNameList.get(position).lastName);
					if (mCurrentLastName.getBytes().length == 1){
						mCurrentContactList  = ContactInfo.getContactDisplayList(mCurrentLastName,true,mApp);
					}else{
						mCurrentContactList =  ContactInfo.getContactDisplayList(mCurrentLastName,false,mApp);
					}
					if (mAdapter == null){
						mAdapter = new ContactsListAdapter(this);
						mAdapter.setAdapterData(mCurrentContactList);
						listView.setAdapter(mAdapter);
					}else{
						mAdapter.setAdapterData(mCurrentContactList);
						mAdapter.notifyDataSetChanged();
					}
				}
			break;
		}
		
		// removeDialog(1) runs after every item click and drops the long-press dialog, whether it
		// was shown or not.
		removeDialog(1);
	}
	/**
	 * Looks up the views and attaches the listeners each time it is called, from onResume and from
	 * every import progress tick. It leaves the list and the grid hidden and always returns 1.
	 */
	private int InitialView(){
		mPinYinBtn = (Button)findViewById(R.id.topbtnpinyin);
		mPinYinBtn.setOnClickListener(this);
		mFavoriteBtn = (Button)findViewById(R.id.topbtnfavorite);
		mFavoriteBtn.setOnClickListener(this);
		mLastnameBtn = (Button)findViewById(R.id.topbtnlastname);
		mLastnameBtn.setOnClickListener(this);
		contactsListLayout = (FrameLayout)findViewById(R.id.contactslis_layout);
		listView = (ListView)findViewById(R.id.contactslistview);
		listView.setOnItemClickListener(this);
		listView.setOnTouchListener(this);
		listView.setDividerHeight(0);
		contactsListLayout.setVisibility(View.GONE);
		seekBarLayout = (RelativeLayout)findViewById(R.id.seek_bar_layout);
		seek_bar = (ImageView)findViewById(R.id.seek_bar);
	    seek_bar.setOnTouchListener(this);
	    relativeLayout = (RelativeLayout)findViewById(R.id.lastnamegridview_layout);
	    relativeLayout.setVisibility(View.GONE);
		gridView = (GridView)findViewById(R.id.lastnamegridview1);
		gridView.setOnItemClickListener(this);
		mControlEdit = (EditText)findViewById(R.id.searedit);
		mControlEdit.addTextChangedListener(watcher);
		mControlEdit.setOnClickListener(this);
		mEditBoxLayout = (LinearLayout)findViewById(R.id.searedit_panel);
		return 1;
	}
    
    /**
     * Every text change reloads the contacts with the text as the filter and shows the list. The
     * display methods clear the box with setText(null), which fires this watcher, so they must
     * load their own list after that call or the filtered result would replace it.
     */
    private TextWatcher watcher = new TextWatcher() {  
        public void afterTextChanged(Editable v) { 
        	String filterStr = v.toString();
        	Log.v("filetr",filterStr);
        	mCurrentContactList = ContactInfo.getContactDisplayList(filterStr,false,mApp);
        	if ((mAdapter == null)){
				mAdapter = new ContactsListAdapter(mContext);
				mAdapter.setAdapterData(mCurrentContactList);
				listView.setAdapter(mAdapter);
			}else{
				mAdapter.setAdapterData(mCurrentContactList);
	            mAdapter.notifyDataSetChanged();
			}
        	relativeLayout.setVisibility(View.GONE);
			contactsListLayout.setVisibility(View.VISIBLE);
        }  
        public void beforeTextChanged(CharSequence s, int start, int count,  
                int after) {  
        }  
        public void onTextChanged(CharSequence s, int start, int before,  
                int count) {  
        }  
    };  
   
	/**
	 * Shows a modal alert with the given number; its single button only dismisses it.
	 */
	public void showInfo(int iTest){
		AlertDialog.Builder tBuilder = new AlertDialog.Builder(this);
		tBuilder.setTitle("我的listview");
		tBuilder.setMessage("current position is" + String.valueOf(iTest));
		tBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
			public  void onClick(DialogInterface tDialog,int which){
				
			}
		}).show();
	}
	/**
	 * Row view currently highlighted by a tap or a long press. The display methods reset it to
	 * null when the mode changes, so no row from an earlier list is restored.
	 */
	private View preClickItem = null;
	/**
	 * Highlights the row and, for any contact except the own card, remembers its id and opens
	 * dialog 1. The event is always consumed, so no normal click follows it.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
		if (preClickItem != null) {
			preClickItem.setBackgroundResource(R.drawable.bg_list);
		}
		preClickItem = view;
		view.setBackgroundResource(R.drawable.jiaodian_list_green);
		mContactsInfo = mCurrentContactList.get(position);
		if (1 != mContactsInfo.bCard){
			curSelContactId = String.valueOf(mContactsInfo.contactId);
			showDialog(1);
		}
		
		return true;
	}
	/**
	 * Maps a letter of either case to its letter drawable and returns 0 for any other character;
	 * getView treats 0 as no header.
	 */
	private int getIconIdFromLetter(char inChar){
		int iId = 0;
		switch (inChar){
		case 'a':
		case 'A':
			iId = R.drawable.tab_a_green;
			break;
		case 'b':
		case 'B':
			iId = R.drawable.tab_b_green;
			break;
		case 'c':
		case 'C':
			iId = R.drawable.tab_c_green;
			break;
		case 'd':
		case 'D':
			iId = R.drawable.tab_d_green;
			break;
		case 'e':
		case 'E':
			iId = R.drawable.tab_e_green;
			break;
		case 'f':
		case 'F':
			iId = R.drawable.tab_f_green;
			break;
		case 'g':
		case 'G':
			iId = R.drawable.tab_g_green;
			break;
		case 'h':
		case 'H':
			iId = R.drawable.tab_h_green;
			break;
		case 'i':
		case 'I':
			iId = R.drawable.tab_i_green;
			break;
		case 'j':
		case 'J':
			iId = R.drawable.tab_j_green;
			break;
		case 'k':
		case 'K':
			iId = R.drawable.tab_k_green;
			break;
		case 'l':
		case 'L':
			iId = R.drawable.tab_l_green;
			break;
		case 'm':
		case 'M':
			iId = R.drawable.tab_m_green;
			break;
		case 'n':
		case 'N':
			iId = R.drawable.tab_n_green;
			break;
		case 'o':
		case 'O':
			iId = R.drawable.tab_o_green;
			break;
		case 'p':
		case 'P':
			iId = R.drawable.tab_p_green;
			break;
		case 'q':
		case 'Q':
			iId = R.drawable.tab_q_green;
			break;
		case 'r':
		case 'R':
			iId = R.drawable.tab_r_green;
			break;
		case 's':
		case 'S':
			iId = R.drawable.tab_s_green;
			break;
		case 't':
		case 'T':
			iId = R.drawable.tab_t_green;
			break;
		case 'u':
		case 'U':
			iId = R.drawable.tab_u_green;
			break;
		case 'v':
		case 'V':
			iId = R.drawable.tab_v_green;
			break;
		case 'w':
		case 'W':
			iId = R.drawable.tab_w_green;
			break;
		case 'x':
		case 'X':
			iId = R.drawable.tab_x_green;
			break;
		case 'y':
		case 'Y':
			iId = R.drawable.tab_y_green;
			break;
		case 'z':
		case 'Z':
			iId = R.drawable.tab_z_green;
			break;
			
		}
		
		return iId;
	}

	
	
	/**
	 * Builds dialogs 1 to 5, of which 1, 3 and 4 share the inflated list layout. Each dialog calls
	 * removeDialog when it closes, so the next showDialog builds it again with current data, such
	 * as the group list or the files on the storage card. Any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.contacts_add_pic,null);
		final ListView contactsAddPicList = (ListView) layout.findViewById(R.id.contacts_add_pic_list);
		
		switch(id){
			case 1:
				
				final MyListAdapter mlAdapter = new MyListAdapter();
				
				// The first four rows are the fixed actions, tagged "0". From position 4 on, each
				// row is a group tagged with its group id, so the positions 0 to 3 tested in the
				// click handler must keep this order.
				List<String> itemsList = new ArrayList<String>();
				List<String> itemIdsList = new ArrayList<String>();
				itemsList.add("编辑联系人");
				itemsList.add("删除联系人");
				itemsList.add("发送名片");
				itemsList.add("发起聊天");
				itemIdsList.add("0");
				itemIdsList.add("0");
				itemIdsList.add("0");
				itemIdsList.add("0");
				
				String[] items = {};
				String[] itemIds = {};
				// Groups with flag 2 and the groups with ids 1, 3 and 5 are left out. managedQuery
				// hands the cursor's lifetime to the activity.
				Cursor c = managedQuery(ContactsGroupInfoHolder.ContactsGroupColumns.CONTENT_URI, ContactsGroupInfoHolder.PROJECTION, "flag <> '2' and id <> 3 and id <> 5 and id <> 1", null,"");
				c.moveToFirst();
				while (!c.isAfterLast()) {
					itemsList.add("归属到" + c.getString(1));
					itemIdsList.add("" + c.getInt(0));
					c.moveToNext();
				}
				items = itemsList.toArray(items);
				itemIds = itemIdsList.toArray(itemIds);
				mlAdapter.setGroups(items);
				mlAdapter.setGroupsIds(itemIds);
				contactsAddPicList.setAdapter(mlAdapter);
				
				contactsAddPicList.setOnItemClickListener(new OnItemClickListener(){
					
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id){
						if(curSelContactId!=null && position == 0) {
							Uri mUri = ContentUris.withAppendedId(ContactsInfoHolder.ContactsColumns.CONTENT_URI,Long.parseLong(curSelContactId));				
							Intent intent = new Intent();
							intent.setClass(SearchListActivity.this, AddNewContactActivity.class);
							intent.setData(mUri);
							startActivity(intent);
						}else if(curSelContactId!=null && position == 1){//删除联系人
							 showDialog(2);
						}else if(curSelContactId!=null && position == 2){//以短信发送名片
                        	// Picks the first non-empty number among mobile, work and home, or ""
                        	// when all three are empty. The message body holds the contact's name
                        	// and that number, and the messaging screen opens with an "smsto:" URI
                        	// that names no recipient.
                        	int contactId = Integer.parseInt(curSelContactId);
                        	Cursor c2 = managedQuery(ContactsInfoHolder.ContactsColumns.CONTENT_URI, ContactsInfoHolder.PROJECTION2, "_id = "+contactId, null,"");
                    		c2.moveToFirst();
                    		String num_mobile = c2.getString(ContactsInfoHolder.ContactsColumns.MOBILE_COLUMN_F);
                    		String num_work = c2.getString(ContactsInfoHolder.ContactsColumns.NUM_WORK_COLUMN_F);
                    		String num_home = c2.getString(ContactsInfoHolder.ContactsColumns.NUM_HOME_COLUMN_F);
                        	String toNumber = "";
                        	if(num_mobile==null||"".equals(num_mobile)){
                        		if(num_work==null||"".equals(num_work)){
                        			if(num_home==null||"".equals(num_home)){
                        			}else{
                        				toNumber = num_home;
                        			}
                        		}else{
                        			toNumber = num_work;
                        		}
                        	}else{
                        		toNumber = num_mobile;
                        	}
                            StringBuffer sendInfo = new StringBuffer();
                            sendInfo.append(" ");
                            sendInfo.append("姓名:");
                            sendInfo.append(c2.getString(ContactsInfoHolder.ContactsColumns.NAME_COLUMN_F));
                            sendInfo.append(" ");
                            sendInfo.append("电话:");
                            sendInfo.append(toNumber);
                            sendInfo.append(" ");
                            Uri smsUri = Uri.parse("smsto:");  
                            Intent tempIntent = new Intent();  
                            tempIntent.setAction(Intent.ACTION_SENDTO);
                            tempIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            tempIntent.putExtra("cmp", "com.android.mms/.ui.ComposeMessageActivity");
                            tempIntent.putExtra("sms_body", sendInfo.toString());  
                            tempIntent.setData(smsUri);  
                            startActivity(tempIntent);  
						
						}else if(curSelContactId!=null && position == 3){//发起聊天
						Intent intent = new Intent();
						ContactsApp imApplication = (ContactsApp)getApplicationContext();
						// mCurrentStatus 0 means offline, as the comment in onKeyDown states, so
						// the login screen opens instead of the chat. Otherwise the id is added to
						// the application's contact set before the chat screen starts.
						if (imApplication.mCurrentStatus == 0) {
							intent = new Intent();
							intent.setClass(SearchListActivity.this, contactsLoginActivity.class);
							startActivity(intent);
						}
						else{
							Set<String> contactsSet = imApplication.getContactsSet();
							contactsSet.add(curSelContactId);
							intent.setClass(SearchListActivity.this, ContactsIMActivity.class);
							intent.putExtra("id", curSelContactId);
							startActivity(intent);
						}
							
							
						}else{//直接加入到相应组内
							// Rows past the fixed actions carry their group id as the tag. A
							// membership row is inserted only when this contact and group pair is
							// not there yet; the group's rows are then counted again to update the
							// in-memory group, whose name is the row text without its
							// three-character prefix "归属到".
							Cursor cc = managedQuery(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, ContactsToGroupInfoHolder.PROJECTION, "group_id = '"+view.getTag()+"' and contact_id = "+curSelContactId, null,"");
							if(cc.getCount()==0){
								ContentValues values = new ContentValues();
								values.put("group_id", ""+view.getTag());
								values.put("blacklist_type", "-1");
								values.put("hidden_type", "-1");
								values.put("contact_id", curSelContactId);
								values.put("flag", "1");
								getContentResolver().insert(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, values);
				    			Cursor c = managedQuery(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, ContactsToGroupInfoHolder.PROJECTION, "group_id = '"+view.getTag()+"'", null,"");
				    			GroupInfo grouInfo = new GroupInfo();
				    			grouInfo.groupId = Integer.parseInt(view.getTag()+"");
				    			grouInfo.count = c.getCount();
				    			grouInfo.groupName = ((TextView)view).getText().toString().substring(3);
				    			GroupInfo.updateGroup(grouInfo, (ContactsApp)getApplicationContext());
							}
						}
						removeDialog(1);//删除对话框
					}
				});
				
				dialog = new AlertDialog.Builder(this)
				.setTitle("请选择")
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
			           public void onCancel(DialogInterface dialog) {
			        	   removeDialog(1);
			           }
			       })
				.create();
				dialog.setView(layout, 0, 0, 0, 0);
				break;
			case 2:
				dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle("删除联系人")
				.setMessage("是否确定删除联系人？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								ContentValues values = new ContentValues();
								values.put("flag", "2");
								// Deleting is a soft delete: flag "2" is written on every group
								// membership of the contact and on the contact row itself. The
								// in-memory contact and group lists are then updated, so the
								// screens built from them no longer show the contact.
								getContentResolver().update(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, values, "contact_id = '" + curSelContactId + "'", null);
								
								Uri dUri = ContentUris.withAppendedId(ContactsInfoHolder.ContactsColumns.CONTENT_URI, Long.parseLong(curSelContactId));
								values.clear();
								values.put("flag", "2");
								getContentResolver().update(dUri, values, null, null);
								//更新联系人列表、组列表
			                    ContactInfo.deleteContacts(Integer.parseInt(curSelContactId),(ContactsApp)getApplicationContext());
			                    GroupInfo.getGroupDisplayListFromDb((ContactsApp)getApplicationContext());
			                    Toast.makeText(SearchListActivity.this, "联系人成功删除！", Toast.LENGTH_SHORT).show();
								removeDialog(2);
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								removeDialog(2);
							}
						}).create();
				break;
			case 3:
				MyListAdapter mlAdapter2 = new MyListAdapter();
				// The row order here fixes the positions the handler below tests: 0 and 2 import,
				// 1 and 3 export, with a flag telling the export screen whether the target is the
				// SIM card.
				String[] groups = { "从储存卡导入", "导出到存储卡","从SIM卡导入","导出到SIM卡"};
				mlAdapter2.setGroups(groups);
				contactsAddPicList.setAdapter(mlAdapter2);

				contactsAddPicList.setOnItemClickListener(new OnItemClickListener() {
										
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if(position == 0){//从储存卡导入
							showDialog(4);//进入vcf文件选择界面
						}else if(position == 1){//导出到存储卡
							Intent intent = new Intent();
							intent.putExtra("is_export_to_sim", false);
							intent.setClass(SearchListActivity.this, ExportContactsActivity.class);
							startActivity(intent);
						}else if(position == 3){//导出到SIM卡
							Intent intent = new Intent();
							intent.putExtra("is_export_to_sim", true);
							intent.setClass(SearchListActivity.this, ExportContactsActivity.class);
							startActivity(intent);
						}else if(position == 2){//从SIM卡导入
							// With no SIM contacts loaded, this shows a notice and returns before
							// removeDialog(3), so the chooser stays open.
							if(mApp.mSimContactList==null){
								Toast.makeText(SearchListActivity.this, "手机卡上没有数据", Toast.LENGTH_SHORT).show();
								return;
							}
							Intent intent = new Intent();
							intent.setClass(SearchListActivity.this, ExportContactsFromSimActivity.class);
							startActivity(intent);
						}
						removeDialog(3);
					}
				});
				dialog = new AlertDialog.Builder(this)
				.setTitle("导入/导出联系人")
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
			           public void onCancel(DialogInterface dialog) {
			        	   removeDialog(3);
			           }
			       })
				.create();
				dialog.setView(layout, 0, 0, 0, 0);
				break;
			case 4:
				MyListAdapter mlAdapter3 = new MyListAdapter();
				// The file list is read while the dialog is built. Because removeDialog(4) runs
				// when it closes, each opening scans the storage card again.
				mlAdapter3.setGroups(searchVCFFile());
				contactsAddPicList.setAdapter(mlAdapter3);
				contactsAddPicList.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						String fileName = ((TextView)view).getText().toString();
						try {
							// The toast shows the number of collected values, which is two per
							// card, not the number of cards. Any exception from reading or parsing
							// is swallowed, so a bad file just closes the dialog without importing
							// anything.
							contactsValueList = importVCFFile(fileName);
							Toast.makeText(SearchListActivity.this, contactsValueList.size()+"", Toast.LENGTH_LONG).show();
							actionToNextActivity("contacts_group_add");
						} catch (Exception e) {
						}//开始导入操作
						removeDialog(4);
					}
				});
				dialog = new AlertDialog.Builder(this)
				.setTitle("导入/导出联系人")
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
			           public void onCancel(DialogInterface dialog) {
			        	   removeDialog(4);
			           }
			       })
				.create();
				dialog.setView(layout, 0, 0, 0, 0);
				break;
			case 5:
				// The progress views are assigned to fields here. The handler in
				// actionToNextActivity writes to them, so dialog 5 must exist before the first
				// progress message is handled.
				View progressView = inflater.inflate(R.layout.contacts_import, null);
				progressHorizontal = (ProgressBar)progressView.findViewById(R.id.progress_horizontal);
				importContactsInfoNum = (TextView)progressView.findViewById(R.id.import_contacts_info_num);
				importContactsInfoPro = (TextView)progressView.findViewById(R.id.import_contacts_info_pro);
				dialog = new AlertDialog.Builder(this)
				.setTitle("正在导入")
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
			           public void onCancel(DialogInterface dialog) {
			        	   removeDialog(5);
			           }
			       })
				.create();
				dialog.setView(progressView, 0, 0, 0, 0);
				break;
		}
		
		return dialog;
	}


   /**
    * Marks the active tab with a fully opaque background and 20sp text; the other tabs get a
    * transparent background and 16sp text.
    */
   private void changeBtnColor(Boolean isPinYinBtn, Boolean isFavoriteBtn, Boolean isLastnameBtn){
       if (isPinYinBtn){
           mPinYinBtn.getBackground().setAlpha(255);
           mPinYinBtn.setTextSize(20);
       }else{
           mPinYinBtn.getBackground().setAlpha(0);
           mPinYinBtn.setTextSize(16);
       }
       if (isFavoriteBtn){
           mFavoriteBtn.getBackground().setAlpha(255);
           mFavoriteBtn.setTextSize(20);
       }else{
           mFavoriteBtn.getBackground().setAlpha(0);
           mFavoriteBtn.setTextSize(16);
       }
       if (isLastnameBtn){
           mLastnameBtn.getBackground().setAlpha(255);
           mLastnameBtn.setTextSize(20);
       }else {
           mLastnameBtn.getBackground().setAlpha(0);
           mLastnameBtn.setTextSize(16);
       }
   }
   private void displayPinyinListView(){
       /* set current display for pinying   */
       mSelection = 1; 
       mCurrentLastName = null;
       /* set  pinying button id focused   */
       changeBtnColor(true,false,false);
       mEditBoxLayout.setVisibility(View.VISIBLE);
       // setText(null) fires the watcher, which loads a list filtered by the empty text; the full
       // list is loaded again below, after it.
       mControlEdit.setText(null);
       mPinYinBtn.requestFocus();
       /* hide gridview and show listview  */
       relativeLayout.setVisibility(View.GONE);
       contactsListLayout.setVisibility(View.VISIBLE);
       // After these two calls the grid ends up INVISIBLE rather than GONE.
       relativeLayout.setVisibility(View.INVISIBLE);
       

       /* 清除当前选择项   */
       preClickItem = null;
       if(mAdapter == null){
           mAdapter = new ContactsListAdapter(this);
           mCurrentContactList = ContactInfo.getContactDisplayList(null,false,mApp);
           mAdapter.setAdapterData(mCurrentContactList);
           listView.setAdapter(mAdapter);
       }else{
           mCurrentContactList = ContactInfo.getContactDisplayList(null,false,mApp);
           mAdapter.setAdapterData(mCurrentContactList);
           mAdapter.notifyDataSetChanged();
       }
   }
   private void displayFavoriteListView(){
       /* favorite item  */
       mSelection = 2; 
       mCurrentLastName = null;
       /* set  favorite button id focused  */
       changeBtnColor(false,true,false);
       mEditBoxLayout.setVisibility(View.VISIBLE);
       /* hide gridview and show listview  */
       preClickItem = null;
       mControlEdit.setText(null);
       relativeLayout.setVisibility(View.GONE);
       contactsListLayout.setVisibility(View.VISIBLE);
       mFavoriteBtn.requestFocus();
       // This load must follow the setText(null) above, whose watcher call replaces
       // mCurrentContactList with a list filtered by the empty text.
       mCurrentContactList =  ContactInfo.getOnlineContactList(mApp);
       if(mAdapter == null){
           mAdapter = new ContactsListAdapter(this);
           mAdapter.setAdapterData(mCurrentContactList);
           listView.setAdapter(mAdapter);
       }else{
           mAdapter.setAdapterData(mCurrentContactList);
           mAdapter.notifyDataSetChanged();  
       }
   }
   /**
    * Enters the grid state of mode 3: it hides the search box and the list, reloads the last names
    * and binds a new grid adapter on every call.
    */
   private void displayLastNameListView(){
       /* set selection for lastname   */
       mSelection = 3;
       /* Currently , display grid view    */
       mbDisplayGrid = true;
       /* clear the lastName information   */
       mCurrentLastName = null;
       /* set  mLastnameBtn is focused     */
       changeBtnColor(false,false,true);
       
       mControlEdit.setCursorVisible(false);
       mEditBoxLayout.setVisibility(View.GONE);
       contactsListLayout.setVisibility(View.GONE);
       relativeLayout.setVisibility(View.VISIBLE);
       mLastnameBtn.requestFocus();
       preClickItem = null;
       mCurrentLastNameList = LastNameInfo.getLastnameDisplayList(mApp);
       mGridViewAdapter = new LastNameGridViewAdapter(this);
       mGridViewAdapter.setAdapterData(mCurrentLastNameList);
       gridView.setAdapter(mGridViewAdapter);
   }
	
    
    @Override
    public void onSaveInstanceState(Bundle mSaveInstance){
        // Stores the current mode in the saved state under the key "mSelection".
        mSaveInstance.putInt("mSelection",mSelection);
        super.onSaveInstanceState(mSaveInstance);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){	
    	boolean ret = false;
        if( keyCode ==  KeyEvent.KEYCODE_BACK && mSelection == 3 && !mbDisplayGrid){
            displayLastNameListView();
            ret = true;
        }else if( keyCode ==  KeyEvent.KEYCODE_BACK){
            final Activity activity = this;
            Thread t=new Thread(new Runnable(){
                public void run(){
                	ContactsApp  mApp= (ContactsApp)getApplicationContext();
                	ContactsApp imApplication = (ContactsApp)getApplicationContext();
                    imApplication.setConnect(false);
                    String sendMSGNumber = mApp.mPhoneNumer;
                	// The request carries the session id, type 2 and the app's own number. A
                	// socket timeout is printed and ignored, and in either case the status is set
                	// to offline and the contacts' online flags are cleared.
                	String sendMSGUrl = "http://chat.example:8089/cts/chat.action?jsessionid="
            		+ ((ContactsApp)getApplicationContext()).getjSessionId() + "&type=2&sendNumber="+sendMSGNumber;
                	JSONObject jObjAdd = new JSONObject();
                	try{
                		ContactsServer.sendAndReceive(sendMSGUrl, jObjAdd, "result", activity);
                	}catch(SocketTimeoutException e){
                		e.printStackTrace();
                	}
                	mApp.mCurrentStatus = 0;//在线离线状态 0：离线 1：在线
                	ContactInfo.clearOnlineStatus(mApp);
                	Message msg = new Message();
            		msg.what = 1;
                }
            });
            t.start();	
            ret = super.onKeyDown(keyCode,event);
        }else{
            ret =  super.onKeyDown(keyCode,event);
        }
        return ret;
    }
	/**
	 * Reports zero items, so a list bound to it shows no rows. Its getView builds a fresh row on
	 * each call, with the placeholder text "name".
	 */
	private class OnLinelistAdapter extends BaseAdapter {
	    private String mTempStr;
	    private ImageView img_top_line;
        private ImageView img_letter;
        private ImageView img_icon;
        private TextView contact_name;
        private TextView contact_num;
        private ImageView img_call;
        private TextView is_online;
        private RelativeLayout raltive_list_layout;

		public OnLinelistAdapter(){
		    
		}
		public int getCount() {		  
			return 0;
		}
		public Object getItem(int position){
	        return null;
	    }
	    public long getItemId(int position) {
	        return 0;
	    }
	    public View getView(int position, View convertView, ViewGroup parent) {
	        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        raltive_list_layout = (RelativeLayout)li.inflate(R.layout.vlist, null);
	        raltive_list_layout.setBackgroundResource(R.drawable.bg_list);
	        img_top_line = (ImageView)raltive_list_layout.findViewById(R.id.img_top_line);
	        img_letter = (ImageView)raltive_list_layout.findViewById(R.id.img_letter);
	        img_icon = (ImageView)raltive_list_layout.findViewById(R.id.img);
	        img_icon.setOnClickListener(myOnClickListener);
	        contact_name = (TextView)raltive_list_layout.findViewById(R.id.contact_name);
	        contact_name.setText("name");
	        contact_num = (TextView)raltive_list_layout.findViewById(R.id.contact_num);
	        return raltive_list_layout;
	    }
	}
	/**
	 * Draws the rows of mCurrentContactList, recycling each row view with a ViewHolder kept in its
	 * tag. A row gets a letter header when its first character differs from the previous row's;
	 * the own card is drawn with its own label, number and online source.
	 */
	private class ContactsListAdapter extends BaseAdapter{
		    private ArrayList<ContactInfo> mList = null;
		    private ContactInfo temContact;
		    private LayoutInflater mInflater;
		    private int mCount = 0;
		    private char mCurrentChar;
		    private char mReserverChar;
		    private String mTempStr;
		    public ContactsListAdapter(Context context){
		    	mInflater = LayoutInflater.from(context);
		    }
		    public void setAdapterData(ArrayList<ContactInfo> list){
		        mList = list; 
		        // mCount is cached here and decides which row draws the bottom line, so this must
		        // be called again whenever the list changes.
		        mCount = mList.size();
		    }
		    public void notifyData(){
		        this.notifyDataSetChanged();
		    }
		    public int getCount() {
		        return (mList != null) ? mList.size() : 0 ;
		    }
		    public Object getItem(int position){
		        return null;
		    }
		    public long getItemId(int position){
		        return position;
		    }
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
		        if (convertView == null) {
		            holder = new ViewHolder();
		            
		            convertView = mInflater.inflate(R.layout.vlist, null);
		            
		            holder.img_top_line = (ImageView) convertView.findViewById(R.id.img_top_line);
		            holder.img_letter = (ImageView) convertView.findViewById(R.id.img_letter);
		            holder.img_icon = (ImageView) convertView.findViewById(R.id.img);
		            holder.contact_name = (TextView) convertView.findViewById(R.id.contact_name);
		            holder.contact_num = (TextView) convertView.findViewById(R.id.contact_num);
		            holder.is_online = (ImageView) convertView.findViewById(R.id.is_online);
		            holder.img_bottom_line = (ImageView) convertView.findViewById(R.id.img_bottom_line);
		            
		            convertView.setTag(holder);
		            
		        } else {
		            holder = (ViewHolder) convertView.getTag();
		        }
		        
		        temContact = mList.get(position);
		        convertView.setBackgroundResource(R.drawable.bg_list);
		        
		        // A missing first character ('\0') is treated as a space, both here and for the
		        // previous row, so the two compare the same way.
		        if (temContact.firstChar == '\0'){
                    mCurrentChar = ' ';
                }
                else{
                    mCurrentChar = temContact.firstChar;
                }
		        
                if (1 == temContact.bCard){
                	holder.img_top_line.setBackgroundResource(R.drawable.line_green_samller);
                	holder.img_letter.setVisibility(View.GONE);
                }else{
                    // Example: first characters a, a, b give headers at positions 0 and 2 only.
                    // Position 0 is compared with a space, so it gets a header whenever its letter
                    // has an icon. Headers are never drawn in mode 3.
                    if (position > 0){
                        if (mList.get(position - 1).firstChar == '\0'){
                               mReserverChar = ' ';
                        }else{
                               mReserverChar = mList.get(position -1 ).firstChar;
                        }
                    }else{
                        mReserverChar = ' ';
                    }
                    if(mCurrentChar != mReserverChar && 3 != mSelection){
                        int iDrawId = getIconIdFromLetter(mCurrentChar);
                        if (iDrawId > 0){
                            holder.img_top_line.setBackgroundResource(R.drawable.line_green);
                            holder.img_letter.setBackgroundResource(iDrawId);
                            holder.img_letter.setVisibility(View.VISIBLE);
                        }else{
                        	holder.img_top_line.setBackgroundResource(R.drawable.line_green_samller);
                        	holder.img_letter.setVisibility(View.GONE);
                        }
                    }else{
                    	holder.img_top_line.setBackgroundResource(R.drawable.line_green_samller);
                    	holder.img_letter.setVisibility(View.GONE);
                    }
                }
                // Only the last row shows the bottom line: with 5 rows, that is position 4.
                if( (position + 1) >= mCount){
                    holder.img_bottom_line.setVisibility(View.VISIBLE);
                }else{
                    holder.img_bottom_line.setVisibility(View.GONE);
                }
                
                // A missing photo id gives the default icon. Otherwise the bytes are read from the
                // photo URI, limited by ICON_SIZE_LIMITED, and decoded; any exception is
                // swallowed, and the icon keeps whatever it showed before.
                if(temContact.photoId == null||"".equals(temContact.photoId)){
                	holder.img_icon.setImageBitmap(null);
                	holder.img_icon.setBackgroundResource(R.drawable.icon_man);
                }else{
                	try {
    					Bitmap bm = ISTools.getPicFromBytes(ISTools.getBytesFromInputStream(getContentResolver().openInputStream(Uri.parse(temContact.photoId)),ContactInfo.ICON_SIZE_LIMITED), null);
    					holder.img_icon.setImageBitmap(bm);
    					holder.img_icon.setBackgroundResource(0);
    				} catch (Exception e) {
    				}
                }
                
                holder.img_icon.setOnClickListener(myOnClickListener);
                
                // The own card shows its name inside the "我的名片(...)" label, or the bare label when
                // it has no name.
                if(1 == temContact.bCard){
                    if (temContact.contactName != null){
                    	holder.contact_name.setText("我的名片(" + temContact.contactName + ")");
                    }else{
                    	holder.contact_name.setText("我的名片");
                    }
                }else{
                	holder.contact_name.setText(temContact.contactName);//姓名显示
                }
                if(temContact.mobileNum != null && !"".equals(temContact.mobileNum)){
                    holder.contact_num.setText(temContact.mobileNum);//号码显示
                }else{
                	if(1 == temContact.bCard){
                	    // The own card falls back to the app's own phone number when it has no
                	    // mobile number, and shows none while that is unknown.
                	    holder.contact_num.setText(mApp.mPhoneNumer);
                	}else{
                	    holder.contact_num.setText("");
                	}
                }
                // The own card's online mark follows the application's status, and every other
                // contact's mark follows its own status; a status of zero or below shows no mark.
                if(1 == temContact.bCard){
                	if(((ContactsApp)getApplicationContext()).mCurrentStatus>0){
                    	holder.is_online.setBackgroundResource(R.drawable.icon_online);//是否在线的显示
                    }else{
                    	holder.is_online.setBackgroundResource(0);//是否在线的显示
                    }
                }else{
                	if(temContact.status==0){
                    	holder.is_online.setBackgroundResource(0);//是否在线的显示
                    }else if(temContact.status>0){
                    	holder.is_online.setBackgroundResource(R.drawable.icon_online);//是否在线的显示
                    }else{
                    	holder.is_online.setBackgroundResource(0);//是否在线的显示
                    }
                }
		        // myOnClickListener reads this tag to find the contact of a tapped icon.
		        holder.img_icon.setTag(position);
		        return convertView;
		    }
	}
	/**
	 * Child views of one contact row, stored as the row's tag so that getView and onItemClick skip
	 * the view lookups.
	 */
	private final class ViewHolder {
        public ImageView img_top_line;
        public ImageView img_letter;
        public ImageView img_icon;
        public TextView contact_name;
        public TextView contact_num;
        public ImageView img_bottom_line;
        public ImageView is_online;
    }


	private class LastNameGridViewAdapter extends BaseAdapter{
	    private ArrayList<LastNameInfo> mList = null;
	    private LastNameInfo temInfo;
	    private LayoutInflater mInflater;
	    private String mTempStr;
	    public LastNameGridViewAdapter(Context context){
	    	mInflater = LayoutInflater.from(context);
	    }
	    public void setAdapterData(ArrayList<LastNameInfo> list){
	        mList = list; 
	    }
	    public void notifyData(){
	        this.notifyDataSetChanged();
	    }
	    public int getCount() {
	        // Reports at least 48 cells: 10 names give 48 cells and 60 names give 60. Cells past
	        // the end of the list show empty text.
	        int minNum = 48;
	    	return (mList != null) ? mList.size() > minNum ? mList.size():minNum : minNum ;
	    }
	    public Object getItem(int position){
	        return null;
	    }
	    public long getItemId(int position){
	        return position;
	    }
		public View getView(int position, View convertView, ViewGroup parent) {
			GridViewHolder holder = null;
	        if (convertView == null) {
	            holder = new GridViewHolder();
	            convertView = mInflater.inflate(R.layout.lastnamegriditem, null);
	            
	            holder.image_shu = (ImageView) convertView.findViewById(R.id.image_shu);
	            holder.image_heng = (ImageView) convertView.findViewById(R.id.image_heng);
	            holder.lastname_text = (TextView) convertView.findViewById(R.id.lastname_text);
	            convertView.setTag(holder);
	            
	        } else {
	            holder = (GridViewHolder) convertView.getTag();
	        }
	        // image_shu is hidden at positions 5, 11, 17 and so on, the sixth cell of each group
	        // of six.
	        if( (position + 1) % 6 == 0){
	            holder.image_shu.setVisibility(View.GONE);
	        }else{
	            holder.image_shu.setVisibility(View.VISIBLE);
	        }
	        if ((mList != null) && (position < mList.size())){
	            holder.lastname_text.setText(String.valueOf(mList.get(position).lastName));
	        }else{
	            holder.lastname_text.setText("");
	        }
	        return convertView;
	    }
	}

    private final class GridViewHolder {
        public ImageView image_shu;
        public ImageView image_heng;
        public TextView lastname_text;
    }
    /**
     * Lists plain text rows for the dialogs; every dialog that uses it replaces the default labels
     * through setGroups. A row is tagged with the id at its position when one exists; dialogs 3
     * and 4 set no ids, so their rows carry no tag.
     */
    public class MyListAdapter extends BaseAdapter {
		private String[] groups = {"呼叫 移动电话", "编辑联系人", "删除联系人","发送名片","发起聊天"};
		private String[] groupsIds = {};
		
		public void setGroups(String[] groups) {
			this.groups = groups;
		}
		
		public void setGroupsIds(String[] groupsIds) {
			this.groupsIds = groupsIds;
		}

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
		 * Builds a new row on every call and ignores convertView: black 21sp text, 64 pixels high,
		 * 36 pixels of left padding, vertically centred.
		 */
		public TextView getGenericView() {
			// Layout parameters for the list item
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 64);
			TextView textView = new TextView(SearchListActivity.this);
			textView.setTextColor(Color.parseColor("#000000"));
			textView.setTextSize(21);
			textView.setLayoutParams(lp);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			textView.setPadding(36, 0, 0, 0);
			return textView;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = getGenericView();
			// The row text is the label itself, which the file dialog reads back as the file name.
			textView.setText(getItem(position).toString());
			if (position < groupsIds.length) {
				textView.setTag(groupsIds[position].toString());
			}
			return textView;
		}
	}
    
	private String[] searchVCFFile(){
		// Lists only the top level of the storage card and does not descend into folders. When the
		// directory cannot be listed, listFiles returns null and the result is an empty array.
		File f = new File(Environment.getExternalStorageDirectory() + "/");
		File[] files = f.listFiles();
		List<String> filesList = new ArrayList<String>();
		String[] fileArray = {};
		for(int i = 0; files != null && i < files.length; i++) {   
            File file = files[i];
            // Matches any name that contains "vcf", not only the extension. Only names are
            // returned, and importVCFFile puts the storage card's directory back in front.
            if(file.getName().contains("vcf")){
            	filesList.add(file.getName());
            }
        }
		return filesList.toArray(fileArray);
	}
	public List<String> importVCFFile(String fileName) throws Exception{
		// Reads the whole file as UTF-8 into one string, joining the lines with "\n", and parses
		// it; a failed parse throws VCardException. The result is flat, with two values per card:
		// 3 cards yield 6 values, each name at an even index with its number right after it.
		List<String> contactsValueList = new ArrayList<String>();
		VCardParser parser = new VCardParser();
		VDataBuilder builder = new VDataBuilder();
		String file = Environment.getExternalStorageDirectory() + "/" + fileName;
			BufferedReader vcfContacts = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String vcardString = "";
			String line;
			while ((line = vcfContacts.readLine()) != null) {//获取vcf联系人数据
				vcardString += line + "\n";
			}
			vcfContacts.close();//关闭流
			boolean parsed = parser.parse(vcardString, "UTF-8", builder);//解析vcf文件
			if (!parsed) {
				throw new VCardException("Could not parse vCard file: "
						+ file);
			}
			List<VNode> pimContacts = builder.vNodeList;//获取VNode节点列表
			for (VNode contact : pimContacts) {
				ArrayList<PropertyNode> props = contact.propList;
				// A card with no non-empty FN or TEL has an empty string in its place. Each card
				// therefore adds its FN value, or "", then its first non-empty TEL value, or "".
				boolean hasTel = false;
				// The name slot is reserved before the properties are scanned, so each pair keeps
				// its name-then-number order even when TEL comes before FN. A later non-empty FN
				// overwrites an earlier one.
				int nameAt = contactsValueList.size();
				contactsValueList.add("");
				for(PropertyNode prop:props){
					if("FN".equals(prop.propName)){
						if(!"".equals(prop.propValue)){
							contactsValueList.set(nameAt, prop.propValue);//姓名存入list
						}
					}
					if("TEL".equals(prop.propName)){
						if(!"".equals(prop.propValue) && !hasTel){
							hasTel = true;
							contactsValueList.add(prop.propValue);//电话存入list
						}
					}
				}
				if(!hasTel){
					contactsValueList.add("");
				}
			}
		return contactsValueList;
	}
	/**
	 * Expects two values, the name and the number, read by position 0 and 1. A contact with the
	 * same name and number is not added again.
	 */
	private void insertVCFContacts(List<String> contactsValueList){//新增联系人
		DaltaDexServiceActivity.insertVCFContacts(contactsValueList, mApp);
	}
	
	 /**
	  * 导入vcf联系人并显示导入进度
	  *
	  */
    private void actionToNextActivity(String to){
    	// Only "contacts_group_add" does anything. It creates the progress handler, starts a timer
    	// that polls every 500 ms after a 50 ms delay, starts the insert thread, and then opens
    	// dialog 5.
    	if("contacts_group_add".equals(to)){//添加新联系人
    		//更新当前进度
    		mHandler = new Handler(){
        		@Override
        		public void handleMessage(Message msg){
        			// Each message with what 1 moves the bar, shows the percentage and the count,
        			// and redraws the current mode's list so imported contacts appear. Example:
        			// arg1 3 of a total of 8 shows (3*100)/8 = 37%. Mode 2 goes through the
        			// default branch.
        			switch(msg.what){
        			case 1:
        				mProgress = msg.arg1;
        				progressHorizontal.setProgress(mProgress);//更新进度条
        				progressHorizontal.setMax(mTotalCount);//设置进度条最大值
        				importContactsInfoPro.setText((mProgress*100)/mTotalCount+"%");
        				importContactsInfoNum.setText("第 "+mProgress+"个联系人（共"+mTotalCount+"个）");
        				//前台更新联系人列表
        				InitialView();
        				switch(mSelection){
        				case 1:
        			        displayPinyinListView();
        			        break;
        				case 3:
        					displayLastNameListView();
        					break;
        				default:
		        			displayFavoriteListView();
		        			break;
        				}
        				break;
        			default:
        				super.handleMessage(msg);
        				break;
        			}
        		}
        	};
            //更新进度条
        	updateTimer = new Timer("startUpdateTimer");
    		// Runs on the timer's own thread. getInfo takes a consistent snapshot, and a message
    		// is posted only while the type is 1, so the handler stays idle before the import
    		// starts and after it ends.
    		TimerTask lietask = new TimerTask(){// 创建一个任务  
    	        public void run(){  
    	        	Message message = new Message();
    	            /*  更新数据   */
    	        	getInfo();
    	            switch(mType){
    	            case 1:
               	        message.what = 1;
               	        message.arg1 = mCurrentIndex;
               	        mHandler.sendMessage(message);
               	        break;
               	    default:
               	        break;
    	            }
    	        }  
    	   };
            /*  启动定时器   */
            updateTimer.schedule(lietask, 50, 500);
    		/*	创建同步数据的任务	*/
            new updateDataThread().start();
            // The dialog is shown before setProgress because the progress views exist only once
            // dialog 5 has been created. The handler belongs to the main thread, so its messages
            // are handled only after this method returns and also find the views in place.
            showDialog(5);
            mProgress = 0;
            progressHorizontal.setProgress(mProgress);//更新进度条

    	    
    	}
    }
    
    /**
     * Inserts one contact per second and publishes its index and the total before each insert.
     * With 6 values it inserts 3 contacts, at indexes 0, 1 and 2; an odd trailing value is dropped
     * by the integer division. Afterwards it stops the timer, resets the progress and closes the
     * dialog.
     */
    private class updateDataThread extends Thread{  
        @Override
        public void run(){
        	List<String> cValueList = new ArrayList<String>();
        	// The flat list is read in groups of vcfsDatas (2) values per contact, the name and
        	// the number.
        	for(int i=0;i<contactsValueList.size()/vcfsDatas;i++){
        		try {
					Thread.sleep(1000);//给时间显示
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        		setInfo(1, i, contactsValueList.size()/vcfsDatas);        		
        		// cValueList is reused: it is filled with one pair, handed to the insert, and
        		// cleared before the next pair.
        		cValueList.add(contactsValueList.get(i*vcfsDatas));
        		cValueList.add(contactsValueList.get(i*vcfsDatas + 1));
        		insertVCFContacts(cValueList);
        		cValueList.clear();
        	}
        	updateTimer.cancel();
        	// The type goes back to 0 so that the next import's timer shows no stale progress.
        	setInfo(0, 0, 0);
        	removeDialog(5);
        }
    }
    /**
     * Copies the three values written by setInfo into the m-prefixed fields and returns the type.
     * Both methods are static and synchronized, so a snapshot never mixes values from two
     * different setInfo calls.
     */
    public static synchronized int getInfo(){
    	mType = iType;
    	mTotalCount = iTotalCount;
        mCurrentIndex=iCurrentIndex;

        return mType;
    }
    
    /**
     * Called by the import thread to publish its progress; it always returns 1.
     */
    public static synchronized  int setInfo(int type,int currentIndex,int totalCount){             	
        iType = type;
        iCurrentIndex=currentIndex;
        iTotalCount = totalCount;

        return 1;
    }
	
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch(v.getId()){
		
		case R.id.contactslistview:
				// In mode 3 the list handles its own touches and no index bar is used.
				if(3 == mSelection){
		            return false;
		        }
				switch(event.getAction()){
		        case MotionEvent.ACTION_UP:
		            if (pw != null && pw.isShowing()){
		                pw.dismiss();
		            }
		            break;
		        default:
		            break;
		        }
		        // A touch to the right of mSeekBarLeft shows the bar and is handled as a touch on
		        // it, with the list's coordinates. Any other touch hides the bar and is passed on
		        // to the list.
		        if (x > mSeekBarLeft){
		        	seek_bar.setVisibility(View.VISIBLE);
		        	onTouch(seek_bar,event);
		        	return true;
		        }else {
		        	if (seek_bar.getVisibility() == View.VISIBLE){
			        	seek_bar.setVisibility(View.GONE);
			        }
		        }
		        return false;
		case R.id.seek_bar:
				switch(event.getAction()){
		        
		        // Lifting the finger hides the bar and the popup and scrolls to the first contact
		        // of the chosen letter.
		        case MotionEvent.ACTION_UP:
		            seek_bar.setVisibility(View.GONE);
		            if (pw != null && pw.isShowing()){
		                pw.dismiss();
		            }
		            listView.setSelection(getCursorIndexbyZimu(mCurrentZimu));
		            break;
		        case MotionEvent.ACTION_MOVE:
		            /*  获取当前的字母  */
		            char tempChar = getCurrentZimu(y);
		            if(mCurrentZimu == tempChar){
		                break;
		            }
		           if (tempChar == '\0'){
		                break;
		            }
		            mCurrentZimu = tempChar;
		            if (null == pw){
		                initialPopupWindows();
		            }
		            if(!pw.isShowing()){
		                pw.showAtLocation(listView,Gravity.CENTER,0,0);
		            }
		            if (mPopTextView != null){
		                mPopTextView.setText(String.valueOf(mCurrentZimu));
		            }
		            // Sets the popup's offsets and makes it 104 by 104 pixels.
		            pw.update(10,20,104,104);
		            break;
		        default:
		            break;
		        }
		        
		}
		// Returning true consumes the touch.
		return true;
	
	}
	/**
	 * Divides the bar's height into 26 bands, with A at the top. Example: height 520 and y 130
	 * give 3380 / 520 = 6, which is 'G'. A y at or beyond either edge, or a bar not yet measured
	 * (height 0), gives '\0'.
	 */
	private char getCurrentZimu(float inY){
        char iChar = '\0';
        int iHeight = seek_bar.getHeight();
        /* key detect */
        if ((0 != iHeight) && (inY < iHeight ) &&  (inY > 0)){
          iChar = (char)(('A') + (int)(26.0f * inY)/iHeight );
        }
        return iChar;
    }
	
	/**
	 * Creates the popup without a size; onTouch sets the size through update each time it shows a
	 * letter. It is called from onCreate, and again from onTouch if pw is null.
	 */
	private void initialPopupWindows(){
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.pop_letters, null);  
        pw = new PopupWindow(layout);
        mPopTextView = (TextView)layout.findViewById(R.id.pop_letters_textview);  
    }
	/**
	 * Turns the uppercase letter into lowercase, so 'G' becomes 'g', and counts the leading
	 * contacts whose first character is below it, stopping at the first that is not. Example:
	 * first characters a, b, b, g, h give 3, the list position passed to setSelection.
	 */
	private int getCursorIndexbyZimu(char inChar){
        int iCycle = 0;
        char temChar = (char)(inChar + 'a' - 'A');
        for (ContactInfo item : mCurrentContactList)
          {
            if(temChar > item.firstChar){
                iCycle = iCycle + 1;
            }else{
                break;
            }
        }
        
        return iCycle;
    }

}
