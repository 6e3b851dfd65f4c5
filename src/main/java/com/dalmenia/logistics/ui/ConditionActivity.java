/*
 * Lets the user pick one value for a condition such as truck model, truck length, goods type or
 * unit, from either a full list or a list of frequently used entries, and returns the choice to
 * the caller. onCreate reads the intent extras and starts MyAsyncTask, which loads the full list
 * through BaseDao, with built-in defaults for the two remark keys, and the frequent list through
 * OfenInfoDao. When loading ends, a two-page ViewPager is set up whose grids share one
 * ConditionGvAdapter; currentItem decides which list it shows, and the tab buttons, swipes and
 * setPageView keep it in step. Tapping an entry toggles selectValue, OK returns it under
 * requestCode, and cancel returns it under result code 0.
 */
package com.dalmenia.logistics.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.BaseConfig;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.db.BaseDao;
import com.dalmenia.logistics.db.OfenInfoDao;

import java.util.ArrayList;
import java.util.HashMap;

public class ConditionActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	@ViewInject(R.id.back_btn)
	private Button back_btn;

	@ViewInject(R.id.toptitle_tv)
	private TextView toptitle_tv;

	@ViewInject(R.id.default_btn)
	private TextView default_btn;

	@ViewInject(R.id.ofen_btn)
	private TextView ofen_btn;

	@ViewInject(R.id.viewPager)
	private ViewPager viewPager;

	@ViewInject(R.id.ok_btn)
	private Button ok_btn;

	/**
	 * Set in onCreate and used later by both adapters, so it must be assigned before
	 * MyPagerAdapter builds pages.
	 */
	private LayoutInflater inflater;
	private Context context = this;
	/**
	 * Null until MyAsyncTask finishes; one instance backs the grids on both pages.
	 */
	private ConditionGvAdapter adapter;
	private MyPagerAdapter pagerAdapter;

	/**
	 * 0 for the full list, 1 for the frequent list; the adapter reads it on every bind.
	 */
	private int currentItem = 0;
	/**
	 * A string resource id. Its text is the BaseDao lookup key, and two of its values choose the
	 * default arrays.
	 */
	private int key = 0;
	private int requestCode = 0;
	private int ofenInfo_from = 0;
	/**
	 * The chosen entry, compared by text with each shown name to highlight it; "" means nothing is
	 * chosen.
	 */
	private String selectValue = "";
	private String title = "";
	private int id = 0;

	/**
	 * Full-list entries keep their text under "name", frequent ones under "info"; MyAsyncTask
	 * replaces both lists as a whole.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> listOfenInfo = new ArrayList<HashMap<String, Object>>();


	@OnClick(R.id.ok_btn)
	public void okBtnClick(View v) {
		GetValuesForOk();
	}
	
	@OnClick(R.id.default_btn)
	public void defaultBtnClick(View v) {
		currentItem = 0;
		setPageView();
	}
	
	@OnClick(R.id.ofen_btn)
	public void ofenBtnClick(View v) {
		currentItem = 1;
		setPageView();
	}
	
	/**
	 * Keeps pager, tab colors and grid contents in step. notifyDataSetChanged is needed because
	 * the shared adapter switches lists when currentItem changes.
	 */
	public void setPageView() {
		viewPager.setCurrentItem(currentItem);
		setTextColor(currentItem);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void setTextColor(int currentItem) {
		switch (currentItem) {
		case 0:
			default_btn.setTextColor(getResources().getColor(R.color.blue));
			ofen_btn.setTextColor(getResources().getColor(R.color.white));
			break;
		case 1:
			default_btn.setTextColor(getResources().getColor(R.color.white));
			ofen_btn.setTextColor(getResources().getColor(R.color.blue));
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.condition_activity);
		BaseApp.addActivity(this);
		ViewUtils.inject(this);
		inflater = LayoutInflater.from(this);
		Intent intent = getIntent();
		key = intent.getIntExtra("key", 0);
		id = intent.getIntExtra("id", 0);
		ofenInfo_from = intent.getIntExtra("ofenInfo_from", 0);
		selectValue = Global.getString(intent.getStringExtra("value"));
		// The title extra is a string resource id, not text.
		title = getString(intent.getIntExtra("title", -1));
		requestCode = intent.getIntExtra("requestCode", 0);// 1车型,2车长,201货品,202单位

		// 初始化页面的标题内容
		initTop();

		new MyAsyncTask().execute();
	}

	// 初始化页面的标题内容
	private void initTop() {
		// Known request codes label the two tabs. Any other code leaves them blank and shows the
		// passed title instead, the only place toptitle_tv is set.
		switch (requestCode) {
		case BaseConfig.TRUCK_MODEL:
			default_btn.setText("全部车型");
			ofen_btn.setText("常用车型");
			break;
		case BaseConfig.TRUCK_LENTH:
			default_btn.setText("全部车长");
			ofen_btn.setText("常用车长");
			break;
		case BaseConfig.GOODS_TYPE:
			default_btn.setText("全部货型");
			ofen_btn.setText("常用货型");
			break;
		case BaseConfig.GOODS_UNIT:
			default_btn.setText("全部单位");
			ofen_btn.setText("常用单位");
			break;
		default:
			default_btn.setText("");
			ofen_btn.setText("");
			toptitle_tv.setText(title);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// The position indexes whichever list the current page shows, so currentItem must match
		// the visible page, as setPageView and the page listener keep it.
		String value = currentItem == 0 ? String.valueOf(list.get(arg2).get(
				"name")) : String.valueOf(listOfenInfo.get(arg2).get("info"));
		setSelectValue(value);
	}

	/**
	 * Tapping the chosen entry again clears the choice. With "A" chosen, tapping "A" gives "" and
	 * tapping "B" gives "B". The grid is then redrawn to move the highlight.
	 */
	public void setSelectValue(String value) {
		if (selectValue.equals(value)) {
			selectValue = "";
		} else {
			selectValue = value;
		}
		adapter.notifyDataSetChanged();
	}

	private void GetValuesForOk() {
		Intent data = new Intent();
		data.putExtra("value", selectValue);
		data.putExtra("id", id);
		setResult(requestCode, data);
		finish();
	}


	public void Back(View v) {
		KeyBack();
	}

	/**
	 * Unlike OK, cancel uses result code 0 but still returns the current selection, not the
	 * starting one.
	 */
	private void KeyBack() {
		Intent data = new Intent();
		data.putExtra("value", selectValue);
		data.putExtra("id", id);
		setResult(0, data);
		finish();
	}

	/**
	 * KeyBack finishes the activity before the default back handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			KeyBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int y = (int) event.getY();
			int top[] = new int[2];
			toptitle_tv.getLocationOnScreen(top);
			int topY = top[1];
			// A press more than the title's height above the title's top on screen closes through
			// KeyBack.
			if (y < topY - toptitle_tv.getHeight()) {
				KeyBack();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		return super.onTouchEvent(event);
	}

	private class ConditionGvAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count follows currentItem, so the grid shows the other list only after
			// notifyDataSetChanged.
			return currentItem == 0 ? list.size() : listOfenInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return getView(position, null, null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ConditonHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_condition_gv,
						null);
				holder = new ConditonHolder();
				holder.conditon_tv = (TextView) convertView
						.findViewById(R.id.conditon_tv);
				convertView.setTag(holder);
			} else {
				holder = (ConditonHolder) convertView.getTag();
			}
			String conditionName = currentItem == 0 ? Global.getString(list.get(
					position).get("name")) : Global
					.getString(listOfenInfo.get(position).get("info"));
			holder.conditon_tv.setText(conditionName);
			// The match is by exact text, so an entry equal to selectValue on either list gets the
			// first color and every other entry the second.
			if (selectValue.equals(conditionName)) {
				holder.conditon_tv.setTextColor(Color.parseColor("#148af6"));
			} else {
				holder.conditon_tv.setTextColor(Color.parseColor("#8E8E8E"));
			}
			return convertView;
		}
	}

	class ConditonHolder {
		TextView conditon_tv;
	}

	class MyPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Always two pages: index 0 holds the full list and index 1 the frequent list.
			return 2;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page gets its own freshly inflated grid, but both are bound to the single
			// shared adapter and use this activity as click listener, so both show the list chosen
			// by currentItem.
			View page = inflater.inflate(
					R.layout.child_conditon_viewpager, null);
			GridView gv = (GridView) page
					.findViewById(R.id.condition_gv);
			gv.setAdapter(adapter);
			gv.setOnItemClickListener(ConditionActivity.this);
			container.addView(page);
			return page;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		}
	}

	public class MyAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs on a worker thread. It replaces list and listOfenInfo, which the main thread
			// reads only after onPostExecute creates the adapter.
			BaseDao baseDao = new BaseDao(context.getApplicationContext());
			String baseKey = getString(key);
			list = baseDao.GetBase(baseKey);
			// An empty stored list falls back to a built-in array only for the truck-remark and
			// goods-remark keys; for any other key the full list stays empty.
			if(list.size()==0){
				String[] defaultNames = new String[0];
				if(key==R.string.key_truckRemark){
					defaultNames = getResources().getStringArray(R.array.truckRemark);
				}else if(key==R.string.key_goodsRemark){
					defaultNames = getResources().getStringArray(R.array.goodsRemark);
				}
				for(int i=0;i<defaultNames.length;i++){
					HashMap<String, Object> item = new HashMap<String, Object>();
					item.put("name", defaultNames[i]);
					list.add(item);
				}
				
			}
			//常用
			OfenInfoDao ofenInfoDao = new OfenInfoDao(context);
			// Frequent entries are looked up by the request code and by the caller's
			// ofenInfo_from.
			listOfenInfo = ofenInfoDao.listOfenInfo(requestCode,ofenInfo_from);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			adapter = new ConditionGvAdapter();
			pagerAdapter = new MyPagerAdapter();
			viewPager.setAdapter(pagerAdapter);
			// A swipe between the pages switches the tab as the tab buttons do.
			viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					currentItem = position;
					setPageView();
				}
			});
			// When frequent entries exist, the frequent page opens first and, if the caller passed
			// no value, its first entry becomes the selection; otherwise the full list opens.
			if (listOfenInfo != null && listOfenInfo.size()>0) {
				currentItem = 1;
				if(selectValue.equals("")){
					selectValue = String.valueOf(listOfenInfo.get(0).get("info"));
				}
			} else {
				currentItem = 0;
			}
			// setPageView runs only after both adapters exist, so the pager and grids show the
			// loaded data.
			setPageView();
		}
	}
}
