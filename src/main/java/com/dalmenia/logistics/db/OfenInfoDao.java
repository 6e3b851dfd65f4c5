/*
 * Keeps frequently used entries in tb_ofeninfo, each with its text, a type, a use count and a
 * source. loadOfenInfo finds an entry by text and source, and updateOfenInfoTimes takes that
 * returned map and writes times + 1 back by id. listOfenInfo returns all entries of one type and
 * source, most used first. Every method synchronizes on the static mLock, opens a database from
 * dbHelper and closes it in finally. Failures are logged and reported as false or an empty result
 * instead of being thrown.
 */
package com.dalmenia.logistics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OfenInfoDao {
	private final String TAG = "OfenInfoDao";
	private static final byte[] mLock = new byte[0];// 同步锁
	private DBHelper dbHelper;

	public OfenInfoDao(Context context) {
		dbHelper = new DBHelper(context);
	}

	/**
	 * 添加常用信息
	 * 
	 * @param info
	 *            -- 常用信息
	 * @param type
	 *            -- 信息类型
	 * @param times
	 *            -- 使用次数
	 * @param infofrom
	 *            -- 信息来源
	 */
	public boolean insertOfenInfo(String info, int type, int times, int infofrom) {
		// this.mLock names the static field, so this is the same lock that loadOfenInfo and
		// listOfenInfo use.
		synchronized (this.mLock) {
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			long result = -1;
			try {
				ContentValues values = new ContentValues();
				values.put("info", info);
				values.put("type", type);
				values.put("times", times);
				values.put("infofrom", infofrom);
				// insert returns -1 on failure; result also stays -1 when an exception is thrown,
				// so both cases return false.
				result = db.insert("tb_ofeninfo", null, values);
			} catch (Exception e) {
				Log.i(TAG, "\u6dfb\u52a0\u5e38\u7528\u4fe1\u606f\u5f02\u5e38");
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
			if (result != -1) {
				Log.i(TAG, "\u6dfb\u52a0\u5e38\u7528\u4fe1\u606f\u6210\u529f");
			} else {
				Log.i(TAG, "\u6dfb\u52a0\u5e38\u7528\u4fe1\u606f\u5931\u8d25");
			}
			return (result != -1) ? true : false;
		}
	}

	/**
	 * 更新信息使用次数
	 */
	public boolean updateOfenInfoTimes(Map<String, Object> data) {
		synchronized (this.mLock) {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			int count = -1;
			try {
				ContentValues values = new ContentValues();
				// data must hold "times" as an Integer, as loadOfenInfo puts it.
				int times = ((Integer) data.get("times")).intValue();
				// Example: a map with times 4 stores 5. The new value comes from the caller's map
				// rather than a fresh read, so it is only as current as that map.
				values.put("times", times + 1);
				
				// The Integer id is turned into the bound string argument; a missing id becomes
				// "null", which matches no row.
				String id = String.valueOf(data.get("id"));
				// update returns the count of rows changed, so 0 matches still counts as success;
				// only the initial -1 means failure.
				count = db.update("tb_ofeninfo", values, "id = ?",
						new String[] { id });
			} catch (Exception e) {
				Log.i(TAG, "\u4fee\u6539\u5e38\u7528\u4fe1\u606f\u4f7f\u7528\u6b21\u6570\u5f02\u5e38");
			} finally {
				if (db != null) {
					db.close();
				}
			}
			if (count != -1) {
				Log.i(TAG, "\u4fee\u6539\u5e38\u7528\u4fe1\u606f\u4f7f\u7528\u6b21\u6570\u6210\u529f");
			} else {
				Log.i(TAG, "\u4fee\u6539\u5e38\u7528\u4fe1\u606f\u4f7f\u7528\u6b21\u6570\u5931\u8d25");
			}
			return (count != -1) ? true : false;
		}
	}

	/**
	 * 查询该信息是否存在于表中根据信息和信息来源
	 */
	public Map<String, Object> loadOfenInfo(String info, int infofrom) {
		// Returns an empty map when nothing matches. If several rows match, each overwrites the
		// same keys, so the last row read wins. id, type, times and infofrom are Integers.
		synchronized (OfenInfoDao.mLock) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Map<String, Object> result = new HashMap<String, Object>();
			Cursor c = null;
			try {
				c = db.rawQuery(
						"select id,info,type,times,infofrom from tb_ofeninfo where info = ? and infofrom = ?",
						new String[] { info, String.valueOf(infofrom) });
				while (c.moveToNext()) {
					// Each column is looked up by name and stored only when the cursor has it; the
					// select names all five.
					int idIndex = c.getColumnIndex("id");
					if (idIndex != -1){
						result.put("id", c.getInt(idIndex));
					}
					int infoIndex = c.getColumnIndex("info");
					if (infoIndex != -1){
						result.put("info", c.getString(infoIndex));
					}
					int typeIndex = c.getColumnIndex("type");
					if (typeIndex != -1){
						result.put("type", c.getInt(typeIndex));
					}
					int timesIndex = c.getColumnIndex("times");
					if (timesIndex != -1){
						result.put("times", c.getInt(timesIndex));
					}
					int infofromIndex = c.getColumnIndex("infofrom");
					if (infofromIndex != -1){
						result.put("infofrom", c.getInt(infofromIndex));						
					}
				}
			} catch (Exception e) {
				Log.i(TAG, "\u67e5\u8be2\u5e38\u7528\u4fe1\u606f\u6570\u636e\u5f02\u5e38");
				e.printStackTrace();
			} finally {
				if (c != null){
					c.close();
				}
				if (db != null){
					db.close();
				}
			}
			// After an exception the map may be empty or hold the values read so far.
			return result;
		}
	}

	/**
	 * 加载常用信息列表根据类型和信息来源
	 */
	public ArrayList<HashMap<String, Object>> listOfenInfo(int type, int infofrom) {
		synchronized (OfenInfoDao.mLock) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
			Cursor c = null;
			try {
				// Sorted by times, descending, so the entry used most often comes first.
				c = db.rawQuery("select id,info,type,times,infofrom from tb_ofeninfo where type = ? and infofrom = ?"
						+ " order by times desc", new String[] { String.valueOf(type), String.valueOf(infofrom) });
				while (c.moveToNext()) {
					HashMap<String , Object> obj = new HashMap<String, Object>();
					int index = c.getColumnIndex("id");
					if (index != -1){
						obj.put("id", c.getInt(index));
					}
					index = c.getColumnIndex("info");
					if (index != -1){
						obj.put("info", c.getString(index));
					}
					index = c.getColumnIndex("type");
					if (index != -1){
						obj.put("type", c.getInt(index));
					}
					index = c.getColumnIndex("times");
					if (index != -1){
						obj.put("times", c.getInt(index));
					}
					index = c.getColumnIndex("infofrom");
					if (index != -1){
						obj.put("infofrom", c.getInt(index));
					}
					// Each row gets its own map, with the same keys and Integer types as
					// loadOfenInfo.
					result.add(obj);
				}
			} catch (Exception e) {
				Log.i(TAG, "\u67e5\u8be2\u5e38\u7528\u4fe1\u606f\u5217\u8868\u5f02\u5e38");
				e.printStackTrace();
			} finally {
				if (c != null){
					c.close();
				}
				if (db != null){
					db.close();
				}
			}
			// Empty when nothing matches or an exception occurred; never null.
			return result;
		}
	}
}
