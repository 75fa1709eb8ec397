/*
 * Shows a waiting screen while a "say hello" request to a friend is pending. onCreate registers a
 * receiver for three reply actions, reads the friend's ID, name and avatar from the launching
 * intent, loads the avatar, then publishes a TO_FRIENDS_SAYHELLO request. The fields filled by
 * setdate feed both that request and the refusal sent by the refuse button or back key. A reply
 * broadcast either closes the screen or, on acceptance, opens ChatActivity; onDestroy unregisters
 * the receiver.
 */
package com.mirevik.chat.view.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.widget.FastBlur;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.common.DateUtil;
import com.mirevik.common.LYUUID;
import com.mirevik.emoji.view.EmojiTextView;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.model.SessionMessage;
import com.mirevik.im.model.User;
import com.mirevik.im.remotecall.DownloadFileCallback;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.ServiceCall;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * 等待对方应答
 * 
 */
public class WaitingSayHelloAct extends Activity implements View.OnClickListener {

	/**
	 * Log tag for the failure and error text written by createVideoSession.
	 */
	private final static String TAG = "ChatRTCClient";

	private RoundAngleImageView img_head;

	private ImageView say_imbBg;

	private ImageView jujue;

	private EmojiTextView name;

	private String avatar;

	private String frendName;
	private long friendID;

	private MyReceiver receiver;

	/**
	 * Divisor for the background size before blurring: a 400x400 avatar is scaled to 80x80, then
	 * blurred with blurRadius 10.
	 */
	private int scaleRatio = 5;

	private int blurRadius = 10;

	/**
	 * Assigned in onCreate before createVideoSession, which needs it to look up the current user.
	 */
	private InteractiveData iInteractiveData;

	/**
	 * Read from the "chat_id" extra (0 if absent); sent as "si" in both requests and passed to
	 * ChatActivity as its sessionID.
	 */
	private long userID ;

	private String sessionID;

