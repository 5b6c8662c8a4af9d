/*
 * Declares storage calls for chat sessions and messages: create, update and read sessions, then
 * list, insert and update messages.
 */
package com.calnotia.core.activity.chat.server;

/**
 * 消息持久化
 */
public interface IDBStorage {
    //创建/得到聊天会话信息
    public void CreateChatInfo();
    //修改会话信息
    public void updateChatInfo();
    public void getChatInfo();
//    查询信息
    public void getMessageList();
    public void getReceivedMessageList();
//    新增消息
    public void insertMessage();
//    更新消息
    public void updateMessage();



}
