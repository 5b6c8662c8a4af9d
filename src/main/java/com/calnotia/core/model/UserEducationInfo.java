/*
 * Holds one education entry for a profile; it matches EducationInfo field for field but is
 * Serializable, and it is the type UserProfileInfo.educationList holds.
 */
package com.calnotia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserEducationInfo implements Serializable {

	private static final long serialVersionUID = -4837985365080392211L;

	@SerializedName("id")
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
