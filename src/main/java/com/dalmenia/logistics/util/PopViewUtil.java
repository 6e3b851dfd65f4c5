/*
 * Builds and shows a bottom popup holding three linked wheels for province, city and district, all
 * filled from AddressData. Picking a province rebuilds the city wheel, and picking a city rebuilds
 * the district wheel, while a label shows the path picked so far. One shared scrolling flag delays
 * those rebuilds until a drag ends. The constructor stores an earlier pick to restore.
 * makePopupWindow then builds the window, sets the wheels to that pick and shows it. The OK button
 * writes the pick into the given button, reports it to the listener with type, and closes the
 * popup.
 */
package com.dalmenia.logistics.util;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class PopViewUtil {

	/**
	 * Kept so that a later makePopupWindow call and the OK handler can dismiss this popup.
	 */
	PopupWindow window;
	private Context context;
	private View parent;
	private Button btn;
	private TextView tv;
	private Button button_ok;
	/**
	 * One flag for all three wheels. It is true from a scroll start to its finish, and while it is
	 * true the changing listeners skip their rebuilds.
	 */
	private boolean scrolling = false;
	/**
	 * Province, City and District hold the pick to restore. A null Province or "全国" opens at index
	 * 0 on every wheel.
	 */
	private String Province;
	private String City;
	private String District;
	/**
	 * Passed back to the listener unchanged.
	 */
	private int type = 0;
	private CityChooseListener listener;
	/**
	 * When true, the button shows all three names. When false, it shows only the deepest non-empty
	 * name.
	 */
	private boolean isRegister=false;

	public PopViewUtil(Context context, View parent, int type ,Button btn,boolean isRegister,CityChooseListener listener,String Province,String City,String District) {
		this.isRegister=isRegister;
		this.context = context;
		this.parent = parent;
		this.btn = btn;
		this.type = type;
		this.Province=Province;
		this.City=City;
		this.District=District;
		this.listener = listener;
	}

	public void makePopupWindow() {
		// Closes the popup from any earlier call, so only one shows at a time.
		if (window != null) {
			window.dismiss();
			window = null;
		}

		// CITIES[p] lists the cities of PROVINCES[p], and DISTRICTS[p][c] the districts of
		// CITIES[p][c]. Every wheel index below is used against these shapes.
		final String cities[][] = AddressData.CITIES;
		final String districts[][][] = AddressData.DISTRICTS;

		window = new PopupWindow(context, null);

		View contentView = LayoutInflater.from(context).inflate(
				R.layout.cities_layout, null);
		window.setContentView(contentView);
		// 渐变,bottom进入动画效果 
		window.setAnimationStyle(R.style.PopupBottomAnimation);
		tv = (TextView) contentView.findViewById(R.id.tv_cityName);
		tv.setTextSize(Global.fontSize);
		final WheelView province = (WheelView) contentView
				.findViewById(R.id.province_wheel);
		final WheelView city = (WheelView) contentView
				.findViewById(R.id.city_wheel);
		final WheelView district = (WheelView) contentView
				.findViewById(R.id.district_wheel);

		province.setViewAdapter(new CountryAdapter(context));

		// Changes made outside a drag rebuild the city wheel at once. During a drag the rebuild
		// waits for onScrollingFinished.
		province.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!scrolling) {
					updateCities1(city, cities, newValue);
				}
			}
		});

		province.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}

			// Rebuilds the cities for the final province and the districts for its first city, and
			// shows only the province in the label.
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				updateCities1(city, cities, province.getCurrentItem());
				updatecCities2(district, districts, province.getCurrentItem(),0);
				tv.setText(AddressData.PROVINCES[province.getCurrentItem()]);
			}

		});

		// Uses the province wheel's current index, because district lists are indexed by province
		// and then city.
		city.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!scrolling) {
					updatecCities2(district, districts, province.getCurrentItem(),
							newValue);
				}

			}
		});

		city.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				updatecCities2(district, districts, province.getCurrentItem(),
						city.getCurrentItem());
				tv.setText(AddressData.PROVINCES[province.getCurrentItem()]
						+ " "
						+ AddressData.CITIES[province.getCurrentItem()][city
								.getCurrentItem()]);
			}
		});

		// District gets no changing listener because no wheel depends on it. Only the label
		// follows it.
		district.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;

				tv.setText(AddressData.PROVINCES[province.getCurrentItem()]
						+ " "
						+ AddressData.CITIES[province.getCurrentItem()][city
								.getCurrentItem()]
						+ " "
						+ AddressData.DISTRICTS[province.getCurrentItem()][city
								.getCurrentItem()][district.getCurrentItem()]);
			}
		});
		button_ok = (Button) contentView.findViewById(R.id.button_ok);

		button_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String pickedProvince=AddressData.PROVINCES[province.getCurrentItem()];
				String pickedCity=AddressData.CITIES[province.getCurrentItem()][city
				                                   						.getCurrentItem()];
				String pickedDistrict=AddressData.DISTRICTS[province.getCurrentItem()][city
				                                   						.getCurrentItem()][district.getCurrentItem()];
				// Spaces are stripped from each name. For example "A B" is sent as "AB".
				String end1 = pickedProvince.replace(" ", "");
				String end2 = pickedCity.replace(" ", "");
				String end3 = pickedDistrict.replace(" ", "");
				// Outside register mode, the button text ends as the deepest non-empty name, and
				// each empty name becomes "全国" for the listener. Province "X", city "Y" and an
				// empty district give button "Y" and listener values X, Y, "全国". If all three are
				// empty, the button text is left unchanged.
				if(isRegister){
					btn.setText(end1 + " " + end2 + " " + end3);
				}else{
					if(!TextUtils.isEmpty(end1)){
						btn.setText(end1);
					}else{
						end1="全国";
					}
					if(!TextUtils.isEmpty(end2)){
						btn.setText(end2);
					}else{
						end2="全国";
					}
					if(!TextUtils.isEmpty(end3)){
						btn.setText(end3);
					}else{
						end3="全国";
					}
				}
				// In register mode, empty names reach the listener as empty strings.
				listener.onInputComplete(type,end1,end2,
		                end3);
				window.dismiss();
			}
		});
		
		if(Province!=null&&!Province.equals("全国")){
			// Each lookup falls back to 0 when nothing matches, so an unknown saved name opens at
			// the first entry.
			int currentProIndex=provinceCurrentIndex(Province);
			int currentCityIndex=cityCurrentIndex(currentProIndex,City);
			int currentDistrictIndex=districtCurrentIndex(currentProIndex,currentCityIndex,District);
			// The changing listeners rebuild the next wheel down and reset it to 0, so the wheels
			// are set from the top down. Province index 0 fires no change, so the city wheel is
			// filled here too. The district wheel is then rebuilt with the saved index.
			province.setCurrentItem(currentProIndex);
			updateCities1(city, cities, currentProIndex);
			city.setCurrentItem(currentCityIndex);
			district.setCurrentItem(currentDistrictIndex);
			TipUtil.PrintLog("pcd", currentProIndex+","+currentCityIndex+","+currentDistrictIndex);
			updatecCitiesInit(district, districts, currentProIndex, currentCityIndex, currentDistrictIndex);
			// The label shows the saved strings themselves, not the matched array entries.
			tv.setText(Province+" "+City+" "+District);
		}else{
			// Fresh open: the city wheel is filled for province 0 and the district wheel for city
			// 0 of province 0.
			province.setCurrentItem(0);
			city.setCurrentItem(0);
			district.setCurrentItem(0);
			updateCities1(city, cities, 0);
			updatecCitiesInit(district, districts, 0, 0, 0);
		}
		// The popup is as wide as the screen and half its height.
		window.setWidth(Global.WIDTH_SCREEN);
		window.setHeight(Global.HEIGHT_SCREEN / 2);
		window.setFocusable(true);
		window.setTouchable(true);
		window.setOutsideTouchable(true);
		int[] xy = new int[2];
		parent.getLocationOnScreen(xy);
		window.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
				-Global.HEIGHT_SCREEN);
	}

	/**
	 * Updates the city wheel
	 */
	private void updateCities1(WheelView city, String cities[][], int index) {
		// Replaces the city adapter with the list for province index and resets it to the first
		// city, so the earlier city index is lost. The index must be valid in cities.
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
				context, cities[index]);
		adapter.setTextSize(Global.fontSize);
		adapter.setTextColor(Color.BLACK);
		city.setViewAdapter(adapter);
		city.setCurrentItem(0);
	}

	/**
	 * Updates the district wheel
	 */
	private void updatecCities2(WheelView district, String districts[][][], int index,
			int index2) {
		// Same as updateCities1, one level down: it loads districts[index][index2] and resets to
		// the first district.
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
				context, districts[index][index2]);
		adapter.setTextSize(Global.fontSize);
		adapter.setTextColor(Color.BLACK);
		district.setViewAdapter(adapter);
		district.setCurrentItem(0);
	}
	/**
	 * Updates the district wheel
	 */
	private void updatecCitiesInit(WheelView district, String districts[][][], int provinceIndex,
			int cityIndex,int districtIndex) {
		// Unlike updatecCities2, this keeps districtIndex instead of resetting to 0, so a restored
		// district survives the rebuild.
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(
				context, districts[provinceIndex][cityIndex]);
		adapter.setTextSize(Global.fontSize);
		adapter.setTextColor(Color.BLACK);
		district.setViewAdapter(adapter);
		district.setCurrentItem(districtIndex);
	}

	/**
	 * Matches exactly against trimmed province names. The last match wins and no match gives 0.
	 * Province must be non-null, which the caller's check ensures.
	 */
	private int provinceCurrentIndex(String Province) {
		int currentItem=0;
		for (int i = 0; i < AddressData.PROVINCES.length; i++) {
			if (Province.equals(AddressData.PROVINCES[i].toString().trim())) {
				currentItem=i;
			}
		}
		return currentItem;
	}
	/**
	 * Only the row at provinceIndex is searched. An entry matches when City contains it as a
	 * substring, the entries are not trimmed, and the last match wins. City must be non-null when
	 * that row has entries.
	 */
	private int cityCurrentIndex(int provinceIndex,String City) {

		int index=0;
		String[][] citys=AddressData.CITIES;
		for (int i = 0; i < citys.length; i++) {
			if(i==provinceIndex){
				for (int j = 0; j < citys[i].length; j++) {
					if(City.contains(citys[i][j])){
						index=j;
					}
				}
			}
		}
	return index;
}
	/**
	 * Entries are trimmed before the substring test, and the last match wins. For District "East
	 * Lake District" with entries "East Lake" at 2 and "Lake" at 5, the result is 5.
	 */
	private static int districtCurrentIndex(int provinceIndex,int cityIndex,String District) {
		int index=0;
		String[][][] districts=AddressData.DISTRICTS;
		for (int i = 0; i< districts.length; i++) {
			if(i==provinceIndex){
				for (int j = 0; j < districts[i].length; j++) {
					if(j==cityIndex){
						for (int k = 0; k < districts[i][j].length; k++) {
							String districtName=districts[i][j][k].toString().trim();
							if(District.contains(districtName)){
								index=k;
							}
						}
						
						}
				}
			}
		}
		return index;
	}

	/**
	 * Adapter for provinces
	 */
	private class CountryAdapter extends AbstractWheelTextAdapter {
		// Province names
		private String countries[] = AddressData.PROVINCES;

		/**
		 * Each row is inflated from country_layout, and the province name goes into its
		 * country_name text view.
		 */
		protected CountryAdapter(Context context) {
			super(context, R.layout.country_layout, 0);
			setItemTextResource(R.id.country_name);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			return super.getItem(index, cachedView, parent);
		}

		/**
		 * The wheel shows one row for each PROVINCES entry.
		 */
		public int getItemsCount() {
			return countries.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return countries[index];
		}
	}

}
