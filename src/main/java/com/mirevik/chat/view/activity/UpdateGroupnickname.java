/*
 * Lets the user change their own nickname inside a group. The old nickname, group ID and user ID
 * arrive as intent extras, and the nickname is edited in a box capped at ten characters. Saving
 * sends a publish request carrying the new nickname and the group ID. When the server accepts it,
 * the nickname is saved locally as a group member record, one broadcast is sent and the activity
 * closes. Otherwise the dialog is dismissed and a toast explains the failure.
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
import com.mirevik.im.model.GroupMember;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.RemoteCallback;
import com.mirevik.im.remotecall.ServiceCall;

public class UpdateGroupnickname extends BaseActivity implements View.OnClickListener {

	private ImageView iv_back;
	private TextView tv_right;
	private TextView tv_titile;
	private EditText et_content;
	private ImageView iv_clear;
	private Dialog dialog;
	/**
	 * Taken from the "name" extra and used only to prefill the edit box.
	 */
	private String groupnickname;

	private InteractiveData iInteractiveData;
	private RelativeLayout rl_right;
	/**
	 * Comes from the "gid" extra and is 0 when absent; it is used both in the request and in the
	 * local record.
	 */
	private long groupID;
	private Group group;
	private GroupMember groupMember;
	/**
	 * Comes from the "uid" extra and is 0 when absent; it is not sent to the server and is used
	 * only for the local member record.
	 */
	private long userID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_update_nickname);
		initView();
		// The group, user and nickname are set on this member right before it is saved after a
		// successful reply.
		groupMember = new GroupMember();
		iInteractiveData = ServiceCall.getInteractiveData();
		groupnickname = getIntent().getStringExtra("name");
		groupID = getIntent().getLongExtra("gid", 0);
		userID = getIntent().getLongExtra("uid", 0);

		// Runs after initView, so the watcher sees the prefilled text and shows the clear icon.
		setData();

	}

	private void setData() {
		et_content.setText(TextUtils.isEmpty(groupnickname) ? "" : groupnickname);
		// The cursor goes to the trimmed length; for "ab " that is index 2, before the trailing
		// space.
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
		// Runs while the box is empty, so the cursor goes to 0; setData moves it once text exists.
		et_content.setSelection(et_content.getText().toString().trim().length());

		rl_right.setVisibility(View.VISIBLE);
		tv_right.setText("保存");
		tv_titile.setText("修改本人群昵称");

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
			// Trimming first rejects whitespace-only input before any request is made.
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
		// The trimmed text is read before the dialog appears and is both sent and stored locally.
		final String personalized = et_content.getText().toString().trim();
		dialog = LoadingDialog.createLoadingDialog(UpdateGroupnickname.this, "保存中...");
		dialog.show();
		JSONObject Jo = new JSONObject();
		// The same ID is used as "oi" in the body and as the request's message ID.
		final String messageID = LYUUID.randomUUID();
		Jo.put("oi", messageID);
		// Request code 81: change own nickname in the group
		Jo.put("cd", MessageTradeCode.GROUPUSERNICKCHANGEDREQ);

		// The body sends only the nickname and group ID; the user ID does not go into the request.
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

				// Success needs a transport ack code of 0 and a server "ak" of 0.
				if (null != response && response.getAckCode() == 0) {

					JSONObject RspJO = response.getJSONObject();
					Integer ak = RspJO.getInteger("ak");
					String ad = RspJO.getString("ad");
					// A nonzero "ak" shows the server's description "ad" and keeps the screen
					// open.
					if (ak != 0) {
						dialog.dismiss();
						Utils.toastShort(UpdateGroupnickname.this, ad);
					} else {
						// Any exception from the local save is only printed, with no toast, and
						// the flow still dismisses, broadcasts and finishes.
						try {
							groupMember.setGroupID(groupID);
							groupMember.setUserID(userID);
							groupMember.setNick(personalized);
							iInteractiveData.saveGroupMember(groupMember);
							System.out.println("setNick=:" + groupMember.getNick());
						} catch (Exception e) {
							e.printStackTrace();
						}

						dialog.dismiss();
						// Only this one extra-less broadcast is sent here; no name-change
						// broadcast follows a nickname edit.
						Intent intent3 = new Intent("com.mirevik.im.GROUP_UPDATE_SIGNACT");
						UpdateGroupnickname.this.sendBroadcast(intent3);
						UpdateGroupnickname.this.finish();
					}
				} else {
					dialog.dismiss();
					Utils.toastShort(UpdateGroupnickname.this, getString(R.string.baocunshibai));
				}
			}

			@Override
			public void failed(int errorCode) {
				dialog.dismiss();
				Utils.toastShort(UpdateGroupnickname.this, getString(R.string.baocunshibai));
			}
		});

	}

	/**
	 * A field initializer, so it exists before onCreate calls initView.
	 */
	private TextWatcher EtContentChangeListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Uses the raw length, so spaces alone still show the clear icon.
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
