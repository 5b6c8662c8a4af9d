/*
 * Holds one timeline entry, read from the JSON keys date and op and stored in the ORMLite columns
 * time_line and action_line.
 */
package com.calnotia.core.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class ActionInfo implements Serializable {

	@SerializedName("date")
	@DatabaseField(columnName = "time_line")
	public String timeLine;

	@SerializedName("op")
	@DatabaseField(columnName = "action_line")
	public  String acitonLine;
}
