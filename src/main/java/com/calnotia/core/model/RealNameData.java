/*
 * Holds identity and verification state; status, passport and card use their own names as keys,
 * the rest map snake_case keys such as name_verify, and unlike most models here it is not
 * Serializable.
 */
package com.calnotia.core.model;

import com.google.gson.annotations.SerializedName;

public class RealNameData {

	public int status;
	public String passport;
	public String card;
	
	@SerializedName("name_verify")
	public int verifyState;
	@SerializedName("reason")
	public String reason;
	@SerializedName("is_complete")
	public int isCompleted;
	@SerializedName("mobile_verify")
	public int mobileVerifyState;
	@SerializedName("email_verify")
	public int emailVerifyState;
	@SerializedName("name_explain") 
	public String explainName;
}
