/*
 * Holds a greeting between two users, read from nickname, from_user_id, to_user_id and msg;
 * UserProfileInfo lists these under its greeting key.
 */
package com.calnotia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 打招呼实体
 * 
 */
public class UserMessageInfo implements Serializable {

	private static final long serialVersionUID = 3006329487740397678L;
	@SerializedName("nickname")
	public String nickName;
	@SerializedName("from_user_id")
	public long fromUserId;
	@SerializedName("to_user_id")
	public long toUserId;

	@SerializedName("msg")
	public String msg;

	@Override
	public String toString() {
		return "nickname=" + nickName + ", from_user_id=" + fromUserId + ", to_user_id=" + toUserId + ", msg=" + msg;
	}
}
