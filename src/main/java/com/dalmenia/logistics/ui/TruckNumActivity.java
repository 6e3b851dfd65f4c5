/*
 * Lets the user build a plate number from a grid of key buttons and returns it to the caller. The
 * radio group chooses the key set, either letters and digits or provinces, each read from a
 * comma-separated string resource. MakeTruckNum edits the text shown in trucknum_tv, keeps it to
 * seven characters, and enables or disables ok_btn by checking it against a plate pattern once it
 * reaches seven. Results go back with result code 7 under the "value" extra.
 */
package com.dalmenia.logistics.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnRadioGroupCheckedChange;
import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;

/**
 * 车号
 */
public class TruckNumActivity extends BaseActivity {
	private static final String TAG = "TruckNumActivity";
	
	private Context context = TruckNumActivity.this;
	
	@ViewInject(R.id.back_btn)
	private Button back_btn;
	@ViewInject(R.id.toptitle_tv)
	private TextView toptitle_tv;
	@ViewInject(R.id.type_rg)
	private RadioGroup type_rg;
	@ViewInject(R.id.trucknum_tv)
	private TextView trucknum_tv;
	@ViewInject(R.id.num_gv)
	private GridView num_gv;
	@ViewInject(R.id.keydelete_iv)
	private ImageView keydelete_iv;
	@ViewInject(R.id.ok_btn)
	private Button ok_btn;
	
	@OnClick(R.id.ok_btn)
	public void okBtnClick(View v) {
		KeyBack(trucknum_tv.getText().toString());
	}
	
	@OnClick(R.id.keydelete_iv)
	public void keydeleteIvBtnClick(View v) {
		BackpaceDelete();
	}
	
	@OnRadioGroupCheckedChange(R.id.type_rg)
	public void typeRgCheckedChanged(RadioGroup v, int childId){
		loadNum(childId);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.trucknum_activity);
		BaseApp.addActivity(this);
		
		ViewUtils.inject(this);
		
		// The incoming "value" extra seeds the display and is also what Back and an outside tap
		// return unchanged.
		value = Global.getString(getIntent().getStringExtra("value"));
		trucknum_tv.setText(value);
		
		initTop();
		
		// The first grid follows whichever radio button the layout has checked.
		loadNum(type_rg.getCheckedRadioButtonId());
	}

	/** 初始化头部布局 */
	private void initTop() {
		back_btn.setVisibility(View.VISIBLE);
		toptitle_tv.setText(R.string.select_trucknum);
	}
	
	/**
	 * Remembered so MakeTruckNum knows whether a key press appends or sets the leading province
	 * character.
	 */
	private int childId = 0;
	
	/** 加载车号 */
	private void loadNum(int childId){
		this.childId = childId;
		Resources res = getResources();
		String words = "";
		if(childId == R.id.num_rb){
			words = res.getString(R.string.trucknum_char);
		}else{
			words = res.getString(R.string.trucknum_province);
		}
		// Splits the resource on commas into one key per entry, so "a,b,c" gives three buttons.
		String[] data = words.split("[,]");
		num_gv.setAdapter(new TruckNumGvAdapter(context, data));
	}

	private String value = "";

	public void Back(View v) {
		KeyBack(value);
	}

	private void KeyBack(String text) {
		Intent data = new Intent();
		data.putExtra("value", text.equals("") ? "" : text);
		setResult(7, data);
		finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) 
			KeyBack("");
		return super.onKeyDown(keyCode, event);
	}
	
	private void MakeTruckNum(String charText){
		String truckNum = trucknum_tv.getText().toString();
		if(childId == R.id.num_rb){
			// Letter and digit keys are appended at the end.
			truckNum += charText;
		}else{
			if (truckNum.trim().equals("")) {
				truckNum = charText;
			} else {
				// The province list with its commas removed. If the current first character is in
				// it, that character is replaced; otherwise the new one is prepended. With
				// province P, "A123" becomes "PA123" and "QA123" becomes "PA123" if Q is a
				// province.
				String provStr = getString(R.string.trucknum_province).replace(",","");
				if (!provStr.contains(truckNum.substring(0, 1))) {
					truckNum = charText + truckNum;
				} else {
					truckNum = charText + truckNum.substring(1);
				}
			}
		}
		// A result longer than seven characters is dropped and the shown text stays as it was.
		// ok_btn changes only at exactly seven, so it keeps its earlier state at shorter lengths.
		if (truckNum.length() <= 7) {
			trucknum_tv.setText(truckNum);
			
			if (truckNum.length() == 7) {
				if (!truckNum.matches("(^[\u4e00-\u9fa5]{1}[A-Z]{1}[A-Z_0-9]{5}$)")) {
					Toast.makeText(context, "请选择正确车牌号", Toast.LENGTH_SHORT).show();
					ok_btn.setEnabled(false);
				} else
					ok_btn.setEnabled(true);
			}
		}
	}

	private void BackpaceDelete() {
		String truckNum = trucknum_tv.getText().toString();
		// An empty text is left alone.
		if (truckNum.length() > 0)
			trucknum_tv.setText(truckNum.substring(0, truckNum.length() - 1));
		// A full plate was shortened: the text now shown is checked, so it can't be confirmed.
		if (truckNum.length() == 7) { 
			if(!trucknum_tv.getText().toString().matches("(^[\u4e00-\u9fa5]{1}[A-Z]{1}[A-Z_0-9]{5}$)")){
				Toast.makeText(context, "请选择正确车牌号", Toast.LENGTH_SHORT).show();
				ok_btn.setEnabled(false);
			}else{
				ok_btn.setEnabled(true);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){			
		case MotionEvent.ACTION_DOWN: 
			int pointY = (int) event.getY();			
			int[] location = new int[2] ;
			toptitle_tv.getLocationOnScreen(location);		
			// Closes with the original value when the tap is above the title's top minus its
			// height. For example, with the title at screen y 200 and 50 high, taps above y 150
			// close.
			if(pointY < (location[1]-toptitle_tv.getHeight()))
				KeyBack(value);
			break;
		}		
		return super.onTouchEvent(event);
	}
	
	// ------------------------------------------------------------------
	class TruckNumGvAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private String[] conditions;

		public TruckNumGvAdapter(Context context, String[] conditions) {
			this.conditions = conditions;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return conditions.length;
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
			// Reuses a recycled cell through its tagged holder, so the button is not looked up
			// again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.child_trucknum_gv, null);
				holder = new ConditonHolder();
				holder.char_btn = (Button) convertView.findViewById(R.id.char_btn);
				// 记住holder
				convertView.setTag(holder);
			} else {
				holder = (ConditonHolder) convertView.getTag();
			}

			final String conditionName = conditions[position];
			holder.char_btn.setText(conditionName);
			holder.char_btn.setTextSize(Global.fontSize);
			// The listener is set on every bind, so a recycled button types the key it now shows,
			// not the one it was created for.
			holder.char_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MakeTruckNum(conditionName);
				}
			});
			return convertView;
		}

		class ConditonHolder {
			Button char_btn;
		}
	}
}
