/*
 * Walks a three-level place hierarchy from BaseDao, where level 1 to 3 names the list now shown
 * and one name is recorded per level. initCity reloads cityList for a parent id and resets the
 * parallel boolList of selection flags; tapping a cell runs Refresh, which records the name for
 * the current level, marks that cell alone as selected and arms next_btn with its cid. The prev
 * and next buttons change the level and reload through the ids kept in their tags. OK needs a pick
 * on the shown level, then returns the deepest chosen name and all three levels under requestCode.
 */
package com.dalmenia.logistics.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.db.BaseDao;
import com.dalmenia.logistics.entity.City;

import java.util.ArrayList;

public class CityActivity extends Activity {
	private static final String TAG = "CityActivity";
	
	private Context context = this;
	@ViewInject(R.id.back_btn)
	private Button back_btn;
	@ViewInject(R.id.ok_btn)
	private Button ok_btn;
	@ViewInject(R.id.prev_btn)
	private Button prev_btn;
	@ViewInject(R.id.next_btn)
	private Button next_btn;
	
	@ViewInject(R.id.city_gv)
	private GridView city_gv;
	
	private CityGvAdapter adapter;
	
	private LayoutInflater inflater;      
	private BaseDao dao;
	
	private ArrayList<City> cityList = new ArrayList<City>();
	/**
	 * One flag per entry of cityList, in the same order and size; getView reads it by position.
	 */
	private ArrayList<Boolean> boolList = new ArrayList<Boolean>();
	private TextView v;

	/**
	 * Ranges over 1, 2 and 3; next_btn is disabled at 3 and prev_btn at 1.
	 */
	private int level = 1;
	private int requestCode = 0;
	
	private String provinceValue = null;
	private String cityValue = null;
	private String districtValue = null;

	/**
	 * prevPid is the id to reload when going up; nextPid is the cid of the cell last tapped.
	 */
	private String prevPid = null;
	private String nextPid = null;
	
	@OnClick(R.id.back_btn)
	public void backBtnClick(View v){
		finish();
	}
	
	@OnClick(R.id.prev_btn)
	public void prevBtnClick(View v){
		if(prev_btn.getTag() == null) {
			Toast.makeText(context,"上一级不可用",Toast.LENGTH_SHORT).show();
		}else {
			// Going up from level 2 drops all three names and from level 3 the city and district,
			// so only names from levels above the one shown remain.
			if(level == 2){
				provinceValue = null;
				cityValue = null;
				districtValue = null;
			}else if(level == 3){
				cityValue = null;
				districtValue = null;
			}
			level--;
			initCity(prev_btn.getTag().toString());
			initState();
		}
	}
	
	private void initState(){
		// Unchecks only grid children that are CheckBoxes themselves; boolList was already reset
		// by initCity.
		if(city_gv.getChildCount()>0){
			for(int i=0;i<city_gv.getChildCount();i++){
				View v = city_gv.getChildAt(i);
				if(v instanceof CheckBox){
					((CheckBox)v).setChecked(false);
				}
			}
		}
	}
	
	@OnClick(R.id.ok_btn)
	public void okBtnClick(View v){
		boolean checked = false;
		// boolList is rebuilt on each initCity, so a province picked before moving down does not
		// count; an entry must be tapped on the level shown.
		if(boolList.size()>0){
			for(int i=0;i<boolList.size();i++){
				if(boolList.get(i)){
					checked = true;
				}
			}
		}
		// Needs a picked cell, shown or scrolled out of the grid.
		if(!checked){
			Toast.makeText(context,"请选择城市",Toast.LENGTH_SHORT).show();
		}else{
			KeyBack();
		}
		
	} 
	
