/*
 * Holds one skill tag on a user together with the users who liked it, keeping every id and count
 * as a String. The nested UserSkillInfo uses its field names as JSON keys, and goodNum is read on
 * its own rather than counted from mGoods.
 */
package com.calnotia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class UserSkillTag implements Serializable {

	public  static class UserSkillInfo implements Serializable {

		public  String good_user_id;
		public  String nickname;
		public  String img_url;
	}

	public String id;
	
	@SerializedName("user_id")
	public  String userId;
	
	@SerializedName("tag_id")
	public  String tagId;
	public  String name;
	
	@SerializedName("add_time")
	public  String addTime;
	
	@SerializedName("create_uid")
	public  String createUID;
	@SerializedName("good_num")
	public  String goodNum;
	
	@SerializedName("is_good")
	public  String isGood; // 0代表没点，1代表点了， 2代表已点“赞”过了
	
	@SerializedName("me")
	public  int isMine; 
	
	@SerializedName("goods")
	public  List<UserSkillInfo> mGoods;

}
