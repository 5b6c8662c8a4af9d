/*
 * Holds the full profile returned for one user, as flat fields plus nested lists of education,
 * work, resources, skill tags, posts, projects, shared follows, visitors and greetings. Most
 * attributes follow the id-and-label pattern: a raw key such as sheng, and a display label under
 * the same key with a leading underscore. Counts such as blogCount and friendCount are read on
 * their own and are not computed from the matching lists.
 */
package com.calnotia.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class UserProfileInfo implements Serializable {
	private static final long serialVersionUID = 8442063036373582880L;
	@SerializedName("id")
	public long userId;
	@SerializedName("nickname")
	public String nickName;
	/**
	 * genderId is a String here, while UserInfo reads the same gender key into an int.
	 */
	@SerializedName("gender")
	public String genderId;
	@SerializedName("_gender")
	public String gender;
	@SerializedName("age_range")
	public long ageReangeId;
	@SerializedName("_age_range")
	public String ageReange;
	@SerializedName("sheng")
	public long provinceId;
	@SerializedName("_sheng")
	public String province;
	@SerializedName("shi")
	public long cityId;
	@SerializedName("_shi")
	public String city;
	@SerializedName("img_url")
	public String imgUrl;
	@SerializedName("middle_img_url")
	public String imgBigUrl;
	@SerializedName("startup_orientation")
	public long orientId;
	@SerializedName("_startup_orientation")
	public String orient;
	@SerializedName("name_verify")
	public long verify;
	/**
	 * 是否在黑名单中
	 */
	@SerializedName("blacklist")
	public int black;
	@SerializedName("email_verify")
	public int emailVerify;
	/**
	 * The verification flags mix types: emailVerify is an int, while mobile and the other channels
	 * are long.
	 */
	@SerializedName("mobile_verify")
	public long mobileVerify;
	@SerializedName("qq_verify")
	public long qqVerify;
	@SerializedName("renren_verify")
	public long renrenVerify;
	@SerializedName("weibo_verify")
	public long weiboVerify;
	@SerializedName("weixin_verify")
	public long weixinVerify;
	@SerializedName("name_remark")
	public String backName;
	@SerializedName("name_explain")
	public String explainName;

	@SerializedName("blog_num")
	public int blogCount;
	@SerializedName("event_num")
	public int eventNum;
	@SerializedName("follow_together_num")
	public int friendCount;
	@SerializedName("visiter_num")
	public int visiterCount;

	@SerializedName("startup_phases")
	public long phasesId;
	@SerializedName("_startup_phases")
	public String phases;

	/**
	 * The labels come as a list under _startup_domain, while the ids come as one string under
	 * startup_domain, unlike the single id-and-label pairs above.
	 */
	@SerializedName("_startup_domain")
	public List<String> domainList;

	@SerializedName("startup_domain")
	public String domainIds;

	@SerializedName("introduction")
	public String brief;

	@SerializedName("msg")
	public String msg;

	@SerializedName("education")
	public List<UserEducationInfo> educationList;

	@SerializedName("work_experience")
	public List<UserWorkExperienceInfo> workList;

	// 资源
	@SerializedName("search_resource")
	public List<UserResourceInfo> resourceList;

	// 用户标签列表
	@SerializedName("user_tags")
	public List<UserSkillTag> userSkills;

	// 动态列表
	@SerializedName("microblog")
	public List<BlogInfo> blogList;

	// 项目列表
	@SerializedName("project")
	public List<ProjectInfo> projectList;

	// 共同关注
	@SerializedName("follow_together")
	public List<UserInfo> friendList;

	// 访客
	@SerializedName("visiters")
	public List<UserInfo> visitorList;

	// 打招呼列表
	@SerializedName("greeting")
	public List<UserMessageInfo> userMsgList;

	@SerializedName("credits")
	public long credits;

	@SerializedName("email")
	public String email;

	@SerializedName("project_num")
	public int projectCount;

	@SerializedName("need_num")
	public int needCount;

	@SerializedName("need_myself_nums")
	public int needMyCount;
	
	/**
	 * completion has no public modifier, so only classes in this package can read it directly.
	 */
	@SerializedName("profile_completion")
	int completion;
	
	@SerializedName("me")
	public int me;
	
	/**
	 * Declared as Object, so its runtime type depends on how the parser fills it, and callers must
	 * check the type before casting.
	 */
	@SerializedName("needs")
	public Object needs;
	
	@SerializedName("follow_state")
	public int state;//为1 表示非好友关系, 当前登录用户没有对方好友 0 表示好友关系
	
	@SerializedName("_funding")
	public String funding;//剩余资金
	
	@SerializedName("_income")
	public String inCome;//个人月收入
	
	// 家庭态度
	@SerializedName("_family_attitude")
 	public String familyAttitude;
	
	/**
	 * The annotation above the comment still applies to timeInvested.
	 */
	@SerializedName("_time_invested")
	//创业时间投入
	public String  timeInvested; 
	@SerializedName("_business_will")
	public String  businessWill;
	@SerializedName("_business_exp")
	public String  businessExp;

}
