/*
 * Offers the IM layer one object for local data and server calls. Most methods pass their
 * arguments unchanged to the matching static LocalData method and return its result, covering
 * contact verifications, blacklists, users, contacts, sessions, groups, group members and
 * messages. The shared instance in interactiveData is how callers reach the instance methods.
 * request() is the one network path: it builds a DataPacketEncoder from a CallMessageRequest,
 * sends it through MessageDispatcher.transMessage and wraps the returned decoder in a
 * CallMessageResponse. getGroupUserNick works out a display name from several LocalData lookups,
 * trying group member data, then user and friend data.
 */
package com.mirevik.im.remotecall;

import com.mirevik.im.client.DataPacketDecoder;
import com.mirevik.im.client.DataPacketEncoder;
import com.mirevik.im.client.MessageDispatcher;
import com.mirevik.im.client.MessageType;
import com.mirevik.im.database.LocalData;
import com.mirevik.im.model.Blacklist;
import com.mirevik.im.model.CallMessageRequest;
import com.mirevik.im.model.CallMessageResponse;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.model.ContacterVerify;
import com.mirevik.im.model.Group;
import com.mirevik.im.model.GroupMember;
import com.mirevik.im.model.SessionMessage;
import com.mirevik.im.model.SessionStat;
import com.mirevik.im.model.User;

import java.util.List;

/**
 * 只用于IM底层
 */
public final class InteractiveData {

    /**
     * Shared instance created when the class loads. Every method except searchContacterByCondition
     * is an instance method, so callers need this field or another instance to reach them.
     */
    public static InteractiveData interactiveData = new InteractiveData();

    /**
     * 按条件搜索好友
     */
    public static List<Contacter> searchContacterByCondition(String condition) {
        // Static, unlike the other methods here, so it can be called without the shared instance.
        return LocalData.searchContacterByCondition(condition);
    }

    /**
     * 只用于IM底层,保存我的好友验证
     */
    public void saveContacterVerify(ContacterVerify param) {
        LocalData.saveContacterVerify(param);
    }

    /**
     * 只用于IM底层,删除好友验证
     */
    public void deleteContacterVerify(long userID) {
        LocalData.deleteContacterVerify(userID);
    }

    /**
     * 只用于IM底层，更新验证消息状态
     */
    public void updateContacterVerifyStatus(long userID, int status) {
        LocalData.updateContacterVerifyStatus(userID, status);
    }

    /**
     * 只用于IM底层,标记所有消息为已读
     */
    public void markAllContacterVerifyReaded() {
        LocalData.markAllContacterVerifyReaded();
    }

    /**
     * 只用于IM底层，统计未读消息
     */
    public int totalContacterVerifyNotRead() {
        return LocalData.totalContacterVerifyNotRead();
    }

    /**
     * 只用于IM底层,查询
     */
    public List<ContacterVerify> queryContacterVerifyList() {
        return LocalData.queryContacterVerifyList();
    }

    /**
     * 只用于IM底层,保存黑名单
     */
    public void saveBlacklist(Blacklist param) {
        LocalData.saveBlacklist(param);
    }

    /**
     * 只用于IM底层,删除黑名单
     */
    public void deleteBlackList(long userID) {
        LocalData.deleteBlackList(userID);
    }

    /**
     * 只用于IM底层,查询黑名单
     */
    public List<Blacklist> queryBlackList() {
        return LocalData.queryBlackList();
    }

    /**
     * 只用于IM底层,保存登录用户数据
     */
    public void saveUser(User param) {
        LocalData.saveUser(param);
    }

    /**
     * 只用于IM底层,会话置顶
     */
    public void setSessionTop(long sessionID, int sesstionType, boolean isTop) {
        // The parameter name sesstionType is used as it stands; it is passed on as the session
        // type.
        LocalData.setSessionTop(sessionID, sesstionType, isTop);
    }

    /**
     * 只用于IM底层,获得会话未读数
     */
    public int getSessionUnreadNumbers(long sessionID, int sessionType) {
        return LocalData.getSessionUnreadNumbers(sessionID, sessionType);
    }

    /**
     * 只用于IM底层,会话已读
     */
    public void markedSessionRead(long sessionID, int sessionType) {
        LocalData.markedSessionRead(sessionID, sessionType);
    }

    /**
     * 只用于IM底层,删除会话
     */
    public void deleteSession(long sessionID, int sessionType) {
        LocalData.deleteSession(sessionID, sessionType);
    }

