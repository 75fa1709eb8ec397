/*
 * Decides at launch whether to open the main screen or the login screen, and can renew the saved
 * login session. onCreate hands control to CheckInit. The handler then routes: message 1 starts
 * the IM service with the last user's session and opens MainActivity, and message 2 opens
 * LoginActivity with a fade. getSessionData loads the stored session of the last user into fields,
 * which isValid, isExpire and isArriveRefreshTokenTime judge against the clock. refreshToken posts
 * the stored refresh token and, on success, commits a new session before sending message 1.
 */
package com.mirevik.chat.view.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.R;
import com.mirevik.chat.SplashActivity;
import com.mirevik.chat.bean.LoginUserBean;
import com.mirevik.chat.common.AbstractHttpClient;
import com.mirevik.chat.common.AsyncHttpClient1;
import com.mirevik.chat.common.CheckInit;
import com.mirevik.chat.common.ConstantNet;
import com.mirevik.chat.common.FileUtils;
import com.mirevik.chat.common.PreferenceUtils;
import com.mirevik.common.Base64;
import com.mirevik.im.client.IMSession;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.remotecall.ServiceCall;
import com.mirevik.language.Config;

public class SplashAct extends SplashActivity {
    /**
     * These fields mirror the stored session and are filled by getSessionData. Until then they
     * hold Java defaults (null or 0), which isValid rejects.
     */
    private String serverIp;
    private int serverPort;
    private long userID;
    private String accessToken;
    private String refreshToken;
    private long tokenTimestamp;
    private long expiresIn;
    private byte[] aesIV;
    private byte[] aesKey;
    private boolean isAutoLogin;
    private PreferenceUtils pre;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                System.out
                        .println("系统未初始化-----------------------开始初始化》》》》》》》》》》》》》》》》6");
                // The service is initialised from the session saved under the last user ID, and
                // Config.initHci runs before MainActivity starts.
                ServiceCall.initServiceInteractive(new IMSession(MyApplication
                        .getInstance(), SessionConfig
                        .getLastUserID(MyApplication.getInstance()))
                        .getSessionBean());
                Config.initHci(MyApplication.getInstance());
                Intent intent = new Intent(SplashAct.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else if (msg.what == 2) {
                Intent intent = new Intent(SplashAct.this, LoginActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyApplication.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        System.out
                .println("enter SplashAct onCreate !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // When an existing task is brought to the front, this new splash instance closes at once,
        // so the running screens show instead of the start-up flow running again.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        // requestWindowFeature must come before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.act_splash);
        pre = new PreferenceUtils(this);
        CheckInit init = new CheckInit(SplashAct.this);
        // What happens next is left to CheckInit, which receives this activity.
        init.checkInit();

    }

    protected void refreshToken() {
        AsyncHttpClient1 client = new AsyncHttpClient1();
        AbstractHttpClient.RequestParams params = new AbstractHttpClient.RequestParams();
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("client_secret", "YOUR_CLIENT_SECRET");
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);
        // The Exception is created only to pass to FileUtils.writeLog2File and is never thrown.
        FileUtils.writeLog2File(new Exception("refresh_token"));
        client.postParams(ConstantNet.LOGIN, params, new AbstractHttpClient.HttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject json) {
                String code = json.getString("ack_code");

                // "0" means success. The new session is committed, and after a 1000 ms delay what
                // 1 opens the main screen with it.
                if ("0".equals(code)) {
                    String jsonstr = json.toJSONString();
                    LoginUserBean userbean = JSONObject.parseObject(jsonstr,
                            LoginUserBean.class);

                    // uid arrives as a string and is parsed to a long. Only the first entry of the
                    // host list supplies the server IP and port.
                    long user_id = Long.parseLong(userbean.getParameter()
                            .getUid());
                    IMSession session = new IMSession(SplashAct.this, user_id);
                    session.setServerIp(userbean.getParameter().getHosts()
                            .get(0).getIp());
                    session.setServerPort(userbean.getParameter().getHosts()
                            .get(0).getPort());
                    session.setAccessToken(userbean.getAccess_token());
                    session.setRefreshToken(userbean.getRefresh_token());
                    session.setExpiresIn(userbean.getExpires_in());
                    session.setAesData(userbean.getParameter().getAeskey(),
                            userbean.getParameter().getAesiv());
                    session.setTokenTimestamp();
                    session.commit();
                    handler.sendEmptyMessageDelayed(1, 1000);

                } else {
                    // Any ack_code other than "0" is treated as a rejected refresh. Auto-login is
                    // switched off, and the last user's session and the service are cleared before
                    // the login screen opens in a new task.
                    pre.setPrefBoolean("isAutoLogin", false);
                    MyApplication.getInstance().exitLogin();
                    SessionConfig.removeLastUserSession(MyApplication.getInstance());
                    ServiceCall.stopService(MyApplication.getInstance());
                    startActivity(new Intent(SplashAct.this,
                            LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }

            @Override
            public void onFailed(int code, String ex) {
                // Network errors and timeouts fall back to the login screen without clearing the
                // stored session, unlike a rejected ack_code.
                Intent intent = new Intent(SplashAct.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onConnectedTimeout() {
                Intent intent = new Intent(SplashAct.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onRequestTimeout() {
                Intent intent = new Intent(SplashAct.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onThrowable(Throwable t) {
                Intent intent = new Intent(SplashAct.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Checks the in-memory fields from getSessionData, not the preferences themselves. The port
     * must lie in 1..65500, expiresIn must be at least 600 seconds, and both AES arrays must be
     * present, which getSessionData allows only for 16, 24 or 32 bytes.
     */
    public boolean isValid() {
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

    public boolean isExpire() {
        if (!isValid()) {
            return true;
        }
        // expiresIn is in seconds, so 7200 gives 7,200,000 ms. Because of Math.abs, a clock set
        // back before tokenTimestamp by more than that also counts as expired. An invalid session
        // always counts as expired.
        long validMs = expiresIn * 1000;
        return Math.abs(System.currentTimeMillis() - tokenTimestamp) > validMs;
    }

    public boolean isArriveRefreshTokenTime() {
        if (!isValid()) {
            return false;
        }
        // A refresh is due after half the lifetime. With expiresIn 7200 the limit is 3,600,000 ms,
        // so a token 1.5 hours old passes this test but not isExpire. An invalid session returns
        // false, so no refresh is signalled on incomplete data.
        long validMs = expiresIn * 1000 * 1 / 2;
        return Math.abs(System.currentTimeMillis() - tokenTimestamp) > validMs;
    }

    protected void getSessionData() {
        userID = SessionConfig.getLastUserID(this);
        // Each user has a preferences file named from the user ID, for example im.Account.42.
        // Missing entries default to empty strings or 0, which isValid rejects.
        SharedPreferences prefs = getSharedPreferences("im.Account." + userID,
                Context.MODE_PRIVATE);
        serverIp = prefs.getString("serverIp", "");
        serverPort = prefs.getInt("serverPort", 0);
        accessToken = prefs.getString("accessToken", "");
        refreshToken = prefs.getString("refreshToken", "");
        tokenTimestamp = prefs.getLong("tokenTimestamp", 0);
        expiresIn = prefs.getLong("expiresIn", 0);
        String tempStr;
        tempStr = prefs.getString("aesKey", null);
        // An absent key leaves aesKey as it was. A value that fails Base64 decoding, or decodes to
        // a length other than 16, 24 or 32 bytes (the AES key sizes), becomes null.
        if (tempStr != null) {
            try {
                aesKey = Base64.decode(tempStr);
                if (aesKey.length != 16 && aesKey.length != 24
                        && aesKey.length != 32) {
                    aesKey = null;
                }
            } catch (Exception ex) {
                aesKey = null;
            }
        }
        // The IV goes through the same decode and length checks as the key.
        tempStr = prefs.getString("aesIV", null);
        if (tempStr != null) {
            try {
                aesIV = Base64.decode(tempStr);
                if (aesIV.length != 16 && aesIV.length != 24
                        && aesIV.length != 32) {
                    aesIV = null;
                }
            } catch (Exception ex) {
                aesIV = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
