/*
 * Book review as returned by the server; every field is a String filled by BaseMessage from the
 * key of the same name, and absent keys leave it null. Getters expose the book id, the author's
 * face and nickname, the time, and the text, image or voice content with its length; the remaining
 * fields are set but have no getter.
 */
package com.norvodor.shuyou.model;

import com.norvodor.shuyou.base.BaseModel;

/**
 * 图书评论，字段名即 JSON 键名
 */
public class Bookreview extends BaseModel {

	private static final long serialVersionUID = 1L;

	private String review_id;
	private String book_id;
	private String reader_id;
	private String username;
	private String nickname;
	private String face_image;
	private String text_content;
	private String image_content;
	private String voice_content;
	private String voice_length;
	private String location;
	private String create_time;
	private String praise_count;
	private String is_private;

	public String getBook_id() {
		return book_id;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getFace_image() {
		return face_image;
	}

	public String getNickname() {
		return nickname;
	}

	public String getText_content() {
		return text_content;
	}

	public String getImage_content() {
		return image_content;
	}

	public String getVoice_content() {
		return voice_content;
	}

	public String getVoice_length() {
		return voice_length;
	}
}
