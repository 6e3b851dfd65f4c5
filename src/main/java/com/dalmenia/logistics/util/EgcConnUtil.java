/*
 * Probes a list of server addresses in parallel and records the first one that passes a status
 * check as Global.API_URL_EGC. The constructor picks the test or live address array, resets the
 * shared flag and builds one thread per address in a static list, which startThread runs. Each
 * thread posts a fixed command. On an HTTP 200 reply whose status is "0", it claims the address if
 * none is claimed yet and stops the rest.
 */
package com.dalmenia.logistics.util;

import android.content.Context;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EgcConnUtil {

	public Context context;

	/**
	 * Static, so the most recent constructor call decides which array the threads and startThread
	 * read.
	 */
	public static String[] urls;

	public static boolean isConnect = false;

	public static ArrayList<Thread> EgcThreads = new ArrayList<Thread>();

	public EgcConnUtil(Context context) {
		this.context = context;
		if (Global.IsTestEnv) {
			urls = context.getResources().getStringArray(R.array.egc_urls_test);
		} else {
			urls = context.getResources().getStringArray(R.array.egc_urls);
		}
		// Reset so that a new round of probing can pick an address again.
		isConnect = false;
		EgcThreads.clear(); // threads of an earlier start that found no address
		for (int i = 0; i < urls.length; i++) {
			EgcThreads.add(new Thread(new MyThread(i)));
		}
	}

	private class MyThread implements Runnable {
		int index = 0;

		public MyThread(int index) {
			this.index = index;
		}

		@Override
		public void run() {
			CountSp.getInstance().save(context, Global.CODE_SERVER);
			try {
				final String url = urls[index];

				RequestParams params = new RequestParams();
				params.addBodyParameter("json", URLEncoder.encode("{cmd:0000}"));
				HttpUtils http = new HttpUtils();
				http.configCurrentHttpCacheExpiry(12000000L);
				http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current, boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String s = Global.getString(responseInfo.result);
						// Non-200 replies and failures are ignored, so if no address passes,
						// isConnect stays false.
						if (responseInfo.statusCode == HttpURLConnection.HTTP_OK) {
							try {
								String status = new JSONObject(s).getString("status");
								Log.e("(EGC)线程结果" + (index + 1) + "：",
										String.valueOf(s));
								// 第一个返回成功的地址作为EGC地址，并停止其余线程
								if (status.equals("0") && !isConnect) {
									Global.API_URL_EGC = url;
									isConnect = true;
									Log.e("(EGC)地址" + (index + 1) + "OK-------：",
											String.valueOf(s));
									StopThread();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * The constructor must run first, because it fills urls and the list. A Thread can start only
	 * once, so a second call on the same list throws IllegalThreadStateException.
	 */
	public static void startThread() {
		for (int i = 0; i < EgcThreads.size(); i++) {
			Log.e("(EGC)开启线程" + (i + 1) + "：", urls[i]);
			EgcThreads.get(i).setDaemon(true);
			EgcThreads.get(i).start();
		}
	}

	public static void StopThread() {
		for (int i = 0; i < EgcThreads.size(); i++) {
			Thread mThread = EgcThreads.get(i);
			if (mThread != null) {
				mThread.interrupt();
			}
		}
		Log.e("(EGC)清理线程列表", "");
		// After this, startThread does nothing until a new EgcConnUtil rebuilds the list.
		EgcThreads.clear();
	}
}
