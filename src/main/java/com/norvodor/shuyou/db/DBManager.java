/*
 * Copies a bundled SQLite file from the raw resources into the app's data directory on first use
 * and opens it from there. openDatabase stores the opened handle in the database field, and
 * closeDatabase closes that same handle.
 */
package com.norvodor.shuyou.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.norvodor.shuyou.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DBManager {
	private final  int BUFFER_SIZE = 400000;
	public static final String DB_NAME = "city_name.db"; //保存的数据库文件名
	private static final String PACKAGE_NAME = "com.norvodor.shuyou";  //包名
	/**
	 * getDataDirectory normally returns "/data", so the result is
	 * "/data/data/com.norvodor.shuyou".
	 */
	public static final String DB_PATH = "/data"  
	                                     + Environment.getDataDirectory().getAbsolutePath()  
	                                     + "/" + PACKAGE_NAME;  
	private Context mContext;
	private SQLiteDatabase database;
	public DBManager(Context context) {
		this.mContext = context;
	}
	public void openDatabase() {
		// Stores whatever the private overload returns, so a failed first copy leaves the field
		// null.
		this.database = this.openDatabase(DB_PATH + "/" + DB_NAME);
	}

	/**
	 * The raw resource is copied only when the file is missing. It is streamed in chunks of up to
	 * BUFFER_SIZE bytes. A file already there is opened as it is.
	 */
	private SQLiteDatabase openDatabase(String dbfile) {
		File destFile = new File(dbfile);
		   if (!destFile.exists()) {  //如果文件不存在
			    InputStream is = mContext.getResources().openRawResource(R.raw.city_name);
		    	FileOutputStream fos;
				try {
					fos = new FileOutputStream(dbfile);
					byte[] buffer = new byte[BUFFER_SIZE];  
			        int count = 0;  
			        while ((count = is.read(buffer)) > 0) {  
			          fos.write(buffer, 0, count);  
			        }  
			        fos.close();  
			        is.close();  
			        return SQLiteDatabase.openOrCreateDatabase(dbfile, null);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}  
		    } else {  //文件已存在，直接打开
		    	return SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		    }
		   // Reached only when copying threw, after the exception is printed; the current database
		   // field is returned, which is null on a first call.
		   return database;
		}
	public void closeDatabase() {
		// The isOpen check lets this run twice, or after an open that failed, without error.
		if (this.database != null && this.database.isOpen()) {
			this.database.close();
		}
	}
}
