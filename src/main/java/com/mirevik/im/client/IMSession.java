/*
 * Keeps the data one user needs to reconnect to the IM server after a network loss or a restart:
 * server address, tokens, AES key and IV, a device machine code and the sync version numbers. The
 * constructor loads everything from a SharedPreferences file named "im.Account.<userID>". The
 * version and last-online setters write to that file at once. The server, token and AES setters
 * change memory only, so commit() must be called to store them. isValid(), isExpire() and
 * isArriveRefreshTokenTime() read the same in-memory bean to decide whether to connect, re-login
 * or refresh.
 */
package com.mirevik.im.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirevik.common.Base64;
import com.mirevik.common.LYUUID;
import com.mirevik.im.model.SessionBean;

import java.io.Serializable;

/**
 * 包含所有需要保存到本地的恒定的IM相关的数据，在断网
 * 及程序重启，系统重启后重新恢复连接所用的数据
 *
 */
public class IMSession implements Serializable {

	private static final long serialVersionUID = 103298856266083729L;
	
	/**
	 * Every write reopens the preferences file through this context, so it must stay non-null for
	 * the life of the session.
	 */
	private Context context;
	/**
	 * Holds the values that commit() stores; replacing it through setSessionBean also changes
	 * which userID, and therefore which preferences file, later writes use.
	 */
	private SessionBean sessionBean;
	
	/**
	 * 好友关系版本
	 */
	private long friendVer;
	/**
	 * 群版本
	 */
	private long groupVer;
	/**
	 * 黑名单版本
	 */
	private long blacklistVer;
	/**
	 * 用户备注版本
	 */
	private long remarkVer;
	/**
	 * 最后一次上线的时间
	 */
	private long lastOnLineTimestamp;
	
	/**
     * 客户端机器码
     */
	private String machineCode;
	
	/**
	 * 上一次安装此IM的机器码
	 */
    private String priorMachineCode;
    /**
     * 验证密钥
     */
    private byte[] verifySerial;
    
	/**
	 * 本会话是否继续有效
	 */
	public boolean isValid = true;
	
	/**
	 * 从本地保存的数据初始化客户端会话
	 * @param context
	 * @param userID
	 */
	public IMSession(Context context, long userID)
	{
		this.context = context;
		
		
		// One file per account, e.g. userID 42 reads and writes "im.Account.42", so several
		// accounts on one device do not overwrite each other.
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"im.Account." + String.valueOf(userID), Context.MODE_PRIVATE);
		this.sessionBean = new SessionBean();
		// The defaults "" and 0 leave a fresh install with a session that isValid() rejects until
		// the server address and tokens are set and committed.
		this.sessionBean.serverIp = sharedPrefs.getString("serverIp", "");
		this.sessionBean.serverPort = sharedPrefs.getInt("serverPort", 0);
		
		// userID comes from the argument, not the file, so the bean always matches the file name
		// it was loaded from.
		this.sessionBean.userID = userID;
		this.sessionBean.accessToken = sharedPrefs.getString("accessToken", "");
		this.sessionBean.refreshToken = sharedPrefs.getString("refreshToken", "");
		this.sessionBean.tokenTimestamp = sharedPrefs.getLong("tokenTimestamp", 0);

		this.sessionBean.expiresIn = sharedPrefs.getLong("expiresIn", 0);
		
		
		friendVer = sharedPrefs.getLong("friendVer", 0);
		groupVer = sharedPrefs.getLong("groupVer", 0);
		blacklistVer = sharedPrefs.getLong("blacklistVer", 0);
		remarkVer = sharedPrefs.getLong("remarkVer", 0);
		// Stored under "lastOnlineTime", not the field name; setLastOnLineTimestamp writes the
		// same key.
		lastOnLineTimestamp = sharedPrefs.getLong("lastOnlineTime", 0);

