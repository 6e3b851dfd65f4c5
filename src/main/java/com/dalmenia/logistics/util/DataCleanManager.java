/*
 * Deletes the app's stored data in a fixed order: databases other than base.db, then
 * SharedPreferences, then the files and cache directories. It returns true only if every single
 * deletion succeeded.
 */
package com.dalmenia.logistics.util;

import android.content.Context;

import java.io.File;

/**
 * 清除本应用数据：数据库、SharedPreferences、files、缓存
 */
public class DataCleanManager {

	/**
	 * 清除本应用所有数据（随应用发布的基础数据库 base.db 除外），全部删除成功返回 true
	 */
	public static boolean cleanApplicationData(Context context) {
		boolean ok = true;
		for (String name : context.databaseList()) {
			// Names ending in -journal, -wal or -shm are SQLite's companion files and are not
			// passed to deleteDatabase themselves. The startsWith check also spares base.db's own
			// companion files.
			if (!name.startsWith("base.db") && !name.endsWith("-journal") && !name.endsWith("-wal")
					&& !name.endsWith("-shm")) {
				ok &= context.deleteDatabase(name);
			}
		}
		File prefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
		// 已加载的配置仍在内存中，删除文件前先清空，否则下次保存时旧数据会被写回
		String[] prefs = prefsDir.list();
		for (int i = 0; prefs != null && i < prefs.length; i++) {
			if (prefs[i].endsWith(".xml")) {
				context.getSharedPreferences(prefs[i].substring(0, prefs[i].length() - 4),
						Context.MODE_PRIVATE).edit().clear().commit();
			}
		}
		ok &= deleteChildren(prefsDir);
		// DataSp reloads only after the prefs files are gone, so it picks up the emptied settings.
		DataSp.getInstance().load(context);
		ok &= deleteChildren(context.getFilesDir());
		ok &= deleteChildren(context.getCacheDir());
		return ok;
	}

	/** 删除目录下的所有文件和子目录，保留目录本身 */
	private static boolean deleteChildren(File dir) {
		boolean ok = true;
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					ok &= deleteChildren(f);
				}
				// A directory is deleted after its children, because File.delete fails on a
				// non-empty directory. A null or unlistable dir counts as success.
				ok &= f.delete();
			}
		}
		return ok;
	}
}
