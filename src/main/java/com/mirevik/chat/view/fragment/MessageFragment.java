/*
 * Shows the message tab: recent sessions in a list, plus a horizontal strip of contacts.
 * onCreateView inflates or reuses the view, registers a receiver, prepares avatar image options,
 * then runs initView, queryData and setdata in that order. updateView reloads sessions on resume
 * and on ACTION_CHAT_NEWMESSAGE, and setdata reloads the strip on ACTION_UPATE_YIWEN_STATE.
 * Tapping a session opens ChatActivity, tapping a strip item opens WaitingSayHelloAct, and a long
 * press offers to delete the session.
 */
package com.mirevik.chat.view.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvinor.custom.HorizontialListView;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.adapter.AddContactsAdapter;
import com.mirevik.chat.adapter.ChatMessageAdapter;
import com.mirevik.chat.view.activity.ChatActivity;
import com.mirevik.chat.view.activity.MainActivity;
import com.mirevik.chat.view.activity.WaitingSayHelloAct;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.emoji.view.EmojiTextView;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.model.SessionStat;
import com.mirevik.im.remotecall.DownloadFileCallback;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.ServiceCall;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息页面
 */
public class MessageFragment extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener {

	private MainActivity parentAct;
	private ListView listview;
	private View view;
	// 消息记录
	private List<SessionStat> list = new ArrayList<SessionStat>();
	private ChatMessageAdapter adapter;
	private InteractiveData iInteractiveData;
	private MessageReceiver receiver;
	private TextView tv_nochat;

	private AddContactsAdapter addadapter;// 好友添加的appter

	private HorizontialListView hlistview;

	private LinearLayout addcon_layout;

	private LinearLayout linear;

	private RoundAngleImageView addimg;

	private EmojiTextView addtxt;

	private ImageLoader imageLoader;

	private DisplayImageOptions displayImageOptions;
	/**
	 * Contacts shown in the horizontal strip, indexed by the strip's click position.
	 */
	private List<Contacter> users = new ArrayList<Contacter>();

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Reuses the inflated view and detaches it from its previous parent, since a view can have
		// only one parent.
		if (view == null) {
			parentAct = (MainActivity) getActivity();
			view = parentAct.getLayoutInflater().inflate(
					R.layout.fragment_message, null);
		} else {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}

		// Drops the receiver from an earlier onCreateView so broadcasts are not delivered twice.
		if (receiver != null) {
			parentAct.unregisterReceiver(receiver);
		}
		receiver = new MessageReceiver();
		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mirevik.im.ACTION_CHAT_NEWMESSAGE");
		filter.addAction("com.mirevik.im.ACTION_UPATE_YIWEN_STATE");
		parentAct.registerReceiver(receiver, filter);
		iInteractiveData = InteractiveData.interactiveData;

