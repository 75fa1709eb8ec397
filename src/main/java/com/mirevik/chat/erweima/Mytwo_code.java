/*
 * Shows the same QR-code screen as Mytwo_Dimensionalcode, but on a plain Activity, using the
 * wode_code layout and without the title text or back button. onCreate registers the activity,
 * resolves views, starts the asynchronous QR request under a loading dialog, and then loads the
 * user's nickname and avatar synchronously. The server reply is checked at two levels, the
 * transport ack code and the body's ak field. Each branch dismisses the loading dialog before
 * showing either the rendered code or an error dialog.
 */
package com.mirevik.chat.erweima;

import android.app.Activity;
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

public class Mytwo_code extends Activity implements View.OnClickListener,
		MessageDialog_Ok.OnConfirmListenerok {

	private ImageView erweima_xingbie, erweima_touxiang, wode_erweima_img;
	private TextView erweima_nicheng, erweima_dizhi;
	/**
	 * Replaced in setdate by the queried user, or by null when the query throws.
	 */
	private User user = new User();
	private InteractiveData interactiveData = null;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wode_code);
		MyApplication.getInstance().addActivity(this);
		// Fetched before setdate, which depends on it.
		interactiveData = ServiceCall.getInteractiveData();
		initView();
		uperweima();
		setdate();
	}

	public void setdate() {

		try {
			user = interactiveData.queryUserFromUserID(SessionConfig
					.getLastUserID(this));

		} catch (Exception e) {
			e.printStackTrace();
			// The exception is printed and user becomes null, so the nickname and avatar keep
			// their layout defaults.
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
		// The image gets this activity as its click listener, but onClick is empty, so taps have
		// no effect.
		wode_erweima_img.setOnClickListener(this);
	}

	// 调起二位生成信息获取

	public void uperweima() {

		// 创建带文字的loading框
		dialog = LoadingDialog.createLoadingDialog(Mytwo_code.this, "获取二维码中...");
		dialog.show();

		JSONObject obj = new JSONObject();
		// One random id serves as both the request's message id and the oi field of the body.
		final String messageID = LYUUID.randomUUID();
		obj.put("oi", messageID);
		obj.put("cd", Integer.valueOf(MessageTradeCode.UPQRCODE));

		CallMessageRequest createQrequest = new CallMessageRequest();
		createQrequest.setMessageID(messageID);
		createQrequest.setMessageType(MessageType.PUBLISH.getType());
		createQrequest.setJSONObject(obj);
		createQrequest.setAttachment(null);

		ServiceCall
				.asyncCallRequestServerData(createQrequest, new RemoteCallback() {

					@Override
					public void success(CallMessageResponse callMessageResponse) {
						int ackCode = callMessageResponse.getAckCode();
						// Transport-level failure: -1 gets the timeout text, any other non-zero
						// code gets the failure text, and the body is skipped.
						if (ackCode != 0) {
							if (ackCode == -1) {
								dialog.dismiss();
								new MessageDialog_Ok(Mytwo_code.this,
										R.style.dialog_base, "获取二维码超时!",
										Mytwo_code.this).show();
							} else {
								dialog.dismiss();
								new MessageDialog_Ok(Mytwo_code.this,
										R.style.dialog_base, "获取二维码失败!",
										Mytwo_code.this).show();
							}
							return;
						}
						JSONObject jsonObject = callMessageResponse
								.getJSONObject();
						Integer ack = jsonObject.getInteger("ak");
						String attachment = jsonObject.getString("ad");
						// ak 0 carries the code string in ct.bar; any other ak shows the server's
						// ad text in the dialog.
						if (ack == 0) {
							JSONObject msgContents = jsonObject
									.getJSONObject("ct");
							String barCodeStr = msgContents.getString("bar");
							try {
								dialog.dismiss();

								// Any exception from encoding or setting the image is caught and
								// shown with its text.
								Bitmap twoDcode = EncodingHandler
										.createQRCode(barCodeStr, 1000);
								wode_erweima_img.setImageBitmap(twoDcode);

							} catch (Exception e) {
								e.printStackTrace();
								dialog.dismiss();
								new MessageDialog_Ok(Mytwo_code.this,
										R.style.dialog_base, "获取二维码信息失败:"
												+ e, Mytwo_code.this).show();

							}

						} else {
							dialog.dismiss();
							new MessageDialog_Ok(Mytwo_code.this,
									R.style.dialog_base, attachment,
									Mytwo_code.this).show();
						}
					}

					@Override
					public void failed(int errorCode) {
						dialog.dismiss();
						new MessageDialog_Ok(Mytwo_code.this,
								R.style.dialog_base, "请求超时！", Mytwo_code.this)
								.show();
					}

				});
	}

	private void setHeadImg() {
		BaseActivity.setHeadImg(this, user.getAvatar(), erweima_touxiang,
				R.drawable.avatar);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onConfirm1() {

	}

}
