/*
 * Shows the recent chat sessions as targets for forwarding a message. The content and type arrive
 * as the "data" and "msgtype" intent extras. Tapping a session broadcasts ACTION_FORWARD_MESSAGE,
 * limited to this app's package, with the content, type, session ID and the chat target resolved
 * from the session type, and then closes the screen. The new-chat entry passes the same extras on
 * to Forward2NewChatAct. The static instance lets that next screen close this one after it
 * forwards.
 */
package com.mirevik.chat.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.adapter.Forward1LatelyAdapter;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.model.SessionStat;
import com.mirevik.im.remotecall.InteractiveData;

import java.util.ArrayList;
import java.util.List;

public class Forward1LatelyAct extends BaseActivity implements android.view.View.OnClickListener,
		android.widget.AdapterView.OnItemClickListener {

	/**
	 * Forward2NewChatAct reads this field to finish this screen after it sends a forward, so the
	 * user returns past both screens.
	 */
	public static Forward1LatelyAct instance;

	private ImageView iv_back;
	private TextView tv_right;
	private ListView listview;

	private TextView tv_new_chat;

	private InteractiveData iInteractiveData;
	private List<SessionStat> list = new ArrayList<SessionStat>();
	private Forward1LatelyAdapter adapter;

	private boolean isMultiselect = false;
	/**
	 * This is -1 when the starting intent carries no "msgtype" extra, and that value is forwarded
	 * unchanged.
	 */
	private int msgType;

	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_forward1_lately);
		MyApplication.getInstance().addActivity(this);
		// This holds the most recently created instance. It is cleared in onDestroy.
		instance=this;
		// The session data comes from the static InteractiveData.interactiveData field here, while
		// the contact screen gets its instance from ServiceCall.getInteractiveData().
		iInteractiveData = InteractiveData.interactiveData;
		content = getIntent().getStringExtra("data");
		msgType = getIntent().getIntExtra("msgtype", -1);
		initView();
		initData();
	}

	private void initData() {
		try {
			// If the query throws, list stays the empty ArrayList, no adapter is attached and the
			// list view shows nothing.
			list = iInteractiveData.getSessionStatusList();
			adapter = new Forward1LatelyAdapter(this, list);
			listview.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_right = (TextView) findViewById(R.id.tv_right);
		tv_new_chat = (TextView) findViewById(R.id.tv_new_chat);
		listview = (ListView) findViewById(R.id.listview);

		iv_back.setOnClickListener(this);
		tv_new_chat.setOnClickListener(this);
		listview.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Any exception in this block is caught and printed, and then the broadcast and finish()
		// are skipped, so the screen stays open.
		try {
			
			
			Intent intent = new Intent("com.mirevik.im.ACTION_FORWARD_MESSAGE");
			// Setting the package limits delivery to receivers inside this app.
			intent.setPackage(getPackageName());
			intent.putExtra("data", content);
			intent.putExtra("msgtype", msgType);
			intent.putExtra("sessionID", list.get(position).getSessionID());
			Contacter contacter = iInteractiveData.queryContacterWithSessionID(list.get(position).getSessionID());
			// For session type 1 (one-to-one), chat_id is the contact's friend ID looked up by
			// session ID. For type 2 (group), chat_id is the session ID itself. Any other type
			// still broadcasts, but without chat_id, tradeCode or is_group_chat.
			if (list.get(position).getSessionMessage().getStype() == 1) {
				intent.putExtra("chat_id", contacter.getFriendID() );
				intent.putExtra("tradeCode", MessageTradeCode.CONTACTERMESSAGEREQ);
				intent.putExtra("is_group_chat", false);
				
				
			} else if (list.get(position).getSessionMessage().getStype() == 2) {
				intent.putExtra("chat_id", list.get(position).getSessionID());
				intent.putExtra("tradeCode", MessageTradeCode.GROUPMESSAGEREQ);
				intent.putExtra("is_group_chat", true);
			}
			sendBroadcast(intent);
			
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_right:
			if (!isMultiselect) {
				isMultiselect = true;
				adapter.visibleCB(true);
				tv_right.setText("确定");
			}
			break;
		case R.id.tv_new_chat:
			// The same content and message type are passed on, so the next screen can build an
			// identical forward intent.
			Bundle bundle = new Bundle();
			bundle.putString("data", content);
			bundle.putInt("msgtype", msgType);
			toAct(Forward2NewChatAct.class, bundle);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Only this activity's own reference is cleared, so a newer instance created before this
		// one is destroyed keeps its entry.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

}
