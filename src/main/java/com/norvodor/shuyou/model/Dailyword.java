/*
 * Daily quote filled by BaseMessage; only content and image_name are exposed, the other fields are
 * set but have no getter.
 */
package com.norvodor.shuyou.model;

import com.norvodor.shuyou.base.BaseModel;

/**
 * 每日一句，字段名即 JSON 键名
 */
public class Dailyword extends BaseModel {

	private static final long serialVersionUID = 1L;

	private String id;
	private String content;
	private String image_name;
	private String is_collect;
	private String author;
	private String bookname;

	public String getContent() {
		return content;
	}

	public String getImage_name() {
		return image_name;
	}
}
