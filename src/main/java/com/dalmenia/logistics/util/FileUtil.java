/*
 * Static helpers for files on external storage: free space, reading a whole file, listing a folder
 * while deleting empty entries, appending to a log file, and a one-line flag file. writeStr and
 * readStr share the path logits/ShortCut.deploy, and readStr creates that file holding "FALSE"
 * when it is missing. Errors are caught and printed, so callers get null, "", false or 0 instead
 * of an exception.
 */
package com.dalmenia.logistics.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

public class FileUtil {

	/**
	 * 
	 * <b>方法描述：</b> 获取sdcard剩余空间大小<br>
	 * 
	 * @return long
	 */
	public static long getAvailaleSize() {
		File path = Environment.getExternalStorageDirectory(); // 取得sdcard文件路径
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize(); // 获取block的SIZE
		long availableBlocks = stat.getAvailableBlocks();// 可使用的Block的数量
		// Bytes are divided by 1024 twice to give whole megabytes; for example, 10,000 blocks of
		// 4096 bytes are 40,960,000 bytes, then 40,000 KB, then 39 MB after truncation.
		long temp = (availableBlocks * blockSize);
		temp = temp / 1024;
		temp = temp / 1024;
		return temp;
	}

	/**
	 * 
	 * <b>方法描述：</b> 读取文件信息<br>
	 * 
	 * @return String
	 */
	public static String readFileData(String fileName) {
		String res = null;
		try {
			FileInputStream fin = new FileInputStream(fileName);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close();
		} catch (Exception e) {
			TipUtil.PrintLog("FileUtil-readFileData", "文件读取错误");
			e.printStackTrace();
		}
		// Stays null if the file cannot be opened or read.
		return res;
	}

	/**
	 * 
	 * <b>方法描述：</b> 遍历文件夹返回文件列表<br>
	 * 
	 * @param filepath
	 * @return ArrayList<HashMap<String,String>>
	 */
	public static ArrayList<HashMap<String, String>> getCacheExceptionFile(
			String filepath) {
		File f = new File(filepath);
		if (f.isDirectory()) {
			if (!f.exists()) {
				f.mkdirs();
			}
		}
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// listFiles gives null when f is not a readable directory, and the list is then
			// returned empty.
			File[] files = f.listFiles();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					/* 依次获取 */
					File file = files[i];
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("fileName", file.getName());
					map.put("filePath", file.getPath());
					TipUtil.PrintLog("FileUtil-getCacheExceptionFile",
							file.getPath());
					// Only regular files with a nonzero size are kept; everything else, including
					// zero-length files and subdirectories, is passed to delete.
					if (file.isFile() && getFileSizes(file) > 0) {
						list.add(map);
					} else {
						TipUtil.PrintLog("FileUtil-getCacheExceptionFile",
								SystemUtil.newFileNameByTime() + "过滤文件大小为0的日志文件"
										+ file.getName());
						file.delete();
					}
				}
			}
		}
		return list;
	}

	/**
	 * 取得文件大小
	 * 
	 * @param f
	 */
	public static long getFileSizes(File f) {
		long s = 0;
		if (f.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				// A missing file, or one that fails to open, reports 0.
				s = fis.available();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return s;
	}

	/**
	 * 
	 * <b>方法描述：</b> 写日志文件<br>
	 * 
	 * @param str
	 *            void
	 */
	public static void writeSDFile(String str) {
		try {
			String path = Environment.getExternalStorageDirectory()// 获取SD卡根目录
					+ "/e配货客户端测试日志.txt";
			// The true flag opens the file in append mode, so each call adds one line at the end.
			FileWriter fw = new FileWriter(path, true);// 创建FileWriter对象，用来写入字符流
			fw.write(str + "\n"); // 将字符串写入缓冲

			fw.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean writeStr(String strdata) {
		try {
			// 先检查手机是否插入SD卡
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {// 取得SD卡路径
				File SDFile = Environment.getExternalStorageDirectory();
				File destDir = new File(
						SDFile.getAbsolutePath() + "/logits");
				// 第一条语句意思是取得SD卡路径，第二条语句是在目录下创建一个名为logits目录
				if (!destDir.exists()) {// 若logits目录不存在，则创建
					destDir.mkdir();// 创建文件夹
				}
				String sysPath = destDir.getAbsolutePath();
				File myFile = new File(sysPath + File.separator
						+ "ShortCut.deploy");
				if (!myFile.exists()) {
					myFile.createNewFile();
				}
				// Without append the file is overwritten, so it holds only the latest string;
				// getBytes uses the platform charset, while readStr decodes as UTF-8.
				FileOutputStream outputStream = new FileOutputStream(myFile);
				outputStream.write(strdata.getBytes());
				outputStream.close();
			}
			// Also returns true when storage is not mounted and nothing was written.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static String readStr() {
		try {
			// 这里要访问SDCard的话需要在AndroidManifest.xml中加入添加SDCard的访问权限
			File SDFile = Environment.getExternalStorageDirectory();// 取得SDCard文件路径
			File file = new File(SDFile.getAbsolutePath() + "/logits/"
					+ "ShortCut.deploy");
			// A missing path, or a directory in its place, triggers writing "FALSE" first; if the
			// open still fails afterwards, the catch below returns "".
			if (!file.exists() || file.isDirectory()) {
				boolean state = FileUtil.writeStr("FALSE");
				if (!state) {
					return "";
				}
			}
			InputStreamReader isr = new InputStreamReader(new FileInputStream(
					file), "utf-8");// 以utf-8编码读取
			BufferedReader reader = new BufferedReader(isr);
			// Only the first line is read; an empty file yields "".
			String line = reader.readLine();
			reader.close();
			if (line != null) {
				TipUtil.PrintLog("FileUtil-readStr", line);
			} else {
				line = "";
			}
			return line;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

}
