/*
 * Group models a chat group as a Parcelable bean. It is parceled as fastjson bytes through the
 * inherited writeToParcel, and CREATOR parses those bytes back. The constructor stamps matching
 * create and update times, and every other field stays at its default until it is set or parsed.
 */
package com.mirevik.im.model;

import android.os.Parcelable;

import com.mirevik.common.DatePattern;
import com.mirevik.common.DateUtil;

import java.util.Date;

public class Group extends DefaultParcelImpl implements Parcelable {
    private long groupID;
    private String groupName;
    private long managerID;
    /**
     * Defaults are 0 for status and true for trans, the same defaults Contacter uses.
     */
    private int status = 0;
    private boolean trans = true;
    private String createTime;
    private String notice;
    private String avatar;//头像
    private String updateTime;
    /**
     * A plain long with no logic attached; the class never compares or increments it.
     */
    private long memberVersion;
    /**
     * Stored separately from avatar; the class never derives one from the other.
     */
    private String avatarDownload;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatarDownload() {
        return avatarDownload;
    }

    public void setAvatarDownload(String avatarDownload) {
        this.avatarDownload = avatarDownload;
    }

    public Group(){
        // Both timestamps share a single formatted string, so a new group reports equal create and
        // update times.
        createTime = DateUtil.formatDateTime(new Date(),DatePattern.LongDate);
        updateTime = createTime;
    }

    /**
     * Android requires this exact static name; it decodes the inherited JSON byte output back into
     * a Group.
     */
    public static final Parcelable.Creator<Group> CREATOR = new DefaultParcelCreator<Group>(Group.class);

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;

    }
    public long getGroupID() {
        return groupID;
    }

    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public long getManagerID() {
        return managerID;
    }

    public void setManagerID(long managerID) {
        this.managerID = managerID;
    }

    public long getMemberVersion() {
        return memberVersion;
    }

    public void setMemberVersion(long memberVersion) {
        this.memberVersion = memberVersion;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isTrans() {
        return trans;
    }

    public void setTrans(boolean trans) {
        this.trans = trans;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
