/*
 * One server address: an IP string and a port, which are null and 0 until their setters run.
 */
package com.mirevik.chat.bean;

/**
 * IM服务器地址，登录应答parameter.hosts中的一项
 */
public class Hosts {

	private String ip;
	private int port;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
