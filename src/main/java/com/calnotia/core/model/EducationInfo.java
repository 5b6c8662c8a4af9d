/*
 * Holds one education entry with the same keys as UserEducationInfo but without Serializable;
 * UserInfo keeps a list of these.
 */
package com.calnotia.core.model;

import com.google.gson.annotations.SerializedName;

public class EducationInfo {
	public long id;
	@SerializedName("user_id")
	public long userId;
	@SerializedName("add_time")
	public long addTimes;
	@SerializedName("schoolname")
	public String schoolName;
	@SerializedName("specialized")
	public String specialized;
}
