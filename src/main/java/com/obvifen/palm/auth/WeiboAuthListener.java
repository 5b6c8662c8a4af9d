/*
 * Callbacks reporting a Weibo authorization's outcome: completion with values, an exception, or
 * cancellation.
 */
package com.obvifen.palm.auth;

import android.os.Bundle;

public interface WeiboAuthListener
{
    /**
     * 微博认证授权完成的回调类，分三种情况 1. 何时授权 2. 取消授权 3. 授权失败
     */
    public void onComplete(Bundle values);

    public void onWeiboException(Exception e);

    public void onCancel();
}
