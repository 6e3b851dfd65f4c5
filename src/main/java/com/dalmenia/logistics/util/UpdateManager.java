/*
 * Holds the download url of a newer package in a static field shared across the process.
 */
package com.dalmenia.logistics.util;

import android.content.Context;

/**
 * 版本更新：保存新版本安装包地址，由 DownLoadService 下载
 */
public class UpdateManager {

	/** 新版本安装包下载地址，无更新时为 "" */
	public static String downloadUrl = "";

	private Context mContext;

	public UpdateManager(Context context) {
		this.mContext = context;
	}
}
