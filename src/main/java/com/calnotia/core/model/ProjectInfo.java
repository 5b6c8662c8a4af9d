/*
 * Holds one project with its owner nested as a UserInfo, mapped from JSON keys. Several attributes
 * arrive as pairs of a numeric id and a text label, such as sheng with _sheng or scale with
 * _scale_s, so the two fields of a pair come from different keys.
 */
package com.calnotia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProjectInfo implements Serializable{
	@SerializedName("project_id")
	public long projectId;
	@SerializedName("user_info")
	public UserInfo userInfo;
	public String tags;
	@SerializedName("user_id")
	public long userId;
	@SerializedName("add_time")
	public long addTimes;
	@SerializedName("title")
	public String name;
	@SerializedName("summary")
	public String brief;
	@SerializedName("sheng")
	public long provinceId;
	@SerializedName("_sheng")
	public String province;
	@SerializedName("shi")
	public long cityId;
	@SerializedName("_shi")
	public String city;
	@SerializedName("logo")
	public String imgUrl;
	@SerializedName("scale")
	public long scaleId;
	@SerializedName("_scale_s")
	public String scale;
	@SerializedName("status")
	public long statusId;
	@SerializedName("_status_s")
	public String status;
	@SerializedName("domain")
	public long domainId;
	@SerializedName("_domain_s")
	public String domain;
	/**
	 * website and tags have no annotation and use their own names as keys.
	 */
	public String website;
	@SerializedName("me")
	public int me;

	private static final long serialVersionUID = -3864725052288977250L;
}
