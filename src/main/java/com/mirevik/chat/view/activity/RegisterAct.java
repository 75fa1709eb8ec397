/*
 * Runs the sign-up screen. The user requests a verification code for a phone number, fills in
 * account, nickname and password, and picks a language in ChooseLanguageAct_zhuce. Every server
 * call posts to ConstantNet.REGISTER, and a "method" parameter chooses the operation:
 * getRegistCode when the send button is pressed, checkAcc when the account field loses focus, and
 * regist on submit. A successful regist opens LoginActivity and closes this screen. The code
 * request, the TimeCount countdown and the send button share state: the countdown starts only
 * after the server accepts a code request, and the callbacks restore the button's label and
 * enabled state.
 */
package com.mirevik.chat.view.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.common.AbstractHttpClient;
import com.mirevik.chat.common.AsyncHttpClient1;
import com.mirevik.chat.common.ConstantNet;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.dialog.LoadingDialog;
import com.mirevik.common.NetWork;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/**
 * 注册
 */
public class RegisterAct extends BaseActivity implements View.OnClickListener {
	/**
	 * Both constants go into every request from this screen as client_id and client_secret, next
	 * to the method value that picks the server operation.
	 */
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	private EditText et_phonenumber, et_code, et_account, et_nickname, et_password, et_language;
	private ScrollView scroll_register;
	private Button btn_send_code, btn_register;
	private ImageView iv_error, iv_back;
	private LinearLayout ll_register;
	private String languageName;
	private String languageSimleName;
	/**
	 * The timer runs for 60000 ms and ticks every 1000 ms. It keeps the send button unclickable
	 * for one minute after an accepted code request.
	 */
	private TimeCount time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
	/**
	 * Loading dialog shared by submitRegister and the account check. Each creates a fresh dialog
	 * into this field before showing it, and their callbacks dismiss whatever is stored here when
	 * they run.
	 */
	private Dialog dialog;
	private AsyncHttpClient1 ahc;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.act_register);

		initView();

		NetWork.generateSSLSocketFactory();

		dialog = LoadingDialog.createLoadingDialog(this, "请稍后...");
	}
	
	/**
	 * 初始化视图
	 */
	private void initView() {
		scroll_register = findViewById(R.id.scroll_register);
		scroll_register.setVerticalScrollBarEnabled(false);
		
		et_phonenumber = findViewById(R.id.et_phonenumber);
		et_code = findViewById(R.id.et_code);
		et_account = findViewById(R.id.et_account);
		et_nickname = findViewById(R.id.et_nickname);
		et_password = findViewById(R.id.et_password);
		et_language = findViewById(R.id.et_language);
		
		btn_send_code = findViewById(R.id.btn_send_code);
		btn_register = findViewById(R.id.btn_register);
		
		iv_error = findViewById(R.id.iv_error);
		iv_back = findViewById(R.id.iv_back);
		
		ll_register = findViewById(R.id.ll_register);
		
		btn_send_code.setOnClickListener(this);
		ll_register.setOnClickListener(this);
		btn_register.setOnClickListener(this);
		et_language.setOnClickListener(this);
		iv_back.setOnClickListener(this);
		// Account availability is checked when the account field loses focus, not when the form is
		// submitted.
		et_account.setOnFocusChangeListener(etAccountFocusChangeListener);

	}
	
	@Override
	public void onClick(View v) {
		String phoneNumber = et_phonenumber.getText().toString();
		switch (v.getId()) {
		case R.id.ll_register:// 空白区域
			hiddenKeyboard(et_phonenumber);
			break;
		case R.id.btn_send_code: // 发送验证码
			// The untrimmed text is validated and sent, so a trailing space makes an otherwise
			// valid number fail the format check.
			if (!checkPhoneNull(phoneNumber)) {
				return;
			}
			getCode(phoneNumber);
			break;
		case R.id.btn_register: // 注册
			// checkNull shows a toast for the first empty field and blocks the submission.
			if (!checkNull()) {
				return;
			}
			submitRegister();
			break;
		case R.id.et_language: // 选择语言
			Intent i = new Intent(RegisterAct.this, ChooseLanguageAct_zhuce.class);
			// Request code 0 is the value onActivityResult checks before it accepts the chosen
			// language.
			startActivityForResult(i, 0);
			break;
		case R.id.iv_back: // 返回
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 注册
	 */
	private void submitRegister() {
		dialog = LoadingDialog.createLoadingDialog(this, "请稍后...");
		dialog.show();
		AsyncHttpClient1 ahc = new AsyncHttpClient1();
		AbstractHttpClient.RequestParams params = new AbstractHttpClient.RequestParams();
		params.put("client_id", CLIENT_ID);
		params.put("client_secret", CLIENT_SECRET);
		params.put("method", "regist");
		params.put("phone", et_phonenumber.getText().toString().trim());
		params.put("acc", et_account.getText().toString().trim());
		params.put("name", et_nickname.getText().toString().trim());
		// The password goes through Utils.getPwd before sending, while the other fields are sent
		// as trimmed text. "ln" carries languageSimleName, which is set only by onActivityResult.
		params.put("pwd", Utils.getPwd(et_password.getText().toString().trim()));
		params.put("ln", languageSimleName);
		params.put("verifycode",et_code.getText().toString().trim());
		Log.i("urls", "注册url=" + ConstantNet.REGISTER);
		ahc.postParams(ConstantNet.REGISTER, params, new AbstractHttpClient.HttpResponseHandler() {

			@Override
			public void onSuccess(com.alibaba.fastjson.JSONObject jsonObject) {
				dialog.dismiss();
				// ack_code is compared as the string "0". Any other value shows the server's
				// ack_desc and leaves the user on the form.
				if ("0".equals(jsonObject.getString("ack_code"))) {
					Utils.toastShort(RegisterAct.this, "注册成功");
					// Finishing after opening the login screen removes the registration form from
					// the back stack.
					toAct(LoginActivity.class, null);
					finish();
				}else{
					Utils.toastShort(RegisterAct.this, jsonObject.getString("ack_desc"));
				}
			}

			@Override
			public void onFailed(int code, String msg) {
				dialog.dismiss();
				Utils.toastShort(RegisterAct.this, "注册异常");
			}

			@Override
			public void onConnectedTimeout() {
				dialog.dismiss();
				Utils.toastShort(RegisterAct.this, "注册异常");
			}

			@Override
			public void onRequestTimeout() {
				dialog.dismiss();
				Utils.toastShort(RegisterAct.this, "注册异常");
			}

			@Override
			public void onThrowable(Throwable e) {
				dialog.dismiss();
				Utils.toastShort(RegisterAct.this, "注册异常");
			}
		});

	}
	
	/**
	 * 获取验证码
	 * @param phoneNumber
	 */
	private void getCode(String phoneNumber) {
		
		AsyncHttpClient1 ahc = new AsyncHttpClient1();
		AbstractHttpClient.RequestParams params = new AbstractHttpClient.RequestParams();
		params.put("client_id", CLIENT_ID);
		params.put("client_secret", CLIENT_SECRET);
		params.put("method", "getRegistCode");
		params.put("phone", phoneNumber);
		Log.i("urls", "请求验证码="+ConstantNet.REGISTER);

		ahc.postParams(ConstantNet.REGISTER, params, new AbstractHttpClient.HttpResponseHandler() {

			@Override
			public void onSuccess(com.alibaba.fastjson.JSONObject jsonObject) {
				if ("0".equals(jsonObject.getString("ack_code"))) {
					// Only an accepted request starts the countdown. A rejection resets the button
					// label and re-enables both the button and the phone field.
					time.start();

				}else{
					Utils.toastShort(RegisterAct.this, jsonObject.getString("ack_desc"));
					btn_send_code.setText("发送验证码");
					btn_send_code.setEnabled(true);
					et_phonenumber.setEnabled(true);
				}
			}

			@Override
			public void onFailed(int code, String msg) {
				// The transport failure paths restore the button label and enabled state but leave
				// the phone field as it is.
				Utils.toastShort(RegisterAct.this, "发送验证码异常");
				btn_send_code.setText("发送验证码");
				btn_send_code.setEnabled(true);
			}

			@Override
			public void onConnectedTimeout() {
				Utils.toastShort(RegisterAct.this, "发送验证码异常");
				btn_send_code.setText("发送验证码");
				btn_send_code.setEnabled(true);
			}

			@Override
			public void onRequestTimeout() {
				Utils.toastShort(RegisterAct.this, "发送验证码异常");
				btn_send_code.setText("发送验证码");
				btn_send_code.setEnabled(true);
			}

			@Override
			public void onThrowable(Throwable e) {
				while(e.getCause() != null){
					e = e.getCause();
				}
				ByteArrayOutputStream buf = new ByteArrayOutputStream();     
				PrintWriter writer = new PrintWriter(buf);        
				e.printStackTrace(writer);        
				writer.close();
				Utils.toastShort(RegisterAct.this, "发送验证码异常");
				btn_send_code.setText("发送验证码");
				btn_send_code.setEnabled(true);
			}
		});

	}

	/**
	 * 选择语言返回
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result that carries data for request 0 updates the language. A cancelled pick
		// keeps the previous choice.
		if (resultCode == RESULT_OK) {
			if (data != null) {
				if (requestCode == 0) {
					languageName = data.getStringExtra("language_name");
					languageSimleName = data.getStringExtra("language_simple_name");
					et_language.setText(languageName);

				}
			}
		}

	}

	/**
	 * 输入框变化
	 */
	private android.view.View.OnFocusChangeListener etAccountFocusChangeListener = new android.view.View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// The field's own focus is read instead of the hasFocus argument, so the check runs
			// when focus has left it. An empty account is skipped without a request.
			if(!et_account.hasFocus()){
				String account = et_account.getText().toString().trim();
				if(TextUtils.isEmpty(account)){
					return;
				}
				dialog = LoadingDialog.createLoadingDialog(RegisterAct.this, "请稍后...");
				dialog.show();
				AsyncHttpClient1 ahc = new AsyncHttpClient1();
				AbstractHttpClient.RequestParams params = new AbstractHttpClient.RequestParams();
				params.put("client_id", CLIENT_ID);
				params.put("client_secret", CLIENT_SECRET);
				params.put("method", "checkAcc");
				params.put("acc", et_account.getText().toString().trim());
				ahc.postParams(ConstantNet.REGISTER, params, new AbstractHttpClient.HttpResponseHandler() {
					
					@Override
					public void onSuccess(com.alibaba.fastjson.JSONObject jsonObject) {
						dialog.dismiss();
						// A code of 0 hides the error icon. Any other code shows it along with the
						// server message. Transport failures leave the icon unchanged.
						if ("0".equals(jsonObject.getString("ack_code"))) {
							iv_error.setVisibility(View.GONE);
						}else{
							Utils.toastShort(RegisterAct.this, jsonObject.getString("ack_desc"));
							iv_error.setVisibility(View.VISIBLE);
						}
					}
					
					@Override
					public void onFailed(int code, String msg) {
						dialog.dismiss();
						Utils.toastShort(RegisterAct.this, "请求错误，请重试");
					}
					
					@Override
					public void onConnectedTimeout() {
						dialog.dismiss();
						Utils.toastShort(RegisterAct.this, "请求错误，请重试");
					}
					
					@Override
					public void onRequestTimeout() {
						dialog.dismiss();
						Utils.toastShort(RegisterAct.this, "请求错误，请重试");
					}
					
					@Override
					public void onThrowable(Throwable e) {
						dialog.dismiss();
						Utils.toastShort(RegisterAct.this, "请求错误，请重试");
					}
				});
			}
		}
	};

	/**
	 * 检查不为空
	 * @return
	 */
	private boolean checkNull() {
		// Each later check is guarded by tag, so only the first empty field produces a toast. The
		// order is phone, code, account, nickname, password, then language. The language text is
		// checked without trimming.
		boolean tag = true;
		// 验证手机号
		String tel = et_phonenumber.getText().toString().trim();
		if (TextUtils.isEmpty(tel)) {
			tag = false;
			Utils.toastShort(RegisterAct.this, "手机号不能为空");
		}
		if (tag && TextUtils.isEmpty(et_code.getText().toString().trim())) {
			tag = false;
			Utils.toastShort(RegisterAct.this, "验证码不能为空");
		}
		if (tag && TextUtils.isEmpty(et_account.getText().toString().trim())) {
			tag = false;
			Utils.toastShort(RegisterAct.this, "账号不能为空");
		}
		if (tag && TextUtils.isEmpty(et_nickname.getText().toString().trim())) {
			tag = false;
			Utils.toastShort(RegisterAct.this, "昵称不能为空");
		}
		if (tag && TextUtils.isEmpty(et_password.getText().toString().trim())) {
			tag = false;
			Utils.toastShort(RegisterAct.this, "密码不能为空");
		}
		if (tag && TextUtils.isEmpty(et_language.getText().toString())) {
			tag = false;
			Utils.toastShort(RegisterAct.this, "请选择语言");
		}

		return tag;
	}

	/**
	 * 检查手机号为空
	 * @return
	 */
	private boolean checkPhoneNull(String phone) {
		boolean tag = true;
		if (TextUtils.isEmpty(phone)) {
			tag = false;
			Utils.toastShort(RegisterAct.this, "请输入手机号");
		}
		// Only 11-digit strings that start with 1 pass. For example, a 10-digit entry fails the
		// length test, and "22345678901" fails the pattern.
		if (tag && (phone.length() < 11 || !phone.matches("^1\\d{10}$"))) {
			tag = false;
			Utils.toastShort(RegisterAct.this, "手机号码格式错误");
		}
		return tag;
	}
	
	/**
	 * 计时器
	 */
	 class TimeCount extends CountDownTimer {
		
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {//计时完毕时触发
			// 放开控件点击
			et_phonenumber.setEnabled(true);
			btn_send_code.setEnabled(true);
			// 显示可以点击
			btn_send_code.setText("重新发送");
			// Restores the clickability that onTick removed, and relabels the button so the user
			// can ask for a new code.
			btn_send_code.setClickable(true);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {//计时过程显示
			// 关闭控件点击
			btn_send_code.setClickable(false);
			// 显示倒计时时间
			btn_send_code.setText(" " + millisUntilFinished / 1000 + "秒后重发");
		}
		
	 }
}
