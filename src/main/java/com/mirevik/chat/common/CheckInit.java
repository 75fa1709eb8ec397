/*
 * Decides at launch which screen to open: the guide page on first run, the main screen when the
 * saved session is still fresh, or the login screen otherwise. checkInit reads the last user's
 * session from shared preferences on a background thread and judges it with isValid, isExpire and
 * isArriveRefreshTokenTime. It then posts a delayed message to the handler, which does the screen
 * work. Past half the token lifetime but before expiry, refreshToken first posts the refresh token
 * and, on success, commits a new session before posting the main-screen message.
 */
package com.mirevik.chat.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.bean.LoginUserBean;
import com.mirevik.chat.view.activity.GuidePageAct;
import com.mirevik.chat.view.activity.LoginActivity;
import com.mirevik.chat.view.activity.MainActivity;
import com.mirevik.common.Base64;
import com.mirevik.im.client.IMSession;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.remotecall.ServiceCall;
import com.mirevik.language.Config;

public class CheckInit {
	private Context context;
	/**
	 * Read once in the constructor; when false, a saved session never leads to the main screen or
	 * a refresh, only to login.
	 */
	private boolean isAutoLogin;
	private PreferenceUtils pre;
	/**
	 * Created without a Looper argument, so it binds to the thread that constructs CheckInit,
	 * which must have a Looper; messages posted from the worker thread in checkInit run on that
	 * thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message 1: the saved session is usable, so the remote service is set up with the
			// last user's session bean and Config.initHci runs before the main screen opens.
			if (msg.what == 1) {
				System.out.println("系统未初始化-----------------------开始初始化》》》》》》》》》》》》》》》》》2");
				ServiceCall.initServiceInteractive(new IMSession(MyApplication
						.getInstance(), SessionConfig
						.getLastUserID(MyApplication.getInstance())).getSessionBean());
				Config.initHci(MyApplication.getInstance());
				Intent it = new Intent(context, MainActivity.class);
				// NEW_TASK lets startActivity work from a context that is not a screen.
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(it);
				// RestartReceiver hands in a receiver's context, which has no screen to finish.
				if (context instanceof Activity) {
					((Activity) context).finish();
				}

			} else if (msg.what == 2) {
				toLogin();
			} else if (msg.what == 0) {
				// Message 0 is posted only on first run and opens the guide page.
				Intent it = new Intent(context, GuidePageAct.class);
				context.startActivity(it);
				((Activity) context).finish();
			}
		}
	};
	/**
	 * Filled by getSessionData and read by the check methods; refreshToken writes its result
	 * through IMSession, not into these fields.
	 */
	private long userID;
	private String serverIp;
	private int serverPort;
	private String accessToken;
	private String refreshToken;
	private long tokenTimestamp;
	private long expiresIn;
	private byte[] aesKey;
	private byte[] aesIV;

	public CheckInit(Context context) {
		this.context = context;
		pre = new PreferenceUtils(context);
		// Auto-login counts as on until a false value is stored, as refreshToken does when the
		// server rejects the refresh.
		isAutoLogin = pre.getPrefBoolean(Constant.IS_AUTO_LOGIN, true, context);
	}

	public void checkInit() {
		// The first-run flag also defaults to true; message 0 is handled after 2 s.
		if (pre.getPrefBoolean(Constant.ISFIRST, true, context)) {
			handler.sendEmptyMessageDelayed(0, 2000);
		} else {
			new Thread() {

				public void run() {
					getSessionData();
					// Worked case: with expiresIn 7200 s, 5,400 s elapsed is not expired but past
					// the 3,600 s refresh point, so the outer test holds and, with auto-login on,
					// the inner test picks refreshToken. At 8,000 s the token is expired and
					// message 2 opens login.
					if (isExpire()
							|| isArriveRefreshTokenTime() || !isAutoLogin) {

						// Both parts reduce to isAutoLogin && !isExpire(); inside the outer test
						// this means auto-login is on and the refresh point has passed.
						if ((isAutoLogin && !isExpire())
								&& (isAutoLogin || isArriveRefreshTokenTime())) {
							refreshToken();// 已到刷新时间，重新刷新一次token
						} else {
							handler.sendEmptyMessageDelayed(2, 2000);
						}
					} else {
						// Not expired, not at the refresh point, auto-login on: straight to the
						// main screen after 2 s.
						handler.sendEmptyMessageDelayed(1, 2000);
					}
				};
			}.start();
		}
	}

