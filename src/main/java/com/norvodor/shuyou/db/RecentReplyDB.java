/*
 * Stores reply notifications in the "recent_reply" table of message.db, one row per source reader,
 * type and review. saveRecent inserts or refreshes a row. The list methods read the rows addressed
 * to a target reader and sort them latest first through RecentReplyItem.compareTo. The count
 * methods report how many of those rows still have a num above "0". Rows of type "5" are kept
 * apart from the lower types: each reader and counter comes in a "< 5" form and an "= 5" form.
 */
package com.norvodor.shuyou.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norvodor.shuyou.model.RecentReplyItem;

import java.util.Collections;
import java.util.LinkedList;

public class RecentReplyDB {
	private SQLiteDatabase db;
	public static final String MSG_DBNAME = "message.db";
	private static final String RECENT_REPLY_TABLE_NAME = "recent_reply";

	public RecentReplyDB(Context context) {
		db = context.openOrCreateDatabase(MSG_DBNAME, Context.MODE_PRIVATE,
				null);
		// Every column except _id is TEXT, so the type and num tests below compare text against
		// string arguments.
		db.execSQL("CREATE table IF NOT EXISTS "
				+ RECENT_REPLY_TABLE_NAME
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,source_reader_id TEXT, target_reader_id TEXT, type TEXT,review_id TEXT,key_id TEXT,num TEXT, time TEXT, content TEXT)");
	}

	public void saveRecent(RecentReplyItem item) {
		// The key is (source_reader_id, type, review_id). On a match only num, time and content
		// change, and the stored target_reader_id and key_id stay as first inserted.
		if (isExist(item)) {
			ContentValues cv = new ContentValues();
			cv.put("num", item.getNum());
			cv.put("time", item.getTime());
			cv.put("content", item.getText_content());
			db.update(RECENT_REPLY_TABLE_NAME, cv,
					"source_reader_id = ? and type = ? and review_id = ?",
					new String[] { item.getSource_reader_id(), item.getType(),
							item.getReview_id() });
		} else {
			db.execSQL(
					"insert into "
							+ RECENT_REPLY_TABLE_NAME
							+ " (source_reader_id, target_reader_id, type,review_id,key_id,num, time, content) values(?,?,?,?,?,?,?,?)",
					new Object[] { item.getSource_reader_id(),
							item.getTarget_reader_id(), item.getType(),
							item.getReview_id(), item.getKey_id(),
							item.getNum(), item.getTime(),
							item.getText_content() });
		}
	}

	public LinkedList<RecentReplyItem> getRecentReplyList(String reader_id) {
		LinkedList<RecentReplyItem> list = new LinkedList<RecentReplyItem>();
		// Under text comparison "1" to "4" fall below "5" and "5" itself does not; a multi-digit
		// value such as "10" also sorts below "5".
		String sql = "SELECT * from " + RECENT_REPLY_TABLE_NAME
				+ " where target_reader_id = ? and type < ? ";
		Cursor c = db.rawQuery(sql,
				new String[] { reader_id, "5" });
		while (c.moveToNext()) {
			String source_reader_id = c.getString(c
					.getColumnIndex("source_reader_id"));
			String target_reader_id = c.getString(c
					.getColumnIndex("target_reader_id"));
			String type = c.getString(c.getColumnIndex("type"));
			String review_id = c.getString(c.getColumnIndex("review_id"));
			String key_id = c.getString(c.getColumnIndex("key_id"));
			String num = c.getString(c.getColumnIndex("num"));
			String time = c.getString(c.getColumnIndex("time"));
			String content = c.getString(c.getColumnIndex("content"));
			RecentReplyItem item = new RecentReplyItem(source_reader_id,
					target_reader_id, type, review_id, key_id, num, time,
					content);
			list.add(item);
		}
		// The order comes from RecentReplyItem.compareTo, which puts the latest time first; with
		// no matching rows the list is empty.
		Collections.sort(list);
		return list;
	}

