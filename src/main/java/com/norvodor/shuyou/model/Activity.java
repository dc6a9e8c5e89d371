/*
 * Event model filled by BaseMessage from matching JSON keys. Only title, introduce and image have
 * getters; the other fields are still set by reflection.
 */
package com.norvodor.shuyou.model;

import com.norvodor.shuyou.base.BaseModel;

/**
 * 活动，字段名即 JSON 键名
 */
public class Activity extends BaseModel {

	private static final long serialVersionUID = 1L;

	private String activity_id;
	private String title;
	private String image;
	private String begintime;
	private String endtime;
	private String address;
	private String introduce;

	public String getTitle() {
		return title;
	}

	public String getIntroduce() {
		return introduce;
	}

	public String getImage() {
		return image;
	}
}
