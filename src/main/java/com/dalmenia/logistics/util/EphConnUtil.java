/*
 * Finds a reachable server by racing every configured address at once. The constructor loads the
 * test or production address list, clears isConnect and builds one thread per address, and
 * startThread then starts them all. Each thread posts a fixed command to its address. The first
 * HTTP 200 reply whose JSON status is "0" and that finds isConnect still false writes its address
 * into Global.API_URL, sets isConnect and calls StopThread to interrupt and drop the other
 * threads. All state is static, so each new instance replaces the previous list, and startThread
 * must come after the constructor.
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

/**
 * 
 * <b>类描述：</b> 多个任务同时请求，最早返回成功的为可用的地址<br>
 *
 */
public class EphConnUtil {

	public Context context = null;
	/**
	 * Once true, later successful replies change nothing; only the constructor resets it.
	 */
	public static boolean isConnect = false;
	/**
	 * Index-aligned with EphThreads: thread i always probes urls[i].
	 */
	public static String[] urls = null;
	public static ArrayList<Thread> EphThreads = new ArrayList<Thread>();

	public EphConnUtil(Context context) {
		this.context = context;
		if (Global.IsTestEnv) {
			urls = context.getResources().getStringArray(R.array.eph_urls_test);
		} else {
			urls = context.getResources().getStringArray(R.array.eph_urls);
		}
		isConnect = false;
		EphThreads.clear(); // threads of an earlier start that found no address
		for (int i = 0; i < urls.length; i++) {
			EphThreads.add(new Thread(new MyThread(i)));
		}
	}

	/**
	 * 
	 * <b>方法描述：</b> 开启线程<br>
	 * 
	 */
	public static void startThread() {
		for (int i = 0; i < EphThreads.size(); i++) {
			Log.e("(EPH)开启线程" + (i + 1) + "：", urls[i]);
			// Daemon threads do not keep the process alive on their own.
			EphThreads.get(i).setDaemon(true);
			// 启动线程，由其执行run方法
			EphThreads.get(i).start();
		}

	}

	/**
	 * 
	 * <b>方法描述：</b> 关闭线程<br>
	 * 
	 */
	public static void StopThread() {
		for (int i = 0; i < EphThreads.size(); i++) {
			Thread thread = EphThreads.get(i);
			if (thread != null) {
				// Interrupting does not stop a reply that is already pending; such a reply is
				// still ignored through the isConnect check.
				thread.interrupt();
			}
		}
		Log.e("(EPH)清理线程列表", "");
		EphThreads.clear();

	}

	private class MyThread implements Runnable {
		int index = 0;

		public MyThread(int id) {
			// 把对应的下标保存起来，否则在仅仅输出线程标识的情况下，会出现顺序的交错
			index = id;
		}

		@Override
		public void run() {
			// Each probe first saves Global.CODE_SERVER through CountSp, before any request is
			// made.
			CountSp.getInstance().save(context, Global.CODE_SERVER);
			Log.e("(EPH)线程" + (index + 1) + "：", "执行服务器地址验证请求");
			try {
				final String url = urls[index];
				RequestParams params = new RequestParams();// 创建请求参数对象
				params.addBodyParameter("json",
						URLEncoder.encode("{cmd:0000}"));
				HttpUtils http = new HttpUtils();
				// 1000 * 12000 ms is 12,000,000 ms, which is 200 minutes.
				http.configCurrentHttpCacheExpiry(1000 * 12000);
				http.send(HttpRequest.HttpMethod.POST, url, params,
						new RequestCallBack<String>() {
							public void onStart() {// 开始请求时调用

							}

							public void onLoading(long total, long current,
									boolean isUploading) {// 传输过程中被调用
							}

							public void onSuccess(
									ResponseInfo<String> responseInfo) {
								// 请求成功时调用
								String msg = Global
										.getString(responseInfo.result);
								// Only HTTP 200 bodies are parsed; a non-JSON body or a missing
								// status ends in JSONException, and this address is simply not
								// chosen.
								if (responseInfo.statusCode == HttpURLConnection.HTTP_OK) {
									try {
										JSONObject jo = new JSONObject(msg);
										String status = jo.getString("status");

										Log.e("(EPH)线程结果" + (index + 1) + "：",
												msg.toString());

										if (status.equals("0")) {
											// This check-then-set on the shared flag lets the
											// first success win; StopThread is called from inside
											// this callback.
											if (isConnect == false) {
												Global.API_URL = url;
												isConnect = true;
												Log.e("(EPH)地址" + (index + 1)
														+ "OK-------：",
														msg.toString());
												StopThread();
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}

							// Failures are ignored, so if every address fails, isConnect stays
							// false and Global.API_URL keeps its old value.
							public void onFailure(HttpException error, String msg) {
								// 请求失败时调用

							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
