/*
 * Stores search history rows in the tb_searchhistory table through a DBHelper database and reads
 * them back as string maps, key strings or a row count. Each method opens its own database handle
 * and closes it before returning, so no connection is kept between calls. Insert, delete, listing
 * and counting run inside a block synchronized on one static lock shared by all instances, while
 * deleteAll runs without it. Both listing methods return the newest rows first by ordering on id
 * descending.
 */
package com.dalmenia.logistics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 搜索记录数据表DAO 对表的一些增删改查等操作
 */
public class SearchHistoryDao {
	private DBHelper dbHelper;
	/**
	 * Static, so every DAO instance, even one built from a different context, locks on the same
	 * object.
	 */
	private static final byte[] mLock = new byte[0];

	public SearchHistoryDao(Context context) {
		dbHelper = new DBHelper(context);
	}

	/**
	 * 删除本地历史记录的全部数据
	 */
	public void deleteAll() {
		SQLiteDatabase dbWriter = dbHelper.getWritableDatabase();
		// The empty bind array matches a statement with no placeholders; every row is removed.
		dbWriter.execSQL("delete from tb_searchhistory", new Object[] {});
		if (dbWriter != null)
			dbWriter.close();
	}

	/**
	 * 添加搜索记录
	 * 
	 * @param info
	 *            信息
	 * @param froms
	 *            起始地
	 * @param tos
	 *            目的地
	 * @param fromText
	 *            起始地显示的地址信息
	 * @param toText
	 *            目的地显示的地址信息
	 */
	public boolean insert(String info, String froms, String tos,
			String fromText, String toText, String keyWord, String intCol) {
		boolean flag = false;
		synchronized (mLock) {
			SQLiteDatabase dbWriter = dbHelper.getWritableDatabase();
			try {
				
				
					ContentValues contentValues = new ContentValues();
					contentValues.put("info", info);
					contentValues.put("froms", froms);
					contentValues.put("tos", tos);
					contentValues.put("fromText", fromText);
					contentValues.put("toText", toText);
					contentValues.put("keyWord", keyWord);
					contentValues.put("intCol", intCol);
					// "id" is the nullColumnHack SQLite needs when no values are given; the result
					// is true only when insert returns a row id other than -1.
					flag = dbWriter.insert("tb_searchhistory", "id",
							contentValues) != -1;
				
			} catch (Exception e) {
				e.printStackTrace();
				flag = false;
			} finally {
				if (dbWriter != null)
					dbWriter.close();
			}
		}
		return flag;
	}

	/**
	 * 查询所有的搜索历史记录列表
	 * 
	 * @return 搜索历史记录列表
	 */
	public ArrayList<HashMap<String, String>> findSearch() {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		synchronized (mLock) {
			SQLiteDatabase dbReader = dbHelper.getReadableDatabase();
			Cursor cursor = dbReader
					.rawQuery(
							"select id,info,froms,tos,fromText,toText,keyWord,intCol from tb_searchhistory order by id desc",
							null);
			try {

				// An exception partway through stops reading but keeps the rows already added, so
				// a partial list can be returned; an empty table gives an empty list.
				while (cursor.moveToNext()) {
					HashMap<String, String> map = new HashMap<String, String>();
					// The integer id is turned into a string so that every map value has the same
					// type.
					map.put("id", String.valueOf(cursor.getInt(0)));
					map.put("info", cursor.getString(1));
					map.put("froms", cursor.getString(2));
					map.put("tos", cursor.getString(3));
					map.put("fromText", cursor.getString(4));
					map.put("toText", cursor.getString(5));
					map.put("keyWord", cursor.getString(6));
					map.put("intCol", cursor.getString(7));
					list.add(map);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
				if (dbReader != null)
					dbReader.close();
			}
			return list;
		}

	}

	/**
	 * Builds one key per row from the four display columns, newest first, giving strings that can
	 * be compared against other entries.
	 */
	public ArrayList<String> tableHashList() {
		ArrayList<String> list = new ArrayList<String>();
		synchronized (mLock) {
			SQLiteDatabase dbReader = dbHelper.getReadableDatabase();
			Cursor cursor = dbReader
					.rawQuery(
							"select fromText,toText,keyWord,intCol from tb_searchhistory order by id desc",
							null);
			try {
				while (cursor.moveToNext()) {
					// A null column becomes the text "null" through concatenation, e.g. "A", "B",
					// null, "1" gives "ABnull1"; trim removes only outer whitespace.
					String key = (cursor.getString(0) + cursor.getString(1)
							+ cursor.getString(2) + cursor.getString(3)).trim();
					list.add(key);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
				if (dbReader != null)
					dbReader.close();
			}
		}
		return list;
	}

	/**
	 * 根据id删除一条搜索历史记录
	 */
	public boolean delete(String id) {
		boolean flag = false;
		synchronized (mLock) {
			SQLiteDatabase dbWriter = dbHelper.getWritableDatabase();
			try {
				// The id is bound as a parameter; the result is true unless an exception is
				// thrown.
				flag = dbWriter.delete("tb_searchhistory", "id=?",
						new String[] { id }) != -1;
			} catch (Exception e) {
				e.printStackTrace();
				flag = false;
			} finally {
				if (dbWriter != null)
					dbWriter.close();
			}
		}
		return flag;
	}

	/**
	 * Returns the number of stored rows, or 0 when the query fails.
	 */
	public int findCount() {
		synchronized (mLock) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery("select count(*) from tb_searchhistory",
					null);
			int num = 0;
			try {
				ArrayList<String> list = new ArrayList<String>();
				// count(*) yields exactly one row, so this loop assigns num once.
				while (cursor.moveToNext()) {
					num = cursor.getInt(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				num = 0;
			} finally {
				if (cursor != null)
					cursor.close();
				if (db != null)
					db.close();
			}
			return num;
		}
	}

}
