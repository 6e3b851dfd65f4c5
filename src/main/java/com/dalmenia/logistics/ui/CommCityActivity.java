/*
 * Lets the user build a list of regions (province, city, district) by tapping three grids paged in
 * a ViewPager, then returns that list as JSON through setResult. The launching Intent supplies a
 * title, a "type" (ADD_FROM or ADD_TO), earlier picks in "citys", the other route end's picks in
 * "temp", and an id that is passed back unchanged. Grid taps fill the header text views and either
 * rewrite the first pick (mostly in ADD_FROM mode) or call addBtnClick, which validates through
 * Check and DoTwoSwitch before appending to dataList. dataList is the shared state drawn by
 * data_lv, pruned by every check and serialized by finishBtnClick.
 */
package com.dalmenia.logistics.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.db.BaseDao;
import com.dalmenia.logistics.entity.City;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通用地区选择界面
 */
public class CommCityActivity extends BaseActivity {
	/**
	 * Alias of the activity, used for Toasts, the DAO and the LayoutInflater.
	 */
	private Context context = this;
	/**
	 * Reset to a zero translation in initeCursor, so the cursor image starts under the first tab.
	 */
	private Matrix matrix = new Matrix(); // 矩阵
	private int offSet; // 偏移量
	/**
	 * Holds the province, city and district grids in that order, so a page index equals the grid's
	 * level minus one.
	 */
	private ArrayList<View> viewPages = new ArrayList<View>(); // mPagerView
	/**
	 * One third of the screen width: the distance the cursor moves per tab.
	 */
	private int bmWidth;
	private Animation animation;
	private Bitmap cursor;
	/**
	 * Page that was showing before the latest selection; onPageSelected reads it to pick the
	 * animation's start x.
	 */
	private int currentItem;
	private LayoutInflater inflater;
	@ViewInject(R.id.typetitle_tv)
	private TextView typetitle_tv;
	@ViewInject(R.id.cursor_iv)
	private ImageView cursor_iv;
	@ViewInject(R.id.province_tv)
	private TextView province_tv;
	@ViewInject(R.id.city_tv)
	private TextView city_tv;
	@ViewInject(R.id.district_tv)
	private TextView district_tv;
	@ViewInject(R.id.data_vp)
	private ViewPager data_vp;
	@ViewInject(R.id.tab1_btn)
	private Button tab1_btn;
	@ViewInject(R.id.tab2_btn)
	private Button tab2_btn;
	@ViewInject(R.id.tab3_btn)
	private Button tab3_btn;
	private GridView province_gv;
	/**
	 * One flag per row of provinceList, true for the highlighted row; getView indexes it by
	 * position, so it must stay as long as provinceList.
	 */
	private ArrayList<Boolean> provBoolList = new ArrayList<Boolean>();
	private ArrayList<City> provinceList = new ArrayList<City>();
	/**
	 * Replaced by a new instance in initView, which is the one the grid and LoadProvince use.
	 */
	private ProvinceGvAdapter provinceAdapter = new ProvinceGvAdapter();
	private GridView city_gv;
	/**
	 * Flags parallel to cityList, kept the same length whenever cityList is reloaded.
	 */
	private ArrayList<Boolean> cityBoolList = new ArrayList<Boolean>();
	private ArrayList<City> cityList = new ArrayList<City>();
	private CityGvAdapter cityAdapter = new CityGvAdapter();
	private GridView district_gv;
	/**
	 * Flags parallel to districtList.
	 */
	private ArrayList<Boolean> distBoolList = new ArrayList<Boolean>();
	private ArrayList<City> districtList = new ArrayList<City>();
	private DistrictGvAdapter districtAdapter = new DistrictGvAdapter();

	/**
	 * The picks being built, one map per region with keys Province, City and District; an empty
	 * string marks a level that was not chosen.
	 */
	private ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Picks for the opposite end of the route, read from the "temp" extra; they are only compared
	 * against, never shown or returned.
	 */
	private ArrayList<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();

	private DataListAdapter dataAdapter = new DataListAdapter();

