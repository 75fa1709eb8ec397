package com.mirevik.chat.common;

/**
 * 网络请求配置参数
 * 
 */
public class ConstantNet {

	/**
	 * Both bases use the same host and port; only the path differs.
	 */
	public final static String HTTP_HEAD = "https://203.0.113.10:6443/oauth2/";
	public final static String HTTP_HEAD1 = "https://203.0.113.10:6443/tlog/";

	public final static String REGISTER = HTTP_HEAD + "regist";

	public final static String LOGIN = HTTP_HEAD + "auth";

	/**
	 * Same URL as LOGIN; the token refresh also posts there.
	 */
	public final static String UPDATECHECK = HTTP_HEAD + "auth";

	// 语音登记
	public final static String VoiceRegister = HTTP_HEAD1 + "ivr";

	// 文字登记
	public final static String VoiceText = HTTP_HEAD1 + "text";

	public static final String CLIENT_ID_NAME = "client_id";
	public static final String CLIENT_ID_VALUE = "YOUR_CLIENT_ID";
	public static final String CLIENT_SECRET_NAME = "client_secret";
	public static final String CLIENT_SECRET_VALUE = "YOUR_CLIENT_SECRET";

}
