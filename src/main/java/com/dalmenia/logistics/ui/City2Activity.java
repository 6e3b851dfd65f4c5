/*
 * Lets the user pick up to five cities in two steps: a grid of first-level entries, then, after
 * one is tapped, a grid of that entry's children loaded through BaseDao. The incoming
 * comma-separated value seeds citys, the list of chosen names that both grids read when drawing
 * and that the city check listener edits. Each edit is echoed into condition_title_tv as a
 * comma-joined string. OK returns the title text under the caller's requestCode, while Back
 * returns the value received at start under result code 9. provCitys and id are carried from the
 * starting intent into either result.
 */
package com.dalmenia.logistics.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.db.BaseDao;
import com.dalmenia.logistics.entity.City;

import java.util.ArrayList;
import java.util.List;

public class City2Activity extends BaseActivity {
	@ViewInject(R.id.back_btn)
	private Button back_btn;
	@ViewInject(R.id.ok_btn)
	private Button ok_btn;
	
	@ViewInject(R.id.cancel_btn)
	private Button cancel_btn;
	
	@ViewInject(R.id.city_ll)
	private LinearLayout city_ll;
	@ViewInject(R.id.province_ll)
	private LinearLayout province_ll;
	
	@ViewInject(R.id.toptitle_tv)
	private TextView toptitle_tv;
	
	@ViewInject(R.id.province_gv)
	private GridView province_gv;
	@ViewInject(R.id.city_gv)
	private GridView city_gv;
	
	@ViewInject(R.id.condition_title_tv)
	private TextView condition_title_tv;
	
	@ViewInject(R.id.clean_btn)
	private ImageView clean_btn;
	
	/**
	 * Built anew each time a first-level cell is tapped; null until then.
	 */
	private CityGvAdapter cityAdapter;
	private CityGvAdapter provAdapter;                            
	private Context context = City2Activity.this;
	private BaseDao dao;
	
	/**
	 * Chosen city names in the order picked; a name checked again is moved to the end, and the
	 * check listener keeps at most five.
	 */
	private List<String> citys = new ArrayList<String>();
	private List<String> provs = new ArrayList<String>();
	
	/**
	 * Name of the last first-level cell tapped.
	 */
	private String currentProv = "";
	/**
	 * Carried from the starting intent into both results; the clean button resets it to empty.
	 */
	private String provCitys = "";
	
	/**
	 * Result code used by OK; Back uses 9 instead.
	 */
	private int requestCode = 0;
	
	/**
	 * The selection received at start; only OK replaces it, with the title text, so Back hands
	 * back the original.
	 */
	private String value = "";
	private int id = 0;

	/**
	 * Empties both the title text and citys. Both grids are then refreshed, because getView sets
	 * each box from whether citys holds its name. cityAdapter is only non-null once a
	 * province has been opened.
	 */
	@OnClick(R.id.clean_btn)
	public void cleanBtnClick(View v){
		condition_title_tv.setText("");
		provCitys = "";
		citys.clear();
		provAdapter.notifyDataSetChanged();
		provAdapter.notifyDataSetInvalidated();
		if(cityAdapter != null){
			cityAdapter.notifyDataSetChanged();
			cityAdapter.notifyDataSetInvalidated();
		}
	}
	
	@OnClick(R.id.cancel_btn)
	public void cancelBtnClick(View v){
		// Returns from the child grid to the first-level grid; citys keeps any picks made there.
		province_ll.setVisibility(View.VISIBLE);
		city_ll.setVisibility(View.GONE);
		cancel_btn.setVisibility(View.GONE);
	}

	@OnClick(R.id.ok_btn)
	public void okBtnClick(View v){
		GetCheckedForOk();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city2_activity);
		BaseApp.addActivity(this);
		ViewUtils.inject(this);
		
		requestCode = getIntent().getIntExtra("requestCode", 0);
		value = Global.getString(getIntent().getStringExtra("value"));
		// Splitting an empty string would yield one empty name, so empty input is skipped; the
		// regex [,] splits on each single comma, so "A,B" gives two names.
		if(!value.equals("")){
			String[] arr = value.split("[,]");
			for(int i=0;i<arr.length;i++){
				citys.add(arr[i]);
			}
		}
		
		// citys decides which boxes getView shows as checked.
		condition_title_tv.setText(value);
		provCitys = Global.getString(getIntent().getStringExtra("provCitys"));
		id = getIntent().getIntExtra("id", 0);
		
