/*
 * Opens eph.db at version 5 and defines the local tables for searches, published entries,
 * favourites, GPS records, logs and their history counterparts. onCreate builds all of them when
 * the file is new. onUpgrade, which SQLiteOpenHelper calls when the stored version is below
 * DB_VER, drops and rebuilds only tb_searchhistory, tb_publishhistory, tb_favhistory and
 * tb_ofeninfo. Those four tables therefore lose their rows on an upgrade, while tb_search,
 * tb_publish, tb_fav, tb_gps and tb_log keep theirs. Each create method drops its table before
 * creating it, so calling one again always leaves that table empty.
 */
package com.dalmenia.logistics.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 数据库管理类(SQLite管理)：
 * 简单描述执行步骤：打开连接，执行操作，关闭连接。
 */
public class DBHelper extends SQLiteOpenHelper {
	
	/**
	 * 数据库版本
	 */
	public static final int DB_VER = 5;

	/**
	 * 数据库名称
	 */
	public static final String DB_NAME = "eph.db";

	public Context context;
	
	private static final String TAG = "DBHelper";
	
	/**
	 * Only records settings; the file is opened, and onCreate or onUpgrade runs, on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VER);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(TAG, "create Database------------->");

		// 初始化的时候才调用,可清除
		createSearch(db); 	// 货源信息搜索
		createPublish(db); // 发货信息
		createFav(db);
		createPublish(db);
		createGps(db);
		createLog(db);
		
		// 初始化的时候才调用,不能清除
		createSearchHistory(db); 	// 货源信息搜索历史记录
		createPublishHistory(db); 	// 发货信息历史发布记录
		createFavHistory(db); 		// 收藏信息历史发布记录
		createOfenInfo(db);
		
	}

	/** 创建Base数据表 */
	private void createBase(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS tb_base");
		String sql = "CREATE TABLE tb_base (charKey TEXT,charValue TEXT)";
		db.execSQL(sql);
	}
	
