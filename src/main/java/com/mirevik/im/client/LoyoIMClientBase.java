/*
 * Abstract long-connection client that runs on its own thread. start() launches run(), which loops
 * once a second until it is stopped or the session is invalidated. When a network is present, each
 * pass makes sure a socket exists, hands a new socket to a MessageDispatcher, then checks the
 * dispatcher and user activity. Otherwise it calls the subclass sleep hook. Subclasses supply
 * isInteractive, trySystemSleep and onPushMessage. The failure count and the last-interaction time
 * are static, so all instances share them. After two or more failures, retries wait 30 seconds,
 * and an error broadcast is sent on the third failure and every seventh failure after it.
 */
package com.mirevik.im.client;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import com.mirevik.common.NetWork;
import com.mirevik.common.SocketChannel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * 长链接服务端的客户端集成实现类。
 * 此类主要提供了IM长链接建立，消息推送等功能。
 */
public abstract class LoyoIMClientBase implements Runnable {
        
	/**
	 * 创建与服务端连接的超时时间，6秒
	 */
	protected static int connectTimeout = 6 * 1000;
	
	/**
	 * 是否已开始运行处理
	 */
	protected boolean started = false;
    
	/**
	 * 是否已停止当前实例所管理的IM运行运行过程
	 */
    protected volatile boolean stoped = false;
    
    /**
     * 最后一次处于与用户交互状态的时间
     */
    private static long lastSleepTick = System.nanoTime();
    
    /**
     * 最大保活检查的时间间隔，非交互状态超过此时间将停止IM运行
     */
    private static final long keepPushTime = 300000000000L;
    
    /**
     * 当连接失败次数超过此值时将延长连接下一间隔
     */
    private static int errorTimes;

	/**
	 * 通知线程进入等待状态，或唤醒等待线程
	 */
	private Object wait = new Object();

    /**
     * Replaced on each successful connection and null before the first one;
     * tryWaitConnectionFinished only reaches it while a channel exists.
     */
    private MessageDispatcher messageDispatcher = null;
	private SocketChannel socketChannel;
	/**
	 * Set true by a failed attempt and false by a successful one.
	 */
	private boolean isLastConnectError = false;
	private Context context;
	private long priorConnectionTimestamp;//	最后一次成功建立或失败建立的时间戳，纳秒
	protected IMSession imSession;
	
	/**
	 * Built once in the constructor, so later changes to the session's server IP or port do not
	 * affect this instance.
	 */
	private SocketAddress socketAddress;
	
    /**
     * 创建IM客户端的实例
     * @param context 应用程序上下文
     * @param imSession 登录IM时的客户端相关信息
     * @throws IllegalArgumentException 参数无效时抛出
     */
	public LoyoIMClientBase(Context context, IMSession imSession) 
    {
		this.context = context;
		this.imSession = imSession;
        //检查参数是否有效
		socketAddress = new InetSocketAddress(imSession.getServerIp(), imSession.getServerPort());
		// The address is built before these checks. isValid() already requires a non-blank token
		// and a userID of at least 1, so the later checks repeat part of it.
		if(!imSession.isValid()) {
			throw new IllegalArgumentException("session data is invalid!");
		}
		//还未保存访问令牌，禁止登录
		if(imSession.getAccessToken() == null || imSession.getAccessToken().isEmpty()) {
			throw new IllegalArgumentException("accessToken is null or empty!");
		}
		if(imSession.getUserID() < 1) {
			throw new IllegalArgumentException("userID is invalid!");
		}
    }


	
	/**
	 * 尝试创建长连接
	 * @return
	 */
	private boolean tryCreateConnection(){
		//如果连接存在且处在连接中，则返回true
		if(socketChannel != null){
			// A live channel is kept as is; only a missing or disconnected one triggers a rebuild.
			if(socketChannel.isConnected()){
				return true;
			}
		}
		return recreateConnection();
	}
	