	@ViewInject(R.id.data_lv)
	private ListView data_lv;
	// 标签页
	PagerAdapter mPagerAdapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return viewPages.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(viewPages.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(viewPages.get(position));
			return viewPages.get(position);

		}
	};
	@ViewInject(R.id.back_btn)
	private Button back_btn;
	@OnClick(R.id.back_btn)
	public void backBtnClick(View v){
		finish();
	}
	@ViewInject(R.id.cache_ll)
	private LinearLayout cache_ll;
	@ViewInject(R.id.finish_btn)
	public Button finish_btn;
	/**
	 * Both values are also the result codes. An absent "type" extra gives 0, which matches
	 * neither, so every ternary on type == ADD_FROM takes the "To" branch.
	 */
	private int ADD_FROM = 11;
	private int ADD_TO = 22;
	/**
	 * JSON array of earlier picks on entry; reused to hold the outgoing JSON in finishBtnClick.
	 */
	private String citys = "";
	private String temp = "";
	private int type = 0;
	private int id=0;

	private BaseDao dao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comm_city_activity);

		ViewUtils.inject(this);
		typetitle_tv.setText(Global.getString(getIntent().getStringExtra("title")));
		type = getIntent().getIntExtra("type", 0);
		citys = getIntent().getStringExtra("citys");
		temp = getIntent().getStringExtra("temp");
		id=getIntent().getIntExtra("id", 0);
		dao = new BaseDao(context);
		initView();
		InitTab(0);
		initeCursor();
		initListener();
		LoadProvince();
		initData();
		initTemp();
	}

	@OnClick(R.id.finish_btn)
	public void finishBtnClick(View v){
		if (dataList.size() > 0) {

			for (int i = 0; i < dataList.size(); i++) {
				HashMap<String, Object> dataChild = dataList.get(i);

				for (int j = 0; j < tempList.size(); j++) {
					HashMap<String, Object> tempChild = tempList.get(j);

					// Example: a pick {Province: X, City: ""} against an opposite pick {Province:
					// X, City: ""} hits the second test and stops the finish.
					if (dataChild.get("Province").equals("全国")
							&& tempChild.get("Province").equals("全国")) {
						Toast.makeText(context, "出发地和目的地不能都为全国",
								Toast.LENGTH_SHORT).show();
						return;

					}

					if (dataChild.get("Province").equals(
							tempChild.get("Province"))
							&& dataChild.get("City").equals("")
							&& tempChild.get("City").equals("")) {

						Toast.makeText(context, "出发地和目的地不能都为相同的省",
								Toast.LENGTH_SHORT).show();

						return;

					}
				}

			}

			ArrayList<HashMap<String, Object>> cityList = new ArrayList<HashMap<String, Object>>();
			for(int i =0;i<dataList.size();i++)
			{
				HashMap<String, Object> child=dataList.get(i);
				HashMap<String, Object> item = new HashMap<String, Object>();
				// The key suffix follows type, so ADD_FROM writes charProvFrom, charCityFrom and
				// charOtherCityFrom; initData reads the same keys back when the screen is opened
				// again with the same type.
				item.put(type == ADD_FROM ? "charProvFrom" : "charProvTo",
						Global.getString(child.get("Province")));
				item.put(type == ADD_FROM ? "charCityFrom" : "charCityTo",
						Global.getString(child.get("City")));
				item.put(type == ADD_FROM ? "charOtherCityFrom"
						: "charOtherCityTo",
						Global.getString(child.get("District")));
				cityList.add(item);
				
			}
			 citys = JSON.toJSONString(cityList);
			Intent intent = new Intent();
			intent.putExtra("citys", citys);
			// The display text comes from GetCityText, built from the same dataList.
			intent.putExtra("cityNames", GetCityText());
			intent.putExtra("id", id);
			setResult(type == ADD_FROM ? ADD_FROM : ADD_TO, intent);
			finish();
		} else {
			Toast.makeText(context, "请选择地区", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Joins the picks with commas, each shown by its most specific non-empty level. Example: [{A,
	 * "", ""}, {A, B, ""}, {A, B, C}] gives "A,B,C".
	 */
	private String GetCityText() {

		String text = "";

		for (int i = 0; i < dataList.size(); i++) {
			HashMap<String, Object> child = dataList.get(i);

			String District = Global.getString(child.get("District"));
			String City = Global.getString(child.get("City"));
			String Province = Global.getString(child.get("Province"));

			text = text + (text.equals("") ? "" : ",")
					+ (District.equals("") ? (City.equals("") ? Province : City)
							: District);
		}

		return text;
	}

	/**
	 * index sets the depth taken from the header text views (1 province only, 2 adds the city, 3
	 * adds city and district), so callers must set those views first; v is not used.
	 */
	public void addBtnClick(View v, int index) {
		String Province = Global.getString(province_tv.getText());
		if (Province.equals("")) {

			Toast.makeText(context, "请选择地区", Toast.LENGTH_SHORT).show();

			return;
		}

		String City = "";

		String District = "";

		switch (index) {

		case 2:

			City = Global.getString(city_tv.getText());
			break;

		case 3:

			City = Global.getString(city_tv.getText());

			District = Global.getString(district_tv.getText());

			break;
		}

		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("Province", Province);
		data.put("City", City);
		data.put("District", District);
		// 增加之前判断是否超过5个，或者是选择多个省
		if (dataList.size() > 0) {

			HashMap<String, Object> item = dataList.get(0);

			Boolean f1 = Global.getString(item.get("Province")).equals("全国");
			Boolean f2 = "天津上海重庆".contains(Global.getString(item
					.get("Province")));
			Boolean f3 = Global.getString(item.get("City")).equals("");
			Boolean f4 = Province.equals(item.get("Province"));

			if (!f1 && !f2 && f3 && !f4) {

				Toast.makeText(context, "选择省，只能选择一个", Toast.LENGTH_SHORT)
						.show();
				return;
			}
		}
		// 检查当中是否选择了全国
		String text = Check(data);

		if (!text.equals("")) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		} else {
			// At five picks nothing is added, whatever the pick.
			if (dataList.size() == 5) {
				Toast.makeText(context, "目的地最多选5个", Toast.LENGTH_SHORT).show();
			} else {
				dataList.add(data);
				dataAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Rebuilds dataList from the "citys" JSON using the keys for this type; org.json's getString
	 * throws on a missing key, so a bad element drops it and every later one, while earlier ones
	 * stay.
	 */
	private void initData() {

		// 取出已选地区数据
		if (!"".equals(Global.getString(citys))) {
			try {

				JSONArray jsonArr = new JSONArray(citys);

				if (jsonArr.length() > 0) {
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject obj = jsonArr.getJSONObject(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						String provName = Global.getString(obj
								.getString(type == ADD_FROM ? "charProvFrom"
										: "charProvTo"));
						map.put("Province", provName);

						String cityName = Global.getString(obj
								.getString(type == ADD_FROM ? "charCityFrom"
										: "charCityTo"));
						map.put("City", cityName);
						map.put(
								"District",
								Global.getString(obj
										.getString(type == ADD_FROM ? "charOtherCityFrom"
												: "charOtherCityTo")));
						dataList.add(map);
					}
					dataAdapter.notifyDataSetChanged();
				}

			} catch (Exception e) {

			}
		}
	}

	/**
	 * Reads the keys of the opposite suffix: in ADD_FROM mode the "To" keys, because temp
	 * describes the other end.
	 */
	private void initTemp() {

		if (!"".equals(Global.getString(temp))) {

			try {

				JSONArray jsonArr = new JSONArray(temp);

				if (jsonArr.length() > 0) {

					for (int i = 0; i < jsonArr.length(); i++) {

						JSONObject obj = jsonArr.getJSONObject(i);

						HashMap<String, Object> map = new HashMap<String, Object>();

						map.put("Province", Global.getString(obj.getString(type == ADD_FROM ? "charProvTo"
								: "charProvFrom")));

						map.put("City", Global.getString(obj.getString(type == ADD_FROM ? "charCityTo"
								: "charCityFrom")));

						map.put("District", Global.getString(obj.getString(type == ADD_FROM ? "charOtherCityTo"
								: "charOtherCityFrom")));

						tempList.add(map);
					}

				}

			} catch (Exception e) {

			}
		}

	}

	@SuppressWarnings({ "unused", "static-access" })
	private String Check(HashMap<String, Object> item) {
		if (item.get("Province").equals("全国")) {
			dataList.clear();
			dataAdapter.notifyDataSetChanged();
		}
		for (int i = 0; i < dataList.size(); i++) {
			HashMap<String, Object> child = dataList.get(i);
			if (child.get("Province").equals("全国")) {

				dataList.remove(child);
				dataAdapter.notifyDataSetChanged();
			}
		}

		String text = "";

		// The inner loop runs once per tempList entry, so with an empty tempList this stage sets
		// no message.
		for (int i = 0; i < dataList.size(); i++) {
			HashMap<String, Object> dataChild = dataList.get(i);

			for (int j = 0; j < tempList.size(); j++) {
				HashMap<String, Object> tempChild = tempList.get(j);

				if (dataChild.get("Province").equals("全国")
						&& tempChild.get("Province").equals("全国")) {
					text = "出发地和目的地不能都为全国";
					break;
				}

				// Unlike finishBtnClick, this compares against the new item, not the tempList
				// entry.
				if (dataChild.get("Province").equals(item.get("Province"))
						&& dataChild.get("City").equals("")
						&& item.get("City").equals("")) {
					text = "出发地和目的地不能都为相同的省";
					break;
				}
			}
		}

		if (dataList.size() > 0) {

			Boolean f1 = Global.getString(item.get("Province")).equals("全国");
			Boolean f2 = "天津上海重庆".contains(Global.getString(item
					.get("Province")));
			Boolean f3 = Global.getString(item.get("City")).equals("");

			// With picks already present, a plain-province item is refused outright.
			if (!f1 && !f2 && f3) {
				text = "选择省，只能选一个";
				return text;
			}

			for (int i = 0; i < dataList.size(); i++) {

				if (Global.getString(dataList.get(i).get("Province")).equals(
						"全国")) {

					for (int n = 0; n < 10; n++) {

						// Each call sweeps dataList once; the call is repeated ten times per pass.
						DoTwoSwitch(item);
					}
				} else {

					for (int j = 0; j < 10; j++) {
						DoTwoSwitch(item);
					}
					break;
				}

			}

			// An exact duplicate is removed and text returned; with text "" addBtnClick then
			// re-adds it. Example: [{A, B, ""}, {C, D, ""}] plus {A, B, ""} ends as [{C, D, ""},
			// {A, B, ""}].
			for (int i = 0; i < dataList.size(); i++) {
				HashMap<String, Object> child = dataList.get(i);

				if (child.get("Province").equals(item.get("Province"))
						&& child.get("City").equals(item.get("City"))
						&& child.get("District").equals(item.get("District"))) {

					dataList.remove(child);
					return text;
				}

			}

		}

		return text;
	}

	/**
	 * 情况2
	 * 
	 * @param item
	 */
	private void DoThreeSwitch(HashMap<String, Object> item) {

	}

	/**
	 * 情况1
	 * 
	 * @param item
	 */
	private void DoTwoSwitch(HashMap<String, Object> item) {

		String itemProvince = Global.getString(item.get("Province"));

		String itemCity = Global.getString(item.get("City"));

		String itemDistrict = Global.getString(item.get("District"));

		// 查询地方出发的省是否相同，如果相同从列表中移除
		if (itemCity.equals("")) {

			for (int i = 0; i < dataList.size(); i++) {

				HashMap<String, Object> obj = dataList.get(i);

				String prov = Global.getString(obj.get("Province"));

				if (itemProvince.equals(prov)) {

					dataList.remove(obj);
				}
			}
		} else {

			for (int i = 0; i < dataList.size(); i++) {

				HashMap<String, Object> obj = dataList.get(i);

				String childProvince = Global.getString(obj.get("Province"));
				String childCity = Global.getString(obj.get("City"));

				if (itemProvince.equals(childProvince) && childCity.equals("")) {

					dataList.remove(obj);
				}
			}

		}

		// 查询地方出发的省市是否相同，如果相同从列表中移除
		if (itemDistrict.equals("")) {

			for (int i = 0; i < dataList.size(); i++) {

				HashMap<String, Object> obj = dataList.get(i);

				String childCity = Global.getString(obj.get("City"));

				if (childCity.equals(itemCity)) {

					dataList.remove(obj);
				}
			}
		} else {

			for (int i = 0; i < dataList.size(); i++) {

				HashMap<String, Object> obj = dataList.get(i);

				String childCity = Global.getString(obj.get("City"));

				String childDistrict = Global.getString(obj.get("District"));

				if (childCity.equals(itemCity) && childDistrict.equals("")) {

					dataList.remove(obj);
				}
			}

		}

	}

	/**
	 * Fetches the province rows with GetCity("-1"), then rebuilds provBoolList to the same length,
	 * all unselected.
	 */
	private void LoadProvince() {
		// 加载所有省份
		provinceList = dao.GetCity("-1");
		provBoolList.clear();
		for (int i = 0; i < provinceList.size(); i++) {
			provBoolList.add(false);
		}
		provinceAdapter.notifyDataSetChanged();
	}

	/**
	 * Sizes the cursor to 5 pixels high and one tab wide, and places it under tab 0 with
	 * currentItem 0.
	 */
	private void initeCursor() {
		android.view.ViewGroup.LayoutParams para;
		para = cursor_iv.getLayoutParams();
		para.height = 5;
		para.width = Global.WIDTH_SCREEN / 3;// 3个tab页
		cursor_iv.setLayoutParams(para);// 控件的高强制设成5
		bmWidth = Global.WIDTH_SCREEN / 3;
		matrix.setTranslate(0, 0); // 将图片移动到屏幕的顶端
		cursor_iv.setImageMatrix(matrix);
		currentItem = 0;
	}

	private void initListener() {
		// 标签页联动
		data_vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				InitTab(position);
				switch (position) {
				case 0:
					if (currentItem == 1) {
						animation = new TranslateAnimation(bmWidth, 0, 0, 0);
					} else if (currentItem == 2) {
						animation = new TranslateAnimation(bmWidth * 2, 0, 0, 0);
					}
					break;
				case 1:
					if (currentItem == 0) {
						animation = new TranslateAnimation(0, bmWidth, 0, 0);
					} else if (currentItem == 2) {
						animation = new TranslateAnimation(bmWidth * 2,
								bmWidth, 0, 0);
					}
					break;
				case 2:
					if (currentItem == 0) {
						animation = new TranslateAnimation(0, bmWidth * 2, 0, 0);
					} else if (currentItem == 1) {
						animation = new TranslateAnimation(bmWidth,
								bmWidth * 2, 0, 0);
					}
					break;
				}
				currentItem = position;
				animation.setDuration(100);
				animation.setFillAfter(true);
				cursor_iv.startAnimation(animation);
			}
		});
		// Tab buttons only change the page; highlighting and the cursor follow through
		// onPageSelected.
		tab1_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				data_vp.setCurrentItem(0);
			}
		});
		tab2_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				data_vp.setCurrentItem(1);
			}
		});
		tab3_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				data_vp.setCurrentItem(2);
			}
		});
	}

	/**
	 * Builds the three grid pages from the same layout and wires each tap handler; the handlers
	 * read and write the header views, the level lists and dataList.
	 */
	private void initView() {
		inflater = LayoutInflater.from(context);
		province_gv = (GridView) inflater.inflate(R.layout.citygv_comm, null);
		provinceAdapter = new ProvinceGvAdapter();
		province_gv.setAdapter(provinceAdapter);
		// A province tap takes one of three branches: "全国", a municipality, or an ordinary
		// province.
		province_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int arg2,
					long arg3) {

				SetSelect(1, arg2, 1);

				String name = Global.getString(provinceList.get(arg2)
						.getCityName());
				province_tv.setText(name);
				if (name.equals("全国")) {
					// In ADD_FROM mode "全国" overwrites every level of the first pick and adds
					// nothing when the list is empty. Otherwise it is added after Check, which
					// clears the list first.
					if (type == ADD_FROM) {

						if (dataList.size() > 0) {

							dataList.get(0).put("Province", "全国");

							dataList.get(0).put("City", "全国");
							dataList.get(0).put("District", "全国");

							dataAdapter.notifyDataSetChanged();
						}
					} else {

						city_tv.setText("全国");
						district_tv.setText("全国");

						HashMap<String, Object> map = new HashMap<String, Object>();

						map.put("Province", "全国");

						map.put("City", "全国");

						map.put("District", "全国");

						String text = Check(map);

						if (!text.equals("")) {

							Toast.makeText(context, text, Toast.LENGTH_SHORT)
									.show();

							return;
						}

						dataList.add(map);
						dataAdapter.notifyDataSetChanged();

					}
					// "全国" has no children, so both lower grids are emptied.
					cityList.clear();
					cityBoolList.clear();
					cityAdapter.notifyDataSetChanged();
					districtList.clear();
					distBoolList.clear();
					districtAdapter.notifyDataSetChanged();
				} else if ("天津上海重庆".contains(name)
						|| name.equalsIgnoreCase("北京")) {
					// 如果是天津或者是北京，则自动加到目的地列表，并设置城市和地区
					if (type == ADD_FROM) {

						if (dataList.size() > 0) {
							dataList.get(0).put("Province", name);
							dataList.get(0).put("City", name);
							dataList.get(0).put("District", "");
							dataAdapter.notifyDataSetChanged();
						}
					}

					city_tv.setText(name);
					district_tv.setText("");

					// 下一级
					cityList = dao.GetCity(provinceList.get(arg2).getCid());
					cityBoolList.clear();
					for (int i = 0; i < cityList.size(); i++) {
						cityBoolList.add(false);
					}
					cityAdapter.notifyDataSetChanged();

					// 再继续下一级,首先加载市区中的第一项
					districtList = dao.GetCity(cityList.get(0).getCid());
					distBoolList.clear();
					for (int i = 0; i < districtList.size(); i++) {
						distBoolList.add(false);
					}
					districtAdapter.notifyDataSetChanged();

					// Runs in both modes, so even in ADD_FROM mode this branch appends a pick.
					addBtnClick(parent, 2);
					data_vp.setCurrentItem(1);
				} else {

					// For an ordinary province, ADD_FROM resets the first pick to province level;
					// ADD_TO clears the lower headers and waits for a city tap.
					if (type == ADD_FROM) {

						if (dataList.size() > 0) {
							dataList.get(0).put("Province", name);
							dataList.get(0).put("City", "");
							dataList.get(0).put("District", "");
							dataAdapter.notifyDataSetChanged();
						}
					} else {
						city_tv.setText("");
						district_tv.setText("");
					}

					// 下一级
					cityList = dao.GetCity(provinceList.get(arg2).getCid());

					String cityName = provinceList.get(arg2).getCityName();

					if (type == ADD_TO) {

						// ADD_TO prepends a "全省" row with no cid for a non-municipality; a tap on
						// position 0 of the city grid then means the whole province.
						Boolean isMunicipality = cityName.equals("北京")
								|| "天津上海重庆".contains(cityName);

						if (!isMunicipality) {
							City allCity = new City();
							allCity.setCityName("全省");
							cityList.add(0, allCity);
						}
					}

					cityBoolList.clear();
					for (int i = 0; i < cityList.size(); i++) {
						cityBoolList.add(false);
					}
					cityAdapter.notifyDataSetChanged();
					districtList.clear();
					distBoolList.clear();
					districtAdapter.notifyDataSetChanged();
					data_vp.setCurrentItem(1);
				}
			}
		});

		city_gv = (GridView) inflater.inflate(R.layout.citygv_comm, null);
		city_gv.setAdapter(cityAdapter);
		city_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In ADD_FROM mode a city tap rewrites the first pick's city, clears its district,
				// and loads that city's districts.
				if (type == ADD_FROM) {

					SetSelect(1, position, 2);

					if (dataList.size() > 0) {

						dataList.get(0).put(
								"City",
								Global.getString(cityList.get(position)
										.getCityName()));
						dataList.get(0).put("District", "");
						dataAdapter.notifyDataSetChanged();
					}

					districtList = dao
							.GetCity(cityList.get(position).getCid());
					distBoolList.clear();
					for (int i = 0; i < districtList.size(); i++) {
						distBoolList.add(false);
					}
					districtAdapter.notifyDataSetChanged();
				} else {

					// The first argument of SetSelect is ignored; only the level decides which
					// flags change.
					SetSelect(2, position, 2);

					String provname = Global.getString(province_tv.getText());

					String cname = Global.getString(cityList.get(position)
							.getCityName());

					// "全省" stands for the whole province, so the header's city is left empty.
					if (cname.equals("全省")) {
						cname = "";
					}

					city_tv.setText(cname);

					district_tv
							.setText(Global.getString(
									cityList.get(position).getCityName()).equals(
									"全国") ? "全国" : "");

					// For a real city, picks with the same province and city are removed before
					// the city-level pick is added.
					if (position != 0) {

						if (dataList.size() > 0) {

							provname = Global.getString(province_tv.getText());

							String cityname = Global.getString(city_tv
									.getText());

							String districtname = Global.getString(district_tv
									.getText());

							for (int i = 0; i < dataList.size(); i++) {

								HashMap<String, Object> map = dataList.get(i);

								if (map.get("Province").equals(provname)
										&& map.get("City").equals(cityname)
										&& districtname.equals("")) {

									dataList.remove(map);
								}
							}
						}

						addBtnClick(parent, 2);

						districtList = dao.GetCity(cityList.get(position).getCid());
						distBoolList.clear();
						
						for (int i = 0; i < districtList.size(); i++) {
							distBoolList.add(false);
						}
						districtAdapter.notifyDataSetChanged();
					} else {

						provname = Global.getString(province_tv.getText());

						String cityname = Global.getString(cityList.get(
								position).getCityName());

						if ("天津上海重庆".contains(cityname)) {
							city_tv.setText(cityname);

							district_tv.setText("");
							addBtnClick(parent, 2);
						} else {

							dataList.clear();
							dataAdapter.notifyDataSetChanged();

							addBtnClick(parent, 1);
						}

					}

				}
			}
		});
		district_gv = (GridView) inflater.inflate(R.layout.citygv_comm, null);
		district_gv.setAdapter(districtAdapter);
		district_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In ADD_FROM mode a district tap fills the first pick's district; otherwise the
				// header is set and a three-level pick is added.
				if (type == ADD_FROM) {

					SetSelect(1, position, 3);

					if (dataList.size() > 0) {
						dataList.get(0).put(
								"District",
								Global.getString(districtList.get(position)
										.getCityName()));
						dataAdapter.notifyDataSetChanged();

					}
				} else {

					SetSelect(2, position, 3);

					district_tv.setText(Global.getString(districtList.get(
							position).getCityName()));
					addBtnClick(parent, 3);
				}
			}
		});

		// This order fixes the page-to-level mapping used by the tab buttons and onPageSelected.
		viewPages.add(province_gv);
		viewPages.add(city_gv);
		viewPages.add(district_gv);
		data_vp.setAdapter(mPagerAdapter);
		data_vp.setOffscreenPageLimit(0);
		data_vp.setCurrentItem(0);

		data_lv.setAdapter(dataAdapter);
	}

	/**
	 * Highlights row index at the given level (1 province, 2 city, 3 district) and clears the
	 * rest; an index outside the list sets no flag.
	 */
	private void SetSelect(int tab, int index, int level) {

		if (level == 1) {

			for (int j = 0; j < provBoolList.size(); j++) {

				if (index == j) {
					provBoolList.set(index, true);
				} else {
					provBoolList.set(j, false);
				}
			}
			provinceAdapter.notifyDataSetChanged();
			return;
		}
		if (level == 2) {

			for (int j = 0; j < cityBoolList.size(); j++) {

				if (index == j) {
					cityBoolList.set(index, true);
				} else {
					cityBoolList.set(j, false);
				}
			}
			cityAdapter.notifyDataSetChanged();
			return;
		}

		if (level == 3) {

			for (int j = 0; j < distBoolList.size(); j++) {

				if (index == j) {
					distBoolList.set(index, true);
				} else {
					distBoolList.set(j, false);
				}
			}
			districtAdapter.notifyDataSetChanged();
			return;
		}

	}

	/**
	 * 页签切换
	 *
	 */
	private void InitTab(int position) {
		switch (position) {
		case 0:
			tab1_btn.setTextColor(Color.parseColor("#2B81D8"));
			tab2_btn.setTextColor(Color.parseColor(Global.openSkin ? "#FFFFFF"
					: "#000000"));
			tab3_btn.setTextColor(Color.parseColor(Global.openSkin ? "#FFFFFF"
					: "#000000"));
			break;
		case 1:
			tab1_btn.setTextColor(Color.parseColor(Global.openSkin ? "#FFFFFF"
					: "#000000"));
			tab2_btn.setTextColor(Color.parseColor("#2B81D8"));
			tab3_btn.setTextColor(Color.parseColor(Global.openSkin ? "#FFFFFF"
					: "#000000"));
			break;
		case 2:
			tab1_btn.setTextColor(Color.parseColor(Global.openSkin ? "#FFFFFF"
					: "#000000"));
			tab2_btn.setTextColor(Color.parseColor(Global.openSkin ? "#FFFFFF"
					: "#000000"));
			tab3_btn.setTextColor(Color.parseColor("#2B81D8"));
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Finishes on back or home, then still hands the key to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {

			finish();

		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Province grid cells; the background comes from provBoolList, and getItem returns a freshly
	 * built cell.
	 */
	private class ProvinceGvAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return provinceList.size();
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
		public View getView(int position, View arg1, ViewGroup arg2) {
			ViewHolder holder;
			if (arg1 == null) {
				holder = new ViewHolder();
				arg1 = inflater.inflate(R.layout.child_city_comm, null);
				holder.data_tv = (TextView) arg1.findViewById(R.id.data_tv);
				arg1.setTag(holder);
			} else {
				holder = (ViewHolder) arg1.getTag();
			}

			City city = provinceList.get(position);

			holder.data_tv.setText(Global.getString(city.getCityName()));
			holder.data_tv.setTextColor(Global.openSkin ? Color.WHITE
					: Color.BLACK);
			holder.data_tv.setTextSize(Global.fontSize);
			arg1.setBackgroundColor(Color.parseColor(provBoolList
					.get(position) ? "#0080C5"
					: Global.openSkin ? "#000000" : "#FFFFFF"));
			return arg1;
		}
	}

	private class CityGvAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return cityList.size();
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
		public View getView(int position, View arg1, ViewGroup arg2) {
			ViewHolder holder;
			if (arg1 == null) {
				holder = new ViewHolder();
				arg1 = inflater.inflate(R.layout.child_city_comm, null);
				holder.data_tv = (TextView) arg1.findViewById(R.id.data_tv);
				arg1.setTag(holder);
			} else {
				holder = (ViewHolder) arg1.getTag();
			}

			City city = cityList.get(position);

			holder.data_tv.setText(Global.getString(city.getCityName()));
			holder.data_tv.setTextColor(Global.openSkin ? Color.WHITE
					: Color.BLACK);
			holder.data_tv.setTextSize(Global.fontSize);

			// A "全省" row at position 0 is drawn in red to set it apart from real cities.
			if (position == 0) {

				if (Global.getString(city.getCityName()).equals("全省")) {

					holder.data_tv.setTextColor(Color.parseColor("#FF0000"));
				}
			}

			arg1.setBackgroundColor(Color.parseColor(cityBoolList
					.get(position) ? "#0080C5"
					: Global.openSkin ? "#000000" : "#FFFFFF"));
			return arg1;
		}
	}

	private class DistrictGvAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return districtList.size();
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
		public View getView(int position, View arg1, ViewGroup arg2) {
			ViewHolder holder;
			if (arg1 == null) {
				holder = new ViewHolder();
				arg1 = inflater.inflate(R.layout.child_city_comm, null);
				holder.data_tv = (TextView) arg1.findViewById(R.id.data_tv);
				arg1.setTag(holder);
			} else {
				holder = (ViewHolder) arg1.getTag();
			}

			City city = districtList.get(position);

			holder.data_tv.setText(Global.getString(city.getCityName()));
			holder.data_tv.setTextColor(Global.openSkin ? Color.WHITE
					: Color.BLACK);
			holder.data_tv.setTextSize(Global.fontSize);
			arg1.setBackgroundColor(Color.parseColor(distBoolList
					.get(position) ? "#0080C5"
					: Global.openSkin ? "#000000" : "#FFFFFF"));
			return arg1;
		}

	}

	class ViewHolder {
		TextView data_tv;
	}

	/**
	 * Rows of dataList. The delete button is hidden in ADD_FROM mode; otherwise it removes the row
	 * at the position captured when the row was bound.
	 */
	private class DataListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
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
		public View getView(final int position, View arg1, ViewGroup arg2) {
			DataViewHolder holder;
			if (arg1 == null) {
				holder = new DataViewHolder();
				arg1 = inflater.inflate(R.layout.child_city_list, null);
				holder.province_tv = (TextView) arg1
						.findViewById(R.id.province_tv);
				holder.city_tv = (TextView) arg1.findViewById(R.id.city_tv);
				holder.district_tv = (TextView) arg1
						.findViewById(R.id.district_tv);
				holder.delete_btn = (Button) arg1.findViewById(R.id.delete_btn);
				arg1.setTag(holder);
			} else {
				holder = (DataViewHolder) arg1.getTag();
			}

			HashMap<String, Object> obj = dataList.get(position);
			holder.province_tv.setText(Global
					.getString((obj.get("Province"))));
			holder.province_tv
					.setTextColor(Global.openSkin ? Color.parseColor("#7D7D7D")
							: Color.BLACK);
			holder.province_tv.setTextSize(Global.fontSize);

			holder.city_tv.setText(Global.getString((obj.get("City"))));
			holder.city_tv
					.setTextColor(Global.openSkin ? Color.parseColor("#7D7D7D")
							: Color.BLACK);
			holder.city_tv.setTextSize(Global.fontSize);

			holder.district_tv.setText(Global.getString((obj.get("District"))));
			holder.district_tv
					.setTextColor(Global.openSkin ? Color.parseColor("#7D7D7D")
							: Color.BLACK);
			holder.district_tv.setTextSize(Global.fontSize);

			holder.delete_btn.setVisibility(type == ADD_FROM ? View.GONE
					: View.VISIBLE);
			holder.delete_btn.setTextSize(Global.fontSize);
			holder.delete_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Because position is captured at bind time, the adapter is refreshed straight
					// after removal so every row gets its new position.
					dataList.remove(position);
					DataListAdapter.this.notifyDataSetChanged();

				}
			});

			return arg1;
		}
	}

	/**
	 * Caches a data_lv row's three labels and its delete button, so recycled rows skip
	 * findViewById.
	 */
	class DataViewHolder {

		TextView province_tv;
		TextView city_tv;
		TextView district_tv;
		Button delete_btn;
	}

}
