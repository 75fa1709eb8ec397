/*
 * Every endpoint is a path under SERVER, so setting that property moves all of them at once; the
 * client field names and values are posted as form fields by CheckInit.refreshToken.
 */
package com.mirevik.chat.common;

/**
 * 网络请求配置参数
 * 
 */
public class ConstantNet {

	/**
	 * 服务器地址，取自系统属性 chat.server（如 http://127.0.0.1:18080），默认为正式服务器。
	 * Both bases use the same host and port; only the path differs.
	 */
	public final static String SERVER = System.getProperty("chat.server", "https://203.0.113.10:6443");
	public final static String HTTP_HEAD = SERVER + "/oauth2/";
	public final static String HTTP_HEAD1 = SERVER + "/tlog/";

	public final static String REGISTER = HTTP_HEAD + "regist";

	public final static String LOGIN = HTTP_HEAD + "auth";

	/**
	 * Same URL as LOGIN.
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
