/*
 * Starts and stops the client's background workers and wraps its requests to the server.
 * initServiceInteractive registers a receiver that feeds intents into one shared static deque. It
 * also starts the push and monitor services, four download threads, four upload threads and one
 * AutoDownloadTask consumer, and stopService tears most of this down again. The consumer drains
 * the deque and fetches groups, group avatars and users through InteractiveData.interactiveData,
 * putting failed items back at the head. Group, member and user fetches send JSON with keys oi, cd
 * and ct and check both the transport ack code and the "ak" field of the reply.
 */
package com.mirevik.im.remotecall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mirevik.chat.MyApplication;
import com.mirevik.common.LYUUID;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.client.SessionConfig;
import com.mirevik.im.database.DatabaseContext;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.model.Group;
import com.mirevik.im.model.GroupMember;
import com.mirevik.im.model.SessionBean;
import com.mirevik.im.model.User;
import com.mirevik.im.service.MonitorService;
import com.mirevik.im.service.PushMessageService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 服务调用
 */
public class ServiceCall {

	/**
	 * Shared by the receiver, which produces, and AutoDownloadTask, which consumes. The deque is
	 * unbounded, so put never waits for space, and putFirst lets a failed item be retried before
	 * newer ones.
	 */
	private static LinkedBlockingDeque<Intent> serviceMessageQueue = new LinkedBlockingDeque<Intent>();
	private static SessionBean lastSessionBean = null;
	/**
	 * Filled alongside uploadFileTask index by index, and stopService walks both arrays using this
	 * array's length.
	 */
	private static Thread[] downloadFileTasks;
	private static AutoDownloadTask autoDownloadTask = null;
	private static Thread[] uploadFileTask;
	/**
	 * Created and registered once per process and never unregistered; isInitSystem reports on it.
	 */
	private static ServiceMessageReceiver messageReceiver = null;
	/**
	 * Set only at the end of initServiceInteractive, so a second init first stops the threads of
	 * the previous one.
	 */
	private static boolean isInit;

	/**
	 * The STOP command reaches PushMessageService as an extra on startService. Both thread arrays
	 * are nulled afterwards, so a repeated call skips the interrupt loop.
	 */
	public static void stopService(Context context) {
		Intent intent = new Intent(context, PushMessageService.class);
		intent.putExtra("CMD", "STOP");
		context.startService(intent);

		if (downloadFileTasks != null) {
			for (int i = 0; i < downloadFileTasks.length; ++i) {
				downloadFileTasks[i].interrupt();
				uploadFileTask[i].interrupt();
			}
			downloadFileTasks = null;
			uploadFileTask = null;
		}

		if (autoDownloadTask != null) {
			autoDownloadTask.interrupt();
			autoDownloadTask = null;
		}
		
		isInit = false;
	}

	public static void unbindService(Context context, ServiceConnection conn) {
		context.unbindService(conn);
	}

	/**
	 * doInBackground returns null when interactiveData is not set yet, and onPostExecute turns any
	 * null response into failed(-2). With a null callback the result is dropped.
	 */
	public static void asyncCallRequestServerData(CallMessageRequest input,
            final RemoteCallback back) {
        new AsyncTask<CallMessageRequest, Void, CallMessageResponse>() {

            @Override
            protected CallMessageResponse doInBackground(CallMessageRequest... params) {
                CallMessageRequest csr = params[0];
                if (InteractiveData.interactiveData == null) {
                    return null;
                }
                return InteractiveData.interactiveData.request(csr);
            }

            @Override
            protected void onPostExecute(CallMessageResponse resp) {
                if (back == null)
                    return;

                if (resp != null) {
                    back.success(resp);
                } else {
                    back.failed(-2);
                }
            }

        }.execute(input);
    }

	private static class ServiceMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// If put is interrupted, the stack trace is printed and the intent is lost.
			try {
				serviceMessageQueue.put(intent);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
      
    };

