/*
 * Holds a short event summary as public fields whose names are the JSON keys themselves, all of
 * them text except flag. flag starts at -1 rather than 0 until something assigns it, and BlogInfo
 * nests this type under its event key.
 */
package com.calnotia.core.model;

import java.io.Serializable;

public class BehaveSimpleInfo implements Serializable {

	public String event_id;
	public String title;
	public String keywords;
	public String content;
	public String sheng;
	public String shi;
	public String address;
	public String logo;
	public String start_time;
	public String end_time;
	public String people_num;
	public String apply_num;
	public String creater_id;
	public String nickname;
	public String trends_num;
	public String note_num;
	public String follow_num;
	public int flag = -1;

}
