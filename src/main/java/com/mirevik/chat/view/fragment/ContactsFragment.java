/*
 * Shows the contacts tab: a list of contacts under a header that holds a search box, links to the
 * new-friend and group screens, and a red dot for unread friend verifications. onCreateView
 * registers a broadcast receiver, inflates the header and body, loads contacts from the shared
 * InteractiveData instance and binds them to a ContactsAdapter. After that, broadcasts and typing
 * in the search box push fresh lists into the same adapter. Confirming a delete (onConfirm) sends
 * a delete-friend request through ServiceCall; only a zero ack code removes the contact locally
 * and drops the entry at the stored position.
 */
package com.mirevik.chat.view.fragment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.R;
import com.mirevik.chat.adapter.ContactsAdapter;
import com.mirevik.chat.common.SoftKeyBoardListener;
import com.mirevik.chat.dialog.LoadingDialog;
import com.mirevik.chat.dialog.MessageDialog;
import com.mirevik.chat.view.activity.GroupListAct;
import com.mirevik.chat.view.activity.MainActivity;
import com.mirevik.chat.view.activity.NewFriendListAct;
import com.mirevik.chat.widget.IconCenterEditText;
import com.mirevik.common.LYUUID;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.RemoteCallback;
import com.mirevik.im.remotecall.ServiceCall;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人
 */
