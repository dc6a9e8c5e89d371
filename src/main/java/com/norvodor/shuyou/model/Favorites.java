/*
 * One favorite of any kind in a single flat model. Quote, topic and activity fields sit side by
 * side, and keys absent for a given kind leave their fields null. No getters are declared.
 */
package com.norvodor.shuyou.model;

import com.norvodor.shuyou.base.BaseModel;

/**
 * 收藏（每日一句、话题、活动），字段名即 JSON 键名
 */
public class Favorites extends BaseModel {

	private static final long serialVersionUID = 1L;

	private String id;
	private String content;
	private String image_name;
	private String is_collect;
	private String topic_id;
	private String title;
	private String group_name;
	private String update_time;
	private String image_content;
	private String praise_count;
	private String reply_count;
	private String group_id;
	private String activity_id;
	private String image;
	private String begintime;
	private String endtime;
	private String address;
}
