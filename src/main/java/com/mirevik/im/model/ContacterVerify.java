/*
 * ContacterVerify models a verification entry tied to a User, and carries it between components
 * through the same JSON-bytes Parcelable scheme as the other models. The inherited writeToParcel
 * serializes it with fastjson, and CREATOR rebuilds it from those bytes. Construction records only
 * an occurrence time; every other field stays at its default until a setter or parsed JSON fills
 * it.
 */
package com.mirevik.im.model;

import android.os.Parcelable;

import com.mirevik.common.DatePattern;
import com.mirevik.common.DateUtil;

import java.util.Date;

public class ContacterVerify extends DefaultParcelImpl implements Parcelable{
    /**
     * Defaults to 2, unlike the other models here, which start status at 0.
     */
    private int status = 2;
    private String occurTime;
    private User user;
    private String verifyData;
    private String messageID;
    /**
     * The accessor pair is isReaded/setReaded, so bean serializers name this property readed.
     */
    private boolean isReaded = false;
    private int tradeCode;
    private long fromUserID;

    public ContacterVerify(){
        // Only occurTime is stamped; there is no create/update pair as in Contacter.
        occurTime = DateUtil.formatDateTime(new Date(), DatePattern.LongDate);
    }

    /**
     * Required Parcelable entry point; it decodes the JSON bytes written by the inherited
     * writeToParcel into a ContacterVerify.
     */
    public static final Parcelable.Creator<ContacterVerify> CREATOR = new DefaultParcelCreator<ContacterVerify>(ContacterVerify.class);

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getOccurTime() {
        return occurTime;
    }

    public void setOccurTime(String occurTime) {
        this.occurTime = occurTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTradeCode() {
        return tradeCode;
    }

    public void setTradeCode(int tradeCode) {
        this.tradeCode = tradeCode;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getVerifyData() {
        return verifyData;
    }

    public void setVerifyData(String verifyData) {
        this.verifyData = verifyData;
    }

    public boolean isReaded() {
        return isReaded;
    }

    public void setReaded(boolean isReaded) {
        this.isReaded = isReaded;
    }

    public long getFromUserID() {
        return fromUserID;
    }

    public void setFromUserID(long fromUserID) {
        this.fromUserID = fromUserID;
    }
}
