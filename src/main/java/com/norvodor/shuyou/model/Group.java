/*
 * Carries one group's profile, owner and counts as strings, with COL_ constants holding the key
 * names that match each field. Values are stored exactly as set, without parsing or checks.
 */
package com.norvodor.shuyou.model;

import com.norvodor.shuyou.base.BaseModel;

public class Group extends BaseModel{
	/**
	 * The constant names describe meaning, while their values are the field names: COL_GROUPBRIEF
	 * is "introduction", COL_GROUPCOVER is "face_image", COL_MEMBERNUM is "fans_count" and
	 * COL_GROUPLEADERID is "ower_reader_id".
	 */
	public static final String COL_ID = "group_id";
	public static final String COL_NAME = "group_name";
	public static final String COL_GROUPBRIEF = "introduction";
	public static final String COL_GROUPCOVER = "face_image";
	public static final String COL_MEMBERNUM = "fans_count";
	public static final String COL_GROUPLEADERID= "ower_reader_id";
	public static final String COL_GROUPLEADERUSERNAME="username";
	public static final String COL_GROUPLEADERNICKNAME = "nickname";
	public static final String COL_TOPICCOUNT = "topic_count";
	public static final String COL_CREATETIME = "create_time";
	
	/**
	 * Counts such as fans_count and topic_count are strings that callers must parse, and every
	 * field is null until it is set.
	 */
	private String group_id;
	private String group_name;
	private String introduction;
	private String fans_count;
	private String ower_reader_id;
	private String username;
	private String nickname;
	private String face_image;
	private String topic_count;
	private String create_time;
	
	public String getGroup_id() {
		return group_id;
	}
	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}
	public String getGroup_name() {
		return group_name;
	}
	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}
	public String getIntroduction() {
		return introduction;
	}
	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}
	public String getFans_count() {
		return fans_count;
	}
	public void setFans_count(String fans_count) {
		this.fans_count = fans_count;
	}
	public String getFace_image() {
		return face_image;
	}
	public void setFace_image(String face_image) {
		this.face_image = face_image;
	}
	/**
	 * The field and its accessors keep the spelling "ower" from the key value, so renaming the
	 * field breaks its name match with COL_GROUPLEADERID.
	 */
	public String getOwer_reader_id() {
		return ower_reader_id;
	}
	public void setOwer_reader_id(String ower_reader_id) {
		this.ower_reader_id = ower_reader_id;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getTopic_count() {
		return topic_count;
	}
	public void setTopic_count(String topic_count) {
		this.topic_count = topic_count;
	}
	public String getCreate_time() {
		return create_time;
	}
	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}
}
