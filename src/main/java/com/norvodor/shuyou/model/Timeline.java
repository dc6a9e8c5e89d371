/*
 * Friend-circle feed entry in which every value, including type, time and reader ids, is a String
 * filled by BaseMessage. TimelineReply and TimelinePraise keep their capitalised JSON key names,
 * and only timeline_id is exposed by a getter.
 */
package com.norvodor.shuyou.model;

import com.norvodor.shuyou.base.BaseModel;

/**
 * 书友圈动态；TimelineReply、TimelinePraise 为 JSON 数组原文或 "null"，字段名即 JSON 键名
 */
public class Timeline extends BaseModel {

	private static final long serialVersionUID = 1L;

	private String timeline_id;
	private String link_id;
	private String link_image;
	private String link_name;
	private String link_ext1;
	private String link_ext2;
	private String link_ext3;
	private String item_type;
	private String item_time;
	private String item_text_content;
	private String item_image_content;
	private String item_voice_content;
	private String item_voice_length;
	private String item_reader_id;
	private String item_reader_image;
	private String item_reader_nick;
	private String TimelineReply;
	private String TimelinePraise;

	public String getTimeline_id() {
		return timeline_id;
	}
}
