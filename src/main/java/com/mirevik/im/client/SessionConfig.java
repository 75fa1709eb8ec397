/*
 * Stores and clears which user last signed in, in a private SharedPreferences file separate from
 * per-user data. setLastUser writes the user id and, when given, the account; the two getters read
 * them back with -1 and null as the "none" values. removeLastUserSession resets only the id to -1
 * and turns off the "isAutoLogin" preference. The public key constants are shared names for other
 * preference entries.
 */
package com.mirevik.im.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.mirevik.chat.common.PreferenceUtils;

public class SessionConfig {

	public static final String USER_ID = "userID";
	public static final String MACHINE_CODE = "machineCode";
	public static final String REMARK_VER = "remarkVer";
	public static final String FRIEND_VER = "friendVer";
	public static final String GROUP_VER = "groupVer";
	public static final String BLACKLIST_VER = "blacklistVer";
	public static final String ACCOUNT = "im.Account.";
	public static final String ACCESS_TOKEN = "accessToken";
	public static final String REFRESH_TOKEN = "refreshToken";
	public static final String TOKEN_EXPIRESIN = "expiresIn";
	public static final String TOKEN_TIMESTAMP = "tokenTimestamp";
	public static final String SERVER_IP = "serverIp";
	public static final String SERVER_PORT = "serverPort";
	public static final String AES_KEY = "aesKey";
	public static final String AES_IV = "aesIV";
	public static final String LAST_ONLINE_TIMESTAMP = "lastOnlineTime";
	private static final String DEFAULTUSER = "defaultuser";
	private static final String LAST_USERID = "lastUser";
	private static final String LAST_ACCOUNT = "lastAccount";

	public SessionConfig() {
	}

	/**
	 * Returns -1 when no user was saved or after removeLastUserSession reset the entry.
	 */
	public static long getLastUserID(Context context) {
		return context.getSharedPreferences(DEFAULTUSER, Context.MODE_PRIVATE)
				.getLong(LAST_USERID, -1l);
	}

	/**
	 * Returns null until an account has been saved; removeLastUserSession leaves this value in
	 * place.
	 */
	public static String getLastUserAccount(Context context) {
		return context.getSharedPreferences(DEFAULTUSER, Context.MODE_PRIVATE)
				.getString(LAST_ACCOUNT, null);
	}

	/**
	 * A null account leaves the earlier saved account unchanged, so the id and account can end up
	 * belonging to different users; commit writes synchronously.
	 */
	public static void setLastUser(Context context, long userid, String account) {
		System.out.println("setLastUser>>>userid:" + userid + "    account:" + account);
		SharedPreferences.Editor editor = context.getSharedPreferences(DEFAULTUSER, Context.MODE_PRIVATE).edit();
		editor.putLong(LAST_USERID, userid);
		if (account != null)
			editor.putString(LAST_ACCOUNT, account);
		editor.commit();
	}

	public static void removeLastUserSession(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(DEFAULTUSER, Context.MODE_PRIVATE).edit();
		// Resets the id to the same -1 that getLastUserID reports when nothing is stored, and
		// keeps the saved account.
		editor.putLong(LAST_USERID, (long) -1).commit();
		new PreferenceUtils(context).setPrefBoolean("isAutoLogin", false);
	}
}