	private long userid;
	private InteractiveData interactiveData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_waiting_video_hello);
		MyApplication.getInstance().addActivity(this);
		receiver = new MyReceiver();
		  // The three reply actions are registered before the hello request goes out in
		  // createVideoSession.
		  IntentFilter intentFilter = new IntentFilter(); 
		  intentFilter .addAction("com.mirevik.im.ACTION_SAYHELL_NO");
		  intentFilter .addAction("com.mirevik.im.ACTION_SAYHELL_MYNO");
		  intentFilter .addAction("com.mirevik.im.ACTION_SAYHELL_YSE");
	    registerReceiver(receiver, intentFilter); 
		initView();
		// Must come before createVideoSession, which dereferences this object.
		iInteractiveData = ServiceCall.getInteractiveData();
		setdate();
		// Only -1 closes the screen; 0 and -2 leave it waiting for a broadcast or a user action.
		if (createVideoSession() == -1) {
			finish();
		}
	}

	private void initView() {
		say_imbBg = (ImageView) findViewById(R.id.say_imgBg);
		img_head = (RoundAngleImageView) findViewById(R.id.say_img);
		name = (EmojiTextView) findViewById(R.id.say_nick);
		jujue = (ImageView) findViewById(R.id.say_refuse);
		jujue.setOnClickListener(this);
	}

	private void setdate() {
		try {
			// getLongExtra falls back to 0 for a missing ID.
			userID = this.getIntent().getLongExtra("chat_id", 0);
			friendID = this.getIntent().getLongExtra("touserid", 0);
			frendName = this.getIntent().getStringExtra("tousername");
			avatar = this.getIntent().getStringExtra("touseravatar");
		} catch (Exception e) {
			e.printStackTrace();
		}
		name.setText(frendName);
		setImage(avatar);
	}

	@Override
	public void onClick(View v) {
		// The refuse button sends the decline and closes the screen regardless of the send result.
		if (v.getId() == R.id.say_refuse) {
			responseSession();
			finish();
		}
	}

	/**
	 * 拒绝会话请求。
	 * 
	 */
	private void responseSession() {
		try {
			// The same random ID is both the "oi" field and the request's message ID.
			String messageID = LYUUID.randomUUID();
			JSONObject jsob = new JSONObject();
			jsob.put("oi", messageID);
			jsob.put("cd", MessageTradeCode.TO_FRIENDS_SAYHELLO_NO);
			JSONObject jsob0 = new JSONObject();
			// jsob0 is attached before it is filled; it is the same map object, so the later puts
			// still show up in jsob.
			jsob.put("ct", jsob0);
			jsob0.put("si", userID);
			jsob0.put("sr", 1);
			jsob0.put("ui", friendID);
			jsob0.put("pn", frendName);
			jsob0.put("au", avatar);
			CallMessageRequest request = new CallMessageRequest();
			request.setMessageID(messageID);
			request.setMessageType(MessageType.PUBLISH.getType());
			request.setJSONObject(jsob);
			request.setAttachment(null);
			CallMessageResponse response = InteractiveData.interactiveData
					.request(request);// 发送消息
			// The reply is inspected but nothing is returned, so the outcome never changes what
			// the caller does next.
			if (response == null) // 发送失败
				return;
			if (response.getAckCode() == 0) {
				JSONObject acJsonObject = response.getJSONObject();// 取得应答JSON
				if (acJsonObject == null)
					return;
				if (acJsonObject.getIntValue("ak") == 0
						|| acJsonObject.getString("ad") == null) {
					acJsonObject.getJSONObject("ct");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setImage(final String avatar) {
		// With no avatar, both views get the default drawable and no download starts.
		if (avatar == null) {
			say_imbBg.setImageResource(R.drawable.avatar);
			img_head.setImageResource(R.drawable.avatar);
			return;
		}
		ServiceCall.asyncDownloadFile(avatar, 0, new DownloadFileCallback() {

			@Override
			public void finish(String messageID, File file) {
				// decodeFile gives null for an unreadable file, which falls back to the default
				// images.
				Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
				if (bitmap == null) {
					say_imbBg.setImageResource(R.drawable.avatar);
					img_head.setImageResource(R.drawable.avatar);
					return;
				}
				img_head.setImageBitmap(bitmap);
				// The sharp bitmap goes to the round head view; a shrunk, blurred copy fills the
				// background. Integer division truncates, for example 37 / 5 = 7.
				Bitmap blurBitmap = FastBlur.doBlur(
						Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()
								/ scaleRatio, bitmap.getHeight() / scaleRatio,
								false), blurRadius, true);
				say_imbBg.setImageBitmap(blurBitmap);
			}

			@Override
			public void failed(String messageID, int errorCode) {
				// A failed download shows the same default images as a null avatar.
				say_imbBg.setImageResource(R.drawable.avatar);
				img_head.setImageResource(R.drawable.avatar);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		if (receiver != null) {
			this.unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	/**
	 * 建立视频会话。
	 * 
	 * @return 返回0,视频会话成功；返回-1,视频会话发生异常；返回-2,视频会话未成功；
	 */
	private int createVideoSession() {
		// cid is the logged-in user; its profile supplies the nick and avatar sent to the friend.
		long cid = SessionConfig.getLastUserID(this);// 取用户ID
		final User cu = iInteractiveData.queryUserFromUserID(cid);
		try {
			JSONObject jsob = new JSONObject();
			String messageID = LYUUID.randomUUID();
			jsob.put("oi", messageID);
			jsob.put("cd", MessageTradeCode.TO_FRIENDS_SAYHELLO);
			JSONObject jsob0 = new JSONObject();
			jsob.put("ct", jsob0);
			jsob0.put("si", userID);
			jsob0.put("sv", 1);
			jsob0.put("ci", cid);
			jsob0.put("pn", cu.getNick());
			// Without an avatar, only a toast is shown and 0 is returned before any request is
			// built.
			if(cu.getAvatar()==null)
			{
				Utils.toastShort(this, "头像为空，请先修改头像！");
				return 0;
			}
			jsob0.put("au", cu.getAvatar());
			jsob0.put("ui", friendID);
			System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>"+jsob);
			CallMessageRequest request = new CallMessageRequest();
			request.setMessageID(messageID);
			request.setMessageType(MessageType.PUBLISH.getType());
			request.setJSONObject(jsob);
			request.setAttachment(null);
			CallMessageResponse response = InteractiveData.interactiveData
					.request(request);// 发送消息
			// An "ak" of 0 means success (0); otherwise any "ad" text is toasted and logged and -2
			// is returned.
			JSONObject acJsonObject = response.getJSONObject();// 取得应答JSON

			// 判断应答代码为正常，方法执行成功
			if (acJsonObject.getIntValue("ak") == 0) {
				acJsonObject.getJSONObject("ct");// 取得应答内容JSON
				return 0;
			} else {
				String acMessString = acJsonObject.getString("ad");
				if (acMessString != null) {
					Utils.toastShort(this, acMessString);
					Log.e(TAG, acMessString);
				}
				return -2;
			}
		} catch (Exception e) {
			// Any exception in building, sending or reading the reply ends here and yields -1.
			Log.e(TAG, "createVideoSession failed", e);
			Utils.toastShort(this, "发送失败");
		}
		return -1;
	}

	/** 增加消息 */
	private void addMsg(final long fromUserID, final String messageID,
			final long sessionID, final int tradeCode,
			final boolean isGroupChat, final String messageBody,
			final int status) {
		// Builds a SessionMessage, saves it through iInteractiveData, then broadcasts it so
		// listeners can refresh.
		SessionMessage sm = new SessionMessage();
		sm.setFromUserID(fromUserID);
		sm.setMessageID(messageID);
		sm.setSessionID(sessionID);
		sm.setTradeCode(tradeCode);
		sm.setMessageType(1);
		// Occur time and create time are both set to the current time in the same format.
		sm.setOccurTime(DateUtil.formatLongDate(new Date()));
		sm.setCreateTime(DateUtil.formatLongDate(new Date()));
		sm.setStatus(status);
		sm.setStype(1);
		sm.setUnreadCN(1);
		JSONObject msgJSON = new JSONObject();
		// The body text goes under "mb" in a small JSON object that becomes the stored content.
		msgJSON.put("mb", messageBody);
		msgJSON.put("ln", "hw");
		sm.setContent(msgJSON.toJSONString());
		iInteractiveData.saveFriendMessage(sm);
		Intent intent = new Intent(
				"com.mirevik.im.ACTION_UPDATE_CHAGE_MSG");
		// The cast picks the Serializable overload of putExtra.
		intent.putExtra("sm", (Serializable) sm);
		sendBroadcast(intent);
	}

	/**
	 * Each of the three actions closes this screen; only the accept action also opens ChatActivity
	 * first.
	 */
	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter limits deliveries to the three registered actions, so one of these
			// branches matches.
			if (action.equals("com.mirevik.im.ACTION_SAYHELL_NO")) {
				// 对方忙
				Utils.toastShort(WaitingSayHelloAct.this, "对方忙");
				finish();
			} else if (action.equals("com.mirevik.im.ACTION_SAYHELL_YSE")) {
				// 对方同意打招呼
				Intent in = new Intent(WaitingSayHelloAct.this,
						ChatActivity.class);
				in.putExtra("sessionID", userID);
				in.putExtra("is_group_chat", false);
				in.putExtra("call_state", true);
				// Starts ChatActivity with NEW_TASK because it is launched from within the
				// receiver callback.
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(in);
				finish();
			} else if (action.equals("com.mirevik.im.ACTION_SAYHELL_MYNO")) {
				// 我不同意打招呼
				finish();
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 重写返回键方法
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// The back key sends the same decline as the refuse button before finishing.
			responseSession();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
