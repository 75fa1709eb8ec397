/*
 * When a network is available, it starts PushMessageService with the "TICK" command; otherwise the
 * alarm is ignored.
 */
package com.mirevik.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirevik.common.NetWork;
import com.mirevik.im.service.PushMessageService;

/**
 * 定时监听器
 *
 */
public class PushTickAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		//判断网络
		if (!NetWork.hasNetwork(context))
		{	
			//没有网络的情况下，退出
			return;
		}
		
		//执行发送tick的动作
		System.out.println(">>>>>>>>>>>>>>>>>>tick alarm receiver<<<<<<<<<<<<<<<<<<<");
		// The tick is forwarded to PushMessageService, whereas TickAlarmReceiver sends the same
		// command to MonitorService.
		Intent pushIntent=new Intent(context, PushMessageService.class);
		pushIntent.putExtra("CMD", "TICK");
		context.startService(pushIntent);

	}
}
