/*
 * Offers two HTTP paths. The blocking one uses Apache HttpClient: getEntity builds a GET with a
 * query string or a POST with a form body, and returns the entity only on HTTP 200, which
 * getInputStream and getStream turn into a stream. The asynchronous one, httpRequest, sends a
 * "json" parameter through xUtils, shows a shared progress dialog and passes the reply to a
 * ResultCallBack. When the server's status is "-2", it also starts LoadKeyTask to fetch a new key.
 */
package com.dalmenia.logistics.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dalmenia.logistics.ResultCallBack;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <b>类描述：</b> 网络请求HttpUtil<br>
 *
 */
public class HttpUtil {

	/**
	 * Shared by every call, so at most one dialog exists, and whichever request finishes first
	 * dismisses it for all.
	 */
	public static ProgressDialog progressDialog = null;

	public static final int METHOD_GET = 1;
	public static final int METHOD_POST = 2;

	/**
	 * 
	 * <b>方法描述：</b> 带参访问服务器，返回实体类<br>
	 * 
	 * @param uri
	 * @param params
	 * @param method
	 * @return HttpEntity
	 */
	public static HttpEntity getEntity(String uri,
			ArrayList<BasicNameValuePair> params, int method) {
		HttpEntity entity = null;
		HttpUriRequest request = null;
		// 设置请求超时时间
		BasicHttpParams httpParameters = new BasicHttpParams();
		// 50,000 ms gives a 50-second limit for both connecting and reading.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 50000);
		HttpConnectionParams.setSoTimeout(httpParameters, 50000);

		HttpClient client = new DefaultHttpClient(httpParameters);
		switch (method) {
		case METHOD_GET:
			// Values are appended as given, so callers must encode them first; for example, [a=1,
			// b=2] becomes uri?a=1&b=2 once deleteCharAt removes the trailing "&".
			StringBuffer sb = new StringBuffer(uri);
			if (params != null && !params.isEmpty()) {
				sb.append("?");
				for (BasicNameValuePair param : params) {
					sb.append(param.getName()).append("=")
							.append(param.getValue()).append("&");
				}
				sb.deleteCharAt(sb.length() - 1);
			}
			TipUtil.PrintLog("HttpUtils-HttpEntity", sb.toString());
			request = new HttpGet(sb.toString());
			break;

		case METHOD_POST:
			request = new HttpPost(uri);
			if (params != null && !params.isEmpty()) {
				try {
					UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(
							params);
					((HttpPost) request).setEntity(reqEntity);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
			break;

		// Any other method leaves request null; request.getURI then throws, the catch prints it,
		// and null is returned.
		default:
			break;
		}

		try {
			TipUtil.PrintLog("HttpUtils-HttpEntity", request.getURI()
					.toString());

			HttpResponse response = client.execute(request);
			// A non-200 status and an exception both give null, so callers cannot tell them apart.
			if (response != null
					&& response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				entity = response.getEntity();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}

	/**
	 * 
	 * <b>方法描述：</b> 获取二进制文件流<br>
	 * 
	 * @param entity
	 * @return InputStream
	 */
	public static InputStream getStream(HttpEntity entity) {
		InputStream is = null;
		if (entity != null) {
			try {
				is = entity.getContent();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return is;
	}

	/**
	 * 
	 * <b>方法描述：</b> 获取数据长度<br>
	 * 
	 * @param entity
	 * @return long
	 */
	public static long getLength(HttpEntity entity) {
		// A null entity gives 0; an entity whose length is unknown reports a negative value.
		return entity != null ? entity.getContentLength() : 0;
	}

	/**
	 * 
	 * <b>方法描述：</b> 直接返回二进制流<br>
	 * 
	 * @param uri
	 * @param params
	 * @param method
	 * @return InputStream
	 */
	public static InputStream getInputStream(String uri,
			ArrayList<BasicNameValuePair> params, int method) {
		InputStream is = null;
		try {
			// null when the request failed or the status was not 200.
			HttpEntity entity = getEntity(uri, params, method);
			if (entity != null) {
				is = entity.getContent();
			}
		} catch (Exception e) {
			TipUtil.PrintLog("HttpUtils-getInputStream", "请求异常");
			e.printStackTrace();
		}
		return is;
	}

	public static void httpRequest(final Context context, String json,
			String Url, final ResultCallBack callBack, final boolean isProgress) {

		try {
			RequestParams params = new RequestParams();// 创建请求参数对象
			// The json value goes in the query string even though the method is POST.
			params.addQueryStringParameter("json", json);
			HttpUtils http = new HttpUtils();
			// 10,000 ms, so a cached reply lasts 10 seconds.
			http.configCurrentHttpCacheExpiry(10000);
			http.send(HttpRequest.HttpMethod.POST, Url, params,
					new RequestCallBack<String>() {
						public void onStart() {// 开始请求时调用
							// A dialog is created only when none is showing, so overlapping
							// requests share one.
							if (isProgress && progressDialog == null) {
								progressDialog = new ProgressDialog(context);
								progressDialog.setMessage("正在请求，请稍候...");
								progressDialog.show();
							}
						}

						public void onLoading(long total, long current,
								boolean isUploading) {// 传输过程中被调用

						}

						public void onSuccess(ResponseInfo<String> responseInfo) {

							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}

							if (callBack != null) {
								// A non-200 reply goes to onError with its body.
								if (responseInfo.statusCode == HttpURLConnection.HTTP_OK) {
									try {
										JSONObject job = new JSONObject(responseInfo.result);
										String status = "";
										if (job.has("status")) {
											status = job.getString("status");
										}
										// LoadKeyTask runs in the background, and the callback
										// receives the body right away without waiting for the new
										// key.
										if ("-2".equals(status)) {
											new LoadKeyTask(context).execute();
											callBack.onCreate(responseInfo.result);
										} else {
											callBack.onCreate(responseInfo.result);
										}
									} catch (JSONException e) {
										// A body that is not JSON reaches neither onCreate nor
										// onError.
										e.printStackTrace();
									}
								} else {
									callBack.onError(responseInfo.result);
								}
							}
						}

						public void onFailure(HttpException error, String msg) {
							// 请求失败时调用

							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							if (callBack != null) {
								callBack.onError(msg);
							}
						}
					});
		} catch (Exception e) {
			// Errors while setting up the request are only printed; the callback is not notified.
			if (callBack != null) {
				e.printStackTrace();
			}

		}
	}

}
