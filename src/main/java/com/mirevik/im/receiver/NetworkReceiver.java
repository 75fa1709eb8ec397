/*
 * On ACTION_CONNECT_SERVER_ERROR, it posts an OAuth-style refresh_token grant to
 * ConstantNet.LOGIN, using the refresh token saved in the last user's preferences. When ack_code
 * is "0", it rebuilds an IMSession from the response, commits it, replaces
 * MyApplication.loginUserBean and restarts PushMessageService with "RESET" and the new session
 * bean. Any other ack_code logs the user out and opens LoginActivity. Timeouts, failures and
 * throwables are ignored and leave the stored session as it was.
 */
package com.mirevik.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.bean.LoginUserBean;
import com.mirevik.chat.common.AbstractHttpClient;
import com.mirevik.chat.common.AsyncHttpClient1;
import com.mirevik.chat.common.ConstantNet;
import com.mirevik.chat.common.FileUtils;
import com.mirevik.chat.common.PreferenceUtils;
import com.mirevik.chat.view.activity.LoginActivity;
import com.mirevik.im.client.IMSession;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.remotecall.ServiceCall;
import com.mirevik.im.service.PushMessageService;

/**
 * 客户端连接异常广播，重新刷新sessionID
 *
 */
public class NetworkReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, Intent intent)
	{
		String action=intent.getAction();
		
		AsyncHttpClient1 httpClient=new AsyncHttpClient1();
		// The preference file is named from the last user ID. For example, user 1001 reads
		// "im.Account.1001", which must be the same file where refreshToken was stored.
		SharedPreferences preferences=context.getSharedPreferences("im.Account."+String.valueOf(SessionConfig.getLastUserID(context)), Context.MODE_PRIVATE);
		final PreferenceUtils pre=new PreferenceUtils(context);
		
		if(action.equals(ActionMessage.ACTION_CONNECT_SERVER_ERROR))
		{
			AbstractHttpClient.RequestParams params = new AbstractHttpClient.RequestParams();  
			params.put("client_id", "YOUR_CLIENT_ID");
			params.put("client_secret", "YOUR_CLIENT_SECRET");
			params.put("grant_type", "refresh_token");
			// A missing stored token sends an empty refresh_token instead of skipping the request.
			params.put("refresh_token", preferences.getString("refreshToken", ""));
			// An Exception is created only to be written to the log file as a marker of this
			// refresh attempt; it is never thrown.
			FileUtils.writeLog2File(new Exception("refresh_token"));
			httpClient.postParams(ConstantNet.LOGIN, params, new AbstractHttpClient.HttpResponseHandler() {
				
				// These empty callbacks mean network errors trigger neither a retry nor a logout.
				@Override
				public void onThrowable(Throwable t) {
					
				}
				
				@Override
				public void onSuccess(JSONObject result) {
					String ackCode = result.getString("ack_code");
					// Comparing from the literal side keeps a missing ack_code from throwing; that
					// case falls through to the logout branch.
					if("0".equals(ackCode)){
						LoginUserBean loginUserBean = JSONObject.parseObject(result.toJSONString(), LoginUserBean.class);
						// The uid arrives as a string and must be numeric, or parseLong throws
						// before any session is built.
						long uid = Long.parseLong(loginUserBean.getParameter().getUid());
						IMSession session = new IMSession(context, uid);
						// Only the first host is used, so the response must list at least one
						// host.
						session.setServerIp(loginUserBean.getParameter().getHosts().get(0).getIp());
						session.setServerPort(loginUserBean.getParameter().getHosts().get(0).getPort());
						session.setAccessToken(loginUserBean.getAccess_token());
						session.setRefreshToken(loginUserBean.getRefresh_token());
						session.setExpiresIn(loginUserBean.getExpires_in());
						//AES.KEY、AES.IV加密
						session.setAesData(loginUserBean.getParameter().getAeskey(), loginUserBean.getParameter().getAesiv());
						//设置时间戳
						session.setTokenTimestamp();
						//设置提交正确
						session.commit();
						//踢下线时比对的是新的访问令牌
						MyApplication.loginUserBean = loginUserBean;
						
						 MyApplication app = MyApplication.getInstance();
						    //重新连接
						    Intent monitorIntent = new Intent(app, PushMessageService.class);
							// "RESET" makes PushMessageService reconnect, and the "ss" extra hands
							// it the session just committed.
							monitorIntent.putExtra("CMD" , "RESET");
							//将新的SESSION值传给服务
							monitorIntent.putExtra("ss" , session.getSessionBean());
							MyApplication.getInstance().startService(monitorIntent);
					}else{
						//异常状态
						//自动登录关闭
						pre.setPrefBoolean("isAutoLogin", false);
						MyApplication.getInstance().exitLogin();
						//删除上次用户的session
						SessionConfig.removeLastUserSession(MyApplication.getInstance());
						
						//停止服务
						ServiceCall.stopService(MyApplication.getInstance());
						
						// The NEW_TASK flag is needed because this runs from a receiver context
						// rather than an activity.
						context.startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				}
				
				@Override
				public void onRequestTimeout() {
					
				}
				
				@Override
				public void onFailed(int code, String message) {
					
				}
				
				@Override
				public void onConnectedTimeout() {
					
				}
			});
		}
		
	}
}
