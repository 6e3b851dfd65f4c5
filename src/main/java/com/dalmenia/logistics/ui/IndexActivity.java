/*
 * Tab host screen. onCreate builds one tab per entry of four parallel arrays (activity class, view
 * id, icon selector, label) and opens the tab index passed as extra tab, defaulting to 0. The
 * TabHost is kept in a static field so other screens can switch tabs or, through
 * RefreshTruckState, reach the running truck activity.
 */
package com.dalmenia.logistics.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.R;

/**
 * 主页选项卡：找货、发布、我的车辆、收藏、更多
 */
public class IndexActivity extends TabActivity {

	/** 主页选项卡，其他页面用它切换选项卡 */
	public static TabHost tabhost;

	/** 我的车辆选项卡标记 */
	private static final String TAB_TRUCK = "tab2";

	/**
	 * The four arrays are index-aligned, so adding a tab means adding an entry to each array at
	 * the same position.
	 */
	private Class<?>[] tabClasses = new Class<?>[] { SearchActivity.class,
			PublishActivity.class, TruckInfoActivity.class, FavActivity.class,
			MoreActivity.class };
	private int[] tabIds = new int[] { R.id.search_fragment,
			R.id.publish_fragment, R.id.car_fragment, R.id.fav_fragment,
			R.id.more_fragment };
	private int[] tabImages = new int[] { R.drawable.search_selector,
			R.drawable.publish_selector, R.drawable.car_selector,
			R.drawable.fav_selector, R.drawable.more_selector };
	private int[] tabNames = new int[] { R.string.nav_search,
			R.string.nav_publish, R.string.nav_car, R.string.nav_fav,
			R.string.nav_more };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		BaseApp.addActivity(this);
		tabhost = getTabHost();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < tabClasses.length; i++) {
			// 选项卡按钮：nav_tab 视图，图片随选中状态变化，下方为选项卡名称
			View tab = inflater.inflate(R.layout.nav_tab, null);
			tab.setId(tabIds[i]);
			ImageView nav_iv = (ImageView) tab.findViewById(R.id.nav_iv);
			nav_iv.setImageResource(tabImages[i]);
			TextView tabname_tv = (TextView) tab.findViewById(R.id.tabname_tv);
			tabname_tv.setText(tabNames[i]);
			// The tag is "tab" plus the index, so TAB_TRUCK must match the tag at
			// TruckInfoActivity's index, which is 2 here.
			tabhost.addTab(tabhost.newTabSpec("tab" + i).setIndicator(tab)
					.setContent(new Intent(this, tabClasses[i])));
		}
		// MainActivity 传入要打开的选项卡：0 找货，1 发布，2 我的车辆
		tabhost.setCurrentTab(getIntent().getIntExtra("tab", 0));
	}

	/**
	 * 车辆信息更新后，重新读取我的车辆页面的配载状态(该页面尚未打开时不处理)
	 */
	public static void RefreshTruckState() {
		// Before onCreate has run there is no host and nothing to refresh.
		if (tabhost == null) {
			return;
		}
		// The TabHost's context is this TabActivity, which is an ActivityGroup. Its
		// LocalActivityManager returns the activity for a tab tag, or null if that tab has never
		// been opened.
		Activity truck = ((ActivityGroup) tabhost.getContext())
				.getLocalActivityManager().getActivity(TAB_TRUCK);
		if (truck != null) {
			((TruckInfoActivity) truck).InitState();
		}
	}
}
