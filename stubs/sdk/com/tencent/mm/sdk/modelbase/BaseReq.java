// Plain stand-in for the old WeChat SDK's BaseReq (the SDK can't be had here).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;

	public abstract int getType();
}
