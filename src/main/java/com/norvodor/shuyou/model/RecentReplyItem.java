/*
 * Holds one reply notification with the same eight values as a recent_reply row. It orders itself
 * by its time string so that sorted lists come out latest first. Time must follow yyyy-MM-dd
 * HH:mm:ss for the ordering to work.
 */
package com.norvodor.shuyou.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class RecentReplyItem implements Comparable<RecentReplyItem>,Serializable {
	private static final long serialVersionUID = 1L;
	private String source_reader_id;
	private String target_reader_id;
	private String type;
	private String review_id;
	private String key_id;
	private String num;
	private String time;
	private String text_content;
	
	/**
	 * Package-private, so only classes in this package can create an empty item.
	 */
	RecentReplyItem(){}
	
	/**
	 * The content argument is stored in text_content, which getText_content returns.
	 */
	public RecentReplyItem(String source_reader_id, String target_reader_id,
			String type, String review_id, String key_id, String num,
			String time, String content) {
		this.source_reader_id = source_reader_id;
		this.target_reader_id = target_reader_id;
		this.type = type;
		this.review_id = review_id;
		this.key_id = key_id;
		this.num = num;
		this.time = time;
		this.text_content = content;
	}
	public String getSource_reader_id() {
		return source_reader_id;
	}
	public void setSource_reader_id(String source_reader_id) {
		this.source_reader_id = source_reader_id;
	}
	public String getTarget_reader_id() {
		return target_reader_id;
	}
	public void setTarget_reader_id(String target_reader_id) {
		this.target_reader_id = target_reader_id;
	}
	public String getText_content() {
		return text_content;
	}
	public void setText_content(String text_content) {
		this.text_content = text_content;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	public String getReview_id() {
		return review_id;
	}

	public void setReview_id(String review_id) {
		this.review_id = review_id;
	}

	public String getKey_id() {
		return key_id;
	}

	public void setKey_id(String key_id) {
		this.key_id = key_id;
	}

	public String getNum() {
		return num;
	}
	public void setNum(String num) {
		this.num = num;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	@Override
	public int compareTo(RecentReplyItem another) {
		// Both times start at 0. If another's time fails to parse, the exception skips the second
		// parse, both stay 0 and the result is 0. If only this item's time fails, it stays 0 and
		// this item sorts after the other.
		long another_time = 0;
		long this_time = 0;
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			another_time = sf.parse(another.getTime()).getTime();
			this_time = sf.parse(this.getTime()).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Example: another at 5000 ms and this at 3000 ms give a diff of 2000 and a result of 1,
		// so this item sorts after the later one.
		long diff = another_time-this_time;
		// newest first; signum avoids int overflow for large differences
		return Long.signum(diff);
	}
	
	
}
