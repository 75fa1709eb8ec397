/*
 * A plain data holder for one blacklist entry: the blocked user's ID, a remark, creation and
 * update times kept as strings, and a linked User object. It has only getters and setters, with no
 * checks or conversions.
 */
package com.mirevik.im.model;

/**
 * 黑名单（表BLACKLIST）
 */
public class Blacklist {
    private long blackUserID;
    private String remark;
    private String updateTime;
    private String createTime;
    /**
     * Null until setUser is called; callers must check before reading from it.
     */
    private User user;

    public long getBlackUserID() {
        return blackUserID;
    }

    public void setBlackUserID(long blackUserID) {
        this.blackUserID = blackUserID;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
