/*
 * Drives the login screen: it reads an account, password and optional verification code, posts
 * them to the server, and on success stores the returned session data and moves to the main
 * screen. On creation it starts an asynchronous version check, requests runtime permissions, wires
 * up views, and may prefill the last account. The visibility of the code row is the state that
 * links the flows: the check-verify request, the login response and setCode show or hide it, and
 * toLogin and checkNull read it. A shared loading dialog is opened by toLogin and closed by
 * whichever login callback runs.
 */
package com.mirevik.chat.view.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.bean.LoginUserBean;
import com.mirevik.chat.common.AbstractHttpClient;
import com.mirevik.chat.common.AsyncHttpClient1;
import com.mirevik.chat.common.ConstantNet;
import com.mirevik.chat.common.FileUtils;
import com.mirevik.chat.common.PreferenceUtils;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.dialog.LoadingDialog;
import com.mirevik.chat.dialog.MessageDialog;
import com.mirevik.chat.dialog.MessageOnlyConfirmDialog;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.mirevik.im.client.IMSession;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.remotecall.ServiceCall;
import com.mirevik.language.Config;

/**
 * Serves as the click listener for every tappable view and as both button listeners of the upgrade
 * dialog shown by updateurl.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener,
		MessageDialog.OnConfirmListener, MessageDialog.OnCancelListener {

	private EditText et_phonenumber, et_password;
	private Button btn_login;
	private TextView tv_forgot_pwd, tv_register;
	private RelativeLayout rl_login;
	/**
	 * ll_code being VISIBLE means the server wants a verification code; toLogin and checkNull read
	 * that state instead of a separate flag.
	 */
	private LinearLayout ll_code, ll_bg_login;
	private PreferenceUtils pre;
	/**
	 * Created in toLogin and dismissed either by a login callback or at the end of setLoginData,
	 * so setLoginData must only run after toLogin has set it.
	 */
	private Dialog dialog;

	/**
	 * Compares dotted numeric versions segment by segment and returns -1, 0 or 1. For "1.10" vs
	 * "1.9" the first segments are both 1, then 10 > 9 gives 1, so segments compare as numbers,
	 * not text.
	 */
	public static int compare(String str1, String str2) {
	      // 验证输入合法性  
	      if ( str1 == null || str1.length() == 0 ||   
	                 str2 == null || str2.length() == 0 ) {  
	            // Both versions must be non-empty; a null or empty string throws instead of
	            // comparing.
	            throw new IllegalArgumentException("Invalid parameter!");  
	      }  
	        
	      int index1 = 0, index2 = 0;  
	      // Each pass reads one segment from both strings at their own positions, so strings with
	      // different segment widths stay aligned by segment.
	      while ( index1 < str1.length() && index2 < str2.length()  ) {  
	          int[] result1 = getValue(str1, index1);  
	          int[] result2 = getValue(str2, index2);  
	          if ( result1[0] < result2[0] ) {  
	            return -1;  
	          } else if ( result1[0] > result2[0] ){  
	            return 1;  
	          } else {  
	            // getValue returns the index of the dot (or the end), so +1 steps past the
	            // separator to the next segment.
	            index1 = result1[1] + 1;   
	            index2 = result2[1] + 1;   
	          }  
	      }  
	        
	      // Reached only when all shared segments were equal; if both strings are used up they are
	      // the same version.
	      if ( index1 >= str1.length() && index2 >= str2.length() ) {  
	          return 0;  
	      }  
	        
	        
	      // The string with segments left over is the greater: "1.2" vs "1.2.0" returns -1,
	      // because after "1" and "2" match only the second string has more.
	      if ( index1 < str1.length() ) {  
	          return 1;  
	      } else {  
	          return -1;  
	      }  
	  }  
	  
	  /**
	   * Reads the number that starts at index and runs to the next dot or the end, returning
	   * {value, stopIndex}. For "1.10" at index 2 it returns {10, 4}.
	   */
	  public static int[] getValue(String s, int index) {  
	      int[] result = new int[2];  
	      StringBuilder sb = new StringBuilder();  
	        
	      while ( index < s.length() && s.charAt(index) != '.' ) {  
	          sb.append( s.charAt(index) );  
	          index++;  
	      }  
	        
	      // A segment that is empty or not a plain integer, as in "1..2" or "1.2b", makes
	      // Integer.parseInt throw NumberFormatException.
	      result[0] = Integer.parseInt(sb.toString());  
	      result[1] = index;  
	      return result;  
	  } 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.act_login2);

		// The version query runs asynchronously, so its callback, and any upgrade dialog, arrives
		// after the rest of onCreate has finished.
		updateurl();

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.login_color);// 通知栏所需颜色
		pre = new PreferenceUtils(LoginActivity.this);

		// 申请权限
		String[] permissions = new String[] {
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.RECORD_AUDIO,
				Manifest.permission.SYSTEM_ALERT_WINDOW,
				Manifest.permission.READ_PHONE_STATE };
		// Request code 1 is passed on to permissionSuccess, which here only defers to the base
		// class.
		requestPermission(permissions, 1);

		// Must run before showKickOutNotice and setData, which both write into et_phonenumber.
		initView();

		showKickOutNotice();
		setData();
	}

	@Override
	public void permissionSuccess(int requestCode) {
		super.permissionSuccess(requestCode);
	}

	private void showKickOutNotice() {
		// The flag is cleared before the dialog is shown so the kick-out notice appears once per
		// kick-out, not on every later visit to this screen.
		if (MyApplication.isKickout) {
			MyApplication.isKickout = false;
			et_phonenumber.setText(SessionConfig
					.getLastUserAccount(LoginActivity.this));
			et_phonenumber.setSelection(et_phonenumber.getText().toString()
					.trim().length());
			new MessageOnlyConfirmDialog(LoginActivity.this,
					R.style.dialog_base, R.string.kickout, null).show();
		}
	}

	private void setData() {
		// isAutoLogin defaults to true when unset; only when it is stored as false is the last
		// account filled in, with the cursor placed at its end.
		if (!pre.getPrefBoolean("isAutoLogin", true,
				LoginActivity.this)) {
			et_phonenumber.setText(SessionConfig
					.getLastUserAccount(LoginActivity.this));
			et_phonenumber.setSelection(et_phonenumber.getText().toString()
					.trim().length());
		}
	}

	private void initView() {
		et_phonenumber = (EditText) findViewById(R.id.et_phonenumber);
		et_password = (EditText) findViewById(R.id.et_password);
		btn_login = (Button) findViewById(R.id.btn_login);
		tv_forgot_pwd = (TextView) findViewById(R.id.tv_forgot_pwd);
		tv_register = (TextView) findViewById(R.id.tv_register);
		rl_login = (RelativeLayout) findViewById(R.id.rl_login);
		ll_bg_login = (LinearLayout) findViewById(R.id.ll_bg_login);
		iv_code = (ImageView) findViewById(R.id.iv_code);
		iv_clear_code = (ImageView) findViewById(R.id.iv_clear_code);
		iv_clear_pwd = (ImageView) findViewById(R.id.iv_clear_pwd);
		iv_clear_account = (ImageView) findViewById(R.id.iv_clear_account);
		et_code = (EditText) findViewById(R.id.et_code);
		ll_code = (LinearLayout) findViewById(R.id.ll_code);
		rl_login.setOnClickListener(LoginActivity.this);
		btn_login.setOnClickListener(LoginActivity.this);
		tv_register.setOnClickListener(LoginActivity.this);
		tv_forgot_pwd.setOnClickListener(LoginActivity.this);
		iv_code.setOnClickListener(LoginActivity.this);
		iv_clear_account.setOnClickListener(LoginActivity.this);
		iv_clear_pwd.setOnClickListener(LoginActivity.this);
		et_phonenumber.addTextChangedListener(AccountListener);
		et_password.addTextChangedListener(PasswordListener);
		et_code.addTextChangedListener(CodeListener);
		iv_clear_code.setOnClickListener(LoginActivity.this);
		et_phonenumber.setOnFocusChangeListener(PhoneFocusListener);
		
		// Alpha is on a 0 to 255 scale, so 220 leaves the login panel background slightly
		// see-through.
		ll_bg_login.getBackground().setAlpha(220);

	}

	private ImageView iv_code, iv_clear_account, iv_clear_pwd, iv_clear_code;
	private EditText et_code;

	/**
	 * 查询验证码所需的手机号焦点改变监听
	 */
	private View.OnFocusChangeListener PhoneFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			// Skips the server check when the number was already checked and is unchanged, so
			// moving focus in and out does not repeat the request.
			if ((!TextUtils.isEmpty(phone) && phone.equals(et_phonenumber
					.getText().toString().trim()))) {
				return;
			}
			// Acts only when the account field has lost focus, i.e. after the user has finished
			// typing the number.
			if (!et_phonenumber.hasFocus()) {
				phone = et_phonenumber.getText().toString().trim();
				requestCode();
			}
		}
	};

	/**
	 * phone holds the last account sent for a verification check; upgradeurl is filled by the
	 * version query and opened by onConfirm.
	 */
	private String phone,upgradeurl;
	private TextWatcher AccountListener = new TextWatcher() {
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
			// Each watcher shows its clear icon while its field has text and hides it when the
			// field becomes empty.
			if (temp.length() > 0) {
				iv_clear_account.setVisibility(View.VISIBLE);
			} else {
				iv_clear_account.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

	private TextWatcher PasswordListener = new TextWatcher() {
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
			if (temp.length() > 0) {
				iv_clear_pwd.setVisibility(View.VISIBLE);
			} else {
				iv_clear_pwd.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};
	private TextWatcher CodeListener = new TextWatcher() {
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
			if (temp.length() > 0) {
				iv_clear_code.setVisibility(View.VISIBLE);
			} else {
				iv_clear_code.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

	/**
	 * Local app version name, set inside the version-query callback just before it is compared
	 * with the server minimum.
	 */
	private String version;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_login:
			hiddenKeyboard(et_phonenumber);
			break;
		case R.id.tv_forgot_pwd:
			toAct(ForgotPwdAct.class, null);
			break;
		case R.id.tv_register:
			toAct(RegisterAct.class, null);
			break;
		case R.id.btn_login:
			// checkNull has already shown a message for the first empty field, so nothing more is
			// needed before returning.
			if (!checkNull()) {
				return;
			}
			toLogin();
			break;
		case R.id.iv_code:
			requestCode();
			break;
		case R.id.iv_clear_account:
			et_phonenumber.setText("");
			break;
		case R.id.iv_clear_pwd:
			et_password.setText("");
			break;
		case R.id.iv_clear_code:
			et_code.setText("");
			break;
		}
	}

	/**
	 * 登录
	 */

	private void toLogin() {
		// Shows a loading dialog that every response path closes, either directly or through
		// setLoginData.
		dialog = LoadingDialog.createLoadingDialog(this, "登录中...");
		dialog.show();
		AsyncHttpClient1 client = new AsyncHttpClient1();
		AbstractHttpClient.RequestParams params = new AbstractHttpClient.RequestParams();
		params.put("client_id", "YOUR_CLIENT_ID");
		params.put("client_secret", "YOUR_CLIENT_SECRET");
		params.put("grant_type", "password");
		params.put("username", et_phonenumber.getText().toString().trim());
		// The trimmed password is passed through Utils.getPwd before sending, so the server
		// receives that result rather than the raw text.
		params.put("password", Utils.getPwd(et_password.getText()
				.toString().trim()));
		params.put("clienttype", "2");
		// The code is sent only while the code row is shown; otherwise the field's contents are
		// ignored.
		if (ll_code.getVisibility() == View.VISIBLE) {
			params.put("verifycode", et_code.getText().toString().trim());
		}
		Log.i("urls", "login url=" + ConstantNet.LOGIN);
		FileUtils.writeLog2File(new Exception("login"));
		client.postParams(ConstantNet.LOGIN, params,
				new AbstractHttpClient.HttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject obj) {
						// ack_code "0" is success; "1" shows the server message and a new code
						// image when one is sent; "2" only shows the code image; any other value
						// shows the server message.
						if ("0".equals(obj.getString("ack_code"))) {
							setLoginData(obj.toJSONString());
						} else if ("1".equals(obj.getString("ack_code"))) {
							dialog.dismiss();
							Utils.toastShort(LoginActivity.this,
									obj.getString("ack_desc"));
							// A "1" response without a picture leaves the code row as it was.
							if (obj.getString("verify_pic") != null) {
								setCode(obj.getString("verify_pic"));
							}
						} else if ("2".equals(obj.getString("ack_code"))) {
							dialog.dismiss();
							setCode(obj.getString("verify_pic"));
						} else {
							dialog.dismiss();
							Utils.toastShort(LoginActivity.this,
									obj.getString("ack_desc"));
						}
					}

					@Override
					public void onFailed(int statusCode, String content) {

						// Every transport failure closes the loading dialog and shows the same
						// timeout message, whatever the cause.
						dialog.dismiss();
						Utils.toastShort(LoginActivity.this, "请求超时");
					}

					@Override
					public void onConnectedTimeout() {

						dialog.dismiss();
						Utils.toastShort(LoginActivity.this, "请求超时");
					}

					@Override
					public void onRequestTimeout() {

						dialog.dismiss();
						Utils.toastShort(LoginActivity.this, "请求超时");
					}

					@Override
					public void onThrowable(Throwable error) {

						dialog.dismiss();
						Utils.toastShort(LoginActivity.this, "请求超时");
					}
				});
	}

	/**
	 * 登录成功，设置数据
	 */

	protected void setLoginData(String string) {
		// Parses the whole response into the app-wide LoginUserBean that the later steps read
		// from. The uid must be a decimal string or Long.parseLong throws.
		pre.setPrefBoolean("isFirst", false);// 是否第一次成功登录
		MyApplication.loginUserBean = JSONObject.parseObject(string,
				LoginUserBean.class);
		IMSession session = new IMSession(LoginActivity.this,
				Long.parseLong(MyApplication.loginUserBean.getParameter()
						.getUid()));// 账号ID
		// Only the first host is used; an empty host list would make get(0) throw.
		session.setServerIp(MyApplication.loginUserBean.getParameter()
				.getHosts().get(0).getIp());// 服务器IP
		session.setServerPort(MyApplication.loginUserBean.getParameter()
				.getHosts().get(0).getPort());// 服务器端口
		session.setAccessToken(MyApplication.loginUserBean.getAccess_token());// 访问token
		session.setRefreshToken(MyApplication.loginUserBean.getRefresh_token());// 刷新token
		session.setExpiresIn(MyApplication.loginUserBean.getExpires_in());// 有效期
		session.setAesData(MyApplication.loginUserBean.getParameter().getAeskey(),
				MyApplication.loginUserBean.getParameter().getAesiv());
		session.setTokenTimestamp();// 记录时间
		// Saves the tokens, host and AES data set above, with setTokenTimestamp recording when the
		// token was issued.
		session.commit();

		FileUtils.writeLog2File(new Exception("login getAccess_token()"));

		// This must come before session1 is built, because session1 looks up its user ID through
		// SessionConfig.getLastUserID.
		SessionConfig.setLastUser(LoginActivity.this,
				Long.parseLong(MyApplication.loginUserBean.getParameter()
						.getUid()), et_phonenumber.getText().toString().trim());
		// Turning auto-login on stops setData from prefilling the account on a later visit.
		pre.setPrefBoolean("isAutoLogin", true);// 登录成功改为自动登录

		// Builds a second session from the stored last user, with the application context, to
		// start the service layer independently of this activity.
		IMSession session1 = new IMSession(MyApplication.getInstance(),
				SessionConfig.getLastUserID(MyApplication.getInstance()));
		System.out.println("系统未初始化-----------------------开始初始化》》》》》》》》》》》》》》》》3");
		ServiceCall.initServiceInteractive(session1.getSessionBean());
		Config.initHci(MyApplication.getInstance());

		// The login screen is finished after MainActivity is started, so Back does not return to
		// it.
		dialog.dismiss();
		toAct(MainActivity.class, null);
		LoginActivity.this.finish();
	}

	/**
	 * 设置验证码
	 */
	@SuppressWarnings("deprecation")
	protected void setCode(String string) {
		// Shows the code row, which also makes the code required by checkNull and sent by toLogin.
		// The image arrives as Base64 text; if the bytes are not a decodable image, BitmapFactory
		// returns null and the view shows no picture.
		ll_code.setVisibility(View.VISIBLE);
		byte[] code = Base64.decode(string, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(code, 0, code.length);
		iv_code.setImageBitmap(bitmap);

	}

	/**
	 * 检查输入，并提示
	 */
	private boolean checkNull() {
		// Checks account, password and then code in that order and stops at the first empty one,
		// so only one message is shown.
		boolean is = true;
		if (TextUtils.isEmpty(et_phonenumber.getText().toString().trim())) {
			is = false;
			Utils.toastShort(this, "请输入账号");
			return is;
		}
		if (is) {
			if (TextUtils.isEmpty(et_password.getText().toString().trim())) {
				is = false;
				Utils.toastShort(this, "请输入密码");
				return is;
			}
		}
		// The code counts as required only while the code row is visible.
		if (ll_code.getVisibility() == View.VISIBLE) {
			if (is) {
				if (TextUtils.isEmpty(et_code.getText().toString().trim())) {
					is = false;
					Utils.toastShort(this, "请输入验证码");
					return is;
				}
			}

		}
		return is;
	}

	/**
	 * 登录时判断手机号是否需要输入验证码
	 */
	protected void requestCode() {
		// Asks the login endpoint, with grant_type checkVerify, whether this account needs a
		// verification code before logging in.
		AsyncHttpClient1 client = new AsyncHttpClient1();
		AbstractHttpClient.RequestParams params = new AbstractHttpClient.RequestParams();
		params.put("client_id", "YOUR_CLIENT_ID");
		params.put("client_secret", "YOUR_CLIENT_SECRET");
		params.put("grant_type", "checkVerify");
		params.put("acc", et_phonenumber.getText().toString().trim());
		FileUtils.writeLog2File(new Exception("checkVerify"));
		client.postParams(ConstantNet.LOGIN, params,
				new AbstractHttpClient.HttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject obj) {
						// "0" hides the code row, so the code is neither checked nor sent; "2"
						// shows a new code image.
						if ("0".equals(obj.getString("ack_code"))) {
							ll_code.setVisibility(View.GONE);
						} else if ("2".equals(obj.getString("ack_code"))) {
							setCode(obj.getString("verify_pic"));
						} else {
							Utils.toastShort(LoginActivity.this,
									obj.getString("ack_desc"));
						}
					}

					// Failures only show a message; the code row keeps its current state.
					@Override
					public void onFailed(int statusCode, String content) {

						Utils.toastShort(LoginActivity.this, "请求异常,请稍后重试");
					}

					@Override
					public void onConnectedTimeout() {

						Utils.toastShort(LoginActivity.this, "请求异常,请稍后重试");
					}

					@Override
					public void onRequestTimeout() {

						Utils.toastShort(LoginActivity.this, "请求异常,请稍后重试");
					}

					@Override
					public void onThrowable(Throwable error) {

						Utils.toastShort(LoginActivity.this, "请求异常,请稍后重试");
					}
				});
	}
	
	/**
	 * Queries the minimum supported version; the request goes to ConstantNet.LOGIN with grant_type
	 * version_query.
	 */
	private void updateurl() {
		AsyncHttpClient1 client = new AsyncHttpClient1();
		AbstractHttpClient.RequestParams params = new AbstractHttpClient.RequestParams();
		params.put("client_id", "YOUR_CLIENT_ID");
		params.put("client_secret", "YOUR_CLIENT_SECRET");
		params.put("grant_type", "version_query");
		params.put("clienttype", "2");
		Log.i("urls", "检查更新url=" + ConstantNet.UPDATECHECK);

		FileUtils.writeLog2File(new Exception("version_query"));
		client.postParams(ConstantNet.LOGIN, params,
				new AbstractHttpClient.HttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject obj) {
						if ("0".equals(obj.getString("ack_code"))) {
							String minver = obj.getString("minver");
							// Kept in a field because onConfirm runs later, from the dialog's
							// confirm button.
							upgradeurl = obj.getString("upgradeurl");
							obj.getString("lastver");
							try {
								// If the lookup throws, version stays as it was, and compare
								// throws on a null or empty value.
								version = getVersionName();
								System.out.println("localVersion:" + version );
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Only a strictly older local version prompts; with local "2.3" and
							// minimum "2.10", segment 3 < 10 gives -1 and the dialog appears.
							if(compare(version, minver)== -1){
								new MessageDialog(
										LoginActivity.this,
										R.style.dialog_base,
										"当前版本过旧，请下载最新版本！",
										LoginActivity.this,
										LoginActivity.this).show();
							}
						}
					}

					// Network failures of the version query are ignored, so login continues
					// without an upgrade prompt.
					@Override
					public void onFailed(int statusCode, String content) {
					}

					@Override
					public void onConnectedTimeout() {
					}

					@Override
					public void onRequestTimeout() {
					}

					@Override
					public void onThrowable(Throwable error) {
					}
				});
	}
	/**
	 * 得到本地apk版本号
	 */
	private String getVersionName() throws Exception {
		PackageManager manager = this.getPackageManager();
		// Looks up the package by a fixed name; if no package has that name, getPackageInfo throws
		// NameNotFoundException.
		PackageInfo info = manager.getPackageInfo("com.mirevik.chat", 0);
		String version = info.versionName;
		return version;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfirm() {
		// Opens the upgrade URL with whatever app handles ACTION_VIEW for it, then closes the
		// login screen.
		Uri uri = Uri.parse(upgradeurl);
		Intent i_getVersion = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i_getVersion);
		finish();
	}

	@Override
	public void onCancel() {
		// Declining the upgrade also closes the login screen, so an outdated client cannot log in
		// from here.
		finish();
	}
}
