/*
 * Holds one reader's profile, counters, login flag and last location, with COL_ constants naming
 * the keys for most string fields. getInstance returns one lazily created shared instance, so a
 * login flag or location set in one place can be read in another. The default constructor still
 * makes independent objects. Values are stored as given, without parsing.
 */
package com.norvodor.shuyou.model;

import com.baidu.location.BDLocation;
import com.norvodor.shuyou.base.BaseModel;

import java.io.Serializable;

public class ReaderInfo extends BaseModel implements Serializable{
	/**
	 * Most constant values equal their field names, but not all. COL_BD_USER_ID and
	 * COL_BD_CHANNEL_ID map to user_id and channel_id, which are read through getBd_user_id and
	 * getBd_channel_id.
	 */
	public static final String COL_READER_ID = "reader_id";
	public static final String COL_SID = "sid";
	public static final String COL_NAME = "username";
	public static final String COL_NICK = "nickname";
	public static final String COL_BIRTH = "birthday";
	public static final String COL_SEX = "sex";
	public static final String COL_FACEURL = "face_image";
	public static final String COL_READLEVEL = "reader_level";
	public static final String COL_FRIENDCOUNT = "friend_count";
	public static final String COL_FANSCOUNT = "fans_count";
	public static final String COL_PERSONALITY = "personality_sign";
	public static final String COL_CITY = "city";
	public static final String COL_ADDRESS = "address";
	public static final String COL_CHILD_COUNT = "child_count";
	/**
	 * COL_CHILD_ADDRESS has the same value as COL_ADDRESS, "address", so both name the one address
	 * field.
	 */
	public static final String COL_CHILD_ADDRESS = "address";
	public static final String COL_BD_USER_ID = "user_id";
	public static final String COL_BD_CHANNEL_ID = "channel_id";

	public static final String COL_ID = "id";
	public static final String COL_INTEREST = "interest_type";
	public static final String COL_USERTYPE = "user_type";
	public static final String COL_READ_COUNT = "read_count";
	/**
	 * The value is "toread_count", the same as the toread_count field; reading_count has no
	 * constant of its own.
	 */
	public static final String COL_READING_COUNT = "toread_count";

	/**
	 * Kept at 1L, so serialized ReaderInfo data is read back only by a class with the same value.
	 */
	private static final long serialVersionUID = 1L;
	private static ReaderInfo reader = null;

	/**
	 * Starts false on every instance, the shared one included, until setLogin runs.
	 */
	private boolean isLogin = false;
	
	/**
	 * id is separate from reader_id, and each has its own key: COL_ID is "id" and COL_READER_ID is
	 * "reader_id".
	 */
	private String id;
	private String reader_id;
	private String sid;
	private String username;
	private String nickname;
	private String birthday;
	private String sex;
	private String face_image;
	private String reader_level;
	private String friend_count;
	private String fans_count;
	private String personality_sign;
	private String city;
	/**
	 * Null until setLocation is called, so callers of getLocation must handle null.
	 */
	private BDLocation location = null;// 位置信息
	private String address;
	
	/**
	 * user_type, child_count and interest_type are free strings; this class does not restrict
	 * their values.
	 */
	private String user_type;
	private String child_count;
	private String interest_type;
	private String read_count;
	private String reading_count;
	private String toread_count;
	
	private String user_id;
	private String channel_id;
	
	public static ReaderInfo getInstance() {
		if (reader == null) {
			reader = new ReaderInfo();
		}
		return reader;
	}

	public String getBd_user_id() {
		return user_id;
	}

	public void setBd_user_id(String bd_user_id) {
		this.user_id = bd_user_id;
	}

	public String getBd_channel_id() {
		return channel_id;
	}

	public void setBd_channel_id(String bd_channel_id) {
		this.channel_id = bd_channel_id;
	}

	public BDLocation getLocation() {
		return location;
	}

	public void setLocation(BDLocation location) {
		this.location = location;
	}

	public String getAddress() {
		return address;
	}
	
	public String getUser_type() {
		return user_type;
	}

	public void setUser_type(String user_type) {
		this.user_type = user_type;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getInterest_type() {
		return interest_type;
	}

	public void setInterest_type(String interest_type) {
		this.interest_type = interest_type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	/**
	 * Returns a Boolean boxed from the primitive field, so it is never null.
	 */
	public Boolean getLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin =  isLogin;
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

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getFace_image() {
		return face_image;
	}

	public void setFace_image(String face_image) {
		this.face_image = face_image;
	}

	public String getFans_count() {
		return fans_count;
	}

	public void setFans_count(String fans_count) {
		this.fans_count = fans_count;
	}

	public String getFriend_count() {
		return friend_count;
	}

	public void setFriend_count(String friend_count) {
		this.friend_count = friend_count;
	}

	public String getPersonality_sign() {
		return personality_sign;
	}

	public void setPersonality_sign(String personality_sign) {
		this.personality_sign = personality_sign;
	}

	public String getReader_level() {
		return reader_level;
	}

	public void setReader_level(String reader_level) {
		this.reader_level = reader_level;
	}

	public String getReader_id() {
		return reader_id;
	}

	public void setReader_id(String reader_id) {
		this.reader_id = reader_id;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getRead_count() {
		return read_count;
	}

	public void setRead_count(String read_count) {
		this.read_count = read_count;
	}

	public String getReading_count() {
		return reading_count;
	}
	
	public void setReading_count(String reading_count) {
		this.reading_count = reading_count;
	}
	
	public String getToread_count() {
		return toread_count;
	}

	public void setToread_count(String toread_count) {
		this.toread_count = toread_count;
	}
	
	public String getChild_count() {
		return child_count;
	}

	public void setChild_count(String child_count) {
		this.child_count = child_count;
	}

}
