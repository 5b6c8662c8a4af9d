/*
 * Stores chat sessions in tab_chat_info through the Dao that the constructor takes from OrmHelper.
 * Generic writes and lookups reuse BaseDao helpers, while the session list and last-message fields
 * use raw SQL. updateLastMgsInfo fills last_msg and resets delete_state to 0. getChatList lists
 * only sessions with a non-empty last_msg and a delete_state other than 1, newest first.
 * clearLastMsg empties last_msg on every row, after which getChatList returns null. The raw-SQL
 * methods report failure as false or null instead of throwing.
 */
package com.calnotia.core.db.dao;

import android.content.Context;

import com.calnotia.core.db.model.ChatInfo;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.evvilio.common.utils.DigitalUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 消息会话表
 */
public class ChatDao extends BaseDao<ChatInfo> {

    /**
     * Assigned once in the constructor and passed to every inherited helper.
     */
    private Dao<ChatInfo, Integer> mDao;

    /**
     * 根据消息更新时间排序，查询聊天会话的原生SQL
     */
    private static final String SQL_QUERY_CHAT_LIST = "SELECT user_ids,name,log_url," +
            "last_msg,type,chat_id,user_id,date_line,last_msg_update_times,to_user_id," +
            "new_msg_count,delete_state,exit,event_id,pushOn,local_chat_msg_id FROM " +
            "tab_chat_info WHERE last_msg IS NOT NULL AND last_msg != ''" +
            " AND delete_state != 1 ORDER BY last_msg_update_times DESC";

    /**
     * Parameters bind in order to last message, update time and chat id. Resetting delete_state to
     * 0 brings a session hidden by delete_state 1 back into getChatList once a new message is
     * recorded.
     */
    private static final String SQL_UPDATE_LST_MSG = "UPDATE tab_chat_info SET last_msg = ?," +
            "last_msg_update_times = ?, delete_state = 0 WHERE chat_id = ? ";

    /**
     * There is no WHERE clause, so every session loses its last message and its update time
     * becomes 0.
     */
    private static final String SQL_LAST_MSG_INFO_CLEAR = "UPDATE tab_chat_info SET last_msg = ''"
            + ", last_msg_update_times = 0";

    private static final String SQL_UPDATE_CHAT_DELETE_STATUS = "UPDATE tab_chat_info SET" +
            " delete_state = ? WHERE chat_id = ?";

    public ChatDao(Context ctx) {
        super(ctx);
        // Fetched from the helper that BaseDao already holds, so it is available once super(ctx)
        // has returned.
        mDao = getDBHelper().getChatDao();
    }


    /**
     * 插入或更新聊天会话信息
     */
    public void insertOrUpdate(List<ChatInfo> chatInfos) {
        insertOrupdate(chatInfos, mDao);
    }

    /**
     * 插入或更新聊天会话信息
     *
     * @param chatInfo
     */
    public void insertOrUpdate(ChatInfo chatInfo) {
        insertOrupdate(chatInfo, mDao);
    }

    /**
     * 更新群聊天推送
     *
     * @param chatId
     * @param pushOn
     */
    public void updateChatPushState(String chatId, boolean pushOn) {
        // Stored inverted as text: pushOn true writes "0" and false writes "1" into the pushOn
        // column.
        update("pushOn", mDao, pushOn ? "0" : "1", "chat_id", chatId);
    }


    /**
     * 获取全部聊天会话的列表
     *
     * @return
     */
    public List<ChatInfo> getAll() {
        return getAll(mDao);
    }


    /**
     * 判断表是否为空
     *
     * @return
     */
    public boolean isEmpty() {
        return isTableEmpty(mDao);
    }


