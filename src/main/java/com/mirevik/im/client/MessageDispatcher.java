/*
 * Runs the client side of a framed, encrypted socket protocol using three kinds of thread: a
 * reader that fills recvmq, a dispatcher that decodes and routes frames, and a sender that drains
 * the shared sendmq and emits heartbeats. start() launches the reader and a setup task. The setup
 * task connects, reads the connect reply straight from recvmq, then starts the dispatcher and
 * sender, syncs user, contact, remark, group and blacklist data by version, and goes online.
 * Request/response calls go through transMessage, which parks the caller on a TransMessage keyed
 * by message ID until the dispatcher's setResponse fills it or 15 seconds pass. The static send
 * queue and wait map outlive any one instance and are reset by init().
 */
package com.mirevik.im.client;

import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.common.FileUtils;
import com.mirevik.common.Base64;
import com.mirevik.common.LYUUID;
import com.mirevik.common.MachineEnvironment;
import com.mirevik.common.SocketChannel;
import com.mirevik.im.database.LocalData;
import com.mirevik.im.model.Blacklist;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.model.Group;
import com.mirevik.im.model.GroupMember;
import com.mirevik.im.model.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MessageDispatcher
{
	/**
	 * Both intervals are compared against differences of System.nanoTime(), so 30000000000 means
	 * 30 seconds without a send and 50000000000 means 50 seconds without any received frame.
	 */
	protected final static long SendHeartbeatInterval = 30000000000L;
	protected final static long RecvHeartbeatInterval = 50000000000L; 
	/**
	 * Holds the DispatcherTask thread so SendTask can interrupt it when sending stops; that
	 * interrupt frees the dispatcher from its blocking take on recvmq.
	 */
	private Thread dispatcherTask = null;
	private AtomicBoolean isStarted = new AtomicBoolean(false); 
	/**
	 * Scratch buffer owned by the receive thread: byte 0 holds the frame's type and flags, and
	 * bytes 1 to 3 hold up to three length bytes.
	 */
	private byte[] header = new byte[4];
	private SocketChannel socketChannel;
	private IMSession imSession;
	
	/**
	 * Written by the send path and the setup task and read by isArriveSendHeartbeatTime; volatile
	 * so these threads see each other's updates.
	 */
	private volatile long sendHeartbeatTime;
	/**
	 * Updated by the receive thread on every complete frame or ping reply, and by start().
	 */
	private volatile long recvHeartbeatTime;
	private ChannelStatus channelStatus = ChannelStatus.createChannel;
	/**
	 * True from construction until the setup task ends, whether it succeeds or fails; isBusy
	 * reports busy while it is set.
	 */
	private volatile boolean isInitChannel;
	/**
	 * One-byte ping frame: the PINGREQ type sits in the high nibble and every flag and length bit
	 * is zero, so the frame carries no length bytes and no body.
	 */
	private final static byte[] RequestHeartbeatBytes = new byte[] {(byte)(MessageType.PINGREQ.getType() << 4)};
	/**
	 * Frames read by the receive thread, per instance; processConnect consumes them first and
	 * DispatcherTask consumes them afterwards.
	 */
	private LinkedBlockingQueue<DataPacketDecoder> recvmq = new LinkedBlockingQueue<DataPacketDecoder>();
	/**
	 * Static, so packets queued by any caller of transMessage, including one pushed back after a
	 * failed write, wait here across instances until init() clears the queue.
	 */
	private static LinkedBlockingDeque<DataPacketEncoder> sendmq = new LinkedBlockingDeque<DataPacketEncoder>();
	private static final long WAITSENDMSGTIMEOUT = 30;
	/**
	 * Holds the nanoTime of the last completed setup; isBusy keeps reporting busy for 16 seconds
	 * after it.
	 */
	private volatile long lastOnlineTimestamp = 0;
	/**
	 * Only stores references; no thread runs until start() is called.
	 */
	public MessageDispatcher(SocketChannel socketChannel, IMSession imSession)
	{
		this.socketChannel = socketChannel;
		this.imSession = imSession;
		this.isInitChannel = true;
	}
	
	/**
	 * Resets the static shared state. It drops queued packets, then wakes every thread parked in
	 * transMessage so each returns its still-empty decoder as null instead of waiting out 15
	 * seconds, and only then empties the wait map.
	 */
	public static void init()
	{
		sendmq.clear();
		
    	for(Map.Entry<String, TransMessage> entry : waitAckPackets.entrySet())
    	{
    		TransMessage transMessage = entry.getValue();
    		synchronized(transMessage)
    		{
    			transMessage.notify();
    		}
    	}
    	
    	waitAckPackets.clear();
	}
	
	/**
	 * Meeting point between a caller of transMessage and the dispatcher: the caller waits on this
	 * object's monitor, and setResponse stores decoder and notifies under the same monitor.
	 */
	private static class TransMessage
	{
		DataPacketEncoder encoder;
		DataPacketDecoder decoder;
		
		public TransMessage(DataPacketEncoder encoder)
		{
			this.encoder = encoder;
		}
		
	}
	/**
	 * Keyed by message ID ("oi"); an entry exists only while a transMessage call is waiting on it.
	 */
	private static ConcurrentHashMap<String, TransMessage> waitAckPackets = new ConcurrentHashMap<String, TransMessage>();
	
	
	/**
	 * Runs once per start() as the setup sequence on its own thread. Its four version fields start
	 * as the session's stored versions and are replaced with the server's versions when the user
	 * info is queried.
	 */
	private class CreateChannelSessionTask implements Runnable
	{
		private Contacter myselfct = null;
		private long blacklistVer; 
		private long friendVer;
		private long groupVer;
		private long remarkVer;
		
		/**
		 * Writes to the socket directly instead of using sendmq, because the send and dispatcher
		 * threads are not running yet, and polls the reply straight from recvmq for up to 15
		 * seconds. On "ak" 0 it stores the Base64-decoded "ai" as the verify serial that every
		 * later encode and decode uses, and keeps "did" as the prior machine code. On 21 it
		 * broadcasts a kick-out and invalidates the session before failing. Any other outcome
		 * throws with the "ad" text.
		 */
		private void processConnect() throws IOException, InterruptedException, PacketException
		{
			//connect interface
			System.out.println("processConnect task！");
			
			byte[] connectPacket = generateConnectPacket();
			socketChannel.write(connectPacket);
			setCurrentSendHeartbeatTime();
			//read connect response packet
			DataPacketDecoder dataPacket = null;
			// If the socket has already dropped, dataPacket stays null and the next check throws.
			if(socketChannel.isConnected())
			{
				dataPacket = recvmq.poll(15, TimeUnit.SECONDS);
			}
			if(dataPacket == null || dataPacket.getMessageType() != MessageType.CONACK)
			{
				throw new IOException("服务器连接哪去了！");
			}
			if(!dataPacket.isEncrypt)
			{
				throw new IOException("必须加密，不加密关闭！");
			}
			
			// No verify serial is known yet, so the AES IV is passed as the third argument,
			// matching how the connect packet was encoded.
			dataPacket.decode(imSession.getAesKey(), imSession.getAesIV(), imSession.getAesIV());
			JSONObject json = dataPacket.getJsonObject();
			Integer ak = json.getInteger("ak");
			String ad = json.getString("ad");
			if(ad == null)
			{
				ad = "服务器啥也没返回！";
			}
			if(ak != null && ak.intValue() == 0)
			{
				//set channel session
				JSONObject dt = json.getJSONObject("dt");
				if(dt == null)
				{
					throw new IOException("返回数据没有应答实体数据！");
				}
				String ai = dt.getString("ai");
				if(ai == null)
				{
					throw new IOException("返回数据没有验证序列号！");
				}
				// Must be set before startDuplexCommunicationsTask, since the dispatcher decodes
				// with it and every later packet is encoded with it.
				imSession.setVerifySerial(Base64.decode(ai));

				String did = dt.getString("did");
				imSession.setPriorMachineCode(did);
				return;
			}
			if (ak.intValue() == 21)
			{
				FileUtils.writeLog2File(new Exception("receiver 21 error code---> kick out..."));
				Intent broadcastIntent = new Intent("com.mirevik.im.ACTION_KICKOUT_USER");
				broadcastIntent.setPackage(imSession.getContext().getPackageName());
				broadcastIntent.putExtra("accesstoken", imSession.getAccessToken());
				imSession.getContext().sendBroadcast(broadcastIntent);
				imSession.invalid();
			}
			System.out.println("连接服务器指令：应答码=" + ak.intValue());
			throw new IOException(ad);
		}
		
		/**
		 * Written directly to the socket; the dispatcher handles the server's ONLINERESP later and
		 * closes the socket if its "ak" is non-zero.
		 */
		private void processOnline() throws IOException
		{
			// process online request
			System.out.println("processOnline task！");
			byte[] onlinePacket = generateOnlineRequest();
			socketChannel.write(onlinePacket);
			setCurrentSendHeartbeatTime();
		}
		
		/**
		 * Goes through transMessage, so the dispatcher and send threads must already be running.
		 * The reply must echo the same "oi", and nm, acc and ph are required; a missing language
		 * defaults to "hw". The user's own record is saved as a contact with session ID 0 and kept
		 * in myselfct so downloadContacterList can include it.
		 */
		private void processQueryUserInfo() throws IOException, InterruptedException, PacketException
		{
			//query my user info
			System.out.println("processQueryUserInfo task！");
			JSONObject jsonObject = new JSONObject();
			String messageID = LYUUID.randomUUID();
			jsonObject.put("oi", messageID);
			jsonObject.put("cd", MessageTradeCode.REQUESTMYUSERINFO);
			DataPacketEncoder dataPacket = new DataPacketEncoder(MessageType.PUBLISH, true, jsonObject, null);
			dataPacket.setMessageID(messageID);
			DataPacketDecoder respPacket = transMessage(dataPacket);
			if(respPacket == null || respPacket.getMessageType() != MessageType.PUBACK)
			{
				throw new IOException("服务器连接哪去了！");
			}
			if(!respPacket.isEncrypt)
			{
				throw new IOException("必须加密，不加密关闭！");
			}
			
			JSONObject json = respPacket.getJsonObject();
			Integer ak = json.getInteger("ak");
			String ad = json.getString("ad");
			if(ad == null)
			{
				ad = "服务器啥也没返回！";
			}
			if(ak != null && ak.intValue() == 0)
			{
				String oi = json.getString("oi");
				if(oi == null || !messageID.equals(oi))
				{
					throw new IOException("获取我的用户信息无属性oi或应答包与请求包不一致！");
				}
				JSONObject jsonobj = json.getJSONObject("ct");
				if(jsonobj == null)
				{
					throw new IOException("获取我的用户信息无属性ct");
				}
				//receive user info
				User user = new User();
				// The ID comes from the locally stored last user ID, not from the reply.
				user.setUserID(SessionConfig.getLastUserID(imSession.getContext()));
				user.setNick(jsonobj.getString("nm"));
				if(user.getNick() == null)
				{
					throw new IOException("获取我的用户信息无属性nm");
				}
				user.setAccount(jsonobj.getString("acc"));
				if(user.getAccount() == null)
				{
					throw new IOException("获取我的用户信息无属性acc");
				}
				user.setSex(jsonobj.getString("sex"));
				user.setBirthday(jsonobj.getString("br"));
				user.setPhone(jsonobj.getString("ph"));
				if(user.getPhone() == null)
				{
					throw new IOException("获取我的用户信息无属性ph");
				}
				user.setEmail(jsonobj.getString("em"));
				user.setAvatar(jsonobj.getString("au"));
				user.setLanguage(jsonobj.getString("ln"));
				if(user.getLanguage() == null)
				{
					user.setLanguage("hw");
				}
				user.setDeptID(jsonobj.getLong("dp"));
				user.setSignInfo(jsonobj.getString("sn"));
				Contacter newCt = new Contacter();
				//save contacterlist
				newCt.setFriendID(user.getUserID());
				newCt.setSessionID(0);
				newCt.setUser(user);
				myselfct = newCt;
				LocalData.saveContacter(newCt);
				// These server versions overwrite the fields copied from the session, and run()
				// compares them with the stored ones to choose which lists to download.
				friendVer = jsonobj.getLongValue("fv");
				groupVer = jsonobj.getLongValue("gv");
				blacklistVer = jsonobj.getLongValue("bv");
				remarkVer = jsonobj.getLongValue("rv");
				//通知用户信息获取完成
				imSession.getContext().sendBroadcast(new Intent("action_userinfo_finished"));
				return;
			}
			if (ak.intValue() == 21)
			{
				
				FileUtils.writeLog2File(new Exception("receiver 21 error code---> kick out..."));
				Intent broadcastIntent = new Intent("com.mirevik.im.ACTION_KICKOUT_USER");
				broadcastIntent.setPackage(imSession.getContext().getPackageName());
				broadcastIntent.putExtra("accesstoken", imSession.getAccessToken());
				imSession.getContext().sendBroadcast(broadcastIntent);
				imSession.invalid();
			}
			throw new IOException(ad);
		}
		
		/**
		 * Pages through the list: each request sends the "pg" value the previous reply returned,
		 * starting from 0, and the loop stops when a reply's "nxt" is anything but 1. Entries are
		 * collected in memory and saved in one call after the last page, so a failure on any page
		 * saves nothing. Example: replies with 30 and then 12 entries, with nxt 1 and then 0, give
		 * downloadlen 42 and, when myselfct is set, a saved list of 43.
		 */
		private void downloadContacterList() throws IOException, InterruptedException, PacketException
		{
			//download contacter list
			System.out.println("downloadContacterList task！");
			ArrayList<Contacter> contacterlist = new ArrayList<Contacter>(30);
			if(myselfct != null)
			{
				//save contacterlist
				contacterlist.add(myselfct);
			}
			long pg = 0;
			int downloadlen = 0;
			int isYiWenFriend = 0;
			do
			{
				JSONObject jsonObject = new JSONObject();
				String messageID = LYUUID.randomUUID();
				jsonObject.put("oi", messageID);
				jsonObject.put("cd", MessageTradeCode.DOWNLOADCONTACTERLIST);
				JSONObject jsonobj = new JSONObject();
				jsonObject.put("ct", jsonobj);
				jsonobj.put("pg", pg);				
				DataPacketEncoder dataPacket = new DataPacketEncoder(MessageType.PUBLISH, true, jsonObject, null);
				dataPacket.setMessageID(messageID);
				DataPacketDecoder respPacket = transMessage(dataPacket);
				if(respPacket == null)
				{
					throw new IOException("timeout!");
				}
				if(respPacket == null || respPacket.getMessageType() != MessageType.PUBACK)
				{
					throw new IOException("服务器连接哪去了！");
				}
				if(!respPacket.isEncrypt)
				{
					throw new IOException("必须加密，不加密关闭！");
				}				
				JSONObject json = respPacket.getJsonObject();
				Integer ak = json.getInteger("ak");
				String ad = json.getString("ad");
				if(ad == null)
				{
					ad = "服务器啥也没返回！";
				}
				if(ak != null && ak.intValue() == 0)
				{
					JSONObject jsonctlist = json.getJSONObject("ct");
					if(jsonctlist == null)
					{
						throw new IOException("获取联系人列表无属性ct");
					}
					pg = jsonctlist.getLongValue("pg");
					int nxt = jsonctlist.getIntValue("nxt");
					JSONArray ctarray = jsonctlist.getJSONArray("ls");
					if(ctarray == null)
					{
						throw new IOException("获取联系人列表无属性ls");
					}
					for(int i=0; i<ctarray.size(); i++)
					{
						JSONObject jsonrec = (JSONObject)ctarray.get(i);
						Contacter newCt = new Contacter();
						//save contacterlist
						newCt.setSessionID(jsonrec.getLongValue("sid"));
						// A zero sid or uid (missing numbers read as 0) aborts the whole download.
						if(newCt.getSessionID() == 0)
						{
							throw new IOException("获取联系人列表无属性sid");
						}
						newCt.setFriendID(jsonrec.getLongValue("uid"));
						if(newCt.getFriendID() == 0)
						{
							throw new IOException("获取联系人列表无属性uid");
						}						
						newCt.setRemark(jsonrec.getString("rm"));
						User user = new User();
						newCt.setUser(user);
						user.setUserID(newCt.getFriendID());
						user.setNick(jsonrec.getString("nm"));
						if(user.getNick() == null)
						{
							throw new IOException("获取联系人列表无属性nm");
						}
						user.setAvatar(jsonrec.getString("au"));
						user.setDeptID(jsonrec.getLong("dp"));
						user.setLanguage(jsonrec.getString("ln"));
						if(user.getLanguage() == null)
						{
							throw new IOException("获取联系人列表无属性ln");
						}
						newCt.setStatus(jsonrec.getInteger("cr"));
						// Any entry whose "cr" is 2 sets the flag that triggers the extra
						// broadcast after saving.
						if(jsonrec.getInteger("cr")==2){
							isYiWenFriend = 1;
						}
						contacterlist.add(newCt);
					}
					downloadlen += ctarray.size();
					if(nxt != 1)
					{
						break;
					}
					continue;
				}
				throw new IOException(ad);
			}
			while(true);
			
			LocalData.saveMyContacterList(contacterlist);
			// The change broadcast fires only when the server returned at least one entry; the
			// user's own entry does not count.
			if(downloadlen > 0)
			{
				Intent broadcastIntent = new Intent("com.mirevik.im.ACTION_CONTACTER_CHANGED");
				imSession.getContext().sendBroadcast(broadcastIntent);
			}
			if(isYiWenFriend == 1){
				Intent broadcastIntent = new Intent("com.mirevik.im.ACTION_UPATE_YIWEN_STATE");
				imSession.getContext().sendBroadcast(broadcastIntent);
			}
		}
		
		/**
		 * Uses the same paging as the contact list, but entries lacking "uid" or "nm" are skipped
		 * rather than failing the download, and a repeated uid keeps the last "nm" seen.
		 */
		private void downloadUserRemarks() throws IOException, InterruptedException, PacketException
		{
			System.out.println("downloadUserRemarks task！");
			HashMap<Long, String> remarkslist = new HashMap<Long, String>();
			long pg = 0;
			do
			{
				JSONObject jsonObject = new JSONObject();
				String messageID = LYUUID.randomUUID();
				jsonObject.put("oi", messageID);
				jsonObject.put("cd", MessageTradeCode.DOWNLOADUSERREMARKS);
				JSONObject jsonobj = new JSONObject();
				jsonObject.put("ct", jsonobj);
				jsonobj.put("pg", pg);
				DataPacketEncoder dataPacket = new DataPacketEncoder(MessageType.PUBLISH, true, jsonObject, null);
				dataPacket.setMessageID(messageID);
				DataPacketDecoder respPacket = transMessage(dataPacket);
				if(respPacket == null)
				{
					throw new IOException("timeout!");
				}
				if(respPacket == null || respPacket.getMessageType() != MessageType.PUBACK)
				{
					throw new IOException("服务器连接哪去了！");
				}
				if(!respPacket.isEncrypt)
				{
					throw new IOException("必须加密，不加密关闭！");
				}				
				JSONObject json = respPacket.getJsonObject();
				Integer ak = json.getInteger("ak");
				String ad = json.getString("ad");
				if(ad == null)
				{
					ad = "服务器啥也没返回！";
				}
				if(ak != null && ak.intValue() == 0)
				{
					JSONObject jsonreslist = json.getJSONObject("ct");
					if(jsonreslist == null)
					{
						throw new IOException("获取联系人列表无属性ct");
					}
					pg = jsonreslist.getLongValue("pg");
					int nxt = jsonreslist.getIntValue("nxt");
					JSONArray remarkarray = jsonreslist.getJSONArray("ls");
					if(remarkarray == null)
					{
						throw new IOException("获取联系人列表无属性ls");
					}
					for(int i=0; i<remarkarray.size(); i++)
					{
						JSONObject jsonrec = (JSONObject)remarkarray.get(i);
						Long uid = jsonrec.getLong("uid");
						String nm = jsonrec.getString("nm");
						if(uid != null && nm != null)
						{
							remarkslist.put(uid, nm);
						}
					}
					if(nxt != 1)
					{
						break;
					}
					continue;
				}
				throw new IOException(ad);
			}
			while(true);
			
			LocalData.saveUserRemarks(remarkslist);
		}
		
		/**
		 * Paged like the other lists. For each group, the locally stored member version is
		 * compared with the reply's "mv", and when they differ that group's members are downloaded
		 * right away inside the loop. A group not yet stored counts as version 0, so a new group
		 * with mv 7 downloads its members while one with mv 0 does not; a stored group at 5 with
		 * mv 5 is skipped.
		 */
		private void downloadGroupList() throws IOException, InterruptedException, PacketException
		{
			//download group list
			System.out.println("downloadGroupList task！");
			ArrayList<Group> grouplist = new ArrayList<Group>(50);
			long pg = 0;
			int downloadlen = 0;
			do
			{
				JSONObject jsonObject = new JSONObject();
				String messageID = LYUUID.randomUUID();
				jsonObject.put("oi", messageID);
				jsonObject.put("cd", MessageTradeCode.DOWNLOADMYGROUPLIST);
				JSONObject jsonobj = new JSONObject();
				jsonObject.put("ct", jsonobj);
				jsonobj.put("pg", pg);				
				DataPacketEncoder dataPacket = new DataPacketEncoder(MessageType.PUBLISH, true, jsonObject, null);
				dataPacket.setMessageID(messageID);
				DataPacketDecoder respPacket = transMessage(dataPacket);
				if(respPacket == null)
				{
					throw new IOException("timeout!");
				}
				if(respPacket == null || respPacket.getMessageType() != MessageType.PUBACK)
				{
					throw new IOException("服务器连接哪去了！");
				}
				if(!respPacket.isEncrypt)
				{
					throw new IOException("必须加密，不加密关闭！");
				}				
				JSONObject json = respPacket.getJsonObject();
				Integer ak = json.getInteger("ak");
				String ad = json.getString("ad");
				if(ad == null)
				{
					ad = "服务器啥也没返回！";
				}
				if(ak != null && ak.intValue() == 0)
				{
					JSONObject jsonctlist = json.getJSONObject("ct");
					if(jsonctlist == null)
					{
						throw new IOException("获取群列表无属性ct");
					}
					pg = jsonctlist.getLongValue("pg");
					int nxt = jsonctlist.getIntValue("nxt");
					JSONArray grouparray = jsonctlist.getJSONArray("ls");
					Log.i("urls","群数据="+grouparray.toJSONString());
					if(grouparray == null)
					{
						throw new IOException("获取群列表无属性ls");
					}
					for(int i=0; i<grouparray.size(); i++)
					{
						JSONObject jsonrec = (JSONObject)grouparray.get(i);
						long rid = jsonrec.getLongValue("rid");
						if(rid == 0)
						{
							throw new IOException("获取联系人群列表无属性rid");
						}
						// Reusing the stored Group keeps any fields the reply does not carry.
						Group group = LocalData.queryGroupWithGroupID(rid);
						long oldMV = 0;
						if(group == null)
						{
							group = new Group();
						}
						else
						{
							oldMV = group.getMemberVersion();
						}
						
						group.setGroupID(rid);
						group.setGroupName(jsonrec.getString("nm"));
						if(group.getGroupName() == null){
							// A missing name becomes a single space.
							group.setGroupName(" ");
						}
						group.setAvatar(jsonrec.getString("au"));
						group.setMemberVersion(jsonrec.getLongValue("mv"));
						group.setManagerID(jsonrec.getLongValue("mr"));
						if(group.getMemberVersion() != oldMV)
						{
							// Each member download is another blocking transMessage round trip,
							// and it saves its member list before the group list itself is saved.
							downloadGroupMenmber(rid);
						}
						grouplist.add(group);
					}
					downloadlen += grouparray.size();
					if(nxt != 1)
					{
						break;
					}
					continue;
				}
				throw new IOException(ad);
			}
			while(true);
			
			LocalData.saveMyGroupList(grouplist);
			if(downloadlen > 0)
			{
				Intent broadcastIntent = new Intent("com.mirevik.im.ACTION_GROUPLIST_CHANGED");
				imSession.getContext().sendBroadcast(broadcastIntent);
			}
		}
		
		/**
		 * Paged like the other lists. Each entry reuses the locally stored User when one exists,
		 * so only nick and avatar are overwritten; otherwise a new User carries just the ID. A
		 * zero uid or a missing nm aborts the download.
		 */
		private void downloadBlacklist() throws IOException, InterruptedException, PacketException
		{
			System.out.println("downloadBlacklist task！");
			ArrayList<Blacklist> blacklist = new ArrayList<Blacklist>(20);
			long pg = 0;
			do
			{
				JSONObject jsonObject = new JSONObject();
				String messageID = LYUUID.randomUUID();
				jsonObject.put("oi", messageID);
				jsonObject.put("cd", MessageTradeCode.DOWNLOADMYBLACKLIST);
				JSONObject jsonobj = new JSONObject();
				jsonObject.put("ct", jsonobj);
				jsonobj.put("pg", pg);
				DataPacketEncoder dataPacket = new DataPacketEncoder(MessageType.PUBLISH, true, jsonObject, null);
				dataPacket.setMessageID(messageID);
				DataPacketDecoder respPacket = transMessage(dataPacket);
				if(respPacket == null)
				{
					throw new IOException("timeout!");
				}
				if(respPacket == null || respPacket.getMessageType() != MessageType.PUBACK)
				{
					throw new IOException("服务器连接哪去了！");
				}
				if(!respPacket.isEncrypt)
				{
					throw new IOException("必须加密，不加密关闭！");
				}				
				JSONObject json = respPacket.getJsonObject();
				Integer ak = json.getInteger("ak");
				String ad = json.getString("ad");
				if(ad == null)
				{
					ad = "服务器啥也没返回！";
				}
				if(ak != null && ak.intValue() == 0)
				{
					JSONObject jsonreslist = json.getJSONObject("ct");
					if(jsonreslist == null)
					{
						throw new IOException("获取黑名单无属性ct");
					}
					pg = jsonreslist.getLongValue("pg");
					int nxt = jsonreslist.getIntValue("nxt");
					JSONArray ctarray = jsonreslist.getJSONArray("ls");
					if(ctarray == null)
					{
						throw new IOException("获取黑名单无属性ls");
					}
					for(int i=0; i<ctarray.size(); i++)
					{
						JSONObject jsonrec = (JSONObject)ctarray.get(i);
						Blacklist blackitem = new Blacklist();
						blackitem.setBlackUserID(jsonrec.getLongValue("uid"));
						if(blackitem.getBlackUserID() == 0)
						{
							throw new IOException("获取黑名单无属性uid");
						}												
						User user = LocalData.queryUserFromUserID(blackitem.getBlackUserID());
						if(user == null)
						{
							user = new User();
							user.setUserID(blackitem.getBlackUserID());
						}
						blackitem.setUser(user);
						user.setNick(jsonrec.getString("nm"));
						if(user.getNick() == null)
						{
							throw new IOException("获取黑名单无属性nm");
						}
						user.setAvatar(jsonrec.getString("au"));
						blackitem.setRemark(jsonrec.getString("rm"));
						blacklist.add(blackitem);
					}
					if(nxt != 1)
					{
						break;
					}
					continue;
				}
				throw new IOException(ad);
			}
			while(true);
			
			LocalData.saveMyBlacklist(blacklist);
		}
		
		/**
		 * Order matters: processConnect must finish before the dispatcher starts, because the
		 * dispatcher's default branch would close the socket on the CONACK frame. Any Throwable in
		 * any step closes the socket and clears isInitChannel, leaving the stored versions and
		 * last-online time unchanged so the next connection repeats the work.
		 */
		@Override
		public void run()
		{
			try
			{
				processConnect();
				startDuplexCommunicationsTask();
				
				friendVer = imSession.getFriendVer();
				groupVer = imSession.getGroupVer();
				blacklistVer = imSession.getBlacklistVer();
				remarkVer = imSession.getRemarkVer();
				
				long l = System.currentTimeMillis();
				// Taking the absolute value makes a clock set backwards still count as elapsed
				// time.
				long r = Math.abs(l - imSession.getLastOnLineTimestamp());
				// Both products fit in an int: 86400000 and 259200000 milliseconds.
				long ONE_DAY = 1000 * 60 * 60 * 24;
				long THREE_DAY = 1000 * 60 * 60 * 24 * 3;
				boolean isFlagFriendVer = false;
				boolean isFlagGroupVer = false;
				boolean isFlagRemarkVer = false;
				boolean isFlagBlacklistVer = false;
				if(r > THREE_DAY || imSession.isMustDownloadAllData()){
					isFlagFriendVer = true;
					isFlagGroupVer = true;
					isFlagRemarkVer = true;
					isFlagBlacklistVer = true;
				}
				// Because the four version fields were just copied from the session, this
				// condition holds exactly when the user was offline for more than a day or a full
				// download is required.
				if(r > ONE_DAY || imSession.isMustDownloadAllData() || isFlagFriendVer || friendVer != imSession.getFriendVer() || 
						isFlagGroupVer || groupVer != imSession.getGroupVer() || isFlagBlacklistVer || blacklistVer != imSession.getBlacklistVer() ||
						isFlagRemarkVer || remarkVer != imSession.getRemarkVer())
				{
					imSession.getContext().sendBroadcast(new Intent("action_download_data"));
				}
				/*
				 * 1.离线超过一天或必须全部下载时，下载个人资料
				 * 2.离线超过三天或必须全部下载时，下载通讯录+群记录+黑名单+备注名
				 * 3.通讯录+群记录+黑名单+备注名的数据版本号不同时，下载对应的新版本
				 */
				if(r > ONE_DAY || imSession.isMustDownloadAllData())
				{
					processQueryUserInfo();
				}
				// Version comparisons can only differ after processQueryUserInfo has replaced the
				// fields. Example: after two days offline, if the server's fv differs from the
				// stored one but gv, bv and rv match, only the contact list is downloaded.
				if(isFlagFriendVer || friendVer != imSession.getFriendVer())
				{
					downloadContacterList();
				}
				if(isFlagRemarkVer || remarkVer != imSession.getRemarkVer()){
					downloadUserRemarks();
				}
				if(isFlagGroupVer || groupVer != imSession.getGroupVer())
				{
					downloadGroupList();
				}
				if(isFlagBlacklistVer || blacklistVer != imSession.getBlacklistVer())
				{
					downloadBlacklist();
				}
				
				// Versions and the timestamp are stored only after every chosen download has
				// succeeded.
				imSession.setLastOnLineTimestamp(System.currentTimeMillis());
				if(friendVer != imSession.getFriendVer()){
					imSession.setFriendVer(friendVer);
				}
				if(groupVer != imSession.getGroupVer()){
					imSession.setGroupVer(groupVer);
				}
				if(blacklistVer != imSession.getBlacklistVer()){
					imSession.setBlacklistVer(blacklistVer);
				}
				if(remarkVer != imSession.getRemarkVer()){
					imSession.setRemarkVer(remarkVer);
				}
				// The online request goes out only after local data is synced.
				processOnline();	
				
				Intent broadcastIntent = new Intent("com.mirevik.im.ACTION_DOWNLOAD_FINISHED");
				imSession.getContext().sendBroadcast(broadcastIntent);

				System.out.println("发送 ACTION_DOWNLOAD_FINISHED message....");

				lastOnlineTimestamp = System.nanoTime();
				// 成功从服务器获取联系人，群，黑名单列表，整个socket连接启动完成，
				isInitChannel = false;
			}
			catch(Throwable e)
			{
				socketChannel.closeSocket();
				e.printStackTrace();
				isInitChannel = false;
			}
		}
	}
	
	/**
	 * Pages through one group's members, sending "gu" with the group ID and the returned "pg" each
	 * round until "nxt" is not 1, then saves the group's list in one call. Each member's User is
	 * taken from local storage when present, and only its nick and avatar are overwritten; a zero
	 * uid or a missing nm aborts the download.
	 */
	private static void downloadGroupMenmber(long gid) throws IOException, InterruptedException, PacketException
	{
		//download group menmber
		System.out.println("downloadGroupMenmber task！");
		ArrayList<GroupMember> groupMenmberList = new ArrayList<GroupMember>(200);
		long pg = 0;
		do
		{
			JSONObject jsonObject = new JSONObject();
			String messageID = LYUUID.randomUUID();
			jsonObject.put("oi", messageID);
			jsonObject.put("cd", MessageTradeCode.DOWNLOADGROUPMEMBER);
			JSONObject jsonobj = new JSONObject();
			jsonObject.put("ct", jsonobj);
			jsonobj.put("pg", pg);
			jsonobj.put("gu", gid);
			DataPacketEncoder dataPacket = new DataPacketEncoder(MessageType.PUBLISH, true, jsonObject, null);
			dataPacket.setMessageID(messageID);
			DataPacketDecoder respPacket = transMessage(dataPacket);
			if(respPacket == null)
			{
				throw new IOException("timeout!");
			}			
			if(respPacket == null || respPacket.getMessageType() != MessageType.PUBACK)
			{
				throw new IOException("服务器连接哪去了！");
			}
			if(!respPacket.isEncrypt)
			{
				throw new IOException("必须加密，不加密关闭！");
			}			
			JSONObject json = respPacket.getJsonObject();
			Integer ak = json.getInteger("ak");
			String ad = json.getString("ad");
			if(ad == null)
			{
				ad = "服务器啥也没返回！";
			}
			if(ak != null && ak.intValue() == 0)
			{
				JSONObject jsonMenList = json.getJSONObject("ct");
				if(jsonMenList == null)
				{
					throw new IOException("获取群列表无属性ct");
				}
				pg = jsonMenList.getLongValue("pg");
				int nxt = jsonMenList.getIntValue("nxt");
				JSONArray menlistarray = jsonMenList.getJSONArray("ls");
				if(menlistarray == null)
				{
					throw new IOException("获取群列表无属性ls");
				}
				for(int i=0; i<menlistarray.size(); i++)
				{
					JSONObject jsonrec = (JSONObject)menlistarray.get(i);
					//add menmber to list
					GroupMember groupMember = new GroupMember();
					groupMember.setGroupID(gid);					
					groupMember.setUserID(jsonrec.getLongValue("uid"));
					if(groupMember.getUserID() == 0){
						throw new IOException("获取群成员无属性uid");
					}
					groupMember.setNick(jsonrec.getString("gnm"));
					User user = LocalData.queryUserFromUserID(groupMember.getUserID());
					if(user == null)
					{
						user = new User();
						user.setUserID(groupMember.getUserID());
					}
					user.setNick(jsonrec.getString("nm"));
					if(user.getNick() == null){
						throw new IOException("获取群成员无属性nm");
					}
					groupMember.setUser(user);
					user.setAvatar(jsonrec.getString("au"));
					// Every downloaded member gets status 0.
					groupMember.setStatus(0);
					groupMenmberList.add(groupMember);
				}
				if(nxt != 1)
				{
					break;
				}
				continue;
			}
			throw new IOException(ad);
		}
		while(true);
		
		LocalData.saveGroupMemberList(gid, groupMenmberList);
	}	
	/**
	 * Reads frames until the thread is interrupted or the socket reports it is disconnected. Any
	 * failure, including the heartbeat timeout, closes the socket, and the loop then rechecks the
	 * connection.
	 */
	private class ReceiveTask implements Runnable
	{
		@Override
		public void run() 
		{
			Thread currentThread = Thread.currentThread();
			while(!currentThread.isInterrupted() && socketChannel.isConnected())
			{
				try
				{
					receiveOnePacket();
				}
				catch (Throwable e)
				{
						socketChannel.closeSocket();
				}
			}

		}
		
	}
	
	/**
	 * When a send fails or the socket disconnects, it closes the socket and interrupts the
	 * dispatcher thread, which would otherwise stay blocked in recvmq.take().
	 */
	private class SendTask implements Runnable
	{
		@Override
		public void run() 
		{
			Thread currentThread = Thread.currentThread();
			while(!currentThread.isInterrupted() && socketChannel.isConnected())
			{
				try
				{
						sendPacket();
				}
				catch (Throwable e)
				{
					break;
				}
			}
			socketChannel.closeSocket();
			try
			{
				// dispatcherTask is assigned before this thread is started, so it is set by the
				// time this line runs.
				dispatcherTask.interrupt();

			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}

		}		
	}
	
	/**
	 * Called from the setup task after the connect handshake; the dispatcher thread is created
	 * first so its reference exists when SendTask later interrupts it.
	 */
	private void startDuplexCommunicationsTask()
	{
		dispatcherTask = new Thread(new DispatcherTask());
		dispatcherTask.start();
		new Thread(new SendTask()).start();

	}
	
	/**
	 * Reads one frame. In the header byte, bits 7-4 hold the message type, bit 3 marks encryption,
	 * bit 2 marks a split packet, and bits 1-0 count the big-endian length bytes that follow. A
	 * false from recvData on the first byte just returns so the loop can check the heartbeat
	 * again; a false later in the frame is an error.
	 */
	private void receiveOnePacket() throws IOException
	{
		// When no frame or ping reply has arrived for more than 50 seconds this throws, and the
		// receive loop closes the socket.
		if(isArriveRecvHeartbeatTime())
		{
			System.out.println("it's arrived receive heart beat time！Thread id = " + Thread.currentThread().getId() );
			throw new IOException("it's arrived receive heart beat time！");
		}
		
		boolean isok = socketChannel.recvData(header, 0, 1);
		if(!isok)
		{
			return;
		}
		
		byte b = header[0];
		MessageType messageType = MessageType.toMessageType((b & 0xf0) >>> 4);
		boolean isEncrypt = ((b & 8) != 0);
		boolean isSplitPacket = ((b & 4) != 0);
		int lenBytesCount = b & 3;
		// With no length bytes, only a ping reply or an unencrypted, unsplit KICKOUT is accepted;
		// anything else is treated as corrupt.
		if(lenBytesCount == 0)
		{
			if(messageType == MessageType.PINGRESP)
			{
				System.out.println("收到ping包---" + "Thread id = " + Thread.currentThread().getId());
				recvHeartbeatTime = System.nanoTime();
				return;
			}
			
			if(messageType == MessageType.KICKOUT && !isEncrypt && !isSplitPacket)
			{
				FileUtils.writeLog2File(new Exception("receiver 21 error code---> kick out..." + "Thread id = " + Thread.currentThread().getId()));				
				// Clears the stored session and discards unprocessed frames before broadcasting
				// the kick-out.
				SessionConfig.removeLastUserSession(imSession.getContext());
				socketChannel.closeSocket();
				recvmq.clear();
				Intent broadcastIntent = new Intent("com.mirevik.im.ACTION_KICKOUT_USER");
				broadcastIntent.setPackage(imSession.getContext().getPackageName());
				broadcastIntent.putExtra("accesstoken", imSession.getAccessToken());
				imSession.getContext().sendBroadcast(broadcastIntent);
				imSession.invalid();
				return;	
			}
			
			System.out.println("it's an invalid packet data ！ 》》》收到不正常包" + "Thread id = " + Thread.currentThread().getId() );
			throw new IOException("it's an invalid packet data ！");
		}
		
		isok = socketChannel.recvData(header, 1, lenBytesCount);
		if(!isok)
		{
			System.out.println("it's timeout on receive length bytes count " + "Thread id = " + Thread.currentThread().getId() );
			throw new IOException("it's timeout on receive length bytes count ！" + "Thread id = " + Thread.currentThread().getId());
		}
		
		int bodyLen = 0;
		// Example: the two length bytes 0x01 0x2C give (1 << 8) + 44 = 300, so the packet buffer
		// is 3 + 300 bytes.
		for(int i=0,j=1; i<lenBytesCount; i++)
		{
			bodyLen = (bodyLen << 8) + (header[j++] & 0xff);
		}
		
		// Three length bytes could announce up to 16777215 bytes; this cap bounds the allocation
		// below.
		if(bodyLen > 4194308)
		{
			System.out.println("数据包超过最大包数据长度！" + "Thread id = " + Thread.currentThread().getId());
			throw new IOException("数据包超过最大包数据长度！" + "Thread id = " + Thread.currentThread().getId());
		}
		
		// The stored packet keeps the header bytes in front of the body, and lenBytesCount and
		// bodyLen are passed to the decoder alongside it.
		byte[] packet = new byte[(lenBytesCount + 1) + bodyLen];
		System.arraycopy(header, 0, packet, 0, (lenBytesCount + 1));
		isok = socketChannel.recvData(packet, (lenBytesCount + 1), bodyLen);
		if(!isok)
		{
			System.out.println("it's timeout on receive body data ！" + "Thread id = " + Thread.currentThread().getId());
			throw new IOException("it's timeout on receive body data ！");
		}
		
		// Any complete frame counts as proof the link is alive, not just ping replies.
		recvHeartbeatTime = System.nanoTime();
		System.out.println("receive one packet!" + "Thread id = " + Thread.currentThread().getId());
		
		DataPacketDecoder dataPacket = new DataPacketDecoder(messageType, isEncrypt, packet, lenBytesCount, bodyLen, isSplitPacket);
		try {
			recvmq.put(dataPacket);
		} catch (Exception e) {
			throw new IOException("Process is finished ！");
		}
	}
	
	
	
	/**
	 * Waits up to 30 seconds for a queued packet; if none arrives a ping is written, so an idle
	 * link sends one about every 30 seconds.
	 */
	private void sendPacket() throws IOException, InterruptedException
	{
		DataPacketEncoder dataPacket = sendmq.poll(30, TimeUnit.SECONDS);
		if(dataPacket != null)
		{
			// When generateTime() exceeds 12000000000, the packet is neither encoded nor written;
			// at most a ping goes out, and only if 30 seconds have passed since the last send.
			if(dataPacket.generateTime() > 12000000000L)
			{
				if(isArriveSendHeartbeatTime())
				{
					socketChannel.write(RequestHeartbeatBytes);
					setCurrentSendHeartbeatTime();
					System.out.println("发送心跳");
				}
			}
			else
			{
				// Encoding happens on this thread, after the connect reply, so the verify serial
				// from that reply is used.
				dataPacket.encode(imSession.getAesKey(), imSession.getAesIV(), imSession.getVerifySerial());
				
				try
				{
					socketChannel.write(dataPacket.getPacket());
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					// The packet returns to the head of the static queue so it goes out first once
					// a send thread runs again; the rethrow ends SendTask.
					sendmq.putFirst(dataPacket);
					throw new IOException(ex);
				}
				
				setCurrentSendHeartbeatTime();
				System.out.println("发送数据包");
			}
		}
		else
		{
			socketChannel.write(RequestHeartbeatBytes);
			setCurrentSendHeartbeatTime();
			System.out.println("发送心跳");
		}
	}
	
	/**
	 * Compares two nanoTime readings, so changes to the wall clock do not affect it.
	 */
	public boolean isArriveSendHeartbeatTime()
	{
		long now = System.nanoTime();
		return (now- sendHeartbeatTime) > SendHeartbeatInterval;
	}
	
	public boolean isArriveRecvHeartbeatTime()
	{
		long now = System.nanoTime();
		return (now - recvHeartbeatTime) > RecvHeartbeatInterval;
	}
	
	/**
	 * Builds and encodes the initial handshake packet from session data and MachineEnvironment
	 * values; the AES IV is passed as the third encode argument because no verify serial exists
	 * yet.
	 */
	private byte[] generateConnectPacket()
	{
		JSONObject jObject = new JSONObject();
		jObject.put("pv", 1);
		jObject.put("at", imSession.getAccessToken());
		jObject.put("ct", 2);
		jObject.put("nt", socketChannel.getNetworkType().getValue());
		jObject.put("pd", MachineEnvironment.getManufacturer());
		jObject.put("av", MachineEnvironment.getApplicationVersion(imSession.getContext()));
		jObject.put("md", MachineEnvironment.getMachineModel());
		jObject.put("sv", MachineEnvironment.getSystemVersion());
		jObject.put("did", imSession.getMachineCode());
		
		DataPacketEncoder ret = new DataPacketEncoder(MessageType.CONNECT, false, jObject, null);
		ret.encode(imSession.getAesKey(), imSession.getAesIV(), imSession.getAesIV());
		return ret.getPacket();
	}
	
	// 上线交互接口的输入参数: tk
	private byte[] generateOnlineRequest()
	{
		JSONObject jObject = new JSONObject();
		jObject.put("tk", imSession.getAccessToken());
		DataPacketEncoder ret = new DataPacketEncoder(MessageType.ONLINEREQ, true, jObject, null);
		ret.encode(imSession.getAesKey(), imSession.getAesIV(), imSession.getVerifySerial());
		return ret.getPacket();
	}
	
	/**
	 * Has the same shape as the online request but uses OFFLINEREQ; the dispatcher closes the
	 * socket when OFFLINERESP arrives.
	 */
	private byte[] generateOfflineRequest()
	{
		JSONObject jObject = new JSONObject();
		jObject.put("tk", imSession.getAccessToken());
		DataPacketEncoder ret = new DataPacketEncoder(MessageType.OFFLINEREQ, true, jObject, null);
		ret.encode(imSession.getAesKey(), imSession.getAesIV(), imSession.getVerifySerial());
		return ret.getPacket();
	}
	
	public ChannelStatus getChannelStatus()
	{
		return channelStatus;
	}
	
	private void setCurrentSendHeartbeatTime()
	{
		this.sendHeartbeatTime = System.nanoTime();
	}

	private void setCurrentRecvHeartbeatTime()
	{
		recvHeartbeatTime = System.nanoTime();
	}
	
	/**
	 * Clears leftover frames and resets the receive heartbeat clock before the reader starts;
	 * without the reset, the 50-second check could fire at once on a stale time.
	 */
	public void start()
	{
		recvmq.clear();
		setCurrentRecvHeartbeatTime();
		new Thread(new ReceiveTask()).start();
		new Thread(new CreateChannelSessionTask()).start();
	}

	/**
	 * Blocking request/response call. Replies are delivered only by the dispatcher thread, so a
	 * call made on that thread waits the full 15 seconds. Returns null when the encoder has no
	 * message ID, when that ID is already waiting, or when the wait ends without a reply.
	 */
	public static DataPacketDecoder transMessage(DataPacketEncoder dataPacketEncoder)
	{
		if(dataPacketEncoder.messageID == null)
		{
			return null;
		}

		System.out.println("messageid = " + dataPacketEncoder.messageID);
		System.out.println("send packet:" + dataPacketEncoder.getJsonObject().toString());
		TransMessage transMessage = new TransMessage(dataPacketEncoder);
		// If another call is already waiting under the same ID, that call is woken and this one
		// returns null without sending.
		TransMessage tm = waitAckPackets.put(dataPacketEncoder.messageID, transMessage);
		if(tm != null)
		{
			synchronized(tm)
			{
				tm.notify();
			}
			return null;
		}
		try {

			// sendmq has no capacity bound, so put does not block for space.
			sendmq.put(dataPacketEncoder);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		DataPacketDecoder ret;
		synchronized (transMessage) {
			try {
				// A response stored before the wait would begin is returned at once.
				if (transMessage.decoder == null)
					transMessage.wait(15000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Null after a timeout, an interrupt or init(); otherwise the matched reply.
			ret = transMessage.decoder;
		}

		// After removal, a late reply finds no entry and setResponse drops it.
		waitAckPackets.remove(dataPacketEncoder.messageID);
		return ret;
	}

	/**
	 * Samples the queues and wait map twice, one second apart. It reports busy if either sample
	 * shows pending work, setup is still running, or fewer than 16 seconds have passed since setup
	 * completed. The caller always blocks for about one second.
	 */
	public boolean isBusy()
	{
		boolean isStartBusy = false;

		if(isInitChannel || recvmq.size() > 0 || sendmq.size() > 0 || waitAckPackets.size() > 0)
		{
			isStartBusy = true;
		}

		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException ignored) {

		}

		boolean isEndBusy = false;
		if(isInitChannel || recvmq.size() > 0 || sendmq.size() > 0 || waitAckPackets.size() > 0)
		{
			isEndBusy = true;
		}

		//上线后至少确保16秒的充分时间
		if(isStartBusy || isEndBusy || (System.nanoTime() - lastOnlineTimestamp) < 16000000000L)
		{
			return true;
		}

		return false;
	}

	/**
	 * The only consumer of recvmq after setup: it decodes each frame with the verify serial and
	 * routes it by type. Replies go to waiting transMessage callers and pushes go to
	 * DispatchPushMessage; any frame whose JSON carries "ak" 21 triggers a kick-out.
	 */
	private class DispatcherTask implements Runnable
	{
		private void processMessage() throws InterruptedException, PacketException, IOException
		{
			do
			{
				// Blocks until a frame arrives; an interrupt from SendTask surfaces here.
				DataPacketDecoder dataPacketDecoder = recvmq.take();
				if(dataPacketDecoder == null)
				{
					break;
				}
				
				dataPacketDecoder.decode(imSession.getAesKey(), imSession.getAesIV(), imSession.getVerifySerial());
				switch(dataPacketDecoder.getMessageType())
				{
				case PUBACK:
					System.out.println("收到app请求的数据应答");
					processPublishResponse(dataPacketDecoder);
					break;
					
				case PUSHSUBS:
					System.out.println("收到后台推送的消息");
					processPushRequest(dataPacketDecoder);
					break;
					
				case ONLINERESP:
					System.out.println("收到上线应答包");
					processOnlineResp(dataPacketDecoder);
					break;

				case OFFLINERESP:
					System.out.println("收到下线应答包");
					socketChannel.closeSocket();
					// Returns to run(), which loops again only if the socket still reports
					// connected.
					return;
					
				case FILEOPERRESP:
					System.out.println("收到文件应答包");
					processFileResp(dataPacketDecoder);
					break;

				// Unexpected types, including a stray CONACK, close the socket and drop the
				// remaining frames.
				default:
					socketChannel.closeSocket();
					recvmq.clear();
					return;
			}

				// Checked after routing, so a reply still reaches its waiter before the kick-out.
				JSONObject json = dataPacketDecoder.getJsonObject();
				if(json != null)
				{
					Integer ak = json.getInteger("ak");
					if(ak != null && ak.intValue() == 21)
					{
						FileUtils.writeLog2File(new Exception("receiver 21 error code---> kick out..."));
						Intent broadcastIntent = new Intent("com.mirevik.im.ACTION_KICKOUT_USER");						
						broadcastIntent.setPackage(imSession.getContext().getPackageName());
						broadcastIntent.putExtra("accesstoken", imSession.getAccessToken());
						imSession.getContext().sendBroadcast(broadcastIntent);
						socketChannel.closeSocket();
						imSession.invalid();
					}
				}
			}while(true);
		}
		
		/**
		 * A reply without JSON or without "oi" throws an IOException, which run() only logs, so
		 * that one frame is dropped.
		 */
		private void processPublishResponse(DataPacketDecoder dataPacketDecoder) throws IOException
		{
			JSONObject json = dataPacketDecoder.getJsonObject();
			if(json == null)
			{
				throw new IOException("no json data!");
			}
			String oi = json.getString("oi");
			if(oi == null)
			{
				throw new IOException("no 'oi' property!");
			}
			
			setResponse(oi, dataPacketDecoder);
		}
		
		private void processOnlineResp(DataPacketDecoder dataPacketDecoder) throws IOException
		{
			JSONObject json = dataPacketDecoder.getJsonObject();
			if(json == null)
			{
				throw new IOException("no json data!");
			}
			Integer i = json.getInteger("ak");
			if(i == null)
			{
				throw new IOException("no 'ak' property!");
			}
			if(i.intValue() != 0)
			{
				socketChannel.closeSocket();
			}
		}
		
		private void processFileResp(DataPacketDecoder dataPacketDecoder) throws IOException
		{
			JSONObject json = dataPacketDecoder.getJsonObject();
			if(json == null)
			{
				throw new IOException("no json data!");
			}
			String oi = json.getString("oi");
			if(oi == null)
			{
				throw new IOException("no 'oi' property!");
			}
			
			setResponse(oi, dataPacketDecoder);
		}
		
		/**
		 * If no caller is waiting for the ID, the frame is discarded.
		 */
		private void setResponse(String messageID, DataPacketDecoder dataPacketDecoder)
		{
			TransMessage transMessage = waitAckPackets.get(messageID);
			if(transMessage == null)
			{
				return;
			}
			synchronized(transMessage)
			{
				// Set before notify and under the same monitor, so a caller that has not started
				// waiting yet still sees it.
				transMessage.decoder = dataPacketDecoder;
				transMessage.notify();
			}
		}
		
		/**
		 * A non-null result from DispatchPushMessage is queued as the reply to the push; an
		 * IOException from it closes the socket.
		 */
		private void processPushRequest(DataPacketDecoder dataPacketDecoder)
		{
			try
			{
				DataPacketEncoder response = DispatchPushMessage.dispatchMessage(imSession, dataPacketDecoder);
				if(response != null)
				{
					sendmq.put(response);
				}
			}
			catch(IOException ex)
			{
				socketChannel.closeSocket();
			}
			catch(InterruptedException ex)
			{
				ex.printStackTrace();
			}			
		}

		/**
		 * A PacketException closes the socket, other failures are logged and the loop continues,
		 * and an interrupt ends the thread.
		 */
		@Override
		public void run()
		{
			Thread currentThread = Thread.currentThread();
			while(!currentThread.isInterrupted() && socketChannel.isConnected())
			{
				try
				{
					processMessage();
				}
				catch (InterruptedException e)
				{
					break;
				}
				catch(PacketException ex)
				{
					socketChannel.closeSocket();
				}
				catch(Throwable ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
}
