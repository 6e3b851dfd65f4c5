/*
 * Posts a JSON string as one URL-encoded "json" form field and hands the reply, by reflection, to
 * a method on the context object. The part of cmd before the first "|" is a method-name prefix,
 * and Global.METHOD_MAP maps cmd to two suffixes. Methods[0] handles HTTP 200 replies and
 * Methods[1] handles every other outcome. Build one per cmd, then call Response.
 */
package com.dalmenia.logistics.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dalmenia.logistics.Global;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseUtils {
	public Context context;
	public String cmd;
	public String App = "";
	public String[] Apis;
	public String[] Methods;
	public ProgressDialog progressDialog;
	/**
	 * The regex "[|]" splits on a literal pipe, so "A|B" gives App "A". cmd must be a key of
	 * METHOD_MAP, and its value must hold two "|"-separated suffixes.
	 */
	public ResponseUtils(Context context, String cmd) {
		this.context = context;
		this.cmd = cmd;
		Apis = cmd.split("[|]");
		App = Apis[0];

		if (Global.METHOD_MAP == null) {
			Global.initCmdAndMethod();
		}
		Methods = Global.METHOD_MAP.get(cmd).split("[|]");
		/* *
		 * 保存本地保存
		 */
		CountSp.getInstance().save(context, cmd);
	}

	public void Response(String url, final String json,
			final boolean showDialog) {
		// With no network a toast is shown and no handler runs.
		if (!Global.netCheck(context)) {
			Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
		} else {
			try {
				RequestParams params = new RequestParams();
				params.addBodyParameter("json", URLEncoder.encode(json));
				HttpUtils http = new HttpUtils();
				// 200 × 60000 ms is 12,000,000 ms, or 200 minutes.
				http.configCurrentHttpCacheExpiry(200 * 60000L);
				http.send(HttpRequest.HttpMethod.POST, url, params,
						new RequestCallBack<String>() {

							@Override
							public void onStart() {
								// A dialog is created only when asked for and when none is already
								// showing.
								if (showDialog && progressDialog == null) {
									progressDialog = new ProgressDialog(
											context);
									progressDialog.setMessage("正在请求...");
									progressDialog.show();
								}
							}

							@Override
							public void onLoading(long total, long current,
									boolean isUploading) {

							}

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								if (progressDialog != null) {
									progressDialog.dismiss();
									progressDialog = null;
								}
								String result = Global
										.getString(responseInfo.result);
								// 请求成功status为200时
								if (responseInfo.statusCode == HttpURLConnection.HTTP_OK) {
									try {
										JSONObject jsonObject = new JSONObject(
												result);
										// Status "-2" starts LoadKeyTask and calls no handler. A
										// body that isn't JSON or has no status is only logged.
										if (jsonObject.getString("status").equals("-2")) {
											new LoadKeyTask(context).execute();
										} else {
											HandMethod(Methods[0], result);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									// Non-200 replies go to the failure handler with their body.
									HandMethod(Methods[1], result);
								}

							}

							@Override
							public void onFailure(HttpException error,
									String msg) {
								if (progressDialog != null) {
									progressDialog.dismiss();
									progressDialog = null;
								}
								HandMethod(Methods[1], Global.getString(msg));

							}
						});
			} catch (Exception e) {
				// An error while building or sending the request goes to the failure handler with
				// an empty string.
				HandMethod(Methods[1], "");
				e.printStackTrace();
			}

		}
	}

	/**
	 * 执行对应的回调函数，参数为请求的返回结果
	 * 
	 * @param FunctionName
	 * @param result
	 */
	public void HandMethod(String FunctionName, String result) {
		// The lookup uses getDeclaredMethod on the context's own class, so it doesn't search
		// superclasses. For example, App "A" and suffix "Ok" need a method AOk(String). A missing
		// method is logged and skipped, and any exception during invoke is discarded.
		TipUtil.PrintLog("FunctionName", App + FunctionName);
		Method RuntimeMethod;
		try {
			RuntimeMethod = context.getClass().getDeclaredMethod(
					App + FunctionName, String.class);
		} catch (Exception e) {
			Log.e(" handleByType:", e.getMessage());
			e.printStackTrace();
			return;
		}

		try {
			RuntimeMethod.invoke(context, result);
		} catch (Exception e) {
		}
	}
}
