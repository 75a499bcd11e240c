/*
 * Shows a start-up screen that keeps the back key from doing anything while the contact data is
 * prepared. It stores the screen size on the shared application object and makes sure
 * InitialDataService is running. It then takes one of three paths based on status read from that
 * object. In the first, a horizontal progress dialog is driven by a Timer that polls once a
 * second. In the second, a spinner is polled every 500 ms until the index status turns positive.
 * In the third, DaltaDexMainUi opens at once. Timer threads only read status and post Messages,
 * and the Handlers run those messages on the UI thread, where the dialogs are updated.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Start-up screen. It starts InitialDataService, shows its progress while contacts are first
 * loaded or indexed, then opens DaltaDexMainUi.
 */
public class initialLocalDbActivity extends Activity{
	 private final String TAG = "initialLocalDbActivity";
     public static int mType = 0;

     public static int iType;
     public static int iCurrentIndex;
     public static int iTotalCount;
     TextView mTextView;
     
     private ProgressDialog mDialog;
     
     private int mProgress;
     private ProgressDialog mProgressDialog;
     public  static int mCurrentIndex = 0;
     /**
      * Static and set from the contact count at the first query below; it becomes the first
      * maximum of the progress bar before the service reports its own counts.
      */
     public  static int mTotalCount = 0;
     private ContactsApp mApp;
     
     Handler mHandler;
     
