/*
 * Reacts to connectivity broadcasts: with no network it does nothing. Otherwise it first asks
 * PushMessageService to reset its client, and only when that returns false does it start
 * MonitorService with "TICK".
 */
package com.mirevik.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirevik.common.NetWork;
import com.mirevik.im.service.MonitorService;
import com.mirevik.im.service.PushMessageService;

/**
 * 网络状态发生变化的广播接收器
 *
 */
public class ConnectivityAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, Intent intent)
	{
		//判断网络
		if (!NetWork.hasNetwork(context))
		{	
			//没有网络的情况下，退出
			return;
		}
		
		//重新连接
		if(PushMessageService.clientReset()){
		    // A true result from clientReset ends handling, so MonitorService is not started on
		    // that path.
		    return;
		}
		
	    //启动监控服务
		Intent monitorIntent = new Intent(context, MonitorService.class);
		monitorIntent.putExtra("CMD" , "TICK");
		context.startService(monitorIntent);
	}
}
