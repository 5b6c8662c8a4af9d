// Plain stand-in for the old WeChat SDK's WXTextObject (the SDK can't be had here).
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;
}
