/*
 * Plain data holder for a user's profile: six string fields with short names (acc, au, ln, nm, ph,
 * sn), each read and written through its own getter and setter. The class has no constructor
 * logic, so any field never set stays null.
 */
package com.mirevik.chat.bean;

/**
 * 用户详情（207应答的ct）：账号、头像、语言、昵称、手机、签名
 */
public class ContactsInfoBean {

	private String acc;
	private String au;
	private String ln;
	private String nm;
	private String ph;
	private String sn;

	public String getAcc() {
		return acc;
	}

	public void setAcc(String acc) {
		this.acc = acc;
	}

	public String getAu() {
		return au;
	}

	public void setAu(String au) {
		this.au = au;
	}

	public String getLn() {
		return ln;
	}

	public void setLn(String ln) {
		this.ln = ln;
	}

	public String getNm() {
		return nm;
	}

	public void setNm(String nm) {
		this.nm = nm;
	}

	public String getPh() {
		return ph;
	}

	public void setPh(String ph) {
		this.ph = ph;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}
}
