/*
 * Home screen whose tiles lead into IndexActivity on a chosen tab or open the about page. Tile and
 * image clicks share one onClick, which maps each view id to a tab index passed as the "tab"
 * extra.
 */
package com.dalmenia.logistics.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.R;

/**
 * 首页
 */
public class MainActivity extends Activity implements View.OnClickListener {
	private Context context;
	private ImageView goods_iv;// 找货
	private ImageView truck_iv;// 找车
	private RelativeLayout goods_btn;
	private RelativeLayout truck_btn;
	private RelativeLayout mytruck_btn;
	private RelativeLayout about_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseApp.addActivity(this);
		setContentView(R.layout.index_activity);
		initView();

	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		// context is set here, so jump and onClick depend on initView having run in onCreate.
		context = this;
		goods_btn = (RelativeLayout) findViewById(R.id.goods_btn);
		goods_btn.setOnClickListener(this);

		truck_btn = (RelativeLayout) findViewById(R.id.truck_btn);
		truck_btn.setOnClickListener(this);

		mytruck_btn = (RelativeLayout) findViewById(R.id.mytruck_btn);
		mytruck_btn.setOnClickListener(this);

		about_btn = (RelativeLayout) findViewById(R.id.about_btn);
		about_btn.setOnClickListener(this);

		goods_iv = (ImageView) findViewById(R.id.goods_iv);
		truck_iv = (ImageView) findViewById(R.id.truck_iv);
		goods_iv.setOnClickListener(this);
		truck_iv.setOnClickListener(this);
	}
	
	/**
	 * 跳转至主页中页面
	 * @param tab
	 */
	private void jump(int tab) {
		// A tab choice leaves the home screen, which finishes after IndexActivity starts; the
		// about page instead opens on top and keeps it.
		Intent intent = new Intent(context, IndexActivity.class);
		intent.putExtra("tab", tab);
		startActivity(intent);
		finish();
	}

	/*
	 * 点击事件监听
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;

		// The goods tile and image both give tab 0, the truck tile and image give tab 1, and the
		// my-truck tile gives tab 2.
		switch (v.getId()) {
		case R.id.goods_btn:
			jump(0);
			break;
		case R.id.goods_iv:
			jump(0);
			break;
		case R.id.truck_iv:
			jump(1);
			break;
		case R.id.truck_btn:
			jump(1);
			break;
		case R.id.mytruck_btn:
			jump(2);
			break;
		case R.id.about_btn:
			intent = new Intent(context, AboutUsActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
