/*
 * The single PushClient sits in a static field behind the PushMessageService.class monitor.
 * startClient and stopClient are static synchronized on that monitor, and reset and tick lock the
 * same one, so starts and stops never overlap. Each start takes a wake lock of up to 30 s before
 * the client starts, and trySystemSleep may release it early. clientReset lets other code rebuild
 * the connection with the current session. sessionID and sessionType are static, so other code can
 * read which chat is open.
 */
package com.mirevik.im.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.mirevik.chat.common.Utils;
import com.mirevik.common.NetWork;
import com.mirevik.im.client.DataPacket;
import com.mirevik.im.client.DataPacketDecoder;
import com.mirevik.im.client.DispatchPushMessage;
import com.mirevik.im.client.IMSession;
import com.mirevik.im.client.LoyoIMClientBase;
import com.mirevik.im.client.MessageDispatcher;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.model.SessionBean;
import com.mirevik.im.remotecall.ServiceCall;

import java.io.IOException;

/**
 * IM长连接推送服务，由 startService 的 "CMD" 命令驱动：
 * <ul>
 * <li>"STOP"：停止IM客户端并结束服务；</li>
 * <li>"RESET" + "ss"（SessionBean）：用新的会话数据（重新）启动IM客户端；</li>
 * <li>"TICK"：客户端运行中时保持CPU唤醒一个心跳周期，让客户端线程发出心跳、收取推送（断线由客户端线程
 * 自己重连）；客户端未运行时按本地保存的会话重新连接；</li>
 * <li>"ONSESSIONCHANGED" + "chatid"/"chattype"：记录当前打开的聊天，收到它的消息时不弹通知。</li>
 * </ul>
 * 服务运行在主线程上，这里只启动和停止客户端；网络读写都在 LoyoIMClientBase 与 MessageDispatcher
 * 创建的线程上进行。
 */
public class PushMessageService extends Service {

	/**
	 * 当前打开的聊天会话ID与类型（1 好友，2 群），没有打开的聊天时为 -1
	 */
	public static long sessionID = -1;
	public static int sessionType = -1;

	/**
	 * 每次启动或 TICK 时保持CPU唤醒的最长时间：一个心跳周期（30秒），足够连上服务器、上线并收取推送
	 */
	private static final long WAKE_TIMEOUT = 30 * 1000L;

	/**
	 * 当前的IM客户端（进程内唯一）
	 */
	private static PushClient client;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart hands over a null intent, which falls through to tick().
		String cmd = intent == null ? null : intent.getStringExtra("CMD");
		if ("STOP".equals(cmd)) {
			stopClient();
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		if ("RESET".equals(cmd)) {
			reset((SessionBean) intent.getSerializableExtra("ss"));
		} else if ("ONSESSIONCHANGED".equals(cmd)) {
			// The -1 defaults make a missing extra clear the current chat.
			sessionID = intent.getLongExtra("chatid", -1L);
			sessionType = intent.getIntExtra("chattype", -1);
		} else {
			// "TICK"，或服务被系统重新启动（intent 为 null）
			tick();
		}
		// STICKY: after the process is killed the service comes back with a null intent and tick()
		// reconnects from the stored session.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Stops the client and frees its wake lock, so neither outlives the service.
		stopClient();
		super.onDestroy();
	}

	/**
	 * 重新连接：正在运行的客户端用原会话重建连接时返回 true；没有运行中的客户端时返回 false
	 */
	public static synchronized boolean clientReset() {
		if (client == null || client.isStoped() || !client.session().isValid()) {
			// Does nothing when there is no live client or its session is invalid.
			return false;
		}
		PushClient old = client;
		// The old client stops before a new one starts, so two clients never run on the same
		// session. Its wake lock is freed because the new client gets its own.
		old.stop();
		old.releaseWakeLock();
		client = null;
		// startClient takes the same class monitor this method already holds; Java monitors are
		// reentrant, so this doesn't deadlock.
		return startClient(old.context(), old.session());
	}

	/**
	 * 用新的会话数据重启客户端，清掉上一个会话留下的待发报文和等待应答
	 */
	private void reset(SessionBean ss) {
		// The session is built outside the lock; only the swap of clients is locked.
		IMSession session = new IMSession(getApplicationContext(), ss.userID);
		session.setSessionBean(ss);
		synchronized (PushMessageService.class) {
			stopClient();
			// Runs after the old client is stopped and before the new one starts, so the new
			// client begins without the old session's queue.
			MessageDispatcher.init();
			startClient(getApplicationContext(), session);
		}
	}

