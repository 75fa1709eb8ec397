/*
 * Holds shared string keys for preferences and intent extras, storage folder paths, request codes,
 * and the integer codes for call outcomes, message kinds, message statuses and friend
 * verification. All values are compile-time constants except the four paths, which are built from
 * the external storage root when the class loads. CheckInit reads IS_AUTO_LOGIN and ISFIRST from
 * preferences.
 */
package com.mirevik.chat.common;

import android.os.Environment;

import java.io.File;

public class Constant {
	/**
	 * Preference key; CheckInit reads it with default true and stores false when a token refresh
	 * is rejected.
	 */
	public static final String IS_AUTO_LOGIN = "isAutoLogin";
	/**
	 * 通知ID
	 */
	public static final int NOTI_NEW_FRIEND_ID = 201;
	/**
	 * The two notification IDs differ, so posting one never replaces the other in the notification
	 * tray.
	 */
	public static final int NOTI_ADD_FRIEND_OK_ID = 202;
	public static final String SIGN = "sign";
	/**启动时是否有消息过来
	 * 
	 */
	public static final String ISNOTIFY = "isnotify";
	
	
	// ** 表示 用户首次访问此界面 **/
	public static final String ISFIRST = "isFirst";

	// **文件 & 图片存储 路径 **//
	public static final String APP_DIR = Environment.getExternalStorageDirectory() + "/minhan";

	/**
	 * The separator plus the leading slash of "/minhan/" gives a doubled slash, e.g. root +
	 * "//minhan/video"; java.io.File collapses it, so this folder and the next two sit inside
	 * APP_DIR.
	 */
	public static final String APP_VIDEO = Environment.getExternalStorageDirectory() + File.separator
			+ "/minhan/" + "video";

	public static final String APP_VIDEO_IMAGE = Environment.getExternalStorageDirectory() + File.separator
			+ "/minhan/" + "image";

	public static final String APP_FILE = Environment.getExternalStorageDirectory() + File.separator
			+ "/minhan/" + "file";

	// chatView 传递数据 标记
	public static final String DATA = "data";
	public static final String CHAT_NAME = "chat_name";
	public static final String CHAT_ID = "chat_id";
	public static final String GROUP_ID = "group_id";
	public static final String PROMOTER = "promoter";
	public static final String CALL_TIME = "call_time";
	/**
	 * Its values are the five codes below, numbered 1 to 5 with none at 0.
	 */
	public static final String CALL_STATE = "call_state";// 通话状态
	public static final int CALL_STATE_NOT_CONNECTED = 1;// 未接通
	public static final int CALL_STATE_BE_REFUSED = 2;// 对方已拒绝
	public static final int CALL_STATE_FINISHED_BYSELF = 3;// 正常结束电话
	public static final int CALL_STATE_NO_RESPONSE = 4;// 好友无响应
	public static final int CALL_STATE_COMPLETED = 5;// 通话结束
	public static final String IS_CREATER = "iscreater";// 群主与普通群成员界面转换
	public static final String IS_VIDEO = "isvideo";

	public static final String URLS = "urls";
	public static final String SOURCE = "source";
	public static final String TITLE = "title";
	
	//** 用户登录名和ID**//
	public static final String USER_NAME = "user_name";
	public static final String USER_ID = "user_id";
	
	
	//***产生歧义 **//
	public static final String DISTINGUISH  = "    ";
	
	public static final String UPDATE_NICKNAME  = "update_nickname";
	
	//**默认图片 判断**//
	public static final String DEFAULT_DRAWBLE = "defaultDrawble";
	
	public static final String NEW_GROUP = "new_group";
	
	//**文件 uri **//
	public static final String FILE_PATH = "file_path";
	public static final String IMAGE_PATH = "image_path";
	public static final String IS_LOCAL_PATH = "is_local_path";
	
	/**
	 * 请求码
	 */
	public static final int REQUEST_IMAGE = 1001;
	/**
	 * The five request codes run 1001 to 1005 and are distinct, so one result handler can tell
	 * which pick or capture returned.
	 */
	public static final int REQUEST_CAMERA = 1002;
	public static final int REQUEST_CROP = 1003;
	public static final int REQUEST_VIDEO = 1004;
	public static final int REQUEST_FILE = 1005;
	
	//  messageId标记
	public static final String MESSAGEID  = "message_id";
	public static final String SESSIONID  = "sessionID";
	public static final String ISGROUPCHAT  = "is_group_chat";
	
	
	/**
	 * 语言版本
	 */
	public static final String LANGUAGE_NAME = "language_name";
	public static final String LANGUAGE_SIMPLE_NAME = "language_simple_name";

	public static final int LANGUAGE = 0;// 0 : 藏汉； 1 ： 英汉
	
	/**
	 * Each language tag here and below is a distinct short lowercase string.
	 */
	public static final String LANGUAGE_ZW_UTSANG = "utsang";
	public static final String LANGUAGE_ZW_KHAM = "kham";
	public static final String LANGUAGE_ZW_AMDO = "amdo";
	
