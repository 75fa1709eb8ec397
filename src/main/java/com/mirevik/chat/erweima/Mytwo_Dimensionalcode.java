/*
 * Displays the signed-in user's QR code: asks the IM server for the user's code string, renders it
 * into an image with EncodingHandler, and fills in the nickname and avatar from locally queried
 * user data. onCreate looks up views first, then starts the asynchronous QR request behind a
 * loading dialog, then loads the user synchronously, so the profile text may appear before the
 * code image. Each outcome of the request dismisses the loading dialog. On an error it shows a
 * MessageDialog_Ok whose confirm callback is this activity's empty onConfirm1.
 */
package com.mirevik.chat.erweima;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.dialog.LoadingDialog;
import com.mirevik.chat.dialog.MessageDialog_Ok;
import com.mirevik.common.LYUUID;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.model.User;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.RemoteCallback;
import com.mirevik.im.remotecall.ServiceCall;
import com.mirevik.zxing.encode.EncodingHandler;

public class Mytwo_Dimensionalcode extends BaseActivity implements
		View.OnClickListener, MessageDialog_Ok.OnConfirmListenerok {

	private ImageView erweima_xingbie, erweima_touxiang, wode_erweima_img,
			erweima_fanhui;
	private TextView erweima_nicheng, erweima_dizhi, biaoti;
	/**
	 * Replaced in setdate by the queried user, or by null when the query throws.
	 */
	private User user = new User();
	private InteractiveData interactiveData = null;
	/**
	 * Loading dialog shared between uperweima and its callback, which dismisses it on every path.
	 */
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wode_dimensionalcode);
		interactiveData = ServiceCall.getInteractiveData();
		MyApplication.getInstance().addActivity(this);
		initView();
		uperweima();
		setdate();
	}

	public void setdate() {

		try {
			// Any exception is printed and sets user to null, which leaves the nickname and avatar
			// views untouched.
			user = interactiveData.queryUserFromUserID(SessionConfig
					.getLastUserID(this));

		} catch (Exception e) {
			e.printStackTrace();
			user = null;
		}

		if (user != null) {
			erweima_nicheng.setText(user.getNick());
			setHeadImg();
		}
	}

	public void initView() {

		erweima_xingbie = (ImageView) findViewById(R.id.erweima_xiebie);
		erweima_touxiang = (ImageView) findViewById(R.id.erweima_touxiang);
		erweima_nicheng = (TextView) findViewById(R.id.erweima_nicheng);
		erweima_dizhi = (TextView) findViewById(R.id.erweima_dizhi);
		wode_erweima_img = (ImageView) findViewById(R.id.wode_erweima_img);
		erweima_fanhui = (ImageView) findViewById(R.id.erweima_fanhui);

		biaoti = (TextView) findViewById(R.id.biaoti);

		biaoti.setText("我的二维码");

		erweima_fanhui.setOnClickListener(this);
		wode_erweima_img.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// Only the back icon acts; clicks on the QR image reach the default branch and do nothing.
		switch (v.getId()) {

		case R.id.erweima_fanhui:

			this.finish();

			break;

		default:
			break;
		}

	}

	// 调起二位生成信息获取

	public void uperweima() {

		// 创建带文字的loading框
		dialog = LoadingDialog.createLoadingDialog(Mytwo_Dimensionalcode.this,
				"获取二维码中...");
		dialog.show();

		JSONObject obj = new JSONObject();
		// The same random id is used both as the request's message id and as the oi field of the
		// JSON body.
		final String messageID = LYUUID.randomUUID();
		obj.put("oi", messageID);
		obj.put("cd", Integer.valueOf(MessageTradeCode.UPQRCODE));

		CallMessageRequest createQrequest = new CallMessageRequest();
		createQrequest.setMessageID(messageID);
		createQrequest.setMessageType(MessageType.PUBLISH.getType());
		createQrequest.setJSONObject(obj);
		createQrequest.setAttachment(null);

		ServiceCall.asyncCallRequestServerData(createQrequest,
				new RemoteCallback() {

					@Override
					public void success(CallMessageResponse callMessageResponse) {
						int ackCode = callMessageResponse.getAckCode();
						// A non-zero transport ack code ends here: -1 shows the timeout message,
						// any other value shows the generic failure message, and the response body
						// is not read.
						if (ackCode != 0) {
							if (ackCode == -1) {
								dialog.dismiss();
								new MessageDialog_Ok(
										Mytwo_Dimensionalcode.this,
										R.style.dialog_base, "获取二维码超时!",
										Mytwo_Dimensionalcode.this).show();
							} else {
								dialog.dismiss();
								new MessageDialog_Ok(
										Mytwo_Dimensionalcode.this,
										R.style.dialog_base, "获取二维码失败!",
										Mytwo_Dimensionalcode.this).show();
							}
							return;
						}
						JSONObject jsonObject = callMessageResponse
								.getJSONObject();
						// Once the transport ack code is zero, the body's own ak field decides the
						// outcome: 0 means the code string is in ct.bar, and any other value shows
						// the ad text to the user as it stands.
						Integer ack = jsonObject.getInteger("ak");
						String attachment = jsonObject.getString("ad");
						if (ack == 0) {
							JSONObject msgContents = jsonObject
									.getJSONObject("ct");
							String barCodeStr = msgContents.getString("bar");
							try {
								dialog.dismiss();

								// Encoding errors are caught below and shown with the exception
								// text appended.
								Bitmap twoDcode = EncodingHandler
										.createQRCode(barCodeStr, 1000);
								wode_erweima_img.setImageBitmap(twoDcode);

							} catch (Exception e) {
								e.printStackTrace();
								dialog.dismiss();
								new MessageDialog_Ok(
										Mytwo_Dimensionalcode.this,
										R.style.dialog_base, "获取二维码信息失败:"
												+ e,
										Mytwo_Dimensionalcode.this).show();

							}

						} else {
							dialog.dismiss();
							new MessageDialog_Ok(Mytwo_Dimensionalcode.this,
									R.style.dialog_base, attachment,
									Mytwo_Dimensionalcode.this).show();
						}
					}

					@Override
					public void failed(int errorCode) {
						dialog.dismiss();
						new MessageDialog_Ok(Mytwo_Dimensionalcode.this,
								R.style.dialog_base, "请求超时！",
								Mytwo_Dimensionalcode.this).show();
					}

				});
	}

	private void setHeadImg() {
		BaseActivity.setHeadImg(this, user.getAvatar(), erweima_touxiang,
				R.drawable.avatar);
	}

	@Override
	public void onConfirm1() {

	}

}
