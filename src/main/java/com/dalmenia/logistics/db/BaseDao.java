/*
 * Reads and fills two lookup tables in the database opened by BaseHelper: tb_base, where a key
 * maps to a pipe-separated list of values, and tb_city, a tree of places linked by pid to a parent
 * cid. The loaders take JSON arrays and insert one row per element without replacing existing
 * rows, so several rows can share a key, and lookups that loop over rows keep the last one read.
 * Every method asks the helper for a database handle instead of caching one. Several methods close
 * that handle when done, and the next call reopens it through the helper. A static lock serializes
 * the two delete methods and the two count methods across all instances, while reads and inserts
 * run without it.
 */
package com.dalmenia.logistics.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.entity.City;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseDao {

	/**
	 * Source of every database handle here; since no handle is kept in a field, a method that
	 * closes the database does not stop later calls from reopening it.
	 */
	private BaseHelper dbHelper;
	/**
	 * Empty array used only as a monitor. Being static, it is shared by every BaseDao, but only
	 * DeleteCityByNode, findCityCount, DeleteBase and findBaseCount synchronize on it.
	 */
	private static final byte[] mLock = {};
	
	/**  
	 * @param context
	 */
	public BaseDao(Context context) {
		super();
		dbHelper = new BaseHelper(context);
	}
	
	/**
	 * 获取基础数据
	 * @param key
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> GetBase(String key){
		ArrayList<HashMap<String, Object>> hashs=new ArrayList<HashMap<String, Object>>();
		Cursor cursor = null;
		String strModel = null;
		try{
			SQLiteDatabase database=dbHelper.getWritableDatabase();
			cursor=database.rawQuery(
					"select charValue from tb_base where charKey=?",
					new String[] { key });
			if (cursor != null){
				// If several rows share the key, the loop leaves the last row's value; with no
				// row, strModel stays null.
				while (cursor.moveToNext()) {
					strModel=cursor.getString(0);
				}
				// Goes on only when Global.getString reports a non-empty value; otherwise the
				// empty list below is returned, never null.
				if (!"".equals(Global.getString(strModel)))
				{
					// The regex [|] matches a literal pipe, so "A|B|C" gives three maps with name
					// A, B and C. String.split drops trailing empty pieces, so "A|B|" also gives
					// two entries, while a leading pipe keeps an empty first entry.
					String[] arr=strModel.split("[|]");
					// A value made only of pipes, such as "||", splits to a zero-length array and
					// falls through to the empty list.
					if(arr.length>0)
					{
						for (int i=0;i<arr.length;i++)
						{
							HashMap<String, Object> obj=new HashMap<String, Object>();
							obj.put("name", arr[i]);
							hashs.add(obj);
						}
						return hashs;
					}
				}
			}
		} catch (Exception ex) {
			// Errors are only printed; the caller still gets a list, empty if nothing was added.
			ex.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}
		return hashs;
	}
	
	/**
	 * 获取所有基础数据
	 * @return
	 */
	public String GetAllBase()
	{
		Cursor cursor = null;
		String strModel ="";
		try{
			SQLiteDatabase database=dbHelper.getWritableDatabase();
			cursor=database.rawQuery(
					"select charKey,charValue from tb_base"
					,null);
			if (cursor != null){
				while (cursor.moveToNext()) {
					// Each row appends key, newline, the bracketed value and a newline: rows (A,
					// x|y) and (B, z) give "A\n[x|y]\nB\n[z]\n". An empty table yields "", and a
					// null value is concatenated as the text null.
					strModel +=cursor.getString(0)+"\n["+ cursor.getString(1)+"]\n" ;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}
		return strModel;
	}
	
	/**
	 * 获取基础数据
	 * @param key
	 * @return
	 */
	public ArrayList<String> GetBase2(String key){
		// Stays null unless a non-empty value is found, whereas GetBase returns an empty list in
		// that case.
		ArrayList<String> hashs = null;
		Cursor cursor = null;
		String strModel = null;
		try{
			SQLiteDatabase database=dbHelper.getWritableDatabase();
			cursor=database.rawQuery(
					"select charValue from tb_base where charKey=?",
					new String[] { key });
			if (cursor != null){
				while (cursor.moveToNext()) {
					strModel=cursor.getString(0);
				}
				if (!"".equals(Global.getString(strModel)))
				{
					String[] arr=strModel.split("[|]");
					if(arr.length>0)
					{
						hashs=new ArrayList<String>();
						// Every key except UnitName gets 不限 as the first choice: key X with value
						// "a|b" yields [不限, a, b], while UnitName with the same value yields [a,
						// b].
						if(!key.equals("UnitName")){
							hashs.add("不限");
						}
						for (int i=0;i<arr.length;i++)
						{
							hashs.add(arr[i]);
						}
						return hashs;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}
		return hashs;
	}
	
	/**
	 * @param ParentID
	 * @return
	 */
	public ArrayList<City> GetCity(String ParentID) {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		// Children of ParentID sorted by showOrder. That column is TEXT and is filled with bound
		// strings, so ordering is textual and "10" comes before "2".
		Cursor cursor = database.rawQuery(
				"select cid,pid,cityName,nodeType,showOrder" +
				" from tb_city where pid=? order by showOrder asc", 
				new String[] { ParentID });
		// A parent with no children gives an empty list; null is returned only if rawQuery itself
		// returned null.
		if(cursor!=null){
			ArrayList<City> cities = new ArrayList<City>();
			while (cursor.moveToNext()) {
				City city=new City();
				city.setCid(cursor.getString(0));
				city.setPid(cursor.getString(1));
				city.setCityName(cursor.getString(2));
				city.setNodeType(cursor.getString(3));
				city.setShowOrder(cursor.getString(4));
				cities.add(city);
			}
			cursor.close();
			return cities;
		}
		return null;
	}
	
	
	/**
	 * 判断是否有下级城市
	 * @return
	 */
	public boolean GetChildCount(String ParentID) {
		boolean hasChildren=true;
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = database.rawQuery("select count(*) from tb_city where pid=? order by showOrder asc", 
										   new String[] { ParentID });
		if (cursor != null) {
			// count(*) yields exactly one row, so the answer is whether that count is above zero;
			// the order by clause has no effect on a count.
			if(cursor.moveToFirst() && cursor.getInt(0)>0)
				hasChildren=true;
			else
				hasChildren=false;
			cursor.close();
		}
		return hasChildren;
	}

	/**
	 * @param ParentID
	 * @return
	 */
	public String GetPrvParent(String ParentID) {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		// Finds the row whose cid equals ParentID and returns its pid, one level up: for a row
		// (cid 5, pid 2) the result is "2". If no row matches, the result is null; if cids repeat,
		// the last row read wins.
		Cursor cursor = database.rawQuery(
				"select cid,pid,cityName,nodeType,showOrder  " +
				"from tb_city where cid=? " +
				"order by showOrder asc", 
				new String[] { ParentID });
		if(cursor!=null){
			String pid=null;
			while (cursor.moveToNext()) {
				pid=cursor.getString(1);
			}
			cursor.close();
			return pid;
		}
		return null;
	}
	
	/**
	 * Removes every tb_city row with the given nodeType while holding the shared lock. delete
	 * returns a row count, so the result is true even when nothing matched and false only when
	 * delete throws.
	 */
	public boolean DeleteCityByNode(String nodeType){
		synchronized (mLock) {
			SQLiteDatabase database=dbHelper.getWritableDatabase();
			try
			{
				long result=-1;
				try {
					result = database.delete("tb_city", "nodeType=?", new String[]{nodeType});
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return result!=-1;
			}
			finally{
				if(database!=null)
					database.close();
			}
		}
	}
	
    /***
     * 将城市json数据写入数据库
     * @param objs
     * @return
     */
    public boolean InsertCity(JSONArray objs){
    	boolean insertResult = false;
		// A null or empty array skips all work and returns false.
		if(objs!=null&&objs.length()>0){
			SQLiteDatabase database=null;
			try {
				
				database=dbHelper.getWritableDatabase();
				String sql="insert into tb_city(cid,pid,cityName,nodeType,showOrder) " +
					" values(?,?,?,?,?)";
				// One compiled statement is rebound and reused for every element inside a single
				// transaction, so the whole batch commits or rolls back together.
				SQLiteStatement stat=database.compileStatement(sql);
				
				database.beginTransaction();
				for (int i = 0; i < objs.length(); i++) {
					// An element that is not a JSONObject makes this cast throw; the catch then
					// returns false, and the finally block rolls the batch back.
					JSONObject o = (JSONObject) objs.get(i);
					// Missing fields fall back to defaults: iD and parentID become "0", name
					// becomes 空, and nodeType and showOrder become "1". An element with only iD
					// and name is therefore stored as a top-level row with pid "0".
					stat.bindString(1,Global.getString(o.has("iD")?o.get("iD"):"0"));
					stat.bindString(2, Global.getString(o.has("parentID")?o.get("parentID"):"0"));
					stat.bindString(3, Global.getString(o.has("name")?o.get("name"):"空"));
					stat.bindString(4, Global.getString(o.has("nodeType")?o.get("nodeType"):"1"));
					stat.bindString(5, Global.getString(o.has("showOrder")?o.get("showOrder"):"1"));
					
					long result = stat.executeInsert();
					// Returning here skips setTransactionSuccessful, so endTransaction in the
					// finally block rolls back every row inserted by this call.
					if(result<0){ 
						return false;
					}
				}
				database.setTransactionSuccessful();
				insertResult=true;
			} catch (Exception e) {
				e.printStackTrace();
				insertResult=false;
			}finally{
				if(database!=null){
					try {
						// Ends the batch on every path: committed when marked, else rolled back.
						if(database.inTransaction()) database.endTransaction();
						database.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return insertResult;
	}
    
    
    /**
	 * 获取城市记录数
	 * @return
	 */
	public int findCityCount(){
		synchronized (mLock) {
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			Cursor cursor=database.rawQuery("select count(*) from tb_city",null);
			try {
				ArrayList<City> services = new ArrayList<City>();
				// count(*) returns one row, so the body runs once and returns the count. The 0
				// below is reached only after an exception; the cursor and database are closed
				// before the value reaches the caller.
				while (cursor.moveToNext()) {
					return cursor.getInt(0);
				}
			} catch (Exception e ) {
				e.printStackTrace();
			}finally{
				if(cursor!=null)
					cursor.close();
				if(database!=null)
					database.close();
			}
			return 0;
		}
	}
	
	
	/**
	 * Empties tb_base while holding the shared lock; as in DeleteCityByNode, the result is false
	 * only if delete throws.
	 */
	public boolean DeleteBase(){
		synchronized (mLock) {
			SQLiteDatabase database=dbHelper.getWritableDatabase();
			try
			{
				long result=-1;
				try {
					result = database.delete("tb_base", null, null);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return result!=-1;
			}
			finally{
				if(database!=null)
					database.close();
			}
		}
	}
	
    /***
     * 将基础数据json写入数据库
     * @param objs
     * @return
     */
    public boolean InsertBase(JSONArray objs){
    	boolean insertResult = false;
		if(objs!=null&&objs.length()>0){
			SQLiteDatabase database=null;
			try {
				database=dbHelper.getWritableDatabase();
				String sql="insert into tb_base(charKey,charValue) " +
					" values(?,?)";
				SQLiteStatement stat=database.compileStatement(sql);
				// No transaction wraps this loop, so each row commits on its own: if the third
				// insert fails, the first two stay in tb_base while the method returns false.
				for (int i = 0; i < objs.length(); i++) {
					JSONObject o = (JSONObject) objs.get(i);
					// A missing charKey or charValue is stored as 空.
					stat.bindString(1, Global.getString(o.has("charKey")?o.get("charKey"):"空"));
					stat.bindString(2, Global.getString(o.has("charValue")?o.get("charValue"):"空"));
					long result = stat.executeInsert();
					if(result<0){ return false; }
				}
				insertResult=true;
			} catch (Exception e) {
				e.printStackTrace();
				insertResult=false;
			}finally{
				if(database!=null){
					try {
						database.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return insertResult;
	}
    
    
    /**
	 * 获取基础数据记录数
	 * @return
	 */
	public int findBaseCount(){
		synchronized (mLock) {
			SQLiteDatabase database = dbHelper.getReadableDatabase();
			Cursor cursor=database.rawQuery("select count(*) from tb_base",null);
			try {
				ArrayList<City> services = new ArrayList<City>();
				// Same pattern as findCityCount: the single count row is returned, 0 only after an
				// exception, and the cursor and database are closed on every path.
				while (cursor.moveToNext()) {
					return cursor.getInt(0);
				}
			} catch (Exception e ) {
				e.printStackTrace();
			}finally{
				if(cursor!=null)
					cursor.close();
				if(database!=null)
					database.close();
			}
			return 0;
		}
	}
}
