/*
 * Shows one system message passed in the Intent's "data" Bundle: a title, a time trimmed like the
 * list rows, and HTML content rendered in a WebView. The back button and back key both finish the
 * screen, and the share button passes the content to showShareDialog.
 */
package com.dalmenia.logistics.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;

public class SysMsgDetailActivity extends BaseActivity {

	private Context context = this;

	@ViewInject(R.id.back_btn)
	private Button back_btn;
	@ViewInject(R.id.share_btn)
	private Button share_btn;
	@ViewInject(R.id.msgtitle_tv)
	private TextView msgtitle_tv;
	@ViewInject(R.id.msgtime_tv)
	private TextView msgtime_tv;

	@ViewInject(R.id.content_web) private WebView content_web;
	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sysmsg_detail_activity);
		ViewUtils.inject(this);

		// When the Bundle is missing, the title, time and WebView are left untouched.
		Bundle data = getIntent().getBundleExtra("data");
		if (data != null) {
			msgtitle_tv.setText(Global.getString(data.getString("title")));
			String time = Global.getString(data.getString("time"));
			msgtime_tv.setText(time.equals("") ? "" : time.substring(0,
					time.length() - 2));
			msgtitle_tv.setTextSize(Global.fontSize);
			msgtitle_tv.setTextColor(Global.openSkin ? Color.WHITE
					: Color.BLACK);
			msgtime_tv.setTextSize(Global.fontSize);
			msgtime_tv.setTextColor(Global.openSkin ? Color.WHITE
					: Color.BLACK);
			content = Global.getString(data.getString("content"));
			// The content is loaded as an HTML string with a null base URL; JavaScript is enabled
			// only after this load call.
			content_web.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
			content_web.getSettings().setJavaScriptEnabled(true);
	        content_web.setWebChromeClient(new WebChromeClient());  
		}
	}

	public void back(View v) {
		KeyBack();
	}

	public void share(View v) {
		// The shared body is the message's HTML content string, or null if no Bundle was passed.
		showShareDialog("http://www.logistics.example", "分享消息", content, "");
	}

	private void KeyBack() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// The back key finishes the screen and returns false; other keys get the superclass
		// result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			KeyBack();
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
}
