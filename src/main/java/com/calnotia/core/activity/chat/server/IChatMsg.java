/*
 * Declares argument-less operations to send and to receive a chat message.
 */
package com.calnotia.core.activity.chat.server;

public interface IChatMsg {

    public void sendMessage();
    public void receivedMessage();
}
