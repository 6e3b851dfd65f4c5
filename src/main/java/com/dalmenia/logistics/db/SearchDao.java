/*
 * Collects search criteria in the tb_search table and later moves them into the history kept by
 * SearchHistoryDao. UpdateToSearchHistory reads every row through findSearch and turns each one
 * into a JSON request map, JSON origin and destination lists, short place texts and a keyword
 * string. It passes these to historyDao.insert and then empties tb_search. tableHashList gives one
 * normalised string per row so that callers can compare criteria. Each method opens and closes its
 * own database handle, and every method except deleteAll holds the class-wide lock.
 */
package com.dalmenia.logistics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.util.TipUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchDao {
	/**
	 * Static, so all SearchDao instances share it. Java monitors are reentrant, which lets
	 * UpdateToSearchHistory call findSearch while it already holds this lock.
	 */
	private static final byte[] mLock = new byte[] {};
	private DBHelper dbHelper;
	private SearchHistoryDao historyDao;

	public SearchDao(Context context) {
		this.dbHelper = new DBHelper(context);
		this.historyDao = new SearchHistoryDao(context);
	}
	/**
	 * Does not take mLock itself; UpdateToSearchHistory calls it while already holding the lock.
	 */
	public void deleteAll() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("delete from tb_search");
		if(db!=null){
			db.close();
		}
	}
	
	/**
	 * Saves one set of criteria, and returns true only when SQLite gives back a new row id; any
	 * exception yields false.
	 */
	public boolean insert(String intCol, String charProvFrom,
		String charCityFrom, String charOtherCityFrom, String charProvTo,
		String charCityTo, String charOtherCityTo, String GoodsType, String TruckType) {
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
				cv.put("GoodsType", GoodsType);
				cv.put("TruckType", TruckType);
				l = db.insert("tb_search", "id", cv);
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
	 * Returns all rows, newest id first, as maps keyed by column name. The list is created before
	 * the lock is taken, so a failure part-way through returns the rows read so far rather than
	 * null.
	 */
	public ArrayList<HashMap<String, String>> findSearch() {
		ArrayList<HashMap<String, String>> al = new ArrayList<HashMap<String, String>>();
		synchronized (mLock) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery("select id,intCol,charProvFrom,"
					+ "charCityFrom,charOtherCityFrom,charProvTo,"
					+ "charCityTo,charOtherCityTo,GoodsType,TruckType,TruckLength "
					+ "from tb_search order by id desc", null);
			try {
				while (cursor.moveToNext()) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("id", String.valueOf(cursor.getInt(0)));
					map.put("intCol", cursor.getString(1));
					map.put("charProvFrom", cursor.getString(2));
					map.put("charCityFrom", cursor.getString(3));
					map.put("charOtherCityFrom", cursor.getString(4));
					map.put("charProvTo", cursor.getString(5));
					map.put("charCityTo", cursor.getString(6));
					map.put("charOtherCityTo", cursor.getString(7));
					map.put("GoodsType", cursor.getString(8));
					map.put("TruckType", cursor.getString(9));
					map.put("TruckLength", cursor.getString(10));
					al.add(map);
				}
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
			return al;

		}
	}
	
	/**
	 * 把 tb_search 中的记录转存到搜索历史，然后清空 tb_search
	 */
	public void UpdateToSearchHistory(){
		synchronized (mLock) {
			// mLock is held from the read to the clearing, so a row inserted meanwhile is not lost.
			ArrayList<HashMap<String, String>> list = findSearch();
			// With no rows, nothing is copied and deleteAll is skipped.
			if(list!=null&&list.size()>0){
				TipUtil.PrintLog("list", list.size()+"");
				for(int i=0;i<list.size();i++){
					HashMap<String, String> map = new HashMap<String, String>();
					HashMap<String, String> recordInfo= list.get(i);
					String intCol= Global.getString(recordInfo.get("intCol"));
					map.put("intCol", intCol);
					TipUtil.PrintLog("intCol", intCol);
					//0 货物类型
					String GoodsType= Global.getString(recordInfo.get("GoodsType")).replace("不限", "");
					map.put("GoodsType", GoodsType);
					//1 货物重量
					map.put("GoodsWeight1", "");
					map.put("GoodsWeight2", "");	
				
					//2 货物体积
					map.put("GoodsVolumn1", "");
					map.put("GoodsVolumn2", "");
					//车辆类型
					String TruckType=Global.getString(recordInfo.get("TruckType")).replace("不限", "");
					map.put("TruckType", TruckType);
					//车长
					String TruckLength=Global.getString(recordInfo.get("TruckLength")).replace("不限", "").replace("米", "");
					map.put("TruckLength1", TruckLength);
					map.put("TruckLength2", "");
					//lastRecordId
					map.put("lastRecordId", "");
					//pageSize
					map.put("pageSize", "10");
					String info = JSON.toJSONString(map);
					TipUtil.PrintLog("info", info);
								
					//出发地
					ArrayList<HashMap<String, Object>> alfrom = new ArrayList<HashMap<String, Object>>();
					HashMap<String, Object> mapfrom = new HashMap<String, Object>();
					String charProvFrom=Global.getString(recordInfo.get("charProvFrom"));
					// 全国 is removed from the city and other-city values but not from the province.
					String charCityFrom=Global.getString(recordInfo.get("charCityFrom")).replace("全国", "");
					String charOtherCityFrom=Global.getString(recordInfo.get("charOtherCityFrom")).replace("全国", "");
					mapfrom.put("charProvFrom", charProvFrom);
					mapfrom.put("charCityFrom", charCityFrom);
					mapfrom.put("charOtherCityFrom", charOtherCityFrom);
					alfrom.add(mapfrom);
					String froms=JSON.toJSONString(alfrom);
					TipUtil.PrintLog("froms", froms);
				
					// Picks the most specific non-empty place: other city, else city, else
					// province, else empty. For example, province "A", city "B" and other city ""
					// give "B".
					String fromText="";
					if(!charOtherCityFrom.equals("")){
						fromText=charOtherCityFrom;
					}else if(!charCityFrom.equals("")){
						fromText=charCityFrom;
					}else if(!charProvFrom.equals("")){
						fromText=charProvFrom;
					}
					TipUtil.PrintLog("fromText", fromText);
				
					//目的地
					ArrayList<HashMap<String, Object>> alto = new ArrayList<HashMap<String, Object>>();
					HashMap<String, Object> mapto = new HashMap<String, Object>();
					String charProvTo=Global.getString(recordInfo.get("charProvTo"));
					String charCityTo=Global.getString(recordInfo.get("charCityTo")).replace("全国", "");
					String charOtherCityTo=Global.getString(recordInfo.get("charOtherCityTo")).replace("全国", "");
					mapto.put("charProvTo", charProvTo);
					mapto.put("charCityTo", charCityTo);
					mapto.put("charOtherCityTo", charOtherCityTo);
					alto.add(mapto);
					String tos=JSON.toJSONString(alto);
					TipUtil.PrintLog("tos", tos);
				
					String toText="";
					if(!charOtherCityTo.equals("")){
						toText=charOtherCityTo;
					}else if(!charCityTo.equals("")){
						toText=charCityTo;
					}else if(!charProvTo.equals("")){
						toText=charProvTo;
					}
					TipUtil.PrintLog("toText", toText);
					//关键字：货物类型,车辆类型,车长
					String keyWord=GoodsType+(TruckType.equals("")?"":",")+TruckType+(TruckLength.equals("")?"":",")+TruckLength;
					TipUtil.PrintLog("keyWord", keyWord);
					historyDao.insert(info, froms, tos, fromText, toText, keyWord,intCol);
				}
		
				// Runs only after every row has been passed to historyDao, still inside the same
				// lock.
				deleteAll();
			}else{
				TipUtil.PrintLog("list", "list is null");
			}
		}
	}

	/**
	 * Builds one key per tb_search row, newest id first. It joins the ten criteria columns, then
	 * removes every "null", every 不限 and every space. For example, a row whose only values are "1"
	 * and "A B", with the rest null or 不限, gives "1AB".
	 */
	public ArrayList<String> tableHashList() {
		ArrayList<String> keyList = new ArrayList<String>();
		synchronized (mLock) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery("select intCol,charProvFrom,"
					+ "charCityFrom,charOtherCityFrom,charProvTo,"
					+ "charCityTo,charOtherCityTo,GoodsType,TruckType,TruckLength "
					+ "from tb_search order by id desc", null);
			try {
				while (cursor.moveToNext()) {
					
					String temp =cursor.getString(0)+cursor.getString(1)+cursor.getString(2);
					temp+=cursor.getString(3)+cursor.getString(4)+cursor.getString(5);
					temp+=cursor.getString(6)+cursor.getString(7)+cursor.getString(8);
					temp+=cursor.getString(9);
					temp=temp.toString().trim().replaceAll("null","").replaceAll("不限", "").replaceAll("不限", "")
							.replaceAll("不限", "").replaceAll(" ","");
					keyList.add(temp);
				}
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
			return keyList;
		}
	}

	/**
	 * Returns true whenever no exception is thrown, because delete reports a row count rather than
	 * -1, even when no row had that id.
	 */
	public boolean delete(String id) {
		synchronized (mLock) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			long l = -1;
			try {
				l = db.delete("tb_search", "id=?", new String[] { id });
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
}
