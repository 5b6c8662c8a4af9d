/*
 * Holds the shared modify and add timestamps, which Gson maps from JSON keys and ORMLite stores as
 * columns, for model classes that extend it, such as ChatInfo.
 */
package com.calnotia.core.db.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class BaseInfo {

    @SerializedName("modify_time")
    @DatabaseField
    public Date modifyTime;
    
    @SerializedName("add_time")
    @DatabaseField
    public Date addTime;
}