     private Timer timer; //首次导入时轮询导入进度
     private Timer loadingTimer; //加载联系人第一次，建立索引
     private TimerTask loadingTask;
     private Handler mHandlerLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.initiallocaldb);
                
        mTextView = (TextView)findViewById(R.id.initial_title);

        mApp = (ContactsApp)getApplicationContext();
        // Runs before the status branches below, which read everything through mApp's getters.
        mApp.readApplicationSaveFileData(this);
        
        DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
        mApp.screenWidth = dm.widthPixels;  
        mApp.screenHeight = dm.heightPixels; 

        // Started before branching, so the service is requested on every path, including the ones
        // that open the main screen right away.
        startInitialService();
        
        //首次使用先建立联系人数据库
        if( mApp.getmInitialDataStatus() == 0 )
        {
        	Cursor testcursor = null;
        	testcursor =  managedQuery(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        	// With zero contacts there is nothing to show progress for, so the else branch goes
        	// straight to the main screen.
        	int count = testcursor.getCount();
        	if(count > 0){
        		Cursor aCursor   = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,null,null,null,null);
        		mTotalCount = aCursor.getCount();				//获得联系人总数

        		mProgressDialog = new ProgressDialog(initialLocalDbActivity.this);
        		// Consuming KEYCODE_BACK stops the dialog from being dismissed while loading is
        		// still running.
        		mProgressDialog.setOnKeyListener (new DialogInterface.OnKeyListener() {
        			public boolean onKey(DialogInterface dialog, int keyCode,
        					KeyEvent event) {	
        				if(keyCode == KeyEvent.KEYCODE_BACK)					//如果为返回键
        					return true;
            				return false;
            			}
            		});
        		mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
        		mProgressDialog.setTitle("加载联系人数据,可能需要几分钟时间,请耐心等候 1/3");
        		
        		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
        		mProgressDialog.setProgress(0);
        		mProgressDialog.setMax(mTotalCount);

        		mProgressDialog.show(); 

        		timer = new Timer();
        		TimerTask task = new TimerTask(){
        			public void run() {
        				// Statuses 1 to 3 are passed through as message.what along with the
        				// service's index and count. For example, status 2 at index 30 of 120
        				// gives what=2, arg1=30, arg2=120. Any status above 3 becomes the 114
        				// finish message.
        				int iStatus  = mApp.getInitialDataProgressState();
        				Message message = new Message();
        				Log.v(TAG,String.valueOf(iStatus));
        				if( iStatus > 3 )
        				{
        					message.what = 114;
        					// Cancelling from inside the task stops future runs, while this run
        					// still sends its message. As a result, 114 is delivered only once.
        					timer.cancel();
        					Log.v(TAG,String.valueOf(message.what));
        					Log.v(TAG,"timer cancel");
        				}
        				else{
        					message.what = iStatus;
        					message.arg1 = mApp.getInitialDataProgressIndex();
        					message.arg2 = mApp.getInitialDataProgressCount();		
        					Log.v(TAG,String.valueOf(message.what));
        				}
        				// mHandler is assigned before timer.schedule runs, so it is already set
        				// when the first run happens 100 ms later.
        				mHandler.sendMessage(message);
        			}
        		};
        		mHandler = new Handler(){
        			@Override
        			public void handleMessage(Message msg){
        				// Case 1 moves only the bar and keeps mTotalCount as the maximum. Cases 2
        				// and 3 also replace the maximum with the service's count and change the
        				// stage shown in the title. Status 0 or a negative value falls to default,
        				// so the dialog stays as it is.
        				switch(msg.what) {
        				case 1:
        					mProgress = msg.arg1;
        					mProgressDialog.setProgress(mProgress);
        					Log.v(TAG,"Progress--"+String.valueOf(mProgress));
        					break;
        				case 2:
        					mProgress = msg.arg1;
        					mProgressDialog.setMax(msg.arg2);
        					mProgressDialog.setProgress(mProgress);
        					mProgressDialog.setTitle("加载联系人数据,可能需要几分钟时间,请耐心等候 2/3");
        					Log.v(TAG,"Progress--"+String.valueOf(mProgress));
        					break;
        				case 3:
        					mProgress = msg.arg1;
        					mProgressDialog.setMax(msg.arg2);
        					mProgressDialog.setProgress(mProgress);
        					mProgressDialog.setTitle("加载联系人数据,可能需要几分钟时间,请耐心等候 3/3");
        					Log.v(TAG,"Progress--"+String.valueOf(mProgress));
        					break;
        				case 114:
    			    		startMainUi();
    			    		finish();
    			    		break;
        				default:
        					super.handleMessage(msg);
        					break;
        				}
        				Log.v(TAG,"handleMessage"+String.valueOf(msg.what));
        			}
        		}; 


        		timer.schedule(task, 100, 1000);
        	}
        	else{
        		finish();
        		startMainUi();
        	}   
        }
        else if( mApp.getmInitialContactsIndexStatus() < 1 )
        {
		        // 全部变量,辅助线程handler
		        mHandlerLoading = new Handler(){
		            @Override
		            public void handleMessage(Message message){
		                switch(message.what) {
		                // Message 119 is posted at most once, by the polling task, once the index
		                // status turns positive.
		                case 119:
		                    mDialog.cancel();
		                    startMainUi();
		                    finish();  
		                    break;
		                default:
		                    super.handleMessage(message);
		                    break;
		                }
		            }
		        };

		        // 非阻塞查询联系人索引
		        loadingTimer = new Timer("loadingTimer");
		        loadingTask = new TimerTask(){
		            @Override
		            public void run(){
		                // A status of 0 or below does nothing, and the timer keeps polling every
		                // 500 ms.
		                int iStatus = mApp.getmInitialContactsIndexStatus();
		                if( iStatus > 0 )  
		                {	       
		                    Message message = new Message();
		                    message.what = 119;
		                    mHandlerLoading.sendMessage(message);

		                    loadingTimer.cancel();
		                }

		            }
		        };

		        // 显示填充界面
		        mDialog = new ProgressDialog(initialLocalDbActivity.this);
		        mDialog.setMessage("加载...");
		        // Without this, the back key could close the spinner while the index is still
		        // being built.
		        mDialog.setCancelable(false);
		        mDialog.show();

		        // 500毫秒检查一次初始化联系人索引线程,
		        loadingTimer.schedule(loadingTask,50,500);
        }
	    else{
	    	// Both initial data and the index are already in place, so no dialog is needed.
	    	startMainUi();
	    	finish();
	    }
	}
	
	/**
	 * These lifecycle callbacks only log; all loading work is started in onCreate and stopped in
	 * onDestroy.
	 */
	@Override
    protected void onStart(){
	    super.onStart();
	    
	    Log.v(TAG, "onStart");
	    
	}
	
	@Override
	 protected void onRestart(){
        super.onRestart();
        Log.v(TAG, "onRestart");
	}

	@Override
	 protected void onResume(){
        super.onResume();	    
	    Log.v(TAG, "onResume");
	}
	
	 @Override
	    protected void onPause(){
	        super.onPause();  
	        Log.v(TAG, "onPause");      
	    }
	    
	 @Override
	    protected void onStop(){
	        super.onStop();  
	        Log.v(TAG, "onStop");      
	    }
	    
	 @Override
	    protected void onDestroy(){
	        super.onDestroy();        
	        // A polling timer and its dialog end with their screen, so a recreated screen alone
	        // drives the loading.
	        if (timer != null) timer.cancel();
	        if (loadingTimer != null) loadingTimer.cancel();
	        if (mProgressDialog != null) mProgressDialog.dismiss();
	        if (mDialog != null) mDialog.dismiss();

	        Log.v(TAG, "onDestroy");      
	    }
	
	/**
	 * Only mProgressDialog is dismissed here, because the spinner path cancels mDialog itself
	 * before calling this. The finish keeps this screen out of the back stack behind
	 * DaltaDexMainUi.
	 */
	private void startMainUi()
	{	
	    if (mProgressDialog != null)
	    {
	        mProgressDialog.dismiss();
	    }
        Intent intent = new Intent();                
        intent.setClass(initialLocalDbActivity.this, DaltaDexMainUi.class );  
        startActivity(intent); 
        finish();               
	}
		
	public void displayUpdateView(int index, int iCount)
	{                                  
		// Formats progress as index over count, so index 5 with count 40 ends in "5/40".
		mTextView.setText("正在初始化 " + String.valueOf(index) + "/" + String.valueOf( iCount ));                                                                                              
		
    }
	public void displayUpdateViewExt(int index, int iCount)
	{                                  
		// Uses the same index/count format as above, with a different label for the index stage.
		mTextView.setText("正在创建百家姓索引 " + String.valueOf(index) + "/" + String.valueOf( iCount ));                                                                                              
		
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 拦截返回键，让他无任何操作
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key on the screen itself, matching how both dialogs
            // treat it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private void startInitialService() 
    {
        // Asks for at most 50 running services and compares each class name with
        // InitialDataService. If the service is found, the method returns without starting it.
        // Otherwise it calls startService; for a service that is already started, Android delivers
        // a new start request instead of creating a second instance.
        ActivityManager myManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningService = myManager
                .getRunningServices(50);

        int iCount = runningService.size();
        for (int i = 0; i < iCount; i++)
        {
            ActivityManager.RunningServiceInfo myRS = runningService.get(i);
            if (myRS.service.getClassName().equals("com.daltadex.contacts.ui.InitialDataService"))
            {
                Log.i("startInitialService", "process " + myRS.process + " id "+ myRS.pid +" serviceName "
                + myRS.service.getClassName());
                return;
            }
        }
        
        Intent intent = new Intent();
        intent.setClass(this, InitialDataService.class);
        startService(intent);
    }
}
