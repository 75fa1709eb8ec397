/*
 * Holds the intent action strings that the IM components exchange through Android broadcasts: a
 * sender puts one into an Intent and a receiver compares intent.getAction() against the same
 * constant. Among the receivers here, KickoutReceiver matches ACTION_KICKOUT_USER, RestartReceiver
 * matches ACTION_RESTART_SERVICE, NetworkReceiver matches ACTION_CONNECT_SERVER_ERROR and
 * PhoneStatReceiver sends ACTION_SAYHELL_MYNO. RtcVideoCallReceiver matches the video-session
 * create and invite actions, and WaitingSayHello matches ACTION_SAYHELLO and
 * ACTION_SAYHELLO_CONTENT. Matching is by exact string value, so two constants with equal values
 * are interchangeable to a receiver. Changing a value stops delivery to any filter registered for
 * the old one.
 */
package com.mirevik.im.receiver;

/**
 * 交互消息的ACTION
 *
 */
public class ActionMessage
{
	/**
	 * Most values are "com.mirevik.im." followed by the constant's own name. The exceptions are
	 * noted below, so senders and filters should reference the constant rather than retype the
	 * string.
	 */
	public static final String ACTION_CHAT_NEWMESSAGE = "com.mirevik.im.ACTION_CHAT_NEWMESSAGE";
	public static final String ACTION_ADD_CONTACTER_OK = "com.mirevik.im.ACTION_ADD_CONTACTER_OK";
	public static final String ACTION_REFRESHGROUPMEMBER="com.mirevik.im.ACTION_REFRESHGROUPMEMBER";
	public static final String ACTION_EXITGROUP="com.mirevik.im.ACTION_EXITGROUP";
	public static final String ACTION_SAYHELLO = "com.mirevik.im.ACTION_SAYHELLO";
	
	public static final String ACTION_REFRESH_CHATACTIVITY = "com.mirevik.im.ACTION_REFRESH_CHATACTIVITY";
	/**
	 * This carries exactly the same string as ACTION_UPATE_YIWEN_STATE. A receiver that listens
	 * for either one therefore receives broadcasts sent under both names, and equality checks
	 * cannot tell them apart.
	 */
	public static final String ACTION_UPATE_CONTACTER_STATE = "com.mirevik.im.ACTION_UPATE_YIWEN_STATE";
	/**更新一文状态*/
	public static final String ACTION_UPATE_YIWEN_STATE = "com.mirevik.im.ACTION_UPATE_YIWEN_STATE";
	public static final String ACTION_GROUPNUMBER_CHANGED = "com.mirevik.im.ACTION_GROUPNUMBER_CHANGED";
	public static final String ACTION_SAYHELLO_CONTENT = "com.mirevik.im.ACTION_SAYHELLO_CONTENT";
	/**更新群资料页面*/
	public static final String UPDATE_GROUPLISTACT = "com.mirevik.im.UPDATE_GROUPLISTACT";
	public static final String GROUP_UPDATE_SIGNACT = "com.mirevik.im.GROUP_UPDATE_SIGNACT";
	/**用户资料完善页面*/
	public static final String USER_UPDATE_INFORMATION = "com.mirevik.im.USER_UPDATE_INFORMATION";
	
	/**添加朋友资料完善页面*/
	public static final String ACTION_SAYHELLO_CHAT = "com.mirevik.im.ACTION_SAYHELLO_CHAT";
	public static final String ACTION_SAYHELLO_CALL = "com.mirevik.im.ACTION_SAYHELLO_CALL";
	
	public static final String ACTION_CHECKFRORUPDATES = "com.mirevik.im.ACTION_CHECKFRORUPDATES";
	
	/**下载通讯录和列表*/
	public static final String ACTION_USERINFO_FINISHED = "action_userinfo_finished";
	
	/**添加用户，进行打招呼操作*/
	public static final String ACTION_SAYHELLO_YSE_CHAT="com.mirevik.im.ACTION_SAYHELLO_YSE_CHAT";
	public static final String ACTION_SAYHELL_YSE="com.mirevik.im.ACTION_SAYHELL_YSE";
	public static final String ACTION_SAYHELL_MYNO="com.mirevik.im.ACTION_SAYHELL_MYNO";
	public static final String ACTION_SAYHELL_NO="com.mirevik.im.ACTION_SAYHELL_NO";
	
