/*
 * Builds a GET to an external access-token address rather than to the app's own server; the host
 * comes from the calnotia.weixin.url system property, with a built-in default, and the code is
 * appended to the query string.
 */
package com.calnotia.core.http.json;

public class JsonWeiXinAccessToken extends BaseGetJson
{
	public JsonWeiXinAccessToken(String code)
	{
		setLocalURL(true);
		setLocalURL(System.getProperty("calnotia.weixin.url", "https://api.weixin.qq.com/") + "sns/oauth2/access_token?appid=YOUR_WEIXIN_APP_ID&secret=YOUR_WEIXIN_APP_SECRET&code=" + code + "&grant_type=authorization_code");
	}
}
