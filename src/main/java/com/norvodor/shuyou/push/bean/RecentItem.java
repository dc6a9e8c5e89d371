/*
 * Holds one row of the recent-conversation list as RecentDB stores it and RecentAdapter shows it.
 * Every field is fixed at construction except the unread count.
 */
package com.norvodor.shuyou.push.bean;

/**
 * 最近会话：单聊的id为 自己id_对方id，群聊的id为群的tag
 */
public class RecentItem {
	private String id;
	private String faceImg;
	private String name;
	private String message;
	/**
	 * Unread count; RecentDB adds the stored value to it before writing.
	 */
	private int newNum;
	/**
	 * Milliseconds since the epoch, used both for ordering and for display.
	 */
	private long time;

	public RecentItem(String id, String faceImg, String name, String message, int newNum, long time) {
		this.id = id;
		this.faceImg = faceImg;
		this.name = name;
		this.message = message;
		this.newNum = newNum;
		this.time = time;
	}

	public String getId() {
		return id;
	}

	public String getFaceImg() {
		return faceImg;
	}

	public String getName() {
		return name;
	}

	public String getMessage() {
		return message;
	}

	public int getNewNum() {
		return newNum;
	}

	public void setNewNum(int newNum) {
		this.newNum = newNum;
	}

	public long getTime() {
		return time;
	}
}
