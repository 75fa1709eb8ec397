/*
 * User is a profile bean nested inside Contacter and ContacterVerify, and it can also be parceled
 * by itself. Like the other models, it is written as fastjson bytes by the inherited writeToParcel
 * and read back through CREATOR. There is no constructor, so no field gets a timestamp: every
 * string starts null and every long starts 0 until a setter or parsed JSON fills it.
 */
package com.mirevik.im.model;

import android.os.Parcelable;

public class User extends DefaultParcelImpl implements Parcelable {
    private String account;
    private String address;
    /**
     * avatar and avatarDownload are independent strings; the class never derives one from the
     * other.
     */
    private String avatar;
    private String avatarDownload;
    private String birthday;
    private long deptID;
    private String email;
    private String language;
    private String nick;
    private String phone;
    private String sex;
    private String signInfo;
    /**
     * Starts at 0 like deptID and userVersion, so an unset id cannot be told from one whose value
     * is 0.
     */
    private long userID;
    private long userVersion;

    /**
     * Android requires this exact static name; it parses the JSON bytes written by
     * DefaultParcelImpl into a User.
     */
    public static final Parcelable.Creator<User> CREATOR = new DefaultParcelCreator<User>(User.class);

    public String getAccount() {
        return account;
    }
    public String getAddress() {
        return address;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getAvatarDownload() {
        return avatarDownload;
    }

    public String getBirthday() {
        return birthday;
    }

    public long getDeptID() {
        return deptID;
    }

    public String getEmail() {
        return email;
    }

    public String getLanguage() {
        return language;
    }

    public String getNick() {
        return nick;
    }

    public String getPhone() {
        return phone;
    }

    public String getSex() {
        return sex;
    }

    public String getSignInfo() {
        return signInfo;
    }

    public long getUserID() {
        return userID;
    }

    public long getUserVersion() {
        return userVersion;
    }

    /**
     * The setters do no validation or trimming; null and empty strings are stored as given, and
     * the whole bean goes into the parent's JSON when a Contacter or ContacterVerify is parceled.
     */
    public void setAccount(String account) {
        this.account = account;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setAvatarDownload(String avatarDownload) {
        this.avatarDownload = avatarDownload;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setDeptID(long deptID) {
        this.deptID = deptID;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setSignInfo(String signInfo) {
        this.signInfo = signInfo;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public void setUserVersion(long userVersion) {
        this.userVersion = userVersion;
    }
}
