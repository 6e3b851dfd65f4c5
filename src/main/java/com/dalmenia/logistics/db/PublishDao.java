/*
 * Manages publish records in tb_publish and moves them into a history table through
 * PublishHistoryDao. insert stores a record with state "0". isSame and sameRecordId find
 * duplicates by scanning every row and comparing a concatenation of its fields with a string the
 * caller builds, returning the stored publish time or the row id. updateSameRecordTime refreshes a
 * duplicate's PublishTime, and UpdateToPublishhHistory copies every row into history and then
 * empties tb_publish. Each method opens and closes its own database, and all but deleteAll hold
 * the static mLock.
 */
package com.dalmenia.logistics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.util.TipUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class PublishDao {
	/**
	 * Shared by all instances; Java monitors are reentrant, so UpdateToPublishhHistory can call
	 * findPublish while already holding it.
	 */
	private static final byte[] mLock = new byte[0];
	private DBHelper dbHelper;
	/**
	 * Built from the same context in the constructor; only UpdateToPublishhHistory uses it.
	 */
	private PublishHistoryDao historyDao;

	public PublishDao(Context context) {
		this.dbHelper = new DBHelper(context);
		this.historyDao = new PublishHistoryDao(context);
	}

	public boolean insert(String intCol, String charProvFrom,
			String charCityFrom, String charOtherCityFrom, String charProvTo,
			String charCityTo, String charOtherCityTo, String charContactor,
			String charLoginName, String showLoginName, String charPhone1,
			String showPhone1, String charPhone2, String showPhone2,
			String charPhone3, String showPhone3, String charName,
			String trucktype, String length, String weightcarry,
			String unitgoods, String freight, String showTruck,
			String showLocation, String publishtime) {
		synchronized (PublishDao.mLock) {
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			long result = -1;
			try {
				ContentValues values = new ContentValues();
				values.put("intCol", intCol);
				values.put("charProvFrom", charProvFrom);
				values.put("charCityFrom", charCityFrom);
				values.put("charOtherCityFrom", charOtherCityFrom);
				values.put("charProvTo", charProvTo);
				values.put("charCityTo", charCityTo);
				values.put("charOtherCityTo", charOtherCityTo);
				values.put("charContactor", charContactor);
				// The login name and the three phone fields are trimmed; a null in any of them
				// throws inside the try, so the method returns false.
				values.put("charLoginName", charLoginName.trim());
				values.put("showLoginName", showLoginName);
				values.put("charPhone1", charPhone1.trim());
				values.put("showPhone1", showPhone1);
				values.put("charPhone2", charPhone2.trim());
				values.put("showPhone2", showPhone2);
				values.put("charPhone3", charPhone3.trim());
				values.put("showPhone3", showPhone3);
				values.put("charName", charName);
				values.put("TruckType", trucktype);
				values.put("TruckLength", length);
				values.put("GoodsWeight", weightcarry);
				values.put("GoodsType", unitgoods);
				values.put("GoodsPrice", freight);
				// Every new record starts with state "0".
				values.put("state", "0");
				values.put("showTruck", showTruck);
				values.put("showLocation", showLocation);
				values.put("PublishTime", publishtime);
				// "id" is the column SQLite fills with NULL if values were empty; -1 means the
				// insert failed.
				result = db.insert("tb_publish", "id", values);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (db != null) {
					db.close();
				}

			}
			return result != -1 ? true : false;

		}
	}

	/**
	 * 所有已发布的数据
	 */
	public ArrayList<HashMap<String, String>> findPublish() {
		synchronized (PublishDao.mLock) {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			Cursor c = db
					.rawQuery(
							"select id,intCol,charProvFrom,charCityFrom,charOtherCityFrom,charProvTo,charCityTo,charOtherCityTo,charContactor,charLoginName,showLoginName,charPhone1,showPhone1,charPhone2,showPhone2,charPhone3,showPhone3,charName,TruckType,TruckLength,GoodsWeight,GoodsType,GoodsPrice,state,showTruck,showLocation,PublishTime  from tb_publish  order by PublishTime,id,state desc",
							null);
			try {
				ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
				while (c.moveToNext()) {
					HashMap<String, String> data = new HashMap<String, String>();
					// id is read as an int and turned into text; every other column is read as a
					// string, and SQL NULL stays null in the map.
					data.put("id", String.valueOf(c.getInt(0)));
					data.put("intCol", c.getString(1));
					data.put("charProvFrom", c.getString(2));
					data.put("charCityFrom", c.getString(3));
					data.put("charOtherCityFrom", c.getString(4));
					data.put("charProvTo", c.getString(5));
					data.put("charCityTo", c.getString(6));
					data.put("charOtherCityTo", c.getString(7));
					data.put("charContactor", c.getString(8));
					data.put("charLoginName", c.getString(9));
					data.put("showLoginName", c.getString(10));
					data.put("charPhone1", c.getString(11));
					data.put("showPhone1", c.getString(12));
					data.put("charPhone2", c.getString(13));
					data.put("showPhone2", c.getString(14));
					data.put("charPhone3", c.getString(15));
					data.put("showPhone3", c.getString(16));
					data.put("charName", c.getString(17));
					data.put("TruckType", c.getString(18));
					data.put("TruckLength", c.getString(19));
					data.put("GoodsWeight", c.getString(20));
					data.put("GoodsType", c.getString(21));
					data.put("GoodsPrice", c.getString(22));
					data.put("state", c.getString(23));
					data.put("showTruck", c.getString(24));
					data.put("showLocation", c.getString(25));
					data.put("PublishTime", c.getString(26));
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
			// null is returned only when reading threw; an empty table gives an empty list.
			return null;

		}

	}

	// 写入新记录是否与已发布的记录重复
	public long isSame(String message) {
		synchronized (PublishDao.mLock) {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			Cursor c = db
					.rawQuery(
							"select intCol,charProvFrom,charCityFrom,charOtherCityFrom,charProvTo,charCityTo,charOtherCityTo,charContactor,charLoginName,showLoginName,charPhone1,showPhone1,charPhone2,showPhone2,charPhone3,showPhone3,charName,TruckType,TruckLength,GoodsWeight,GoodsType,GoodsPrice,PublishTime from tb_publish",
							null);
			// 初始化返回结果,0：不重复，其他：重复记录的发布时间
			long result = 0;
			// 打印入参
			TipUtil.PrintLog("PublishDao-isSame", message);
			try {
				// 遍历所有发布数据
				while (c.moveToNext()) {
					// 重组记录成一个新的字符串，方便于字符串的比较
					String reverMessage = c.getString(0) + c.getString(1)
							+ c.getString(2) + c.getString(3) + c.getString(4)
							+ c.getString(5) + c.getString(6) + c.getString(7)
							+ c.getString(8) + c.getString(9) + c.getString(10)
							+ c.getString(11) + c.getString(12)
							+ c.getString(13) + c.getString(14)
							+ c.getString(15) + c.getString(16)
							+ c.getString(17) + c.getString(18)
							+ c.getString(19) + c.getString(20)
							+ c.getString(21);
					// 去掉首尾空白和null
					reverMessage = reverMessage.toString().trim()
							.replaceAll("null", "").toString();
					if (reverMessage.equals(message)) {
						// Long.valueOf needs a numeric PublishTime, such as the one
						// updateSameRecordTime writes; a non-numeric value throws, which ends the
						// scan with result still 0.
						result = Long.valueOf(c.getString(22));
						break;
					}
				}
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
			// 0 means no match or an error; otherwise it is the publish time of the first matching
			// row.
			return result;
		}
	}

	// 查找发布记录完全相同的记录id 查询记录初一id外的字段作为key
	public String sameRecordId(String message) {
		synchronized (PublishDao.mLock) {
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();
			// Here id is column 0, so the key fields shift to indices 1 to 22, and PublishTime at
			// 23 is not read.
			Cursor c = db
					.rawQuery(
							"select id,intCol,charProvFrom,charCityFrom,charOtherCityFrom,charProvTo,charCityTo,charOtherCityTo,charContactor,charLoginName,showLoginName,charPhone1,showPhone1,charPhone2,showPhone2,charPhone3,showPhone3,charName,TruckType,TruckLength,GoodsWeight,GoodsType,GoodsPrice,PublishTime from tb_publish",
							null);
			// An empty string means no matching row.
			String result = "";
			try {
				// 遍历所有发布数据
				while (c.moveToNext()) {
					// 重组记录成一个新的字符串，方便于字符串的比较
					String reverMessage = c.getString(1) + c.getString(2)
							+ c.getString(3) + c.getString(4) + c.getString(5)
							+ c.getString(6) + c.getString(7) + c.getString(8)
							+ c.getString(9) + c.getString(10) + c.getString(11)
							+ c.getString(12) + c.getString(13)
							+ c.getString(14) + c.getString(15)
							+ c.getString(16) + c.getString(17)
							+ c.getString(18) + c.getString(19)
							+ c.getString(20) + c.getString(21)
							+ c.getString(22);
					// 更改成想要的数据格式
					reverMessage = reverMessage.toString().trim();
					if (reverMessage.equals(message)) {
						result = String.valueOf(c.getInt(0));
						break;
					}
				}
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
			return result;
		}
	}

	// 删除id为id的记录
	public boolean delete(String id) {
		synchronized (PublishDao.mLock) {
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			long daReault = -1;
			try {
				// delete returns the number of rows removed, so an unknown id gives 0 and still
				// returns true.
				daReault = db.delete("tb_publish", "id=?", new String[] { id });
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (db != null) {
					db.close();
				}
			}
			return daReault != -1 ? true : false;
		}
	}

	/**
	 * Runs without mLock; UpdateToPublishhHistory calls it while holding the lock.
	 */
	public void deleteAll() {
		SQLiteDatabase db = this.dbHelper
				.getWritableDatabase();
		db.execSQL("delete from tb_publish", new Object[0]);
		if (db != null)
			db.close();
	}

	// 更新id为 id 的记录上次发布时间为当前时间
	public boolean updateSameRecordTime(String id) {
		synchronized (PublishDao.mLock) {
			SQLiteDatabase db = this.dbHelper.getWritableDatabase();
			long result = -1;
			try {
				ContentValues values = new ContentValues();
				// The current time is stored as decimal epoch milliseconds, the form that isSame
				// parses with Long.valueOf.
				values.put("PublishTime", String.valueOf(System
						.currentTimeMillis()));
				result = db.update("tb_publish", values, "id=?",
						new String[] { id });
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (db != null) {
					db.close();
				}
			}
			return result != -1 ? true : false;
		}

	}

	/**
	 * The whole copy-and-clear runs under mLock, so other locked PublishDao calls cannot run
	 * between the read and the delete.
	 */
	public void UpdateToPublishhHistory() {
		synchronized (PublishDao.mLock) {
			// 获取所有PUblishList名单
			ArrayList<HashMap<String, String>> list = this.findPublish();
			// 待操作的信息列表不为空时
			if ((list != null) && (list.size() > 0)) {
				// 遍历查询结果加载处理数据
				for (int i = 0; i < list.size(); i++) {
					// 取建立信息
					HashMap<String, String> recordInfo = list
							.get(i);
					String intCol = Global.getString(recordInfo.get("intCol"));
					String charProvFrom = Global.getString(recordInfo
							.get("charProvFrom"));
					String charOtherCityFrom = Global.getString(recordInfo
							.get("charOtherCityFrom"));
					String charCityFrom = Global.getString(recordInfo
							.get("charCityFrom"));
					String charProvTo = Global.getString(recordInfo
							.get("charProvTo"));
					String charCityTo = Global.getString(recordInfo
							.get("charCityTo"));
					String charOtherCityTo = Global.getString(recordInfo
							.get("charOtherCityTo"));
					String charContactor = Global.getString(recordInfo
							.get("charContactor"));
					String charLoginName = Global.getString(recordInfo
							.get("charLoginName"));
					String showLoginName = Global.getString(recordInfo
							.get("showLoginName"));
					// The history insert takes mobile and goods-type fields that findPublish does
					// not return, so charMobile, showMobile and goodstype are passed as empty
					// strings.
					String charMobile = "";
					String showMobile = "";
					String charPhone1 = Global.getString(recordInfo
							.get("charPhone1"));
					String showPhone1 = Global.getString(recordInfo
							.get("showPhone1"));
					String charPhone2 = Global.getString(recordInfo
							.get("charPhone2"));
					String showPhone2 = Global.getString(recordInfo
							.get("showPhone2"));
					String charPhone3 = Global.getString(recordInfo
							.get("charPhone3"));
					String showPhone3 = Global.getString(recordInfo
							.get("showPhone3"));
					String charName = Global.getString(recordInfo.get("charName"));
					String trucktype = Global.getString(recordInfo
							.get("TruckType"));
					String length = Global.getString(recordInfo.get("TruckLength"));
					String weightcarry = Global.getString(recordInfo
							.get("GoodsWeight"));
					String unitgoods = Global.getString(recordInfo
							.get("GoodsType"));
					String goodstype = "";
					String freight = Global.getString(recordInfo.get("GoodsPrice"));
					String showTruck = Global.getString(recordInfo
							.get("showTruck"));
					String showLocation = Global.getString(recordInfo
							.get("showLocation"));
					String publishtime = Global.getString(recordInfo
							.get("PublishTime"));
					// Fields are passed in the order that PublishHistoryDao.insert declares, which
					// differs from the order they are read above.
					this.historyDao.insert(intCol, charProvFrom, charCityFrom,
							charOtherCityFrom, charProvTo, charCityTo,
							charOtherCityTo, charContactor, charLoginName,
							showLoginName, charMobile, showMobile, charPhone1,
							showPhone1, charPhone2, showPhone2, charPhone3,
							showPhone3, charName, trucktype, length, weightcarry,
							unitgoods, goodstype, freight, showTruck,
							showLocation, publishtime);
				}
				// Runs once after the loop, whatever each historyDao.insert returned, and removes
				// every row in tb_publish.
				this.deleteAll();
			} else {
				TipUtil.PrintLog("list", "list is null");
			}
		}
	}

}
