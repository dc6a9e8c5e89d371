/*
 * Stores chat messages in a private SQLite database, with one table per reader and customer pair.
 * Each public method first runs the same CREATE TABLE IF NOT EXISTS statement, so any of them can
 * be called first for a new pair. saveMsg appends a row, getMsg reads the newest rows back in
 * chronological order, and clearNewCount marks unread rows as read. The one database handle opened
 * in the constructor is shared by all methods until close is called.
 */
package com.norvodor.shuyou.push.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvodor.shuyou.push.bean.ChatMessage;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MessageDB {

    public static final String MSG_DBNAME = "message.db";

    private SQLiteDatabase db;

    public MessageDB(Context context) {
        db = context.openOrCreateDatabase(MSG_DBNAME,
                Context.MODE_PRIVATE, null);
    }

    // Table names cannot be bound as parameters, so quote them as SQL identifiers
    private static String quoteTableName(String reader_id, String customer_id) {
        // For reader "a" and customer "b" this gives "_a_b" wrapped in double quotes; any double
        // quote inside an id is doubled so it cannot end the identifier early.
        return "\"" + ("_" + reader_id + "_" + customer_id).replace("\"", "\"\"") + "\"";
    }

    public void saveMsg(String reader_id, String customer_id, ChatMessage entity) {
        String tableName = quoteTableName(reader_id, customer_id);
        String sql = "CREATE table IF NOT EXISTS "
                + tableName
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT, " + "date TEXT," + "isCome TEXT,"
                + "message TEXT," + "isNew TEXT,"
                + "from_reader_id TEXT," + "from_bd_user_id TEXT,"
                + "to_reader_id TEXT," + "tag TEXT," + "type TEXT)";
        // Ensures the insert below never hits a missing table; the schema text is repeated in all
        // three methods and must be kept identical.
        db.execSQL(sql);
        sql = "insert into "
                + tableName
                + " (name,date,isCome,message,isNew,from_reader_id,from_bd_user_id,to_reader_id,tag,type) values(?,?,?,?,?,?,?,?,?,?)";
        // Incoming messages are stored as 1 and all others as 0; getMsg turns only 1 back into
        // true.
        int isCome = 0;
        if (entity.isComMeg()) {
            isCome = 1;
        }

        // The order of these values must match the column list of the insert statement, one per
        // placeholder.
        Object[] bindArgs = new Object[] { entity.getNick(),
                entity.getTime_samp(), isCome, entity.getMessage(),
                entity.getIsNew(), entity.getFrom_reader_id(),
                entity.getFrom_bd_user_id(), entity.getTo_reader_id(),
                entity.getTag(), entity.getMsgType() };
        db.execSQL(sql, bindArgs);
    }

    public List<ChatMessage> getMsg(String reader_id, String customer_id, int pager) {
        List<ChatMessage> list = new LinkedList<ChatMessage>();
        ChatMessage entity = null;
        // pager is zero-based and widens the window instead of offsetting it: pager 0 reads up to
        // 10 rows and pager 2 up to 30, so each call also returns every earlier page.
        int num = (pager + 1) * 10;
        String tableName = quoteTableName(reader_id, customer_id);
        String nick;
        long time;
        int isComint;
        String message;
        int isNew;
        boolean isCome;
        String from_reader_id;
        String from_bd_user_id;
        String to_reader_id;
        String tag;
        int type;
        String sql = "CREATE table IF NOT EXISTS " + tableName
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT, " + "date TEXT," + "isCome TEXT,"
                + "message TEXT," + "isNew TEXT,"
                + "from_reader_id TEXT," + "from_bd_user_id TEXT,"
                + "to_reader_id TEXT," + "tag TEXT," + "type TEXT)";
        db.execSQL(sql);
        // Descending order with LIMIT selects the newest num rows; an empty table yields an empty
        // list.
        sql = "SELECT * from " + tableName + " ORDER BY _id DESC LIMIT "
                + num;
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            nick = c.getString(c.getColumnIndex("name"));
            time = c.getLong(c.getColumnIndex("date"));
            isComint = c.getInt(c.getColumnIndex("isCome"));
            message = c.getString(c.getColumnIndex("message"));
            isNew = c.getInt(c.getColumnIndex("isNew"));
            if (isComint == 1) {
                isCome = true;
            } else {
                isCome = false;
            }
            from_reader_id = c.getString(c.getColumnIndex("from_reader_id"));
            from_bd_user_id = c.getString(c.getColumnIndex("from_bd_user_id"));
            to_reader_id = c.getString(c.getColumnIndex("to_reader_id"));
            tag = c.getString(c.getColumnIndex("tag"));
            type = c.getInt(c.getColumnIndex("type"));
            entity = new ChatMessage();
            entity.setNick(nick);
            entity.setTime_samp(time);
            entity.setComMeg(isCome);
            entity.setMessage(message);
            entity.setIsNew(isNew);
            entity.setFrom_reader_id(from_reader_id);
            entity.setFrom_bd_user_id(from_bd_user_id);
            entity.setTo_reader_id(to_reader_id);
            entity.setTag(tag);
            entity.setMsgType(type);
            list.add(entity);
        }
        c.close();
        // Turns the newest-first query result into oldest-first order for display.
        Collections.reverse(list);
        return list;
    }

    public void clearNewCount(String reader_id, String customer_id) {

        String tableName = quoteTableName(reader_id, customer_id);
        String sql = "CREATE table IF NOT EXISTS "
                + tableName
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT, " + "date TEXT," + "isCome TEXT,"
                + "message TEXT," + "isNew TEXT,"
                + "from_reader_id TEXT," + "from_bd_user_id TEXT,"
                + "to_reader_id TEXT," + "tag TEXT," + "type TEXT)";
        db.execSQL(sql);
        // Only rows still flagged 1 are touched; rows that are already 0 are left as they are.
        sql = "update " + tableName + " set isNew=0 where isNew=1";
        db.execSQL(sql);
    }

    public void close() {
        if (db != null)
            db.close();
    }

}
