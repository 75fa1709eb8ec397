/*
 * Lists every contact as a one-to-one target for forwarding a message. It receives the same "data"
 * and "msgtype" extras as the recent-sessions screen. Tapping a contact broadcasts
 * ACTION_FORWARD_MESSAGE to this app's package with the contact's friend ID as chat_id, then
 * closes both this screen and Forward1LatelyAct through its static instance. The group entry hands
 * the extras on to Forward3ChooseGroupAct.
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
import com.mirevik.chat.adapter.Forward2NewChatAdapter;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.ServiceCall;

import java.util.ArrayList;
import java.util.List;

public class Forward2NewChatAct extends BaseActivity implements android.view.View.OnClickListener,
		android.widget.AdapterView.OnItemClickListener {

	public static Forward2NewChatAct instance;

	private ImageView iv_back;
	private ListView listview;

	private TextView tv_choose_group;

	private Forward2NewChatAdapter adapter;
	private List<Contacter> list = new ArrayList<Contacter>();
	private InteractiveData iInteractiveData;

	private int msgType;

	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_forward_new_chat);
		MyApplication.getInstance().addActivity(this);
		// Like the recent-sessions screen, this records the newest instance, and onDestroy clears
		// it only while it still points here.
		instance=this;
		iInteractiveData = ServiceCall.getInteractiveData();
		content = getIntent().getStringExtra("data");
		// This is -1 when the "msgtype" extra is absent, and it is passed through unchanged.
		msgType = getIntent().getIntExtra("msgtype", -1);
		initView();
		initData();
	}

	private void initData() {
		try {
			// A failed query leaves list as the empty ArrayList with no adapter attached, so no
			// contacts appear.
			list = iInteractiveData.queryContacterList();
			adapter = new Forward2NewChatAdapter(this, list);
			listview.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_choose_group = (TextView) findViewById(R.id.tv_choose_group);
		listview = (ListView) findViewById(R.id.listview);

		iv_back.setOnClickListener(this);
		tv_choose_group.setOnClickListener(this);
		listview.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			Intent intent = new Intent("com.mirevik.im.ACTION_FORWARD_MESSAGE");
			intent.setPackage(getPackageName());
			intent.putExtra("data", content);
			intent.putExtra("msgtype", msgType);
			// Every target on this screen is sent as a one-to-one message: the chat_id is the
			// friend ID, the trade code is the contact-message code and is_group_chat is false.
			intent.putExtra("sessionID", list.get(position).getSessionID());
			intent.putExtra("chat_id", list.get(position).getFriendID());
			intent.putExtra("tradeCode", MessageTradeCode.CONTACTERMESSAGEREQ);
			intent.putExtra("is_group_chat", false);
			sendBroadcast(intent);
			
			
			
			// Closing the recent-sessions screen as well returns the user straight to where the
			// forward started. The null check covers the case where that screen was already
			// destroyed or never opened.
			if (Forward1LatelyAct.instance != null) {
				Forward1LatelyAct.instance.finish();
			}
			finish();
		} catch (Exception e) {
			// An exception here skips the broadcast and both finish calls, so the user stays on
			// this screen.
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_choose_group:
			Bundle bundle = new Bundle();
			bundle.putString("data", content);
			bundle.putInt("msgtype", msgType);
			toAct(Forward3ChooseGroupAct.class, bundle);
			break;

		}
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

}
