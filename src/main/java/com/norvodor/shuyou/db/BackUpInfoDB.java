/*
 * Keeps text snapshots in a "backup" table inside the app-private message.db, the same file
 * RecentReplyDB opens, with one row per string Id. The constructor opens the file and creates the
 * table if it is missing. saveData writes content by Id, getBackUpData reads it back, and close
 * releases the handle.
 */
package com.norvodor.shuyou.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BackUpInfoDB {
	private SQLiteDatabase db;
	public static final String MSG_DBNAME = "message.db";
	private static final String RECENT_TABLE_NAME = "backup";
	public static final String GUESS_BOOK_DATA_BACK_UP = "guess_book";
	public static final String GUESS_READER_DATA_BACK_UP = "guess_reader";
	public static final String READER_DATA_BACK_UP = "reader";

	public BackUpInfoDB(Context context) {
		db = context.openOrCreateDatabase(MSG_DBNAME, Context.MODE_PRIVATE,
				null);
		// The table has no unique constraint on Id, so saveData keeps one row per Id by checking
		// for it before inserting.
		db.execSQL("CREATE table IF NOT EXISTS "
				+ RECENT_TABLE_NAME
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,Id TEXT, content TEXT)");
	}

	/**
	 * An Id that already has a row gets its content overwritten; a new Id is inserted.
	 */
	public void saveData(String id, String content) {
		if (isExist(id)) {
			ContentValues cv = new ContentValues();
			cv.put("content", content);
			db.update(RECENT_TABLE_NAME, cv, "Id=?", new String[] { id });
		} else {
			db.execSQL("insert into " + RECENT_TABLE_NAME
					+ " (Id,content) values(?,?)", new Object[] { id, content });
		}
	}

	public String getBackUpData(String Id) {
		String sql = "SELECT * FROM " + RECENT_TABLE_NAME + " WHERE Id = ?";
		Cursor c = db.rawQuery(sql, new String[] { Id });
		if(c.moveToFirst()){
			return c.getString(c.getColumnIndex("content"));
		}
		// An Id with no row gives an empty string, not null.
		return "";
	}

	private boolean isExist(String Id) {
		String sql = "SELECT * FROM " + RECENT_TABLE_NAME + " WHERE Id = ?";
		Cursor c = db.rawQuery(sql, new String[] { Id });
		return c.moveToFirst();
	}


	public void close() {
		if (db != null) {
			db.close();
		}
	}
}