	/** 创建City数据表 */
	private void createCity(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS tb_city");
		String sql = "CREATE TABLE tb_city(cid  TEXT ,pid TEXT ,cityName TEXT," +
				"nodeType TEXT,showOrder TEXT)";
		db.execSQL(sql);
	}
	
	
	/** 创建搜索历史数据表 */
	private void createSearchHistory(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS tb_searchhistory");
		// AUTOINCREMENT keeps ids rising and never reuses the id of a deleted row.
		String sql = "CREATE TABLE tb_searchhistory (id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"intCol TEXT,info TEXT,froms TEXT, tos TEXT, fromText TEXT, toText TEXT, keyword TEXT)";
		db.execSQL(sql);
	}
	
	/** 创建日志数据表 */
	private void createLog(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS tb_log");
		// Same shape as tb_gps: a mobile value, a time stored as text and a json payload, so any
		// ordering by logTime compares text.
		String sql = "CREATE TABLE tb_log (id INTEGER PRIMARY KEY AUTOINCREMENT, mobile VARCHAR(50), logTime VARCHAR(50), json TEXT )";
		db.execSQL(sql);
	}
	
	/** 创建GPS数据表 */
	private void createGps(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS tb_gps");
		String sql = "CREATE TABLE tb_gps (id INTEGER PRIMARY KEY AUTOINCREMENT, mobile VARCHAR(50), gpsTime VARCHAR(50), json TEXT )";
		db.execSQL(sql);
	}
	
	
	private void createPublish(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS tb_publish");
		// SQLite does not enforce VARCHAR lengths, so values longer than the 30 or 50 given here
		// are still stored whole.
		String sql = "CREATE TABLE tb_publish (id INTEGER PRIMARY KEY AUTOINCREMENT, intCol VARCHAR(4), charProvFrom VARCHAR(50), charCityFrom VARCHAR(50), " +
		"charOtherCityFrom VARCHAR(50), charProvTo VARCHAR(50), charCityTo VARCHAR(50), charOtherCityTo VARCHAR(50), charContactor VARCHAR(50), " +
		"charLoginName VARCHAR(30), showLoginName VARCHAR(30), charPhone1 VARCHAR(30), showPhone1 VARCHAR(30), charPhone2 VARCHAR(30), " +
		"showPhone2 VARCHAR(30), charPhone3 VARCHAR(30), showPhone3 VARCHAR(30), charName TEXT, TruckType VARCHAR(30), " +
		"TruckLength VARCHAR(30), GoodsWeight VARCHAR(30), GoodsType VARCHAR(30),GoodsPrice VARCHAR(30), state VARCHAR(30)," +
		"showTruck VARCHAR(30),showLocation VARCHAR(30),PublishTime VARCHAR(30))";
		db.execSQL(sql);
	}
	/** 创建发布历史数据表 */
	private void createPublishHistory(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS tb_publishhistory");
		// Same layout as tb_publish plus charMobile, showMobile and GoodsUnit columns; unlike
		// tb_publish, this table is rebuilt on every upgrade.
		String sql = "CREATE TABLE tb_publishhistory (id INTEGER PRIMARY KEY AUTOINCREMENT, intCol VARCHAR(4), charProvFrom VARCHAR(50), charCityFrom VARCHAR(50), " +
				"charOtherCityFrom VARCHAR(50), charProvTo VARCHAR(50), charCityTo VARCHAR(50), charOtherCityTo VARCHAR(50), charContactor VARCHAR(50), " +
				"charLoginName VARCHAR(30), showLoginName VARCHAR(30), charMobile VARCHAR(30), showMobile VARCHAR(30), charPhone1 VARCHAR(30), " +
				"showPhone1 VARCHAR(30), charPhone2 VARCHAR(30), showPhone2 VARCHAR(30), charPhone3 VARCHAR(30), showPhone3 VARCHAR(30), charName TEXT, TruckType VARCHAR(30), " +
				"TruckLength VARCHAR(30), GoodsWeight VARCHAR(30), GoodsUnit VARCHAR(30),GoodsType VARCHAR(30),GoodsPrice VARCHAR(30), state VARCHAR(30)," +
				"showTruck VARCHAR(30),showLocation VARCHAR(30),PublishTime VARCHAR(30))";
		db.execSQL(sql);
	}
	
	/**
	 * 版本变化时重建搜索、发布历史、收藏历史及常用信息表
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// When SQLiteOpenHelper calls onUpgrade, oldVersion is always below newVersion, so this
		// check passes; any version step, such as 4 to 5, empties all four tables below.
		if(oldVersion!=newVersion){
			Log.i(TAG, "update Database------------->");
			createSearchHistory(db); 	// 搜索
			createPublishHistory(db); 	// 发布历史
			createFavHistory(db); 		// 收藏
			createOfenInfo(db);
		}
	}

	/**
	 * 收藏信息历史数据表
	 */
	private void createFavHistory(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS tb_favhistory");
		// id is caller-supplied text and the primary key, so inserting an id already present fails
		// unless that row is removed or replaced first.
		String sql = "CREATE TABLE tb_favhistory (id VARCHAR(30) NOT NULL PRIMARY KEY," +
				"intCol VARCHAR(2),dtInfo VARCHAR(30), charProvFrom VARCHAR(30), charCityFrom VARCHAR(30), charOtherCityFrom VARCHAR(30), " +
				"charProvTo VARCHAR(30), charCityTo VARCHAR(30), charOtherCityTo VARCHAR(30), " +
				"GoodsType TEXT, GoodsWeight TEXT, TruckType TEXT, TruckLength TEXT, GoodsPrice TEXT, " +
				"charName TEXT,oldName TEXT,charPostCity VARCHAR(50),charContactor VARCHAR(50),charTel VARCHAR(100),favDtInfo VARCHAR(30),intStatus VARCHAR(2))";
		db.execSQL(sql);
	}

	
	/**
	 * 创建收藏数据表
	 */
	private void createFav(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS tb_fav");
		// Same columns as tb_favhistory except intStatus; it is built only in onCreate, so
		// upgrades keep its rows.
		String sql = "CREATE TABLE tb_fav (id VARCHAR(30) NOT NULL PRIMARY KEY," +
				"intCol VARCHAR(2),dtInfo VARCHAR(30), charProvFrom VARCHAR(30), charCityFrom VARCHAR(30), charOtherCityFrom VARCHAR(30), " +
				"charProvTo VARCHAR(30), charCityTo VARCHAR(30), charOtherCityTo VARCHAR(30), " +
				"GoodsType TEXT, GoodsWeight TEXT, TruckType TEXT, TruckLength TEXT, GoodsPrice TEXT, " +
				"charName TEXT,oldName TEXT,charPostCity VARCHAR(50),charContactor VARCHAR(50),charTel VARCHAR(100),favDtInfo VARCHAR(30))";
		db.execSQL(sql);
	}
	
	/**
	 * 创建搜索数据表
	 */
	private void createSearch(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS tb_search");
		// Holds origin, destination, goods and truck filter fields under an autoincrement id; it
		// is dropped only when the database file is first created.
		String sql = "CREATE TABLE tb_search (id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"intCol VARCHAR(2),charProvFrom VARCHAR(50), charCityFrom VARCHAR(50), " +
				"charOtherCityFrom VARCHAR(50), charProvTo TEXT, charCityTo TEXT, " +
				"charOtherCityTo TEXT,GoodsType VARCHAR(30), TruckType VARCHAR(30), " +
				"TruckLength VARCHAR(30))";
		db.execSQL(sql);
	}
	/**
	 * tb_ofeninfo stores info text with integer type, times and infofrom columns, and is rebuilt
	 * on every upgrade.
	 */
	private void createOfenInfo(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS tb_ofeninfo");
		String sql = "CREATE TABLE tb_ofeninfo (id INTEGER PRIMARY KEY AUTOINCREMENT," +
			"info TEXT, type INTEGER, times INTEGER,infofrom INTEGER)";
		db.execSQL(sql);
	}
	
}
