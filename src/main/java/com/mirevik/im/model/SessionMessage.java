/*
 * SessionMessage represents one message in a session, covering text, media paths, delivery state
 * and raw bytes. It is parceled as fastjson bytes through the inherited writeToParcel and CREATOR,
 * and it also implements Serializable for Java serialization. The no-arg constructor stamps
 * matching create and occur times. The long constructor runs it first, then fills in the fields
 * that describe an outgoing message.
 */
package com.mirevik.im.model;

import android.os.Parcelable;

import com.mirevik.common.DatePattern;
import com.mirevik.common.DateUtil;

import java.io.Serializable;
import java.util.Date;

/**
 * Status values follow the STAT_ constants below; status starts at STAT_NORMAL (0).
 */
public class SessionMessage extends DefaultParcelImpl implements Parcelable,Serializable {
    //普通
    public static final int STAT_NORMAL = 0;
    //取消
    public static final int STAT_CANCEL = 1;
    //删除
    public static final int STAT_DELETE = 2;
    //发送中
    public static final int STAT_SENDING = 3;
    //发送失败
    public static final int STAT_FAILED = 4;

    /**
     * Fixed at 1 so that serialized forms stay compatible while the fields are unchanged; changing
     * fields without reviewing this can break reading stored objects.
     */
    private static final long serialVersionUID = 1L;
    private String content;
    private long fromUserID;
    private long sessionID;
    private int tradeCode;
    private String messageID;
    private int status = 0;
    private int messageType;
    private long rowid;
    /**
     * Starts true; only setInserted changes it.
     */
    private boolean isInserted = true;
    private String occurTime;
    private String createTime;
    private String sendMsgText;
    private String extendCol1;
    private String extendCol2;
    /**
     * These capitalized fields are reached only through their camel-case accessors, so bean
     * serializers name the properties from the getters, e.g. videoSeconds and fileKb.
     */
    private int VideoSeconds;
    private String FileKb;
    private String FileUrlPath;
    private String FileUrl;
    /**
     * Web and local image paths are two parallel arrays. The class keeps the references it is
     * given and never checks that their lengths match.
     */
    private String[] webImgUrl;
    private String[] localImgUrl;
    /**
     * Declared as an int despite its name; the getter and setter use int as well.
     */
    private int VideoUrl;
    //应用是小类型
    private int stype;
    private int unreadCN;
    private long toUserId;
    //是否是转发消息
    private boolean isForward;
    private boolean isFile;

    //语音文件长度(s)
    private int audioSeconds;
    //是否是视屏
    private boolean isVideo;
    /**
     * The array is stored by reference, both here and in the long constructor, so later changes by
     * the caller show up in this message.
     */
    private byte[] bytes;

    public SessionMessage() {
        // The same string goes into both fields, so a fresh message has equal create and occur
        // times.
        createTime = DateUtil.formatDateTime(new Date(), DatePattern.LongDate);
        occurTime = createTime;
    }

    public SessionMessage(String sendMsgText, String messageID, int tradeCode,int messageType,long sessionID,String[]webImgUrl,String []localImgUrl,long toUserId,boolean isForward,boolean isFile,byte[] bytes) {
        // Must come first so the timestamps are set; content, fromUserID and status keep their
        // defaults (null, 0, STAT_NORMAL).
        this();
        this.sendMsgText=sendMsgText;
        this.messageID=messageID;
        this.tradeCode=tradeCode;
        this.sessionID=sessionID;
        this.messageType=messageType;
        // The arrays are assigned, not copied.
        this.webImgUrl=webImgUrl;
        this.localImgUrl=localImgUrl;
        this.toUserId=toUserId;
        this.isForward = isForward;
        this.isFile = isFile;
        this.bytes = bytes;
    }

    public String[] getWebImgUrl() {
        return webImgUrl;
    }

    public void setWebImgUrl(String[] webImgUrl) {
        this.webImgUrl = webImgUrl;
    }

    public String[] getLocalImgUrl() {
        return localImgUrl;
    }

    public void setLocalImgUrl(String[] localImgUrl) {
        this.localImgUrl = localImgUrl;
    }

    public long getToUserId() {
        return toUserId;
    }

    public void setToUserId(long toUserId) {
        this.toUserId = toUserId;
    }

    public boolean isForward() {
        return isForward;
    }

    /**
     * Paired with isForward(), so bean serializers see this property as forward.
     */
    public void setForward(boolean forward) {
        isForward = forward;
    }

    /**
     * Android requires this exact static name; it parses the JSON bytes back into a
     * SessionMessage.
     */
    public static final Parcelable.Creator<SessionMessage> CREATOR = new DefaultParcelCreator<SessionMessage>(SessionMessage.class);

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public long getFromUserID() {
        return fromUserID;
    }

    public void setFromUserID(long fromUserID) {
        this.fromUserID = fromUserID;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getOccurTime() {
        return occurTime;
    }

    public void setOccurTime(String occurTime) {
        this.occurTime = occurTime;
    }

    public long getRowid() {
        return rowid;
    }

    public void setRowid(long rowid) {
        this.rowid = rowid;
    }

    public long getSessionID() {
        return sessionID;
    }

    public void setSessionID(long sessionID) {
        this.sessionID = sessionID;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Accepts any int without checking; the class's own values are STAT_NORMAL through STAT_FAILED
     * (0 to 4).
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getTradeCode() {
        return tradeCode;
    }

    public void setTradeCode(int tradeCode) {
        this.tradeCode = tradeCode;
    }

    public String getExtendCol1() {
        return extendCol1;
    }

    public void setExtendCol1(String extendCol1) {
        this.extendCol1 = extendCol1;
    }

    public String getExtendCol2() {
        return extendCol2;
    }

    public void setExtendCol2(String extendCol2) {
        this.extendCol2 = extendCol2;
    }

    public int getVideoSeconds() {
        return VideoSeconds;
    }

    public void setVideoSeconds(int videoSeconds) {
        VideoSeconds = videoSeconds;
    }

    public String getFileKb() {
        return FileKb;
    }

    public void setFileKb(String fileKb) {
        FileKb = fileKb;
    }

    public String getFileUrlPath() {
        return FileUrlPath;
    }

    public void setFileUrlPath(String fileUrlPath) {
        FileUrlPath = fileUrlPath;
    }

    public String getFileUrl() {
        return FileUrl;
    }

    public void setFileUrl(String fileUrl) {
        FileUrl = fileUrl;
    }

    public int getVideoUrl() {
        return VideoUrl;
    }

    public void setVideoUrl(int videoUrl) {
        VideoUrl = videoUrl;
    }

    public int getStype() {
        return stype;
    }

    public void setStype(int stype) {
        this.stype = stype;
    }

    public int getUnreadCN() {
        return unreadCN;
    }

    public void setUnreadCN(int unreadCN) {
        this.unreadCN = unreadCN;
    }

    public boolean isInserted() {
        return isInserted;
    }

    public void setInserted(boolean isInserted) {
        this.isInserted = isInserted;
    }
    public String getSendMsgText() {
        return sendMsgText;
    }

    public void setSendMsgText(String sendMsgText) {
        this.sendMsgText = sendMsgText;
    }

    public int getAudioSeconds() {
        return audioSeconds;
    }

    public void setAudioSeconds(int audioSeconds) {
        this.audioSeconds = audioSeconds;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    /**
     * Named getIsFile rather than isFile, so bean serializers call this property isFile, whereas
     * isForward and isVideo appear as forward and video.
     */
    public boolean getIsFile() {
        return isFile;
    }

    public void setIsFile(boolean isFile) {
        this.isFile = isFile;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
