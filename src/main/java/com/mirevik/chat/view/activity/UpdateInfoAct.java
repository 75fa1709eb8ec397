/*
 * Lets the user edit one text value, either their own nickname or a remark on a friend, depending
 * on the "from" intent extra. onCreate reads the extras, initView wires the views and sets the
 * title, and setData fills the field. The save button then calls updateNickname or updateRemark. A
 * nickname save chains two asynchronous server calls: the update itself, then, after the local
 * user record is stored, a notice call that broadcasts contact refreshes. A remark save sends one
 * call, stores the remark locally and broadcasts on success. All of these paths share the one
 * dialog field for the loading indicator.
 */
package com.mirevik.chat.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.RemoteCallback;
import com.mirevik.im.remotecall.ServiceCall;

public class UpdateInfoAct extends BaseActivity implements View.OnClickListener {

	private RelativeLayout rl_right;
	private EditText et_content;
	private ImageView iv_back;
	private TextView tv_right;
	private TextView tv_titile;
	private ImageView iv_clear;
	private String name;
	private Dialog dialog;
	private long userid;
	private long friendID;
	private String from;
	/**
	 * Local data store taken from the static InteractiveData.interactiveData instance; it persists
	 * the updated user and remarks.
	 */
	private InteractiveData iInteractiveData;
	private String nser_name;
	private String userID;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_update_nickname);
		iInteractiveData = InteractiveData.interactiveData;
		name = getIntent().getStringExtra("name");
		// Defaults to 0 when no "uid" extra is passed; a new nickname is also saved as a remark
		// under this id.
		userid = getIntent().getLongExtra("uid",0);
		from = getIntent().getStringExtra("from");
		userID = getIntent().getStringExtra("user_id");
		// friendID is only read for remark edits; for any other "from" it stays 0.
		if (from!=null&&from.equals("update_remark")) {
			friendID = getIntent().getLongExtra("friendID", 0);
		}
		initView();
		setData();
	}

	@Override
	protected void onDestroy() {
		// A server reply may still be pending when the activity is destroyed, so the loading
		// dialog is dismissed here rather than left attached to a dead window.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	private void setData() {
		// A null or empty "name" extra gives an empty field.
		et_content.setText(TextUtils.isEmpty(name)?"":name);
		// 光标移动至文本尾部
		et_content.setSelection(et_content.getText().toString().trim().length());
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_right = (TextView) findViewById(R.id.tv_right);
		tv_titile = (TextView) findViewById(R.id.tv_title);
		rl_right = (RelativeLayout) findViewById(R.id.rl_right);
		et_content = (EditText) findViewById(R.id.et_content);
		iv_clear = (ImageView) findViewById(R.id.iv_clear);

		// Shows the save area, which onClick routes to the update methods.
		rl_right.setVisibility(View.VISIBLE);
		tv_right.setText("保存");

		setsTitleName();

		iv_back.setOnClickListener(this);
		rl_right.setOnClickListener(this);
		iv_clear.setOnClickListener(this);
		// Keeps the clear icon in step with whether the field holds any text.
		et_content.addTextChangedListener(EtContentChangeListener);
	}

	/**
	 * 设置标题
	 */
	private void setsTitleName() {
		// Any non-null "from", including values other than the two handled, caps input at 10
		// characters; with no "from" the title is generic and no cap is added.
		if (from!=null) {
			if (from.equals("update_nickname")) {
				tv_titile.setText("修改昵称");
			}else if (from.equals("update_remark")) {
				tv_titile.setText("修改备注");
			}
			et_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
		}else{
			tv_titile.setText("修改信息");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_clear:
			// Emptying the field also triggers the text watcher, which hides the icon as well.
			et_content.setText("");
			iv_clear.setVisibility(View.GONE);
			break;
		case R.id.rl_right:
				// Any other "from" value, or none, makes the save button do nothing.
				if ("update_nickname".equals(from)) {
					if (from!=null) {
						// A blank or whitespace-only nickname is rejected before any dialog or
						// request; the remark branch has no such check and sends the trimmed text
						// as is.
						if (TextUtils.isEmpty(et_content.getText().toString().trim())){
							Utils.toastShort(this,"内容不能为空");
							return;
						}
						updateNickname();
					}
				}else if("update_remark".equals(from)){
                    if (TextUtils.isEmpty(""+friendID)){
                        Utils.toastShort(this,"数据异常");
                        return;
                    }
                    updateRemark();
				}
			break;
		}
	}

	/**
	 * Sends {"oi": id, "cd": UPDATENICKNAME, "ct": {"nm": trimmed text}} asynchronously while a
	 * loading dialog is shown; each outcome dismisses that dialog.
	 */
	private void updateNickname() {
		dialog = LoadingDialog.createLoadingDialog(this, "正在保存...");
		dialog.show();
		try {
			final String username = et_content.getText().toString().trim();
			JSONObject jsonObject = new JSONObject();
			// The same random id is used as the "oi" field and as the request's message id.
			String msgID = LYUUID.randomUUID();

			jsonObject.put("oi", msgID); // 操作标识
			jsonObject.put("cd", MessageTradeCode.UPDATENICKNAME);

			JSONObject jsonContent = new JSONObject();
			jsonContent.put("nm", username); // 用户名
			jsonObject.put("ct", jsonContent);
			CallMessageRequest callMessage = new CallMessageRequest();
			callMessage.setMessageID(msgID);
			callMessage.setMessageType(MessageType.PUBLISH.getType());
			callMessage.setJSONObject(jsonObject);
			callMessage.setAttachment(null);
			ServiceCall.asyncCallRequestServerData(callMessage, new RemoteCallback() {

				@Override
				public void success(CallMessageResponse response) {
					// Success needs a transport ack code of 0 and an "ak" of 0 in the response
					// body; anything else shows the failure toast and leaves the screen open for
					// another try.
					if (response != null && response.getAckCode() == 0) {
						JSONObject obj = response.getJSONObject();
						Integer code = obj.getInteger("ak");
						obj.getString("ad");
						if (code != 0) {
							dialog.dismiss();
							Utils.toastShort(UpdateInfoAct.this, "修改失败");
						} else {
							try {
								// Updates the in-memory user and persists it, then stores the
								// nickname as a remark under the "uid" extra so that local lookups
								// by that id show the new name.
								MyApplication.user.setNick(username);
								iInteractiveData.saveUser(MyApplication.user);
								iInteractiveData.saveUserRemark(userid, username);
								System.out.println("保存用户昵称："+username);
							} catch (Exception e) {
								dialog.dismiss();
								e.printStackTrace();
							}
							dialog.dismiss();
							// A local save error is only logged, and the notice call and finish
							// still run; updateNotice puts a fresh loading dialog in the dialog
							// field, and finish is called without waiting for its reply.
							updateNotice();
							finish();
						}
					} else {
						dialog.dismiss();
						Utils.toastShort(UpdateInfoAct.this, "修改失败");
					}
				}

				@Override
				public void failed(int errorType) {
					dialog.dismiss();
					// The error type is appended to the message, so error 3 shows "修改失败3".
					Utils.toastShort(UpdateInfoAct.this, "修改失败" +errorType);
				}
			});
		} catch (Exception e) {
			dialog.dismiss();
			e.printStackTrace();
		}
	}

	//发送昵称更新通知并发广播
	private void updateNotice() {
		// Sends the nickname again with code UPDATENICKNAME_NOTICE, re-reading it from the field
		// rather than receiving the saved value.
		try {
			dialog = LoadingDialog.createLoadingDialog(this, "正在保存...");
			dialog.show();
			final String username = et_content.getText().toString().trim();
			JSONObject jsonObject = new JSONObject();
			String msgID = LYUUID.randomUUID();

			jsonObject.put("oi", msgID); // 操作标识
			jsonObject.put("cd", MessageTradeCode.UPDATENICKNAME_NOTICE);

			JSONObject jsonContent = new JSONObject();
			jsonContent.put("nm", username); // 用户名
			jsonObject.put("ct", jsonContent);
			CallMessageRequest callMessage = new CallMessageRequest();
			callMessage.setMessageID(msgID);
			callMessage.setMessageType(MessageType.PUBLISH.getType());
			callMessage.setJSONObject(jsonObject);
			System.out.println("修改昵称请求包:"+jsonObject.toString());
			callMessage.setAttachment(null);
			ServiceCall.asyncCallRequestServerData(callMessage, new RemoteCallback() {

				@Override
				public void success(CallMessageResponse response) {
					// Only the transport ack code is checked here and no "ak" is read; on success
					// three broadcasts, identified by action name only, tell other screens to
					// refresh contacts, nickname display and group views.
					if (response != null && response.getAckCode() == 0) {
						dialog.dismiss();
						Intent intent = new Intent("com.mirevik.im.ACTION_CONTACTER_UPDATE_LOCAL");
						sendBroadcast(intent);
						Intent intent1 = new Intent("com.mirevik.im.ACTION_CONTACTER_UPDATE_NICKNAME");
						sendBroadcast(intent1);
                        Intent intent2 = new Intent("com.mirevik.im.GROUP_UPDATE_SIGNACT");
                        sendBroadcast(intent2);
						finish();
					} else {
						dialog.dismiss();
						Utils.toastShort(UpdateInfoAct.this, "修改失败");
					}
				}

				@Override
				public void failed(int errorType) {
					dialog.dismiss();
					Utils.toastShort(UpdateInfoAct.this, "修改失败" +errorType);
				}
			});
		} catch (Exception e) {
			dialog.dismiss();
			e.printStackTrace();
		}

	}

	/**
	 * Sends {"ui": friendID, "nm": trimmed text} under code UPDATEREMARK, and an empty remark is
	 * sent too.
	 */
	private void updateRemark() {
		try {
			dialog = LoadingDialog.createLoadingDialog(this, "正在保存...");
			dialog.show();
			JSONObject Data = new JSONObject();
			String msgID = LYUUID.randomUUID();
			Data.put("oi", msgID); // 操作标识
			Data.put("cd", MessageTradeCode.UPDATEREMARK);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ui", friendID);
			jsonObject.put("nm", et_content.getText().toString().trim());
			Data.put("ct", jsonObject);
			CallMessageRequest callMessage = new CallMessageRequest();
			callMessage.setMessageID(msgID);
			callMessage.setMessageType(MessageType.PUBLISH.getType());
			callMessage.setJSONObject(Data);
			callMessage.setAttachment(null);
			ServiceCall.asyncCallRequestServerData(callMessage, new RemoteCallback() {

				@Override
				public void success(CallMessageResponse response) {
					if (response != null && response.getAckCode() == 0) {
						// The remark is read from the field when the reply arrives, not when the
						// request was built.
						String remark = et_content.getText().toString().trim();
						try {
							dialog.dismiss();
							// Stores the remark locally under friendID, then sends five
							// broadcasts; the first and last carry the new text as "chat_name".
							iInteractiveData.saveUserRemark(friendID, remark);
							Intent intent = new Intent("com.mirevik.im.ACTION_CONTACTER_UPDATE_LOCAL");
							intent.putExtra("chat_name", et_content.getText().toString().trim());
							sendBroadcast(intent);
							Intent intent1 = new Intent("com.mirevik.im.USER_UPDATE_INFORMATION");
							sendBroadcast(intent1);
							Intent intent2 = new Intent("com.mirevik.im.ACTION_UPDATE_CHAGE_MSG");
							sendBroadcast(intent2);
							Intent intent3 = new Intent("com.mirevik.im.GROUP_UPDATE_SIGNACT");
							sendBroadcast(intent3);
							Intent intent4 = new Intent("com.mirevik.im.ACTION_UPDATE_REMARK");
							intent4.putExtra("chat_name", et_content.getText().toString().trim());
							sendBroadcast(intent4);
							finish();
						} catch (Exception e) {
							dialog.dismiss();
							e.printStackTrace();
						}
					} else {
						dialog.dismiss();
						Utils.toastShort(UpdateInfoAct.this, "修改失败");
					}
				}

				@Override
				public void failed(int errorType) {
					dialog.dismiss();
					Utils.toastShort(UpdateInfoAct.this, "修改失败" +errorType);
				}
			});
		} catch (Exception e) {
			dialog.dismiss();
			e.printStackTrace();
		}
	}

	/**
	 * editText内容改变
	 */
	private TextWatcher EtContentChangeListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The clear icon is visible whenever the field has at least one character.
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
