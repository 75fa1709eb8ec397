/*
 * Integer trade codes that name the business operation a packet carries. Many come in pairs where
 * the push code is the request code plus one, such as 13/14, 53/54 and 301/302. The video codes
 * pair 10x requests with 11x pushes instead, e.g. 101 with 111. File transfer codes use the 19xx
 * range and download or sync codes the 2xx range. REQUESTBLACKLIST and DOWNLOADMYBLACKLIST both
 * hold 208, so a packet with that code matches either name.
 */
package com.mirevik.im.client;

/**
 * 消息交易代码
 *
 */
public class MessageTradeCode {

	/**
	 * 联系人间消息请求交易代码
	 */
	public final static int CONTACTERMESSAGEREQ = 1;
	/**
	 * 联系人间消息推送交易代码
	 */
	public final static int CONTACTERMESSAGEPUSH = 2;
	//备注修改提交的交易代码
	public final static int UPDATEREMARK = 10;
	
	/**
	 * 添加黑名单交易代码
	 */
	public final static int ADDBLACKLIST = 19;
	
	/**
	 * 删除黑名单交易代码
	 */
	public final static int DELETEBLACKLIST = 21;
	
	/**
	 * 添加好友信息请求交易代码
	 */
	public final static int ADDFRIENDMESSAGEREQ = 13;
	/**
	 * 添加好友信息推送交易代码
	 */
	public final static int ADDFRIENDMESSAGEPUSH = 14;
	/**
	 * 批准添加好友请求交易代码
	 */
	public final static int APPROVEADDFRIENDREQ = 15;
	/**
	 * 批准添加好友推送交易代码
	 */
	public final static int APPROVEADDFRIENDPUSH = 16;
	/**
	 * 删除好友交易代码
	 */
	public final static int DELETEFRIEND = 17;
	
	/**
	 * 搜索联系人交易代码，根据手机、邮箱、姓名进行搜索
	 */
	public final static int SEARCHCONTACTBYACCOUNT=209;
	
	/**
	 * 创建适时视频会话请求交易代码
	 */
	public final static int CREATEVIDEOSESSIONREQ = 101;
	/**
	 * 创建适时视频会话推送交易代码
	 */
	public final static int CREATEVIDEOSESSIONPUSH = 111;
	/**
	 * 邀请加入适时视频会话请求交易代码
	 */
	public final static int INVITEJOINVIDEOSESSIONREQ = 102;
	/**
	 * 邀请加入适时视频会话推送交易代码
	 */
	public final static int INVITEJOINVIDEOSESSIONPUSH = 112;
	/**
	 * 响应加入适时视频会话请求交易代码
	 */
	public final static int RESPONSEJOINVIDEOSESSIONREQ = 103;
	/**
	 * 邀请响应适时视频会话推送交易代码
	 */
	public final static int RESPONSEJOINVIDEOSESSIONPUSH = 113;
	/**
	 * 提交适时视频SDP预置信息请求交易代码
	 */
	public final static int SENDVIDEOSESSIONSDPREQ = 104;
	/**
	 * 适时视频SDP预置信息推送交易代码
	 */
	public final static int SENDVIDEOSESSIONSDPPUSH = 114;
	/**
	 * 提交适时视频ICE候选信息请求交易代码
	 */
	public final static int SENDVIDEOSESSIONCANDIDATEREQ = 105;
	/**
	 * 适时视频ICE候选信息推送交易代码
	 */
	public final static int SENDVIDEOSESSIONCANDIDATEPUSH = 115;
	/**
	 * 适时视频同步视频状态信息请求交易代码
	 */
	public final static int SYNCVIDEOSTATUSREQ = 106;
	/**
	 * 适时视频同步视频状态信息推送交易代码
	 */
	public final static int SYNCVIDEOSTATUSPUSH = 116;
	/**
	 * 提交适时视频阻止发送ICE信息请求交易代码
	 */
	public final static int SENDREMOVESESSIONCANDIDATEREQ = 108;
	/**
	 * 适时视频阻止发送ICE信息推送交易代码
	 */
	public final static int SENDREMOVESESSIONCANDIDATEPUSH = 118;
	/**
	 * 退出适时视频会话请求交易代码
	 */
	public final static int EXITVIDEOSESSIONREQ = 109;
	/**
	 * 退出适时视频会话推送交易代码
	 */
	public final static int EXITVIDEOSESSIONPUSH = 119;
	
	/**
	 * 创建群组的交易代码请求
	 */
	public final static int CREATEGROUPREQ = 53;
	
	/**
	 * 创建群组的交易代码推送
	 */
	public final static int CREATEGROUPPUSH = 54;
	
	/**
	 * 修改群名称交易代码请求
	 */
	public final static int GROUPNAMECHANGEDREQ = 55;
	/**
	 * 修改群名称交易代码推送
	 */
	public final static int GROUPNAMECHANGEDPUSH = 56;
	/**
	 * 更新群头像交易代码请求
	 */
	public final static int GROUPAVATARCHANGEDREQ = 57;
	/**
	 * 更新群头像交易代码推送
	 */
	public final static int GROUPAVATARCHANGEDPUSH = 58;
	/**
	 * 添加群成员交易代码请求
	 */
	public final static int ADDGROUPMEMBERREQ = 59;
	
