/*
 * Holds one post with its author fields, nested comments, the users who liked it, a linked event
 * and a picture list, all mapped from JSON keys. The comment list holds BlogCommentInfo, goods
 * holds UserInfo and event maps to BehaveSimpleInfo. pics has no annotation, so its key is pics
 * itself.
 */
package com.calnotia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BlogInfo implements Serializable {
	@SerializedName("microblog_id")
	public long microblogId;
	public String content;
	@SerializedName("user_id")
	public long userId;
	@SerializedName("img_url")
	public String imgUrl;
	@SerializedName("nickname")
	public String nickName;
	@SerializedName("add_time")
	public long addTimes;
	@SerializedName("is_good")
	public long upState;
	@SerializedName("name_verify")
	public long nameVerify;
	@SerializedName("comments")
	public List<BlogCommentInfo> commentList;
	@SerializedName("goods")
	public List<UserInfo> upUserList;
	@SerializedName("is_del")
	public int deleteStatus;
	@SerializedName("me")
	public int me;
	/**
	 * Read from comment_num on its own; nothing here keeps it in step with commentList's size.
	 */
	@SerializedName("comment_num")
	public int commentCount;
	@SerializedName("event")
	public BehaveSimpleInfo eventInfo;
	@SerializedName("type")
	public String type;

	public ArrayList<String> pics;
}
