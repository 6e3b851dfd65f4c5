/*
 * Shows two tabs, each holding a QR code image made by BitmapUtil.Create2DCode. addSpec builds the
 * tabs from inflated indicator layouts and content views found by id, and updateTab restyles every
 * indicator whenever the current tab changes. onResume, which follows onCreate, regenerates both
 * codes each time the page comes to the front: one from a share address carrying Global.USERID and
 * the type "android", the other from a fixed store address. loadImageFromUrl is a separate
 * blocking download helper that decodes a response body into a Bitmap.
 */
package com.dalmenia.logistics.ui;

import android.app.TabActivity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.util.BitmapUtil;
import com.dalmenia.logistics.util.TipUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressWarnings("deprecation")
public class CodeShareActivity extends TabActivity{
	private TabHost tabHost;
    private ImageView android_iv;
    private ImageView ios_iv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registers with BaseApp before super.onCreate runs.
		BaseApp.addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.codeshare_activity);
		// Global.openSkin picks between two top-bar colours; onResume repeats this so a change
		// made while away shows on return.
		findViewById(R.id.top).setBackgroundColor(Global.openSkin ? Color.parseColor("#2B313A")
		: Color.parseColor("#2E557E"));
		tabHost = getTabHost();
		addSpec();
		initView();
	}

	private void initView() {
        // onResume sets images on both views, so they must be found here, before it runs.
        android_iv = (ImageView) findViewById(R.id.android_iv);
        ios_iv = (ImageView) findViewById(R.id.ios_iv);
	}

	private void addSpec() {
		LayoutInflater mInflater = LayoutInflater.from(this);
		View androidTab = mInflater.inflate(R.layout.android_tab, null);
		View iosTab = mInflater.inflate(R.layout.ios_tab, null);

		tabHost.addTab(buildTagSpec("ANDROID", androidTab, R.id.android_ll));
		tabHost.addTab(buildTagSpec("IOS", iosTab, R.id.ios_ll));

		tabHost.setCurrentTabByTag("ANDROID");// 默认选择哪一个
		updateTab(tabHost);// 改变背景 文字的颜色

		tabHost.setOnTabChangedListener(new OnTabChangedListener());

	}

	private void updateTab(TabHost tabHost) {
		// The current tab gets a light background with black text and the others white with gray
		// text; every title gets size 16 serif italic.
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View view = tabHost.getTabWidget().getChildAt(i);
			TextView tv = (TextView) tabHost.getTabWidget()
					.getChildAt(i).findViewById(R.id.title_tv);
			tv.setTextSize(16);
			tv.setTypeface(Typeface.SERIF, Typeface.ITALIC);

			if (tabHost.getCurrentTab() == i) {
				view.setBackgroundColor(Color.parseColor("#DDDDDD"));
				tv.setTextColor(Color.BLACK);
			} else {
				view.setBackgroundColor(Color.WHITE);
				tv.setTextColor(Color.GRAY);
			}
		}
	}

	class OnTabChangedListener implements TabHost.OnTabChangeListener {
		@Override
		public void onTabChanged(String tabId) {
			// The tab is already current when this fires; the restyle that follows is what changes
			// the indicators.
			tabHost.setCurrentTabByTag(tabId);
			updateTab(tabHost);
		}
	}

	private TabHost.TabSpec buildTagSpec(String tagName, View tagLable, int viewId) {
		// The tag is the name later passed to setCurrentTabByTag; the content is a view already in
		// the layout, found by id.
		return tabHost.newTabSpec(tagName).setIndicator(tagLable)
				.setContent(viewId);
	}
	
	private Bitmap codeBitmap(String type){
		Bitmap bitmap_qrcode = null;
		try {
			// Encodes the share address with Global.USERID and the given type; on WriterException
			// the trace is printed and null returned, which leaves the image view empty.
			bitmap_qrcode = BitmapUtil.Create2DCode("http://share.example:8056/mobile/server/shareURL?json={'ID':'"+Global.USERID+"','urlType':'" + type + "'}");
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bitmap_qrcode;
	}
	
	private Bitmap codeAppleBitmap(){
		Bitmap bitmap_qrcode = null;
		try {
			// A fixed store address, with the same null result on failure.
			bitmap_qrcode = BitmapUtil.Create2DCode("https://itunes.apple.com/us/app/example-app/idYOUR_APP_ID?l=zh&ls=1&mt=8");
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bitmap_qrcode;
	}
	
	/**
	 * Does blocking network I/O, so it must run off the main thread. A non-200 status is only
	 * logged; a null entity is logged and gives null. The body is copied in 1 KB chunks, and decodeByteArray returns null
	 * if the bytes are not an image.
	 */
	public Bitmap loadImageFromUrl(String url) throws Exception {
		DefaultHttpClient httpclient = new DefaultHttpClient();
	    HttpGet getRequest = new HttpGet(url);
	    HttpResponse res = httpclient.execute(getRequest);
	    int statusCode = res.getStatusLine().getStatusCode();
	    // The body is still read and decoded after a non-200 status.
	    if (statusCode != 200) {
	    	TipUtil.PrintLog("CodeShareActivity-loadImageFromUrl", "Request URL failed, error code =" + statusCode);
	    }

	    HttpEntity entity = res.getEntity();
	    if (entity == null) {
	    	TipUtil.PrintLog("CodeShareActivity-loadImageFromUrl", "HttpEntity is null");
	    	return null;
	    }
	    InputStream is = null;
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    try {
	      is = entity.getContent();
	      byte[] buf = new byte[1024];
	      int readBytes = -1;
	      while ((readBytes = is.read(buf)) != -1) {
	        baos.write(buf, 0, readBytes);
	      }
	    } finally {
	      // Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
	      // every byte written.
	      if (baos != null) {
	        baos.close();
	      }
	      if (is != null) {
	        is.close();
	      }
	    }
	    byte[] imageArray = baos.toByteArray();
	    return BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
	}
	  
	public void back(View v)
	{
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		findViewById(R.id.top).setBackgroundColor(Global.openSkin ? Color.parseColor("#2B313A")
		: Color.parseColor("#2E557E"));
		// Both codes are generated again on each resume.
		android_iv.setImageBitmap(codeBitmap("android"));
		ios_iv.setImageBitmap(codeAppleBitmap());
	}
	
}