    /**
     * 只用于IM底层,获取会话状态
     */
    public SessionStat getSessionStatus(long sessionID, int sessionType) {
        return LocalData.getSessionStatus(sessionID, sessionType);
    }

    /**
     * 只用于IM底层,获取会话列表
     */
    public List<SessionStat> getSessionStatusList() {
        return LocalData.getSessionStatusList();
    }

    /**
     * 只用于IM底层,统计未读消息
     */
    public int totalSessionUnread() {
        return LocalData.totalSessionUnread();
    }

    /**
     * 只用于IM底层,通过ID获取用户信息
     */
    public User queryUserFromUserID(long userID) {
        return LocalData.queryUserFromUserID(userID);
    }

    /**
     * 只用于IM底层，保存好友
     */
    public void saveContacter(Contacter param) {
        LocalData.saveContacter(param);
    }

    /**
     * 只用于IM底层，删除好友
     */
    public void deleteContacter(Contacter param) {
        LocalData.deleteContacter(param);
    }

    /**
     * 只用于IM底层，获取好友信息
     */
    public Contacter queryContacterWithUserID(long userID) {
        return LocalData.queryContacterWithUserID(userID);
    }

    /**
     * 只用于IM底层，查询是否好友
     */
    public boolean isFriendBySessionID(long sessionId) {
        // Looks up by session ID, while queryContacterWithUserID looks up by user ID. The two keys
        // are separate parameters, not interchangeable.
        return LocalData.isFriendBySessionID(sessionId);
    }

    /**
     * 只用于IM底层，获取好友信息
     */
    public Contacter queryContacterWithSessionID(long sessionId) {
        return LocalData.queryContacterWithSessionID(sessionId);
    }

    /**
     * 只用于IM底层，获取好友列表
     */
    public List<Contacter> queryContacterList() {
        return LocalData.queryContacterList();
    }

    /**
     * 只用于IM底层，获取不在群内的好友列表
     */
    public List<Contacter> queryContacterLisNotInGroup(long groupId) {
        // The group ID decides which contacts are left out of the result. The filtering is done in
        // LocalData.
        return LocalData.queryContacterLisNotInGroup(groupId);
    }

    /**
     * 只用于IM底层,保存会话群组
     */
    public void saveGroup(Group param) {
        LocalData.saveGroup(param);
    }

    /**
     * 只用于IM底层,删除群
     */
    public void deleteGroup(long groupID) {
        LocalData.deleteGroup(groupID);
    }

    /**
     * 只用于IM底层,获取群信息
     */
    public Group queryGroupWithGroupID(long groupID) {
        return LocalData.queryGroupWithGroupID(groupID);
    }

    /**
     * 只用于IM底层,获群列表
     */
    public List<Group> queryGroupList() {
        return LocalData.queryGroupList();
    }

    /**
     * 只用于IM底层,获新群列表
     */
    public List<Group> queryNewGroupList() {
        return LocalData.queryNewGroupList();
    }

    /**
     * 只用于IM底层,保存群成员
     */
    public boolean saveGroupMemberList(long groupID, List<GroupMember> list) {
        // The only save here that returns a boolean. It passes the LocalData result back to the
        // caller.
        return LocalData.saveGroupMemberList(groupID, list);
    }

    /**
     * 只用于IM底层,删除群成员
     */
    public void deleteGroupMember(long groupID, long[] userIDs) {
        // Takes an array so that several members of one group can be removed in a single call.
        LocalData.deleteGroupMember(groupID, userIDs);
    }

    /**
     * 只用于IM底层,查询群成员
     */
    public List<GroupMember> queryGroupMemberList(long groupID) {
        return LocalData.queryGroupMemberList(groupID);
    }

    /**
     * 只用于IM底层,获得群成员
     */
    public GroupMember queryGroupMember(long groupID, long userID) {
        return LocalData.queryGroupMember(groupID, userID);
    }

    /**
     * 只用于IM底层,保存好友消息
     */
    public SessionMessage saveFriendMessage(SessionMessage requestParam) {
        return LocalData.saveFriendMessage(requestParam);
    }

    /**
     * 只用于IM底层,保存群消息
     */
    public SessionMessage saveGroupMessage(SessionMessage requestParam) {
        return LocalData.saveGroupMessage(requestParam);
    }

    /**
     * 只用于IM底层,修改消息状态
     */
    public void updateFriendMessageStatus(long sessionID, String msgID, int status) {
        // Friend messages are keyed by session ID plus message ID. The group version below is
        // keyed by group ID instead.
        LocalData.updateFriendMessageStatus(sessionID, msgID, status);
    }