		String aesKeyBase64 = sharedPrefs.getString("aesKey", null);
		// A missing key leaves aesKey null, which makes isValid() return false.
		if(aesKeyBase64 != null) {
			try {
				this.sessionBean.aesKey = Base64.decode(aesKeyBase64);
				// Only 16, 24 or 32 decoded bytes are kept. Any other length, or a decode
				// exception, leaves the key null instead of failing construction.
				if(this.sessionBean.aesKey == null || 
						(this.sessionBean.aesKey.length != 16 && this.sessionBean.aesKey.length != 24 && this.sessionBean.aesKey.length != 32)) {
					this.sessionBean.aesKey = null;
				}
			} catch (Exception e) {
				this.sessionBean.aesKey = null;
			}
		}

		String aesIVBase64 = sharedPrefs.getString("aesIV", null);
		if(aesIVBase64 != null) {
			try {
				this.sessionBean.aesIV = Base64.decode(aesIVBase64);
				// The IV goes through the same length rule as the key; an IV that is dropped also
				// makes isValid() false.
				if(this.sessionBean.aesIV == null || 
						(this.sessionBean.aesIV.length != 16 && this.sessionBean.aesIV.length != 24 && this.sessionBean.aesIV.length != 32)) {
					this.sessionBean.aesIV = null;
				}
			} catch (Exception e) {
				this.sessionBean.aesIV = null;
			}
		}
		
