/*
 * A Serializable holder for one login session, with all fields public and unchecked.
 * PushMessageService receives it as the "ss" extra of a RESET command.
 */
package com.mirevik.im.model;

import java.io.Serializable;

/**
 * IM登录会话：服务器地址、令牌及本次登录的AES密钥和向量
 */
public class SessionBean implements Serializable {
    /**
     * A fixed serialVersionUID lets compatible changes to the class still read data serialised
     * earlier.
     */
    private static final long serialVersionUID = 1L;

    public String serverIp;
    public int serverPort;
    public long userID;
    public String accessToken;
    public String refreshToken;
    /** 令牌获得的时间（毫秒） */
    public long tokenTimestamp;
    /** 令牌有效期（秒） */
    public long expiresIn;
    public byte[] aesKey;
    public byte[] aesIV;
}
