/*
 * Holds one comment on a post, mapping snake_case JSON keys such as microblog_comment_id and
 * reply_nickname to camelCase fields; content has no annotation and uses its own name as the key.
 * BlogInfo holds a list of these under comments.
 */
package com.calnotia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BlogCommentInfo implements Serializable {
	@SerializedName("microblog_comment_id")
	public long commentId;
	@SerializedName("user_id")
	public long userId;
	@SerializedName("reply_user_id")
	public long replyUserId;
	@SerializedName("img_url")
	public String imgUrl;
	@SerializedName("nickname")
	public String nickName;
	@SerializedName("reply_nickname")
	public String replyNickName;
	public String content;
	@SerializedName("add_time")
	public long addTimes;
	@SerializedName("me")
	public int me;
}