	/**
	 * 获取书友圈回复数据
	 */
	public LinkedList<RecentReplyItem> getRecentShuyouCircleReplyList(
			String reader_id) {
		// Same mapping as getRecentReplyList, but matches only rows whose type equals "5", the
		// complement of the "< 5" filter there.
		LinkedList<RecentReplyItem> list = new LinkedList<RecentReplyItem>();
		String sql = "SELECT * from " + RECENT_REPLY_TABLE_NAME
				+ " where target_reader_id = ? and type = ? ";
		Cursor c = db.rawQuery(sql,
				new String[] { reader_id, "5" });
		Log.e("dev recent db", " data= " + c.getColumnCount());
		while (c.moveToNext()) {
			String source_reader_id = c.getString(c
					.getColumnIndex("source_reader_id"));
			String target_reader_id = c.getString(c
					.getColumnIndex("target_reader_id"));
			String type = c.getString(c.getColumnIndex("type"));
			String review_id = c.getString(c.getColumnIndex("review_id"));
			String key_id = c.getString(c.getColumnIndex("key_id"));
			String num = c.getString(c.getColumnIndex("num"));
			String time = c.getString(c.getColumnIndex("time"));
			String content = c.getString(c.getColumnIndex("content"));
			RecentReplyItem item = new RecentReplyItem(source_reader_id,
					target_reader_id, type, review_id, key_id, num, time,
					content);
			list.add(item);
		}
		Collections.sort(list);
		return list;
	}
	
	/**
	 * Deletes by the same three-column key that saveRecent and isExist use, so target_reader_id
	 * does not narrow the match.
	 */
	public void delRecent(RecentReplyItem item) {
		db.delete(RECENT_REPLY_TABLE_NAME,
				"source_reader_id = ? and type = ? and review_id = ?",
				new String[] { item.getSource_reader_id(), item.getType(),
						item.getReview_id() });
	}

	private boolean isExist(RecentReplyItem item) {
		String sql = "SELECT * FROM " + RECENT_REPLY_TABLE_NAME
				+ " WHERE source_reader_id = ? and type = ? and review_id = ? ";
		Cursor c = db
				.rawQuery(
						sql,
						new String[] { item.getSource_reader_id(),
								item.getType(), item.getReview_id() });
		return c.moveToFirst();
	}

	/**
	 * Counts matching rows, not the sum of num: two rows with num "3" and "1" give 2. Under text
	 * comparison a row with num "0" is left out and one with "3" is counted.
	 */
	public int getNewReplyMsgCount(String target_id) {
		String sql = "SELECT * FROM " + RECENT_REPLY_TABLE_NAME
				+ " WHERE num > ? and target_reader_id = ? and type < ? ";
		Cursor c = db
				.rawQuery(sql,
						new String[] { "0", target_id, "5" });
		return c.getCount();
	}

	/**
	 * 获取未读书友圈回复消息数
	 */
	public int getNewShuyouCircleReplyMsgCount(String target_id) {
		// Same test as getNewReplyMsgCount, but only for rows whose type equals "5".
		String sql = "SELECT * FROM " + RECENT_REPLY_TABLE_NAME
				+ " WHERE num > ? and target_reader_id = ? and type = ? ";
		Cursor c = db.rawQuery(sql,
				new String[] { "0", target_id, "5" });
		return c.getCount();
	}
	/**
	 * 将书友圈未读消息至0
	 */
	public int clearShuyouReplyMsgCount(String target_id) {
		// The UPDATE targets this reader's type "5" rows whose num is above "0" and sets their num
		// to '0'.
		String sql = "UPDATE "+RECENT_REPLY_TABLE_NAME+" SET num = '0'  WHERE num > ? and target_reader_id = ? and type = ? ";
		Cursor c = db.rawQuery(sql,
				new String[] { "0", target_id, "5" });
		return c.getCount();
	}
	public void close() {
		if (db != null) {
			db.close();
		}
	}
}