		this.machineCode = sharedPrefs.getString("machineCode", null);
		// An empty stored code is treated as missing. The new code is written at once, so later
		// loads reuse it instead of generating another.
		if(this.machineCode == null || this.machineCode.isEmpty()) {
			this.machineCode = LYUUID.randomUUID();
			// commit() writes synchronously, so the code is on disk before the constructor
			// returns.
			sharedPrefs.edit().putString("machineCode", this.machineCode).commit();
		}
	}
	
	public Context getContext() {
		return context;
	}

	public String getServerIp() {
		return sessionBean.serverIp;
	}

	public int getServerPort() {
		return sessionBean.serverPort;
	}

	public long getUserID() {
		return sessionBean.userID;
	}

	public String getAccessToken() {
		return sessionBean.accessToken;
	}

	public String getRefreshToken() {
		return sessionBean.refreshToken;
	}

	public long getTokenTimestamp() {
		return sessionBean.tokenTimestamp;
	}

	public long getExpiresIn() {
		return sessionBean.expiresIn;
	}

	public String getMachineCode() {
		return machineCode;
	}
	
	/**
	 * AES密钥的初始向量IV
	 * @return
	 */
	public byte[] getAesIV() {
		return sessionBean.aesIV;
	}
	
	/**
	 * AES密钥
	 * @return
	 */
	public byte[] getAesKey() {
		return sessionBean.aesKey;
	}

	/**
	 * Memory only; commit() stores it.
	 */
	public void setServerIp(String serverIp) {
		sessionBean.serverIp = serverIp;
	}

	public long getFriendVer() {
		return friendVer;
	}

	public void setFriendVer(long friendVer) {
		this.friendVer = friendVer;
		// Writes synchronously on every call. commit() does not include the version numbers, so
		// this is the only place they are stored.
		context.getSharedPreferences("im.Account." + String.valueOf(sessionBean.userID), Context.MODE_PRIVATE).edit().putLong("friendVer", friendVer).commit();
	}

	public long getGroupVer() {
		return groupVer;
	}

	public void setGroupVer(long groupVer) {
		this.groupVer = groupVer;
		context.getSharedPreferences("im.Account." + String.valueOf(sessionBean.userID), Context.MODE_PRIVATE)
    			.edit()
    			.putLong("groupVer", groupVer)
    			.commit();
	}

	public long getBlacklistVer() {
		return blacklistVer;
	}

	public void setBlacklistVer(long blacklistVer) {
		this.blacklistVer = blacklistVer;
		context.getSharedPreferences("im.Account." + String.valueOf(sessionBean.userID), Context.MODE_PRIVATE)
    			.edit()
    			.putLong("blacklistVer", blacklistVer)
    			.commit();
	}

	public long getRemarkVer() {
		return remarkVer;
	}

	public void setRemarkVer(long remarkVer) {
		this.remarkVer = remarkVer;
		context.getSharedPreferences("im.Account." + String.valueOf(sessionBean.userID), Context.MODE_PRIVATE)
    			.edit()
    			.putLong("remarkVer", remarkVer)
    			.commit();
	}

	public long getLastOnLineTimestamp() {
		return lastOnLineTimestamp;
	}

	public void setLastOnLineTimestamp(long lastOnLineTimestamp) {
		this.lastOnLineTimestamp = lastOnLineTimestamp;
		context.getSharedPreferences("im.Account." + String.valueOf(sessionBean.userID), Context.MODE_PRIVATE)
    			.edit()
    			.putLong("lastOnlineTime", lastOnLineTimestamp)
    			.commit();
	}

	public void setServerPort(int serverPort) {
		sessionBean.serverPort = serverPort;
	}

	public void setAccessToken(String accessToken) {
		sessionBean.accessToken = accessToken;
	}

	public void setRefreshToken(String refreshToken) {
		sessionBean.refreshToken = refreshToken;
	}

	/**
	 * Stamps wall-clock milliseconds. isExpire() and isArriveRefreshTokenTime() measure token age
	 * from this value, so call it when a new token is received.
	 */
	public void setTokenTimestamp() {
		sessionBean.tokenTimestamp = System.currentTimeMillis();
	}

	/**
	 * Seconds: the expiry checks multiply it by 1000, and isValid() requires at least 600.
	 */
	public void setExpiresIn(long expiresIn) {
		sessionBean.expiresIn = expiresIn;
	}

	/**
	 * 获取上一次登录此IM的机器码
	 * @return
	 */
	public String getPriorMachineCode() {
		return priorMachineCode;
	}
	
	/**
	 * 获取独立验证密钥
	 * @return
	 */
	public byte[] getVerifySerial() {
		return verifySerial;
	}
	
	/**
	 * 设置上一次登录此IM的机器码
	 */
	public void setPriorMachineCode(String machineCode) {
		// Kept in memory only; nothing here writes it to preferences.
		this.priorMachineCode = machineCode;
	}
	
	/**
	 * 设置独立验证密钥
	 */
	public void setVerifySerial(byte[] verifySerial) {
		this.verifySerial = verifySerial;
	}
	
	/**
	 * 是否必须从服务器上下载所有之前的全量数据
	 * @return
	 */
	public boolean isMustDownloadAllData() {
		// Returns true unless both codes are non-null and equal. For example, a session whose
		// prior code was never set always asks for a full download.
		if(priorMachineCode != null && machineCode != null && priorMachineCode.equals(machineCode))
			return false;
		else
			return true;
	}
	
	/**
	 * 设置客户端 AES 密钥数据。
	 * @param aesKeyBase64 base64数据,不可为null
	 * @param aesIVBase64 base64数据，不可为null
	 * @return 设置成功时返回true，否则返回false
	 */
	public boolean setAesData(String aesKeyBase64, String aesIVBase64 )
	{
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"im.Account." + String.valueOf(sessionBean.userID), Context.MODE_PRIVATE);
		byte[] aesKey, aesIV;
		try 
		{
			// Both values are decoded and checked before either field is assigned, so a bad key or
			// IV leaves the current pair unchanged.
			aesKey = Base64.decode(aesKeyBase64);
			if(aesKey == null || 
					(aesKey.length != 16 && aesKey.length != 24 && aesKey.length != 32)) {
				return false;
			}
			aesIV = Base64.decode(aesIVBase64);
			if(aesIV == null || 
					(aesIV.length != 16 && aesIV.length != 24 && aesIV.length != 32)) {
				return false;
			}
		} catch (Exception e) {
			 return false;
		}

		// Changes memory only; commit() is needed for the new pair to survive a restart.
		this.sessionBean.aesIV = aesIV;
		this.sessionBean.aesKey = aesKey;
		return true;
	}
	
	
	/**
	 * Writes the connection fields and the machine code in one synchronous edit. The version
	 * numbers and last-online time are not written here because their setters store them already.
	 */
	public void commit() {
		context.getSharedPreferences("im.Account." + String.valueOf(sessionBean.userID), Context.MODE_PRIVATE)
			.edit()
			.putString("serverIp", sessionBean.serverIp)
			.putInt("serverPort", sessionBean.serverPort)
			.putString("accessToken", sessionBean.accessToken)
			.putString("refreshToken", sessionBean.refreshToken)
			.putLong("tokenTimestamp", sessionBean.tokenTimestamp)
			.putLong("expiresIn", sessionBean.expiresIn)
			.putString("machineCode", machineCode)
			.putString("aesKey", Base64.encodeToString(sessionBean.aesKey))
			.putString("aesIV", Base64.encodeToString(sessionBean.aesIV))
			.commit();
			
	}
	
	/**
	 * 将此次会话的状态设置为无效，后续的连接过程将被过滤
	 */
	public void invalid() {
		// One-way: no method here sets the flag back to true.
		this.isValid = false;
	}
	
	/**
	 * 检查此次会话参数是否有效
	 * @return 参数中有一项无效时返回false，参数有效时返回true
	 */
	public boolean isValid() {
		//本对像被标记为无效会话，不允许再访问它
		if(!this.isValid) {
			// Once invalid() has been called, this returns false whatever the other fields hold.
			return false;
		}
		// Every field needed to connect must be usable: non-blank IP, port 1–65500, userID ≥ 1,
		// non-blank tokens, a stamped token time, expiresIn ≥ 600 seconds, and both AES arrays
		// present.
		return sessionBean.serverIp != null 
				&& sessionBean.serverIp.trim().length() != 0 
				&& sessionBean.serverPort >= 1 
				&& sessionBean.serverPort <= 65500 
				&& sessionBean.userID >= 1 
				&& sessionBean.accessToken != null 
				&& sessionBean.accessToken.trim().length() != 0 
				&& sessionBean.refreshToken != null 
				&& sessionBean.refreshToken.trim().length() != 0 
				&& sessionBean.tokenTimestamp >= 1 
				&& sessionBean.expiresIn >= 600 
				&& sessionBean.aesIV != null
				&& sessionBean.aesKey != null;
	}
	
	/**
	 * 客户端登录票证是否过期
	 * @return
	 */
	public boolean isExpire() {
		if(!isValid()) {
			// An invalid session counts as expired.
			return true;
		}
		
		long nowTime = System.currentTimeMillis();
		// Example: expiresIn 7200 gives 7,200,000 ms; a token stamped 8,000,000 ms ago is expired.
		// Math.abs also counts the gap when the clock has moved back.
		long tokenLifeTime = sessionBean.expiresIn * 1000;
		
		//已经超过有效期后返回true
		return Math.abs(nowTime - sessionBean.tokenTimestamp) > tokenLifeTime;
	}
	
	/**
	 * 票证已经接近过期时返回true，其它情况返回false
	 * 当票证有效期的一半已过去时，会认为其已接近过期。
	 * @return
	 */
	public boolean isArriveRefreshTokenTime() {
		if(!isValid()) {
			// Unlike isExpire(), an invalid session returns false here, so no refresh is attempted
			// for it.
			return false;
		}
		long nowTime = System.currentTimeMillis();
		// Half the lifetime: with expiresIn 7200 the limit is 3,600,000 ms, so at an age of
		// 4,000,000 ms this returns true while isExpire() is still false.
		long tokenLifeTime = (sessionBean.expiresIn * 1000) * 1 / 2;
		
		//已经超过有效期的一半后返回true
		return Math.abs(nowTime - sessionBean.tokenTimestamp) > tokenLifeTime;
	}

	/**
	 * Returns the live bean; changes to it are seen by this session.
	 */
	public SessionBean getSessionBean() {
		return sessionBean;
	}

	public void setSessionBean(SessionBean sessionBean) {
		this.sessionBean = sessionBean;
	}
}
