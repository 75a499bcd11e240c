/*
 * A service menu screen: a six-entry list opens contact import and export, backup, auto-reply, a
 * private space, the blacklist or password settings, and the back key reports the user offline on
 * a worker thread. Importing goes from the list to dialog 1, then dialog 4, a picker of .vcf files
 * at the top of external storage. The chosen file is parsed into name/number pairs in
 * contactsValueList. updateDataThread then inserts one pair per second while a Timer polls shared
 * static counters through getInfo/setInfo and a main-thread Handler moves the progress bar in
 * dialog 5.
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
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.LayoutInflater.Factory;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltadex.contacts.infoHolder.ContactsGroupInfoHolder.ContactsGroupColumns;
import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.infoHolder.ContactsToGroupInfoHolder;
import com.daltadex.contacts.server.ContactsServer;
import com.daltadex.contacts.util.ContactInfo;
import com.daltadex.contacts.util.ISToPinYin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DaltaDexServiceActivity extends Activity implements OnItemClickListener{

	private ListView serviceList;
	private ContactsServiceListAdapter serviceListAdapter;
	private List<String> contactsServiceListDatas;
	/**
	 * Flat list of alternating name and number strings filled by importVCFFile; updateDataThread
	 * reads it by pair index, so its size is always even.
	 */
	private List<String> contactsValueList;
	private Handler mHandler;
	/**
	 * Polls import progress on its own thread; updateDataThread cancels it once every pair is
	 * inserted.
	 */
	private Timer updateTimer;
	private ContactsApp mApp;
    private int mProgress;
    private ProgressBar progressHorizontal;
    private TextView importContactsInfoPro;
	private TextView importContactsInfoNum;
    /**
     * Content URI of contacts group 3, given to the blacklist and private-group screens as intent
     * data.
     */
    Uri mUri;
    /**
     * The last clicked row, kept so its highlight can be reset when another row is clicked.
     */
    private View preClickItem = null;
    
	/**
	 * The list labels must exist before initializeLayout attaches the adapter, because getCount
	 * reads contactsServiceListDatas.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daltadex_service);
		contactsServiceListDatas = getContactsServiceListDatas();
		initializeLayout();
		mApp = (ContactsApp)getApplicationContext();
	}
	
	private void initializeLayout(){
		mUri = ContentUris.withAppendedId(ContactsGroupColumns.CONTENT_URI, 3);
		serviceList = (ListView)findViewById(R.id.contacts_service_list);
		serviceListAdapter = new ContactsServiceListAdapter();
		serviceList.setAdapter(serviceListAdapter);
		serviceList.setOnItemClickListener(this);
		serviceList.setDividerHeight(0);
	}
	
	/**
	 * The order of these labels fixes the positions that onItemClick switches on, so reordering
	 * them changes which action each row runs.
	 */
	private List<String> getContactsServiceListDatas(){
		List<String> serviceListDates = new ArrayList<String>();
		serviceListDates.add("导入/导出联系人");
		serviceListDates.add("备份/恢复通讯录");
		serviceListDates.add("自动回复短信");
		serviceListDates.add("私密空间");
		serviceListDates.add("黑名单");
		serviceListDates.add("密码服务");
		return serviceListDates;
	}

	/**
	 * Moves the highlight from the previously clicked row to this one, then runs the action for
	 * the row position; positions follow the label order in getContactsServiceListDatas.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (preClickItem != null) {
			preClickItem.setBackgroundResource(R.drawable.bg_list);
		}
		
		preClickItem = view;
		view.setBackgroundResource(R.drawable.jiaodian_list_green);
		if(position == 0){
			// Opens the import/export chooser built in onCreateDialog case 1.
			showDialog(1);
		}else if(position == 1){
			Intent intent = new Intent();
			intent.setClass(DaltaDexServiceActivity.this, SyncContactsActivity.class);
			startActivity(intent);
		}else if(position == 2){
			Intent intent = new Intent();
			intent.setClass(DaltaDexServiceActivity.this, MessageAutoReplayActivity.class);
			startActivity(intent);
		}else if(position == 3){
			// Opens the private-space password dialog, case 6, which either sets a first password
			// or asks for the stored one.
			showDialog(6);
		}else if(position == 4){
			Intent blackIntent = new Intent(this, BlacklistActivity.class);	
			blackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			blackIntent.setData(mUri);
			Bundle bundle = new Bundle();
			bundle.putString("contactsGroupName", "私密组");
			blackIntent.putExtras(bundle);
			startActivity(blackIntent);
		}else if(position == 5){
			Intent intent = new Intent(DaltaDexServiceActivity.this,SettingSafetyActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Adapter for the service rows; it inflates a new item layout on every getView call and sets
	 * the title by matching the label text, so any label outside the six keeps the layout's
	 * default title.
	 */
	private class ContactsServiceListAdapter extends BaseAdapter{
		
		private View contactsServiceListItemLayout;
		private TextView contactsServiceListItemTitle;
		
		@Override
		public int getCount() {
			return contactsServiceListDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
		    LayoutInflater layoutInflater = (LayoutInflater)getSystemService(inflater);
		    contactsServiceListItemLayout = layoutInflater.inflate(R.layout.daltadex_service_item, null);
		    contactsServiceListItemTitle = (TextView) contactsServiceListItemLayout.findViewById(R.id.title);
		    if("导入/导出联系人".equals(contactsServiceListDatas.get(position))){
		    	contactsServiceListItemTitle.setText("导入/导出联系人");
		    }else if("备份/恢复通讯录".equals(contactsServiceListDatas.get(position))){
		    	contactsServiceListItemTitle.setText("备份/恢复通讯录");
		    }else if("自动回复短信".equals(contactsServiceListDatas.get(position))){
		    	contactsServiceListItemTitle.setText("自动回复短信");
		    }else if("私密空间".equals(contactsServiceListDatas.get(position))){
		    	contactsServiceListItemTitle.setText("私密空间");
		    }else if("黑名单".equals(contactsServiceListDatas.get(position))){
		    	contactsServiceListItemTitle.setText("黑名单");
		    }else if("密码服务".equals(contactsServiceListDatas.get(position))){
		    	contactsServiceListItemTitle.setText("密码服务");
		    }
		    return contactsServiceListItemLayout;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.contacts_service_option, menu);
		return true;
	}

	/**
	 * Installs an inflater factory that only intercepts icon menu item views; the background is
	 * set in a posted Runnable so it applies after the inflater has finished with the view, and
	 * returning null lets every other tag inflate normally.
	 */
	protected void setMenuBackground(){
		
		getLayoutInflater().setFactory( new Factory() {				
			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				if ( name.equalsIgnoreCase( "com.android.internal.view.menu.IconMenuItemView" ) ) {
					try {				 
						final View view = getLayoutInflater().createView( name, null, attrs );
						new Handler().post( new Runnable() {
							public void run () {
								view.setBackgroundResource(R.drawable.menu_background);
							}
						});
						return view;
					} catch ( InflateException e ) {
						
					} catch ( ClassNotFoundException e ) {
						
					}
				}
				return null;
			}
		});
	}	
	

	/**
	 * Option menu handling is delegated to a static helper on DaltaDexMainUi with this activity as
	 * context.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return DaltaDexMainUi.OptionsItemSelected(DaltaDexServiceActivity.this, item);
	}
	
	
	/**
	 * On the back key the offline notice runs on a new thread so the network call does not block
	 * the UI, and the key is still passed to the superclass so the activity closes as usual.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
		
		
		Thread t = new Thread(new Runnable(){
		
		@Override
		public void run() {
		
		ContactsApp mApp=((ContactsApp) (DaltaDexServiceActivity.this).getApplicationContext());
		
		ContactsApp imApplication = (ContactsApp)(DaltaDexServiceActivity.this).getApplicationContext();
		
		// Marks the app as no longer connected before the server request is sent.
		imApplication.setConnect(false);
		
		String sendMSGNumber=mApp.mPhoneNumer;
		
		String sendMSGUrl = "http://server.example:8089/cts/chat.action?jsessionid="+((ContactsApp)DaltaDexServiceActivity.this.getApplicationContext()).getjSessionId()+"&type=2" +
		
		        "&sendNumber="+sendMSGNumber;
		
		
		try {
		// Sends a type=2 request carrying the session id and the app's phone number; a socket
		// timeout is only printed, and the status reset below still runs.
		ContactsServer.sendAndReceive(sendMSGUrl,new JSONObject(),"result",DaltaDexServiceActivity.this);
		
		} catch (SocketTimeoutException ste) {
		
		ste.printStackTrace();
		
		}
		
		// Runs whether or not the request succeeded, resetting the current status to 0 and
		// clearing the stored online status.
		mApp.mCurrentStatus=0;
		
		ContactInfo.clearOnlineStatus(mApp);
		}
		});
		t.start();
		
		return super.onKeyDown(keyCode, event);
		}
		
		return super.onKeyDown(keyCode, event);
		}
		
	/**
	 * Builds the dialogs by id: 1 is the import/export chooser, 4 the .vcf file picker, 5 the
	 * import progress, 6 the private-space password; each removes itself with removeDialog so the
	 * next showDialog rebuilds it with fresh state.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
    	AlertDialog.Builder builder;
    	AlertDialog dlg;
    	MyListAdapter mlAdapter; 
	    String inflater = Context.LAYOUT_INFLATER_SERVICE;
	    LayoutInflater layoutInflater = (LayoutInflater)getSystemService(inflater);
	    // Inflated for every id; cases 1 and 4 fill its list, case 5 swaps in its own layout, and
	    // case 6 inflates a separate one.
	    RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.contacts_add_pic, null);
	    ListView contactsAddPicList = (ListView) layout.findViewById(R.id.contacts_add_pic_list);
	    RelativeLayout layoutPW = null;
		switch (id) {
		case 1:
    		mlAdapter = new MyListAdapter();
    		mlAdapter.setGroups(new String[] {"从存储卡导入", "导出到存储卡", "从SIM卡导入"});
    		contactsAddPicList.setAdapter(mlAdapter);
    		contactsAddPicList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if(position == 0){
				        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				        	// The storage is scanned here so an empty result shows a toast instead
				        	// of opening dialog 4, which would otherwise return no dialog.
				        	String[] fileNames = searchVCFFile();
						    if( fileNames.length == 0){
						    	Toast.makeText(DaltaDexServiceActivity.this, "没有要导入类型的文件！", Toast.LENGTH_SHORT).show();
						    }else{
						    	showDialog(4);
						    }
			        	} else {
			        		Toast.makeText(DaltaDexServiceActivity.this, "没有存储卡！", Toast.LENGTH_SHORT).show();
			        	}
					}else if(position == 1){
						System.out.println("-------------------------- "+Environment.getExternalStorageState());
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							Intent intent = new Intent();
							intent.putExtra("is_export_to_sim", false);
							intent.setClass(DaltaDexServiceActivity.this, ExportContactsActivity.class);
							startActivity(intent);
						} else {
			        		Toast.makeText(getApplicationContext(), "请插入存储卡", Toast.LENGTH_SHORT).show();
			        	}
					}else if(position == 2){
						TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						System.out.println("  SSSSSSSSSSSSSIIIIIIIMMMMM === "+tm);
						if (tm != null) {
							// SIM import opens only once the app reports status 1; any other value
							// shows a toast and returns before removeDialog(1), so the chooser
							// stays open for another try.
							if(mApp.getmInitialSimDataStatus()==1){
								Intent intent = new Intent();
								intent.setClass(DaltaDexServiceActivity.this, ExportContactsFromSimActivity.class);
								startActivity(intent);		
							}else{
								Toast.makeText(getApplicationContext(), "正在读取手机卡联系人,请稍候再试", Toast.LENGTH_SHORT).show();
								return;
							}						
						}else{
							Toast.makeText(getApplicationContext(), "请插入手机卡", Toast.LENGTH_SHORT).show();
						}
						
					}else if(position == 3){
						Intent intent = new Intent();
						intent.putExtra("is_export_to_sim", true);
						intent.setClass(DaltaDexServiceActivity.this, ExportContactsActivity.class);
						startActivity(intent);		
					}
				
					// Every handled choice removes the chooser so it is rebuilt the next time.
					removeDialog(1);
				}
			});
			builder = new AlertDialog.Builder(this).setTitle("导入/导出联系人")
					. setOnCancelListener(new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(3);
						}
					});
			dlg = builder.create();
			dlg.setView(layout, 0, 0, 0, 0);
			return dlg;
		case 4:
			mlAdapter = new MyListAdapter();
		    // Scanned again because the file list can change between the chooser and this dialog.
		    String[] fileNames = searchVCFFile();
		    if( fileNames.length == 0){
		    	Log.v("searchVCFFile", "no files");
		    	Toast.makeText(DaltaDexServiceActivity.this, "没有要导入类型的文件！", Toast.LENGTH_SHORT).show();
		    	// With no files the switch breaks and the method returns null, so no dialog is
		    	// shown.
		    	break;
		    }else{
		    	Log.v("searchVCFFile", "has files");
		    }
			
			mlAdapter.setGroups(fileNames);
    		contactsAddPicList.setAdapter(mlAdapter);
    		contactsAddPicList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String fileName = ((TextView)view).getText().toString();
					try{
						// The tapped row is the TextView that MyListAdapter.getView returns, so
						// its text is the bare file name; if parsing throws, the import is skipped
						// and the picker still closes.
						contactsValueList = importVCFFile(fileName);
						actionToNextActivity("contacts_group_add");
					}catch(Exception e){
						
					}
					removeDialog(4);
				}
			});
			builder = new AlertDialog.Builder(this).setTitle("导入联系人")
					. setOnCancelListener(new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(4);
						}
					});
			dlg = builder.create();
			dlg.setView(layout, 0, 0, 0, 0);
			return dlg;
		case 5:
			// The views kept in fields here are the ones the progress Handler writes to, so this
			// case must run before any progress message is handled.
			layout = (RelativeLayout) layoutInflater.inflate(R.layout.contacts_import, null);
			progressHorizontal = (ProgressBar) layout
	    			.findViewById(R.id.progress_horizontal);
	    	importContactsInfoNum = (TextView)layout.findViewById(R.id.import_contacts_info_num);
	    	importContactsInfoPro = (TextView)layout.findViewById(R.id.import_contacts_info_pro);
			builder = new AlertDialog.Builder(this).setTitle("正在导入")
			.setOnCancelListener(new OnCancelListener(){
				public void onCancel(DialogInterface dialog){
					removeDialog(5);
				}
			});
				dlg = builder.create();
				dlg.setView(layout, 0, 0, 0, 0);
				return dlg;
		case 6:
			// The title text starts hidden and is shown only when no password is stored yet.
			layoutPW = (RelativeLayout) layoutInflater.inflate(R.layout.set_pass_dialog, null);
			layoutPW.findViewById(R.id.set_pass_dialog_title_text).setVisibility(View.GONE);
			RelativeLayout setPersonalGroupPasswordDialogLayout = layoutPW;
		    final TextView confirmPassDialogText = (TextView)setPersonalGroupPasswordDialogLayout.findViewById(R.id.confirm_pass_dialog_text);
		    final EditText confirmPassDialogEdit = (EditText)setPersonalGroupPasswordDialogLayout.findViewById(R.id.confirm_pass_dialog_edit);
			String personalGroupPasswordTitle = "";
			// An empty stored password means first use, which shows the confirm field and the
			// warning text and sets the dialog title for setting a password.
			if("".equals(this.getSharedPreferences("private_password", MODE_PRIVATE).getString("password", ""))){
				setPersonalGroupPasswordDialogLayout.findViewById(R.id.set_pass_dialog_title_text).setVisibility(View.VISIBLE);
				((TextView)setPersonalGroupPasswordDialogLayout.findViewById(R.id.set_pass_dialog_title_text)).setText("请牢记私密密码，一旦忘记，将不可恢复。");
				confirmPassDialogText.setVisibility(View.VISIBLE);
				confirmPassDialogEdit.setVisibility(View.VISIBLE);
				personalGroupPasswordTitle = "设置密码";
			}else{
				confirmPassDialogText.setVisibility(View.GONE);
				confirmPassDialogEdit.setVisibility(View.GONE);
				personalGroupPasswordTitle = "输入密码";
			}
		    final EditText setPassDialogEdit = (EditText)setPersonalGroupPasswordDialogLayout.findViewById(R.id.set_pass_dialog_edit);
		    AlertDialog setPersonalPasswordDialog = null;
		    setPersonalPasswordDialog = new AlertDialog.Builder(this).
			setTitle(personalGroupPasswordTitle).
			setPositiveButton("确定", new OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// The stored state is read again at click time, not taken from when the dialog
					// was built.
					if("".equals(DaltaDexServiceActivity.this.getSharedPreferences("private_password", MODE_PRIVATE).getString("password", ""))){
						if("".equals(setPassDialogEdit.getText().toString()) || "".equals(confirmPassDialogEdit.getText().toString())){
							Toast.makeText(DaltaDexServiceActivity.this, "密码不能为空！",Toast.LENGTH_SHORT).show();
						}else{
							if(!setPassDialogEdit.getText().toString().equals(confirmPassDialogEdit.getText().toString())){
								Toast.makeText(DaltaDexServiceActivity.this, "密码确认不一致！",Toast.LENGTH_SHORT).show();
							}else{
								// On first setup, both keys get the same entered value before the
								// private group screen opens with group URI mUri.
								DaltaDexServiceActivity.this.getSharedPreferences("private_password", MODE_PRIVATE).edit().putString("password", setPassDialogEdit.getText().toString()).commit();
								DaltaDexServiceActivity.this.getSharedPreferences("private_password", MODE_PRIVATE).edit().putString("wrongPassword", setPassDialogEdit.getText().toString()).commit();
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
							    intent.setData(mUri);//往后面传递 group的id值
							    bundle.putString("activitySel", "contact_private_contacts");
							    bundle.putString("contactsGroupName", "私密组");
							    intent.putExtras(bundle);
								intent.setClass(DaltaDexServiceActivity.this, ContactsPrivateGroupActivity.class);
								startActivity(intent);
							}
						}
					}else{
						// When a password is stored, both branches write the entered text under
						// wrongPassword and start the same private group activity with the same
						// extras; only whether that value equals the stored password differs.
						if(DaltaDexServiceActivity.this.getSharedPreferences("private_password", MODE_PRIVATE).getString("password", "").equals(setPassDialogEdit.getText().toString())){
							DaltaDexServiceActivity.this.getSharedPreferences("private_password", MODE_PRIVATE).edit().putString("wrongPassword", setPassDialogEdit.getText().toString()).commit();
							
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
						    intent.setData(mUri);//往后面传递 group的id值
						    bundle.putString("activitySel", "contact_private_contacts");
						    bundle.putString("contactsGroupName", "私密组");
						    intent.putExtras(bundle);
							intent.setClass(DaltaDexServiceActivity.this, ContactsPrivateGroupActivity.class);
							startActivity(intent);
						}else{
							DaltaDexServiceActivity.this.getSharedPreferences("private_password", MODE_PRIVATE).edit().putString("wrongPassword", setPassDialogEdit.getText().toString()).commit();
							
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
						    intent.setData(mUri);//往后面传递 group的id值
						    bundle.putString("activitySel", "contact_private_contacts");
						    bundle.putString("contactsGroupName", "私密组");
						    intent.putExtras(bundle);
							intent.setClass(DaltaDexServiceActivity.this, ContactsPrivateGroupActivity.class);
							startActivity(intent);
						}
					}
					
					// Removing the dialog makes the next showDialog(6) rebuild it against the
					// current stored password.
					removeDialog(6);
				}
			}).setNegativeButton("取消",  new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	                /* User clicked Cancel */
	            	removeDialog(6);
	            }
	        }).setOnCancelListener(new OnCancelListener(){
				public void onCancel(DialogInterface dialog){
					removeDialog(6);
				}
			}).create(); 
		    setPersonalPasswordDialog.setView(layoutPW, 0, 0, 0, 0);
		    return setPersonalPasswordDialog;
			
		}
		return null;
	}
	
	/**
	 * Plain string list adapter for the chooser and the file picker; setGroups must be called
	 * before the adapter is attached, since getCount reads the array length.
	 */
	public class MyListAdapter extends BaseAdapter {

	    private String[] groups;

	    public void setGroups(String[] groups) {
	        this.groups = groups;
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
	     * Builds a fresh row each time: black text, 64 pixels tall, 21 text size, 36 pixels of
	     * left padding.
	     */
	    public TextView getGenericView() {
	        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
	                ViewGroup.LayoutParams.MATCH_PARENT, 64);

	        TextView textView = new TextView(DaltaDexServiceActivity.this);
	        textView.setTextColor(Color.parseColor("#000000"));
	        textView.setLayoutParams(lp);
	        // Center the text vertically
	        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	        textView.setTextSize(21);
	        textView.setPadding(36, 0, 0, 0);
	        return textView;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	          TextView textView = getGenericView();
	          textView.setText(getItem(position).toString());
	          return textView;
	    }

	}

	/**
	 * Lists only the top level of external storage, without subfolders, and keeps names ending in
	 * ".vcf" exactly as cased; an unreadable folder makes listFiles return null, which gives an
	 * empty array.
	 */
	private String[] searchVCFFile(){
		File f = new File(Environment.getExternalStorageDirectory()+"/");
        File[] files = f.listFiles();
        List<String> filesList = new ArrayList<String>();
        String[] fileArray = new String[]{};
        Log.v("searchVCFFile", "start");
        for(int i=0;files != null && i<files.length;i++){
        	File file = files[i];
        	if(file.getName().endsWith(".vcf"))
        		filesList.add(file.getName());
        }
        Log.v("searchVCFFile", "end");
		return filesList.toArray(fileArray);
	}
	
	/**
	 * Reads the whole file as UTF-8, parses every card, and returns a name and a number for each
	 * card. For cards Ann (TEL 123 and 456) and Bo (no TEL) the result is ["Ann", "123", "Bo",
	 * ""].
	 */
	public List<String> importVCFFile(String fileName) throws Exception{
		List<String> contactsValueList = new ArrayList<String>();
		VCardParser parser = new VCardParser();
		VDataBuilder builder = new VDataBuilder();
		String file = Environment.getExternalStorageDirectory() + "/"
				+ fileName;
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		String vcardString = "";
		String line;
        int flag = 0;
		// Line endings are rebuilt as "\n" while the text is collected into one string for the
		// parser.
		while( (line = reader.readLine()) != null){
            vcardString+=line+"\n";
         }
        reader.close();
        // A parse failure throws, so the caller gets no partial list.
        if (!parser.parse(vcardString, "UTF-8", builder)) {
            throw new VCardException(
                    "Could not parse vCard file: " + file);
        }
        List<VNode> pimContacts = builder.vNodeList;
        // flag is reset for each card so that each card contributes exactly one number slot.
        for( VNode contact : pimContacts){
        	ArrayList<PropertyNode> props = contact.propList;
        	flag = 0;
        	// Each card gives a name and a number, "" for one it lacks, so the pairs stay in step.
        	int nameAt = contactsValueList.size();
        	contactsValueList.add("");
        	for(PropertyNode prop:props){
        		// A later non-empty FN replaces an earlier one in the card's name slot.
        		if("FN".equals(prop.propName) && !"".equals(prop.propValue)){
        			contactsValueList.set(nameAt, prop.propValue);
        		}
        		// Only the first non-empty TEL of a card is kept; the flag blocks any later ones.
        		if("TEL".equals(prop.propName) && !"".equals(prop.propValue) && flag == 0){
        			flag = 1;
        			contactsValueList.add(prop.propValue);
        		}
        	}
        	if(flag == 0){
        		contactsValueList.add("");
        	}
        }
        
		return contactsValueList;
	}

	/**
	 * Only "contacts_group_add" starts an import. The Handler is made here, on the main thread,
	 * before the timer and worker start, so the timer task never sees a null mHandler.
	 */
	private void actionToNextActivity(String to) {
		if ("contacts_group_add".equals(to)) {
			// Copies the polled index and total into the progress views; for index 3 of 10 it
			// shows 30%.
			mHandler = new Handler(){
				public void handleMessage(Message msg){
					switch(msg.what){
						case 1:
						    mProgress = msg.arg1;
						    progressHorizontal.setProgress(mProgress);
						    progressHorizontal.setMax(mTotalCount);
				     	    // Messages of type 1 come only from setInfo calls made inside the
				     	    // import loop, where the total is at least 1, so this division has a
				     	    // non-zero divisor.
				     	    importContactsInfoPro.setText(mProgress*100/mTotalCount+"%");
						    importContactsInfoNum.setText("第 "+mProgress+"个联系人（共"+mTotalCount+"个）");
						    break;
						default:
					        super.handleMessage(msg);
						    break;
					}
				}
			};
			// Starts after 50 ms and then polls every 500 ms, about twice for each one-second
			// insert step.
			updateTimer = new Timer("startUpdateTimer");  
            TimerTask lietask = new TimerTask() {

                @Override
                public void run() {
                	Message message = new Message();
                    // getInfo copies the worker's values into the m* fields, so mCurrentIndex read
                    // just below matches this poll.
                    int type = getInfo();
					switch(type){
						case 1:
						    message.what = 1;
						    message.arg1 = mCurrentIndex;
						    mHandler.sendMessage(message);
						    break;
					}
                }
                	
            };
			updateTimer.schedule(lietask, 50, 500); 		
 			new updateDataThread().start();

			// Messages from the timer are handled on the main thread only after this method
			// returns, by which time showDialog(5) has assigned the progress views used here and
			// in the Handler.
			showDialog(5);
	        mProgress = 0;
			progressHorizontal.setProgress(mProgress);
						
		}
		
	}
	
	/**
	 * The i* fields are written by the import thread through setInfo and the m* fields are copies
	 * taken by getInfo; both methods lock the class, so a poll sees one consistent type, index and
	 * total.
	 */
	public static int mTotalCount = 0;
	
	public static int iTotalCount = 0;
	
	public static int mCurrentIndex = 0;
	
	public static int iCurrentIndex = 0;
	
	public static int mType = 0;
	
	public static int iType = 0;

	/**
	 * Inserts the parsed pairs one by one, with a one-second pause before each, then stops the
	 * timer, resets the shared counters and closes the progress dialog.
	 */
	private class updateDataThread extends Thread{
		
		public void run(){
		
		List<String> cValueList = new ArrayList<String>();
		
		// The index counts pairs, so element i*2 is the name and element i*2+1 is the number.
		for(int i=0; i<contactsValueList.size()/2;i++){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Publishes the zero-based index before the insert, so the bar shows how many pairs
			// are already done.
			setInfo(1, i, contactsValueList.size()/2);
			cValueList.add(contactsValueList.get(i*2));
			cValueList.add(contactsValueList.get(i*2+1));
			insertVCFContacts(cValueList, mApp);
			cValueList.clear();
		}
		
		// The timer is cancelled before the counters are zeroed, and setInfo(0, 0, 0) leaves type
		// 0, which the timer task never forwards.
		updateTimer.cancel();
		setInfo(0, 0, 0);
		DaltaDexServiceActivity.this.removeDialog(5);
		}
	}
	
	/**
	 * Takes a two-element list, a name and then a number, and adds it as a contact unless a row
	 * with the same name and number and a flag other than '2' already exists.
	 */
	static void insertVCFContacts(List<String> contactsValueList, ContactsApp mApp){
		ContactInfo temInfo = new ContactInfo();
		ContentValues values = new ContentValues();
	    temInfo.contactName = contactsValueList.get(0);
		temInfo.mobileNum = contactsValueList.get(1);
		// Single quotes are doubled so the values stay inside their SQL literals
		Cursor cursor = mApp.getContentResolver().query(ContactsInfoHolder.ContactsColumns.CONTENT_URI, 
				ContactsInfoHolder.PROJECTION, "name = '"+String.valueOf(temInfo.contactName).replace("'", "''")+"' AND mobileNumber = '"+String.valueOf(temInfo.mobileNum).replace("'", "''")+"' AND flag <> '2'", null, null);
		// A match means the pair is a duplicate, so only the cursor is closed and nothing is
		// written.
		if(cursor.getCount() > 0){
			cursor.close();
		}else{
		cursor.close();
		values.clear();
		values.put("name", temInfo.contactName); // 姓名
		// The pinyin spelling is stored for the name and also gives firstChar below.
		temInfo.pinyinName = ISToPinYin.getFullSpell(temInfo.contactName);  // 姓名拼音
    	values.put("namepy", temInfo.pinyinName); // 姓名拼音
		temInfo.numType = ContactInfo.judgeNumberType(temInfo.mobileNum);  //所保存若是手机号码，判断其号码类型
		values.put("mobileNumber", temInfo.mobileNum);  // 手机号码
		values.put("isPersonalCard", "0");
		values.put("flag", "1");
        Uri cUri =  mApp.getContentResolver().insert(ContactsInfoHolder.ContactsColumns.CONTENT_URI, values);
		// The new contact id is parsed from the URI the insert returns, and the group link below
		// uses it.
		temInfo.contactId = (int)ContentUris.parseId(cUri);
		// firstChar is set only when the pinyin is non-empty, so an empty name leaves it at its
		// default.
		if(temInfo.pinyinName != null && !"".equals(temInfo.pinyinName)){
			temInfo.firstChar = temInfo.pinyinName.charAt(0);
		}
		ContactInfo.addNewContacts(temInfo, mApp);
		values.clear();
	    // Every imported contact is linked to group 1, with -1 as both its blacklist and hidden
	    // type.
	    values.put("group_id", "1");
	    values.put("contact_id", temInfo.contactId+"");
	    values.put("blacklist_type", "-1");
	    values.put("hidden_type", "-1");
	    values.put("flag", "1");
		mApp.getContentResolver().insert(ContactsToGroupInfoHolder.ContactsToGroupColumns.CONTENT_URI, values);
		}
	}

	/**
	 * Called by the timer thread; returns the type so the caller can tell whether an import is
	 * running (1) or idle (0).
	 */
	public static synchronized int getInfo(){

	mType = iType;

	mTotalCount = iTotalCount;

	mCurrentIndex = iCurrentIndex;

	return mType;

	}

	/**
	 * Called by the import thread; always returns 1, and the three values are replaced together
	 * under the class lock.
	 */
	public static synchronized int setInfo(int type, int currentIndex, int totalCount){

	iType = type;

	iCurrentIndex = currentIndex;

	iTotalCount = totalCount;

	return 1;

	}
}
