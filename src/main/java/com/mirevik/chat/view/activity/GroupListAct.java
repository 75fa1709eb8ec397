package com.mirevik.chat.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.adapter.GroupListAdapter;
import com.mirevik.im.model.Group;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.ServiceCall;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the user's group chats and opens a group chat on tap. The list is loaded in onCreate and
 * reloaded whenever the ACTION_GROUPLIST_CHANGED broadcast arrives. The receiver is registered in
 * onCreate and unregistered in onDestroy, so reloads happen for the activity's whole life,
 * including while it is in the background. Tapping a row opens ChatActivity with the group ID as a
 * long "sessionID" and is_group_chat set to true.
 */
public class GroupListAct extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ImageView iv_back;
	private TextView tv_titile;
	private ListView listview;
	private InteractiveData iInteractiveData;
	private ChatReceiver receiver;
	private GroupListAdapter adapter;
	private List<Group> list = new ArrayList<Group>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.act_group_list);
		iInteractiveData = ServiceCall.getInteractiveData();
		receiver = new ChatReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.mirevik.im.ACTION_GROUPLIST_CHANGED");
		registerReceiver(receiver, intentFilter);
		initView();
		updatelist();
	}

	/**
	 * Each call builds a new adapter and rebinds the list view. If the query throws, the previous
	 * list is kept (empty on the first load) and is still rebound.
	 */
	private void updatelist() {
		try {
			list = iInteractiveData.queryGroupList();
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter = new GroupListAdapter(this, list);
		listview.setAdapter(adapter);
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_titile = (TextView) findViewById(R.id.tv_title);
		listview = (ListView) findViewById(R.id.listview_group);
		listview.setOnItemClickListener(this);
		tv_titile.setText("群聊列表");
		iv_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle bundle = new Bundle();
		// The group ID is passed under the "sessionID" key, so ChatActivity gets the same key for
		// group chats as it does for sessions.
		bundle.putLong("sessionID", list.get(position).getGroupID());
		bundle.putBoolean("is_group_chat", true);
		toAct(ChatActivity.class, bundle);
	}

	@Override
	protected void onDestroy() {
		// This pairs with the registerReceiver call in onCreate; the receiver stays registered
		// until the activity is destroyed.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * As an inner class, the receiver can call updatelist directly. It is registered without a
	 * handler, so onReceive runs on the main thread, where touching the list view is allowed.
	 */
	class ChatReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.mirevik.im.ACTION_GROUPLIST_CHANGED")) {
				updatelist();
			}
		}
	}

}