	public static final String LANGUAGE_HW = "hw";
	public static final String LANGUAGE_ZHW = "zhw";
	public static final String LANGUAGE_HSW = "hsw";
	public static final String LANGUAGE_LW = "lw";
	public static final String LANGUAGE_MGW = "mgw";
	public static final String LANGUAGE_WWW = "www";
	public static final String LANGUAGE_CXW = "cxw";
	
	
	/**
	 * 音效标记
	 */
	public static final String SHENGYIN = "_shengyin";
	/**
	 * The leading underscore here and the trailing ones on LANGDU and YIWEN are part of the
	 * values, so any key built from them changes if they are edited.
	 */
	public static final String ZHENDONG = "_zhendong";
	
	public static final String LANGDU = "langdu_";
	
	public static final String YIWEN = "yiwen_";
	
	/**
	 * 群组成员变化
	 */
	public static final String MEMBER_JOIN = "join_member";
	/**
	 * This value starts with MEMBER_JOIN's value, so a prefix test for "join_member" matches both;
	 * compare whole strings to keep them apart.
	 */
	public static final String GROUP_JOIN = "join_member_sao";
	public static final String MEMBER_OUT = "out_member";
	
	
	public static final String UPDATE_REMARK = "update_remark";
	
	
	/***添加好友**/
	public static final String THUM = "thum";
	public static final String FROM = "from";
	public static final String ISFRIEND = "isFriend";
	public static final String ISCHATVIEWTO = "isChatViewTo";
	
	/**
	 * 转发
	 */
	public static final String ZHUANFA ="zhuanfa";
	

	public static final String TOUSERAVATAR = "touseravatar";
	public static final String TOUSERNAME = "tousername";
	public static final String TOUSERID = "touserid";

	
	public static final String THUM_PATH = "thum_path";
	
	
	/*********用户数据库标记 *********/
	public static final String TRADECODE= "tradeCode";
	
	
	
	public static final String localSourImg = "ws";
	public static final String localThum = "wt";
	// ** 发送消息 类型 ****/
	/**
	 * 文本
	 */
	public static final int MESSAGE_TEXT = 1;
	/**
	 * 图片
	 */
	public static final int MESSAGE_IMAGE = 2;
	/**
	 * 语音
	 */
	public static final int MESSAGE_AUDIO = 3;

	/**
	 * 文件
	 */
	public static final int MESSAGE_FILE = 4;
	/**
	 * 视频
	 */
	public static final int MESSAGE_VIDEO = 5;
	/**
	 * 网页链接
	 */
	public static final int MESSAGE_WEBURL = 6;
	/**
	 * 经纬度，群组成员变化，自定义单聊首次通知（2,3,4,5,6）
	 */
	public static final int MESSAGE_SAYHELLO = 7;
	/**
	 * 语音数据
	 */
	public static final int MESSAGE_VOICE = 8;
	
	// ** 消息体类型标记 左 /右 ****/
	public static final int LEFT_MSG = 0;
	public static final int RIGHT_MSG  = 1;

	
	//***存储媒体文件 **//
	public static final String localTime = "md";
	public static final String MSGSTATUS = "status";
	public static final String MSGTYPE = "msgtype";
	
	/***通知类型**/
	public static final int STATUS_NORMAL = 0;
	//撤回消息
	public static final int STATUS_REVOKE = 1;
	//删除消息
	public static final int STATUS_DELETE= 2;
	
	/**
	 * 发送消息
	 */
	public static final int STATUS_SENDING = 3;
	/**
	 * Codes 0 to 2 mark a message as normal, revoked or deleted, and 3 onward the sending
	 * outcomes; each value from 0 to 11 is used once, so one int can hold any of them.
	 */
	public static final int STATUS_FAIL = 4;
	
	public static final int STATUS_DISTINGUISH_FAIL = 5;
	
	public static final int STATUS_BLACKLIST = 6;
	
	public static final int STATUS_NO_FRIEND= 7;
	
	public static final int STATUS_UPLOAD_IMAGE_FAIL= 8;
	
	public static final int STATUS_INOUT_GROUP = 9;
	
	public static final int STATUS_INOUT_VIDEO_FAIL = 10;
	
	/**
	 * 11 is the highest status code; a new status needs the next free number.
	 */
	public static final int STATUS_INOUT_FILE_FAIL = 11;
	
	//同意加为好友
	public static final int VERIFY_AGREE = 0;
	//拒绝加为好友
	public static final int VERIFY_REFUSE = 1;
	//未处理好友验证
	public static final int VERIFY_UNTREATED = 2;
	
	/**
	 * The VERIFY_ codes reuse 0 to 2, the same numbers as STATUS_NORMAL to STATUS_DELETE, so the
	 * two sets must not share one field.
	 */
	public static final String IS_AGREE = "isAgree";
}
