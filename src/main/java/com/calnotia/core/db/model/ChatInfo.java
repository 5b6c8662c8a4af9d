/*
 * Represents a chat conversation that Gson fills from JSON and ORMLite stores in tab_chat_info,
 * keyed by chat_id. msgInfo and messageList carry only JSON names, so they come from the server
 * but are never persisted. lastMsg, lastMsgUpdateTimes, exit, delState, localMsgId and pushOn have
 * no JSON name, so only local code sets them. getChatTitle derives the display title from name and
 * eventId.
 */
package com.calnotia.core.db.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

@DatabaseTable(tableName = "tab_chat_info")
public class ChatInfo extends BaseInfo implements Serializable {
    private static final long serialVersionUID = -1813867939153320263L;

    /**
     * The server key plid becomes the table's primary key, so a second save with the same id
     * replaces the row.
     */
    @SerializedName("plid")
    @DatabaseField(id = true, columnName = "chat_id")
    public long chatId;

    /**
     * Holds all member ids together in one string column instead of a separate table.
     */
    @SerializedName("user_ids")
    @DatabaseField(columnName = "user_ids")
    public String usersId;

    @SerializedName("subject")
    @DatabaseField(columnName = "name")
    public String name;

    @SerializedName("logo")
    @DatabaseField(columnName = "log_url")
    public String logoUrl;

    /**
     * Carries one embedded message from JSON; it is not stored in this table.
     */
    @SerializedName("pm")
    public MessageInfo msgInfo;

    @SerializedName("pm_list")
    public List<MessageInfo> messageList;

    @SerializedName("pm_new")
    @DatabaseField(columnName = "new_msg_count")
    public int newMsgCount;

    @DatabaseField(columnName = "last_msg")
    public String lastMsg;

    @DatabaseField(columnName = "last_msg_update_times")
    public long lastMsgUpdateTimes;

    @SerializedName("dateline")
    @DatabaseField(columnName = "date_line")
    public long dateLine;

    @SerializedName("pmtype")
    @DatabaseField(columnName = "type")
    public int type;

    @DatabaseField(columnName = "exit")
    public int exit;

    @DatabaseField(columnName = "delete_state")
    public int delState;

    @DatabaseField(columnName = "local_chat_msg_id")
    public String localMsgId;

    @SerializedName("event_id")
    @DatabaseField(columnName = "event_id")
    public String eventId;

    @DatabaseField(columnName = "pushOn")
    public int pushOn;

    @SerializedName("to_user_id")
    @DatabaseField(columnName = "to_user_id")
    public long toUserId;

    @SerializedName("is_del")
    @DatabaseField(columnName = "is_del")
    public int isDel;

    @SerializedName("user_id")
    @DatabaseField(columnName = "user_id")
    public long userId;

    @SerializedName("project_id")
    @DatabaseField(columnName = "project_id")
    public String projectId;

    /**
     * Lists only a subset of fields, leaving out logoUrl, eventId and the user and project ids.
     */
    @Override
    public String toString() {
        return "{" + "chatId=" + chatId
                + ", usersId=" + usersId + ", name=" + name + ", lastMsg=" + lastMsg
                + ", lastMsgUpdateTimes=" + lastMsgUpdateTimes + ", type=" + type
                + ", exit=" + exit + ", delState=" + delState + ", isDel=" + isDel + "}";
    }

    /**
     * 获取聊天标题
     * 
     * @return 聊天标题
     */
    public String getChatTitle() {
        String title = name;

        // A null eventId, or one equal to "0" after trimming spaces, leaves the name unchanged;
        // any other value adds a prefix, e.g. eventId "12" and name "Team" give "[活动群]Team", and a
        // null name gives "[活动群]null".
        if (eventId == null || "0".equals(eventId.trim())) {

        } else {
            title = "[活动群]" + title;
        }

        return title;
    }
}
