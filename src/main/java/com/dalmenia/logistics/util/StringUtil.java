/*
 * Collects text helpers: reading a stream into a string, a Chinese-only check, turning millisecond
 * timestamps into date text, colouring every occurrence of a keyword, and shortening place names
 * from location results to the names used in the base data. The place-name functions share
 * cutSuffix and the suffix tables, and the order of those tables decides which suffix wins.
 */
package com.dalmenia.logistics.util;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.dalmenia.logistics.Global;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 字符串工具
 */
public class StringUtil {

	/** 直辖市：城市名与省名相同 */
	private static final String ZXS = "北京天津上海重庆";

	/** 省级名称后缀，长的在前 */
	private static final String[] PROVINCE_SUFFIX = { "壮族自治区", "回族自治区",
			"维吾尔自治区", "特别行政区", "自治区", "省", "市" };

	/** 自治州名称中的民族名 */
	private static final String[] NATIONS = { "朝鲜族", "土家族", "苗族", "藏族", "羌族",
			"彝族", "白族", "傣族", "景颇族", "傈僳族", "哈尼族", "壮族", "布依族", "侗族",
			"回族", "蒙古族", "哈萨克", "柯尔克孜", "蒙古" };

	/** 地市级名称后缀 */
	private static final String[] CITY_SUFFIX = { "自治州", "地区", "市" };

	/** 区县级名称后缀 */
	private static final String[] DISTRICT_SUFFIX = { "区", "县", "市" };

	/**
	 * 输入流按指定编码读成字符串；流为 null 或读取出错时返回 ""
	 */
	public static String Inputstr2Str_Reader(InputStream in, String encode) {
		String str = "";
		if (in == null) {
			return str;
		}
		try {
			if (encode == null || encode.equals("")) {
				encode = "utf-8";
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					in, encode));
			StringBuffer sb = new StringBuffer();
			String line;
			// readLine drops line breaks, so each line gets "\n" back. The final trim removes the
			// last one along with any whitespace at the edges.
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			str = sb.toString().trim();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * 是否全部为汉字
	 */
	public static boolean IsAllChinese(String str) {
		// The range covers the common CJK ideographs only. An empty string fails because + needs
		// at least one character.
		return str != null && str.matches("[\\u4e00-\\u9fa5]+");
	}

	/**
	 * 毫秒时间文本转日期时间 yyyy-MM-dd HH:mm:ss；不是毫秒数时原样返回
	 */
	public static String getDate(String millis) {
		return format(millis, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * 毫秒时间文本转列表用短时间 MM-dd HH:mm；不是毫秒数时原样返回
	 */
	public static String getTime(String millis) {
		return format(millis, "MM-dd HH:mm");
	}

	private static String format(String millis, String pattern) {
		String s = Global.getString(millis).trim();
		try {
			// A new SimpleDateFormat is built on every call, so no formatter is shared between
			// threads, and the device's default time zone applies. Text that Long.parseLong
			// rejects, such as "2024-01-01", comes back trimmed.
			return new SimpleDateFormat(pattern).format(new Date(Long
					.parseLong(s)));
		} catch (NumberFormatException e) {
			return s;
		}
	}

	/**
	 * 将 text 中的关键字 key 以 color(如 "#FF0000")着色
	 */
	public static CharSequence keyText(String text, String key, String color) {
		SpannableString ss = new SpannableString(Global.getString(text));
		if (key != null && key.length() > 0) {
			// Matches do not overlap, because after each hit the search resumes past its end. For
			// example, key "aa" in "aaa" colours only the first two characters.
			int start = text.indexOf(key);
			while (start >= 0) {
				ss.setSpan(new ForegroundColorSpan(Color.parseColor(color)),
						start, start + key.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = text.indexOf(key, start + key.length());
			}
		}
		return ss;
	}

	/**
	 * 定位省名转基础库省名，如 "河北省" -> "河北"，"广西壮族自治区" -> "广西"
	 */
	public static String formatProvince(String province) {
		return cutSuffix(province, PROVINCE_SUFFIX);
	}

	/**
	 * 定位市名转基础库市名，如 "石家庄市" -> "石家庄"；直辖市取省名
	 */
	public static String formatCity(String province, String city) {
		// A municipality name found in ZXS is returned as the city, so province "北京" with city
		// "北京市" gives "北京".
		if (province != null && province.length() > 0
				&& ZXS.contains(province)) {
			return province;
		}
		String s = cutSuffix(city, CITY_SUFFIX);
		// For an autonomous prefecture the ethnic part is cut too. "恩施土家族苗族自治州" loses 自治州 and
		// becomes "恩施土家族苗族"; 土家族 is then found at index 2, leaving "恩施", and later names are no
		// longer found. The index >= 2 check keeps at least two characters.
		if (s != null && city != null && city.endsWith("自治州")) {
			for (int i = 0; i < NATIONS.length; i++) {
				int index = s.indexOf(NATIONS[i]);
				if (index >= 2) {
					s = s.substring(0, index);
				}
			}
		}
		return s;
	}

	/**
	 * 定位区县名转基础库区县名，如 "海淀区" -> "海淀"；两个字的名称如 "蓟县" 保留
	 */
	public static String formatDistrict(String province, String city,
			String district) {
		return cutSuffix(district, DISTRICT_SUFFIX);
	}

	/** 去掉第一个匹配的后缀，去掉后至少保留两个字 */
	private static String cutSuffix(String name, String[] suffixes) {
		if (name == null) {
			return null;
		}
		String s = name.trim();
		for (int i = 0; i < suffixes.length; i++) {
			// Suffixes are tried in table order and the first that fits wins, which is why the
			// longer ones come first. "广西壮族自治区" drops 壮族自治区 and gives "广西", while "内蒙古自治区" falls
			// through to 自治区 and gives "内蒙古". A suffix is cut only if at least two characters
			// remain, so "蓟县" stays whole.
			if (s.endsWith(suffixes[i])
					&& s.length() - suffixes[i].length() >= 2) {
				return s.substring(0, s.length() - suffixes[i].length());
			}
		}
		// When no suffix matches, the trimmed name is returned.
		return s;
	}
}
