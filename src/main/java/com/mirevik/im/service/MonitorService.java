/*
 * Every start checks the login state again, using -1 from SessionConfig.getLastUserID to mean no
 * user. With a user, it re-arms both repeating alarms and sends TICK to PushMessageService;
 * because TickAlarmReceiver starts this service again, the check repeats.
 */
package com.mirevik.im.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.receiver.PushTickAlarmReceiver;
import com.mirevik.im.receiver.TickAlarmReceiver;

/**
 * IM后台监控服务（看门狗）：有登录的会话时设置 TickAlarmReceiver（再启动本服务）与
 * PushTickAlarmReceiver（向 PushMessageService 发 TICK）两个定时器，并确保推送服务在运行；
 * 没有时取消定时器并结束。
 */
public class MonitorService extends Service {

	/**
	 * 本服务的检查间隔（TickAlarmReceiver）
	 */
	private static final long MONITOR_INTERVAL = 5 * 60 * 1000L;

	/**
	 * 推送服务的连接间隔（PushTickAlarmReceiver）
	 */
	private static final long PUSH_TICK_INTERVAL = 2 * 60 * 1000L;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (SessionConfig.getLastUserID(this) == -1) {
			//没有登录的用户，停止监控
			cancelAlarm(TickAlarmReceiver.class);
			cancelAlarm(PushTickAlarmReceiver.class);
			stopSelf(startId);
			// NOT_STICKY keeps the system from recreating the service when there is no user to
			// monitor.
			return START_NOT_STICKY;
		}

		// Each start pushes the first trigger back to a full interval from now. The matching
		// PendingIntent replaces any earlier alarm instead of adding a second one.
		setAlarm(TickAlarmReceiver.class, MONITOR_INTERVAL);
		setAlarm(PushTickAlarmReceiver.class, PUSH_TICK_INTERVAL);

		//确保推送服务在运行
		Intent pushIntent = new Intent(this, PushMessageService.class);
		pushIntent.putExtra("CMD", "TICK");
		startService(pushIntent);
		// STICKY: if the service is killed it is recreated with a null intent, which is fine
		// because the intent is never read here.
		return START_STICKY;
	}

	private PendingIntent alarmIntent(Class<? extends BroadcastReceiver> receiver) {
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Android 12 and later require a mutability flag on PendingIntents; FLAG_IMMUTABLE is
			// accepted from M.
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		// Both receivers use request code 0 but differ by component, so they are separate
		// PendingIntents; cancelAlarm rebuilds an equal one to find the alarm.
		return PendingIntent.getBroadcast(this, 0, new Intent(this, receiver), flags);
	}

	/**
	 * 设置（或重设）重复的唤醒定时器，第一次在 interval 之后触发
	 */
	private void setAlarm(Class<? extends BroadcastReceiver> receiver, long interval) {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
		// From API 19, repeating alarms are inexact.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
				interval, alarmIntent(receiver));
	}

	private void cancelAlarm(Class<? extends BroadcastReceiver> receiver) {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarmIntent(receiver));
	}
}