	//APP版本验证
	public static final String ACTION_SAYHELL_HIGHVERSION="com.mirevik.im.ACTION_SAYHELL_HIGHVERSION";
	public static final String ACTION_SAYHELL_LOWVERSION="com.mirevik.im.ACTION_SAYHELL_LOWVERSION";
	
	//更新联系人昵称
	public static final String ACTION_CONTACTER_UPDATE_NICKNAME = "com.mirevik.im.ACTION_CONTACTER_UPDATE_NICKNAME";
	//更新联系人本地数据
	public static final String ACTION_CONTACTER_UPDATE_LOCAL = "com.mirevik.im.ACTION_CONTACTER_UPDATE_LOCAL";
	public static final String ACTION_UPDATE_GROUPNAME = "com.mirevik.im.ACTION_UPDATE_GROUPNAME";
	public static final String ACTION_GROUPNAME_CHANGED = "com.mirevik.im.ACTION_GROUPNAME_CHANGED";
	public static final String ACTION_GROUPAVATAR_CHANGED = "com.mirevik.im.ACTION_GROUPAVATAR_CHANGED";
	
	/**下载通讯录和列表*/
	public static final String ACTION_NEWGROUP_DOWNLOAD = "com.mirevik.im.ACTION_NEWGROUP_DOWNLOAD";
	public static final String ACTION_NEWUSER_DOWNLOAD = "com.mirevik.im.ACTION_NEWUSER_DOWNLOAD";
	
	/**关闭联系人设置Activity*/
	public static final String ACTION_CLOSE_CONTACTSSETTINGACT = "com.mirevik.im.ACTION_CLOSE_CONTACTSSETTINGACT";//仅用于关闭ContactsSettingActivity
	/**
	 * RestartReceiver compares against this value and returns at once for any other action it is
	 * handed.
	 */
	public static final String ACTION_RESTART_SERVICE = "com.mirevik.im.ACTION_RESTART_SERVICE";
	public static final String ACTION_CONTACTER_CHANGED = "com.mirevik.im.ACTION_CONTACTER_CHANGED";
	
    //连接异常更新sessionID
	public static final String ACTION_CONNECT_SERVER_ERROR = "com.mirevik.im.ACTION_CONNECT_SERVER_ERROR";
	
	/**更新回调方法*/
	public static final String ACTION_DOWNLOAD_FINISHED = "com.mirevik.im.ACTION_DOWNLOAD_FINISHED";
	/**
	 * Like ACTION_USERINFO_FINISHED, this value is a bare lowercase string with no
	 * "com.mirevik.im." prefix. Unlike the others, it does not repeat its constant name.
	 */
	public static final String ACTION_DOWNLOADING_DATA = "action_download_data";
	
	/**在我的好友设置备注*/
	public static final String ACTION_UPDATE_REMARK = "com.mirevik.im.ACTION_UPDATE_REMARK";
	public static final String ACTION_BIND_SERVER_DISCONNECTED = "com.mirevik.im.ACTION_BIND_SERVER_DISCONNECTED";
	public static final String ACTION_UPDATE_CHAGE_MSG = "com.mirevik.im.ACTION_UPDATE_CHAGE_MSG";
	
	
	/************************************ 视频服务 *********************************************************/
	/** 服务端创建视频通信事件，由被邀请客户端收到处理 */
	public static final String ACTION_CREATE_VIDEO_SESSION = "com.mirevik.im.ACTION_CREATEVIDEOSESSION";
	
	/** 邀请新客户端加入到视频会话中 */
	public static final String ACTION_INVITE_JOIN_VIDEO_SESSION = "com.mirevik.im.ACTION_INVITEJOINVIDEOSESSION";
	/**
	 * The video-session values drop the underscores of their constant names. For example,
	 * ACTION_RESPONSE_JOIN_VIDEO_SESSION maps to "com.mirevik.im.ACTION_RESPONSEJOINVIDEOSESSION",
	 * so a string rebuilt from the constant name would not match.
	 */
	public static final String ACTION_RESPONSE_JOIN_VIDEO_SESSION = "com.mirevik.im.ACTION_RESPONSEJOINVIDEOSESSION";
	
