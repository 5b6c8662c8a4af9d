/*
 * Represents one chat message, stored in tab_message_info and keyed by message_id. Gson fills the
 * server fields pmid, user_id, message, dateline and type, while chatId, status and the chat_msg
 * and local id columns have no JSON name and are set by local code.
 */
package com.calnotia.core.db.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "tab_message_info")
public class MessageInfo implements Serializable {

    private static final long serialVersionUID = 9212829055527269335L;

    @DatabaseField(columnName = "message_id", id = true)
    @SerializedName("pmid")
    public long messageId;

    @SerializedName("user_id")
    @DatabaseField(columnName = "user_id")
    public long userId;

    @SerializedName("message")
    @DatabaseField
    public String message;

    /**
     * The server's dateline key is stored under the column add_times.
     */
    @SerializedName("dateline")
    @DatabaseField(columnName = "add_times")
    public long dateLine;

    @SerializedName("type")
    @DatabaseField
    public int type;

    /**
     * defaultValue gives the column a default of 1; the Java field itself starts at 0 until it is
     * assigned.
     */
    @DatabaseField(columnName = "status", defaultValue = "1")
    public int status;

    @DatabaseField(columnName = "chat_id")
    public long chatId;
    
    @DatabaseField(columnName = "chat_msg_id")
    public String chat_msg_id;
    
    @DatabaseField(columnName = "chat_msg_type")
    public String chat_msg_type;
    
    @DatabaseField(columnName = "local_chat_msg_id")
    public String localMsgId;
    
    /**
     * Two messages are equal when their messageId values match, whatever their text or status, so
     * list lookups match on server id alone.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MessageInfo) {
            MessageInfo msgInfo = (MessageInfo)o;

            return messageId == msgInfo.messageId;
        }

        return false;
    }

    @Override
    public String toString() {
        return "{" + "userId=" + userId
                + ", chatId=" + chatId + ", messageId=" + messageId
                + ", message=" + message + ", type=" + type + ", dateLine=" + dateLine
                + ", status=" + status + "}";
    }
}
