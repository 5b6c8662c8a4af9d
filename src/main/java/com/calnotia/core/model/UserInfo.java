/*
 * Holds a short user record that is reused across posts, projects and profiles. It maps the JSON
 * key id to userId and pairs numeric ids with labels from underscore-prefixed keys, as sheng with
 * _sheng or startup_phases with _startup_phases. BlogInfo, ProjectInfo and UserProfileInfo nest
 * it.
 */
package com.calnotia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class UserInfo implements Serializable{
	private static final long serialVersionUID = 5143634533855605208L;
	@SerializedName("id")
	public long userId;
	@SerializedName("img_url")
	public String imgUrl;
	@SerializedName("nickname")
	public String nickName;
	@SerializedName("realname")
	public String realName;
	/**
	 * gender is an int here, while UserProfileInfo reads the same key into a String.
	 */
	@SerializedName("gender")
	public int gender;
	@SerializedName("sheng")
	public long provinceId;

	@SerializedName("email")
	public String email;

	@SerializedName("_sheng")
	public String province;
	@SerializedName("shi")
	public long cityId;
	@SerializedName("_shi")
	public String city;

	@SerializedName("startup_orientation")
	public long orientId;

	@SerializedName("_startup_orientation")
	public String orient;

	@SerializedName("startup_phases")
	public long phasesId;
	@SerializedName("_startup_phases")
	public String phases;
	@SerializedName("age_range")
	public int ageRange;

	@SerializedName("")
	public List<EducationInfo> educationInfos;
	
}
