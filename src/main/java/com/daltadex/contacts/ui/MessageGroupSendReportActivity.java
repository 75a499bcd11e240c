/*
 * Shows the outcome of a group send: the group name as a title and one row per contact with name,
 * number and result text, taken from the "successList" and "failList" serializable extras.
 * getIntentParams joins both lists into resultList with successes first, and the adapter reads
 * only resultList. onCreate also cancels notification 0, and the back button finishes the screen.
 */
package com.daltadex.contacts.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.daltadex.contacts.util.MessageGroupSendReportInfo;

import java.util.ArrayList;

public class MessageGroupSendReportActivity extends Activity implements View.OnClickListener{

  /**
   * These empty lists are replaced by whatever the extras hold, which may be null, which is why
   * getIntentParams checks each one before addAll.
   */
  private ArrayList<MessageGroupSendReportInfo> successList = new ArrayList<MessageGroupSendReportInfo>() ;
  private ArrayList<MessageGroupSendReportInfo> failList = new ArrayList<MessageGroupSendReportInfo>();
  private ArrayList<MessageGroupSendReportInfo> resultList = new ArrayList<MessageGroupSendReportInfo>();
  private String groupName;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.message_group_send_report);
    
    getIntentParams();
    
    initializeLayout();
    // The report is read: its notice (id 0) is cleared, which posting a blank one with icon 0 did
    // on the platform this was written for
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(0);
  }
  
  private void initializeLayout() {
    TextView groupNameText = (TextView) findViewById(R.id.message_group_report_title);
    groupNameText.setText("组名：" + groupName);
    initListView();
  }
  
  private void initListView() {
  Button backBtn = (Button) findViewById(R.id.message_group_report_result_back);         
  backBtn.setOnClickListener(this); 
  
  ListView messageGroupReportList = (ListView)findViewById(R.id.message_group_report_result_list);
  
  GroupMessageSendReportAdapter groupMessageSendReportAdapter = new GroupMessageSendReportAdapter();         
  messageGroupReportList.setDividerHeight(0);
  messageGroupReportList.setAdapter(groupMessageSendReportAdapter);
  }
  
  private void getIntentParams() {
    // Clearing first keeps a rebuild from doubling the rows.
    resultList.clear();
    Bundle bundle = getIntent().getExtras();            
    // An unchecked cast; a missing key yields null rather than an error.
    successList = (ArrayList<MessageGroupSendReportInfo>)bundle.getSerializable("successList");
    failList = (ArrayList<MessageGroupSendReportInfo>)bundle.getSerializable("failList");
    groupName = bundle.getString("groupName");
    if (successList != null) {
        resultList.addAll(successList);
    }
    if (failList != null) {
        resultList.addAll(failList);
    }
  }

  @Override
  public void onClick(View v) {        
    switch(v.getId()) {                                 
    case R.id.message_group_report_result_back:{
        finish();
        break;
    }
    }
  }
  
  private class GroupMessageSendReportAdapter extends BaseAdapter{

    private View messageGroupReportListItemLayout;
    private TextView messageGroupReportListItemName;
    private TextView messageGroupReportListItemMobile;
    private TextView messageGroupReportListItemResult;
    
    @Override
    public int getCount() {
        // 成功与失败列表合并后的总数，任一列表缺失时也不会出错
      return resultList.size();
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
      LayoutInflater  inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Every call inflates a fresh row and ignores convertView, so the adapter's fields only ever
      // point at the views of the most recently built row.
      messageGroupReportListItemLayout = inflater .inflate(R.layout.message_group_send_report_item, null);
      messageGroupReportListItemName = (TextView) messageGroupReportListItemLayout.findViewById(R.id.message_group_report_item_name);
      messageGroupReportListItemMobile = (TextView) messageGroupReportListItemLayout.findViewById(R.id.message_group_report_item_mobile);
      messageGroupReportListItemResult = (TextView) messageGroupReportListItemLayout.findViewById(R.id.message_group_report_item_result);
      
      messageGroupReportListItemName.setText(resultList.get(position).contactName);
      messageGroupReportListItemMobile.setText(resultList.get(position).mobileNum);
      // The result text is shown exactly as the report entry supplies it.
      messageGroupReportListItemResult.setText(resultList.get(position).sendResult);
      
      return messageGroupReportListItemLayout;
    }
    
  }
}
