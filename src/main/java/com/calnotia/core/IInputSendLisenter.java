/*
 * Callback that receives the text content to be sent.
 */
package com.calnotia.core;

/**
 * 发送文字消息监听
 */

public interface IInputSendLisenter {

    public void send(String content);

}
