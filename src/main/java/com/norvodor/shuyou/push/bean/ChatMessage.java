/*
 * Holds one chat message as a Serializable bean, with every field marked @Expose for Gson and
 * stored under a short name. The longer-named accessors map onto those short fields. The full
 * constructor takes the sender's reader id, push user id and nickname from the current ReaderInfo,
 * so it builds messages sent by this reader. The no-argument constructor leaves every field at its
 * default, to be filled by setters or deserialization.
 */
package com.norvodor.shuyou.push.bean;

import com.google.gson.annotations.Expose;
import com.norvodor.shuyou.model.ReaderInfo;

import java.io.Serializable;

public class ChatMessage implements Serializable{
	/**
	 * This is the fixed version id for Java serialization; changing it stops objects written under
	 * the old value from being read back.
	 */
	private static final long serialVersionUID = 1L;
	@Expose
	private String rid;// 发送者的ID ,这里是读者ID
	@Expose
	private String uid;// 发送者的ID ,这里是Bd的ID
	@Expose
	private String torid;// 接受者的ID ，这里是读者ID，tag优于此项
	@Expose
	private String nick;// 发送者的昵称
	@Expose
	private long time;// 发送的时间
	@Expose
	private String msg;// 发送的消息内容
	@Expose
	private String tag;// 群聊的tag。
	@Expose
	private boolean isCom;// 是否比比较谁发的这条消息,ture则是接受的消息，false则是自己发送的
	@Expose
	private int isNew;// 是否是新的消息，0是isOLD,1是isNew,后台使用
	@Expose
	private int type;// 消息类型

	public ChatMessage() {
		super();
	}

	public ChatMessage(String to_reader_id, long time_samp, String message,
			String tag, boolean isComeMsg, int isNew, int msgType) {
		super();
		// The sender fields are copied from the ReaderInfo singleton at construction time, not
		// read again later.
		this.rid = ReaderInfo.getInstance().getReader_id();
		this.uid = ReaderInfo.getInstance().getBd_user_id();
		this.torid = to_reader_id;
		this.nick = ReaderInfo.getInstance().getNickname();
		this.time = time_samp;
		this.msg = message;
		this.tag = tag;
		this.isCom = isComeMsg;
		this.isNew = isNew;
		this.type = msgType;
	}

	public String getFrom_reader_id() {
		return rid;
	}

	public void setFrom_reader_id(String from_reader_id) {
		this.rid = from_reader_id;
	}

	public String getFrom_bd_user_id() {
		return uid;
	}

	public void setFrom_bd_user_id(String from_bd_user_id) {
		this.uid = from_bd_user_id;
	}

	public String getTo_reader_id() {
		return torid;
	}

	public void setTo_reader_id(String to_reader_id) {
		this.torid = to_reader_id;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public long getTime_samp() {
		return time;
	}

	public void setTime_samp(long time_samp) {
		this.time = time_samp;
	}

	public String getMessage() {
		return msg;
	}

	public void setMessage(String message) {
		this.msg = message;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Returns isCom: true for a received message, as the recent-chat receive path sets it.
	 */
	public boolean isComMeg() {
		return isCom;
	}

	public void setComMeg(boolean isComMeg) {
		this.isCom = isComMeg;
	}

	public int getIsNew() {
		return isNew;
	}

	public void setIsNew(int isNew) {
		this.isNew = isNew;
	}

	public int getMsgType() {
		return type;
	}

	public void setMsgType(int msgType) {
		this.type = msgType;
	}

	@Override
	public String toString() {
		// The text leaves out isCom, isNew and type.
		return "Message [from_read_Id=" + rid + ",to_reader_id=" + torid
				+ ",from_user_id=" + uid + ", nick=" + nick + ", time_samp="
				+ time + ", message=" + msg + ", tag=" + tag + "]";
	}

}
