/*
 * Holds the start, restart and stop entry points of the chat server.
 */
package com.calnotia.core.activity.chat.server;

public class ChatCenter {
    /**
     * 启动服务
     *
     */
    public void start() {

    }

    public void restart() {

    }

    public void stop() {

    }

}
