/*
 * Stores and reads log rows in the tb_log table, each holding a mobile value, a log time and a
 * JSON string. Every method opens its own database handle from dbHelper and closes it before
 * returning. insert, findAll, delete and findCount hold the class-wide mLock while they work;
 * deleteAll does not.
 */
package com.dalmenia.logistics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class LogDao {
	/**
	 * Static, so one monitor is shared by every LogDao instance; the zero-length array serves only
	 * as the lock object.
	 */
	private static final byte[] mLock = new byte[0];
	private DBHelper dbHelper;

	public LogDao(Context context) {
		dbHelper = new DBHelper(context);
	}

	public boolean insert(String mobile, String logTime, String json) {
		synchronized (LogDao.mLock) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			long rowId = -1;
			try {
				ContentValues values = new ContentValues();
				values.put("mobile", mobile);
				values.put("logTime", logTime);
				values.put("json", json);
				// insert returns the new row id, or -1 on failure; "id" is the column SQLite fills
				// with NULL if values were empty.
				rowId = db.insert("tb_log", "id",
						values);
				return rowId == -1 ? false : true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
			// Reached only when an exception was thrown; the finally block has already closed the
			// database.
			return false;
		}
	}

	public void deleteAll() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("delete from tb_log", new Object[0]);
		if (db != null) {
			db.close();
		}
	}

	public ArrayList<HashMap<String, String>> findAll() {
		synchronized (LogDao.mLock) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Rows come back ordered by logTime, largest first.
			Cursor c = db
					.rawQuery(
							"select id,mobile,logTime,json from tb_log order by logTime desc",
							null);
			try {
				ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
				while (c.moveToNext()) {
					HashMap<String, String> data = new HashMap<String, String>();
					// Every column, id included, is read as a string, so each map holds four
					// String entries keyed by column name.
					data.put("id", c.getString(0));
					data.put("mobile", c.getString(1));
					data.put("logTime", c.getString(2));
					data.put("json", c.getString(3));
					list.add(data);
				}
				return list;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
				if (db != null) {
					db.close();
				}
			}
			// null signals a read failure, while an empty table gives an empty list.
			return null;
		}
	}

	public boolean delete(String id) {
		synchronized (LogDao.mLock) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			long daReault = -1;
			try {
				// delete returns the number of rows removed, so an id that matches nothing gives 0
				// and the method still returns true.
				daReault = db.delete("tb_log", "id=?", new String[] { id });
				return daReault == -1 ? false : true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
			return false;
		}
	}

	public int findCount() {
		synchronized (LogDao.mLock) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor c = db.rawQuery("select count(*) from tb_log", null);
			// 初始化返回结果,0表示表中没有数据
			int count = 0;
			try {
				ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
				// count(*) yields exactly one row, so this loop runs once; an empty table leaves
				// count at 0.
				while (c.moveToNext()) {
					count = c.getInt(0);
				}
				return count;
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			} finally {
				if (c != null) {
					c.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
	}
}
