/*
 * Reads and writes chat messages in tab_message_info using BaseDao helpers, QueryBuilder queries
 * and raw SQL with string-bound parameters. Rows are addressed by chat_id for listing and bulk
 * deletes, and by message_id for single deletes, time changes and the status-3 update. Status
 * updates go by local_chat_msg_id. Listings order by add_times: ascending for paging and
 * time-filtered reads, descending when the newest message is wanted. Both time-filtered reads skip
 * rows whose user_id equals IMApplication.getUserId_2(). Failures come back as null or false, not
 * as SQLException.
 */
package com.calnotia.core.db.dao;

import android.content.Context;
import android.util.Log;

import com.calnotia.core.IMApplication;
import com.calnotia.core.db.model.MessageInfo;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.evvilio.common.utils.DigitalUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Message Dao
 */
public class MessageDao extends BaseDao<MessageInfo> {

    /**
     * Assigned once in the constructor and handed to every inherited helper.
     */
    private Dao<MessageInfo, Integer> mDao;

    /**
     * 根据本地消息Id更新消息状态的原生SQL
     */
    private static final String SQL_UPDATE_MSG_STATUS =
            "UPDATE tab_message_info SET status = ?  WHERE local_chat_msg_id = ? ";
    /**
     * 查询聊天会话最后一条消息的原生SQL
     */
    private static final String SQL_SELECT_LAST_MSG = "SELECT message_id, message, chat_id, " +
            "user_id, type, add_times, status FROM tab_message_info WHERE chat_id = ? ORDER BY" +
            " add_times DESC LIMIT 1";

    /**
     * 根据消息Id更新消息时间的原生SQL
     */
    private static final String SQL_UPDATE_MSG_TIMES =
            "UPDATE tab_message_info SET add_times = ? WHERE message_id = ?";

    /**
     * 根据本地消息Id更新消息状态和ChatId的原生SQL
     */
    private static final String SQL_UPDATE_MSG_ERROR_STATUS =
            "UPDATE tab_message_info SET status = ?, chat_id = ? WHERE local_chat_msg_id = ? ";

    /**
     * The inner query sorts newest first, skips offset rows and takes maxNum. The outer ORDER BY
     * then returns that page oldest first. With 50 messages, offset 20 and maxNum 10, it yields
     * the 21st to 30th newest, oldest of those first.
     */
    private static final String SQL_NEW_MSGS = "SELECT message_id, message, chat_id, user_id, " +
            "type, add_times, status,chat_msg_type,chat_msg_id,local_chat_msg_id FROM " +
            "(SELECT * FROM tab_message_info WHERE chat_id = ? ORDER BY add_times DESC LIMIT ? OFFSET ?) ORDER BY add_times";

    /**
     * Sets status 3 on messages from one user in one chat up to and including a message_id. Rows
     * already at status 3 are skipped, so repeating the call changes nothing. In SQLite, == is the
     * same as =.
     */
    private static final String SQL_UPDATE_MSG_READ = "UPDATE tab_message_info SET " +
            "status = 3 WHERE user_id == ? AND chat_id = ? AND status != 3 AND message_id <= ?";

    public MessageDao(Context ctx) {
        super(ctx);
        mDao = getDBHelper().getMessageDao();
    }

    /**
     * 插入或更新单条消息
     *
     * @param messageInfo
     */
    public void insertOrupdate(MessageInfo messageInfo) {
        insertOrupdate(messageInfo, mDao);
    }

    /**
     * 插入或更新多条消息
     *
     * @param messageInfos
     */
    public void insertOrUpdate(List<MessageInfo> messageInfos) {
        insertOrupdate(messageInfos, mDao);
    }

    /**
     * 获取全部数据
     *
     * @return
     */
    public List<MessageInfo> getAll() {
        return getAll(mDao);
    }