	/**
	 * 客户端未运行（如非交互状态下空闲停止）时，按最后登录用户的本地会话重新连接
	 */
	private void tick() {
		synchronized (PushMessageService.class) {
			if (client != null && !client.isStoped()) {
				// 运行中：保持唤醒，让客户端线程发出到期的心跳、收取推送
				client.keepAwake();
				return;
			}
		}
		long userID = SessionConfig.getLastUserID(this);
		// -1 means no one is logged in, so there is nothing to reconnect.
		if (userID == -1) {
			return;
		}
		IMSession session = new IMSession(getApplicationContext(), userID);
		if (!session.isValid()) {
			return;
		}
		if (!ServiceCall.isInitSystem()) {
			// 进程重新启动后服务层（数据库、文件任务）尚未初始化：初始化它，它会以 RESET 启动客户端
			ServiceCall.initServiceInteractive(session.getSessionBean());
			// No client starts on this path; it starts later from the RESET that the service layer
			// sends.
			return;
		}
		startClient(getApplicationContext(), session);
	}

	private static synchronized boolean startClient(Context context, IMSession session) {
		try {
			PushClient c = new PushClient(context, session);
			// The wake lock is taken before start() so the CPU stays awake while connecting.
			c.keepAwake();
			c.start();
			// Assigned only after start() succeeds; if it throws, the field keeps its old value,
			// which reset and clientReset have already set to null.
			client = c;
			return true;
		} catch (Exception e) {
			// 会话数据无效（令牌或密钥缺失），不启动
			System.out.println("IM客户端未启动：" + e.getMessage());
			// false lets clientReset report that reconnecting failed.
			return false;
		}
	}

	private static synchronized void stopClient() {
		if (client != null) {
			client.stop();
			client.releaseWakeLock();
			client = null;
		}
	}

	/**
	 * IM客户端：连接、上线、心跳和重连由基类与 MessageDispatcher 的线程完成
	 */
	private static class PushClient extends LoyoIMClientBase {
		private final Context context;
		/**
		 * Each client owns its lock; stopClient and clientReset release it when they drop the
		 * client.
		 */
		private final PowerManager.WakeLock wakeLock;

		PushClient(Context context, IMSession imSession) {
			super(context, imSession);
			this.context = context;
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mirevik:impush");
			// Not reference-counted: each acquire(timeout) on a TICK renews the one lock, and a
			// single release frees it however many acquires came before.
			wakeLock.setReferenceCounted(false);
		}

		Context context() {
			return context;
		}

		IMSession session() {
			return imSession;
		}

		void keepAwake() {
			// Example: PUSH_TICK_INTERVAL is 2 minutes and the timeout 30 s, so each tick keeps
			// the CPU up for at most 30 s unless trySystemSleep releases it sooner.
			wakeLock.acquire(WAKE_TIMEOUT);
		}

		void releaseWakeLock() {
			// Skips a lock that has already timed out or been released.
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}

		/**
		 * 屏幕点亮时为交互状态；非交互超过5分钟基类会停止客户端，之后由推送定时器（TICK）再连接收取
		 */
		@Override
		public boolean isInteractive() {
			// An open screen counts as interactive.
			return Utils.isScreenOn(context);
		}

		/**
		 * 客户端已停止或没有网络时，不再保持CPU唤醒，让系统进入待机
		 */
		@Override
		public void trySystemSleep() {
			// Only ever releases here; only keepAwake acquires the lock.
			if (isStoped() || getNetworkType() == NetWork.NetworkType.NONETWORK) {
				releaseWakeLock();
			}
		}

		/**
		 * 服务器推送的报文交给 DispatchPushMessage 处理（入库并发出广播）
		 */
		@Override
		public void onPushMessage(DataPacket msg) {
			if (!(msg instanceof DataPacketDecoder)) {
				// Packets that aren't DataPacketDecoder are dropped without being handled.
				return;
			}
			try {
				DispatchPushMessage.dispatchMessage(imSession, (DataPacketDecoder) msg);
			} catch (IOException e) {
				// An IOException is printed and that message is lost; the client keeps running.
				e.printStackTrace();
			}
		}
	}
}
