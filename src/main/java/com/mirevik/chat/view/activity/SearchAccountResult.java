/*
 * Shows the profile of an account found by search and lets the current user send it a friend
 * request. onCreate reads the account id and display fields from the launching Intent, binds the
 * views, then initData either shows the locally stored user or fetches it through getUserInfo. The
 * send button runs submit, which posts an add-friend request. On an acknowledged reply,
 * getContactorInfo fetches the target's profile again and stores it in a verification record
 * together with the typed greeting, and sendOK then returns to MainActivity. All three server
 * calls share the loadingDialog field, replacing it before each show.
 */
package com.mirevik.chat.view.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.dialog.LoadingDialog;
import com.mirevik.chat.widget.RoundAngleImageView;
import com.mirevik.common.DateUtil;
import com.mirevik.common.LYUUID;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.model.ContacterVerify;
import com.mirevik.im.model.User;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.RemoteCallback;
import com.mirevik.im.remotecall.ServiceCall;
import com.mirevik.language.Language;

import java.util.Date;

/**
 * 搜索到的账号详情
 */
public class SearchAccountResult extends BaseActivity implements View.OnClickListener {
	private ImageView iv_back,iv_clear;
	private TextView tv_titile;
	/**
	 * Local store for users and verification records, obtained in onCreate and used by initData
	 * and the response callbacks.
	 */
	private InteractiveData iInteractiveData;
	/**
	 * Target account id from the "user_id" extra, 0 when the extra is absent; it is sent in every
	 * request and used as the local lookup key.
	 */
	private long uid;
	private String sign;
	private String language;
	private String userName;
	private Button btn_send;
	/**
	 * Image path from the Intent, handed to ShowImageAct when the avatar is tapped.
	 */
	private String imgPath;
	private EditText et_content;
	private User user;
	private ScrollView scrollview;
	/**
	 * Kept in a field rather than a local because getContactorInfo's success callback copies it
	 * into the verification record after the call returns.
	 */
	private String messageID;
	/**
	 * Each request creates a new dialog here before showing it, so any later dismiss acts on
	 * whichever dialog was created last.
	 */
	private Dialog loadingDialog;
	private RoundAngleImageView image_head;
	private TextView tv_nickname;
	private TextView tv_sign;
	private TextView tv_language;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_search_accout_result);
		// Must be set before initData runs, because initData queries it immediately.
		iInteractiveData = ServiceCall.getInteractiveData();
		uid=getIntent().getLongExtra("user_id", 0);
		userName=getIntent().getStringExtra("user_name");
		imgPath=getIntent().getStringExtra("image_path"); 
		sign=getIntent().getStringExtra("sign");
		language=getIntent().getStringExtra("language_name");
		// initView has to come first, since showData writes into the views that initView binds.
		initView();
		initData();
	}
	/**
	 * 下载用户信息
	 */
	private void getUserInfo(){
		try {
			loadingDialog = LoadingDialog.createLoadingDialog(SearchAccountResult.this, "");
			loadingDialog.show();
			// Request envelope: "oi" carries the message id, "cd" the trade code and "ct" the
			// payload, which here holds only the target uid.
			JSONObject json = new JSONObject();
			String messageID = LYUUID.randomUUID();
			json.put("oi", messageID);
			json.put("cd", Integer.valueOf(MessageTradeCode.REQUESTFRIENDINFO));
			JSONObject jsonContext = new JSONObject();
			jsonContext.put("uid", Long.valueOf(uid));
			json.put("ct", jsonContext);
			CallMessageRequest request = new CallMessageRequest();
			request.setMessageID(messageID);
			request.setMessageType(MessageType.PUBLISH.getType());
			request.setJSONObject(json);
			request.setAttachment(null);
			System.out.println("开始下载用户》》》"+uid);
			ServiceCall.asyncCallRequestServerData(request,
					new RemoteCallback() {

						@Override
						public void failed(int errorCode) {
							loadingDialog.dismiss();
							Utils.toastShort(SearchAccountResult.this, "请求失败");
						}

						@Override
						public void success(CallMessageResponse resonse) {//等待服务器回应
							// The dialog is dismissed for every response.
							loadingDialog.dismiss();
							// A null response or any non-zero ack code counts as a failure; only
							// ack 0 goes on to parsing.
							if( resonse==null || resonse.getAckCode()!=0){
								Utils.toastShort(SearchAccountResult.this, "请求失败");
							}
							if( resonse!=null && resonse.getAckCode()==0){
								JSONObject	jsonRS=resonse.getJSONObject();
								// An acknowledged reply without a body leaves the screen as it is
								// and shows no toast.
								if(jsonRS==null) return;
								try {
									JSONObject	jsonContext=jsonRS.getJSONObject("ct");
									User user=new User(); 
									user.setNick(jsonContext.getString("nm"));
									user.setAvatar(jsonContext.getString("au"));
									user.setSignInfo(jsonContext.getString("sn"));
									user.setPhone(jsonContext.getString("ph"));
									user.setLanguage(jsonContext.getString("ln"));
									user.setSex(jsonContext.getString("sex"));
									user.setAccount(jsonContext.getString("acc"));
									// With fastjson, getLongValue gives 0 for a missing key, while
									// getString gives null, so absent text fields are stored as
									// null.
									user.setUserVersion(jsonContext.getLongValue("uv"));
									user.setDeptID(jsonContext.getLongValue("dp"));
									// The reply carries no id, so the requested uid is set,
									// letting saveUser store the record under the key that
									// initData looks up.
									user.setUserID(uid);
									iInteractiveData.saveUser(user);
									showData(user);
									System.out.println("下载用户成功》》》"+uid+">>>"+jsonContext.toJSONString());
								} catch (Exception e) {
									e.printStackTrace();		
								}
							
							}
						
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**下载用户信息
	 */
	private void getContactorInfo(){
		try {
			loadingDialog = LoadingDialog.createLoadingDialog(SearchAccountResult.this, "");
			loadingDialog.show();
			JSONObject json = new JSONObject();
			messageID = LYUUID.randomUUID();
			json.put("oi", messageID);
			json.put("cd", Integer.valueOf(MessageTradeCode.REQUESTFRIENDINFO));
			JSONObject jsonContext = new JSONObject();
			jsonContext.put("uid", Long.valueOf(uid));
			json.put("ct", jsonContext);
			CallMessageRequest request = new CallMessageRequest();
			request.setMessageID(messageID);
			request.setMessageType(MessageType.PUBLISH.getType());
			request.setJSONObject(json);
			request.setAttachment(null);
			ServiceCall.asyncCallRequestServerData(request,
					new RemoteCallback() {

						@Override
						public void failed(int errorCode) {
							// Even a failed call ends in sendOK, because this method only runs
							// after submit's friend request was acknowledged.
							sendOK();
						}

						@Override
						public void success(CallMessageResponse resonse) {//等待服务器回应
							// On a non-zero ack nothing is saved and the dialog is not dismissed
							// here, but sendOK still dismisses it below.
							if( resonse!=null && resonse.getAckCode()==0){
								loadingDialog.dismiss();
								JSONObject	jsonRS=resonse.getJSONObject();
								if(jsonRS!=null) {
									try {
										ContacterVerify verify=new ContacterVerify();
										verify.setMessageID(messageID);
										verify.setOccurTime(DateUtil.formatLongDate(new Date()));
										verify.setReaded(true);
										verify.setStatus(2);
										verify.setTradeCode(MessageTradeCode.REQUESTFRIENDINFO);
										// The sender is the last logged-in user id kept by
										// SessionConfig.
										verify.setFromUserID(SessionConfig.getLastUserID(SearchAccountResult.this));
										// The greeting is read from the edit box at the moment the
										// reply arrives.
										verify.setVerifyData(et_content.getText().toString());
										JSONObject	jsonContext=jsonRS.getJSONObject("ct");
										User user=new User(); 
										user.setNick(jsonContext.getString("nm"));
										user.setAvatar(jsonContext.getString("au"));
										user.setSignInfo(jsonContext.getString("sn"));
										user.setPhone(jsonContext.getString("ph"));
										user.setLanguage(jsonContext.getString("ln"));
										user.setSex(jsonContext.getString("sex"));
										user.setAccount(jsonContext.getString("acc"));
										user.setUserVersion(jsonContext.getLongValue("uv"));
										user.setDeptID(jsonContext.getLongValue("dp"));
										user.setUserID(uid);
										verify.setUser(user);
										iInteractiveData.saveContacterVerify(verify);								
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
							}
							// Runs for every success callback, whether or not a record was saved,
							// so the screen always closes once the profile call returns.
							sendOK();
						
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**跳转
	 */
	private void sendOK() {
		// Shared exit for both outcomes of getContactorInfo: it dismisses that call's dialog,
		// opens MainActivity and finishes this activity.
		Utils.toastShort(SearchAccountResult.this, "发送成功");
		loadingDialog.dismiss();
		toAct(MainActivity.class, null);
		finish();
	}
	/**
	 * 初始化数据
	 */
	private void initData() {
		try {
			// When the stored user has an empty language, it is shown at once and getUserInfo
			// later redraws the views when the reply arrives.
			user=iInteractiveData.queryUserFromUserID(uid);
			//如果本地没有用户信息或语言为空，则重新下载
			if(user==null){
				getUserInfo();
			}else{
				if(TextUtils.isEmpty(user.getLanguage())){
					getUserInfo();
				}
				showData(user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	/**
	 * 刷新数据
	 * @param user
	 */
	private void showData(User user){
		setHeadImg(this,user.getAvatar(),image_head, R.drawable.avatar);
		tv_nickname.setText(user.getNick());
		// The stored language is a code that Language.toLanguage maps to a display name; an empty
		// code shows blank instead of being converted.
		tv_language.setText(TextUtils.isEmpty(user.getLanguage())?"":Language.toLanguage(user.getLanguage()).getName());
		tv_sign.setText(!TextUtils.isEmpty(user.getSignInfo())?user.getSignInfo():"");
	}
	/**
	 * 初始化界面
	 */
	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_titile = (TextView) findViewById(R.id.tv_title);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_sign = (TextView) findViewById(R.id.tv_sign);
		tv_language = (TextView) findViewById(R.id.tv_language);
		et_content=(EditText) findViewById(R.id.et_content);
		btn_send=(Button) findViewById(R.id.btn_send);
		iv_clear=(ImageView) findViewById(R.id.iv_clear);
		image_head=(RoundAngleImageView) findViewById(R.id.image_head);
		scrollview =(ScrollView) findViewById(R.id.scrollview);
		// The greeting is prefilled as "我是" plus the current user's nickname.
		et_content.setText("我是"+MyApplication.user.getNick());
		// The cursor is placed at the length of the trimmed text, so with a trailing space, for
		// example "我是Ann " (length 5 once trimmed), it sits before the space.
		et_content.setSelection(et_content.getText().toString().trim().length());
		scrollview.setVerticalScrollBarEnabled(false);
		((Button)findViewById(R.id.user_btn_send)).setVisibility(View.GONE);
		tv_titile.setText("详细资料");
		iv_back.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		iv_clear.setOnClickListener(this);
		image_head.setOnClickListener(this);
		// The watcher is attached after the prefill, so the prefill does not change iv_clear's
		// visibility, which stays as the layout sets it.
		et_content.addTextChangedListener(EtContentChangeListener);
	}
	/**
	 * 按钮监听器
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.image_head:
			Bundle bundle = new Bundle();
			// Passes the path that came with the Intent, not the avatar of the user loaded later.
			bundle.putString("image_path",this.imgPath);
			toAct(ShowImageAct.class, bundle);
			break;
		case R.id.btn_send:
			submit();
			break;
		case R.id.iv_clear:
			// Clearing the text also fires the watcher, which hides the button as well.
			et_content.setText("");
			iv_clear.setVisibility(View.GONE);
			break;
		}
	}
	/**
	 * 提交
	 */
	private void submit() {
		try {
			loadingDialog = LoadingDialog.createLoadingDialog(SearchAccountResult.this, "");
			loadingDialog.show();
			iInteractiveData.queryUserFromUserID(SessionConfig.getLastUserID(SearchAccountResult.this));
			JSONObject json = new JSONObject();
			String messageID = LYUUID.randomUUID();
			json.put("oi", messageID);
			// Add-friend payload: the sender's nickname, account and avatar from
			// MyApplication.user, the greeting under "vfd" and the target under "ui".
			json.put("cd", Integer.valueOf(MessageTradeCode.ADDFRIENDMESSAGEREQ));
			JSONObject jsonContext = new JSONObject();
			jsonContext.put("nm", MyApplication.user.getNick());
			jsonContext.put("acc", MyApplication.user.getAccount());
			jsonContext.put("au", MyApplication.user.getAvatar());
			jsonContext.put("vfd",et_content.getText().toString());
			jsonContext.put("ui", Long.valueOf(uid));
			json.put("ct", jsonContext);
			CallMessageRequest request = new CallMessageRequest();
			request.setMessageID(messageID);
			request.setMessageType(MessageType.PUBLISH.getType());
			request.setJSONObject(json);
			request.setAttachment(null);
			ServiceCall.asyncCallRequestServerData(request,
					new RemoteCallback() {

						@Override
						public void failed(int errorCode) {
							loadingDialog.dismiss();
							Utils.toastShort(SearchAccountResult.this, "请求失败");
						}

						@Override
						public void success(CallMessageResponse resonse) {//等待服务器回应
							// This call's dialog is dismissed before getContactorInfo creates and
							// shows its own.
							if( resonse!=null && resonse.getAckCode()==0){
								loadingDialog.dismiss();
								getContactorInfo();
							}else{
								loadingDialog.dismiss();
								Utils.toastShort(SearchAccountResult.this, "请求失败");
							}
						
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	private TextWatcher EtContentChangeListener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Keeps the clear button visible exactly while the box holds any text.
			if (s.length()>0) {
				iv_clear.setVisibility(View.VISIBLE);
			}else{
				iv_clear.setVisibility(View.GONE);
			}
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
		@Override
		public void afterTextChanged(Editable s) {}
	};
	// -------------------------------点击EditText外的地方隐藏键盘----------------------------------
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a press, hides the soft keyboard when Utils.isShouldHideInput reports the touch
		// against the focused view, then dispatches as usual.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (Utils.isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// Other actions go to the window first and fall back to onTouchEvent, which is the same
		// order Activity.dispatchTouchEvent uses for non-press events.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

}