	/**
	 * 重建长连接
	 * @return
	 */
	public  boolean recreateConnection()
	{
		//如果连接存在，则关闭连接，并将其置为null
		if(socketChannel != null ){
			// The old channel is closed before the throttle check, so a throttled call still
			// leaves no channel.
			socketChannel.closeSocket();
			socketChannel = null;
		}
		
		//如果累计出现2次以上的错误，则最后一次连接后30秒内不再进行任何连接尝试
		if(errorTimes >= 2) {
			if(isLastConnectError) {
				// 30,000,000,000 ns is 30 seconds, measured from the last failed attempt while two
				// or more failures are counted.
				if(System.nanoTime() - priorConnectionTimestamp < 30000000000L) {
					//最后一次连接出错后30秒内不再进行任何连接尝试
					return false;
				}
			}
			else {
				if(System.nanoTime() - priorConnectionTimestamp < 30000000000L) {
					//最后一次连接失败后30秒内不再进行任何连接尝试
					return false;
				}
			}
		}
		
		//创建一个连接, 并发起连接
		Socket socket = null;
		try {
			// With no network the attempt returns false without touching the error count.
			NetWork.NetworkType networkType = getNetworkType();
			//网络类型为无网络时，跳过连接处理
			if(networkType == NetWork.NetworkType.NONETWORK) {
				return false;
			}
			socket = new Socket();
			// Blocks for at most connectTimeout, which is 6 seconds.
			socket.connect(socketAddress, connectTimeout);
			socket.setKeepAlive(false);
			try {
				socket.setTcpNoDelay(true);
			} catch (Exception e){}
			// Linger with timeout 0 makes close() discard unsent data and reset the connection
			// instead of waiting.
			socket.setSoLinger(true, 0);
			//设置IP协议的服务类型
			socket.setTrafficClass(IPTOS_LOWDELAY | IPTOS_RELIABILITY);
			//read socket time out
			socket.setSoTimeout(5000);
			//Receive buffer
			socket.setReceiveBufferSize(512 * 1024);
			//Send buffer
			socket.setSendBufferSize(256 * 1024);
			
			socketChannel = new SocketChannel(socket, networkType);
			System.out.println("\u5df2\u8fde\u63a5\u670d\u52a1\u5668\uff1a"+socketAddress.toString());
			
		    //创建一个报文调度器（负责读或写两条总线的协调）
		    messageDispatcher = new MessageDispatcher(socketChannel, imSession);
		
			// Cleared before the dispatcher starts.
			isLastConnectError = false;
			//启动报文分发器
			messageDispatcher.start();
			
			// A success resets the shared failure count, so the 30-second throttle stops applying.
			errorTimes = 0;
			
			return true;
		} catch (Throwable e) {
			errorTimes ++;
			// Broadcasts on the 3rd failure, then counts 4…10 and broadcasts again at 10,
			// resetting to 3; after the first broadcast, one is sent every 7 failures.
			if(errorTimes == 3 || errorTimes == 10) {
				errorTimes = 3;
				//发送未连接上服务器的广播
				Intent intent = new Intent("com.mirevik.im.ACTION_CONNECT_SERVER_ERROR");
				imSession.getContext().sendBroadcast(intent);
				
				KeyguardManager km = (KeyguardManager) imSession.getContext().getSystemService(Context.KEYGUARD_SERVICE);
				// The client stops only when the error broadcast fires while the lock screen is
				// showing.
				boolean showingKeyguard = km.inKeyguardRestrictedInputMode();
				//如果处在锁屏状态，则停止IM
				if(showingKeyguard) {
					this.stop();
				}
			}
			isLastConnectError = true;
			// Only failures set this here, so the throttle always measures from the last failure.
			priorConnectionTimestamp = System.nanoTime();
			if(socket != null) {
				try {
					socket.close();
				} catch (IOException io) {
				}
			}
			return false;
		}
	}
 
    /**
  	 * 启动长连接客户端线程
     * @throws Exception
     */
    public synchronized void start() throws Exception {
		// Synchronized, so two racing calls start one thread. stop() does not clear started, so a
		// stopped instance is not restarted by start().
		if (started)
			return;
		new Thread(this).start();
		started = true;
    }
    
    /**
     * 停止长连接客户端的线程
     */
    public void stop() {
    	// stoped is volatile, so the run loop sees the change made on another thread.
    	this.stoped = true;
    	if(this.socketChannel != null) {
    		this.socketChannel.closeSocket();
    	}
    }
    
