/*
 * Represents one row of the user-action log, with a database-generated id, a slash-joined action
 * line and a matching time line that UserActionLineDao keeps in step. Gson names the two lines op
 * and date.
 */
package com.calnotia.core.db.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "tab_user_action_line_info")
public class UserActionLineInfo implements Serializable {
    /**
     * The database assigns the id on insert; the dao also sets it by hand when it rebuilds a row
     * from raw results, so that update hits the same row.
     */
    @DatabaseField(generatedId = true)
    private long id;
    /**
     * 用户操作队列
     */
    @SerializedName("op")
    @DatabaseField(columnName = "action_line")
    private String acitonLine;
    /**
     * 用户操作时间队列
     */
    @SerializedName("date")
    @DatabaseField(columnName = "time_line")
    private String timeLine;

    /**
     * The no-argument constructor is what ORMLite needs, and it is also what the dao uses when
     * building a record from raw string columns.
     */
    public UserActionLineInfo() {
    }

    public UserActionLineInfo(String acitonLine, String timeLine) {
        this.acitonLine = acitonLine;
        this.timeLine = timeLine;
    }

    public void setAcitonLine(String acitonLine) {
        this.acitonLine = acitonLine;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTimeLine(String timeLine) {
        this.timeLine = timeLine;
    }

    public long getId() {
        return id;
    }

    public String getAcitonLine() {
        return acitonLine;
    }

    public String getTimeLine() {
        return timeLine;
    }

    @Override
    public String toString() {
        return "id=" + id + ", acitonLine=" + acitonLine + ", timeLine=" + timeLine;
    }
}
