/*
 * Holds one topic as plain string fields whose names match the JSON keys, with read-only getters
 * for the fields the screens display. The class has no setters and no constructor arguments, so
 * values reach the fields only through something that writes them directly. topic_id, update_time,
 * reply_count and root_id have no getter here.
 */
package com.norvodor.shuyou.model;

import com.norvodor.shuyou.base.BaseModel;

/**
 * 话题，字段名即 JSON 键名
 */
public class Topic extends BaseModel {

	private static final long serialVersionUID = 1L;

	private String topic_id;
	private String title;
	private String group_id;
	private String group_name;
	private String update_time;
	private String create_time;
	private String image_content;
	/**
	 * Counts are kept as strings, so callers must parse them before doing any arithmetic.
	 */
	private String praise_count;
	private String reply_count;
	private String text_content;
	private String reader_id;
	private String nickname;
	private String face_image;
	private String voice_content;
	private String voice_length;
	private String location;
	private String root_id;

	public String getTitle() {
		return title;
	}

	public String getText_content() {
		return text_content;
	}

	public String getFace_image() {
		return face_image;
	}

	public String getNickname() {
		return nickname;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getPraise_count() {
		return praise_count;
	}

	public String getImage_content() {
		return image_content;
	}

	public String getLocation() {
		return location;
	}

	public String getReader_id() {
		return reader_id;
	}

	public String getGroup_id() {
		return group_id;
	}

	public String getGroup_name() {
		return group_name;
	}

	public String getVoice_content() {
		return voice_content;
	}

	public String getVoice_length() {
		return voice_length;
	}
}
