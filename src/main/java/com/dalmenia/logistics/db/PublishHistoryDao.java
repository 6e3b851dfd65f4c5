/*
 * Keeps a local history of published freight listings in the tb_publishhistory table and reads it
 * back as maps of column name to text. Each method opens a database through DBHelper, does one
 * query or write, and closes it again. Every method except deleteAll holds the class-wide lock
 * while it does this. isSame and sameRecordId look for a stored row whose joined field text equals
 * a string built by the caller, and return that row's PublishTime or id. updateSameRecordTime can
 * then stamp that id with the current time, which is the value isSame later parses back as a long.
 */
package com.dalmenia.logistics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalmenia.logistics.util.TipUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class PublishHistoryDao {
	/**
	 * Static, so one monitor serialises database access across every instance; the empty array is
	 * only used as a lock object.
	 */
	private static final byte[] mLock = new byte[] {};
	private DBHelper dbHelper;

	public PublishHistoryDao(Context context) {
		this.dbHelper = new DBHelper(context);
	}

	/**
	 * Stores one listing with state fixed at "0". Returns true when SQLite reports a new row id,
	 * and false when insert returns -1 or any step throws. The login name, mobile and three phone
	 * arguments are trimmed, so a null in any of them throws a NullPointerException, which is
	 * caught and yields false with no row written.
	 */
	public boolean insert(String intCol, String charProvFrom,
			String charCityFrom, String charOtherCityFrom, String charProvTo,
			String charCityTo, String charOtherCityTo, String charContactor,
			String charLoginName, String showLoginName, String charMobile,
			String showMobile, String charPhone1, String showPhone1,
			String charPhone2, String showPhone2, String charPhone3,
			String showPhone3, String charName, String trucktype,
			String length, String weightcarry, String unitgoods,
			String goodstype, String freight, String showTruck,
			String showLocation,String publishtime) {
		synchronized (mLock) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			long l = -1;
			try {
				
				ContentValues cv = new ContentValues();
				cv.put("intCol", intCol);
				cv.put("charProvFrom", charProvFrom);
				cv.put("charCityFrom", charCityFrom);
				cv.put("charOtherCityFrom", charOtherCityFrom);
				cv.put("charProvTo", charProvTo);
				cv.put("charCityTo", charCityTo);
				cv.put("charOtherCityTo", charOtherCityTo);
				cv.put("charContactor", charContactor);
				cv.put("charLoginName", charLoginName.trim());
				cv.put("showLoginName", showLoginName);
				cv.put("charMobile", charMobile.trim());
				cv.put("showMobile", showMobile);
				cv.put("charPhone1", charPhone1.trim());
				cv.put("showPhone1", showPhone1);
				cv.put("charPhone2", charPhone2.trim());
				cv.put("showPhone2", showPhone2);
				cv.put("charPhone3", charPhone3.trim());
				cv.put("showPhone3", showPhone3);
				cv.put("charName", charName);
				cv.put("TruckType",trucktype );
				cv.put("TruckLength",length );
				cv.put("GoodsWeight", weightcarry );
				cv.put("GoodsUnit",unitgoods );
				cv.put("GoodsType",goodstype );
				cv.put("GoodsPrice",freight );
				cv.put("state", "0");
				cv.put("showTruck", showTruck);
				cv.put("showLocation", showLocation);
				cv.put("PublishTime", publishtime);
				// The "id" null-column argument only matters for an empty ContentValues, and every
				// column has been put above.
				l = db.insert("tb_publishhistory", "id", cv);
				return l != -1;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					// Runs before the value from the try is handed back, so the handle is closed
					// on success and on failure alike.
					db.close();
				}
			}
			return false;
		}
	}
	/**
	 * Returns every stored listing, newest PublishTime first, with ties ordered by ascending id
	 * and then descending state. An empty table gives an empty list, and an exception while
	 * reading gives null.
	 */
	public ArrayList<HashMap<String, String>> findPublish() {
		
		synchronized (mLock) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery("select id,intCol,charProvFrom,charCityFrom,charOtherCityFrom,charProvTo,charCityTo,charOtherCityTo,charContactor,"
					+ "charLoginName,showLoginName,charMobile,showMobile,charPhone1,showPhone1,charPhone2,showPhone2,charPhone3,showPhone3,charName,"
					+ "TruckType,TruckLength,GoodsWeight,GoodsUnit,GoodsType,GoodsPrice,state,showTruck,showLocation,PublishTime "
					+ " from tb_publishhistory  order by PublishTime desc,id,state desc", null);
			try {
				ArrayList<HashMap<String, String>> al = new ArrayList<HashMap<String, String>>();
				while (cursor.moveToNext()) {
					HashMap<String, String> map = new HashMap<String, String>();
					// Indices follow the select list above, so adding or reordering a selected
					// column means shifting every index below it.
					map.put("id", String.valueOf(cursor.getInt(0)));
					map.put("intCol", cursor.getString(1));
					map.put("charProvFrom", cursor.getString(2));
					map.put("charCityFrom", cursor.getString(3));
					map.put("charOtherCityFrom", cursor
							.getString(4));
					map.put("charProvTo", cursor.getString(5));
					map.put("charCityTo", cursor.getString(6));
					map.put("charOtherCityTo", cursor.getString(7));
					map.put("charContactor", cursor.getString(8));
					map.put("charLoginName", cursor.getString(9));
					map.put("showLoginName", cursor.getString(10));
					map.put("charMobile", cursor.getString(11));
					map.put("showMobile", cursor.getString(12));
					map.put("charPhone1", cursor.getString(13));
					map.put("showPhone1", cursor.getString(14));
					map.put("charPhone2", cursor.getString(15));
					map.put("showPhone2", cursor.getString(16));
					map.put("charPhone3", cursor.getString(17));
					map.put("showPhone3", cursor.getString(18));
					map.put("charName", cursor.getString(19));
					map.put("TruckType",cursor.getString(20) );
					map.put("TruckLength",cursor.getString(21) );
					map.put("GoodsWeight", cursor.getString(22));
					map.put("GoodsUnit",cursor.getString(23) );
					map.put("GoodsType",cursor.getString(24));
					map.put("GoodsPrice", cursor.getString(25));
					map.put("state", cursor.getString(26));
					map.put("showTruck", cursor.getString(27));
					map.put("showLocation", cursor.getString(28));
					map.put("PublishTime", cursor.getString(29));
					al.add(map);
				}
				return al;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
			return null;
		}
	}
	/**
	 * Returns the PublishTime of the first row whose joined field text equals obj. It returns 0
	 * when no row matches, when that time is not a number, or when the read fails.
	 */
	public long isSame(String obj){
		long puishTime=0;
		synchronized (mLock) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery("select intCol,charProvFrom,charCityFrom,charOtherCityFrom,charProvTo,charCityTo,charOtherCityTo,charContactor,charLoginName,showLoginName,charMobile,showMobile,charPhone1,showPhone1,charPhone2,showPhone2,charPhone3,showPhone3,charName,TruckType,TruckLength,GoodsWeight,GoodsUnit,GoodsType,GoodsPrice,PublishTime from tb_publishhistory", null);
			TipUtil.PrintLog("PublishDao-isSame", obj);
			try {
				while(cursor.moveToNext()) {
					// Joins columns 0 to 24, which is every selected field except PublishTime; a
					// null column is appended as the text "null".
					String str=cursor.getString(0)+cursor.getString(1)+cursor.getString(2)+cursor.getString(3)+cursor.getString(4)+cursor.getString(5)+cursor.getString(6);
					str+=cursor.getString(7)+cursor.getString(8)+cursor.getString(9)+cursor.getString(10)+cursor.getString(11)+cursor.getString(12)+cursor.getString(13);
					str+=cursor.getString(14)+cursor.getString(15)+cursor.getString(16)+cursor.getString(17)+cursor.getString(18)+cursor.getString(19)+cursor.getString(20);
					str+=cursor.getString(21)+cursor.getString(22)+cursor.getString(23)+cursor.getString(24);
					// Removing every "null" lets a row with null columns match an obj built
					// without them. For example, columns "1", null, "Hubei" join to "1nullHubei"
					// and compare as "1Hubei".
					if(str.toString().trim().replaceAll("null","").equals(obj)){
						// 第一条相同记录的发布时间
						puishTime=Long.valueOf(cursor.getString(25));
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(cursor!= null){
					cursor.close();
				}
				if(db!=null){
					db.close();
				}
			}
			return puishTime;
		}
	}
	/**
	 * Works like isSame but returns the matching row's id, or an empty string when nothing
	 * matches. Here the joined text is only trimmed, so a null column stays in it as "null", and
	 * obj must contain that text to match.
	 */
	public String sameRecordId(String obj){
		String id="";
		synchronized (mLock) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery("select id,intCol,charProvFrom,charCityFrom,charOtherCityFrom,charProvTo,charCityTo,charOtherCityTo,charContactor,charLoginName,showLoginName,charMobile,showMobile,charPhone1,showPhone1,charPhone2,showPhone2,charPhone3,showPhone3,charName,TruckType,TruckLength,GoodsWeight,GoodsUnit,GoodsType,GoodsPrice,PublishTime from tb_publishhistory", null);
			try {
				while(cursor.moveToNext()) {
					// Starts at column 1 to leave out id, and stops at 25 so PublishTime takes no
					// part in the comparison.
					String str=cursor.getString(1)+cursor.getString(2)+cursor.getString(3)+cursor.getString(4)+cursor.getString(5)+cursor.getString(6)+cursor.getString(7);
					str+=cursor.getString(8)+cursor.getString(9)+cursor.getString(10)+cursor.getString(11)+cursor.getString(12)+cursor.getString(13)+cursor.getString(14);
					str+=cursor.getString(15)+cursor.getString(16)+cursor.getString(17)+cursor.getString(18)+cursor.getString(19)+cursor.getString(20)+cursor.getString(21);
					str+=cursor.getString(22)+cursor.getString(23)+cursor.getString(24)+cursor.getString(25);
					if(str.toString().trim().equals(obj)){
						id=String.valueOf(cursor.getInt(0));
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(cursor!= null){
					cursor.close();
				}
				if(db!=null){
					db.close();
				}
			}
			return id;
		}
		
	}
	/**
	 * SQLiteDatabase.delete returns the number of rows removed, never -1. This therefore returns
	 * true whenever no exception is thrown, even when no row had that id.
	 */
	public boolean delete(String id) {
		synchronized (mLock) {
			int l = -1;
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				l = db.delete("tb_publishhistory", "id=?",
						new String[] { id });
				return l != -1;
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
	/**
	 * Empties the whole table without taking mLock.
	 */
	public void deleteAll() {
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	db.execSQL("delete from tb_publishhistory");
    	if(db!=null){
    		db.close();
    	}
    }
	/**
	 * Writes the current epoch milliseconds as text, the form isSame reads back with Long.valueOf.
	 * As with delete, this returns true whenever update does not throw, even if no row matched.
	 */
	public boolean updateSameRecordTime(String id){
		synchronized (mLock) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			int l = -1;
			try {
				ContentValues cv = new ContentValues();
				cv.put("PublishTime", String.valueOf(System.currentTimeMillis()));
				l = db.update("tb_publishhistory", cv, "id=?",
						new String[] { id });
				return l != -1;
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
		synchronized (mLock) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// count(*) always yields exactly one row, so the loop reads the single count once. An
			// exception returns 0 after the finally block has closed both handles.
			Cursor cursor = db.rawQuery("select count(*) from tb_publishhistory", null);
			int counts = 0;
			try {
				ArrayList<HashMap<String, String>> al = new ArrayList<HashMap<String, String>>();
				while (cursor.moveToNext()) {
					counts = cursor.getInt(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
			return counts;

		}
	}
}
