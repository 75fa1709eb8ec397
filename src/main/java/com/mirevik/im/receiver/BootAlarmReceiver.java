/*
 * Starts MonitorService with the command extra "TICK" whenever this receiver is invoked.
 */
package com.mirevik.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirevik.im.service.MonitorService;

/**
 * 开机广播接收器，启动IM后台监控服务
 *
 */
public class BootAlarmReceiver extends BroadcastReceiver{
	//开机启动的ACTION
	private final String ACTION_BOOT = "android.intent.action.BOOT_COMPLETED";
	
	/**
	 * onReceive never reads the intent action, so any broadcast routed here starts the service the
	 * same way.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
	    //启动监控服务
		Intent monitorIntent = new Intent(context, MonitorService.class);
		monitorIntent.putExtra("CMD" , "TICK");
		context.startService(monitorIntent);
	}



}