		imageLoader = ImageLoader.getInstance();
		// Used only by setHeadImg. RGB_565 uses 2 bytes per pixel instead of 4, and IN_SAMPLE_INT
		// scales down while decoding; the default avatar covers loading, empty and failed cases.
		displayImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar)
				.showImageForEmptyUri(R.drawable.avatar)
				.showImageOnFail(R.drawable.avatar).cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		// initView must run first because queryData and setdata write to the views it finds.
		initView();
		queryData();
		setdata();
		return view;
	}

	/**
	 * A non-empty session list shows the list with a new adapter; null or empty shows the no-chat
	 * text. On an exception the views are left as they were.
	 */
	private void queryData() {
		try {
			list = iInteractiveData.getSessionStatusList();
			if (list != null && list.size() > 0) {
				tv_nochat.setVisibility(View.GONE);
				listview.setVisibility(View.VISIBLE);
				adapter = new ChatMessageAdapter(parentAct, list);
				listview.setAdapter(adapter);
			} else {
				tv_nochat.setVisibility(View.VISIBLE);
				listview.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Hides the strip when there are no contacts; otherwise builds a new adapter on every call.
	 */
	private void setdata() {
		try {
			users = iInteractiveData.getContacterList();
			if (users == null || users.size() == 0) {
				addcon_layout.setVisibility(View.GONE);
			} else {
				addcon_layout.setVisibility(View.VISIBLE);
				addadapter = new AddContactsAdapter(parentAct, users);
				hlistview.setAdapter(addadapter);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initView() {
		listview = (ListView) view.findViewById(R.id.listview_msg);
		tv_nochat = (TextView) view.findViewById(R.id.tv_nochat);
		addcon_layout = (LinearLayout) view.findViewById(R.id.addcon_layout);
		hlistview = (HorizontialListView) view.findViewById(R.id.addcon);
		hlistview.setOnItemClickListener(this);
		listview.setOnItemClickListener(this);
		listview.setOnItemLongClickListener(this);
	}

	/**
	 * Unlike queryData, reuses an existing adapter. One is created only the first time sessions
	 * exist, for example when the first message arrives after an empty start.
	 */
	private void updateView() {
		try {
			list = iInteractiveData.getSessionStatusList();
			if (list != null && list.size() > 0) {
				listview.setVisibility(View.VISIBLE);
				if (adapter == null) {
					adapter = new ChatMessageAdapter(parentAct, list);
					listview.setAdapter(adapter);
				} else {
					adapter.update(list);
				}
				tv_nochat.setVisibility(View.GONE);
			} else {
				tv_nochat.setVisibility(View.VISIBLE);
				listview.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	@Override
	public void onResume() {
		// Reloads sessions every time the tab becomes visible again.
		updateView();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	public void onDestroy() {
		parentAct.unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Greys the pressed row and opens a delete dialog; dismissing it turns the row white again.
	 * isAdded guards getResources, which needs an attached fragment. Returning true consumes the
	 * press so no item click follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view,
			final int position, long id) {
		if (MessageFragment.this.isAdded())
			view.setBackgroundColor(getResources().getColor(R.color.gray_g));// 长按后该item颜色
		final Dialog dialog = new Dialog(parentAct, R.style.dialog_base);
		dialog.setContentView(R.layout.dialog_chat_message);
		final TextView tvDelete = (TextView) dialog
				.findViewById(R.id.tv_delete_chat_msg);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		tvDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					dialog.dismiss();
					// Deletes by session id and type, then broadcasts ACTION_CHAT_NEWMESSAGE,
					// which this fragment's own receiver also handles through updateView.
					iInteractiveData.deleteSession(
							list.get(position).getSessionID(), list.get(
									position).getSessionType());

					// 通知刷新消息列表
					Intent intent = new Intent("com.mirevik.im.ACTION_CHAT_NEWMESSAGE");
					parentAct.sendBroadcast(intent);

					// Removes by object, so the first entry equal to the one at position is
					// dropped.
					list.remove(list.get(position));
					adapter.update(list);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (MessageFragment.this.isAdded())
					view.setBackgroundColor(getResources().getColor(
							R.color.white));
			}
		});
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position,
			long id) {

		// Both the session list and the contact strip send clicks here, so the parent id picks the
		// branch.
		switch (parent.getId()) {
		case R.id.listview_msg:
			try {

				// Flashes the row grey, then restores it to white after 500 ms through the
				// application handler, but only if the fragment is still attached.
				if (MessageFragment.this.isAdded())
					view.setBackgroundColor(getResources().getColor(
							R.color.gray_g));
				MyApplication.handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (MessageFragment.this.isAdded())
							view.setBackgroundColor(getResources().getColor(
									R.color.white));
					}
				}, 500);

				System.nanoTime();

				Contacter contacter = iInteractiveData
						.queryContacterWithSessionID(list.get(position)
								.getSessionID());
				Intent intent = new Intent(parentAct, ChatActivity.class);

				// Session type 1 is a one-to-one chat keyed by the contact's session id, and 2 is
				// a group chat keyed by the session's own id. Any other type starts ChatActivity
				// with neither extra.
				if (list.get(position).getSessionMessage().getStype() == 1) {
					intent.putExtra("sessionID", contacter.getSessionID());
					intent.putExtra("is_group_chat", false);
				} else if (list.get(position).getSessionMessage().getStype() == 2) {

					intent.putExtra("sessionID", list.get(position)
							.getSessionID());
					intent.putExtra("is_group_chat", true);

				}
				// FLAG_ACTIVITY_NEW_TASK starts the chat screen as a new task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				parentAct.startActivity(intent);
				System.nanoTime();
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case R.id.addcon:

			// sessionID comes from the strip entry, while chat_id comes from the contact looked up
			// by that id.
			long session_id = users.get(position).getSessionID();
			Contacter contacter = iInteractiveData.queryContacterWithSessionID(users.get(position).getSessionID());
			Intent intent = new Intent(parentAct, WaitingSayHelloAct.class);
			intent.putExtra("sessionID", session_id);
			intent.putExtra("chat_id", contacter.getSessionID());
			
			long uid = contacter.getFriendID();//好友的ID
			//显示备注名字
			String tousername = TextUtils.isEmpty(contacter.getRemark()) ? contacter.getUser().getNick():contacter.getRemark();
			String touseravatar = contacter.getUser().getAvatar();
			
			intent.putExtra("touserid", uid);
			intent.putExtra("tousername", tousername);
			intent.putExtra("touseravatar", touseravatar);
			
			startActivity(intent);
			


			break;

		default:
			break;

		}

	}

	/**
	 * Reloads sessions on new messages and reloads the contact strip on the state-update action.
	 */
	class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.mirevik.im.ACTION_CHAT_NEWMESSAGE")) {
				updateView();
			} else if (intent.getAction().equals(
					"com.mirevik.im.ACTION_UPATE_YIWEN_STATE")) {
				setdata();
			}
		}
	}

	/**
	 * 头像显示
	 * 
	 * @param image_head
	 * @param path
	 */
	private void setHeadImg(final RoundAngleImageView image_head, String path) {
		// The tag records the last requested path, so a callback for an older download is ignored
		// when the view has since been given another path.
		image_head.setTag(path);
		ServiceCall.asyncDownloadFile(path, 0, new DownloadFileCallback() {

			@Override
			public void finish(String requestPath, File file) {
				try {

					// Skips the display once the activity is finishing.
					if (parentAct.isFinishing())
						return;

					if (requestPath.equals(image_head.getTag())) {
						imageLoader.displayImage("file://" + file.getPath(),
								image_head, displayImageOptions);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(String requestPath, int code) {
				// A failed download shows the default avatar, but only if the view still wants
				// this path.
				if (requestPath.equals(image_head.getTag())) {
					image_head.setImageResource(R.drawable.avatar);
				}
			}

		});
	}

	

}
