/*
 * Decodes one encrypted push packet whose JSON holds a message id "mi" and an array "ms" of cells.
 * Each cell is routed by its "cd" code to a handler that updates the local store through LocalData
 * and broadcasts intents to the app's receivers. Group and friend handlers that carry a notice
 * pass the same cell to processChatMessage after their own store update, so the notice is also
 * kept as a session message. A per-thread map collects intents keyed by action and sends them
 * once, after every cell is handled. The reply echoes "mi" with "ak" 0; structural faults throw
 * IOException, while a handler returning false is ignored.
 */
package com.mirevik.im.client;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.R;
import com.mirevik.chat.view.activity.MainActivity;
import com.mirevik.chat.view.activity.NewFriendListAct;
import com.mirevik.common.SystemNotifyUtil;
import com.mirevik.im.database.LocalData;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.model.ContacterVerify;
import com.mirevik.im.model.Group;
import com.mirevik.im.model.GroupMember;
import com.mirevik.im.model.SessionMessage;
import com.mirevik.im.model.User;
import com.mirevik.im.service.PushMessageService;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 处理服务器端推送过来的命令。
 */

public class DispatchPushMessage {
	
	/**
	 * Deferred intents for the packet being dispatched on this thread, keyed by action.
	 * dispatchMessage creates or clears the map at its start and broadcasts the values at its end,
	 * and processChatMessage adds to it. A handler called on a thread that never ran
	 * dispatchMessage gets null here and skips the deferred put.
	 */
	private static ThreadLocal<HashMap<String, Intent>> intentThreadLocal = 
			new ThreadLocal<HashMap<String, Intent>>();
	
