/*
 * Builds a GET request for the signed-in user's profile from an access token and open id. The base
 * address can be replaced through a system property.
 */
package com.calnotia.core.http.json;

public class JsonWeiXinUserInfo extends BaseGetJson
{
	/**
	 * 用access_token和openid获取微信用户信息(unionid, nickname, headimgurl)。
	 * Marks the request as a local URL first, so the full URL set next is used.
	 */
	public JsonWeiXinUserInfo(String accessToken, String openId)
	{
		setLocalURL(true);
		setLocalURL(System.getProperty("calnotia.weixin.url", "https://api.weixin.qq.com/") + "sns/userinfo?access_token=" + accessToken + "&openid=" + openId);
	}
}
