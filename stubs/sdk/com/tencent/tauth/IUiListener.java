// Plain stand-in for the QQ SDK's IUiListener (the SDK can't be had here).
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
