// Plain stand-in for the old Sina Weibo SDK's WeiboException (the SDK can't be had here).
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
