/*
 * Shows the signed-in user's profile, loaded from local InteractiveData, and links to screens for
 * editing the nickname and signature, viewing the avatar and showing the QR code. An avatar change
 * runs across onActivityResult: request 1001 (gallery) or 1002 (camera) leads to crop request
 * 1003. After that the cropped image is uploaded, the server is sent an UPDATEHEAD request, and
 * then the user is saved locally and broadcasts go out. A ContactsReceiver registered in onCreate
 * and unregistered in onDestroy reloads the fields through setData whenever a nickname-update
 * broadcast arrives. The user and dialog fields are shared between these steps and the async
 * callbacks.
 */
package com.mirevik.chat.view.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.common.Constant;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.dialog.ChoosePicDialog;
import com.mirevik.chat.dialog.LoadingDialog;
import com.mirevik.chat.erweima.Mytwo_Dimensionalcode;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.common.BitmapUtil;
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
import com.mirevik.im.remotecall.UploadFileCallback;

import java.io.File;

/**
 * 个人信息界面
 */

public class PersonalInfoAct extends BaseActivity implements View.OnClickListener {

	@SuppressWarnings("unused")
	private ImageView iv_back;
	private TextView tv_title;
	private RoundAngleImageView image_head;// 用户头像
	private RelativeLayout rl_head_img;// 头像展示区域
	private TextView tv_nickname;// 用户昵称
	private TextView tv_account;// 用户账号
	private TextView tv_phone;// 用户电话号码
	private TextView tv_sign;// 用户个性签名
	private RelativeLayout rl_nickname;// 昵称区域
	private RelativeLayout rl_phone;
	private RelativeLayout rl_sign;
	private RelativeLayout rl_code;// 二维码
	private Dialog dialog;
	/**
	 * Replaced by setData. It is null when the lookup throws, and onClick then only honours the
	 * back and avatar-area clicks.
	 */
	private User user = new User();
	/**
	 * Taken from the static InteractiveData.interactiveData in onCreate, before setData first uses
	 * it.
	 */
	private InteractiveData interactiveData = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		interactiveData = InteractiveData.interactiveData;
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.act_personal_info);
		initView();
		// This receiver also fires on the nickname-update broadcast that this screen sends after
		// an avatar change, so the fields reload then too.
		receiver = new ContactsReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.mirevik.im.ACTION_CONTACTER_UPDATE_NICKNAME");
		this.registerReceiver(receiver, filter);
		setData();
	}

	private void setData() {
		try {
			// Looks the user up by the session's last user ID. Any exception leaves user null, so
			// the text views keep their layout defaults.
			user=interactiveData.queryUserFromUserID(SessionConfig.getLastUserID(this));
		} catch (Exception e) {
			e.printStackTrace();
			user=null;
		}
		if(user!=null){
			tv_nickname.setText(user.getNick());
			tv_account.setText(user.getAccount());
			tv_phone.setText(user.getPhone());
			tv_sign.setText(user.getSignInfo());
			setHeadImg(this, user.getAvatar(), image_head, R.drawable.avatar);
		}
	}

	/**
	 * 初始化布局
	 */
	private void initView() {
		image_head = (RoundAngleImageView) findViewById(R.id.image_head);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		rl_head_img = (RelativeLayout) findViewById(R.id.rl_head_img);
		rl_nickname = (RelativeLayout) findViewById(R.id.rl_nickname);
		rl_phone = (RelativeLayout) findViewById(R.id.rl_phone);
		rl_sign = (RelativeLayout) findViewById(R.id.rl_sign);
		rl_code = (RelativeLayout) findViewById(R.id.rl_code);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_account = (TextView) findViewById(R.id.tv_account);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_sign = (TextView) findViewById(R.id.tv_sign);

		tv_title.setText("个人信息");
		rl_head_img.setOnClickListener(this);
		rl_nickname.setOnClickListener(this);
		rl_phone.setOnClickListener(this);
		rl_sign.setOnClickListener(this);
		rl_code.setOnClickListener(this);
		image_head.setOnClickListener(this);
		iv_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// With no user loaded, every click except back and the avatar row is dropped, since the
		// other branches read fields of user.
		if (user == null && v.getId() != R.id.iv_back && v.getId() != R.id.rl_head_img) return;
		switch (v.getId()) {
		case R.id.iv_back:// 返回
			finish();
			break;
		case R.id.rl_head_img:// 打开相册和相机
			ChoosePicDialog.showDialog(this);
			break;
		case R.id.image_head:// 展示头像
			Bundle b = new Bundle();
			b.putString("image_path", user.getAvatar());
			toAct(ShowImageAct.class, b);
			break;
		case R.id.rl_nickname:// 修改昵称
			// Shows the cached nickname again before UpdateInfoAct opens; a changed nickname comes
			// back through the nickname-update broadcast.
			tv_nickname.setText(user.getNick());// 初始化用户昵称

			Bundle bb = new Bundle();
			bb.putString("name", user.getNick());// 昵称
			bb.putString("from", "update_nickname");// 昵称来源
			// user_id is the session user ID turned into a String by concatenation; uid is the
			// loaded user's own ID as a long.
			bb.putString("user_id", SessionConfig.getLastUserID(PersonalInfoAct.this)+"");// 请求时需要的用户id
		    bb.putLong("uid",user.getUserID());
			toAct(UpdateInfoAct.class, bb);
			break;
		case R.id.rl_sign:// 修改个性签名
			Bundle bd = new Bundle();
			bd.putString("sign", user.getSignInfo());
			toAct(UpdateSignAct.class, bd);
			break;
		case R.id.rl_code:// 二维码
			Bundle bc = new Bundle();
			bc.putLong("userID", user.getUserID());
			toAct(Mytwo_Dimensionalcode.class, bc);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// The picked gallery image's Uri goes straight to the crop step, which reports back under
		// 1003.
		case 1001:// 相册
			if (resultCode == PersonalInfoAct.RESULT_OK && data != null) {
				Uri uri = data.getData();
				ChoosePicDialog.startPhotoZoom(PersonalInfoAct.this, uri);
			}
			break;
		// Both branches crop the same fixed file, Constant.APP_DIR/IMAGE_FILE_NAME; they differ
		// only in how the File is built.
		case 1002:// 相机
			if (resultCode == PersonalInfoAct.RESULT_OK) {
				if (data != null) {
					ChoosePicDialog.startPhotoZoom(PersonalInfoAct.this, Uri.fromFile(new File(Constant.APP_DIR, ChoosePicDialog.IMAGE_FILE_NAME)));
				} else {
					ChoosePicDialog.startPhotoZoom(PersonalInfoAct.this, Uri.fromFile(new File(Constant.APP_DIR + "/" + ChoosePicDialog.IMAGE_FILE_NAME)));
				}
			}
			break;
		case 1003:// 裁剪结果
			if (resultCode == PersonalInfoAct.RESULT_OK && data != null) {
				// The loading dialog is stored in the field so that the nested upload and server
				// callbacks can dismiss it.
				dialog = LoadingDialog.createLoadingDialog(PersonalInfoAct.this,
						"上传中...");
				dialog.show();
				// Uploads the single cropped image from APP_DIR with a null remote path; the crop
				// step is expected to have written it to that location.
				ServiceCall.asyncUploadFile(true, new File[] { new File(Constant.APP_DIR, ChoosePicDialog.IMAGE_FILE_NAME) },
						new String[] { null }, 0, new UploadFileCallback("") {

							@Override
							public void finish(int state, File[] files, int[] results, String[] paths) {
								// A failed upload closes the loading dialog and reports failure.
								if (state != 0) {
									dialog.dismiss();
									Utils.toastShort(PersonalInfoAct.this, "修改失败");
									return;
								}
								// Joins every returned path into one string; with one uploaded
								// file this is just that file's server path.
								String avatarPath = "";
								for (int i = 0; i < paths.length; i++) {
									avatarPath += paths[i];
								}
								com.alibaba.fastjson.JSONObject jo = new com.alibaba.fastjson.JSONObject();
								// The same random ID goes into the body as "oi" and is set as the
								// request's message ID.
								String mid = LYUUID.randomUUID();
								jo.put("oi", mid);
								jo.put("cd", MessageTradeCode.UPDATEHEAD);// 更新头像
								
								com.alibaba.fastjson.JSONObject jo1 = new com.alibaba.fastjson.JSONObject();
								jo1.put("avu", avatarPath);
								jo.put("ct", jo1);
								CallMessageRequest request = new CallMessageRequest();
								request.setMessageID(mid);
								request.setMessageType(MessageType.PUBLISH.getType());
								request.setJSONObject(jo);
								request.setAttachment(null);
								// A final copy is needed because avatarPath is reassigned in the
								// loop and so cannot be captured by the anonymous callback.
								final String finalAvatarPath = avatarPath;
								ServiceCall.asyncCallRequestServerData(request, new RemoteCallback() {

									@Override
									public void success(
											CallMessageResponse response) {
										// The change counts only if the response is non-null, its
										// ack code is 0 and the body's "ak" value is 0; every
										// other case closes the dialog and shows the failure
										// toast.
										if(response!=null&&response.getAckCode()==0){
										 com.alibaba.fastjson.JSONObject jo = response.getJSONObject();
										 Integer ak=jo.getInteger("ak");
										 if(ak!=0){
										   dialog.dismiss();
										   Utils.toastShort(PersonalInfoAct.this, "修改失败");
										   return;
										 }
										 Bitmap bt;
										try {
											// The new avatar is shown from the local cropped file
											// scaled to 200x200, while the uploaded server path is
											// what gets stored on MyApplication.user and saved.
											bt = BitmapUtil.compressBitmap(Constant.APP_DIR + "/"
													+ ChoosePicDialog.IMAGE_FILE_NAME, 200, 200);
											  image_head.setImageBitmap(bt);
											  MyApplication.user.setAvatar(finalAvatarPath);
											  interactiveData.saveUser(MyApplication.user);
											  dialog.dismiss();
											  // The nickname-update broadcast also reaches this
											  // screen's own receiver and reloads its fields; the
											  // local-update broadcast goes to other listeners.
											  Intent intent=new android.content.Intent("com.mirevik.im.ACTION_CONTACTER_UPDATE_NICKNAME");
											  sendBroadcast(intent);
											  Intent intent2=new android.content.Intent("com.mirevik.im.ACTION_CONTACTER_UPDATE_LOCAL");
											  sendBroadcast(intent2);
										} catch (Exception e) {
											e.printStackTrace();
										}
										}else{
											 dialog.dismiss();
											 Utils.toastShort(PersonalInfoAct.this, "修改失败");
										}
									}
	
									@Override
									public void failed(int errorCode) {
										dialog.dismiss();
										Utils.toastShort(PersonalInfoAct.this, "修改失败"+errorCode);
									}
								});
							}

						});
			}
			break;
		}
	}
	private 	ContactsReceiver receiver;
	/**
	 * Reloads the profile only for the nickname-update action it was registered with.
	 */
	class ContactsReceiver extends BroadcastReceiver {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            if ("com.mirevik.im.ACTION_CONTACTER_UPDATE_NICKNAME".equals(intent.getAction())) {
	              setData();
	            }
	        }
	}
	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy, pairing the registerReceiver call in onCreate.
		if(receiver!=null){
		 unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
}
