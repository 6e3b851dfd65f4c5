/*
 * Opens base.db at version 2 and, when the file is first created, builds tb_base and tb_city, the
 * two tables BaseDao reads and fills.
 */
package com.dalmenia.logistics.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base数据库管理类(SQLite管理)：
 * 简单描述执行步骤：打开连接，执行操作，关闭连接。
 */
public class BaseHelper extends SQLiteOpenHelper {
	
	/**
	 * 数据库版本
	 */
	public static final int DB_VER = 2;

	/**
	 * 数据库名称
	 */
	private static final String DB_NAME = "base.db";

	public Context context;

	/**
	 * Only records settings; the file is opened, and onCreate runs, on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public BaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VER);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		createBase(db); 
		createCity(db);
		
	}

	/** 创建Base数据表 */
	private void createBase(SQLiteDatabase db) {
		// Dropping first lets the create step succeed even if a table of that name already exists.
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

	/**
	 * Empty, so raising DB_VER updates the stored version but leaves both tables and their rows as
	 * they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
