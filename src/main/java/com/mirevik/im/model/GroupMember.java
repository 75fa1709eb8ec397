/*
 * One group member record, plus an isChecked flag used while picking members from a list. It is
 * Parcelable through DefaultParcelImpl and a DefaultParcelCreator built from GroupMember.class, so
 * it can travel in an Intent or Bundle. The user field links the member to a User object and may
 * be null.
 */
package com.mirevik.im.model;

import android.os.Parcelable;

/**
 * 群成员（表GROUPMEMBER），remark为显示名：备注 > 群昵称 > 用户昵称
 */
public class GroupMember extends DefaultParcelImpl implements Parcelable {
    private long userID;
    private long groupID;
    private String nick;
    private String remark;
    private String createTime;
    private int status = 0;
    /**
     * Null until setUser is called; check before reading profile data.
     */
    private User user;
    //用于成员列表选择的时候使用
    private boolean isChecked = false;

    /**
     * Android looks for a public static field named CREATOR to rebuild the object from a Parcel;
     * renaming or removing it breaks unparcelling.
     */
    public static final Parcelable.Creator<GroupMember> CREATOR = new DefaultParcelCreator<GroupMember>(GroupMember.class);

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public long getGroupID() {
        return groupID;
    }

    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
