/*
 * Keeps a local table of saved freight entries, tb_fav, and reaches it through a DBHelper. Each
 * public method opens its own database handle, runs one statement and closes the handle again, so
 * no connection outlives a call. Entries go in and come out as string maps. insert reads the
 * caller's keys, such as infoid and goodsType, while findFav hands rows back under the column
 * names, such as id and GoodsType. Most methods hold the class-wide mLock while they use the
 * database. insert calls favIsExists while already holding that lock, which Java's reentrant
 * monitors allow.
 */
package com.dalmenia.logistics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalmenia.logistics.Global;

import java.util.ArrayList;
import java.util.HashMap;

public class FavDao {
    /**
     * Built from the constructor's Context and used by every method to open a fresh handle.
     */
    private DBHelper dbHelper;
    private FavHistoryDao historyDao;

    /**
     * Static, so all FavDao instances share this one monitor; FavHistoryDao has a separate lock of
     * its own.
     */
    private static final byte[] mLock = new byte[0];

    public FavDao(Context context) {
        dbHelper = new DBHelper(context);
        historyDao = new FavHistoryDao(context);
    }

    /**
     * Returns true only when count(*) for the id is above zero; a failed query is logged and
     * reported as false, the same as an absent id.
     */
    public boolean favIsExists(String id) {
        synchronized (mLock) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select count(*) from tb_fav where id=?", new String[]{id});
            try {
                int c = 0;
                // count(*) yields a single row, so the loop just keeps that value; if no row comes
                // back, c stays 0.
                while (cursor.moveToNext()) {
                    c = cursor.getInt(0);
                }
                if (c > 0) return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
                if (db != null) db.close();
            }
            return false;
        }
    }

    /**
     * Adds the entry unless its id is already stored. It returns false both for a duplicate,
     * because result stays -1, and for any exception.
     */
    public boolean insert(HashMap<String, String> fav) {
        synchronized (mLock) {
            SQLiteDatabase db = null;
            long result = -1;
            try {
                // The stored id comes from the map's infoid key, passed through Global.getString,
                // and the duplicate check uses the same value.
                String infoId = Global.getString(fav.get("infoid"));
                // favIsExists opens and closes its own readable handle before the writable one is
                // taken below.
                if (!favIsExists(infoId)) {
                    db = dbHelper.getWritableDatabase();
                    ContentValues cv = new ContentValues();
                    cv.put("id", infoId);
                    cv.put("intCol", fav.get("intCol"));
                    cv.put("dtInfo", fav.get("dtInfo"));
                    cv.put("charProvFrom", fav.get("charProvFrom"));
                    cv.put("charCityFrom", fav.get("charCityFrom"));
                    cv.put("charOtherCityFrom", fav.get("charOtherCityFrom"));
                    cv.put("charProvTo", fav.get("charProvTo"));
                    cv.put("charCityTo", fav.get("charCityTo"));
                    cv.put("charOtherCityTo", fav.get("charOtherCityTo"));
                    // From here to goodsPrice the caller's keys start lower case while the columns
                    // start upper case, and findFav returns them under the column names.
                    cv.put("GoodsType", fav.get("goodsType"));
                    cv.put("GoodsWeight", fav.get("goodsWeight"));
                    cv.put("TruckType", fav.get("truckType"));
                    cv.put("TruckLength", fav.get("truckLength"));
                    cv.put("GoodsPrice", fav.get("goodsPrice"));
                    cv.put("charName", fav.get("charName"));
                    cv.put("oldName", fav.get("oldName"));
                    cv.put("charPostCity", fav.get("charPostCity"));
                    cv.put("charContactor", fav.get("charContactor"));
                    cv.put("charTel", fav.get("charTel"));
                    // Save time as millisecond text; findFav orders on this column so the latest
                    // saves come first.
                    cv.put("favDtInfo", String.valueOf(System.currentTimeMillis()));
                    // The second argument is SQLite's null-column hack, which only applies when
                    // the values are empty; cv always holds id and favDtInfo here.
                    result = db.insert("tb_fav", "id,intCol,dtInfo,charProvFrom,charCityFrom,charOtherCityFrom,charProvTo,charCityTo,charOtherCityTo,GoodsType,GoodsWeight,TruckType,TruckLength,GoodsPrice,charName,oldName,charPostCity,charContactor,charTel,favDtInfo", cv);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                if (db != null) db.close();
            }
            return result == -1 ? false : true;
        }
    }

    /**
     * Clears tb_fav with one statement; an exception from execSQL is not caught and reaches the
     * caller.
     */
    public void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from tb_fav", new Object[0]);
        if (db != null) db.close();
    }

    /**
     * Returns every saved entry with the newest save first, one map per row keyed by column name.
     * An empty table yields an empty list and a failed read yields null.
     */
    public ArrayList<HashMap<String, String>> findFav() {
        synchronized (mLock) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("select id,intCol,dtInfo,charProvFrom,charCityFrom,charOtherCityFrom,charProvTo,charCityTo,charOtherCityTo,GoodsType,GoodsWeight,TruckType,TruckLength,GoodsPrice,charName,oldName,charPostCity,charContactor,charTel,favDtInfo from tb_fav order by favDtInfo desc", null);
            try {
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                while (cur.moveToNext()) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Indexes follow the order of the select list, so adding a column to the query
                    // means shifting every index after it.
                    map.put("id", cur.getString(0));
                    map.put("intCol", cur.getString(1));
                    map.put("dtInfo", cur.getString(2));
                    map.put("charProvFrom", cur.getString(3));
                    map.put("charCityFrom", cur.getString(4));
                    map.put("charOtherCityFrom", cur.getString(5));
                    map.put("charProvTo", cur.getString(6));
                    map.put("charCityTo", cur.getString(7));
                    map.put("charOtherCityTo", cur.getString(8));
                    map.put("GoodsType", cur.getString(9));
                    map.put("GoodsWeight", cur.getString(10));
                    map.put("TruckType", cur.getString(11));
                    map.put("TruckLength", cur.getString(12));
                    map.put("GoodsPrice", cur.getString(13));
                    map.put("charName", cur.getString(14));
                    map.put("oldName", cur.getString(15));
                    map.put("charPostCity", cur.getString(16));
                    map.put("charContactor", cur.getString(17));
                    map.put("charTel", cur.getString(18));
                    map.put("favDtInfo", cur.getString(19));
                    list.add(map);
                }
                return list;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cur != null) cur.close();
                if (db != null) db.close();
            }
            return null;
        }
    }

    /**
     * Returns the row count of tb_fav, or 0 if the query throws.
     */
    public int findFavCount() {
        synchronized (mLock) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("select count(*) from tb_fav", null);
            try {
                int c = 0;
                while (cur.moveToNext()) {
                    c = cur.getInt(0);
                }
                return c;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cur != null) cur.close();
                if (db != null) db.close();
            }
            return 0;
        }
    }

    /**
     * Deletes rows with the given id and reports true whenever db.delete returns anything other
     * than -1; an exception gives false.
     */
    public boolean delete(String id) {
        synchronized (mLock) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long result = -1;
            try {
                if (db.delete("tb_fav", "id=?", new String[]{id}) != -1) return true;
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) db.close();
            }
            return false;
        }
    }

    /**
     * Clears tb_fav through deleteAll and always returns true.
     */
    public boolean UpdateToFavHistory() {
        deleteAll();
        return true;
    }

}
