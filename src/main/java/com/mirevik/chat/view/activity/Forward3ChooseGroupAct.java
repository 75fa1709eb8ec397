/*
 * Lists the groups from InteractiveData. When one is tapped, it broadcasts the pending forward as
 * a group message to receivers in this app, then closes the chain of forward pickers. The
 * forwarded content and its type arrive as the data and msgtype extras and are passed on
 * unchanged. The screen itself only sends the broadcast.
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
import com.mirevik.chat.adapter.Forward3ChooseGroupAdapter;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.model.Group;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.ServiceCall;

import java.util.ArrayList;
import java.util.List;

/**
 * Group picker for forwarding a message, opened from Forward2NewChatAct. It sends the same
 * broadcast as Forward1LatelyAct does for a group session: the group ID is both sessionID and
 * chat_id, tradeCode 51.
 */
public class Forward3ChooseGroupAct extends BaseActivity implements android.view.View.OnClickListener,
		android.widget.AdapterView.OnItemClickListener {

	private ImageView iv_back;
	private TextView tv_title;
	private ListView listview;
	private TextView tv_empty;

	private Forward3ChooseGroupAdapter adapter;
	private List<Group> list = new ArrayList<Group>();
	private InteractiveData iInteractiveData;

	/**
	 * Holds -1 when the launching Intent has no msgtype extra.
	 */
	private int msgType;

	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_forward3_choose_group);
		MyApplication.getInstance().addActivity(this);
		iInteractiveData = ServiceCall.getInteractiveData();
		content = getIntent().getStringExtra("data");
		msgType = getIntent().getIntExtra("msgtype", -1);
		initView();
		initData();
	}

	private void initData() {
		try {
			// If the query throws, the initial empty ArrayList stays; if it returns null, a new
			// one replaces it, so the screen shows the empty view either way.
			list = iInteractiveData.queryGroupList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (list == null) {
			list = new ArrayList<Group>();
		}
		// The adapter and onItemClick share this list object, so a tapped row's position indexes
		// the same Group.
		adapter = new Forward3ChooseGroupAdapter(this, list);
		listview.setAdapter(adapter);
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		listview = (ListView) findViewById(R.id.listview);
		tv_empty = (TextView) findViewById(R.id.tv_empty);

		tv_title.setText("选择群聊");
		// tv_empty is shown whenever the adapter has no rows.
		listview.setEmptyView(tv_empty);
		iv_back.setOnClickListener(this);
		listview.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			Group group = list.get(position);
			Intent intent = new Intent("com.mirevik.im.ACTION_FORWARD_MESSAGE");
			// setPackage limits delivery to receivers inside this app.
			intent.setPackage(getPackageName());
			intent.putExtra("data", content);
			intent.putExtra("msgtype", msgType);
			// For a group the session ID is the group ID.
			intent.putExtra("sessionID", group.getGroupID());
			intent.putExtra("chat_id", group.getGroupID());
			intent.putExtra("tradeCode", MessageTradeCode.GROUPMESSAGEREQ);
			intent.putExtra("is_group_chat", true);
			sendBroadcast(intent);

			// Closes the two pickers this screen came from, then itself.
			if (Forward1LatelyAct.instance != null) {
				Forward1LatelyAct.instance.finish();
			}
			if (Forward2NewChatAct.instance != null) {
				Forward2NewChatAct.instance.finish();
			}
			finish();
		} catch (Exception e) {
			// A failure before finish is only logged, so the pickers stay open.
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}

}
