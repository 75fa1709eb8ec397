/*
 * SessionStat is one row of a session list: the session's type, pin flag, unread count and its
 * SessionMessage. Parceling serializes the whole object, nested message included, as fastjson
 * bytes through the inherited writeToParcel, and CREATOR parses those bytes back. The constructor
 * stamps only the creation time.
 */
package com.mirevik.im.model;

import android.os.Parcelable;

import com.mirevik.common.DatePattern;
import com.mirevik.common.DateUtil;

import java.util.Date;

public class SessionStat extends DefaultParcelImpl implements Parcelable {
    //会话类型
    public static final int 	SESSIONOFFRIEND 		= 1;
    public static final int         SESSIONOFGROUP 	= 2;
    public static final int         SESSIONOFAPPLICATION            = 3;

    //置顶
    private boolean isTop;
    //会话ID
    private long sessionID;
    //时间
    private String createTime;
    /**
     * Nested object; it is serialized inside this object's JSON, so the parcel size grows with the
     * message, its byte array included.
     */
    private SessionMessage sessionMessage;
    //会话类型
    private int sessionType;
    //未读条数
    private int unreadNumber;
    //用于会话列表显示的时候使用
    private boolean isChecked=false;

    public SessionStat(){
        // Only createTime is stamped here; there is no update time in this class.
        createTime = DateUtil.formatDateTime(new Date(),DatePattern.LongDate);
    }

    /**
     * Android requires this exact static name; it rebuilds a SessionStat, including its nested
     * SessionMessage, from the JSON bytes.
     */
    public static final Parcelable.Creator<SessionStat> CREATOR = new DefaultParcelCreator<SessionStat>(SessionStat.class);


    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;

    }
    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean isTop) {
        this.isTop = isTop;
    }

    public long getSessionID() {
        return sessionID;
    }

    public void setSessionID(long sessionID) {
        this.sessionID = sessionID;
    }

    public SessionMessage getSessionMessage() {
        return sessionMessage;
    }

    public void setSessionMessage(SessionMessage sessionMessage) {
        this.sessionMessage = sessionMessage;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public int getUnreadNumber() {
        return unreadNumber;
    }

    public void setUnreadNumber(int unreadNumber) {
        this.unreadNumber = unreadNumber;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
