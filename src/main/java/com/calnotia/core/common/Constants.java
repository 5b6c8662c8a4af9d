/*
 * Holds static constants: a debug switch plus the app identifiers and keys used to register with
 * three social platforms.
 */
package com.calnotia.core.common;

public class Constants {
	/**
	 * As a static final boolean, DEBUG is a compile-time constant that is inlined at its uses, so
	 * changing it needs those classes recompiled.
	 */
	public static final boolean DEBUG = true;

	/** 微信 **/
	public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
	public static final String WEIXIN_APPSECRET = "YOUR_WEIXIN_APPSECRET";
	
	/** 人人 **/
	public static final String RENREN_APP_ID = "YOUR_RENREN_APP_ID";
	public static final String RENREN_API_KEY = "YOUR_RENREN_API_KEY";
	public static final String RENREN_SECRET_KEY = "YOUR_RENREN_SECRET_KEY";
	
	/** QQ **/
	public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	

}
