/*
 * Shows the shared language list from MyApplication, lets the user keep exactly one entry checked
 * and saves the choice to the server. onCreate checks the entry whose code matches
 * MyApplication.localLanguage. The confirm button takes the checked entry's code and name and
 * sends a profile update carrying them with the current sign info. On success it updates the local
 * store and the in-memory language and user, then returns the name and code to the caller through
 * setResult.
 */
package com.mirevik.chat.view.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.adapter.ChooseLanguageAdapter;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.dialog.LoadingDialog;
import com.mirevik.common.LYUUID;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.RemoteCallback;
import com.mirevik.im.remotecall.ServiceCall;
import com.mirevik.language.Language;

public class ChooseLanguageAct extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ListView listview;
	private ChooseLanguageAdapter adapter;
	private ImageView iv_back;
	private RelativeLayout rl_right;
	private Dialog loadDialog;
	private TextView tv_title, tv_right;
	/**
	 * Filled from the checked entry in onClick and read later by the asynchronous callback.
	 */
	private String simple_name = "", name = "";
	private InteractiveData iInteractiveData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.act_choose_language);
		iInteractiveData = InteractiveData.interactiveData;
		initView();
		// Checked flags live on the shared list objects, so they are reset here from the current
		// language to drop any selection left by an earlier visit.
		for (int i = 0; i < MyApplication.languageList.size(); i++) {
			if (MyApplication.localLanguage.getCode().equals(
					MyApplication.languageList.get(i).getSimple_name())) {
				MyApplication.languageList.get(i).setChecked(true);
			} else {
				MyApplication.languageList.get(i).setChecked(false);
			}
		}
		adapter = new ChooseLanguageAdapter(ChooseLanguageAct.this,
				MyApplication.languageList);
		listview.setAdapter(adapter);
		listview.setPressed(false);
		listview.setClickable(false);
	}

	private void initView() {
		listview = (ListView) findViewById(R.id.listview_choose_language);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_right = ((TextView) findViewById(R.id.tv_right));
		rl_right = ((RelativeLayout) findViewById(R.id.rl_right));
		tv_right.setText("确定");
		rl_right.setVisibility(View.VISIBLE);
		tv_title.setText("选择语种");
		iv_back.setOnClickListener(this);
		rl_right.setOnClickListener(this);
		listview.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.rl_right:
			boolean flag = false;
			// The last checked entry wins, though onItemClick keeps at most one checked.
			for (int i = 0; i < MyApplication.languageList.size(); i++) {
				if (MyApplication.languageList.get(i).isChecked()) {
					simple_name = MyApplication.languageList.get(i)
							.getSimple_name();
					name = MyApplication.languageList.get(i).getName();
					flag = true;
				}
			}
			if (!flag) {
				Utils.toastShort(ChooseLanguageAct.this, "请选择一种语言");
			} else {
				updateInfo();
			}
			break;
		default:
			break;
		}
	}

	private void updateInfo() {
		loadDialog = LoadingDialog.createLoadingDialog(this, "");
		loadDialog.show();
		JSONObject json = new JSONObject();
		String serial = LYUUID.randomUUID();
		json.put("oi", serial);
		json.put("cd", MessageTradeCode.UPDATEPROFILEINFO);
		JSONObject jsonobj = new JSONObject();
		// The sign info is sent unchanged, so the server update changes only the language code.
		jsonobj.put("sn", MyApplication.user.getSignInfo());
		jsonobj.put("ln", simple_name);// 语言
		jsonobj.put("ad", "");
		json.put("ct", jsonobj);
		CallMessageRequest callRequest = new CallMessageRequest();
		callRequest.setMessageID(serial);
		callRequest.setMessageType(MessageType.PUBLISH.getType());
		callRequest.setJSONObject(json);
		callRequest.setAttachment(null);
		ServiceCall.asyncCallRequestServerData(callRequest,
				new RemoteCallback() {

					@Override
					public void success(CallMessageResponse response) {
						try {
							if (response != null && response.getAckCode() == 0) {
								// The language is written to the local store for the last
								// signed-in user before the in-memory state changes; an exception
								// here reaches the catch below.
								iInteractiveData.updateUserLanguage(
										simple_name,
										SessionConfig
												.getLastUserID(ChooseLanguageAct.this));
								if (loadDialog != null) {
									loadDialog.dismiss();
								}
								MyApplication.localLanguage = Language
										.toLanguage(simple_name);
								MyApplication.user.setLanguage(simple_name);
								Intent intent = new Intent();
								intent.putExtra("language_name", name);
								intent.putExtra("language_simple_name",
										simple_name);
								// The caller receives both the display name and the code under the
								// extras language_name and language_simple_name.
								setResult(Activity.RESULT_OK, intent);
								finish();
							} else {
								if (loadDialog != null) {
									loadDialog.dismiss();
								}
								Utils.toastShort(ChooseLanguageAct.this,
										getString(R.string.baocunshibai));
							}
						} catch (Exception e) {
							if (loadDialog != null) {
								loadDialog.dismiss();
							}
							e.printStackTrace();
							Utils.toastShort(ChooseLanguageAct.this,
									getString(R.string.baocunshibai));
						}
					}

					@Override
					public void failed(int errorCode) {
						if (loadDialog != null) {
							loadDialog.dismiss();
						}
						Utils.toastShort(ChooseLanguageAct.this,
								getString(R.string.baocunshibai));
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Tapping the already checked row does nothing; otherwise the tapped row becomes checked
		// and every other row is cleared, so one entry stays checked.
		if (MyApplication.languageList.get(position).isChecked()) {
			return;
		} else {
			MyApplication.languageList.get(position).setChecked(
					!MyApplication.languageList.get(position).isChecked());
			for (int i = 0; i < MyApplication.languageList.size(); i++) {
				if (position != i) {
					MyApplication.languageList.get(i).setChecked(false);
				}
			}
			adapter.setSelect(position);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting the field to null after dismissing keeps a late callback from dismissing this
		// dialog a second time.
		if (loadDialog != null) {
			loadDialog.dismiss();
			loadDialog = null;
		}
	}
}
