/*
 * Stores one row per conversation in a recent table in the same database file as the chat log.
 * Saving is an upsert by id that adds up unread counts. Reading selects one reader's one-to-one
 * chats and a set of group tags, newest first.
 */
package com.norvodor.shuyou.push.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvodor.shuyou.model.Tag;
import com.norvodor.shuyou.push.bean.RecentItem;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 最近会话，与聊天记录同在 message.db
 */
public class RecentDB {

	private SQLiteDatabase db;

	public RecentDB(Context context) {
		db = context.openOrCreateDatabase(MessageDB.MSG_DBNAME, Context.MODE_PRIVATE, null);
		// id is the primary key, which is what makes REPLACE act as update-or-insert.
		db.execSQL("CREATE table IF NOT EXISTS recent (id TEXT PRIMARY KEY, faceImg TEXT, name TEXT, message TEXT, newNum INTEGER, time INTEGER)");
	}

	/** 按id更新或插入；newNum大于0时累加未读数，为0时清零 */
	public void saveRecent(RecentItem item) {
		// For example, a stored count of 2 and an incoming 1 write 3; an incoming 0 overwrites the
		// stored count with 0.
		if (item.getNewNum() > 0) {
			Cursor c = db.rawQuery("SELECT newNum from recent where id=?", new String[] { item.getId() });
			if (c.moveToNext()) {
				item.setNewNum(item.getNewNum() + c.getInt(0));
			}
			c.close();
		}
		db.execSQL("REPLACE into recent (id,faceImg,name,message,newNum,time) values(?,?,?,?,?,?)",
				new Object[] { item.getId(), item.getFaceImg(), item.getName(), item.getMessage(), item.getNewNum(), item.getTime() });
	}

	/** readerId不为空时取该读者的单聊，tags不为空时取这些群的会话，新的在前 */
	public LinkedList<RecentItem> getRecentList(String readerId, ArrayList<Tag> tags) {
		LinkedList<RecentItem> list = new LinkedList<RecentItem>();
		StringBuilder where = new StringBuilder();
		ArrayList<String> args = new ArrayList<String>();
		if (readerId != null) {
			where.append("substr(id,1,?)=?");
			args.add(Integer.toString(readerId.length() + 1));
			args.add(readerId + "_");
		}
		if (tags != null) {
			for (Tag tag : tags) {
				where.append(where.length() > 0 ? " or " : "").append("id=?");
				args.add(tag.getTag_name());
			}
		}
		// With no reader and no tags there is no condition, so an empty list is returned without a
		// query.
		if (where.length() == 0) {
			return list;
		}
		Cursor c = db.rawQuery("SELECT * from recent where " + where + " ORDER BY time DESC", args.toArray(new String[args.size()]));
		while (c.moveToNext()) {
			list.add(new RecentItem(c.getString(c.getColumnIndex("id")), c.getString(c.getColumnIndex("faceImg")),
					c.getString(c.getColumnIndex("name")), c.getString(c.getColumnIndex("message")),
					c.getInt(c.getColumnIndex("newNum")), c.getLong(c.getColumnIndex("time"))));
		}
		c.close();
		return list;
	}

	public void delRecent(String id) {
		db.execSQL("DELETE from recent where id=?", new Object[] { id });
	}
}