		initTop();
		loadProvince();
	}
	
	private void initTop(){
		toptitle_tv.setText("选择常跑城市");
		back_btn.setVisibility(View.VISIBLE);
	}
	
	private void loadProvince(){
		dao = new BaseDao(context);
		// Entries under parent id "-1" fill the first grid; isCity false makes them tap targets
		// that open a child grid instead of checkboxes.
		provAdapter = new CityGvAdapter(context, dao.GetCity("-1"),false);
		province_gv.setAdapter(provAdapter);
	}
	
	private void GetCheckedForOk(){
		Intent data = new Intent();
		// The title text, not citys, is what OK returns, so a cleared title gives an empty value.
		value = Global.getString(condition_title_tv.getText());
		
		data.putExtra("value", value);
		data.putExtra("provCitys", provCitys);
		data.putExtra("id", id);
		setResult(requestCode, data);
		finish();
	}
	
	/**
	 * Joins citys with commas into the title: ["A","B"] gives "A,B", and an empty list gives "".
	 */
	private void SetCheckCitys(){
		String str = "";
		if(citys.size() > 0){
			for(int i=0;i<citys.size();i++){
				if(i>0){
					str = str + "," + citys.get(i);
				}else 
					str = citys.get(i);
			}
		
		}
		condition_title_tv.setText(str);
	}
	
	/**
	 * Same comma join over provs, returning "" when provs is empty.
	 */
	private String GetCheckProvs(){
		String str = "";
		if(provs.size() > 0){
			for(int i=0;i<provs.size();i++){
				if(i>0){
					str = str + "," + provs.get(i);
				}else 
					str = provs.get(i);
			}
			return str;
		}
		return str;
	}
		
	/**
	 * One adapter class serves both grids; isCity picks between the tap-to-open behaviour and the
	 * checkbox behaviour in getView.
	 */
	private class CityGvAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private ArrayList<City> cityList;
		private boolean isCity = true;
		
		public CityGvAdapter(Context context,ArrayList<City> cityList,boolean isCity){
			this.cityList = cityList;
			this.isCity = isCity;
			inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return cityList.size();
		}

		@Override
		public Object getItem(int position) {
			return getView(position,null,null);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = inflater.inflate(R.layout.child_condition_gv,null);
			}
			final CheckBox condition_cb = (CheckBox)convertView.findViewById(R.id.conditon_cb);
			final City city = cityList.get(position);
			
			String cityName = city.getCityName();
			condition_cb.setText(cityName);
				
			if(!isCity){
				condition_cb.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
				  // 设置复选框无
				condition_cb.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// A click has already toggled the box, so it is unchecked again to keep
						// first-level cells from showing a checked state.
						condition_cb.setChecked(false);
						currentProv = Global.getString(condition_cb.getText());
						
						province_ll.setVisibility(View.GONE);
						city_ll.setVisibility(View.VISIBLE);
						// The tapped entry's cid selects its children from BaseDao.
						cityAdapter = new CityGvAdapter(context,dao.GetCity(city.getCid()),true);
						city_gv.setAdapter(cityAdapter);
						cityAdapter.notifyDataSetChanged();
						
						cancel_btn.setVisibility(View.VISIBLE);
					}
				});
			}
			else{
				condition_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						// The 全国 entry is met with a toast and not added to citys.
						if(Global.getString(condition_cb.getText()).equals("全国")){
							Toast.makeText(context, "常跑城市不能选择全国", Toast.LENGTH_SHORT).show();
						}else{
							if(isChecked){
								// Removing before adding moves a repeated name to the end instead
								// of storing it twice.
								if(citys.contains(Global.getString(condition_cb.getText()))){
									citys.remove(Global.getString(condition_cb.getText()));
								}
								citys.add(Global.getString(condition_cb.getText()));
							}else{
								citys.remove(Global.getString(condition_cb.getText()));
							}
							
							// Trace: with five names chosen, checking a sixth adds it last (size
							// 6); as it is this box's name it is removed and the box unchecked,
							// which re-enters this listener with isChecked false and leaves five.
							if(citys.size() > 5){
								String text = citys.get(citys.size()-1);
								if(Global.getString(condition_cb.getText()).equals(text)){
									citys.remove(text);
									condition_cb.setChecked(false);
								}
								Toast.makeText(context, "最多选择5个", Toast.LENGTH_SHORT).show();
							}else{
								SetCheckCitys();
								// The checked state follows whether citys holds this very name.
								condition_cb.setChecked(citys.contains(Global.getString(condition_cb.getText())));
								// Redraws this grid so every cell re-reads citys.
								CityGvAdapter.this.notifyDataSetChanged();
							}
						}
						
					}
				});
				// Each bound cell takes its state from citys, so picks show again after moving
				// between grids.
				condition_cb.setChecked(citys.contains(Global.getString(condition_cb.getText())));
			}
			condition_cb.setTextSize(Global.fontSize);

			return convertView;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back() sets result 9 and finishes before the key is passed on to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Back();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void Back(View v){
		Back();
	}
	
	private void Back(){
		Intent data = new Intent();
		data.putExtra("value", value);
		data.putExtra("provCitys", provCitys);
		data.putExtra("id", id);
		// A fixed result code of 9, unlike OK, which uses requestCode.
		setResult(9, data);
		finish();
	}
	/**
	 * Walks only the city grid's currently attached children, casting each to CheckBox and
	 * stopping at the first checked one.
	 */
	private boolean hasCheckCitys(){
		boolean isHasChecked = false;
		for(int i=0;i<city_gv.getChildCount();i++){
			CheckBox citycb = (CheckBox) city_gv.getChildAt(i);
			if(citycb.isChecked()){
				isHasChecked = true;
				break;
			}
		}
		return isHasChecked;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			// a touch above the title bar closes the page
			int pointY = (int)event.getY();
			int[] location = new int[2];
			toptitle_tv.getLocationOnScreen(location);
			// Example: with the title at screen y 200 and height 60, any touch with y under 140
			// closes the page.
			if(pointY < location[1]-toptitle_tv.getHeight()){
				Back();
			}
		}
		return super.onTouchEvent(event);
	}

	class CityHolder{
		CheckBox conditon_cb;
	}

}