	/**断开视频通信 */
	public static final String ACTION_EXIT_VIDEO_SESSION = "com.mirevik.im.ACTION_EXITVIDEOSESSION";
	
	/** 发送ICE候选数据给对方 */
	public static final String ACTION_SEND_VIDEO_SESSION_CANDIDATE = "com.mirevik.im.ACTION_SENDVIDEOSESSIONCANDIDATE";
	/**
	 * The add and remove candidate actions are distinct strings. Receivers must register for each
	 * one separately to see both.
	 */
	public static final String ACTION_REMOVE_VIDEO_SESSION_CANDIDATE = "com.mirevik.im.ACTION_REMOVEVIDEOSESSIONCANDIDATE";
	
	/**
	 * This value follows the same underscore-free pattern as the other video-session actions.
	 */
	public static final String ACTION_SEND_VIDEO_SESSION_SDP = "com.mirevik.im.ACTION_SENDVIDEOSESSIONSDP";
	
	/** 同步视频通信的状态 */
	public static final String ACTION_SYNC_VIDEO_STATUS = "com.mirevik.im.ACTION_SYNCVIDEOSTATUS";
	
	/**黑名单设置成功，刷新UI操作*/
	public static final String ACTION_REFRESH_BLACKLIST = "com.mirevik.im.ACTION_REFRESH_BLACKLIST";
	
	/**强制客户端退出广播*/
	public static final String ACTION_KICKOUT_USER = "com.mirevik.im.ACTION_KICKOUT_USER";
	/**如果接到新朋友信息，刷新此页面*/
	public static final String ACTION_NEW_FRIENDLIST_BRO="com.mirevik.im.ACTION_NEW_FRIENDLIST_BRO";
	/**
	 * ACTION_GROUPLIST_CHANGED, ACTION_GROUPNUMBER_CHANGED and ACTION_GROUPNAME_CHANGED are
	 * separate values. A receiver interested in all three must include each one in its filter.
	 */
	public static final String ACTION_GROUPLIST_CHANGED = "com.mirevik.im.ACTION_GROUPLIST_CHANGED";
	public static final String ACTION_GROUPNUMBER_KICKOUT = "com.mirevik.im.ACTION_GROUPNUMBER_KICKOUT";
	public static final String ACTION_CLOSE_CHATACTIVITY = "com.mirevik.im.ACTION_CLOSE_CHATACTIVITY";
	
	
	
	/** 关闭音视频通话页面 **/
	public static final String ACTION_FINISH_VIDEO_CALL = "com.mirevik.im.action_finish_video_call";
	
	/** 转发消息后， 更新会话列表 */
	public static final String ACTION_SESSIONSTAT_CHANGED = "com.mirevik.im.ACTION_SESSIONSTAT_CHANGED";
	
	/**好友列表隐藏，消息显示或呼叫 **/
	public static final String ACTION_INVISIBLE_FRIEND_MI ="com.mirevik.im.ACTION_INVISIBLE_FRIEND_MI";
	/**
	 * The value only extends the ACTION_INVISIBLE_FRIEND_MI string. Because receivers here match
	 * with equals, it is still a separate action from that one.
	 */
	public static final String ACTION_INVISIBLE_FRIEND_MI_FINISH ="com.mirevik.im.ACTION_INVISIBLE_FRIEND_MI_FINISH";
	public static final String ACTION_INVISIBLE_FRIEND_RED="com.mirevik.im.ACTION_INVISIBLE_FRIEND_RED";
	//ChatMainAct接受消息显示红点
	public static final String ACTION_NOTI_NEW_CHAT_MSG="com.mirevik.im.ACTION_NOTI_NEW_CHAT_MSG";
	
	public static final String ACTION_CONTACTER_VERIFY = "com.mirevik.im.ACTION_CONTACTER_VERIFY";
	
	public static final String ACTION_FORWARD_MESSAGE = "com.mirevik.im.ACTION_FORWARD_MESSAGE";
	/** 更新 视频通话**/
	public static final String  ACTION_VIDEOCALL_REFRESH="com.mirevik.im.ACTION_VIDEOCALL_REFRESH";
	public static final String  ACTION_VIDEOCALL_STATE_CHANGE="com.mirevik.im.ACTION_VIDEOCALL_STATE_CHANGE";
}
