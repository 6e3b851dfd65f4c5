/*
 * Turns a string into a QR-code bitmap with ZXing: the encoder produces a module matrix, which is
 * copied into a row-major pixel array and from there into an ARGB_8888 bitmap.
 */
package com.dalmenia.logistics.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * 图片工具
 */
public class BitmapUtil {

	/**
	 * Encodes str as a 300x300 QR code, black modules on white.
	 */
	public static Bitmap Create2DCode(String str) throws WriterException {
		BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, 300, 300);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Pixel (x, y) sits at index y * width + x, which matches the stride width passed
				// to setPixels below.
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
