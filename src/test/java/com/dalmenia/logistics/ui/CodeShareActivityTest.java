/*
 * Opens the share screen from row 7 of the More list and decodes the QR bitmap on each of its two
 * tabs with ZXing. The Android code must carry the logged-in account's intUserID, and the iOS tab
 * must become visible and hold the store link.
 */
package com.dalmenia.logistics.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24: the QR code of each tab, read back as a phone's scanner would. */
@RunWith(RobolectricTestRunner.class)
public class CodeShareActivityTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
        MoreActivity.hasNew = false;
    }

    /**
     * Copies the ImageView's bitmap into an ARGB int array, turns it into luminance and then black
     * and white with HybridBinarizer, and decodes it. ZXing's decode throws checked exceptions
     * when no readable code is found, and the cast fails if the drawable is not a BitmapDrawable.
     */
    private static String scan(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    @Test
    public void eachTabShowsItsDownloadCode() throws Exception {
        CodeShareActivity share = (CodeShareActivity) MoreActivityTest.clickRow(app,
                MoreActivityTest.openMore(app), 7);
        // The expected text is built from the id the server assigned to this account, not from a
        // constant.
        String userId = app.server.account(MoreActivityTest.PHONE).intUserID;
        assertEquals("http://share.example:8056/mobile/server/shareURL?json={'ID':'" + userId
                + "','urlType':'android'}", scan(share.findViewById(R.id.android_iv)));

        // step lets the tab click take effect before the iOS panel's visibility is read.
        share.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        app.step();
        assertEquals(View.VISIBLE, share.findViewById(R.id.ios_ll).getVisibility());
        assertEquals("https://itunes.apple.com/us/app/example-app/idYOUR_APP_ID?l=zh&ls=1&mt=8",
                scan(share.findViewById(R.id.ios_iv)));
    }
}
