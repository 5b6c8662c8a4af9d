/*
 * Serializable record of one tag linked to a user, filled by Gson from JSON keys mapped by the
 * SerializedName annotations; the tag text arrives under "name".
 */
package com.calnotia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 用户个人标签
 */
public class UserTagInfo implements Serializable {
    private static final long serialVersionUID = -213028677847255608L;

    @SerializedName("id")
    public long id;
    @SerializedName("user_id")
    public long userId;
    @SerializedName("tag_id")
    public long tagId;
    @SerializedName("name")
    public String tag;
    @SerializedName("add_time")
    public long addTimes;
}
