/*
 * Wraps fastjson to turn maps and beans into JSON text, and to read a JSON array of objects into a
 * list of string maps with one map per element.
 */
package com.dalmenia.logistics.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalmenia.logistics.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON 转换工具(fastjson)
 */
public class JsonUtil {

	/**
	 * Map 转 JSON 字符串
	 */
	public static String map2Json(Map<String, Object> map) {
		return JSON.toJSONString(map);
	}

	/**
	 * 对象(JavaBean) 转 JSON 字符串
	 */
	public static String object2Json(Object object) {
		return JSON.toJSONString(object);
	}

	/**
	 * JSON 数组字符串转列表，每个元素为一行，值一律转为字符串(null 为 "")
	 */
	public static ArrayList<HashMap<String, String>> getList(String jsonString) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		JSONArray array = JSON.parseArray(jsonString);
		// When the parse result is null, the method returns an empty list instead of failing.
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				// Each element must be a JSON object. Its values pass through Global.getString, so
				// every map holds only strings.
				JSONObject obj = array.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				for (Map.Entry<String, Object> entry : obj.entrySet()) {
					map.put(entry.getKey(), Global.getString(entry.getValue()));
				}
				list.add(map);
			}
		}
		return list;
	}
}
