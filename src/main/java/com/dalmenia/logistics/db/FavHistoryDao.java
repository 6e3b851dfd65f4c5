/*
 * Keeps a second table, tb_favhistory, with the same entry columns as tb_fav plus an intStatus
 * field, reached through its own DBHelper. Entries arrive one at a time through insert, which
 * skips ids already present, or as a batch through InsertFav, which writes the whole list inside
 * one transaction. findFav and findFavCount read rows back, newest save first. updateStatus sets a
 * row's intStatus to 1. Most methods hold the class-wide mLock, a monitor separate from the one
 * FavDao uses.
 */
package com.dalmenia.logistics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dalmenia.logistics.Global;

import java.util.ArrayList;
import java.util.HashMap;

public class FavHistoryDao {
    private DBHelper dbHelper;
    /**
     * Static, so every FavHistoryDao instance synchronizes on this same object.
     */
    private static final byte[] mLock = new byte[0];

    public FavHistoryDao(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * True only when count(*) for the id in tb_favhistory is above zero; a failed query is logged
     * and reported as false.
     */
    public boolean favIsExists(String id) {
        synchronized (mLock) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select count(*) from tb_favhistory where id=?", new String[]{id});
            try {
                int c = 0;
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
     * Adds one entry unless its id is already in tb_favhistory. It returns true only when the
     * insert produced a row id, and false for a duplicate or an exception.
     */
    public boolean insert(HashMap<String, String> fav) {
        synchronized (mLock) {
            SQLiteDatabase db = null;
            long result = -1;
            // String.valueOf turns a missing infoid into the text null before Global.getString is
            // applied, so Global.getString never receives a Java null here.
            String id = Global.getString(String.valueOf(fav.get("infoid")));
            try {
                if (!favIsExists(id)) {
                    db = dbHelper.getWritableDatabase();
                    ContentValues cv = new ContentValues();
                    cv.put("id", id);
                    // intCol, and intStatus below, go through String.valueOf, so a missing key is
                    // stored as the text null rather than as SQL NULL.
                    cv.put("intCol", String.valueOf(fav.get("intCol")));
                    cv.put("dtInfo", fav.get("dtInfo"));
                    cv.put("charProvFrom", fav.get("charProvFrom"));
                    cv.put("charCityFrom", fav.get("charCityFrom"));
                    cv.put("charOtherCityFrom", fav.get("charOtherCityFrom"));
                    cv.put("charProvTo", fav.get("charProvTo"));
                    cv.put("charCityTo", fav.get("charCityTo"));
                    cv.put("charOtherCityTo", fav.get("charOtherCityTo"));
                    cv.put("GoodsType", fav.get("goodsType"));
                    cv.put("GoodsWeight", fav.get("goodsWeight"));
                    cv.put("TruckType", fav.get("truckType"));
                    cv.put("TruckLength", fav.get("truckLength"));
                    cv.put("GoodsPrice", fav.get("goodsPrice"));
                    cv.put("charName", fav.get("charName"));
                    cv.put("oldName", fav.get("oldName"));
                    cv.put("charPostCity", fav.get("charPostCity"));

                    // Save time as millisecond text, which findFav orders on so that the latest
                    // saves come first.
                    cv.put("favDtInfo", String.valueOf(System.currentTimeMillis()));
                    cv.put("charContactor", fav.get("charContactor"));
                    cv.put("charTel", fav.get("charTel"));

                    cv.put("intStatus", String.valueOf(fav.get("intStatus")));
                    // The column list is the null-column hack, which SQLite only uses for empty
                    // values; cv is never empty here.
                    result = db.insert("tb_favhistory", "id,intCol,dtInfo,charProvFrom,charCityFrom,charOtherCityFrom,charProvTo,charCityTo,charOtherCityTo,GoodsType,GoodsWeight,TruckType,TruckLength,GoodsPrice,charName,oldName,charPostCity,charContactor,charTel,favDtInfo,intStatus", cv);

                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;

            }
            return result == -1 ? false : true;
        }
    }

    /**
     * Writes a whole list in one transaction, all or nothing. Any row that fails, or any
     * exception, returns false, and the finally block then rolls back the rows already inserted.
     * Unlike insert, it does not call favIsExists first. A null or empty list returns false
     * without opening the database.
     */
    public boolean InsertFav(ArrayList<HashMap<String, String>> list) {
        if (list == null || list.size() == 0) return false;
        SQLiteDatabase db = null;
        SQLiteStatement stat = null;
        try {
            db = dbHelper.getWritableDatabase();
            // Placeholder positions follow this column list: 18 is charContactor, 19 charTel, 20
            // favDtInfo and 21 intStatus. Reordering the columns requires renumbering the bind calls
            // below.
            String sql = "insert into tb_favhistory(id,intCol,dtInfo,charProvFrom,charCityFrom,charOtherCityFrom,charProvTo,charCityTo,charOtherCityTo,GoodsType,GoodsWeight,TruckType,TruckLength,GoodsPrice,charName,oldName,charPostCity,charContactor,charTel,favDtInfo,intStatus)  values"
                    + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // One compiled statement is reused for every row; each pass rebinds all 21
            // placeholders, so no value carries over from the previous row.
            stat = db.compileStatement(sql);
            // The transaction begins only after compiling succeeds, so a compile failure never
            // leaves a transaction open.
            db.beginTransaction();
            for (int i = 0; i < list.size(); i++) {
                HashMap<String, String> obj = list.get(i);
                // The batch reads the id key, not infoid as insert does; String.valueOf stores a
                // missing id or intCol as the text null, while the other fields go through
                // Global.getString.
                stat.bindString(1, String.valueOf(obj.get("id")));
                stat.bindString(2, String.valueOf(obj.get("intCol")));
                stat.bindString(3, Global.getString(obj.get("dtInfo")));
                stat.bindString(4, Global.getString(obj.get("charProvFrom")));
                stat.bindString(5, Global.getString(obj.get("charCityFrom")));
                stat.bindString(6, Global.getString(obj.get("charOtherCityFrom")));
                stat.bindString(7, Global.getString(obj.get("charProvTo")));
                stat.bindString(8, Global.getString(obj.get("charCityTo")));
                stat.bindString(9, Global.getString(obj.get("charOtherCityTo")));
                // Keys stay lower case as in insert. Maps from findFav use GoodsType and similar
                // keys, so they need remapping before being fed back in here.
                stat.bindString(10, Global.getString(obj.get("goodsType")));
                stat.bindString(11, Global.getString(obj.get("goodsWeight")));
                stat.bindString(12, Global.getString(obj.get("truckType")));
                stat.bindString(13, Global.getString(obj.get("truckLength")));
                stat.bindString(14, Global.getString(obj.get("goodsPrice")));
                stat.bindString(15, Global.getString(obj.get("charName")));
                stat.bindString(16, Global.getString(obj.get("oldName")));
                stat.bindString(17, Global.getString(obj.get("charPostCity")));
                // Each row gets its own currentTimeMillis stamp, so rows bound within the same
                // millisecond share a favDtInfo value.
                stat.bindString(20, String.valueOf(System.currentTimeMillis()));
                stat.bindString(18, Global.getString(obj.get("charContactor")));
                stat.bindString(19, Global.getString(obj.get("charTel")));
                stat.bindString(21, String.valueOf(obj.get("intStatus")));

                long rowId = stat.executeInsert();
                // executeInsert gives -1 when the row is not written. Returning here skips
                // setTransactionSuccessful, so endTransaction in finally rolls back the earlier
                // rows of this batch.
                if (rowId < 0) return false;
            }
            // Marks the batch for commit; the commit itself happens when endTransaction runs in
            // finally.
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (db != null) {
                try {
                    // Ends the batch on every path: committed when marked, else rolled back.
                    if (db.inTransaction()) db.endTransaction();
                    // The statement and database close only after the transaction has ended; any
                    // failure here is logged and swallowed, so the return value chosen above
                    // stands.
                    if (stat != null) stat.close();
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears tb_favhistory with one statement; an exception from execSQL is not caught.
     */
    public void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from tb_favhistory", new Object[0]);
        if (db != null) db.close();
    }

    /**
     * Returns all history rows, newest save first, with intStatus at index 20. An empty table
     * gives an empty list and a failed read gives null.
     */
    public ArrayList<HashMap<String, String>> findFav() {
        synchronized (mLock) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("select id,intCol,dtInfo,charProvFrom,charCityFrom,charOtherCityFrom,charProvTo,charCityTo,charOtherCityTo,GoodsType,GoodsWeight,TruckType,TruckLength,GoodsPrice,charName,oldName,charPostCity,charContactor,charTel,favDtInfo,intStatus  from tb_favhistory order by favDtInfo desc", null);
            try {
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                while (cur.moveToNext()) {
                    HashMap<String, String> map = new HashMap<String, String>();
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
                    map.put("intStatus", cur.getString(20));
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
     * Returns the number of history rows, or 0 when the query throws.
     */
    public int findFavCount() {
        synchronized (mLock) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("select count(*) from tb_favhistory", null);
            try {
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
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
     * Deletes rows with the given id; returns true unless db.delete returns -1, and false on an
     * exception.
     */
    public boolean delete(String id) {
        synchronized (mLock) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long result = -1;
            try {
                if (db.delete("tb_favhistory", "id=?", new String[]{id}) != -1) {
                    return true;
                }
                return false;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Sets intStatus to 1 on rows with this id. It returns true only when at least one row
     * changed, so an unknown id gives false, as does an exception.
     */
    public boolean updateStatus(String id) {
        synchronized (mLock) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long result = -1;
            try {
                ContentValues cv = new ContentValues();
                cv.put("intStatus", "1");
                String where = "id=?";
                String[] whereValue = {id};
                result = db.update("tb_favhistory", cv, where, whereValue);
                return result > 0;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