    /**
     * 获取接收聊天会话的消息
     *
     * @param chatId
     * @param times
     * @return
     */
    public List<MessageInfo> getReceiveMsgList(long chatId, long times) {
        QueryBuilder<MessageInfo, Integer> queryBuilder = mDao.queryBuilder();
        List<MessageInfo> list = null;

        try {
            // Sorted ascending by add_times. It keeps only messages strictly newer than times and
            // drops rows whose user_id equals IMApplication.getUserId_2(); the numbers are bound
            // as text.
            queryBuilder.orderBy("add_times", true);
            queryBuilder.where().eq("chat_id", chatId)
                    .and().gt("add_times", times + "")
                    .and().ne("user_id", IMApplication.getUserId_2() + "");
            list = mDao.query(queryBuilder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return list;
    }


    /**
     * 获取聊天会话指定时间戳的消息
     *
     * @param times
     * @param chatId
     * @param msgId
     * @return
     */
    public List<MessageInfo> getList(long times, long chatId, long msgId) {
        QueryBuilder<MessageInfo, Integer> queryBuilder = mDao.queryBuilder();
        List<MessageInfo> list = null;

        try {
            queryBuilder.orderBy("add_times", true);
            // A positive msgId also requires message_id above it; otherwise only the chat, time
            // and sender filters apply. The time bound here is inclusive, unlike
            // getReceiveMsgList. With times 1000 and msgId 7, rows at add_times 1000 or later with
            // message_id 8 or more are kept.
            if (msgId > 0) {
                queryBuilder.where().eq("chat_id", chatId)
                        .and().ge("add_times", times + "")
                        .and().gt("message_id", msgId)
                        .and().ne("user_id", IMApplication.getUserId_2() + "");
            } else {
                queryBuilder.where().eq("chat_id", chatId)
                        .and().ge("add_times", times + "")
                        .and().ne("user_id", IMApplication.getUserId_2() + "");
            }
            list = mDao.query(queryBuilder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return list;
    }

    /**
     * 根据ChatId删除聊天会话所有消息
     *
     * @param chatId
     * @return
     */
    public boolean deleteMessageInfoByChatId(long chatId) {
        // Removes every message of the chat. The result is true whenever no SQLException occurred,
        // even if nothing was deleted.
        return deleteBy("chat_id", mDao, "" + chatId);
    }

    /**
     * 根据ChatId查询，分页加载聊天会话指定数量消息
     *
     * @param offset
     * @param maxNum
     * @param chatId
     * @return
     */
    public List<MessageInfo> getList(int offset, int maxNum, long chatId) {
        List<String[]> list = null;
        List<MessageInfo> messageList = null;
        try {
            // Parameters bind by position to chat_id, LIMIT and OFFSET in SQL_NEW_MSGS.
            GenericRawResults<String[]> results = mDao.queryRaw(SQL_NEW_MSGS, String.valueOf(chatId),
                    String.valueOf(maxNum), String.valueOf(offset));
            if (results != null) {
                list = results.getResults();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            close();
            return messageList;
        }

        // A page with no rows returns null rather than an empty list.
        if (list == null || list.size() < 1) {
            return messageList;
        }

        messageList = new ArrayList<>();

        for (String[] s : list) {
            if (s == null) {
                continue;
            }
            MessageInfo messageInfo = new MessageInfo();
            // Indices follow the column list of SQL_NEW_MSGS; add_times at index 5 is copied into
            // dateLine.
            messageInfo.messageId = DigitalUtils.convertToLong(s[0]);
            messageInfo.message = s[1];
            messageInfo.chatId = DigitalUtils.convertToLong(s[2]);
            messageInfo.userId = DigitalUtils.convertToLong(s[3]);
            messageInfo.type = DigitalUtils.convertToInt(s[4]);
            messageInfo.dateLine = DigitalUtils.convertToLong(s[5]);
            messageInfo.status = DigitalUtils.convertToInt(s[6]);
            messageInfo.chat_msg_type = s[7];
            messageInfo.chat_msg_id = s[8];
            messageInfo.localMsgId = s[9];

            messageList.add(messageInfo);
        }

        return messageList;
    }

    /**
     * 根据ChatId查询聊天会话全部消息，按时间倒序
     *
     * @param chartId
     * @return
     */
    public List<MessageInfo> getListByChatId(long chartId) {
        List<MessageInfo> list = null;
        QueryBuilder<MessageInfo, Integer> queryBuilder = mDao.queryBuilder();

        try {
            // Sorted descending, so index 0 holds the newest message.
            queryBuilder.orderBy("add_times", false);
            queryBuilder.where().eq("chat_id", chartId);
            list = mDao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            close();
        }
        return list;
    }

    /**
     * 根据ChatId查询聊天会话的最后一条消息内容
     *
     * @param chatId
     * @return
     */
    public MessageInfo getLastMessageInfoByChatId(long chatId) {
        // Loads the whole chat just to return its newest row, where getLastMessage asks the
        // database for a single row. getListByChatId closes the helper, so nothing more is closed
        // here.
        List<MessageInfo> messageList = getListByChatId(chatId);
        if (messageList != null && messageList.size() >= 1) {
            return messageList.get(0);
        }

        return null;
    }

    /**
     * 根据消息Id，删除一条消息
     *
     * @param messageId
     * @return
     */
    public boolean deleteMessageById(long messageId) {
        // Matches message_id as text and deletes every row with that id.
        return deleteBy("message_id", mDao, "" + messageId);
    }


    /**
     * 更新消息状态
     *
     * @param status
     * @param localMsgId
     * @return
     */
    public boolean updateMsgStatus(int status, String localMsgId) {
        boolean result = true;
        Log.i("", "updateMsgStatus()--->, localMsgId=" + localMsgId
                + ",status" + status);
        try {
            // The changed-row count is only logged. true means no SQLException, even when no row
            // has that local_chat_msg_id.
            int count = mDao.updateRaw(SQL_UPDATE_MSG_STATUS, status + "", localMsgId);
            Log.i("", "updateMsgStatus()--->result=" + count);
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * 更新消息状态和ChatId
     *
     * @param status
     * @param chatId
     * @param localMsgId
     * @return
     */
    public boolean updateMsgStatus(int status, long chatId, String localMsgId) {
        try {
            // Besides status, this rewrites chat_id on every row with this localMsgId.
            mDao.updateRaw(SQL_UPDATE_MSG_ERROR_STATUS, status + "", chatId + "", localMsgId);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 更新消息时间戳
     *
     * @param times
     * @param msgId
     * @return
     */
    public boolean updateMsgTime(long msgId, long times) {
        boolean result = true;
        Log.i("", "updateMsgTime()--->msgId=" + msgId + ", times="
                + times);

        try {
            // Changes add_times on every row with this message_id. The count is only logged, so a
            // missing message still returns true.
            int count = mDao.updateRaw(SQL_UPDATE_MSG_TIMES, times + "", msgId + "");
            Log.i("", "updateMsgTime()--->result=" + count);
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }


    /**
     * 获取最后一条消息
     *
     * @param chatId
     * @return
     */
    public MessageInfo getLastMessage(long chatId) {
        List<String[]> list = null;
        MessageInfo messageInfo = null;

        try {
            GenericRawResults<String[]> results = mDao.queryRaw(SQL_SELECT_LAST_MSG,
                    String.valueOf(chatId));
            if (results != null) {
                list = results.getResults();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            close();
            return messageInfo;
        }
        if (list == null || list.size() < 1) {
            return messageInfo;
        }
        // SQL_SELECT_LAST_MSG returns at most one row, and the loop takes the first non-null one
        // and stops. Its SELECT leaves out chat_msg_type, chat_msg_id and local_chat_msg_id, so
        // those fields are not set here.
        for (String[] s : list) {
            if (s == null) {
                continue;
            }
            messageInfo = new MessageInfo();
            messageInfo.messageId = DigitalUtils.convertToLong(s[0]);
            messageInfo.message = s[1];
            messageInfo.chatId = DigitalUtils.convertToLong(s[2]);
            messageInfo.userId = DigitalUtils.convertToLong(s[3]);
            messageInfo.type = DigitalUtils.convertToInt(s[4]);
            messageInfo.dateLine = DigitalUtils.convertToLong(s[5]);
            messageInfo.status = DigitalUtils.convertToInt(s[6]);
            break;
        }
        return messageInfo;
    }

    /**
     * 更新会话消息的已读状态
     *
     * @param userId
     * @param chatId
     * @param messageId
     */
    public boolean updateMsgReadStatus(long userId, long chatId, long messageId) {
        boolean result = true;

        try {
            // The user, chat and message ids are bound as text in SQL_UPDATE_MSG_READ order. The
            // result is true even when no row changes.
            mDao.updateRaw(SQL_UPDATE_MSG_READ, "" + userId, "" + chatId,
                    "" + messageId);
        } catch (SQLException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

}
