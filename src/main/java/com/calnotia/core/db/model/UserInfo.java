/*
 * Represents a user profile that Gson fills from JSON and ORMLite stores in tab_user_info, keyed
 * by user_id. City, province, startup phase and orientation each come as a pair: an id field, plus
 * a display string whose JSON key starts with an underscore. UserDao filters on relation, sorts by
 * first_char, searches nick_name and deletes by user_id. nameVerify is read from JSON but has no
 * column, so it is lost when the row is reloaded.
 */
package com.calnotia.core.db.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "tab_user_info")
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 6848980172291725808L;

    /**
     * 1. 前缀 _ 的为字符串数据， 无前缀的则为ID号
     */

    @SerializedName("id")
    @DatabaseField(columnName = "user_id", id = true)
    public long userId;

    @SerializedName("nickname")
    @DatabaseField(columnName = "nick_name")
    public String nickName;

    @SerializedName("realname")
    @DatabaseField(columnName = "real_name")
    public String realName;

    @SerializedName("name_remark")
    @DatabaseField(columnName = "name_remark")
    public String backName;

    @SerializedName("mobile_verify")
    @DatabaseField(columnName = "mobile_verify")
    public String mobileVerify;

    @SerializedName("name_verify")
    public long nameVerify;

    @SerializedName("shi")
    @DatabaseField(columnName = "city_id")
    public long cityId;

    /**
     * This is the display name paired with cityId; the underscore in the JSON key marks it as text
     * rather than an id.
     */
    @SerializedName("_shi")
    @DatabaseField(columnName = "city")
    public String city;

    @SerializedName("sheng")
    @DatabaseField(columnName = "province_id")
    public long provinceId;

    @SerializedName("_sheng")
    @DatabaseField(columnName = "province")
    public String province;

    @SerializedName("startup_phases")
    @DatabaseField(columnName = "phases_id")
    public long phasesId;

    @SerializedName("_startup_phases")
    @DatabaseField(columnName = "phases")
    public String phases;

    @SerializedName("startup_orientation")
    @DatabaseField(columnName = "orient_id")
    public long orientId;

    @SerializedName("_startup_orientation")
    @DatabaseField(columnName = "orient")
    public String orient;

    @SerializedName("img_url")
    @DatabaseField(columnName = "img_url")
    public String imgUrl;

    /**
     * 联系关系 (A) 1==关注; 2==联系人; 3==联系人且互相关注;
     */
    @SerializedName("follow_state")
    @DatabaseField(columnName = "relation")
    public int relation;

    /**
     * UserDao sorts contact lists and search results by this column.
     */
    @SerializedName("first_case")
    @DatabaseField(columnName = "first_char")
    public String firstChar;

    /**
     * 用户类型(0普通用户，1认证用户)
     */
    @SerializedName("utype")
    @DatabaseField(columnName = "user_type")
    public int userType;

    @SerializedName("mobile")
    @DatabaseField(columnName = "mobile")
    public String mobile;

    /**
     * The city field is labelled with its JSON key _shi, not its field name.
     */
    @Override
    public String toString() {
        return "{" + "userId=" + userId
                + ", nickName=" + nickName + ", realName=" + realName
                + ", province=" + province + ", _shi=" + city
                + ", relation=" + relation + "}";
    }
}
