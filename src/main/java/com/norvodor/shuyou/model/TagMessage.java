/*
 * Plain holder for a tag's name, its text content and a creation time, all kept as strings without
 * parsing; every field is null until its setter is called.
 */
package com.norvodor.shuyou.model;

import com.norvodor.shuyou.base.BaseModel;

public class TagMessage extends BaseModel{
	private String tag_name;
	private String text_content;
	private String create_time;
	
	public String getTag_name() {
		return tag_name;
	}
	public void setTag_name(String tag_name) {
		this.tag_name = tag_name;
	}
	public String getText_content() {
		return text_content;
	}
	public void setText_content(String text_content) {
		this.text_content = text_content;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}
}
