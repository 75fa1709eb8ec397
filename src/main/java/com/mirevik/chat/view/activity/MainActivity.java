/*
 * Hosts the four main tabs and keeps their badges current. All four fragments share one container
 * and are shown or hidden rather than replaced. The selected index is kept across re-creation in
 * the saved state. Each resume refreshes the unread count and, unless a check already succeeded
 * today, broadcasts the update-check request. A receiver registered from onCreate to onDestroy
 * toggles the new-version dot and refreshes the count on message broadcasts.
 */
package com.mirevik.chat.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.view.fragment.ContactsFragment;
import com.mirevik.chat.view.fragment.DiscoverFragment;
import com.mirevik.chat.view.fragment.MessageFragment;
import com.mirevik.chat.view.fragment.ProfileFragmet;
import com.mirevik.im.receiver.ActionMessage;
import com.mirevik.im.remotecall.ServiceCall;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 主界面：消息、联系人、发现、我 四个标签页。四个 Fragment 一次全部加入，切换标签只做 show/hide，
 * 各页面保留自己的视图与广播接收。
 * 进入主界面时（每天最多一次）发送 ACTION_CHECKFRORUPDATES，由 ProfileFragmet 做静默版本检查，
 * 它用 setUpdateCheckSucceeded/setdatatime 回报检查结果，用 ACTION_INVISIBLE_FRIEND_MI(_FINISH) 显示/隐藏“我”上的新版本红点。
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Index i in TAGS, fragments, tabs and newFragment's switch refers to the same tab, in the
	 * order message, contacts, discover, profile.
	 */
	private static final String[] TAGS = { "tab_message", "tab_contacts", "tab_discover", "tab_profile" };
	private static final String KEY_INDEX = "current_index";

	private final Fragment[] fragments = new Fragment[4];
	private final TextView[] tabs = new TextView[4];
	private int currentIndex = 0;

	private TextView tv_msg_unread;// 消息未读数
	private TextView tv_me_red;// 新版本红点

	/** 最近一次版本检查是否成功 */
	private boolean updateCheckSucceeded = false;
	/** 最近一次成功检查版本的时间 */
	private Date datatime;

	private MainReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);
		MyApplication.getInstance().addActivity(this);
		initView();
		if (savedInstanceState != null) {
			// Read before initFragments so that the restored tab is the one shown.
			currentIndex = savedInstanceState.getInt(KEY_INDEX, 0);
		}
		initFragments();

		receiver = new MainReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ActionMessage.ACTION_INVISIBLE_FRIEND_MI);
		filter.addAction(ActionMessage.ACTION_INVISIBLE_FRIEND_MI_FINISH);
		filter.addAction(ActionMessage.ACTION_NOTI_NEW_CHAT_MSG);
		filter.addAction(ActionMessage.ACTION_CHAT_NEWMESSAGE);
		registerReceiver(receiver, filter);
	}

	private void initView() {
		tabs[0] = (TextView) findViewById(R.id.tv_tab_msg);
		tabs[1] = (TextView) findViewById(R.id.tv_tab_contacts);
		tabs[2] = (TextView) findViewById(R.id.tv_tab_discover);
		tabs[3] = (TextView) findViewById(R.id.tv_tab_me);
		tv_msg_unread = (TextView) findViewById(R.id.tv_msg_unread);
		tv_me_red = (TextView) findViewById(R.id.tv_me_red);

		findViewById(R.id.rl_tab_msg).setOnClickListener(this);
		findViewById(R.id.rl_tab_contacts).setOnClickListener(this);
		findViewById(R.id.rl_tab_discover).setOnClickListener(this);
		findViewById(R.id.rl_tab_me).setOnClickListener(this);
	}

	/**
	 * Adds the four fragments once. After a re-creation the FragmentManager has restored them, so
	 * they are looked up by tag instead of being added twice.
	 */
	private void initFragments() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			fragments[i] = fm.findFragmentByTag(TAGS[i]);
			if (fragments[i] == null) {
				fragments[i] = newFragment(i);
				ft.add(R.id.fl_main_content, fragments[i], TAGS[i]);
			}
			// Every fragment, restored or new, gets an explicit show or hide that matches
			// currentIndex.
			if (i == currentIndex) {
				ft.show(fragments[i]);
			} else {
				ft.hide(fragments[i]);
			}
		}
		ft.commit();
		updateTabs();
	}

	private Fragment newFragment(int index) {
		switch (index) {
		case 1:
			return new ContactsFragment();
		case 2:
			return new DiscoverFragment();
		case 3:
			return new ProfileFragmet();
		// Index 0, and any index outside 1 to 3, gives the message fragment.
		default:
			return new MessageFragment();
		}
	}

	private void showTab(int index) {
		// Tapping the selected tab does nothing, so no empty transaction is committed.
		if (index == currentIndex) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.hide(fragments[currentIndex]);
		ft.show(fragments[index]);
		// commitAllowingStateLoss lets a tab switch go through without throwing even after
		// onSaveInstanceState has run.
		ft.commitAllowingStateLoss();
		currentIndex = index;
		updateTabs();
	}

	private void updateTabs() {
		for (int i = 0; i < tabs.length; i++) {
			// The selected tab's text uses blue_defalut and every other tab uses gray_text_light.
			tabs[i].setTextColor(getResources().getColor(
					i == currentIndex ? R.color.blue_defalut : R.color.gray_text_light));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_tab_msg:
			showTab(0);
			break;
		case R.id.rl_tab_contacts:
			showTab(1);
			break;
		case R.id.rl_tab_discover:
			showTab(2);
			break;
		case R.id.rl_tab_me:
			showTab(3);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both the badge and the update check run on every return to this screen.
		updateUnread();
		checkForUpdates();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore the same tab after the activity is re-created.
		outState.putInt(KEY_INDEX, currentIndex);
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, matching the registration in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * 记录版本检查是否成功（ProfileFragmet 的静默检查回报）。失败时下次回到主界面会再检查。
	 */
	public void setUpdateCheckSucceeded(boolean updateCheckSucceeded) {
		this.updateCheckSucceeded = updateCheckSucceeded;
	}

	/**
	 * 记录版本检查成功的时间，同一天内不再重复检查。
	 */
	public void setdatatime(Date datatime) {
		this.datatime = datatime;
	}

	/**
	 * Asks ProfileFragmet (registered on this activity in its onCreateView, which has run by
	 * onResume) for the silent version check, unless a check already succeeded today.
	 */
	private void checkForUpdates() {
		// A failed check, or a success recorded on an earlier day, lets the broadcast go out
		// again; a success from yesterday makes isToday false, so the first resume of the new day
		// checks again.
		if (updateCheckSucceeded && datatime != null && isToday(datatime)) {
			return;
		}
		Intent intent = new Intent(ActionMessage.ACTION_CHECKFRORUPDATES);
		// setPackage keeps the broadcast inside this app.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private static boolean isToday(Date date) {
		// Comparing yyyyMMdd strings in the default time zone tests for the same calendar day,
		// whatever the time of day.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		return format.format(date).equals(format.format(new Date()));
	}

	/**
	 * 消息标签上的未读总数
	 */
	private void updateUnread() {
		int unread = 0;
		try {
			// A failed call leaves the count at 0, which hides the badge.
			unread = ServiceCall.getInteractiveData().totalSessionUnread();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (unread > 0) {
			// Counts above 99 are capped: 150 unread shows 99+, while 7 shows 7.
			tv_msg_unread.setText(unread > 99 ? "99+" : String.valueOf(unread));
			tv_msg_unread.setVisibility(View.VISIBLE);
		} else {
			tv_msg_unread.setVisibility(View.GONE);
		}
	}

	/**
	 * A non-static inner class so it can reach the badge views; registered without a Handler, it
	 * runs on the main thread.
	 */
	class MainReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ActionMessage.ACTION_INVISIBLE_FRIEND_MI.equals(action)) {
				// 有新版本
				tv_me_red.setVisibility(View.VISIBLE);
			} else if (ActionMessage.ACTION_INVISIBLE_FRIEND_MI_FINISH.equals(action)) {
				tv_me_red.setVisibility(View.GONE);
			} else {
				// The remaining registered actions, ACTION_NOTI_NEW_CHAT_MSG and
				// ACTION_CHAT_NEWMESSAGE, refresh the unread badge.
				updateUnread();
			}
		}
	}
}
