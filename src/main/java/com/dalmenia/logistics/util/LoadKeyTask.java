/*
 * Renews the session key in the background. doInBackground collects the IMSI, IMEI and the saved
 * login name and password from DataSp, wraps them in a JsonData carrying Global.CODE_GETKEY, and
 * posts it to Global.API_URL through HttpUtil, reading the reply as UTF-8. A progress dialog
 * covers the wait. On status "0", onPostExecute runs Global.initResource and sets Global.KEY and
 * Global.USERID; an empty reply, any other status or bad JSON exits the app.
 */
package com.dalmenia.logistics.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.entity.JsonData;
import com.dalmenia.logistics.ui.LoginActivity;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <b>类描述：</b> 请求getkey命令<br>
 *
 */
public class LoadKeyTask extends AsyncTask<String, Integer, String> {
	private Context context = null;
	private ProgressDialog progressDialog;

	public LoadKeyTask(Context context) {
		this.context = context;
	}

	protected String doInBackground(String... params) {
		ArrayList<BasicNameValuePair> _params = new ArrayList<BasicNameValuePair>();
		String result = null;
		try {
			DataSp settings = DataSp.getInstance();
			settings.load(context);
			HashMap<String, Object> msgMap = new HashMap<String, Object>();
			TelephonyManager mTelephonyMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE); // IMSI
			String IMSI = mTelephonyMgr.getSubscriberId(); // 获取SIM卡的IMSI码
			// A null IMSI or IMEI is replaced with "", so both keys are always in the JSON.
			if (IMSI == null) {
				IMSI = "";
			}
			String IMEI = mTelephonyMgr.getDeviceId(); // 获取设备的IMEI码
			if (IMEI == null) {
				IMEI = "";
			}
			msgMap.put("IMSI", IMSI);
			msgMap.put("IMEI", IMEI);
			msgMap.put("charLoginName", settings.getLoginName());
			msgMap.put("charPwd", settings.getLoginPwd());

			String data = JsonUtil.map2Json(msgMap);
			JsonData jsondata = new JsonData();
			jsondata.setCmd(Global.CODE_GETKEY);
			jsondata.setUserId(settings.getUserId());
			jsondata.setData(data);
			String json = JsonUtil.object2Json(jsondata);
			TipUtil.PrintLog("LoadKeyTask", "getkey请求");
			// The JSON is URL-encoded here, before it goes into the form parameter that HttpUtil
			// posts.
			_params.add(new BasicNameValuePair("json", URLEncoder.encode(json,
					"UTF-8")));
			InputStream is = HttpUtil.getInputStream(Global.API_URL, _params,
					HttpUtil.METHOD_POST);
			result = StringUtil.Inputstr2Str_Reader(is, "utf-8");

		} catch (UnsupportedEncodingException e) {
			context.startActivity(new Intent(context, LoginActivity.class));
			e.printStackTrace();
		}
		return result;
	}

	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("正在检查网络连接...");
		progressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected void onCancelled() {
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onCancelled();
	}

	protected void onPostExecute(String result) {
		TipUtil.PrintLog("LoadKeyTask", result);
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;

		// An empty reply, after normalising with Global.getString, means the server could not be
		// reached, and the app exits.
		if (Global.getString(result).equals("")) {
			TipUtil.PrintLog("LoadKeyTask", "没有连上服务器，请重试");
			BaseApp.exitApplication(context);
		} else {
			try {
				JSONObject jo = new JSONObject(result);
				String status = jo.getString("status");
				// "data" is read before status is checked, so a reply without it throws
				// JSONException and the app exits.
				JSONObject dataObj = jo.getJSONObject("data");
				if (status.equals("0")) {
					// initResource runs before KEY is assigned.
					Global.initResource(context);
					Global.KEY = dataObj.getString("key");

					DataSp settings = DataSp.getInstance();
					settings.load(context);
					Global.USERID = settings.getUserId();
				} else {
					BaseApp.exitApplication(context);
				}
			} catch (JSONException e) {
				BaseApp.exitApplication(context);
			}
			super.onPostExecute(result);
		}

	}

}
