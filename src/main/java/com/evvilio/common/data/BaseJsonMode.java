/*
 * Base response model that Gson fills from the "code" and "msg" fields; its helpers test the code
 * against 200, 102 and 101.
 */
package com.evvilio.common.data;

import com.google.gson.annotations.SerializedName;

/**
 * 数据模型基类
 */
public class BaseJsonMode {

	@SerializedName("code")
	public int 		code;

	@SerializedName("msg")
	public String 		msg;

	/**
	 * 请求接口是否成功
	 */
	public boolean isSucessed(){
		return code == 200;
	}
	
	/**
	 * 是否需要登录
	 */
	public boolean isNeedLogin(){
		return code == 102;
	}
	
	/**
	 * 是否需要重新登录
	 */
	public boolean isReLogin(){
		return code == 101;
	}
}