    /**
     * 只用于IM底层,修改消息状态
     */
    public void updateGroupMessageStatus(long groupID, String msgID, int status, String content) {
        // Group status updates carry the message content; friend status updates do not.
        LocalData.updateGroupMessageStatus(groupID, msgID, status, content);
    }

    /**
     * 只用于IM底层,删除消息状态
     */
    public void deleteFriendMessageStatus(long sessionID, String msgID) {
        LocalData.deleteFriendMessageStatus(sessionID, msgID);
    }

    /**
     * 只用于IM底层,删除消息状态
     */
    public void deleteGroupMessageStatus(long groupID, String msgID) {
        LocalData.deleteGroupMessageStatus(groupID, msgID);
    }

    /**
     * 只用于IM底层,查询消息记录
     */
    public List<SessionMessage> querySessionMessageAfterRow(long sessionID, int sessionType, long rowIDStart, int limitNumbers) {
        // Forwards the row ID and limit unchanged. querySessionMessageBeforeRow takes the same
        // four arguments, so the two can page from one row ID in either direction.
        return LocalData.querySessionMessageAfterRow(sessionID, sessionType, rowIDStart, limitNumbers);
    }

    /**
     * 只用于IM底层,查询消息记录
     */
    public List<SessionMessage> querySessionMessageBeforeRow(long sessionID, int sessionType, long rowIDStart, int limitNumbers) {
        return LocalData.querySessionMessageBeforeRow(sessionID, sessionType, rowIDStart, limitNumbers);
    }

    /**
     * 只用于IM底层,删除全部消息
     */
    public void deleteAllSessionMessage(long sessionID, int sessionType) {
        LocalData.deleteAllSessionMessage(sessionID, sessionType);
    }

    /**
     * 只用于IM底层,更新附加数据
     */
    public void updateSessionMessageExtendColumn(long sessionID, int sessionType, String msgID, String exColumn1, String exColumn2) {
        LocalData.updateSessionMessageExtendColumn(sessionID, sessionType, msgID, exColumn1, exColumn2);
    }

    /**
     * 保存黑名单列表
     */
    public void saveBlacklist(List<Blacklist> requestParam) {
        // This list overload of saveBlacklist calls LocalData.saveMyBlacklist, the same target as
        // saveMyBlacklist further down. The single-item saveBlacklist calls
        // LocalData.saveBlacklist instead.
        LocalData.saveMyBlacklist(requestParam);
    }

    /**
     * 保存群成员
     */
    public void saveGroupMember(GroupMember requestParam) {
        LocalData.saveGroupMember(requestParam);
    }

    /**
     * 获取同会话数据
     */
    public List<SessionMessage> queryChatMsgByUserID(long userID) {
        return LocalData.queryChatMsgByUserID(userID);
    }

    /**
     * 请求IM服务器，外部的对话方式，只接受对话方式
     */
    public CallMessageResponse request(CallMessageRequest callMessageRequest) {
        // A null request returns null, not a response with code -1, so callers have to handle both
        // outcomes.
        if (null == callMessageRequest) {
            return null;
        }
        if (null == callMessageRequest.getMessageID()) {
            // The exception is only created to print a stack trace and is never thrown; the method
            // returns null. The message ID is required because it is copied onto the encoder
            // below.
            new Exception("请求消息无消息ID！").printStackTrace();
            return null;
        }
        // The request's numeric message type is converted to a MessageType. The JSON bytes and the
        // attachment go into the encoder as they are.
        DataPacketEncoder encoder = new DataPacketEncoder(MessageType.toMessageType(callMessageRequest.getMessageType()), true, callMessageRequest.getJsonBytes(), callMessageRequest.getAttachment());
        encoder.setMessageID(callMessageRequest.getMessageID());
        // The reply is the return value of transMessage, so request() finishes only when that call
        // returns. A null decoder counts as failure.
        DataPacketDecoder decoder = MessageDispatcher.transMessage(encoder);
        //接收返回结果
        if (null == decoder) {
            // Code -1 marks that no reply came back. Type, JSON and attachment are left unset.
            CallMessageResponse callMessageResponse = new CallMessageResponse(-1);
            return callMessageResponse;
        } else {
            // Code 0 marks a reply. getType() turns the reply's MessageType back into the numeric
            // form that the request used.
            CallMessageResponse callMessageResponse = new CallMessageResponse(0);
            callMessageResponse.setMessageType(decoder.getMessageType().getType());
            callMessageResponse.setJsonBytes(decoder.getJsonData());
            callMessageResponse.setAttachment(decoder.getAttachment());
            return callMessageResponse;
        }
    }