	/**
	 * Rejects the packet with IOException when it is not encrypted, has no JSON, lacks "mi", has
	 * an empty "ms", or holds a non-object cell or a cell with cd below 1. Cells run in array
	 * order, so a throw on a later cell leaves earlier store writes in place while deferred
	 * intents and the reply are never produced.
	 */
	public static DataPacketEncoder dispatchMessage(IMSession sess, DataPacketDecoder dpd) throws IOException {
		
		HashMap<String, Intent> sendingIntents = intentThreadLocal.get();
		if(sendingIntents == null) {
			sendingIntents = new HashMap<String, Intent>();
			intentThreadLocal.set(sendingIntents);
		} else {
			// The map is reused per thread, so any intents left by a packet that threw midway are
			// dropped here and never sent.
			sendingIntents.clear();
		}
		
		try {
			if(! dpd.isEncrypt)
				throw new IOException("It's not encrypt packet data!");
			
			JSONObject rsj = dpd.getJsonObject();
			if(rsj == null)
				throw new IOException("no json data!");
			
			String mi = rsj.getString("mi");
			if(mi == null)
				throw new IOException("no property 'mi'!");
			
			JSONArray ms = rsj.getJSONArray("ms");
			if(ms == null || ms.size() < 1)
				throw new IOException("no property 'ms' or 'ms' is empty!");
			
			for(int i = 0; i < ms.size(); ++i) {
				Object msCell = ms.get(i);
				if(!(msCell instanceof JSONObject))
					throw new IOException("不是json对象！");
				
				JSONObject cellJSON = (JSONObject)msCell;
				// getIntValue yields 0 for a missing "cd", which fails the check below and aborts
				// the whole packet rather than skipping one cell.
				int cellCD = cellJSON.getIntValue("cd");
				if(cellCD < 1)
					throw new IOException("no property 'cd' or 'cd' is empty!");
				
				// Codes with no case fall through to default and are skipped, yet the packet is
				// still acknowledged.
				switch(cellCD) {
					case MessageTradeCode.CONTACTERMESSAGEPUSH:
						// Contact chat pushes are stored with CONTACTERMESSAGEREQ as trade code
						// and session type 1, while group pushes keep GROUPMESSAGEPUSH with type
						// 2; the notification switch in processChatMessage lists both codes.
						processChatMessage(sess, cellJSON, MessageTradeCode.CONTACTERMESSAGEREQ, 1);
						break;
					case MessageTradeCode.ADDFRIENDMESSAGEPUSH:
						processAddFriend(sess, cellJSON,cellCD);
						break;
					case MessageTradeCode.APPROVEADDFRIENDPUSH:
						processApproveAddFriend(sess, cellJSON,cellCD);
						break;
					case MessageTradeCode.GROUPMESSAGEPUSH:
						processChatMessage(sess, cellJSON, MessageTradeCode.GROUPMESSAGEPUSH, 2);
						break;
					case MessageTradeCode.CREATEGROUPPUSH:
						processCreateGroupNotify(sess, cellJSON,cellCD);
						break;
					case MessageTradeCode.GROUPNAMECHANGEDPUSH:
						processChangeGroupNameNotify(sess, cellJSON,cellCD);
						break;
					case MessageTradeCode.GROUPAVATARCHANGEDPUSH:
						processChangeGroupAvatarNotify(sess, cellJSON,cellCD);
						break;
					case MessageTradeCode.ADDGROUPMEMBERPUSH:
						processAddGroupMember(sess, cellJSON,cellCD);
						break;
					case MessageTradeCode.DELGROUPMEMBERPUSH:
						processDeleteGroupMember(sess, cellJSON,cellCD);
						break;
					case MessageTradeCode.GROUPMEMBEREXITPUSH:
						processGroupMemberExit(sess, cellJSON,cellCD);
						break;
					case MessageTradeCode.USERJOINGROUPPUSH:
						processUserJoinGroup(sess, cellJSON,cellCD);
						break;
					case MessageTradeCode.GROUPUSERNICKCHANGEDPUSH:
						processGroupUserNickChanged(sess, cellJSON,cellCD);
						break;
					case MessageTradeCode.GROUPNOTICECHANGEDPUSH:
						processGroupNoticeChanged(sess, cellJSON,cellCD);
						break;
					case MessageTradeCode.TO_FRIENDS_SAYHELLO_CONTENT:
						processSayhello(sess, cellJSON,cellCD);
						break;
					// The literal 194 routes to processResponseJoinsayhellSession.
					case 194:
						processResponseJoinsayhellSession(sess, cellJSON,cellCD);
						break;
					case MessageTradeCode.CREATEVIDEOSESSIONPUSH:
						processCreateVideoSession(sess, cellJSON,cellCD);
						break;
					case MessageTradeCode.INVITEJOINVIDEOSESSIONPUSH:
						processInviteJoinVideoSession(sess, cellJSON,cellCD);
						break;
					case MessageTradeCode.RESPONSEJOINVIDEOSESSIONPUSH:
						processResponseJoinVideoSession(sess, cellJSON,cellCD);
						break;
					case MessageTradeCode.SENDVIDEOSESSIONSDPPUSH:	
						processSendVideoSessionSDP(sess, cellJSON,cellCD);
						break;
					case MessageTradeCode.SENDVIDEOSESSIONCANDIDATEPUSH:
						processSendVideoSessionCandidate(sess, cellJSON,cellCD);
						break;
					case MessageTradeCode.SYNCVIDEOSTATUSPUSH:
						processSyncVideoStatus(sess, cellJSON,cellCD);
						break;	
					case MessageTradeCode.SENDREMOVESESSIONCANDIDATEPUSH:
						processRemoveSessionCandidate(sess, cellJSON,cellCD);
						break;	
						
					case MessageTradeCode.EXITVIDEOSESSIONPUSH:
						processExitVideoSession(sess, cellJSON,cellCD);
						break;
						
					default:
						break;
				}
			}//end ms's for
			
			// Deferred intents go out only after every cell was handled. Because the map is keyed
			// by action, a packet with three chat cells yields one ACTION_CHAT_NEWMESSAGE
			// broadcast, not three.
			Iterator<Map.Entry<String, Intent>> iter = sendingIntents.entrySet().iterator();
			while(iter.hasNext()) {
				Map.Entry<String, Intent> sendingIntent = iter.next();
				broadcast(sess.getContext(), sendingIntent.getValue());
			}
			
			// The acknowledgement carries the incoming "mi" unchanged and "ak" set to 0.
			JSONObject reMs = new JSONObject();
			reMs.put("mi", mi);
			reMs.put("ak", Integer.valueOf(0));
			
			// The reply's message type is derived from the incoming type through
			// getMapMessageType.
			return new DataPacketEncoder(dpd.getMessageType().getMapMessageType(), true, reMs, null);
		} catch (JSONException e) {
			e.printStackTrace();
			// JSON access errors, such as "ms" not being an array, are rethrown as IOException
			// with the same message, so callers see one exception type.
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * 普通文本消息.
	 */
	public static boolean processChatMessage(IMSession sess, JSONObject cellJSON,
			int tradeCode, int sessionType) throws IOException {
		// Builds a SessionMessage from "oi", "si", "st", "pi", "mt" and the "ms" object, stores it
		// as a friend or group message by sessionType, broadcasts it at once and defers the
		// new-message intent. Returns false when a required field is missing, the session is
		// unknown locally or "ms" is not an object; returns true with no broadcast when the store
		// reports it did not insert the message.
		HashMap<String, Intent> sendingIntents = intentThreadLocal.get();
		
		SessionMessage sm = new SessionMessage();
		sm.setTradeCode(tradeCode);
		sm.setMessageID(cellJSON.getString("oi"));
		if(sm.getMessageID() == null)
			return false;
		
		sm.setSessionID(cellJSON.getLong("si"));
		// A session ID of 0 is rejected before anything is stored.
		if(sm.getSessionID() == 0)
			return false;
		
		sm.setOccurTime(cellJSON.getString("st"));
		if(sm.getOccurTime() == null)
			return false;
		
		Long pi = cellJSON.getLong("pi");
		if(pi == null)
			return false;
		sm.setFromUserID(pi);
		
		Integer mt = cellJSON.getInteger("mt");
		// A missing "mt" stores message type 0.
		if(mt == null) {
			sm.setMessageType(0);
		}
		else {
			sm.setMessageType(mt);
		}
		 		
		Object msg = cellJSON.get("ms");
		// The body is kept as its JSON text and every stored message starts with an unread count
		// of 1.
		if(msg != null && msg instanceof JSONObject) {
			sm.setContent(((JSONObject) msg).toJSONString());
			sm.setStype(sessionType);
			sm.setUnreadCN(1);
			
			if(sessionType == 1) {
				// For contact sessions the session ID is looked up as a contact's session; a
				// message for a session with no local contact is not stored.
				Contacter c = LocalData.queryContacterWithSessionID(sm.getSessionID());
							
				if(c == null) {
					// does not exist such session, ignore it!
					return false;
				}
				
				LocalData.saveFriendMessage(sm);
				// isInserted is read after saveFriendMessage; when the store did not insert the
				// message the method stops here with true, so no update, new-message intent or
				// notification is produced.
				if(! sm.isInserted())
					return true;
				
				// The immediate broadcast carries the message itself, and "st" 1 marks it as a
				// contact session for the receiver.
				Intent intent = new Intent("com.mirevik.im.ACTION_UPDATE_CHAGE_MSG");
				intent.putExtra("sm", (Serializable)sm);
				intent.putExtra("st", 1);
				broadcast(sess.getContext(), intent);
				
				// The new-message intent has no extras and is only deferred; putting it under the
				// same key replaces any earlier one from this packet.
				Intent chat_intent = new Intent("com.mirevik.im.ACTION_CHAT_NEWMESSAGE");
				if(sendingIntents != null)
					sendingIntents.put("com.mirevik.im.ACTION_CHAT_NEWMESSAGE", chat_intent);
			}
			else if(sessionType == 2) {
				// For group sessions the session ID is used directly as the group ID.
				Group g = LocalData.queryGroupWithGroupID(sm.getSessionID());
							
				if(g == null) {
					// does not exist such session, ignore it!
					return false;
				}
				
				LocalData.saveGroupMessage(sm);
				if(! sm.isInserted())
					return true;
				
				Intent intent = new Intent("com.mirevik.im.ACTION_UPDATE_CHAGE_MSG");
				intent.putExtra("sm", (Serializable)sm);
				// "st" 2 marks the broadcast message as belonging to a group session.
				intent.putExtra("st", 2);
				broadcast(sess.getContext(), intent);
				
				Intent chat_intent = new Intent("com.mirevik.im.ACTION_CHAT_NEWMESSAGE");
				if(sendingIntents != null)
					sendingIntents.put("com.mirevik.im.ACTION_CHAT_NEWMESSAGE", chat_intent);
			}
			
			//若不是当前窗口发送的消息则弹出消息对话框
			if(PushMessageService.sessionID != sm.getSessionID() || PushMessageService.sessionType != sessionType){
				// The notification intent is built only when PushMessageService's static current
				// session ID or type differs from this message's.
				Intent intent = new Intent("com.mirevik.im.ACTION_NOTI_NEW_CHAT_MSG");
				boolean isSendNotiMsg = true;
				// Notification content is chosen by trade code. Group handlers pass their own push
				// code, for example CREATEGROUPPUSH, which matches no case here, so their notices
				// are stored but raise no system notification.
				switch (sm.getTradeCode()) {
				case MessageTradeCode.CONTACTERMESSAGEREQ:
				case MessageTradeCode.ADDFRIENDMESSAGEPUSH:
					Contacter con = LocalData.queryContacterWithUserID(sm.getFromUserID());
					// A sender with no local contact record gets no notification, although the
					// message was already stored.
					if(con == null) {
						isSendNotiMsg = false;
						break;
					}
					intent.putExtra("is_group_chat", false);
					// The displayed name is the contact's remark when non-empty, otherwise the
					// user's nick.
					intent.putExtra("chat_name", TextUtils.isEmpty(con.getRemark())?con.getUser().getNick():con.getRemark());
					intent.putExtra("image_path", con.getUser().getAvatar());
					break;
				case MessageTradeCode.GROUPMESSAGEREQ:
				case MessageTradeCode.GROUPMESSAGEPUSH:
					intent.putExtra("is_group_chat", true);
					Group group = LocalData.queryGroupWithGroupID(sm.getSessionID());
					intent.putExtra("image_path", group.getAvatar());
					intent.putExtra("chat_name", group.getGroupName());
					break;
				default:
					isSendNotiMsg = false;
					break;
				}
				// The notification carries the session ID, the message type and the raw content
				// JSON.
				if(isSendNotiMsg){
					intent.putExtra("sessionID", sm.getSessionID());
					intent.putExtra("msgtype", sm.getMessageType());
					intent.putExtra("data", sm.getContent());
					SystemNotifyUtil.builderNotification(sess.getContext(),intent);
				}
				
			}
		} // end if .. msg
		else
			return false;
		
		return true;
	}
	
	/**
	 * 对方添加我为好友的
	 */
	public static boolean processAddFriend(IMSession sess, JSONObject cellJSON, int tradeCode) throws IOException {
		// Records an incoming friend request as a ContacterVerify with the sender's user data from
		// "ms", where "nm" and "acc" are required and "au" is optional. It saves the request,
		// broadcasts ACTION_CONTACTER_VERIFY and posts a system notification that opens
		// NewFriendListAct. Nothing is deferred, so each request cell broadcasts and notifies on
		// its own.
		ContacterVerify cVerify = new ContacterVerify(); 
		cVerify.setTradeCode(tradeCode);
		cVerify.setMessageID(cellJSON.getString("oi"));
		if(cVerify.getMessageID() == null)
			return false;
		
		cVerify.setOccurTime(cellJSON.getString("st"));
		if(cVerify.getOccurTime() == null)
			return false;
		
		Long pi = cellJSON.getLong("pi");
		if(pi == null)
			return false;
		cVerify.setFromUserID(pi);
		
		Object msg = cellJSON.get("ms");
		if(msg == null || ! (msg instanceof JSONObject))
			return false;
		
		JSONObject msgObj = (JSONObject)msg;
		User fUser = new User();
		fUser.setUserID(cVerify.getFromUserID());
		fUser.setNick(msgObj.getString("nm"));
		if(fUser.getNick() == null)
			return false;
		
		fUser.setAccount(msgObj.getString("acc"));
		if(fUser.getAccount() == null)
			return false;
		
		fUser.setAvatar(msgObj.getString("au"));
		
		cVerify.setVerifyData(msgObj.getString("vfd"));
		// A missing "vfd" is stored as a single space rather than null.
		if(cVerify.getVerifyData() == null)
			cVerify.setVerifyData(" ");
		cVerify.setUser(fUser);
		cVerify.setStatus(2);
		
		LocalData.saveContacterVerify(cVerify);
		
		Intent intent = new Intent("com.mirevik.im.ACTION_CONTACTER_VERIFY");
		broadcast(sess.getContext(), intent);
		Context context = sess.getContext();
		String conString = context.getString(R.string.tianjiapengyou);
		// The notification body is the sender's nick followed by a localized string.
		SystemNotifyUtil.builderNotification(context,
				context.getString(R.string.friend_verify), 
				fUser.getNick() + conString,
				NewFriendListAct.class,
				201);
		return true;
	}
	
	/**
	 * 请求加我为好友的对方处理情况返回
	 */
	public static boolean processApproveAddFriend(IMSession sess,JSONObject cellJSON, int tradeCode) throws IOException {
		// Handles the result of a friend request. It requires "oi", "si", "st", "pi" and an object
		// under "ms", or under "ct" when "ms" is absent, holding "rui" and "ac". Any "ac" other
		// than 0 returns false with nothing stored.
		SessionMessage sm = new SessionMessage();
		sm.setTradeCode(tradeCode);
		sm.setMessageID(cellJSON.getString("oi"));
		if(sm.getMessageID() == null)
			return false;
		
		sm.setSessionID(cellJSON.getLong("si"));
		if(sm.getSessionID() == 0)
			return false;
		
		sm.setOccurTime(cellJSON.getString("st"));
		if(sm.getOccurTime() == null)
			return false;
		
		Long pi = cellJSON.getLong("pi");
		if(pi == null)
			return false;
		sm.setFromUserID(pi);
		
		sm.setMessageType(0);
		 		
		Object msg = cellJSON.get("ms");
		// "ct" is consulted only when "ms" is missing entirely; a non-object "ms" is not replaced
		// by "ct".
		if(msg == null) {
			msg = cellJSON.get("ct");
		}
		
		if(msg == null || ! (msg instanceof JSONObject))
			return false;
		
		JSONObject msgObj = (JSONObject)msg;
		sm.setContent(msgObj.toJSONString());
		
		Long rui = msgObj.getLong("rui");
		if(rui == null)
			return false;
		
		Integer ac = msgObj.getInteger("ac");
		if(ac == null)
			return false;
		
		if(ac.intValue() != 0)
			return false;
		
		Contacter cInDB = null;
		//根据userID判断当前用户的相关信息
		if(rui.longValue() != sess.getUserID()){
			cInDB = LocalData.queryContacterWithUserID(rui);
			if(cInDB == null){
				cInDB = new Contacter();
				cInDB.setFriendID(rui);
			}
			cInDB.setSessionID(sm.getSessionID());
			LocalData.saveContacter(cInDB);
		}else{
			cInDB = LocalData.queryContacterWithUserID(sm.getFromUserID());
			if(cInDB == null){
				cInDB = new Contacter();
				cInDB.setFriendID(sm.getFromUserID());
				// the approver's user, stored when the request was sent, for the notice below
				cInDB.setUser(LocalData.queryUserFromUserID(sm.getFromUserID()));
			}
			cInDB.setSessionID(sm.getSessionID());
			LocalData.saveContacter(cInDB);
		}
		// The approval itself is stored as a friend message of type 0 holding the raw JSON.
		LocalData.saveFriendMessage(sm);
		
		// The session's friend version is raised by one for each accepted approval.
		sess.setFriendVer(sess.getFriendVer() + 1);
		
		// The branch depends on whether the logged-in user sent this push; both sides broadcast
		// ACTION_ADD_CONTACTER_OK with the friend ID and session ID.
		if(sm.getFromUserID() != sess.getUserID()) { // other side
			// notify UI that the friend has been added
			Intent intent = new Intent("com.mirevik.im.ACTION_ADD_CONTACTER_OK");
			intent.putExtra("user_id", cInDB.getFriendID());
			intent.putExtra("sessionID", cInDB.getSessionID());
			broadcast(sess.getContext(), intent);
			Context context = sess.getContext();
			String conString = context.getString(R.string.tongguoyanzheng);
			// The name shown is the contact's remark when non-empty, otherwise its user's nick.
			SystemNotifyUtil.builderNotification(context,
					context.getString(R.string.tongzhixiaoxi), 
					(TextUtils.isEmpty(cInDB.getRemark())?cInDB.getUser().getNick():cInDB.getRemark()) + conString,
					MainActivity.class,
					202);
		} else { // I am from user
			// The stored request from "rui" gets status 0.
			LocalData.updateContacterVerifyStatus(rui, 0);
			// notify UI that I have approved to add friend
			Intent intent = new Intent("com.mirevik.im.ACTION_ADD_CONTACTER_OK");
			intent.putExtra("user_id", cInDB.getFriendID());
			intent.putExtra("sessionID", cInDB.getSessionID());
			broadcast(sess.getContext(), intent);
		}
		return true;
	}
	
	/**
	 * 群会话创建成功的通知
	 */
	public static boolean processCreateGroupNotify(IMSession sess, JSONObject cellJSON, int tradeCode) throws IOException {
			
		// Builds a new Group from "ms.nm", manager "pi", group ID "si", update time "st" and
		// member version 1, plus members from "ms.ls". Every required field is checked before any
		// write, so a false return leaves the store untouched. Members are saved before the group,
		// then the notice is stored, the group version raised and ACTION_GROUPLIST_CHANGED
		// broadcast.
		JSONObject msg = cellJSON.getJSONObject("ms");
		if(msg == null)
			return false;
		
		JSONArray ls = msg.getJSONArray("ls");
		if(ls == null || ls.size() < 1)
			return false;
		
		String nm = msg.getString("nm");
		if(nm == null || nm.isEmpty())
			return false;
		
		Group g = new Group();
		
		List<GroupMember> gmList = new ArrayList<GroupMember>(ls.size());
		
		Long pi = cellJSON.getLong("pi");
		if(pi != null)
			g.setManagerID(pi);
		else
			return false;
		
		g.setGroupName(nm);
		g.setMemberVersion(1);
		
		g.setGroupID(cellJSON.getLong("si"));
		if(g.getGroupID() == 0) // groupID is invalid
			return false;
		
		g.setUpdateTime(cellJSON.getString("st"));
		if(g.getUpdateTime() == null)
			return false;
		
		// Entries that are null, not objects, have uid 0 or lack a nick are skipped, so the saved
		// list may be shorter than "ls", even empty.
		for(int i = 0; i < ls.size(); ++i) {
			Object msgObj = ls.get(i);
			if(msgObj == null)
				continue;
			
			if(msgObj instanceof JSONObject == false)
				continue;
			
			JSONObject lsSubObj = (JSONObject)msgObj;
			GroupMember gm = new GroupMember();
			gm.setGroupID(g.getGroupID());
			gm.setUserID(lsSubObj.getLongValue("uid"));
			if(gm.getUserID() == 0)
				continue;
			
			gm.setNick(lsSubObj.getString("nm"));
			if(gm.getNick() == null || gm.getNick().isEmpty())
				continue;
			
			// A user already stored keeps its own nick; only a new user takes the member nick. The
			// avatar is overwritten with "au", which may be null, and the user version is reset to
			// 0.
			User u = LocalData.queryUserFromUserID(gm.getUserID());
			if(u == null) {
				u = new User();
				u.setNick(gm.getNick());
			}
			u.setAvatar(lsSubObj.getString("au"));
			u.setUserID(gm.getUserID());
			u.setUserVersion(0);
			gm.setUser(u);
			
			gmList.add(gm);
		}
		
		LocalData.saveGroupMemberList(g.getGroupID(), gmList);
		LocalData.saveGroup(g);
		
		// Runs after saveGroup, so the group lookup inside processChatMessage finds the new group
		// and stores the notice; its result is ignored.
		processChatMessage(sess, cellJSON, tradeCode, 2);
		
		sess.setGroupVer(sess.getGroupVer() + 1);
		
		Intent intent = new Intent("com.mirevik.im.ACTION_GROUPLIST_CHANGED");
		broadcast(sess.getContext(), intent);
		
		return true;
	}
	
	
	/**
	 * 群名称修改的通知
	 */
	public static boolean processChangeGroupNameNotify(IMSession sess, JSONObject cellJSON, int tradeCode) throws IOException {
		
		// Requires a non-empty "nm", a non-zero "si" and an existing local group. getLongValue
		// yields 0 for a missing "si", so that case is rejected too. The rename is saved before
		// the notice is stored and the new name broadcast.
		JSONObject msg = cellJSON.getJSONObject("ms");
		if(msg == null)
			return false;
		
		String nm = msg.getString("nm");
		if(nm == null || nm.isEmpty())
			return false;
		
		long si = cellJSON.getLongValue("si");
		if(si == 0)
			return false;
		
		Group g = LocalData.queryGroupWithGroupID(si);
		if(g == null)
			return false;
		
		g.setGroupName(nm);
		LocalData.saveGroup(g);
		
		processChatMessage(sess, cellJSON, tradeCode, 2);
		
		Intent intent = new Intent("com.mirevik.im.ACTION_GROUPNAME_CHANGED");
		intent.putExtra("gid", si);
		intent.putExtra("gnm", nm);
		broadcast(sess.getContext(), intent);
		
		return true;
	}
	
	/**
	 * 群头像修改通知
	 */
	public static boolean processChangeGroupAvatarNotify(IMSession sess, JSONObject cellJSON, int tradeCode) throws IOException {
		
		// Same flow as the rename handler, with "avu" as the new group avatar, which must be
		// non-empty.
		JSONObject msg = cellJSON.getJSONObject("ms");
		if(msg == null)
			return false;
		
		String avu = msg.getString("avu");
		if(avu == null || avu.isEmpty())
			return false;
		
		long si = cellJSON.getLongValue("si");
		if(si == 0)
			return false;
		
		Group g = LocalData.queryGroupWithGroupID(si);
		if(g == null)
			return false;
		
		g.setAvatar(avu);
		LocalData.saveGroup(g);
		
		processChatMessage(sess, cellJSON, tradeCode, 2);
		
		Intent intent = new Intent("com.mirevik.im.ACTION_GROUPAVATAR_CHANGED");
		intent.putExtra("gid", si);
		intent.putExtra("gav", avu);
		broadcast(sess.getContext(), intent);
		return true;
	}
	
	/**
	 * 添加新群成员
	 */
	public static boolean processAddGroupMember(IMSession sess, JSONObject cellJSON, int tradeCode) throws IOException {
		// Adds the members in "ms.ls" to group "si", updates or creates the group record, stores
		// the notice, then broadcasts a group download when the logged-in user is among the added
		// members, or a member-change intent otherwise. Entries are filtered exactly as in
		// processCreateGroupNotify, but here they are added through addGroupMemberList.
		JSONObject msg = cellJSON.getJSONObject("ms");
		if(msg == null)
			return false;
		
		JSONArray ls = msg.getJSONArray("ls");
		if(ls == null || ls.size() < 1)
			return false;
		
		List<GroupMember> gmList = new ArrayList<GroupMember>(ls.size());
		
		Long pi = cellJSON.getLong("pi");
		if(pi == null)
			return false;
		
		long si = cellJSON.getLongValue("si");
		if(si == 0)
			return false;
		
		boolean containMe = false;
		
		for(int i = 0; i < ls.size(); ++i) {
			Object msgObj = ls.get(i);
			if(msgObj == null)
				continue;
			
			if(msgObj instanceof JSONObject == false)
				continue;
			
			JSONObject lsSubObj = (JSONObject)msgObj;
			GroupMember gm = new GroupMember();
			gm.setGroupID(si);
			gm.setUserID(lsSubObj.getLongValue("uid"));
			if(gm.getUserID() == 0)
				continue;
			
			// containMe is set before the nick check, so an entry for the logged-in user without
			// "nm" still selects the download branch although that entry is not stored.
			if(gm.getUserID() == sess.getUserID())
				containMe = true;
			
			gm.setNick(lsSubObj.getString("nm"));
			if(gm.getNick() == null || gm.getNick().isEmpty())
				continue;
			
			User u = LocalData.queryUserFromUserID(gm.getUserID());
			if(u == null) {
				u = new User();
				u.setNick(gm.getNick());
			}
			u.setAvatar(lsSubObj.getString("au"));
			u.setUserID(gm.getUserID());
			u.setUserVersion(0);
			gm.setUser(u);
			
			gmList.add(gm);
		}
		
		LocalData.addGroupMemberList(gmList);
		
		// A group not yet known locally gets a record with a fixed name, member version 0, manager
		// -1 and status 2, saved with the extra true flag; a known group has its member version
		// raised by one.
		Group localGroup = LocalData.queryGroupWithGroupID(si);
		if(localGroup == null) {
			localGroup = new Group();
			localGroup.setGroupName("新群");
			localGroup.setGroupID(si);
			localGroup.setMemberVersion(0);
			localGroup.setManagerID(-1);
			localGroup.setStatus(2);
			LocalData.saveGroup(localGroup, true);
		} else {
			localGroup.setMemberVersion(localGroup.getMemberVersion() + 1);
			LocalData.saveGroup(localGroup);
		}
		
		processChatMessage(sess, cellJSON, tradeCode, 2);
		
		// When the logged-in user was added, the group version rises by one and
		// ACTION_NEWGROUP_DOWNLOAD carries the group ID under "value".
		if(containMe) {
			sess.setGroupVer(sess.getGroupVer() + 1);
			Intent intent = new Intent("com.mirevik.im.ACTION_NEWGROUP_DOWNLOAD");
			intent.putExtra("value", si);
			broadcast(sess.getContext(), intent);
		}
		else {
			Intent intent = new Intent("com.mirevik.im.ACTION_GROUPNUMBER_CHANGED");
			intent.putExtra("gid", si);
			broadcast(sess.getContext(), intent);
		}
		
		return true;
	}
	
	/**
	 * 群成员被管理员删除的通知。如果包含自己，则表示自己已经退出群
	 */
	public static boolean processDeleteGroupMember(IMSession sess, JSONObject cellJSON, int tradeCode) throws IOException {
		// Removes the users in "ms.ls" from group "si". If the logged-in user is among them, the
		// group stat is set to 1, the group version raised and kick-out plus list-change intents
		// sent, with no member rows deleted; otherwise the listed members are deleted and the
		// member version raised.
		JSONObject msg = cellJSON.getJSONObject("ms");
		if(msg == null)
			return false;
		
		JSONArray ls = msg.getJSONArray("ls");
		if(ls == null || ls.size() < 1)
			return false;
		
		long[] userIDArray = new long[ls.size()];
		
		Long pi = cellJSON.getLong("pi");
		if(pi == null)
			return false;
		
		long si = cellJSON.getLongValue("si");
		if(si == 0)
			return false;
		boolean isKickOut = false;
		
		for(int i = 0; i < ls.size(); ++i) {
			Object msgObj = ls.get(i);
			
			if(msgObj instanceof JSONObject == false)
				continue;
			
			JSONObject lsSubObj = (JSONObject)msgObj;
			
			long uid = lsSubObj.getLongValue("uid");
			
			if(uid == sess.getUserID()) {
				isKickOut = true;
			}
			// Each object entry's uid is written at its own index in "ls", and a missing uid is
			// stored as 0.
			userIDArray[i] = uid;
		}
		
		// The notice is stored before any member or group change, while the group is still present
		// for processChatMessage's lookup.
		processChatMessage(sess, cellJSON, tradeCode, 2);
		
		if(isKickOut) {
			LocalData.saveGroupStat(si, 1);
			sess.setGroupVer(sess.getGroupVer() + 1);
			Intent intent = new Intent("com.mirevik.im.ACTION_GROUPNUMBER_KICKOUT");
			intent.putExtra("gid", si);
			broadcast(sess.getContext(), intent);
			
			Intent intent2 = new Intent("com.mirevik.im.ACTION_GROUPLIST_CHANGED");
			broadcast(sess.getContext(), intent2);
		} else {
			LocalData.deleteGroupMember(si, userIDArray);
			Group localGroup = LocalData.queryGroupWithGroupID(si);
			if(localGroup != null) {
				localGroup.setMemberVersion(localGroup.getMemberVersion() + 1);
				LocalData.saveGroup(localGroup);
			}
			
			Intent intent = new Intent("com.mirevik.im.ACTION_GROUPNUMBER_CHANGED");
			intent.putExtra("gid", si);
			broadcast(sess.getContext(), intent);
		}
		
		return true;
	}
	
	
	/**
	 * 收到群成员退群的通知。
	 */
	public static boolean processGroupMemberExit(IMSession sess, JSONObject cellJSON, int tradeCode) throws IOException {
		// The leaving user is taken from "pi", not from "ms", though "ms" must still be present.
		// No notice is stored. If the logged-in user left, the group and its type-2 session are
		// deleted with exit and list-change broadcasts; otherwise only that member is removed and
		// the member version raised.
		JSONObject msg = cellJSON.getJSONObject("ms");
		if(msg == null)
			return false;
		
		Long pi = cellJSON.getLong("pi");
		if(pi == null)
			return false;
		
		// "pi" was already checked for null, so this primitive read returns the same ID.
		long uid = cellJSON.getLongValue("pi");
		long si = cellJSON.getLongValue("si");
		if(si == 0)
			return false;
		
		boolean isExitByMine = (uid == sess.getUserID());
		
		if(isExitByMine) {
			LocalData.deleteGroup(si);
			sess.setGroupVer(sess.getGroupVer() + 1);
			Intent intent = new Intent("com.mirevik.im.ACTION_EXITGROUP");
			intent.putExtra("gid", si);
			broadcast(sess.getContext(), intent);
			
			// Type 2 is the group session type that processChatMessage uses.
			LocalData.deleteSession(si, 2);
			
			Intent intent2 = new Intent("com.mirevik.im.ACTION_GROUPLIST_CHANGED");
			broadcast(sess.getContext(), intent2);
		} else {
			LocalData.deleteGroupMember(si, new long[] {uid});
			Group localGroup = LocalData.queryGroupWithGroupID(si);
			if(localGroup != null) {
				localGroup.setMemberVersion(localGroup.getMemberVersion() + 1);
				LocalData.saveGroup(localGroup);
			}
			
			Intent intent = new Intent("com.mirevik.im.ACTION_GROUPNUMBER_CHANGED");
			intent.putExtra("gid", si);
			broadcast(sess.getContext(), intent);
		}
		
		return true;
	}
	
	/**
	 * 群成员的申请加群通过了。
	 */
	public static boolean processUserJoinGroup(IMSession sess, JSONObject cellJSON, int tradeCode) throws IOException {
		// Adds one member described directly by "ms" with "uid", "nm" and "au". Unlike
		// processAddGroupMember, a missing uid or nick returns false before any write. The group
		// record, notice and broadcasts then follow the same steps as that handler.
		JSONObject msg = cellJSON.getJSONObject("ms");
		if(msg == null)
			return false;
		
		List<GroupMember> gmList = new ArrayList<GroupMember>(1);
		
		Long pi = cellJSON.getLong("pi");
		if(pi == null)
			return false;
		
		long si = cellJSON.getLongValue("si");
		if(si == 0)
			return false;
		
			boolean containMe = false;
		
			GroupMember gm = new GroupMember();
			gm.setGroupID(si);
			gm.setUserID(msg.getLongValue("uid"));
			if(gm.getUserID() == 0)
				return false;
			
			if(gm.getUserID() == sess.getUserID())
				containMe = true;
			
			gm.setNick(msg.getString("nm"));
			if(gm.getNick() == null || gm.getNick().isEmpty())
				return false;
			
			User u = LocalData.queryUserFromUserID(gm.getUserID());
			if(u == null) {
				u = new User();
				u.setNick(gm.getNick());
			}
			u.setAvatar(msg.getString("au"));
			u.setUserID(gm.getUserID());
			u.setUserVersion(0);
			gm.setUser(u);
			
			gmList.add(gm);
		
		LocalData.addGroupMemberList(gmList);
		Group localGroup = LocalData.queryGroupWithGroupID(si);
		if(localGroup == null) {
			localGroup = new Group();
			localGroup.setGroupName("新群");
			localGroup.setGroupID(si);
			localGroup.setMemberVersion(0);
			localGroup.setManagerID(-1);
			localGroup.setStatus(2);
			LocalData.saveGroup(localGroup, true);
		} else {
			localGroup.setMemberVersion(localGroup.getMemberVersion() + 1);
			LocalData.saveGroup(localGroup);
		}
		
		processChatMessage(sess, cellJSON, tradeCode, 2);
		
		if(containMe) {
			sess.setGroupVer(sess.getGroupVer() + 1);
			Intent intent = new Intent("com.mirevik.im.ACTION_NEWGROUP_DOWNLOAD");
			intent.putExtra("value", si);
			broadcast(sess.getContext(), intent);
		}
		else {
			Intent intent = new Intent("com.mirevik.im.ACTION_GROUPNUMBER_CHANGED");
			intent.putExtra("gid", si);
			broadcast(sess.getContext(), intent);
		}
		
		return true;
	}
	
	/**
	 * 修改群中用户在本群中的昵称。并不是用户全局的nick
	 */
	public static boolean processGroupUserNickChanged(IMSession sess, JSONObject cellJSON, int tradeCode) throws IOException {
		// Updates the per-group nick of user "pi" in group "si". The existing member is loaded or
		// a new one created, and "nm" is stored as read, even when null. No notice is stored and
		// nothing is broadcast.
		JSONObject msg = cellJSON.getJSONObject("ms");
		if(msg == null)
			return false;
			
		String nick_str = msg.getString("nm");
		
		Long pi = cellJSON.getLong("pi");
		if(pi == null)
			return false;
		long userID = pi.longValue();
		long si = cellJSON.getLongValue("si");
		if(si == 0)
			return false;
		
		GroupMember gm = LocalData.queryGroupMember(si, userID);
		if(gm == null) {
			gm = new GroupMember();
			gm.setGroupID(si);
			gm.setUserID(userID);
		}
		
		long nowUserID = sess.getUserID();
		
		if(userID < nowUserID) {
		} else if(userID == nowUserID) {
			
		} else {
			
		}
		
		gm.setNick(nick_str);
		// The member is passed to addGroupMemberList with no User attached, carrying only group
		// ID, user ID and nick.
		gm.setUser(null);
	
		List<GroupMember> gmList = new ArrayList<GroupMember>(1);
		gmList.add(gm);
		LocalData.addGroupMemberList(gmList);
		
		return true;
	}
	
	/**
	 * 群公告更改通知
	 */
	public static boolean processGroupNoticeChanged(IMSession sess, JSONObject cellJSON, int tradeCode) throws IOException {
		
		// Requires a non-empty "nt", a non-zero "si" and an existing group; the new notice is
		// saved and the cell stored as a group notice, with no broadcast.
		JSONObject msg = cellJSON.getJSONObject("ms");
		if(msg == null)
			return false;
		
		String nt = msg.getString("nt");
		if(nt == null || nt.isEmpty())
			return false;

		long si = cellJSON.getLongValue("si");
		if(si == 0)
			return false;
		
		Group g = LocalData.queryGroupWithGroupID(si);
		if(g == null)
			return false;
		
		g.setNotice(nt);
		LocalData.saveGroup(g);
		processChatMessage(sess, cellJSON, tradeCode, 2);
		return true;
	}
	
	/**
	 * 收到了打招呼的请求 
	 */
	public static boolean processSayhello(IMSession sess,JSONObject cellJSON,int cellCD) throws IOException{
		// Only checks that "ms" is an object; the whole cell is forwarded as JSON text under
		// "data" and nothing is stored.
		if(cellJSON.getJSONObject("ms") == null)
			return false;
		 
		Intent intent = new Intent("com.mirevik.im.ACTION_SAYHELLO");
		intent.putExtra("data", cellJSON.toJSONString());
	 	broadcast(sess.getContext(), intent);
		return true;
	} 
	
	/**
	 * 请求加入打招呼对话的处理情况，0为同意，1为拒绝. 2为不同ap(低版本)，3不同ap(高版本)
	 */
	public static boolean processResponseJoinsayhellSession(IMSession sess,JSONObject cellJSON,int cellCD) throws IOException{
		// Each comparison reads "sr" again. Values 1, 2 and 3 pick their own actions, and any
		// other value, including 0, picks the YSE action; the whole cell is forwarded under
		// "data".
		JSONObject msg = cellJSON.getJSONObject("ms");
		Intent intent = new Intent();
				if(msg.getInteger("sr") == 1){
					intent.setAction("com.mirevik.im.ACTION_SAYHELL_NO");
				}else if(msg.getInteger("sr") == 2){
					intent.setAction("com.mirevik.im.ACTION_SAYHELL_LOWVERSION");
				}else if(msg.getInteger("sr") == 3){
					intent.setAction("com.mirevik.im.ACTION_SAYHELL_HIGHVERSION");
				}else{
					intent.setAction("com.mirevik.im.ACTION_SAYHELL_YSE");
				}
				intent.putExtra("data", cellJSON.toJSONString());
				broadcast(sess.getContext(), intent);
		return true;
	}
	
	/**
	 * 创建对方创建视频会话成功的通知
	 */
	public static boolean processCreateVideoSession(IMSession sess,JSONObject cellJSON,int cellCD) throws IOException{
		// Only this video handler checks a field first: without "pi" it returns false and
		// broadcasts nothing.
		Long pi = cellJSON.getLong("pi");
		if(pi == null)
			return false;
		
		Intent intent = new Intent("com.mirevik.im.ACTION_CREATEVIDEOSESSION");
		intent.putExtra("data", cellJSON.toJSONString());
		broadcast(sess.getContext(), intent);
		
		return true;
	}
	
	/**
	 * 对方邀请我一起进视频 
	 */
	public static boolean processInviteJoinVideoSession(IMSession sess,JSONObject cellJSON,int cellCD) throws IOException{
		// Forwards the whole cell under "data"; no video state is stored here.
		Intent intent = new Intent("com.mirevik.im.ACTION_INVITEJOINVIDEOSESSION");
		intent.putExtra("data", cellJSON.toJSONString());
		broadcast(sess.getContext(), intent);
		
		return true;
	}
	/**
	 * 请求加入视频会话的处理结果
	 */
	public static boolean processResponseJoinVideoSession(IMSession sess,JSONObject cellJSON,int cellCD) throws IOException{
		// Forwards the join result cell unchanged for the receivers to read.
		Intent intent = new Intent("com.mirevik.im.ACTION_RESPONSEJOINVIDEOSESSION");
		intent.putExtra("data", cellJSON.toJSONString());
		broadcast(sess.getContext(), intent);
		
		return true;
	}
	
	/**
	 * 视频会话的sdp
	 */
	public static boolean processSendVideoSessionSDP(IMSession sess,JSONObject cellJSON,int cellCD) throws IOException{
		// Forwards the SDP cell unchanged under "data".
		Intent intent = new Intent("com.mirevik.im.ACTION_SENDVIDEOSESSIONSDP");
		intent.putExtra("data", cellJSON.toJSONString());
		broadcast(sess.getContext(), intent);
 		return true;
	}
	
	/**
	 * 候选视频视频会话 
	 */
	public static boolean processSendVideoSessionCandidate(IMSession sess,JSONObject cellJSON,int cellCD) throws IOException{
		// Forwards a candidate cell unchanged under "data".
		Intent intent = new Intent("com.mirevik.im.ACTION_SENDVIDEOSESSIONCANDIDATE");
		intent.putExtra("data", cellJSON.toJSONString());
		broadcast(sess.getContext(), intent);
 		return true;
	}
	
	/**
	 * 同步视频中的状态 
	 */
	public static boolean processSyncVideoStatus(IMSession sess,JSONObject cellJSON,int cellCD) throws IOException{
		// Forwards a status-sync cell unchanged under "data".
		Intent intent = new Intent("com.mirevik.im.ACTION_SYNCVIDEOSTATUS");
		intent.putExtra("data", cellJSON.toJSONString());
		broadcast(sess.getContext(), intent);
 		return true;
	}
	
	/**
	 * 收到的视频候选信息删除 
	 */
	public static boolean processRemoveSessionCandidate(IMSession sess,JSONObject cellJSON,int cellCD) throws IOException{
		// Forwards a candidate-removal cell unchanged under "data".
		Intent intent = new Intent("com.mirevik.im.ACTION_REMOVEVIDEOSESSIONCANDIDATE");
		intent.putExtra("data", cellJSON.toJSONString());
		broadcast(sess.getContext(), intent);
		return true;
	}
	
	/**
	 * 视频会话已经由对方关闭，我也退出 
	 */
	public static boolean processExitVideoSession(IMSession sess,JSONObject cellJSON,int cellCD) throws IOException{
		// Forwards the exit cell unchanged; any video teardown is left to the receivers.
		Intent intent = new Intent("com.mirevik.im.ACTION_EXITVIDEOSESSION");
		intent.putExtra("data", cellJSON.toJSONString());
		broadcast(sess.getContext(), intent);
		return true;
	}
	
	/**
	 * 仅向本应用内的接收者发送广播
	 */
	private static void broadcast(Context context, Intent intent) {
		// Both immediate and deferred intents pass through here; setPackage changes the intent
		// object itself, so deferred intents get their package only when flushed.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
