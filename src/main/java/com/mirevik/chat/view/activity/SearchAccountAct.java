/*
 * Looks up a user by the account or phone text typed in, through the IM service's asynchronous
 * remote call, not over HTTP. requestData builds a message with a random ID, the
 * SEARCHCONTACTBYACCOUNT trade code and the search text. The callback takes the first match's uid,
 * asks the local InteractiveData whether that user is a stored contact and a friend, then opens
 * ContactsInfoAct for friends and SearchAccountResultAct otherwise. A loading dialog spans each
 * request, and the callbacks and onDestroy dismiss it.
 */
package com.mirevik.chat.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.dialog.LoadingDialog;
import com.mirevik.common.LYUUID;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.RemoteCallback;
import com.mirevik.im.remotecall.ServiceCall;

public class SearchAccountAct extends BaseActivity implements View.OnClickListener {
	private ImageView iv_back, iv_clear;
	private TextView tv_right, tv_titile;
	private RelativeLayout rl_right;
	private EditText et_content;
	/**
	 * Local data source, used to find a stored contacter for the found uid and to test friendship
	 * by session ID.
	 */
	private InteractiveData iInteractiveData; // 应用接口
	/**
	 * This holds the most recently created instance. It is set in onCreate and cleared in
	 * onDestroy.
	 */
	public static SearchAccountAct instance;
	/**
	 * Replaced on every search. The callbacks return early when it is null, which happens after
	 * onDestroy dismissed a dialog that was still showing.
	 */
	private Dialog loadDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.act_search_account);
		iInteractiveData = ServiceCall.getInteractiveData();
		instance = this;
		initView();
	}
	
	/**
	 * 初始化视图
	 */
	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_right = (TextView) findViewById(R.id.tv_right);
		tv_titile = (TextView) findViewById(R.id.tv_title);
		rl_right = (RelativeLayout) findViewById(R.id.rl_right);
		et_content = (EditText) findViewById(R.id.et_content);
		iv_clear = (ImageView) findViewById(R.id.iv_clear);
		
		et_content.setSelection(et_content.getText().toString().trim().length());		
		rl_right.setVisibility(View.VISIBLE);
		
		tv_right.setText("搜索");
		tv_titile.setText("搜索好友");
		
		iv_back.setOnClickListener(this);
		rl_right.setOnClickListener(this);
		iv_clear.setOnClickListener(this);
		et_content.addTextChangedListener(EtContentChangeListener);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back: // 返回
			hiddenKeyboard(v);
			finish();
			break;
		case R.id.rl_right: // 搜索
			// Empty or whitespace-only input is rejected before any request is made.
			if(TextUtils.isEmpty(et_content.getText().toString().trim())){
				Utils.toastShort(SearchAccountAct.this, "请输入手机号或账户");
				return;
			}
			
			requestData();
			break;
		case R.id.iv_clear: // 清除输入框
			et_content.setText("");
			iv_clear.setVisibility(View.GONE);
			break;
		default:
			break;
		}

	}
	
	private void requestData() {
		try {
			loadDialog = LoadingDialog.createLoadingDialog(SearchAccountAct.this, "");
			loadDialog.show();
			
			JSONObject data = new JSONObject();
			// The same random ID goes into the payload as "oi" and onto the request as its message
			// ID.
			String messageID = LYUUID.randomUUID();
			data.put("oi", messageID);
			data.put("cd", MessageTradeCode.SEARCHCONTACTBYACCOUNT);
			
			JSONObject obj = new JSONObject();
			obj.put("ac", et_content.getText().toString().trim());
			data.put("ct", obj);
			
			CallMessageRequest callRequest = new CallMessageRequest();
			callRequest.setMessageID(messageID);
			callRequest.setMessageType(MessageType.PUBLISH.getType());
			callRequest.setJSONObject(data);
			callRequest.setAttachment(null);

			ServiceCall.asyncCallRequestServerData(callRequest, new RemoteCallback() {

				@Override
				public void success(CallMessageResponse response) {
					if (loadDialog == null) {
						return;
					}
					// The search succeeds only when the transport ack code is 0 and the payload's
					// "ak" is also 0. A non-zero "ak" shows the server's "ad" text instead.
					if (response != null && (response.getAckCode() == 0)) {

							if (loadDialog.isShowing()) {
								loadDialog.dismiss();
							}

							JSONObject jsonObject = response.getJSONObject();
							int ak = jsonObject.getIntValue("ak");
							if (ak == 0) {
								System.out.print("搜索好友返回：" + jsonObject.toJSONString());

								JSONArray jsonArray = jsonObject.getJSONArray("ct");
								// Only the first entry of "ct" is used, and an empty array is
								// reported as a missing account.
								if (jsonArray.size() > 0) {
									JSONObject object = jsonArray.getJSONObject(0);
									Intent intent = new Intent();
									intent.putExtra("user_id", object.getLongValue("uid"));
									// A user with no local contacter, or one whose session is not
									// a friend session, goes to the result screen. Both targets
									// receive the uid as "user_id".
									Contacter contacter = iInteractiveData.queryContacterWithUserID(object.getLongValue("uid"));
									if (contacter != null) {
										if (isFriend(contacter.getSessionID())) {
											intent.setClass(SearchAccountAct.this, ContactsInfoAct.class);
										}else{
											intent.setClass(SearchAccountAct.this, SearchAccountResultAct.class);
										}
									}else{
										intent.setClass(SearchAccountAct.this, SearchAccountResultAct.class);
									}
									
									if (loadDialog.isShowing()) {
										loadDialog.dismiss();
									}
									startActivity(intent);

								} else {
									Utils.toastShort(SearchAccountAct.this, "此账号不存在");
								}
							} else {
								Utils.toastShort(SearchAccountAct.this, jsonObject.getString("ad"));
							}
	
					} else {
						if (loadDialog.isShowing()) {
							loadDialog.dismiss();
						}
						Utils.toastShort(SearchAccountAct.this, "查找异常");
					}
				}

				@Override
				public void failed(int errorCode) {
					if (loadDialog == null) {
						return;
					}
					if (loadDialog.isShowing()) {
						loadDialog.dismiss();
					}
					Utils.toastShort(SearchAccountAct.this, "查找异常" + errorCode);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查看是否为好友
	 * @param sessionID
	 * @return
	 */
	protected boolean isFriend(long sessionID) {
		return iInteractiveData.isFriendBySessionID(sessionID);
	}
	
	@Override
	protected void onDestroy() {
		if (loadDialog != null && loadDialog.isShowing()) {
			loadDialog.dismiss();
			loadDialog = null;
		}
		// A reference is cleared only if it still points to this instance, so destroying an older
		// screen leaves a newer one's reference in place.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	
	/**
	 * 输入框变化监听
	 */
	private TextWatcher EtContentChangeListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The clear icon is shown exactly when the field holds text, including text that is
			// only spaces.
			if (s.length() > 0) {
				iv_clear.setVisibility(View.VISIBLE);
			} else {
				iv_clear.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

}
