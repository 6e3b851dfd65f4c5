/*
 * A url found in the shared cache is answered at once on the calling thread. Otherwise each
 * request starts its own thread, which downloads and decodes the image and posts the result to the
 * main thread, where it is cached and handed to the callback. So callbacks run on the caller's
 * thread for a cache hit and on the main thread otherwise. Two requests for the same url made
 * before the first one finishes each download it.
 */
package com.dalmenia.logistics.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 异步加载网络图片: downloads on a background thread and calls back on the UI thread. Loaded
 * images are kept in an MlruCache keyed by url, shared by every instance.
 */
public class SyncImageLoad {

	private static MlruCache imageCache = new MlruCache();
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		public void setbitmap(Drawable drawable, int id);

		public void onerror(int id);
	}

	/**
	 * id is handed back unchanged to the callback. A cached url is answered at once.
	 */
	public void gethttpDrawable(final int id, final String url, final ImageCallback callback) {
		Drawable cached = imageCache.getbitmapcatch(url);
		if (cached != null) {
			callback.setbitmap(cached, id);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Drawable drawable = loadDrawable(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (drawable != null) {
							// The cache is written only on the main thread, inside the posted
							// Runnable.
							imageCache.getoraddbitmapcatch(url, drawable);
							callback.setbitmap(drawable, id);
						} else {
							callback.onerror(id);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Returns null when the download or the decode fails. Large photos are decoded with the
	 * smallest power-of-two sample size that keeps both sides at most 1000.
	 */
	private Drawable loadDrawable(String url) {
		try {
			InputStream is = HttpUtil.getInputStream(url, null, HttpUtil.METHOD_GET);
			if (is == null) {
				return null;
			}
			// The whole response is kept in memory because the bytes are decoded twice: once for
			// the bounds and once for the pixels.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}
			is.close();
			byte[] bytes = baos.toByteArray();

			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode reads only the size, so no pixel memory is allocated before the
			// sample size is known.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			int i = 0;
			// For example, a 3000x2000 photo needs i = 2 (750x500 after halving twice), so
			// inSampleSize becomes 4.
			while ((options.outWidth >> i) > 1000 || (options.outHeight >> i) > 1000) {
				i++;
			}
			options.inSampleSize = (int) Math.pow(2.0D, i);
			options.inJustDecodeBounds = false;
			// RGB_565 uses two bytes per pixel instead of four and has no alpha channel.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			if (bitmap == null) {
				return null;
			}
			// Resources.getSystem() supplies the display metrics used for the drawable's density.
			return new BitmapDrawable(Resources.getSystem(), bitmap);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
