/*
 * Contacter holds one contact entry as a Parcelable bean with getter/setter pairs. Parceling goes
 * through the shared JSON scheme: the inherited writeToParcel writes the object as fastjson bytes,
 * and CREATOR parses those bytes back into a Contacter. The constructor stamps creation time, and
 * the linked User travels inside the same JSON payload.
 */
package com.mirevik.im.model;

import android.os.Parcelable;

import com.mirevik.common.DatePattern;
import com.mirevik.common.DateUtil;

import java.util.Date;

public class Contacter extends DefaultParcelImpl implements Parcelable {
    private long friendID;
    private String remark;
    private long sessionID;
    /**
     * Starts at 0 and trans starts at true; nothing in this class changes either value except its
     * setter.
     */
    private int status = 0;
    private boolean trans = true;
    private String updateTime;
    private String createTime;
    private User user;
    //用于联系人列表显示的时候使用
    private boolean isChecked = false;
    public Contacter(){
        // Both timestamps come from one formatted string, so a new contact starts with equal
        // create and update times until a setter or parsed data changes them.
        createTime =DateUtil.formatDateTime(new Date(),DatePattern.LongDate);
        updateTime = createTime;
    }

    /**
     * Android looks up this static field by the exact name CREATOR; it reads the byte array
     * written by writeToParcel and parses it as Contacter.class.
     */
    public static final Parcelable.Creator<Contacter> CREATOR = new DefaultParcelCreator<Contacter>(Contacter.class);

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;

    }

    public long getFriendID() {
        return friendID;
    }

    public void setFriendID(long friendID) {
        this.friendID = friendID;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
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
