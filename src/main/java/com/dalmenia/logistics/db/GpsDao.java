/*
 * Stores location records in tb_gps, each holding a mobile number, a gpsTime value and a json
 * text, through its own DBHelper. insert appends one record, findAll and findCount read the table
 * back, and delete or deleteAll remove records. Each call opens and closes its own database
 * handle, and most methods hold the class-wide mLock while they do so.
 */
package com.dalmenia.logistics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class GpsDao {
    private DBHelper dbHelper;
    /**
     * Static, so all GpsDao instances share one monitor, separate from the locks of the other
     * DAOs.
     */
    private static final byte[] mLock = new byte[0];

    public GpsDao(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * Appends one record. The id column is named only as the null-column hack, which is unused
     * here because cv always holds three values. Returns true for a new row id and false for -1 or
     * an exception.
     */
    public boolean insert(String mobile, String gpsTime, String json) {
        synchronized (mLock) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long result = -1;
            try {
                ContentValues cv = new ContentValues();
                cv.put("mobile", mobile);
                cv.put("gpsTime", gpsTime);
                cv.put("json", json);
                result = db.insert("tb_gps", "id", cv);
                if (result != -1) return true;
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
     * Clears tb_gps with one statement; an exception from execSQL is not caught.
     */
    public void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from tb_gps", new Object[0]);
        if (db != null) db.close();
    }

    /**
     * Returns every record ordered by gpsTime descending, comparing the stored values. An empty
     * table gives an empty list and a failed read gives null.
     */
    public ArrayList<HashMap<String, String>> findAll() {
        synchronized (mLock) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("select id,mobile,gpsTime,json from tb_gps order by gpsTime desc", null);
            try {
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                while (cur.moveToNext()) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // The id comes back as text, the form delete takes for its id=? argument.
                    map.put("id", cur.getString(0));
                    map.put("mobile", cur.getString(1));
                    map.put("gpsTime", cur.getString(2));
                    map.put("json", cur.getString(3));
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
     * Deletes the record with this id; returns true unless db.delete returns -1, and false on an
     * exception.
     */
    public boolean delete(String id) {
        synchronized (mLock) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long result = -1;
            try {
                if (db.delete("tb_gps", "id=?", new String[]{id}) != -1) return true;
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
     * Counts tb_gps rows from the single count(*) row, or returns 0 if the query throws.
     */
    public int findCount() {
        synchronized (mLock) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("select count(*) from tb_gps", null);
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
}
