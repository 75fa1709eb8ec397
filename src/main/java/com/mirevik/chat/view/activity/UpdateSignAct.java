/*
 * Edits the user's personal signature. onCreate loads the "sign" extra into the field. Pressing
 * save calls Personalized, which sends an asynchronous profile-update request carrying the trimmed
 * signature and the user's language. On an accepted reply it updates and persists the in-memory
 * user, broadcasts contact refreshes and closes; otherwise it dismisses the loading dialog and
 * shows a toast.
 */
package com.mirevik.chat.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

/**
 * 修改签名
 */
public class UpdateSignAct extends BaseActivity implements View.OnClickListener {

	private RelativeLayout rl_right;
	private EditText et_content;
	private ImageView iv_back;
	private TextView tv_right;
	private TextView tv_titile;
	private String sign;
	/**
	 * Obtained from ServiceCall.getInteractiveData(); used only to persist the user after a
	 * successful save.
	 */
	private InteractiveData iInteractiveData;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_update_sign);
		iInteractiveData = ServiceCall.getInteractiveData();
		sign = getIntent().getStringExtra("sign");
		initView();
		setData();
	}

	private void setData() {
		// A null or empty "sign" extra gives an empty field.
		et_content.setText(TextUtils.isEmpty(sign)?"":sign);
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
		// The signature is edited in content_content; the layout's group_content field is hidden.
		et_content = (EditText) findViewById(R.id.content_content);
		EditText group_content = (EditText) findViewById(R.id.group_content);


		group_content.setVisibility(View.GONE);
		rl_right.setVisibility(View.VISIBLE);
		tv_right.setText("保存");
		tv_titile.setText("个性签名");
		iv_back.setOnClickListener(this);
		rl_right.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.rl_right:
			// Each tap starts a new request and replaces the dialog field, and blank text is sent
			// as an empty signature.
			Personalized();
			break;
		}
	}

	/**
	 * 保存
	 */
	
	private void Personalized(){
		dialog = LoadingDialog.createLoadingDialog(this, "正在保存...");
		dialog.show();

		final String persona = et_content.getText().toString().trim();
		JSONObject jsonObject = new JSONObject();
		// The same random id serves as the "oi" field and as the message id.
		final String msgID = LYUUID.randomUUID();

		jsonObject.put("oi", msgID); // 操作标识
		jsonObject.put("cd", MessageTradeCode.UPDATEPROFILEINFO);

		JSONObject jsonContent = new JSONObject();
		jsonContent.put("sn", persona); // 个性签名
		// The language is read from MyApplication.user when sending, and "ad" is always sent
		// empty.
		jsonContent.put("ln", MyApplication.user.getLanguage()); // 语种
		jsonContent.put("ad", "");
		jsonObject.put("ct", jsonContent);
		CallMessageRequest callMessage = new CallMessageRequest();
		callMessage.setMessageID(msgID);
		callMessage.setMessageType(MessageType.PUBLISH.getType());// PUBLISH
        callMessage.setJSONObject(jsonObject); 
        callMessage.setAttachment(null);
        ServiceCall.asyncCallRequestServerData(callMessage, new RemoteCallback() {

			@Override
			public void success(CallMessageResponse response) {
				// A transport ack of 0 followed by a body "ak" of 0 means success; a transport ack
				// of -1 is treated as a timeout with its own toast; any other ack shows a generic
				// failure.
				if (response.getAckCode() == 0) {
					JSONObject obj = response.getJSONObject();
					Integer code = obj.getInteger("ak");
					if (code != 0) {
						dialog.dismiss();
						Utils.toastShort(UpdateSignAct.this,getString(R.string.baocunshibai));
					} else {
						try {
							MyApplication.user.setSignInfo(persona);
							iInteractiveData.saveUser(MyApplication.user);
						} catch (Exception e1) {
							// A persistence error is only logged; the broadcasts and finish still
							// happen.
							e1.printStackTrace();
						}
						dialog.dismiss();
						Intent intent = new Intent("com.mirevik.im.ACTION_CONTACTER_UPDATE_LOCAL");
						sendBroadcast(intent);
						Intent intent1 = new Intent("com.mirevik.im.ACTION_CONTACTER_UPDATE_NICKNAME");
						sendBroadcast(intent1);
						finish();
					}
				} else if(response.getAckCode() == -1){ // 超时
					dialog.dismiss();
						Utils.toastShort(UpdateSignAct.this,"保存超时!");
				}else {
					dialog.dismiss();
						Utils.toastShort(UpdateSignAct.this,"保存失败!");
				}
			}

			@Override
			public void failed(int errorType) {
				dialog.dismiss();
				// Unlike the nickname screen, this ignores errorType and shows only the string
				// resource.
				Utils.toastShort(UpdateSignAct.this, getString(R.string.baocunshibai));
			}
		}); 
	}
}