    @Override
	public void run() {
    	// Backdated by 60 seconds so the 30-second throttle cannot block the first attempt.
    	priorConnectionTimestamp = System.nanoTime() - 60000000000L;
		while(!stoped)
		{
			// Reads the flag that invalid() sets, not isValid(), so only an explicit invalidation
			// ends the loop here.
			if(!imSession.isValid) {
				this.stoped = true;
				break;
			}
			//判断当前是否是无网络状态，防止多次尝试建连
			if(this.getNetworkType() == NetWork.NetworkType.NONETWORK)
			{
				//降低系统待机处理
				tryEnterSystemSleepState();
			}
			else
			{
	        	//尝试建立长链接
				tryCreateConnection();
	        	//系统正常时，循环监视连接状态
				tryWaitConnectionFinished();
	        	
				//如果连接为停止状态时，降低系统待机处理
	        	tryEnterSystemSleepState();
			}
	    	
	        try{
	        	// Spaces out the loop passes by one second, which also spaces out connection
	        	// attempts.
	        	Thread.sleep(1000);
	        }
	        catch(Throwable e){
	        	e.printStackTrace();
	        }
		}
		
		//到此处时，可能处于停止或已断开连接状态，
		//此时关闭连接（无论是否已关闭）
		if(this.socketChannel != null){
			// Runs after the loop, whether it ended by stop() or by invalidation.
			this.socketChannel.closeSocket();
			this.socketChannel = null;
		}
					
		//降低系统待机处理
		tryEnterSystemSleepState();
		System.out.println("\u7cfb\u7edf\u8fdb\u5165\u7761\u7720\u72b6\u6001\u5427...");
	}


    /**
  	 * 侦测连接是否正常工作的方法，如果报文调度器忙，本线程保持继续等待侦测；
  	 * 否则检查交互状态后返回(本方法不抛出异常)
  	 * 
  	 */
    private void tryWaitConnectionFinished()
    {
		// A local copy, so recreateConnection or run setting the field to null does not change
		// what this loop tests.
		SocketChannel socketChannel = this.socketChannel;
		
		while(!stoped && socketChannel != null && socketChannel.isConnected())
		{
    		{
    			// While the dispatcher is busy, the loop rechecks at once without sleeping, and
    			// leaves only when the client stops or the channel disconnects.
    			if(messageDispatcher.isBusy()) {
    				continue;
    			}
    			

    			if(!isInteractive()) {
    				// keepPushTime is 300,000,000,000 ns, which is 5 minutes without interaction
    				// before the client stops.
    				if(System.nanoTime() - lastSleepTick > keepPushTime) {
    					//如果非交互状态超过5分钟，
    					//则停止IM客户端运行
    					stop();
    				}
    			}
    			else {
    				// Any interactive pass restarts the 5-minute window for all instances, since
    				// the tick is static.
    				lastSleepTick = System.nanoTime();
    			}
    			
	    		// One non-busy check per call; run() then sleeps a second and checks again.
	    		break;
    		}
		}
    }
    
    /**
     * 停止状态返回true，否则返回false
     * @return
     */
    public boolean isStoped() {
    	return stoped;
    }
    
    /**
     * 调用系统待机处理
     */
    private void tryEnterSystemSleepState()
    {
    	try
    	{
    		// Exceptions from the subclass hook are swallowed so the run loop keeps going.
    		trySystemSleep();
    	}
    	catch(Exception e){}
    }

    
    /**
     * 当从服务器接收到推送的信息报文时执行的事件
     * @param msg 服务器推送的消息报文
     */
    private void pushMessage(DataPacket msg) {
    	try {
    		// Exceptions from the subclass handler are swallowed and never reach the caller.
    		onPushMessage(msg);
    	} catch(Exception e) {
    	}
    }
   
    /**
     * 当前客户端的网络状态
     * @return
     */
    public final NetWork.NetworkType getNetworkType() {
    	// Queried fresh on each call, so network changes take effect on the next loop pass.
    	return NetWork.getNetworkType(context);
    }
    
    /**
     * 是否为处于与用户直接交互的状态
     * @return
     */
    abstract public boolean isInteractive();
    
    /**
     * 尝试进行待机或降低CPU占用率或其它手机功耗之类的处理
     */
    abstract public void trySystemSleep();
    
    /**
     * 当从服务端收到推送消息时推调用此方法
     * @param msg
     */
    abstract public void onPushMessage(DataPacket msg);
	
	/**
	 * IP包头“TOS”：服务类型的 IPTOS_LOWCOST (0x02)选项
	 * 尽可能低的成本
	 */
	public static final int IPTOS_LOWCOST = 0x02;
	
	/**
	 * IP包头“TOS”：服务类型的 IPTOS_RELIABILITY (0x04)选项
	 * 尽可能高的可靠性
	 */
	public static final int IPTOS_RELIABILITY = 0x04;
	
	/**
	 * IP包头“TOS”：服务类型的 IPTOS_THROUGHPUT (0x08)选项
	 * 尽可能高的吞吐量
	 */
	public static final int IPTOS_THROUGHPUT = 0x08;
	
	/**
	 * IP包头“TOS”：服务类型的 IPTOS_LOWDELAY (0x10)选项
	 * 尽可能低的延时
	 */
	public static final int IPTOS_LOWDELAY = 0x10;
}
