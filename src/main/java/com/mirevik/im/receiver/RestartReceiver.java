/*
 * Rebuilds app state after ACTION_RESTART_SERVICE. It skips the work when the system is already
 * initialised and a user is loaded. Otherwise it loads the last user from local data, sets the app
 * language from that user and runs CheckInit.
 */
package com.mirevik.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirevik.chat.MyApplication;
import com.mirevik.chat.common.CheckInit;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.remotecall.InteractiveData;
import com.mirevik.im.remotecall.ServiceCall;
import com.mirevik.language.Language;

public class RestartReceiver extends BroadcastReceiver {
	/**
	 * This caches the InteractiveData fetched in the latest onReceive; it is reassigned on each
	 * restart.
	 */
	private InteractiveData interactiveData;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(!action.equals(ActionMessage.ACTION_RESTART_SERVICE)){
			return;
		}
		
		//剔除重复
		if(ServiceCall.isInitSystem() && MyApplication.user != null){
			return;
		}
		
		try {
			interactiveData = ServiceCall.getInteractiveData();
			long userId = SessionConfig.getLastUserID(context);
			
			// If lookup fails, MyApplication.user is left null, and the method returns before the
			// language or CheckInit are touched.
			MyApplication.user = interactiveData.queryUserFromUserID(userId);
			if(MyApplication.user == null){
				System.out.println("从本地查询登录用户不存在......" + userId);
				return;
			}
			
			//查询当前用户的语言类型
			MyApplication.getInstance();
			MyApplication.localLanguage = Language.toLanguage(MyApplication.user.getLanguage());
			
			CheckInit checkInit = new CheckInit(context);
			checkInit.checkInit();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