    /***
     *后台同步黑名单数据
     */
    public void saveMyBlacklist(List<Blacklist> blacklists) {
        LocalData.saveMyBlacklist(blacklists);
    }

    /**
     *获得所有群头像
     */
    public List<String> queryAllGroupAvatar(){
        return LocalData.queryAllGroupAvatar();
    }

    /**
     *获得所有用户头像
     */
    public List<String> queryAllUserAvatar(){
        return LocalData.queryAllUserAvatar();
    }

    /**
     * 保存不加载成员的群信息
     */
    public void saveGroupNoload(Group param){
        LocalData.saveGroupNoload(param);
    }

    /**
     * Group counterpart of queryChatMsgByUserID, keyed by group ID.
     */
    public List<SessionMessage> queryChatMsgByGroupID(long groupID) {
        return LocalData.queryChatMsgByGroupID(groupID);
    }

    /**
     *更新聊天信息发送状态
     */
    public void updateSendStatus(long sessionID, int sessionType, String messageID, int status, String content){
        LocalData.updateSendStatus(sessionID,sessionType,messageID,status,content);
    }

    /**
     *更新消息的翻译
     */
    public void updateMsgTranslate(long sessionID, String msgID, String translation){
        LocalData.updateMsgTranslate(sessionID, msgID, translation);
    }

    /**
     * Group counterpart of updateMsgTranslate; the message is found by group ID and message ID.
     */
    public void updateGroupMsgTranslate(long groupId, String msgID, String translation){
        LocalData.updateGroupMsgTranslate(groupId, msgID, translation);
    }

    /**
     *更新好友的语言
     */
    public void updateUserLanguage(String lanugage, long userId)
    {
        LocalData.updateUserLanguage(lanugage,userId);
    }

    /**
     * 更新好友备注
     */
    public void saveUserRemark(long userId, String remark)
    {
        LocalData.saveUserRemark(userId, remark);
    }

    /**
     *获取好友昵称
     */
    public String getFriendNick(long userId, String nick){
        return LocalData.getFriendNick(userId, nick);
    }

    public String getGroupUserNickLJ(long groupId, String userId, String nick){
        // Takes groupId, then userId as a String, then a nick, and calls
        // LocalData.getGroupUserNick. It does not use the getGroupUserNick method below, which
        // takes two longs and has its own lookup chain.
        return LocalData.getGroupUserNick(groupId, userId, nick);
    }

    /**
     * 获取群好友昵称
     * @param userId 用户id
     * @param groupId 群id
     * @return 群成员昵称
     */
    public String getGroupUserNick(long userId, long groupId) {
        String name;
        // The group member record is tried first. Note that LocalData wants the group ID before
        // the user ID, the reverse of this method's parameter order.
        GroupMember member = LocalData.queryGroupMember(groupId, userId);
        if (null == member) {
            // Not a group member: the result comes from getFriendNick. The user's stored nick is
            // passed as its second argument, or the literal "昵称" if no user record exists.
            User user = LocalData.queryUserFromUserID(userId);
            if (user == null) {
                name = LocalData.getFriendNick(userId, "昵称");
            } else {
                name = LocalData.getFriendNick(userId, user.getNick());
            }
        } else if (member.getRemark() != null) {
            if (member.getRemark().isEmpty()) {
                name = member.getNick();
            } else {
                name = member.getRemark();
            }
        } else
            name = member.getNick();
        return name;
    }

    public void updateGroupLocalMemberVersion(long groupId){

    }

    /**
     * 查询是否置顶
     */
    public boolean querySessionTop(long sessionID ,int type) {
        return LocalData.querySessionTop(sessionID,type );
    }

    /**
     * 判断是否是好友
     */
    public boolean queryContacter(long sessionID, long userId) {
        // Needs both a session ID and a user ID. isFriendBySessionID, by contrast, takes only a
        // session ID.
        return LocalData.queryContacter(sessionID,userId);
    }

    /**
     * 获取好友集合
     */
    public List<Contacter> getContacterList(){
        return  LocalData.getContacterList();
    }

    /**
     * 删除某条消息
     */
    public void deleteMsgByRowid(long sessionId, int sessionType, int rowid){
        LocalData.deleteMsgByRowid(sessionId,sessionType,rowid);
    }


}
