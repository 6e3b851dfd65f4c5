/*
 * Background task that takes exactly one string and URL-encodes it as UTF-8 into a form field
 * named json. It posts that field to Global.API_URL_LOG through HttpUtil and reads the reply as a
 * UTF-8 string, which is then logged on the main thread.
 */
package com.dalmenia.logistics.log;

import android.os.AsyncTask;

import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.util.HttpUtil;
import com.dalmenia.logistics.util.StringUtil;
import com.dalmenia.logistics.util.TipUtil;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 上传错误日志：把LogDo组好的json（cmd 2）以表单字段json POST到日志服务器
 */
public class UploadLogTask extends AsyncTask<String, Integer, String> {

	@Override
	protected String doInBackground(String... params) {
		// Zero or several arguments return null without any request, so onPostExecute logs null.
		if (params.length != 1) {
			return null;
		}
		ArrayList<BasicNameValuePair> _params = new ArrayList<BasicNameValuePair>();
		try {
			// Java platforms must support UTF-8, so the catch is not expected to run; if it did,
			// the post would go out with no fields.
			_params.add(new BasicNameValuePair("json", URLEncoder.encode(params[0], "UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		InputStream is = HttpUtil.getInputStream(Global.API_URL_LOG, _params, HttpUtil.METHOD_POST);
		return StringUtil.Inputstr2Str_Reader(is, "utf-8");
	}

	@Override
	protected void onPostExecute(String result) {
		TipUtil.PrintLog("UploadLogTask", "上传日志结果：" + result);
		super.onPostExecute(result);
	}
}
