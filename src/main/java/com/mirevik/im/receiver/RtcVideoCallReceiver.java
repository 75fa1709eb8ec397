/*
 * Opens WaitingVideoCallAct for incoming video-session create or invite broadcasts. It passes
 * along the raw "data" JSON unless that data's "pi" equals the last logged-in user ID or a video
 * call is already in progress.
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
 * RTC 视频电话广播接受者，主要用来接收RTC服务发送过来的消息进行逻辑处理
 *
 */
public class RtcVideoCallReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{	
		String action = intent.getAction();
		// The "data" extra is parsed before the action is checked, so every broadcast reaching
		// this receiver is expected to carry it.
		JSONObject json = JSONObject.parseObject(intent.getStringExtra("data"));
		if (action.equals(ActionMessage.ACTION_CREATE_VIDEO_SESSION) ||
			action.equals(ActionMessage.ACTION_INVITE_JOIN_VIDEO_SESSION)) 
		{
			//剔除来自当前用户的呼叫邀请
			if(json.getLong("pi") == SessionConfig.getLastUserID(context)){
				return;
			}
			
			// While MyApplication.isVideoCalling is true, new invitations are dropped rather than
			// queued.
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