	/**
	 * A null or empty url fails with -2. A url whose local file already exists finishes at once
	 * without a network call, and only otherwise is the download queued. Any exception is reported
	 * as failed(url, -2), and callback may be null, as AutoDownloadTask passes it.
	 */
	public static void asyncDownloadFile(String url, int aesKey, final DownloadFileCallback callback) {
		try {
			if (url == null || url.isEmpty()) {
				if (callback != null) {
					callback.failed(url, -2);
				}
				return;
			}
			File file = ServerFileUrl.toLocalFile(url);
			if (file.exists()) {
				if (callback != null) {
					callback.finish(url, file);
				}
				return;
			}
			
			DownloadFileTask.asyncDownloadFile(url, file, aesKey, callback);
		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) {
				callback.failed(url, -2);
			}
		}
	}

	/**
	 * Without playDuration or urls, playDuration 0 and null urls are passed.
	 */
	public static void asyncUploadFile(boolean isAvatarFile, File[] uploadFileList, UploadFileCallback callback) {
		FastUploadFileTask.asyncUploadFile(isAvatarFile, uploadFileList, null, 0, callback);
	}
	
	/**
	 * Passes null urls together with the given playDuration.
	 */
	public static void asyncUploadFile(boolean isAvatarFile, File[] uploadFileList, int playDuration, UploadFileCallback callback){
		FastUploadFileTask.asyncUploadFile(isAvatarFile, uploadFileList, null, playDuration, callback);
	}
	
	public static void asyncUploadFile(boolean isAvatarFile, File[] uploadFileList, String[] urls, int playDuration, UploadFileCallback callback) {
		FastUploadFileTask.asyncUploadFile(isAvatarFile, uploadFileList, urls, playDuration, callback);
	}
	
	/**
	 * Returns null until InteractiveData.interactiveData has been set.
	 */
	public static InteractiveData getInteractiveData(){
		return InteractiveData.interactiveData;
	}

	/**
	 * Synchronized, so two concurrent calls cannot both register the receiver or start two sets of
	 * threads. A failure to open the database is only logged, and startup goes on.
	 */
	public synchronized static void initServiceInteractive(SessionBean ss) {
		try {
			DatabaseContext.initDatabaseContext(MyApplication.getInstance(), SessionConfig.getLastUserID(MyApplication.getInstance()));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (messageReceiver == null) {
			IntentFilter filter = new IntentFilter();
			messageReceiver = new ServiceMessageReceiver();

			filter.addAction("com.mirevik.im.ACTION_NEWGROUP_DOWNLOAD");
			filter.addAction("com.mirevik.im.ACTION_GROUPAVATAR_CHANGED");
			filter.addAction("com.mirevik.im.ACTION_NEWUSER_DOWNLOAD");
			// From Android 13 an export flag is passed. RECEIVER_NOT_EXPORTED limits delivery to
			// broadcasts from this app; before 13 the signature permission does.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				MyApplication.getInstance().registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				MyApplication.getInstance().registerReceiver(messageReceiver, filter, "com.mirevik.chat.permission.INTERNAL_BROADCAST", null);
			}
		}
		
		// On re-init the old workers are interrupted before new ones are created, so there are
		// never eight download threads at once.
		if(isInit){
			stopService(MyApplication.getInstance());
		}

		// The session is handed to PushMessageService under "ss" together with the RESET command.
		Intent intent = new Intent(MyApplication.getInstance(), PushMessageService.class);
		intent.putExtra("CMD", "RESET");
		intent.putExtra("ss", ss);
		System.out.println("start service......");
		MyApplication.getInstance().startService(intent);
		System.out.println("call start service finished.");
		
		Intent intent2= new Intent(MyApplication.getInstance(), MonitorService.class);
		MyApplication.getInstance().startService(intent2);

		downloadFileTasks = new Thread[4];
		uploadFileTask = new Thread[4];
		// Each worker gets the interactiveData reference current at this moment, and download
		// tasks are numbered 1 to 4.
		for (int i = 0; i < downloadFileTasks.length; ++i) {

			// 下载任务启动
			downloadFileTasks[i] = new Thread(new DownloadFileTask(i + 1, InteractiveData.interactiveData));
			downloadFileTasks[i].start();
			
			//上传任务启动
			
			uploadFileTask[i] = new Thread(new FastUploadFileTask(InteractiveData.interactiveData));
			uploadFileTask[i].start();
		}

		// 自动下载任务启动
		autoDownloadTask = new AutoDownloadTask();
		autoDownloadTask.start();
		
		isInit=true;
	}
	
	public static boolean isInitSystem(){
		return messageReceiver!=null;
	}

	/**
	 * On its first pass it queues every new group reported by queryNewGroupList, then blocks on
	 * the deque for each following item. An interrupt breaks the loop.
	 */
	private static class AutoDownloadTask extends Thread {

		@Override
		public void run() {
			boolean isfirst = true;
			while (!(Thread.currentThread()).isInterrupted()) {
				Intent intent = null;
				try {
					if (isfirst) {
						List<Group> groups = InteractiveData.interactiveData.queryNewGroupList();
						if (groups != null && groups.size() > 0) {
							for (Group group : groups) {
								Intent item = new Intent("com.mirevik.im.ACTION_NEWGROUP_DOWNLOAD");
								item.putExtra("value", group.getGroupID());

								serviceMessageQueue.put(item);
							}
						}

						isfirst = false;
					}

					// take blocks until an item arrives, and an interrupt while waiting throws
					// InterruptedException into the catch below.
					intent = serviceMessageQueue.take();
					if (intent == null) {
						continue;
					}
					String action = intent.getAction();
					if (action.equals("com.mirevik.im.ACTION_NEWGROUP_DOWNLOAD")) {
						long value = intent.getLongExtra("value", -1);
						// A missing value reads as -1, and such an intent is dropped rather than
						// retried.
						if (value == -1) {
							continue;
						}

						System.out.println("下载群:" + String.valueOf(value) + "...................");
						// A false result re-queues at the head and waits one second, so group 42
						// failing is retried every second before any item queued behind it.
						boolean ret = downloadGroup(InteractiveData.interactiveData, value);
						if (!ret) {
							serviceMessageQueue.putFirst(intent);
							// Cleared so that, if the sleep is interrupted, the catch block does
							// not put the same intent back a second time.
							intent = null;
							System.out.println("下载群:" + String.valueOf(value) + "<<<<<<<失败！！！！！！！！！！！");
							Thread.sleep(1000);
							continue;
						}
						System.out.println("下载群:" + String.valueOf(value) + "<<<<<<<成功");
						// 下载群头像
						Group group = InteractiveData.interactiveData.queryGroupWithGroupID(value);
						if (group != null && group.getAvatar() != null && !group.getAvatar().isEmpty()) {
							asyncDownloadFile(group.getAvatar(), -1, null);
						}
					} else if (action.equals("com.mirevik.im.ACTION_GROUPAVATAR_CHANGED")) {
						long gid = intent.getLongExtra("gid", -1);
						String ap = intent.getStringExtra("gav");
						// The gid extra must be present although only the "gav" url is used for
						// the download.
						if (gid == -1 || (ap == null) || ap.isEmpty()) {
							continue;
						}
						asyncDownloadFile(ap, -1, null);
					} else if (action.equals("com.mirevik.im.ACTION_NEWUSER_DOWNLOAD")) {
						long value = intent.getLongExtra("value", -1);
						if (value == -1) {
							continue;
						}
						if (!downloadUserInfo(InteractiveData.interactiveData, value)) {
							System.out.println("下载用户失败<<<<====>>>>" +String.valueOf(value));
							// A failed user goes back to the head, and a one second pause keeps
							// the retry from spinning.
							serviceMessageQueue.putFirst(intent);
							intent = null;
							Thread.sleep(1000);
						}else{
							System.out.println("下载用户成功<<<<====>>>>" +String.valueOf(value));
						}
					}
				} catch (Exception e) {
					// The current intent is re-queued at the head, then the loop pauses for one
					// second. An interrupt, before or during that pause, ends the thread.
					try {
						if (intent != null) {
							serviceMessageQueue.putFirst(intent);
						}
						if (e instanceof InterruptedException) {
							break;
						}
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
						break;
					}
				}
			}
		}
	}

	/**
	 * Sends a REQUESTFRIENDINFO call for one user id. It returns false on a timeout, a nonzero
	 * ack, a missing or nonzero "ak", or any exception, because every exception is caught. It
	 * returns true after saving the user, or for "ak" 22.
	 */
	private static boolean downloadUserInfo(InteractiveData interactiveData, long userID) {
		try {
			JSONObject json = new JSONObject();
			String messageID = LYUUID.randomUUID();

			json.put("oi", messageID);
			json.put("cd", MessageTradeCode.REQUESTFRIENDINFO);
			JSONObject ct = new JSONObject();
			ct.put("uid", userID);
			json.put("ct", ct);

			CallMessageRequest request = new CallMessageRequest();
			request.setMessageID(messageID);
			request.setMessageType(MessageType.PUBLISH.getType());

			request.setJSONObject(json);
			request.setAttachment(null);

			CallMessageResponse response = interactiveData.request(request);
			if (response == null) {
				throw new IOException("time out");
			}
			// Transport-level ack, checked before the "ak" code inside the reply body.
			if (response.getAckCode() != 0) {
				System.out.println("下载用户通讯错误====code="+response.getAckCode());
				return  false;
			}
			json = response.getJSONObject();
			if (json == null) {
				return false;
			}

			Integer akcode = json.getInteger("ak");

			if (akcode == null) {
				return false;
			}

			if(akcode == 22){
				System.out.println("下载用户不存在===="+userID);
				//用户已不存在
				return true;
			}
			
			if (akcode != 0) {
				return false;
			}
			ct = json.getJSONObject("ct");
			User user = new User();
			user.setNick(ct.getString("nm"));
			user.setAvatar(ct.getString("au"));
			user.setSignInfo(ct.getString("sn"));
			user.setPhone(ct.getString("ph"));
			user.setLanguage(ct.getString("ln"));
			user.setSex(ct.getString("sex"));
			user.setAccount(ct.getString("acc"));
			// With fastjson, getLongValue yields 0 when "uv" or "dp" is absent.
			user.setUserVersion(ct.getLongValue("uv"));
			user.setDeptID(ct.getLongValue("dp"));
			user.setUserID(userID);

			interactiveData.saveUser(user);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Unlike downloadUserInfo, a timeout here is thrown rather than returned as false, so
	 * AutoDownloadTask's catch re-queues the group. A reply whose "rid" differs from groupID is
	 * rejected.
	 */
	public static boolean downloadGroup(InteractiveData interactiveData, long groupID) throws Exception, IOException {

		System.out.println("downloadGroupList task！");
		JSONObject json = new JSONObject();
		String messageID = LYUUID.randomUUID();

		json.put("oi", messageID);
		json.put("cd", MessageTradeCode.DOWNLOADGROUPWITHGROUPID);
		JSONObject ct = new JSONObject();
		json.put("ct", ct);
		ct.put("gu", groupID);

		CallMessageRequest request = new CallMessageRequest();
		request.setMessageID(messageID);
		request.setMessageType(MessageType.PUBLISH.getType());

		request.setJSONObject(json);
		request.setAttachment(null);

		CallMessageResponse response = interactiveData.request(request);
		if (response == null) {
			throw new IOException("time out");
		}
		if (response.getAckCode() != 0) {
			return false;
		}
		json = response.getJSONObject();
		if (json == null) {
			return false;
		}

		Integer akcode = json.getInteger("ak");

		if (akcode == null || akcode != 0) {
			return false;
		}
		ct = json.getJSONObject("ct");
		if (ct == null) {
			return false;
		}
		if (groupID != ct.getLongValue("rid")) {
			return false;
		}

		Group group = interactiveData.queryGroupWithGroupID(groupID);
		if (group == null) {
			group = new Group();
		}

		// Taken from the stored group before the new fields overwrite it, to detect a member-list
		// change.
		long old_mb_ver = group.getMemberVersion();

		group.setGroupID(groupID);
		group.setGroupName(ct.getString("nm"));
		if (group.getGroupName() == null) {
			// A missing name is stored as a single space instead of null.
			group.setGroupName(" ");
		}
		group.setAvatar(ct.getString("au"));
		group.setMemberVersion(ct.getLongValue("mv"));
		group.setNotice(ct.getString("nt"));
		group.setManagerID(ct.getLongValue("mu"));
		int res = 0;
		
		// 成员更新
		if (old_mb_ver != group.getMemberVersion()) {
			 res = downloadGroupMenmber(interactiveData, groupID);
			if (res==1) {
				return false;
			}
		} 
		
		// When members were refetched, res 0 gives status 0. res 2, where the current user is not
		// among the members, gives status 1. Otherwise the stored status is kept.
		if (old_mb_ver != group.getMemberVersion()) {
			group.setStatus(res!=0 ? 1 : 0);
		}
		interactiveData.saveGroup(group);
		
		// Sent only after the group is saved, so listeners read the updated row.
		Intent intent = new Intent("com.mirevik.im.ACTION_GROUPLIST_CHANGED");
		MyApplication.getInstance().sendBroadcast(intent);
		

		return true;
	}

	/**
	 * Pages through the member list, sending back the "pg" the server returned each time. It saves
	 * the whole list in one call only after the last page, when "nxt" is not 1, so a failure
	 * partway saves nothing. It returns 0 when the current user is among the members, 2 when not,
	 * and 1 on a bad reply, and it throws on a timeout.
	 */
	private static int downloadGroupMenmber(InteractiveData interactiveData, long groupID) throws Exception, IOException {
		System.out.println("downloadGroupMenmber task！");
		long page = 0;
		boolean isdownloadSelf=false;

		ArrayList<GroupMember> memberList = new ArrayList<GroupMember>(200);

		do {
			JSONObject json = new JSONObject();
			String messageID = LYUUID.randomUUID();

			json.put("oi", messageID);
			json.put("cd", MessageTradeCode.DOWNLOADGROUPMEMBER);

			JSONObject ct = new JSONObject();
			json.put("ct", ct);
			ct.put("pg", page);
			ct.put("gu", groupID);

			CallMessageRequest request = new CallMessageRequest();
			request.setMessageID(messageID);
			request.setMessageType(MessageType.PUBLISH.getType());

			request.setJSONObject(json);
			request.setAttachment(null);

			CallMessageResponse response = interactiveData.request(request);
			if (response == null) {
				throw new IOException("time out");
			}
			if (response.getAckCode() != 0) {
				return 1;
			}
			json = response.getJSONObject();
			if (json == null) {
				return 1;
			}

			Integer akcode = json.getInteger("ak");

			if (akcode == null || akcode != 0) {
				return 1;
			}

			ct = json.getJSONObject("ct");
			if (ct == null) {
				return 1;
			}

			page = ct.getLongValue("pg");
			int next = ct.getIntValue("nxt");

			JSONArray mlist = ct.getJSONArray("ls");
			if (mlist == null) {
				return 1;
			}
			for (int i = 0; i < mlist.size(); ++i) {
				JSONObject object = (JSONObject) mlist.get(i);
				GroupMember item = new GroupMember();
				item.setGroupID(groupID);
				item.setUserID(object.getLongValue("uid"));
				// A member without a "uid" reads as 0 and fails the whole download.
				if (item.getUserID() == 0) {
					return 1;
				}
				if(!isdownloadSelf&&item.getUserID()==MyApplication.user.getUserID()){
					isdownloadSelf=true;
				}
				item.setNick(object.getString("gnm"));
				// An already stored user is reused so its other fields are kept, and only the nick
				// and avatar are replaced.
				User user =  interactiveData.queryUserFromUserID(item.getUserID());
				if(user==null){
					user = new User();
					user.setUserID(item.getUserID());
				}
				
				user.setNick(object.getString("nm"));
				if (user.getNick() == null) {
					// Thrown rather than returning 1, so the caller sees an exception, as with a
					// timeout.
					throw new IOException("获取群成员无属性nm");
				}
				
				item.setUser(user);

				user.setAvatar(object.getString("au"));
				item.setStatus(0);
				memberList.add(item);
			}
			
			
			if(next!=1){
				interactiveData.saveGroupMemberList(groupID, memberList);
				break;
			}
		} while (true);

		
		return (isdownloadSelf?0:2);
	}
}
