/*
 * Lets a user reset a forgotten password with a phone verification code. onClick sends the
 * send-code button through checkPhone and then getCode, and sends the confirm button through
 * checkNull and then submit. Both requests post to ConstantNet.REGISTER and differ only in the
 * "method" parameter and its extra fields. Each treats an ack_code of exactly "0" as success.
 * getCode locks the send button and phone field until a failure callback or the shared TimeCount's
 * onFinish unlocks them. submit keeps its loading dialog in a field that every callback dismisses,
 * and on success it opens LoginActivity and closes this screen.
 */
package com.mirevik.chat.view.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.BaseActivity;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.common.AbstractHttpClient;
import com.mirevik.chat.common.AsyncHttpClient1;
import com.mirevik.chat.common.ConstantNet;
import com.mirevik.chat.common.Utils;
import com.mirevik.chat.dialog.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public class ForgotPwdAct extends BaseActivity implements View.OnClickListener {

	private Button btn_ok;
	private Dialog dialog;

	private LinearLayout ll_forgot_pwd;
	private EditText et_password, et_code, et_phonenumber;

	private ImageView iv_back;
	private TextView tv_title;
	private Button btn_send_code;

	/**
	 * One timer instance is reused for every successful code request: 60000 ms in total, ticking
	 * every 1000 ms, so the button counts down about one minute before it is released.
	 */
	private TimeCount time = new TimeCount(60000, 1000);//倒计时

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_forgot_pwd);

		MyApplication.getInstance().addActivity(this);
		initView();

	}

	/**
	 * 初始化界面
	 */
	private void initView() {

		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_title = (TextView) findViewById(R.id.tv_title);

		et_phonenumber = (EditText) findViewById(R.id.et_phonenumber);
		et_code = (EditText) findViewById(R.id.et_code);
		et_password = (EditText) findViewById(R.id.et_password);

		ll_forgot_pwd = (LinearLayout) findViewById(R.id.ll_forgot_pwd);

		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_send_code = (Button) findViewById(R.id.btn_send_code);

		tv_title.setText("忘记密码");

		ll_forgot_pwd.setOnClickListener(this);
		btn_send_code.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		iv_back.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		// The phone text is not trimmed, unlike the code and password, so in checkPhone a number
		// with leading or trailing spaces fails the format regex.
		String phone = et_phonenumber.getText().toString();
		String code = et_code.getText().toString().trim();
		String password = et_password.getText().toString().trim();

		// All three fields are read on every click, including the back button and taps on the
		// background layout, though only the two buttons use them.
		switch (v.getId()) {
		case R.id.btn_send_code:
			if (!checkPhone(phone)) {
				return;
			}
			getCode(phone);
			break;
		case R.id.btn_ok:
			if (!checkNull(phone, code, password)) {
				return;
			}
			submit(phone, code, password);
			break;
		case R.id.iv_back:
			finish();
			break;
		// Tapping the outer layout outside the inputs hides the soft keyboard, using the phone
		// field as the anchor view.
		case R.id.ll_forgot_pwd:
			// 隐藏软键盘
			hiddenKeyboard(et_phonenumber);

			break;

		default:
			break;
		}

	}

	/**
	 * 判断是否为空
	 * 
	 * @param phone
	 *            手机号码
	 * @param code
	 *            验证码
	 * @param password
	 *            密码
	 */
	private boolean checkNull(String phone, String code, String password) {
		// The checks run in order, and each later check runs only while isOk is still true, so the
		// user sees only the first problem. For example, an empty code with a 3-character password
		// toasts only the code message.
		boolean isOk = true;

		if (TextUtils.isEmpty(phone)) {
			isOk = false;
			Utils.toastShort(ForgotPwdAct.this, "请输入手机号");
		}

		if (isOk && TextUtils.isEmpty(code)) {
			Utils.toastShort(ForgotPwdAct.this, "请输入验证码");
			isOk = false;
		}

		if (isOk && TextUtils.isEmpty(password)) {
			Utils.toastShort(ForgotPwdAct.this, "请输入新密码");
			isOk = false;
		}

		// The length is measured after trimming, so "  abc12 " (5 characters once trimmed) is
		// rejected and "abc123" passes.
		if (isOk && password.length() < 6) {
			Utils.toastShort(ForgotPwdAct.this, "密码不能少于6位");
			isOk = false;
		}

		return isOk;
	}

	/**
	 * 提交方法
	 * 
	 * @param phone
	 *            手机号码
	 * @param code
	 *            验证码
	 * @param password
	 *            密码
	 */
	private void submit(String phone, String code, String password) {

		// The dialog field is replaced on each submit, and the callbacks below dismiss whatever
		// dialog the field holds when they run.
		dialog = LoadingDialog.createLoadingDialog(ForgotPwdAct.this, "请稍后...");
		dialog.show();

		AsyncHttpClient1 client = new AsyncHttpClient1();
		AbstractHttpClient.RequestParams requestParams = new AbstractHttpClient.RequestParams();

		requestParams.put("client_id", "YOUR_CLIENT_ID");
		requestParams.put("client_secret", "YOUR_CLIENT_SECRET");
		requestParams.put("method", "reset");
		requestParams.put("phone", phone);
		// The typed password goes through Utils.getPwd before it is sent, so the raw text is never
		// put into the request parameters.
		requestParams.put("pwd", Utils.getPwd(password));
		requestParams.put("verifycode", code);
		// This uses the same endpoint as getCode. The "reset" method value, together with the
		// phone, verifycode and pwd fields, is what makes it a reset request.
		client.postParams(ConstantNet.REGISTER, requestParams, new AbstractHttpClient.HttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject jsonObject) {
				dialog.dismiss();
				// Only the exact string "0" counts as success. Any other value, or a missing
				// ack_code key (getString returns null), shows the server's ack_desc text.
				if ("0".equals(jsonObject.getString("ack_code"))) {

					Utils.toastShort(ForgotPwdAct.this, "重置成功");
					// 重置成功，跳转到登录
					toAct(LoginActivity.class, null);
					// Finishing after starting the login screen drops this screen from the back
					// stack, so pressing back on login does not return here.
					ForgotPwdAct.this.finish();

				} else { // 失败
					Utils.toastShort(ForgotPwdAct.this, jsonObject.getString("ack_desc"));
				}

			}

			@Override
			public void onFailed(int arg0, String arg1) {
				dialog.dismiss();
				Utils.toastShort(ForgotPwdAct.this, "重置失败");
			}

			@Override
			public void onConnectedTimeout() {
				dialog.dismiss();
				Utils.toastShort(ForgotPwdAct.this, "重置失败");
			}

			@Override
			public void onRequestTimeout() {
				dialog.dismiss();
				Utils.toastShort(ForgotPwdAct.this, "重置失败");
			}

			@Override
			public void onThrowable(Throwable e) {
				dialog.dismiss();
				Utils.toastShort(ForgotPwdAct.this, "重置失败");
			}

			// A response delivered as a plain string is also treated as a failed reset.
			public void onSuccess(String result) {
				dialog.dismiss();
				Utils.toastShort(ForgotPwdAct.this, "重置失败");
			}

		});

	}

	/**
	 * 获取验证码方法
	 * 
	 * @param phone
	 *            手机号码
	 */
	private void getCode(String phone) {

		// The label changes before the request goes out, so the user sees the sending state while
		// the button is disabled.
		btn_send_code.setText("正在发送..");

		AsyncHttpClient1 client = new AsyncHttpClient1();
		// The send button and phone field are locked while the request is pending. The failure
		// paths unlock both at once; after a sent code TimeCount.onFinish does.
		btn_send_code.setEnabled(false);
		et_phonenumber.setEnabled(false);
		// Focus moves to the code field so the user can type the code as soon as it arrives.
		et_code.requestFocus();

		AbstractHttpClient.RequestParams requestParams = new AbstractHttpClient.RequestParams();
		requestParams.put("client_id", "YOUR_CLIENT_ID");
		requestParams.put("client_secret", "YOUR_CLIENT_SECRET");
		requestParams.put("method", "getResetCode");
		requestParams.put("phone", phone);

		Log.i("urls", "请求验证码=" + ConstantNet.REGISTER);

		client.postParams(ConstantNet.REGISTER, requestParams, new AbstractHttpClient.HttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				// On success the fields stay locked and the countdown takes over, and onFinish
				// later unlocks them. On any other ack_code the server's message is shown and the
				// controls are restored at once.
				if ("0".equals(jsonObject.getString("ack_code"))) { // 成功开始倒计时
					time.start();
				} else {
					Utils.toastShort(ForgotPwdAct.this, jsonObject.getString("ack_desc"));
					btn_send_code.setText("发送验证码");
					btn_send_code.setEnabled(true);
					et_phonenumber.setEnabled(true);

				}

			}

			@Override
			public void onFailed(int arg0, String arg1) {
				btn_send_code.setText("发送验证码");
				btn_send_code.setEnabled(true);
				et_phonenumber.setEnabled(true);
			}

			@Override
			public void onConnectedTimeout() {
				btn_send_code.setText("发送验证码");
				btn_send_code.setEnabled(true);
				et_phonenumber.setEnabled(true);
			}

			@Override
			public void onRequestTimeout() {
				btn_send_code.setText("发送验证码");
				btn_send_code.setEnabled(true);
				et_phonenumber.setEnabled(true);
			}

			@Override
			public void onThrowable(Throwable e) {

				// This walks to the innermost cause, so the stack trace shown and printed is the
				// root exception rather than its wrappers.
				while (e.getCause() != null) {
					e = e.getCause();
				}
				/* 定义一个字节数组输出流 */
				ByteArrayOutputStream buf = new ByteArrayOutputStream();

				/* 定义一个打印输出流 */
				PrintWriter pw = new PrintWriter(buf);

				/* 将异常打印到字节数组输出流中 */
				e.printStackTrace(pw);

				/* 关闭打印输出流 */

				pw.close();
				// The whole stack trace text goes into a short toast and to standard output, then
				// the controls are restored as in the other failure paths.
				Utils.toastShort(ForgotPwdAct.this, "发送验证码异常:" + new String(buf.toByteArray()));
				System.out.println("发送验证码异常:" + new String(buf.toByteArray()));

				btn_send_code.setText("发送验证码");
				btn_send_code.setEnabled(true);
				et_phonenumber.setEnabled(true);

			}

		});

	}

	/**
	 * 倒计时
	 * 
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval); // 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			btn_send_code.setText("重新发送");
			et_phonenumber.setEnabled(true); // 启用手机号编辑框
			btn_send_code.setEnabled(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			btn_send_code.setClickable(false);
			// The seconds are whole-number division of the remaining milliseconds. For example,
			// 42500 ms left shows " 42" followed by the resend suffix.
			btn_send_code.setText(" " + millisUntilFinished / 1000 + "秒后重发");

		}
	}

	/**
	 * 验证手机号码
	 * 
	 * @param phone
	 *            手机号
	 */
	private boolean checkPhone(String phone) {

		// An empty number fails first. Otherwise the number must be exactly 11 digits starting
		// with 1 (regex ^1\d{10}$). For example, "13800000000" passes, while "1380000000" (10
		// digits) and "23800000000" fail.
		boolean isOk = true;
		if (TextUtils.isEmpty(phone)) {
			isOk = false;
			Utils.toastShort(this, "请输入手机号");
		}

		if (isOk && (phone.length() < 11 || !phone.matches("^1\\d{10}$"))) {
			isOk = false;
			Utils.toastShort(this, "手机号码格式错误");
		}
		return isOk;

	}

}