    /**
     * 获取我群聊的聊天会话列表
     *
     * @return
     */
    public List<ChatInfo> getMyChatGroup() {
        List<ChatInfo> list = null;
        QueryBuilder<ChatInfo, Integer> queryBuilder = mDao.queryBuilder();

        try {
            // Keeps rows with type 2 whose delete_state and is_del are both 0. null comes back on
            // failure, not an empty list.
            queryBuilder.where().eq("type", 2).and().eq("delete_state", 0)
                    .and().eq("is_del", 0);
            list = mDao.query(queryBuilder.prepare());
            return list;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return null;
    }

    /**
     * 根据ChatId查询聊天会话的信息
     *
     * @param chatId
     * @return
     */
    public ChatInfo getChatInfoById(long chatId) {
        // The long id is narrowed to int because this Dao's key type is Integer, and queryById
        // looks the row up by primary key.
        return queryById(mDao, (int) chatId);
    }


    /**
     * 根据ChatId从本地删除聊天会话
     *
     * @param chatId
     * @return
     */
    public boolean deleteByChatId(long chatId) {
        // The id is sent as text, so chatId 42 becomes "42" for the equality match. Every session
        // row with that chat_id is removed.
        return deleteBy("chat_id", mDao, "" + chatId);
    }


    /**
     * 更新该群的活跃度
     */
    public void updateAliveStatus(int alive, long chatId) {
        // The value and chat id are sent as text. The boolean result of the base update is
        // dropped, so a failure is only printed.
        update("alive", mDao, "" + alive, "chat_id", "" + chatId);
    }

    /**
     * 查询包含聊天内容的聊天会话，按照触发时间排序
     *
     * @return
     */
    public List<ChatInfo> getChatList() {
        List<String[]> list = null;
        List<ChatInfo> chatList = null;

        try {
            // Each raw row is a String[] in SELECT column order, and the index mapping below
            // depends on that order.
            GenericRawResults<String[]> results = mDao.queryRaw(SQL_QUERY_CHAT_LIST);
            if (results != null) {
                list = results.getResults();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            close();
            return chatList;
        }

        // An empty result returns null rather than an empty list.
        if (list == null || list.size() < 1) {
            return chatList;
        }

        chatList = new ArrayList<>();


        ChatInfo chatInfo;
        for (String[] s : list) {
            if (null == s) {
                continue;
            }
            chatInfo = new ChatInfo();
            // Indices 0 to 15 follow the column list of SQL_QUERY_CHAT_LIST. For example, s[5] is
            // chat_id and s[8] is last_msg_update_times.
            chatInfo.usersId = s[0];
            chatInfo.name = s[1];
            chatInfo.logoUrl = s[2];
            chatInfo.lastMsg = s[3];
            chatInfo.type = DigitalUtils.convertToInt(s[4]);
            chatInfo.chatId = DigitalUtils.convertToLong(s[5]);
            chatInfo.userId = DigitalUtils.convertToLong(s[6]);
            chatInfo.dateLine = DigitalUtils.convertToLong(s[7]);
            chatInfo.lastMsgUpdateTimes = DigitalUtils.convertToLong(s[8]);
            chatInfo.toUserId = DigitalUtils.convertToLong(s[9]);
            chatInfo.newMsgCount = DigitalUtils.convertToInt(s[10]);
            chatInfo.delState = DigitalUtils.convertToInt(s[11]);
            chatInfo.exit = DigitalUtils.convertToInt(s[12]);
            chatInfo.eventId = s[13];
            chatInfo.pushOn = DigitalUtils.convertToInt(s[14]);
            chatInfo.localMsgId = s[15];

            chatList.add(chatInfo);
        }
        return chatList;
    }

    /**
     * 根据类型和聊天涉及的用户的Id，查询聊天会话对象
     *
     * @param userIds
     * @param type
     * @return
     */
    public ChatInfo getChatInfoByUserIdsAndType(String userIds, int type) {
        List<ChatInfo> list = null;
        QueryBuilder<ChatInfo, Integer> builder = mDao.queryBuilder();

        try {
            // If several sessions share user_ids and type, the first row returned wins. No match
            // and a failed query both give null.
            builder.where().eq("user_ids", userIds)
                    .and().eq("type", "" + type);
            list = mDao.query(builder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close();
        }
        ChatInfo info = null;
        if (list != null && list.size() >= 1) {
            info = list.get(0);
        }
        return info;
    }

    /**
     * 更新最后一条消息
     */
    public boolean updateLastMgsInfo(long chatId, String lastMsg, long lastMsgUpdateTimes) {
        boolean result = true;

        String sql = SQL_UPDATE_LST_MSG;
        try {
            // The three values bind in SQL order: message, time, chat id. result stays true even
            // if no row has that chat_id, because the updated-row count is ignored.
            mDao.updateRaw(sql, lastMsg, String.valueOf(lastMsgUpdateTimes),
                    String.valueOf(chatId));

        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * 批量更新最后一条消息
     *
     * @param chatList
     */
    public void updateLastMgsInfos(final List<ChatInfo> chatList) {
        if (chatList == null) {
            close();
        }
        try {
            // Each element goes through updateLastMgsInfo inside one batch. A row that fails there
            // is printed and the loop moves on; any exception that reaches this method is dropped.
            mDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (ChatInfo chatInfo : chatList) {
                        updateLastMgsInfo(chatInfo.chatId, chatInfo.lastMsg,
                                chatInfo.lastMsgUpdateTimes);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
        } finally {
            close();
        }
    }

    /**
     * 清除最后一条消息
     *
     * @return
     */
    public boolean clearLastMsg() {
        boolean result = false;
        try {
            // Affects the whole table; true means only that no SQLException occurred.
            mDao.updateRaw(SQL_LAST_MSG_INFO_CLEAR);
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 更新会话删除标志
     *
     * @param delState
     * @param chatId
     * @return
     */
    public boolean updateDeleteStatus(int delState, long chatId) {
        boolean result = true;

        try {
            // delState is written exactly as given. A value of 1 hides the session from
            // getChatList.
            mDao.updateRaw(SQL_UPDATE_CHAT_DELETE_STATUS, delState + "", chatId + "");
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

}