public class ContactsFragment extends Fragment implements View.OnClickListener,
		MessageDialog.OnConfirmListener, IconCenterEditText.OnSearchClickListener {

	private MainActivity parentAct;
	private ListView listview;
	/**
	 * The contact to delete and its index in list; deleteFriend reads both, so they must point at
	 * the same entry before onConfirm fires.
	 */
	private Contacter contacter;
	private int position;
	private ContactsReceiver receiver;
	/**
	 * Contacts from the last query; each query replaces the whole list, and the adapter gets the
	 * new one through update.
	 */
	private List<Contacter> list = new ArrayList<Contacter>();
	private LinearLayout ll_contacts, ll_addfriend, ll_group;
	private ContactsAdapter adapter;
	private TextView tv_msg_red;
	private View headerView, view;
	// 数据处理接口
	private InteractiveData interactiveData = null;
	// 搜索
	private IconCenterEditText et_search;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read from the shared static instance before queryData, which depends on it.
		interactiveData = InteractiveData.interactiveData;

		// If onCreateView runs again on the same fragment, the earlier receiver is unregistered so
		// it is not registered twice; this uses parentAct from the previous call.
		if (receiver != null) {
			parentAct.unregisterReceiver(receiver);
		}
		parentAct = (MainActivity) getActivity();
		receiver = new ContactsReceiver();
		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mirevik.im.ACTION_CONTACTER_CHANGED");
		filter.addAction("com.mirevik.im.ACTION_CONTACTER_UPDATE_LOCAL");
		filter.addAction("com.mirevik.im.ACTION_ADD_CONTACTER_OK");
		filter.addAction("com.mirevik.im.ACTION_DOWNLOAD_FINISHED");
		filter.addAction("com.mirevik.im.ACTION_CONTACTER_VERIFY");
		filter.addAction("com.mirevik.im.ACTION_INVISIBLE_FRIEND_RED");// 好友验证红点消失
		// Registered on the activity; onDestroy unregisters it.
		parentAct.registerReceiver(receiver, filter);
		// 加载框
		loadingDialog = LoadingDialog.createLoadingDialog(parentAct, "");
		// Both layouts are inflated before initView, which looks up the search box and header rows
		// inside headerView.
		headerView = parentAct.getLayoutInflater().inflate(R.layout.layout_head_friend, null);
		view = parentAct.getLayoutInflater().inflate(R.layout.fragment_contacts, null);
		initView();

		// FLAG_TRANSLUCENT_STATUS exists only from API 19 (KitKat), so older devices skip it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			// 透明状态栏
			setTranslucentStatus(true);
		}

		// Colors the area behind the status bar, which shows through once the bar is translucent.
		SystemBarTintManager tintManager = new SystemBarTintManager(parentAct);
		// 状态栏着色
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.blue_defalut);

		// Must be looked up before queryData, which toggles the red dot.
		tv_msg_red = (TextView) headerView.findViewById(R.id.tv_msg_red);
		// The header is added before setAdapter because older ListView versions reject headers
		// added afterwards; it takes list row 0.
		listview.addHeaderView(headerView);

		queryData();
		// Built on whatever queryData left in list, which is an empty list after a failure.
		adapter = new ContactsAdapter(parentAct, list);
		listview.setAdapter(adapter);
		// Keyboard shown moves the search icon left; keyboard hidden moves it back and drops focus
		// from the box.
		SoftKeyBoardListener.setListener(parentAct, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
			@Override
			public void keyBoardShow(int height) {
				et_search.setLeft(true);
			}

			@Override
			public void keyBoardHide(int height) {
				et_search.setLeft(false);
				et_search.clearFocus();
			}
		});
		return view;
	}

	/**
	 * Replaces list with the stored contacts and shows the red dot only when at least one
	 * verification is unread; any exception falls back to an empty list.
	 */
	private void queryData() {
		try {
			list = interactiveData.queryContacterList();
			if (interactiveData.totalContacterVerifyNotRead() > 0) {
				tv_msg_red.setVisibility(View.VISIBLE);
			} else {
				tv_msg_red.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<Contacter>();
		}
	}

	/**
	 * Changes only the translucent-status bit and keeps the other window flags: on ORs the bit in,
	 * off ANDs with its complement.
	 */
	@TargetApi(19)
	private void setTranslucentStatus(boolean on) {
		Window win = parentAct.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	private void initView() {
		listview = (ListView) view.findViewById(R.id.listview_contacts);
		ll_contacts = (LinearLayout) view.findViewById(R.id.ll_contacts);

		et_search = (IconCenterEditText) headerView.findViewById(R.id.et_ic_search);
		ll_addfriend = (LinearLayout) headerView.findViewById(R.id.ll_addfriend);
		ll_group = (LinearLayout) headerView.findViewById(R.id.ll_group);
		ll_addfriend.setOnClickListener(this);
		ll_group.setOnClickListener(this);

		et_search.setOnSearchClickListener(this);
		et_search.addTextChangedListener(TextChangedListener);
	}

	/**
	 * Searching is driven by the text watcher, so the search-click callback does nothing.
	 */
	@Override
	public void onSearchClick(View view) {

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Only the two header rows use this listener: one opens the new-friend list, the other the
		// group list.
		switch (v.getId()) {

		case R.id.ll_addfriend:
			intent = new Intent(parentAct, NewFriendListAct.class);
			parentAct.startActivity(intent);
			break;
		case R.id.ll_group:
			intent = new Intent(parentAct, GroupListAct.class);
			parentAct.startActivity(intent);
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreateView.
		parentAct.unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Dispatches on the broadcast action: contact changes reload the list, and verification
	 * actions show or hide the red dot.
	 */
	class ContactsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.mirevik.im.ACTION_ADD_CONTACTER_OK".equals(intent.getAction())) {
				try {
					// A missing extra gives -1, and if either is missing the broadcast is ignored.
					long recerverUserID = intent.getLongExtra("user_id", -1);
					long sessionID = intent.getLongExtra("sessionID", -1);

					if (recerverUserID == -1 || sessionID == -1) {
						return;
					}
					// Sets that user's verify status to 0, then re-queries so the adapter reflects
					// the accepted friend.
					interactiveData.updateContacterVerifyStatus(recerverUserID, 0);
					list = interactiveData.queryContacterList();
					adapter.update(list);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ("com.mirevik.im.ACTION_CONTACTER_UPDATE_LOCAL".equals(intent.getAction())
					|| "com.mirevik.im.ACTION_CONTACTER_CHANGED".equals(intent.getAction())) {

				try {
					// A failed query shows an empty list instead of the old one.
					list = interactiveData.queryContacterList();
				} catch (Exception e) {
					e.printStackTrace();
					list = new ArrayList<Contacter>();
				}

				adapter.update(list);
			} else if (intent.getAction().equals("com.mirevik.im.ACTION_CONTACTER_VERIFY")) {
				// A new verification shows the red dot; the invisible-red action hides it.
				tv_msg_red.setVisibility(View.VISIBLE);
			} else if (intent.getAction().equals("com.mirevik.im.ACTION_INVISIBLE_FRIEND_RED")) {
				tv_msg_red.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * On each change, non-empty text shows the search results and empty text restores the full
	 * list. Both go only to the adapter, so the list field keeps the last full query.
	 */
	private TextWatcher TextChangedListener = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (s.toString().length() > 0) {
				adapter.update(InteractiveData.searchContacterByCondition(s.toString()));
			} else {
				adapter.update(interactiveData.queryContacterList());
			}

		}

	};

	private Dialog loadingDialog;

	@Override
	public void onConfirm() {
		deleteFriend();
	}

	/**
	 * Builds a publish request whose JSON carries the message id (oi), the delete-friend trade
	 * code (cd) and, under ct, the target user id (rui); the same id is set on the request.
	 */
	private void deleteFriend() {
		loadingDialog.show();

		JSONObject object = new JSONObject();
		String messageId = LYUUID.randomUUID();
		object.put("oi", messageId);
		object.put("cd", MessageTradeCode.DELETEFRIEND);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("rui", contacter.getUser().getUserID());
		object.put("ct", jsonObject);
		CallMessageRequest request = new CallMessageRequest();
		request.setMessageID(messageId);
		request.setMessageType(MessageType.PUBLISH.getType());
		request.setJSONObject(object);
		request.setAttachment(null);

		// Every outcome dismisses the loading dialog. A null response, a non-zero ack code, a
		// local exception or failed() all show the same retry toast.
		ServiceCall.asyncCallRequestServerData(request, new RemoteCallback() {

			@Override
			public void success(CallMessageResponse response) {
				if (response != null
						&& response.getAckCode() == 0) {
					try {

						interactiveData.deleteContacter(contacter);

						// ACTION_CHAT_NEWMESSAGE makes MessageFragment's receiver reload its
						// session list after the friend is gone.
						Intent intent = new Intent(
								"com.mirevik.im.ACTION_CHAT_NEWMESSAGE");
						parentAct.sendBroadcast(intent);

						// Removes by index (int overload), so position must still match the entry
						// in list.
						list.remove(position);
						loadingDialog.dismiss();
						adapter.update(list);
					} catch (Exception e) {
						e.printStackTrace();
						loadingDialog.dismiss();
						Toast.makeText(parentAct, "删除失败，请稍后重试", Toast.LENGTH_LONG).show();
					}
				} else {
					loadingDialog.dismiss();
					Toast.makeText(parentAct, "删除失败，请稍后重试", Toast.LENGTH_LONG).show();

				}
			}

			@Override
			public void failed(int errorCode) {
				loadingDialog.dismiss();
				Toast.makeText(parentAct, "删除失败，请稍后重试", Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Resets the search box to its centered, unfocused state when the tab is left.
		et_search.setLeft(false);
		et_search.clearFocus();
	}
}
