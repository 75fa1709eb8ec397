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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.adapter.NewFriendListAdapter;
import com.mirevik.chat.common.Constant;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.model.ContacterVerify;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.ServiceCall;

import java.util.ArrayList;
import java.util.List;

/**
 * 新的朋友：好友验证列表（收到的和发出的请求）。打开即把验证消息标记为已读，
 * 并通知联系人页隐藏红点；右上角“添加朋友”进入账号搜索。
 */
public class NewFriendListAct extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ImageView iv_back;
	private TextView tv_title;
	private RelativeLayout rl_right;
	private ListView listview;
	private TextView tv_empty;

	private NewFriendListAdapter adapter;
	private List<ContacterVerify> list = new ArrayList<ContacterVerify>();
	private InteractiveData iInteractiveData;
	private NewFriendReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_new_friend_list);
		MyApplication.getInstance().addActivity(this);
		iInteractiveData = ServiceCall.getInteractiveData();
		initView();

		adapter = new NewFriendListAdapter(this, list);
		listview.setAdapter(adapter);
		updateList();

		receiver = new NewFriendReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mirevik.im.ACTION_CONTACTER_VERIFY");
		filter.addAction("com.mirevik.im.ACTION_NEW_FRIENDLIST_BRO");
		filter.addAction("com.mirevik.im.ACTION_ADD_CONTACTER_OK");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, filter);
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		rl_right = (RelativeLayout) findViewById(R.id.rl_right);
		listview = (ListView) findViewById(R.id.listview_new_friend);
		tv_empty = (TextView) findViewById(R.id.tv_empty);

		tv_title.setText("新的朋友");
		listview.setEmptyView(tv_empty);
		iv_back.setOnClickListener(this);
		rl_right.setOnClickListener(this);
		listview.setOnItemClickListener(this);
	}

	/**
	 * Reloads the verification list, marks every entry read, hides the contacts-page red dot
	 * and clears the new-friend notification (id 201). A failed query keeps the shown list.
	 */
	private void updateList() {
		try {
			list = iInteractiveData.queryContacterVerifyList();
			if (list == null) {
				list = new ArrayList<ContacterVerify>();
			}
			adapter.update(list);
			iInteractiveData.markAllContacterVerifyReaded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		sendBroadcast(new Intent("com.mirevik.im.ACTION_INVISIBLE_FRIEND_RED"));
		cleanNotifaction(this, Constant.NOTI_NEW_FRIEND_ID);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.rl_right:
			toAct(SearchAccountAct.class, null);
			break;
		}
	}

	/**
	 * A pending request from another user opens the requester's details in SearchAccountResultAct
	 * in its "incoming request" mode (rid = requester, isAgree = true), where it can be accepted
	 * or the requester blacklisted. Other rows have no detail action.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < 0 || position >= list.size()) {
			return;
		}
		ContacterVerify verify = list.get(position);
		long myID = SessionConfig.getLastUserID(this);
		if (verify.getStatus() == Constant.VERIFY_UNTREATED && verify.getFromUserID() != myID) {
			Bundle bundle = new Bundle();
			bundle.putLong("user_id", verify.getFromUserID());
			bundle.putLong("rid", verify.getFromUserID());
			bundle.putBoolean("isAgree", true);
			toAct(SearchAccountResultAct.class, bundle);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	class NewFriendReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A new request, a sent request or an accepted one: reload from the local store.
			updateList();
		}
	}
}