	@OnClick(R.id.next_btn)
	public void nextBtnClick(View v){
		// The tag stays null until a cell is tapped on this level, because initCity clears it.
		if(next_btn.getTag() == null) {
			Toast.makeText(context,"请选择城市",Toast.LENGTH_SHORT).show();
		}else{
			level++;
			initCity(next_btn.getTag().toString());
			initState();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseApp.addActivity(this);
		setContentView(R.layout.city_activity);
		inflater = LayoutInflater.from(this);
		dao = new BaseDao(context);
		ViewUtils.inject(this);
		requestCode = getIntent().getIntExtra("requestCode",0);
		adapter = new CityGvAdapter();
		city_gv.setAdapter(adapter);
		// Starts at level 1 with the entries under parent id "-1".
		initCity("-1");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
		}
		else if(keyCode == KeyEvent.KEYCODE_HOME)
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void KeyBack(){
		String name = null;
		// The deepest recorded name wins: district, then city, then province.
		if(districtValue != null){
			name = districtValue;
		}else if(cityValue != null){
			name = cityValue;
		}else if(provinceValue != null){
			name = provinceValue;
		}
		Intent intent = new Intent();
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("name", name);
		intent.putExtra("province", provinceValue);
		// When provinceValue occurs inside that literal string, the province name is also sent as
		// the city.
		intent.putExtra("city", "天津上海重庆".contains(provinceValue)?provinceValue:cityValue);
		intent.putExtra("district",districtValue);
		// requestCode is both the result code and an extra.
		setResult(requestCode, intent);
		this.finish();
	}
	
	private void initCity(String parentId){
		// The adapter reads the cityList field on each call, so replacing the reference below is
		// enough once notifyDataSetChanged runs.
		cityList.clear();
		boolList.clear();

		// Stored in prev_btn's tag so the previous button reloads from it.
		prevPid = dao.GetPrvParent(parentId); 

		cityList = dao.GetCity(parentId);
		// One false per loaded entry keeps boolList the same size as cityList, which getView
		// relies on.
		for(int i=0;i<cityList.size();i++){
			boolList.add(false);
		}
		adapter.notifyDataSetChanged();
		
		// Clearing the next target forces a tap on this level before next_btn can move down.
		nextPid = null;
		
		next_btn.setTag(null);
		prev_btn.setTag(prevPid);
		prev_btn.setText("上一级");
		prev_btn.setEnabled(level>1 ? true : false);
		next_btn.setTag(nextPid);
		next_btn.setText("下一级");
		next_btn.setEnabled(level<3 ? true : false);
		ok_btn.setText("确定");

		
	}
	
	private class CityGvAdapter extends BaseAdapter{
		class ViewHolder{
			CheckBox city_cb;
		}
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			 	ViewHolder holder;
		        if (convertView == null){
		            holder = new ViewHolder();
		            convertView = inflater.inflate(R.layout.child_city_gv, null);
		            holder.city_cb = ((CheckBox) convertView.findViewById(R.id.city_cb));
		            convertView.setTag(holder);
		        }
		        else{
		            holder = (ViewHolder) convertView.getTag();
		        }
	            // State comes from boolList rather than the view, because rows are reused through
	            // ViewHolder.
	            holder.city_cb.setChecked(boolList.get(position));
	            holder.city_cb.setTextSize(Global.fontSize);
	            City city = cityList.get(position);
	            holder.city_cb.setText(Global.getString(city.getCityName()));  

	            // A fresh listener on each bind captures this row's position.
	            holder.city_cb.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Refresh(position,(TextView)v);
					}
				});
			return convertView;
		}
	}

      

	private void Refresh(int index,TextView tv) {
		City c = cityList.get(index);
		String value = c.getCityName();

		nextPid = c.getCid();
		
		prev_btn.setTag(prevPid);
		prev_btn.setText("上一级");
		
		next_btn.setTag(nextPid);
		next_btn.setText("下一级");
		
		switch(level){
		case 1:
			provinceValue = value;
			break;
		case 2:
			cityValue = value;
			break;
		case 3:
			districtValue = value;
			break;
		}
		
		prev_btn.setTag(prevPid);
		prev_btn.setText("上一级");
		prev_btn.setEnabled(level>1 ? true : false);
		next_btn.setTag(nextPid);
		next_btn.setText("下一级");
		next_btn.setEnabled(level<3);
		
		// Overrides the line above: a tap on the 全国 entry disables next_btn.
		next_btn.setEnabled(!value.equals("全国") && level<3 ? true :false);
	

		ok_btn.setText("确定");

		for(int i=0;i<boolList.size();i++){
			// Single choice: with four entries and index 2 this leaves [false, false, true,
			// false].
			boolList.set(i,i == index);
		}
		
		adapter.notifyDataSetChanged();
	}

}
