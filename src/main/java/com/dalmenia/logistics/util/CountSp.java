/*
 * Keeps per-command usage counts as integers in the private "counts" preferences file, one key per
 * command string. save adds one to a key. Clean sets each key in Global.OPERATION_MAP to zero.
 * OperationLog joins each of those keys' labels from the map with its stored count into one
 * string.
 */
package com.dalmenia.logistics.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalmenia.logistics.Global;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CountSp {
	public static final String COUNT_FILE = "counts";
	private static CountSp mInstance;
	private CountSp() {
	}
	
	public static CountSp getInstance(){
		if(null==mInstance){
			mInstance = new CountSp();
		}
		return mInstance;
	}
	
	public boolean save(Context contxt,String cmd){
		SharedPreferences sharedPreferences = contxt.getSharedPreferences(COUNT_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// A key that has not been stored reads as 0, so the first save of a command stores 1.
		editor.putInt(cmd, sharedPreferences.getInt(cmd, 0)+1);
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}
	
	public void Clean(Context contxt){
		SharedPreferences sharedPreferences = contxt.getSharedPreferences(COUNT_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		Iterator<Map.Entry<String, String>> it = Global.OPERATION_MAP.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, String> entry = it.next();
			// Only keys in OPERATION_MAP are reset; counts stored under other command strings keep
			// their values.
			editor.putInt(entry.getKey(), 0);
			
		}
		editor.commit();
	}
	
	public String OperationLog(Context context){
		String result = "";
		HashMap<String, String> map = Global.OPERATION_MAP;
		SharedPreferences sharedPreferences = context.getSharedPreferences(COUNT_FILE, Context.MODE_PRIVATE);
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, String> entry = it.next();
			// A key whose label is "Scan" with a stored count of 3 adds "Scan3次；". Entries follow
			// HashMap iteration order. An empty map returns "".
			result+= map.get(entry.getKey())+sharedPreferences.getInt(entry.getKey(), 0)+"次；";
			
		}
		return result;
	}

}
