// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members this app calls.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs each request on its own background thread with HttpURLConnection (15 s connect and read
 * timeouts) and calls the callback on the main thread: onStart, onLoading while the body is read,
 * then onSuccess for a status below 300, or onFailure for a status of 300 or more (msg = the
 * status message) or an IOException (msg = its message).
 */
public class HttpUtils {
	private static final int TIMEOUT = 15000;
	/** onLoading is called at most this often (ms), and once more when the body is complete. */
	private static final long LOADING_RATE = 1000;

	public HttpUtils() {
	}

	/**
	 * xUtils keeps GET replies this long in a memory cache. This app only POSTs, which is never
	 * cached, so the stand-in keeps no cache and ignores the value.
	 */
	public HttpUtils configCurrentHttpCacheExpiry(long currRequestExpiry) {
		return this;
	}

	/** Sends the request; the body of a successful reply reaches onSuccess as a UTF-8 String. */
	public <T> void send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<T> callBack) {
		start(method.name(), url, params, null, callBack);
	}

	/**
	 * GETs url into the file target (its folder is made if missing); onSuccess gets that File.
	 * The file is always written whole under the given name: the app passes autoResume=false,
	 * and DownLoadService installs from the target name, so autoRename is not acted on.
	 */
	public void download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callBack) {
		start("GET", url, null, new File(target), callBack);
	}

	private <T> void start(final String method, final String url, final RequestParams params,
			final File target, final RequestCallBack<T> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		main.post(callBack::onStart);
		Thread worker = new Thread(() -> {
			HttpURLConnection conn = null;
			try {
				String query = params == null ? "" : params.getQueryString();
				String fullUrl = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
				conn = (HttpURLConnection) new URL(fullUrl).openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				conn.setRequestMethod(method);
				if ("POST".equals(method)) {
					byte[] body = (params == null ? "" : params.getBodyString()).getBytes("UTF-8");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded; charset=UTF-8");
					conn.setFixedLengthStreamingMode(body.length);
					try (OutputStream out = conn.getOutputStream()) {
						out.write(body);
					}
				}
				int status = conn.getResponseCode();
				if (status >= 300) {
					String msg = conn.getResponseMessage();
					HttpException error = new HttpException(status + " " + msg, null);
					main.post(() -> callBack.onFailure(error, msg));
					return;
				}
				long total = conn.getContentLengthLong();
				if (target != null && target.getParentFile() != null) {
					target.getParentFile().mkdirs();
				}
				OutputStream sink = target == null ? new ByteArrayOutputStream()
						: new FileOutputStream(target);
				try (InputStream in = conn.getInputStream(); OutputStream out = sink) {
					byte[] buf = new byte[8192];
					long current = 0;
					long lastReport = 0;
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						current += n;
						long now = System.currentTimeMillis();
						if (now - lastReport >= LOADING_RATE) {
							lastReport = now;
							final long c = current;
							// isUploading is always false: only the reply's download is reported
							// here, while xUtils also reports a request body's upload progress
							// with true.
							main.post(() -> callBack.onLoading(total, c, false));
						}
					}
					final long c = current;
					main.post(() -> callBack.onLoading(total, c, false));
				}
				@SuppressWarnings("unchecked")
				T result = (T) (target == null ? ((ByteArrayOutputStream) sink).toString("UTF-8") : target);
				ResponseInfo<T> info = new ResponseInfo<T>(result, status);
				main.post(() -> callBack.onSuccess(info));
			} catch (IOException e) {
				HttpException error = new HttpException(e.getMessage(), e);
				main.post(() -> callBack.onFailure(error, e.getMessage()));
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}, "HttpUtils " + method + " " + url);
		worker.setDaemon(true);
		worker.start();
	}
}