	/**
	 * 刷新token
	 */
	protected void refreshToken() {
		// Form fields for a refresh_token grant, posted to the LOGIN endpoint with the client id
		// and secret from ConstantNet.
		AbstractHttpClient.RequestParams params = new AbstractHttpClient.RequestParams();
		params.put(ConstantNet.CLIENT_ID_NAME, ConstantNet.CLIENT_ID_VALUE);
		params.put(ConstantNet.CLIENT_SECRET_NAME,
				ConstantNet.CLIENT_SECRET_VALUE);
		params.put("grant_type", "refresh_token");
		params.put("refresh_token", refreshToken);
		FileUtils.writeLog2File(new Exception("refresh_token"));
		new AsyncHttpClient1().postParams(ConstantNet.LOGIN, params,
				new AbstractHttpClient.HttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject result) {
						// ack_code "0" commits the new session, then message 1 opens the main
						// screen with it after 1 s.
						if ("0".equals(result.getString("ack_code"))) {
							LoginUserBean bean = JSONObject.parseObject(
									result.toJSONString(), LoginUserBean.class);
							IMSession s = new IMSession(context, Long
									.parseLong(bean.getParameter().getUid()));
							// Only the first host of the reply is stored.
							s.setServerIp(bean.getParameter().getHosts().get(0)
									.getIp());
							s.setServerPort(bean.getParameter().getHosts()
									.get(0).getPort());
							s.setAccessToken(bean.getAccess_token());
							s.setRefreshToken(bean.getRefresh_token());
							s.setExpiresIn(bean.getExpires_in());
							s.setAesData(bean.getParameter().getAeskey(), bean
									.getParameter().getAesiv());
							// Stamping now restarts the clock that isExpire and
							// isArriveRefreshTokenTime measure from.
							s.setTokenTimestamp();
							s.commit();
							handler.sendEmptyMessageDelayed(1, 1000);
						} else {
							// Any other ack_code turns auto-login off and clears the stored user
							// session and the service, so the next launch also goes to login.
							pre.setPrefBoolean(Constant.IS_AUTO_LOGIN, false);
							MyApplication.getInstance().exitLogin();
							SessionConfig.removeLastUserSession(MyApplication
									.getInstance());
							ServiceCall.stopService(MyApplication.getInstance());
							toLogin();
						}
					}

					@Override
					public void onFailed(int statusCode, String strMsg) {
						// Network failures and timeouts only open login; unlike a rejected reply,
						// they leave auto-login and the stored session as they were.
						toLogin();
					}

					@Override
					public void onConnectedTimeout() {
						toLogin();
					}

					@Override
					public void onRequestTimeout() {
						toLogin();
					}

					@Override
					public void onThrowable(Throwable error) {
						toLogin();
					}
				});

	}

	/**
	 * Opens the login screen with a fade. RestartReceiver hands in a receiver's context, so the
	 * screen is started as a new task, and only a screen context is finished.
	 */
	private void toLogin() {
		Intent intent = new Intent(context, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		if (context instanceof Activity) {
			((Activity) context).overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
			((Activity) context).finish();
		}
	}

	public boolean isExpire() {
		if (!isValid()) {
			return true;
		}
		// expiresIn is in seconds, so 7200 becomes 7,200,000 ms; an invalid session counts as
		// expired.
		long expiresMillis = expiresIn * 1000;
		// The absolute difference means a timestamp later than the device clock still counts as
		// elapsed time.
		long l = Math.abs(System.currentTimeMillis() - tokenTimestamp);
		return (l > expiresMillis);
	}

	public boolean isArriveRefreshTokenTime() {
		if (!isValid()) {
			return false;
		}
		long expiresMillis = expiresIn * 1000;
		long l = Math.abs(System.currentTimeMillis() - tokenTimestamp);
		// The refresh point is half the lifetime: 3,600,000 ms for a 7200 s token. Invalid
		// sessions return false here, but isExpire already returns true for them.
		long refreshMillis = expiresMillis * 1 / 2;
		return (l > refreshMillis);
	}

	public boolean isValid() {
		// Any failed check makes the session unusable, which sends checkInit to login.
		if (serverIp == null || serverIp.trim().length() == 0) {
			return false;
		}
		if (serverPort < 1 || serverPort > 65500) {
			return false;
		}
		if (userID < 1) {
			return false;
		}
		if (accessToken == null || accessToken.trim().length() == 0) {
			return false;
		}
		if (refreshToken == null || refreshToken.trim().length() == 0) {
			return false;
		}
		if (tokenTimestamp < 1) {
			return false;
		}
		// Rejecting lifetimes under 600 s means a token refreshed at half-life has at least 300 s
		// left.
		if (expiresIn < 10 * 60) {
			return false;
		}
		if (aesIV == null) {
			return false;
		}
		if (aesKey == null) {
			return false;
		}
		return true;
	}

	protected void getSessionData() {
		userID = SessionConfig.getLastUserID(context);
		// One preferences file per user, e.g. im.Account.42 for user 42; this local pre shadows
		// the PreferenceUtils field.
		SharedPreferences pre = context.getSharedPreferences("im.Account."+String.valueOf(userID), Context.MODE_PRIVATE);
		// Defaults of empty text and 0 fail isValid, so a missing entry leads to login.
		serverIp = pre.getString("serverIp", "");
		serverPort = pre.getInt("serverPort", 0);
		accessToken = pre.getString("accessToken", "");
		refreshToken = pre.getString("refreshToken", "");
		tokenTimestamp = pre.getLong("tokenTimestamp", 0);
		expiresIn = pre.getLong("expiresIn", 0);

		// The key is kept only if it Base64-decodes to 16, 24 or 32 bytes, the AES key sizes; bad
		// text or another length leaves null, which fails isValid. With no stored text the field
		// keeps its prior value, null on a new instance.
		String keyText = pre.getString("aesKey", null);
		if (keyText != null) {
			try {
				aesKey = Base64.decode(keyText);
				if (aesKey.length != 16 && aesKey.length != 24
						&& aesKey.length != 32) {
					aesKey = null;
				}
			} catch (Exception ex) {
				aesKey = null;
			}
		}

		// The IV goes through the same decode and length rule as the key.
		String IVText = pre.getString("aesIV", null);
		if (IVText != null) {
			try {
				aesIV = Base64.decode(IVText);
				if (aesIV.length != 16 && aesIV.length != 24
						&& aesIV.length != 32) {
					aesIV = null;
				}
			} catch (Exception ex) {
				aesIV = null;
			}
		}
	}
}
