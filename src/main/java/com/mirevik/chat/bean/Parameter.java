/*
 * Holds configuration values as plain strings (a user id, latest and minimum version, an upgrade
 * URL, an AES IV and key) plus a list of Hosts, each exposed through a getter and setter with no
 * validation or defaults.
 */
package com.mirevik.chat.bean;

import java.util.List;

public class Parameter {

	private String uid;
	private String lastver;
	private String minver;
	private String upgradeurl;
	private String aesiv;

	private String aeskey;

	/**
	 * Left out of toString, which prints only the scalar fields.
	 */
	private List<Hosts> hosts;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getLastver() {
		return lastver;
	}

	public void setLastver(String lastver) {
		this.lastver = lastver;
	}

	public String getMinver() {
		return minver;
	}

	public void setMinver(String minver) {
		this.minver = minver;
	}

	public String getUpgradeurl() {
		return upgradeurl;
	}

	public void setUpgradeurl(String upgradeurl) {
		this.upgradeurl = upgradeurl;
	}

	public String getAesiv() {
		return aesiv;
	}

	public void setAesiv(String aesiv) {
		this.aesiv = aesiv;
	}

	public String getAeskey() {
		return aeskey;
	}

	public void setAeskey(String aeskey) {
		this.aeskey = aeskey;
	}

	@Override
	public String toString() {
		// Null fields print as the text null.
		return "Parameter [uid=" + uid + ", lastver=" + lastver + ", minver="
				+ minver + ", upgradeurl=" + upgradeurl + ", aesiv=" + aesiv
				+ ", aeskey=" + aeskey + "]";
	}

	public List<Hosts> getHosts() {
		return hosts;
	}

	public void setHosts(List<Hosts> hosts) {
		this.hosts = hosts;
	}

}
