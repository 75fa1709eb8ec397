/*
 * Handles a forced-logout broadcast. It only acts when the action is ACTION_KICKOUT_USER and the
 * intent carries an "accesstoken" extra that matches the current login's token. It then marks the
 * app as kicked out, clears notifications, turns off auto-login, removes the last user's session,
 * stops the service and opens LoginActivity.
 */
package com.mirevik.im.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirevik.chat.MyApplication;
import com.mirevik.chat.bean.LoginUserBean;
import com.mirevik.chat.common.PreferenceUtils;
import com.mirevik.chat.view.activity.LoginActivity;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.remotecall.ServiceCall;

public class KickoutReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, final Intent intent) 
	{
		String action = intent.getAction();
		// This calls equals on the action, so the incoming intent is expected to carry a non-null
		// action.
		if(!action.equals(ActionMessage.ACTION_KICKOUT_USER)){
			return;
		}
		
		//访问令牌值
		String accessToken = intent.getStringExtra("accesstoken");
		if(accessToken == null){
			System.out.println("Extra access token = null");
			return;
		}
		
		LoginUserBean lb = MyApplication.loginUserBean;
		// The kick is refused only when both a login bean and its token exist and differ. With no
		// login bean or a null token, the check is skipped and the logout proceeds.
		if(lb != null && lb.getAccess_token() != null){
			if(!(lb.getAccess_token().equals(accessToken))){
				System.out.println("session access token not equals kick token");
				return;
			}else{
				System.out.println("kick token matches session access token");
			}
		}
		
		PreferenceUtils pref=new PreferenceUtils(context);
		
		// isKickout is set before teardown so it is already true while the session is being
		// dismantled.
		MyApplication.isKickout = true;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		
		//自动登录关闭
		MyApplication.getInstance().exitLogin();
		pref.setPrefBoolean("isAutoLogin", false);
		//删除上次用户的session
		SessionConfig.removeLastUserSession(MyApplication.getInstance());
		
		//停止服务
		ServiceCall.stopService(MyApplication.getInstance());
		
		// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
		context.startActivity(new Intent(context, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

}
