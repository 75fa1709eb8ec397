/*
 * For ACTION_SAYHELLO or ACTION_SAYHELLO_CONTENT broadcasts, it opens WaitingVideoCallAct with the
 * raw "data" JSON. This follows the same filtering as RtcVideoCallReceiver: it skips data whose
 * "pi" equals the last user ID and skips while a video call is active.
 */
package com.mirevik.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.MyApplication;
import com.mirevik.chat.view.activity.WaitingVideoCallAct;
import com.mirevik.im.client.SessionConfig;

/**
 * 打招呼广播接收器
 *
 */
public class WaitingSayHello extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{	
		String action = intent.getAction();
		// Parsing happens before the action test, so a broadcast here without "data" reaches the
		// action check with json unset.
		JSONObject json = JSONObject.parseObject(intent.getStringExtra("data"));
		if (action.equals(ActionMessage.ACTION_SAYHELLO) ||
			action.equals(ActionMessage.ACTION_SAYHELLO_CONTENT)) 
		{
			//剔除来自当前用户的呼叫邀请
			if(json.getLong("pi") == SessionConfig.getLastUserID(context)){
				return;
			}
			
		// While a video call is in progress, the greeting does not open another screen.
		if(MyApplication.isVideoCalling){
			   return;
			}
			 
		    Intent waitIntent = new Intent(context, WaitingVideoCallAct.class);
			waitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   //接收的数据放入到邀请人的Intent对象中
			waitIntent.putExtra("data" , intent.getStringExtra("data"));
		    context.startActivity(waitIntent);   
		}
			
	}
}
