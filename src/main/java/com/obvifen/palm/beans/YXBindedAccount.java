/*
 * Plain holder for one bound account, filled and read through its setters and getters with no
 * checks, so any field may be null.
 */
package com.obvifen.palm.beans;

/**
 * 一个绑定了掌纹密码的账号：所属应用、应用内的用户、启动该应用的组件和应用图标
 */
public class YXBindedAccount {
	private String appID;
	private String appName;
	private String uid;
	private String userName;
	private String appDesc;
	private String exePkg;
	private String exeCls;
	private String appLogoUrl;
	/**
	 * Image bytes kept alongside appLogoUrl; nothing here ties one to the other.
	 */
	private byte[] logoImg;

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getAppDesc() {
		return appDesc;
	}

	public void setAppDesc(String appDesc) {
		this.appDesc = appDesc;
	}

	public String getExePkg() {
		return exePkg;
	}

	public void setExePkg(String exePkg) {
		this.exePkg = exePkg;
	}

	public String getExeCls() {
		return exeCls;
	}

	public void setExeCls(String exeCls) {
		this.exeCls = exeCls;
	}

	public String getAppLogoUrl() {
		return appLogoUrl;
	}

	public void setAppLogoUrl(String appLogoUrl) {
		this.appLogoUrl = appLogoUrl;
	}

	public byte[] getLogoImg() {
		return logoImg;
	}

	/**
	 * Keeps the caller's array itself, so later changes to that array show through getLogoImg.
	 */
	public void setLogoImg(byte[] logoImg) {
		this.logoImg = logoImg;
	}
}
