/*
 * Lets the user tick contacts in a searchable list and export them either to the SIM card or to a
 * new numbered .vcf file in the external storage root. The list data is a flat list of id, name
 * and mobile triples, and ticked ids collect in a set that survives re-filtering. Confirming
 * starts a worker thread that handles each ticked contact and publishes its index through the
 * static synchronized setInfo. A Timer polls getInfo every 500 ms and posts messages to a Handler
 * on the UI thread, which updates the progress dialog and closes the screen after the last index.
 * SIM export saves a name and first number per contact, while file export gathers six strings per
 * contact and writes them all as vCards once the loop ends.
 */
package com.daltadex.contacts.ui;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.vcard.ContactStruct;
import a_vcard.android.syncml.pim.vcard.VCardComposer;
import a_vcard.android.syncml.pim.vcard.VCardException;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltadex.contacts.infoHolder.ContactsInfoHolder;
import com.daltadex.contacts.util.ContactInfo;
import com.daltadex.contacts.util.ISSim;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ExportContactsActivity extends Activity implements View.OnClickListener{
	/**
	 * Decides whether the next tap on the select-all box adds every listed id or clears the set; a
	 * new search text resets it to false.
	 */
	private boolean                 isCheckAll               = false;
    private TextView                importContactsInfoNum;
    private TextView                importContactsInfoPro;
    private ProgressBar             progressHorizontal;
    /**
     * Holds contact ids as strings, read back from each row checkbox's text; being a set, repeated
     * select-all taps add no duplicates.
     */
    private HashSet<String>         currentCheckedSet        = new HashSet<String>();
    /**
     * Flat list in groups of three: id, name, mobile, where mobile may be null; the adapter and
     * select-all both step through it by threes.
     */
    private List<String>            contactsGroupLinkmanListDatas;
    /**
     * Index of the contact last shown in the dialog; the Handler compares it with the total to
     * decide when to finish.
     */
    private int                     mProgress;
    private ContactsGroupLinkmanListAdapter       contactsGroupLinkmanListAdapter;
    private ContactsApp             mApp;
    private Handler 		        mHandler;
    private Timer                   updateTimer;
    /**
     * UI-side copies of the progress values, filled only by getInfo from the i-fields that the
     * worker thread writes through setInfo.
     */
    public static int 		        mCurrentIndex            = 0;
    public static int 		        mTotalCount              = 0;
    public static int				mType					 = 0;				/* mType = 1: export in progress */
    public static int               iCurrentIndex;
    public static int               iTotalCount;
    public static int               iType;
    /**
     * Number of strings stored per contact in the export list, matching cursor columns 1 to 6 read
     * by the worker.
     */
    private static final int vcfsDatas = 6;
    /**
     * Read from the intent extra, defaulting to false, which selects file export instead of SIM
     * export.
     */
    private boolean	mBExportToSimCard;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contacts_group_linkman_list);
        // Loaded before initializeLayout, which checks its size to decide whether to wire the
        // buttons.
        contactsGroupLinkmanListDatas = getContactsGroupLinkmanListDatas(null);
        mBExportToSimCard = this.getIntent().getBooleanExtra("is_export_to_sim", false);
        mApp = (ContactsApp)getApplicationContext();
        initializeLayout();
    }
    
    private void initializeLayout() {
        CheckBox allSelected = (CheckBox)findViewById(R.id.contacts_group_linkman_all_select);
        allSelected.setOnClickListener(this);
        TextView contactsGroupLinkmanTitleText = (TextView)findViewById(R.id.contacts_group_linkman_title_text);
        if (mBExportToSimCard){
        	contactsGroupLinkmanTitleText.setText("选择要导出手机卡的联系人");
        }else{
        	contactsGroupLinkmanTitleText.setText("选择要导出到存储卡的联系人");
        }
        EditText contactsGroupLinkmanSearch = (EditText)findViewById(R.id.contacts_group_linkman_search);
        contactsGroupLinkmanSearch.addTextChangedListener(new TextWatcher(){

            @Override
            public void afterTextChanged(Editable s) {
                // After the list is filtered, the next select-all tap adds the newly listed ids
                // instead of clearing the set.
                isCheckAll = false;
                String filterStr = s.toString();
                contactsGroupLinkmanListDatas = getContactsGroupLinkmanListDatas(filterStr);
                // The adapter reads the field directly, so replacing the list and notifying is all
                // a redraw needs.
                contactsGroupLinkmanListAdapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
                
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                
            }});
        ListView contactsLinkmamList = (ListView)findViewById(R.id.contacts_group_linkman_list);
        contactsGroupLinkmanListAdapter = new ContactsGroupLinkmanListAdapter();
        contactsLinkmamList.setAdapter(contactsGroupLinkmanListAdapter);
        
        // The confirm and cancel buttons are wired only if the list had rows when the screen was
        // created; later filtering does not change this.
        if (contactsGroupLinkmanListDatas.size() > 0){
            findViewById(R.id.batch_button_area).setVisibility(View.VISIBLE);
            Button batchOk = (Button)findViewById(R.id.batch_ok_button);
            batchOk.setOnClickListener(this);
            Button batchCancel = (Button)findViewById(R.id.batch_cancel_button);
            batchCancel.setOnClickListener(this);
        }
    }
    
    private class ContactsGroupLinkmanListAdapter extends BaseAdapter{

        private View contactsGroupLinkmanListItemLayout;
        private TextView contactsGroupLinkmanListItemId;
        private TextView contactsGroupLinkmanListItemName;
        private TextView contactsGroupLinkmanListItemMobile;
        
        public void notifyData(){
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            // One row per triple, so a list of 9 strings gives 3 rows.
            return contactsGroupLinkmanListDatas.size() / 3;
        }

        @Override
        public Object getItem(int position) {
            // Rows are drawn straight from the flat list by position times three, so no item
            // object is needed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {

            // A new row view is inflated on every call and convertView is ignored, so these fields
            // only ever hold the row drawn last.
            contactsGroupLinkmanListItemLayout = 
                ((LayoutInflater)getSystemService("layout_inflater")).
                                    inflate(R.layout.contacts_group_linkman_list_item, null);
            contactsGroupLinkmanListItemId = 
                (TextView) contactsGroupLinkmanListItemLayout.findViewById(R.id.contacts_group_linkman_id);
            contactsGroupLinkmanListItemName = 
                (TextView) contactsGroupLinkmanListItemLayout.findViewById(R.id.contacts_group_linkman_name);
            contactsGroupLinkmanListItemMobile = 
                (TextView) contactsGroupLinkmanListItemLayout.findViewById(R.id.contacts_group_linkman_mobile);
            contactsGroupLinkmanListItemId.setText(contactsGroupLinkmanListDatas.get(position * 3));
            contactsGroupLinkmanListItemName.setText(contactsGroupLinkmanListDatas.get(position * 3 + 1));
            // A contact with no mobile number shows a placeholder text instead.
            if(contactsGroupLinkmanListDatas.get(position * 3 + 2) == null)
                contactsGroupLinkmanListItemMobile.setText("暂无");
            else
            contactsGroupLinkmanListItemMobile.setText(contactsGroupLinkmanListDatas.get(position * 3 + 2) + "");
            
            CheckBox contactGroupLinkmanItemSelect = (CheckBox) contactsGroupLinkmanListItemLayout.findViewById(R.id.contacts_group_linkman_item_select);
            // The id is stored as the checkbox text so the listener can tell which contact the box
            // belongs to.
            contactGroupLinkmanItemSelect.setText(contactsGroupLinkmanListItemId.getText().toString());
            // Select-all has already put every listed id into the set, so a row unticked since
            // then stays unticked when it is drawn again.
            contactGroupLinkmanItemSelect.setChecked(currentCheckedSet.contains(contactsGroupLinkmanListItemId.getText().toString()));
            // Attached after setChecked, so restoring a row's state does not fire the listener and
            // touch the set.
            contactGroupLinkmanItemSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    if (isChecked) {
                        currentCheckedSet.add(buttonView.getText().toString());
                    } else {
                        currentCheckedSet.remove(buttonView.getText().toString());
                    }
                    
                }});
            return contactsGroupLinkmanListItemLayout;
        }
        
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.contacts_group_linkman_all_select:
            // The first tap adds the id of every row matching the current search; the next tap
            // clears the whole set, including ids hidden by the search.
            if (!isCheckAll) {
                isCheckAll = true;
                if(contactsGroupLinkmanListDatas != null){
                    for(int i=0; i<contactsGroupLinkmanListDatas.size(); i+=3){
                        currentCheckedSet.add(contactsGroupLinkmanListDatas.get(i));
                    }
                }
            } else {
                isCheckAll = false;
                currentCheckedSet.clear();
                }
            // Redraws the rows so each checkbox is set again from the set.
            contactsGroupLinkmanListAdapter.notifyData();
            break;
        case R.id.batch_ok_button:
            // Confirming with no contact ticked does nothing.
            if(currentCheckedSet.size() > 0){
                actionToNextActivity("contacts_group_add");
            }
            break;
        case R.id.batch_cancel_button:
            finish();
            break;
            default:
             break;
        }
    }

    
    @Override
    protected Dialog onCreateDialog(int id) {
        View view = ((LayoutInflater)getSystemService("layout_inflater")).
                                             inflate(R.layout.contacts_import, null);
        progressHorizontal = (ProgressBar)view.findViewById(R.id.progress_horizontal);
        importContactsInfoNum = (TextView)view.findViewById(R.id.import_contacts_info_num);
        importContactsInfoPro = (TextView)view.findViewById(R.id.import_contacts_info_pro);
        TextView importContactsInfoTilte = (TextView)view.findViewById(R.id.import_contacts_info_tilte); 
        if (mBExportToSimCard){
        	importContactsInfoTilte.setText("正在导出到手机卡");
        }
        Dialog dialog = null;
        switch(id){
        case 1:
        dialog = new AlertDialog.Builder(this)
                             .setTitle("正在导出")
                             .setOnCancelListener(new DialogInterface.OnCancelListener(){

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    removeDialog(1);
                                }})
                             .create();
            ((AlertDialog)dialog).setView(view, 0, 0, 0, 0);
            break;
            default:
             break;
        }
        return dialog;
    }
    
    
    private void actionToNextActivity(String to) {
        if("contacts_group_add".equals(to)){
            // Created inside onClick on the UI thread, so handleMessage also runs there and may
            // update the dialog's views.
            mHandler = new Handler()   
            {   
                @Override  
                public void handleMessage(Message msg) 
                {   
                    switch(msg.what)
                    {
                        case 1:   
                        {
                        	// The finish check runs before the update, so it fires on the message
                        	// after the last contact was shown. With 3 contacts, index 2 shows "3
                        	// of 3" and 100%, then the next message sees mProgress 2 equal to 3
                        	// minus 1 and closes. With 1 contact, the first message already
                        	// matches and closes.
                        	if(mProgress == (mTotalCount - 1)){
        						updateTimer.cancel();
        						removeDialog(1);
        						finish();
        						return;
        					}
        					
        					mProgress = msg.arg1;
                            // The percentage uses integer division, for example index 1 of 4 gives
                            // (2 * 100) / 4 = 50%.
                            progressHorizontal.setMax(mTotalCount);
                            progressHorizontal.setProgress(mProgress + 1); 
                            importContactsInfoPro.setText((((mProgress + 1) * 100/ mTotalCount)) + "%");
                            importContactsInfoNum.setText("第 " + (mProgress + 1 )  + "个联系人（共" + mTotalCount +"个）");
                            break;
                        }
                        
                        default:   
                            super.handleMessage(msg);
                            break;
                    }
                } 
            };  
            updateTimer = new Timer("startUpdateTimer");
            // Runs on the timer thread; it copies the worker's values and posts only when the type
            // is 1, which holds once the worker has called setInfo.
            TimerTask lietask = new TimerTask(){
                    @Override
                    public void run() 
                    {
                        Message message = new Message();
                        getInfo();
                        switch(mType){
                            case 1:
                            {
                            message.what = 1;
                            message.arg1 = mCurrentIndex;
                            mHandler.sendMessage(message);
                            break;
                            }
                            default:
                                break;
                            
                        }
                    }
                };
            // The worker is started before the dialog, and showDialog must come before the
            // progress bar is touched, because onCreateDialog is what assigns progressHorizontal.
            new updateDataThread().start();
            // First poll after 50 ms, then every 500 ms until the Handler cancels the timer.
            updateTimer.schedule(lietask,50, 500);
            showDialog(1);
            mProgress = 0;
            this.progressHorizontal.setProgress(mProgress);
        }
    }
    
    /**
     * Both methods lock the class, so the three values are copied as one consistent set while the
     * worker may be writing them.
     */
    public static synchronized int getInfo()
    {
    	mType = iType;
    	mTotalCount = iTotalCount;
    	mCurrentIndex = iCurrentIndex;
    	
    	return mType;
    }

    public static synchronized int setInfo(int type, int currentIndex, int totalCount)
    {
    	iType = type;
    	iCurrentIndex = currentIndex;
    	iTotalCount = totalCount;
    	
    	return 1;
    }
    
    private class updateDataThread extends Thread
{
    @Override
    public void run()
    {
            
    		// Gathers six strings per exported contact, in the order the cursor columns are read
    		// below.
    		List<String> contactsList = new ArrayList<String>();
    		int i = 0;
   		// i counts contacts in the set's iteration order; setInfo runs before each contact is
   		// handled, so index i means contact i is in progress.
   		for(String s : currentCheckedSet){
                    setInfo(1, i, currentCheckedSet.size());
                    // The selection is built by appending the id text, which comes from the
                    // numeric contactId in the list data.
                    Cursor cursor = getContentResolver().query(ContactsInfoHolder.ContactsColumns.CONTENT_URI, ContactsInfoHolder.PROJECTION_FULL, "_id = " + s, null, "");	
                    
                    if (mBExportToSimCard){
            	        if(cursor.getCount() > 0){
            	            cursor.moveToFirst();
            	            
	                        // Column 1 is used as the name; the helper picks the first number from
	                        // the same cursor row.
	                        String conName = cursor.getString(1);
	                        String firstNum = ContactsInfoHolder.getFistNumOfContacts(cursor,null);
	                        ISSim.contactItemSaveToSim(conName, firstNum, ExportContactsActivity.this);
	                    	
                        }
	                    cursor.close();          
            
                    }else{
            	
    	                	// A contact whose query returns no row adds nothing, so the list keeps
    	                	// whole groups of six.
    	                	if(cursor.getCount() > 0){
    	                		cursor.moveToFirst();
    	                		contactsList.add(cursor.getString(1));
    	                		contactsList.add(cursor.getString(2));
    	                		contactsList.add(cursor.getString(3));
    	                		contactsList.add(cursor.getString(4));
    	                		contactsList.add(cursor.getString(5));
    	                		contactsList.add(cursor.getString(6));
    	                	}
    	                	cursor.close();
                    }
                        
                    i++;
        } 
        // SIM export never adds to this list, so a file is written only for storage export with at
        // least one contact found.
        if(contactsList.size() > 0){
            ExportVCFFile(contactsList);
        }
    	contactsList.clear();
    }
}

    /**
     * Contacts whose bCard is 1 are left out; a null filter, as used at startup, is passed on
     * unchanged.
     */
    private List<String> getContactsGroupLinkmanListDatas(String filterStr) {
    	ArrayList<ContactInfo> mCurrentContactList = ContactInfo.getContactDisplayList(filterStr, false, (ContactsApp)getApplicationContext());
        List<String> groupLinkmanListDatas = new ArrayList<String>();
        Iterator i=mCurrentContactList.iterator();
        while(i.hasNext()){
        	ContactInfo info=(ContactInfo)i.next();
   		    if(info.bCard!=1)
		    {
		    	// Concatenating with an empty string turns the numeric id into the text used as
		    	// the set key and selection value.
		    	groupLinkmanListDatas.add(""+info.contactId);
                groupLinkmanListDatas.add(info.contactName);
                groupLinkmanListDatas.add(info.mobileNum);
		    }
        }
        return groupLinkmanListDatas;
    }
    /**
     * Lists names in the storage root that contain "vcf" anywhere; if listFiles returns null or
     * nothing matches, the single default name is returned.
     */
    private String[] searchVCFFile(){
    	
    	File root = new File(Environment.getExternalStorageDirectory() + "/");
    	File[] files = root.listFiles();
    	List<String> filesList = new ArrayList<String>();
    	String[] fileArray = new String[0];
    	for(int i = 0 ; files != null && i < files.length; i++){
    		File file = files[i];
    		if(file.getName().contains("vcf")){
    			filesList.add(file.getName());
    		}
    	}
    	// toArray with a zero-length array allocates a new array of the right size, so this length
    	// is the match count.
    	if(filesList.toArray(fileArray).length == 0){
    		return new String[] {"00000.vcf"};
    	}
    	return filesList.toArray(fileArray);
    }
   
    private void ExportVCFFile(List<String> contactsList) {
        OutputStreamWriter writer = null;
        String lastFileName = null;
        try {
            // The next file name is built from the highest numbered .vcf name: its part before the
            // first dot, plus one. For example, "00007.vcf" gives "00008.vcf".
            lastFileName = "00000";
            for (String name : searchVCFFile()) {
                String number = name.split("\\.")[0];
                // Names whose part before the first dot is not all digits, such as "backup.vcf",
                // are skipped.
                if (number.matches("\\d+") && Integer.parseInt(number) > Integer.parseInt(lastFileName)) {
                    lastFileName = number;
                }
            }
			lastFileName = stringImplicate(lastFileName);
            // If opening fails, writer stays null and the loop below still composes cards but
            // writes none.
            writer = new OutputStreamWriter(new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + lastFileName + ".vcf"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        VCardComposer composer = new VCardComposer();
        String vcardString = null;
        // Each group of six is read as name, mobile, email, namepy, num_home and num_work; for
        // example, group 2 starts at index 12.
        for(int i = 0; i < contactsList.size() / vcfsDatas; i++){
            
            ContactStruct contact = new ContactStruct();
            contact.name = contactsList.get(i * vcfsDatas);
            String mobile = contactsList.get(i * vcfsDatas + 1);
            if(mobile == null){
                mobile = "";
            }
            // A null mobile becomes an empty string so the phone entry is still added.
            contact.addPhone(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, mobile, null, true);
            
            
            PropertyNode emailNode = new PropertyNode();
            emailNode.propName = "email";
            if(contactsList.get(i * vcfsDatas + 2) == null)
                emailNode.propValue = "";
            else
                emailNode.propValue = contactsList.get(i * vcfsDatas + 2);
            contact.addExtension(emailNode);
            
            PropertyNode namePyNode = new PropertyNode();
            namePyNode.propName = "namepy";
            if(contactsList.get(i * vcfsDatas + 3) == null)
                namePyNode.propValue = "";
            else
            	namePyNode.propValue = contactsList.get(i * vcfsDatas + 3);
            contact.addExtension(namePyNode);

            PropertyNode homeNumNode = new PropertyNode();
            homeNumNode.propName = "num_home";
            if(contactsList.get(i * vcfsDatas + 4) == null)
            	homeNumNode.propValue = "";
            else
            	homeNumNode.propValue = contactsList.get(i * vcfsDatas + 4);
            contact.addExtension(homeNumNode);
            
            PropertyNode workNumNode = new PropertyNode();
            workNumNode.propName = "num_work";
            if(contactsList.get(i * vcfsDatas + 5) == null)
            	workNumNode.propValue = "";
            else
            	workNumNode.propValue = contactsList.get(i * vcfsDatas + 5);
            contact.addExtension(workNumNode);
            
            try {
                // If composing fails, vcardString is set to null and this contact is skipped in
                // the file.
                vcardString = composer.createVCard(contact, 2);
            } catch (VCardException e) {
              vcardString = null;
              e.printStackTrace();
            }
          if (vcardString != null && writer != null) {
            try {
                writer.write(vcardString);
                // A newline separates each written card from the next.
                writer.write("\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        }
        // Closing flushes the buffered text to the file.
        if (writer != null) {
        try{
            writer.close();
        }catch(IOException e){
            e.printStackTrace();
        }
        }
    }
    
	/**
	 * Adds one and left-pads to five digits: "00007" becomes 8, then "00008". Results with five or
	 * more digits are not padded, so "99999" gives "100000".
	 */
	private String stringImplicate(String s){
		String result = Integer.toString(Integer.parseInt(s) + 1);
		int pad = 5 - result.length();
		for(int i = pad; i > 0; i--){
			result = "0" + result;
		}
		return result;
	}
}
