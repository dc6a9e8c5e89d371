/*
 * Holds one book's catalogue data and reading statistics as plain strings, with getters, setters
 * and a set of COL_ constants that spell the matching key names. getInstance returns one shared
 * instance, and separate instances can still be made with the default constructor. Nothing is
 * parsed or validated, so counts, price and dates stay exactly the strings they were set to.
 */
package com.norvodor.shuyou.model;

import com.norvodor.shuyou.base.BaseModel;

public class Book extends BaseModel {
	/**
	 * Each constant's value equals the name of the field it describes, so a key can be matched to
	 * its field by name. The constant names do not always follow the value, as COL_ID mapping to
	 * "book_id" and COL_RECOMMENTCOUNT mapping to "recommend_count" show.
	 */
	public static final String COL_ID = "book_id";
	public static final String COL_TO_READ_TIME = "toread_time";
	public static final String COL_NAME = "name";
	public static final String COL_ISBN = "isbn";
	public static final String COL_BOOKTYPE = "book_type";
	public static final String COL_AUTHOR = "author";
	public static final String COL_PUBLISHER = "publisher";
	public static final String COL_PUBLISHDATE = "publish_date";
	public static final String COL_PRICE = "price";
	public static final String COL_COVERIMAGE = "cover_image";
	public static final String COL_BRIEFINTRODUCTION = "brief_introduction";
	public static final String COL_READCOUNT = "read_count";
	public static final String COL_READINGCOUNT = "reading_count";
	public static final String COL_TOREADCOUNT = "toread_count";
	public static final String COL_RECOMMENTCOUNT = "recommend_count";
	public static final String COL_RECOMMENTINDEX = "recommend_index";
	public static final String COL_REVIEWCOUNT = "review_count";
	public static final String COL_CHILD_COUNT = "child_count";
	public static final String COL_CREATETIME = "create_time";
	public static final String COL_UPDATETIME = "update_time";

	/**
	 * Created on the first getInstance call and then returned to every later caller, so data set
	 * through it is shared across callers in the process.
	 */
	private static Book book = null;

	public static Book getInstance() {
		if (book == null) {
			book = new Book();
		}
		return book;
	}

	/**
	 * Every field starts null and stays null until its setter runs.
	 */
	private String book_id;
	private String toread_time;
	private String name;
	private String isbn;
	private String book_type;
	private String author;
	private String publisher;
	private String publish_date;
	private String price;
	private String cover_image;
	private String brief_introduction;
	private String read_count;
	private String reading_count;
	private String toread_count;
	private String recommend_count;
	private String recommend_index;
	private String review_count;
	private String child_count;
	private String create_time;
	private String update_time;

	public String getChild_count() {
		return child_count;
	}

	public void setChild_count(String child_count) {
		this.child_count = child_count;
	}

	/**
	 * The accessor names differ from the field: getBookid and setBookid read and write book_id.
	 */
	public String getBookid() {
		return book_id;
	}

	public void setBookid(String bookid) {
		this.book_id = bookid;
	}

	public String getToread_time() {
		return toread_time;
	}

	public void setToread_time(String toread_time) {
		this.toread_time = toread_time;
	}

	public String getIsbn() {
		return isbn;
	}

	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}

	public String getBook_type() {
		return book_type;
	}

	public void setBook_type(String book_type) {
		this.book_type = book_type;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getPublish_date() {
		return publish_date;
	}

	public void setPublish_date(String publish_date) {
		this.publish_date = publish_date;
	}

	/**
	 * Price stays a string exactly as set; no currency or number format is applied.
	 */
	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getCover_image() {
		return cover_image;
	}

	public void setCover_image(String cover_image) {
		this.cover_image = cover_image;
	}

	public String getBrief_introduction() {
		return brief_introduction;
	}

	public void setBrief_introduction(String brief_introduction) {
		this.brief_introduction = brief_introduction;
	}

	/**
	 * Counts are kept as strings, so a caller doing arithmetic must parse them and handle null.
	 */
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

	public String getRecommend_count() {
		return recommend_count;
	}

	public void setRecommend_count(String recommend_count) {
		this.recommend_count = recommend_count;
	}

	public String getRecommend_index() {
		return recommend_index;
	}

	public void setRecommend_index(String recommend_index) {
		this.recommend_index = recommend_index;
	}

	public String getReview_count() {
		return review_count;
	}

	public void setReview_count(String review_count) {
		this.review_count = review_count;
	}

	/**
	 * create_time and update_time are plain strings; no date format is imposed here.
	 */
	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

	/**
	 * getBook_name and setBook_name map to the field name, whose key is COL_NAME, "name".
	 */
	public String getBook_name() {
		return name;
	}

	public void setBook_name(String book_name) {
		this.name = book_name;
	}

}
