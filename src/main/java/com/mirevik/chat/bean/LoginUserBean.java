/*
 * Holds the login response: access and refresh tokens, the expires_in number and a nested
 * Parameter object, each read and written only through its getter and setter. Fields start as null
 * or 0 until set, and the class adds no checks or derived values.
 */
package com.mirevik.chat.bean;

/**
 * 登录（/oauth2/auth）应答
 */
public class LoginUserBean {

	private String access_token;
	private String refresh_token;
	private long expires_in;
	private Parameter parameter;

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	public long getExpires_in() {
		return expires_in;
	}

	public void setExpires_in(long expires_in) {
		this.expires_in = expires_in;
	}

	public Parameter getParameter() {
		return parameter;
	}

	public void setParameter(Parameter parameter) {
		this.parameter = parameter;
	}
}
