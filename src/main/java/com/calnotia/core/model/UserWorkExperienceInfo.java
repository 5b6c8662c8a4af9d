/*
 * Serializable record of one work-experience entry for a user, holding the company and position,
 * filled by Gson from JSON keys mapped by the SerializedName annotations.
 */
package com.calnotia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 用户工作经历
 */
public class UserWorkExperienceInfo implements Serializable {
    private static final long serialVersionUID = -3805025336996958845L;

    @SerializedName("id")
    public long id;
    @SerializedName("user_id")
    public long userId;
    @SerializedName("company")
    public String company;
    @SerializedName("position")
    public String position;
    @SerializedName("add_time")
    public long addTimes;
}