	/**
	 * 添加群成员交易代码推送
	 */
	public final static int ADDGROUPMEMBERPUSH = 60;
	/**
	 * 删除群成员交易代码请求
	 */
	public final static int DELGROUPMEMBERREQ = 61;
	/**
	 * 删除群成员交易代码推送
	 */
	public final static int DELGROUPMEMBERPUSH = 62;
	/**
	 * 群成员退出交易代码请求
	 */
	public final static int GROUPMEMBEREXITREQ = 63;
	/**
	 * 群成员退出交易代码推送
	 */
	public final static int GROUPMEMBEREXITPUSH = 64;
	/**
	 * 群消息发送交易代码请求
	 */
	public final static int GROUPMESSAGEREQ = 51;
	/**
	 * 群消息发送交易代码推送
	 */
	public final static int GROUPMESSAGEPUSH = 52;
	
	//用户加入群交易代码请求
	public final static int USERJOINGROUPREQ = 69;
	
	//用户加入群交易代码推送
	public final static int USERJOINGROUPPUSH = 70;
	
	//群昵称修改交易代码请求
	public final static int GROUPUSERNICKCHANGEDREQ = 81;
	
	//群昵称修改交易代码推送
	public final static int GROUPUSERNICKCHANGEDPUSH = 82;
	
	//群公告修改交易代码请求
	public final static int GROUPNOTICECHANGEDREQ = 83;
	
	//群公告修改交易代码推送
	public final static int GROUPNOTICECHANGEDPUSH = 84;
	                     
	//群二维码更新交易代码
	public final static int GROUP_UPQRCODE = 73;                  
	/**
	 * 获取个人最新信息交易代码
	 */
	public final static int REQUESTMYUSERINFO = 201;
	
	/**
	 * 上传本人二维码交易代码
	 */
	public final static int UPQRCODE = 202;
	/**
	 * 上传本人二维码到群交易代码
	 */
	public final static int GROUP_UPQRCODE_INFORMATION = 233;
	/**
	 * 从服务器上获取新的手机通讯录（已向服务器上传的好友及手机号码，可一次性上传多条）
	 * 服务器处理并相应新发现的手机号码在系统中注册的信息。同时对新进来的手机号与服务器联系人ID号的对应关系入库。仅针对没有对应关系的手机号码
	 */
	public final static int DOWNLOADCONTACTERLIST=203;
	
	/**
	 * 上传本人二维码交易代码
	 */
	public final static int UPQRCODE_USER = 210;
	
	/**
	 * Same value as DOWNLOADMYBLACKLIST; a comparison against one also matches the other.
	 */
	public final static int REQUESTBLACKLIST = 208;
	
	/**
	 * 获取联系人信息
	 */
	public final static int REQUESTFRIENDINFO = 207;
	
	
	/**
	 * 获取所拥有的联系人备注名称交易代码，同步联系人备注名称版本标识（ContacterRemarkVersion）之后
	 */
	public final static int DOWNLOADUSERREMARKS = 211;
	/**
	 * 上传用户文件信息交易代码
	 */
	public final static int UPLOADFILEINFO = 1901;
	
	/**
	 * 上传文件数据交易代码
	 */
	public final static int UPLOADFILEIDATA = 1902;
	
	/**
	 * 请求下载文件信息交易代码
	 */
	public final static int REQUESTFILEINFOWITHURL = 1911;
	
	/**
	 * 下载文件交易代码
	 */
	public final static int DOWNLOADFILEWITHURL = 1912;
	
	/*
	 * 聊天修改头像
	 */
	public final static int UPDATEHEAD = 301;
	/**
	 * Follows the request-plus-one pattern with UPDATENICKNAME_NOTICE (306), as UPDATEHEAD does
	 * with 302.
	 */
	public final static int UPDATENICKNAME = 305;
	
	/**
	 * UPDATEHEAD + 1.
	 */
	public final static int UPDATEHEAD_NOTICE = 302;
	/**
	 * UPDATENICKNAME + 1.
	 */
	public final static int UPDATENICKNAME_NOTICE = 306;
	
	/**
	 * In the 30x range between the head and nickname pairs; no matching notice code is defined
	 * here.
	 */
	public final static int UPDATEPROFILEINFO = 303;
	
	/*
	 * 向好友打招呼
	 */
	public final static int TO_FRIENDS_SAYHELLO = 191;
	/**
	 * 192–194 follow TO_FRIENDS_SAYHELLO (191) in sequence.
	 */
	public final static int TO_FRIENDS_SAYHELLO_CONTENT = 192;
	public final static int TO_FRIENDS_SAYHELLO_NO = 193;
	public final static int TO_FRIENDS_SAYHELLO_YES = 194;
	
	/**
	 * 同步所拥有的黑名单交易代码
	 * 说明：同步黑名单关系版本标识（BlacklistVersion）之后请求
	 */
	public final static int DOWNLOADMYBLACKLIST = 208;
	
	/**
	 * 请求增加常用联系人
	 */
	public final static int ADD_COMMON_CONTACTS = 88;
	/**
	 * 同步所拥有的群组成员信息
	 */
	public final static int DOWNLOADGROUPMEMBER = 231;

	/**
	 * 同步所拥有的单个群组明细与成员信息
	 */
	public final static int DOWNLOADGROUPWITHGROUPID = 232;

	/**
	 * 同步所拥有的群组信息
	 */
	public final static int DOWNLOADMYGROUPLIST = 230;
}
