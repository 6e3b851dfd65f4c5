package com.dalmenia.logistics.util;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CacheJsonUtil {
	
	
	/**
	 * 将一个实现了JsonConvertable 接口的POJO 实例对象转换为JSONOBject.
	 */
	public static JSONObject mapPojoToJson(Object pojoObj){
		JSONObject root = null;
		
		// Null input, or a failed conversion, gives null; null results are left out of arrays
		// below.
		if( pojoObj == null ){
			return null;
		}
		
		root = new JSONObject();
		try{
			Class<?> clz = pojoObj.getClass();
			// Only fields declared on the object's own class are read; inherited fields are not
			// included.
			Field[] fields = clz.getDeclaredFields();
			for(Field field : fields){
				//跳过编译器生成的字段.
				if (field.isSynthetic())
		        	continue;
				
				if( !field.isAccessible()){
					field.setAccessible(true);
				}
				// The check matches only types that directly implement JsonConvertable; other
				// fields fall through to the raw put below.
				if( isConvertObject(field)){
					root.put(field.getName(), mapPojoToJson(field.get(pojoObj)));
				}else if( isArrayOrList(field) ){ //如果是个集合，递归解析其元素.
					JSONArray jarray = new JSONArray();
					// Every element is converted as a POJO, and null elements are skipped. A null
					// collection is left out, as other null fields are by the raw put below.
					Iterable<Object> elements = (Iterable<Object>) field.get(pojoObj);
					if( elements == null )
						continue;
					for(Object subject : elements){
						JSONObject subobj = mapPojoToJson(subject);
						if( subobj != null )
							jarray.put(subobj);
					}
					root.put(field.getName(), jarray);
				}else{
					root.put(field.getName(), field.get(pojoObj));
				}
				
			}
		}catch(Exception e){
			// Any exception stops the loop, and null is returned instead of a partial object.
			e.printStackTrace();
			root = null;
		}
		
		return root;
	}
	
	/**
	 * 判断字段类型是否直接实现了List、Set或Queue接口.
	 */
	private static boolean isArrayOrList(Field field) {
		boolean is = false;
		// A field declared as List itself only reports Collection here, so it is not matched;
		// ArrayList is.
		for(Class<?> interfaceClass : field.getType().getInterfaces()){
			if( interfaceClass == List.class || interfaceClass == Set.class ||
					interfaceClass == Queue.class){
				is=true;
				break;
			}
		}
		return is;
	}

	
	/**
	 * 判断字段是否为实现了JsonConvertable接口.
	 */
	private static boolean isConvertObject( Field field ){
		boolean is = false;
		for(Class<?> interfaceClass : field.getType().getInterfaces()){
			if( interfaceClass == JsonConvertable.class){
				is = true;
				break;
			}
		}
		
		return is;
	}

	public static boolean writeJsonObjToSdCard(String cacheFileName) {
		return true;
		
	}

	public static boolean writeLog(String result) {
		TipUtil.PrintLog("CacheJsonUtil-writeLog", result);

		return true;
	}
	
	
	
}
