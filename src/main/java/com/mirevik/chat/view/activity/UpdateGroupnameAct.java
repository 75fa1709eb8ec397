/*
 * Lets the user rename a group chat. The current name arrives in the intent and is shown in an
 * edit box capped at ten characters; on save, the new name is sent to the server as a publish
 * request. onCreate runs initView before setData, so the text watcher is already attached when the
 * old name is filled in. Personalized shows a loading dialog and builds the request. Its
 * asynchronous callback either shows the server's error, or writes the new name into the locally
 * stored group, sends three broadcasts and closes the activity.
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
import com.mirevik.im.model.Group;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.RemoteCallback;
import com.mirevik.im.remotecall.ServiceCall;

public class UpdateGroupnameAct extends BaseActivity implements View.OnClickListener {

	private ImageView iv_back;
	private TextView tv_right;
	private TextView tv_titile;
	private EditText et_content;
	private ImageView iv_clear;
	private Dialog dialog;
	/**
	 * Taken from the "name" extra and used only to prefill the edit box.
	 */
	private String groupname;

	private InteractiveData iInteractiveData;
	private RelativeLayout rl_right;
	/**
	 * Comes from the "gid" extra and is 0 when that extra is absent; it is sent in the request and
	 * also used to look up the local group.
	 */
	private long groupID;
	/**
	 * Loaded once in onCreate; the success callback renames and saves this same object only after
	 * the server accepts the change.
	 */
	private Group group = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_update_nickname);
		initView();
		iInteractiveData = InteractiveData.interactiveData;
		groupname = getIntent().getStringExtra("name");
		groupID = getIntent().getLongExtra("gid", 0);
		group = iInteractiveData.queryGroupWithGroupID(groupID);

		// Filling the text here fires the watcher added in initView, so a non-empty old name makes
		// the clear icon visible.
		setData();

	}

	private void setData() {
		et_content.setText(TextUtils.isEmpty(groupname) ? "" : groupname);
		// Puts the cursor at the trimmed length, which is always within bounds; for " ab" (length
		// 3, trimmed 2) it lands at index 2.
		et_content.setSelection(et_content.getText().toString().trim().length());

	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_right = (TextView) findViewById(R.id.tv_right);
		tv_titile = (TextView) findViewById(R.id.tv_title);
		rl_right = (RelativeLayout) findViewById(R.id.rl_right);
		et_content = (EditText) findViewById(R.id.et_content);
		iv_clear = (ImageView) findViewById(R.id.iv_clear);

		et_content.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
		// The box is still empty at this point, so the cursor goes to 0; setData repeats this once
		// there is text.
		et_content.setSelection(et_content.getText().toString().trim().length());

		rl_right.setVisibility(View.VISIBLE);
		tv_right.setText("保存");
		tv_titile.setText("群聊名称");

		iv_back.setOnClickListener(this);
		rl_right.setOnClickListener(this);
		iv_clear.setOnClickListener(this);

		et_content.addTextChangedListener(EtContentChangeListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.rl_right:
			// Whitespace-only input counts as empty, so "   " gets a toast and no request is sent.
			if (TextUtils.isEmpty(et_content.getText().toString().trim())) {
				Utils.toastShort(this, "内容不能为空");
				return;
			}
			Personalized();
			break;
		case R.id.iv_clear:
			et_content.setText("");
			iv_clear.setVisibility(View.GONE);
			break;
		default:
			break;
		}

	}

	private void Personalized() {
		// The dialog is shown before the call, and every callback branch dismisses it.
		dialog = LoadingDialog.createLoadingDialog(UpdateGroupnameAct.this, "保存中...");
		dialog.show();
		final String personalized = et_content.getText().toString().trim();
		JSONObject Jo = new JSONObject();
		// The same ID goes into the body as "oi" and onto the request as its message ID.
		final String messageID = LYUUID.randomUUID();
		Jo.put("oi", messageID);
		// Request code 55: rename the group
		Jo.put("cd", MessageTradeCode.GROUPNAMECHANGEDREQ);

		// The request body ends up as {"oi": id, "cd": code, "ct": {"nm": name, "gid": groupID}}.
		JSONObject JO = new JSONObject();
		JO.put("nm", personalized);
		JO.put("gid", groupID);
		Jo.put("ct", JO);

		CallMessageRequest request = new CallMessageRequest();
		request.setMessageID(messageID);
		request.setMessageType(MessageType.PUBLISH.getType());
		request.setJSONObject(Jo);
		request.setAttachment(null);
		ServiceCall.asyncCallRequestServerData(request, new RemoteCallback() {

			@Override
			public void success(CallMessageResponse response) {

				// Two levels must pass: the transport ack code must be 0, and the server's "ak"
				// must also be 0.
				if (null != response && response.getAckCode() == 0) {

					JSONObject RspJO = response.getJSONObject();
					String ad = RspJO.getString("ad");
					Integer ak = RspJO.getInteger("ak");
					// A nonzero "ak" means the server refused; its description "ad" is shown, and
					// the activity stays open so the user can retry.
					if (ak != 0) {
						dialog.dismiss();
						Utils.toastShort(UpdateGroupnameAct.this, ad);
					} else {
						// A failure in the local save only shows a toast; the broadcasts and
						// finish still run afterwards.
						try {
							group.setGroupName(personalized);
							iInteractiveData.saveGroup(group);
							System.out.println("setGroupName=:" + group.getGroupName());
						} catch (Exception e) {
							e.printStackTrace();
							Utils.toastShort(UpdateGroupnameAct.this, "服务器返回的错误描述：" + ad);
						}
						dialog.dismiss();

						// Carries the group ID and the name read back from the updated group.
						Intent intent = new Intent("com.mirevik.im.ACTION_UPDATE_GROUPNAME");
						intent.putExtra("gid", group.getGroupID());
						intent.putExtra("chat_name", group.getGroupName());
						sendBroadcast(intent);
						
						// These two broadcasts carry no extras and only signal that group data
						// changed.
						Intent intent3 = new Intent("com.mirevik.im.GROUP_UPDATE_SIGNACT");
						UpdateGroupnameAct.this.sendBroadcast(intent3);

						Intent intents = new Intent("com.mirevik.im.UPDATE_GROUPLISTACT");
						UpdateGroupnameAct.this.sendBroadcast(intents);

						UpdateGroupnameAct.this.finish();
					}
				} else {
					dialog.dismiss();
					Utils.toastShort(UpdateGroupnameAct.this, getString(R.string.baocunshibai));
				}
			}

			@Override
			public void failed(int errorCode) {
				dialog.dismiss();
				Utils.toastShort(UpdateGroupnameAct.this, getString(R.string.baocunshibai));
			}
		});
	}

	/**
	 * Initialized at construction, so it already exists when initView registers it during
	 * onCreate.
	 */
	private TextWatcher EtContentChangeListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Uses the untrimmed length, so text made only of spaces still shows the clear icon.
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
