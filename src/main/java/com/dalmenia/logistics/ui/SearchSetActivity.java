/*
 * Collects the route and filter criteria for a freight search and returns them to the calling
 * screen as intent extras. It is seeded from the launching intent, which carries city JSON strings
 * and an "info" JSON of filters. Each field is picked in a child activity opened with
 * startActivityForResult, and onActivityResult writes the answer into the matching button. On
 * search it checks each min/max pair, rebuilds "info" from the button texts, records chosen type
 * and length values through OfenInfoDao on a background task, then sets the result and finishes.
 * The intCol value, "1" or "2", selects the tab and decides whether goods fields go into the
 * query.
 */
package com.dalmenia.logistics.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.adapter.MySpinnerAdapter;
import com.dalmenia.logistics.db.OfenInfoDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSetActivity extends BaseActivity {

	/**
	 * Used for intents and toasts; it is the activity itself.
	 */
	private Context context = this;
	
	/**
	 * "1" means the first tab, with the goods section shown and goods filters sent; "2" hides
	 * goods_view and blanks every goods key in the query. initInfo can overwrite it from the
	 * incoming JSON.
	 */
	private String intCol = "1";
	
	/**
	 * Stays 0 in this class; ConditionForSearch sends it both as an extra and as the result code.
	 */
	private int requestCode = 0;
	
	@ViewInject(R.id.from_btn)
	private Button from_btn;
	
	@ViewInject(R.id.to_btn)
	private Button to_btn;
	
	@ViewInject(R.id.goodstype_btn)
	private Button goodstype_btn;
	@ViewInject(R.id.goodsweight1_btn)
	private Button goodsweight1_btn;
	@ViewInject(R.id.goodsweight2_btn)
	private Button goodsweight2_btn;
	
	@ViewInject(R.id.goodsvolumn1_edit)
	private EditText goodsvolumn1_edit;
	@ViewInject(R.id.goodsvolumn2_edit)
	private EditText goodsvolumn2_edit;
	
	@ViewInject(R.id.trucktype_btn)
	private Button trucktype_btn;
	@ViewInject(R.id.length1_btn)
	private Button length1_btn;
	@ViewInject(R.id.length2_btn)
	private Button length2_btn;
	
	private String GoodsType = "";
	private String GoodsWeight1 = "";
	private String GoodsWeight2 = "";
	private String GoodsVolumn1 = "";
	private String GoodsVolumn2 = "";
	private String TruckType = "";
	private  String TruckLength1 = "";
	private  String TruckLength2 = "";
	
	/**
	 * Filter JSON string: read from the intent in initInfo, rebuilt by GetSearchJson, and returned
	 * by ConditionForSearch.
	 */
	private String info = "";
	
	
	@ViewInject(R.id.tab1)
	private TextView	tab1;
	@ViewInject(R.id.tab2)
	private TextView	tab2;
	
	
	@ViewInject(R.id.back_btn)
	private Button back_btn;
	
	@ViewInject(R.id.search_btn)
	private Button search_btn;
	
	public static LinearLayout parent ;
	
	@OnClick(R.id.from_btn)
	public void fromBtnClick(View v) {
		// The request code ADD_FROM is also passed as the picker's "type", and it routes the reply
		// in onActivityResult.
		ToCity(ADD_FROM, "出发地");
	}
	
	@OnClick(R.id.to_btn)
	public void toBtnClick(View v) {
		ToCity(ADD_TO, "到达地（最多5条）");
	}
	
	/**
	 * Title and key are string resource IDs. The view ID and current text travel with the request,
	 * and ofenInfo_from is 200, the same tag saveOfenInfo uses with OfenInfoDao. The request code
	 * chooses which onActivityResult case handles the reply.
	 */
	private void ToCheckCondition(int id, int title, int key,int requestCode,String value) {
		Intent intent = new Intent(context,ConditionActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("key", key);
		intent.putExtra("id", id);
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("ofenInfo_from", 200);
		intent.putExtra("value", value);
		startActivityForResult(intent, requestCode);
	}
	@OnClick(R.id.goodstype_btn)
	public void goodstypeBtnClick(View v) {
		ToCheckCondition(v.getId(), R.string.select_goodstype, R.string.key_GoodsType, CODE_GOODS_TYPE,Global.getString(goodstype_btn.getText()));
	}
	
	/**
	 * The request code is sent again as "type". Both weight buttons share NUM_LETTER, so the "id"
	 * extra is what tells the reply which button to fill.
	 */
	private void ToCheckNumLetter(int id,String value,int requestCode,String title) {
		Intent intent = new Intent(context,CommNumActivity.class);
		intent.putExtra("requestCode",requestCode);
		intent.putExtra("type", requestCode);
		intent.putExtra("title", title);
		intent.putExtra("value", value);
		intent.putExtra("id", id);
		startActivityForResult(intent,requestCode);
	}
	
	@OnClick(R.id.goodsweight1_btn)
	public void goodsweight1BtnClick(View v) {
		ToCheckNumLetter(v.getId(), Global.getString(goodsweight1_btn.getText().toString()), NUM_LETTER, "选择最小重量");
	}
	@OnClick(R.id.goodsweight2_btn)
	public void goodsweight2BtnClick(View v) {
		ToCheckNumLetter(v.getId(), Global.getString(goodsweight2_btn.getText().toString()), NUM_LETTER, "选择最大重量");
	}
	
	
	/**
	 * Request codes for the city picker; they must differ from the codes declared at the end of
	 * the class, because onActivityResult switches on all of them together.
	 */
	private static final int ADD_FROM = 11;
	private static final int ADD_TO = 22;
	private String fromText = "";
	private String toText = "";
	@OnClick(R.id.trucktype_btn)
	public void trucktypeBtnClick(View v) {
		ToCheckCondition(v.getId(), R.string.select_truckmodel, R.string.key_truckmodel, CODE_TRUCK_TYPE,Global.getString(trucktype_btn.getText()));
	}
	@OnClick(R.id.length1_btn)
	public void trucklength1BtnClick(View v) {
		// Both length buttons share CODE_TRUCK_LENGTH, so onActivityResult relies on the returned
		// "id" to find the button.
		ToCheckCondition(v.getId(), R.string.select_trucklength,R.string.key_trucklength, CODE_TRUCK_LENGTH,Global.getString(length1_btn.getText()));
	}
	@OnClick(R.id.length2_btn)
	public void trucklength2BtnClick(View v) {
		ToCheckCondition(v.getId(), R.string.select_trucklength,R.string.key_trucklength, CODE_TRUCK_LENGTH,Global.getString(length2_btn.getText()));
	}
	/**
	 * Shows a list dialog bound to tv. Any row except the first has "米" stripped before it is set,
	 * e.g. "5米" becomes "5"; row 0 is set unchanged.
	 */
	void showbuilder(final ArrayList<String> items,final TextView tv){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   		builder.setTitle("选择添加类型");
	   		MySpinnerAdapter adapter = new MySpinnerAdapter(context, android.R.layout.simple_spinner_dropdown_item, items);
	   		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
	   		    public void onClick(DialogInterface dialog, int which) {
	   		    	if(which != 0)
	   		    		tv.setText(items.get(which).replace("米", ""));
	   		    	else
	   		    		tv.setText(items.get(which));
	   		   }
	   		});
	   		builder.show();
	}
	@OnClick(R.id.back_btn)
	public void backBtnClick(View v) {
		this.finish();
	}
	@OnClick(R.id.tab1)
	public void tab1(View v){
		// Switching to the first tab restores the goods section and the "要求" labels, then Clear
		// wipes the filter buttons and their fields.
		intCol = "1";
		v.setSelected(true);
		tab2.setSelected(false);
		findViewById(R.id.goods_view).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.senior_tab2_lab1)).setText("要求车型");
		((TextView)findViewById(R.id.senior_tab2_lab2)).setText("要求车长");
		Clear();
	}
	/**
	 * Resets only the buttons and their backing strings; the volume edit texts keep what they
	 * hold.
	 */
	private void Clear(){
		goodstype_btn.setText("");
		GoodsType = ""; 
		goodsweight1_btn.setText("");
		GoodsWeight1 =""; 
		goodsweight2_btn.setText("");
		GoodsWeight2 =""; 
		trucktype_btn.setText("");
		TruckType = ""; 
		length1_btn.setText("");
		TruckLength1 = "";
		length2_btn.setText("");
		TruckLength2 = "";
	}
	@OnClick(R.id.tab2)
	public void tab2(View v){
		// The second tab hides goods_view. GetSearchJson also blanks the goods keys whenever
		// intCol is not "1".
		intCol = "2";
		tab1.setSelected(false);
		v.setSelected(true);
		findViewById(R.id.goods_view).setVisibility(View.GONE);
		((TextView)findViewById(R.id.senior_tab2_lab1)).setText("车        型");
		((TextView)findViewById(R.id.senior_tab2_lab2)).setText("车        长");
		Clear();
	}
	
	
	private OfenInfoDao ofenInfoDao;
	
	@OnClick(R.id.search_btn)
	public void searchBtnClick(View v) {
		Search();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must come before ViewUtils.inject so the annotated views exist. Injection
		// must come before tab1.setSelected and initCondition, which use those fields.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_set_activity);
		BaseApp.addActivity(this);
		ofenInfoDao = new OfenInfoDao(this);
		ViewUtils.inject(this);
		tab1.setSelected(true);
		initCondition(getIntent());
	}

	/**
	 * Fills the filters first, then the city JSON and the display text for both routes; a null
	 * intent leaves every field at its default.
	 */
	private void initCondition(Intent data) {
		if (data != null) {
			initInfo(data);
			froms = data.getStringExtra("froms");
			fromText = data.getStringExtra("fromText");
			from_btn.setText(fromText);
			tos = data.getStringExtra("tos");
			toText = data.getStringExtra("toText");
			to_btn.setText(toText);
		}
	}
	@Override
	protected void onResume() {
		// Runs on every resume, so a changed Global.fontSize shows up when returning from a
		// picker.
		SetTextSize();

		super.onResume();
	}
	private void SetTextSize() {
		goodsweight1_btn.setTextSize(Global.fontSize);
		goodsweight2_btn.setTextSize(Global.fontSize);
		goodsvolumn1_edit.setTextSize(Global.fontSize);
		goodsvolumn2_edit.setTextSize(Global.fontSize);
		length1_btn.setTextSize(Global.fontSize);
		length2_btn.setTextSize(Global.fontSize);
	}
	
	

	/**
	 * A missing key gives an empty string. The intCol test below reads the field before it is
	 * reassigned from the JSON, so on the first call from onCreate it is still "1" and the truck
	 * fields are filled.
	 */
	private void initInfo(Intent data) {
		info = data.getStringExtra("info");
		if (!"".equals(Global.getString(info))) {
			try {
				JSONObject jo = new JSONObject(info);
				String goodsType = Global.getString(jo.has("GoodsType") ? jo.getString("GoodsType") : "");
				goodstype_btn.setText(goodsType);
				String goodsWegith1 = Global.getString(jo.has("GoodsWeight1") ? jo.getString("GoodsWeight1"):"");
				goodsweight1_btn.setText(goodsWegith1);
				String goodsWegith2 = Global.getString(jo.has("GoodsWeight2") ? jo.getString("GoodsWeight2"):"");
				goodsweight2_btn.setText(goodsWegith2);
				String goodsVolumn1 = Global.getString(jo.has("GoodsVolumn1") ? jo.getString("GoodsVolumn1"):"");
				goodsvolumn1_edit.setText(goodsVolumn1);
				String goodsVolumn2 = Global.getString(jo.has("GoodsVolumn2") ? jo.getString("GoodsVolumn2"):"");
				goodsvolumn2_edit.setText(goodsVolumn2);
				String truckType =  Global.getString(jo.has("TruckType") ? jo.getString("TruckType") : "");
				if(intCol.equals("1")){
					trucktype_btn.setText(truckType);
				String truckLength1 = Global.getString(jo.has("TruckLength1") ?
						(jo.getString("TruckLength1").equals("") ? "" : jo.getString("TruckLength1"))
						: "");
				// Lengths are stored without units. "0" is shown as "3米以下", any other value gets
				// "米", e.g. "4.2" becomes "4.2米", and "不限" is shown unchanged. Search reverses
				// this conversion.
				if(!truckLength1.replace("不限", "").equals("")){
					if(truckLength1.equals("0")){
						truckLength1 = "3米以下";
					}else{
						truckLength1 += "米";
					}
				}
				
				length1_btn.setText(truckLength1);
				String truckLength2 =Global.getString(jo.has("TruckLength2") ? 
						(jo.getString("TruckLength2").equals("") ? "" : jo.getString("TruckLength2"))
						: "");
				if(!truckLength2.replace("不限", "").equals("")){
					if(truckLength2.equals("0")){
						truckLength2 = "3米以下";
					}else{
						truckLength2 += "米";
					}
				}
				length2_btn.setText(truckLength2);
				}
				// intCol comes from the JSON only after the fields are filled; when it is absent
				// the first tab is used.
				intCol= jo.has("intCol") ? jo.getString("intCol") : "1";
				if(intCol.equals("1")){
					tab1.setSelected(true);
					tab2.setSelected(false);
					((TextView)findViewById(R.id.senior_tab2_lab1)).setText("要求车型");
					((TextView)findViewById(R.id.senior_tab2_lab2)).setText("要求车长");
				}else{
					findViewById(R.id.goods_view).setVisibility(View.GONE);
					tab1.setSelected(false);
					tab2.setSelected(true);
					((TextView)findViewById(R.id.senior_tab2_lab1)).setText("        车型");
					((TextView)findViewById(R.id.senior_tab2_lab2)).setText("        车长");
				}

			} catch (JSONException e) {
				Toast.makeText(context, "info searchset error", Toast.LENGTH_SHORT)
				.show();
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Sends this side's current cities as "citys" and the other side's as "temp", using type as
	 * the request code so the reply lands in the matching case.
	 */
	private void ToCity(int type, String title) {
		Intent intent = new Intent(context,CommCityActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("citys", type == ADD_FROM ? froms : tos);
		intent.putExtra("temp", type == ADD_FROM ? tos : froms);
		intent.putExtra("title", title);
		startActivityForResult(intent, type);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A reply with no data is ignored, and super is skipped too.
		if(data==null)
			return ;
		String value = data.getStringExtra("value");
		switch (requestCode) {
			case ADD_FROM :
				froms = data.getStringExtra("citys");
				fromText = formatFromText();
				from_btn.setText(fromText);
				break;
			case ADD_TO :
				tos = data.getStringExtra("citys");
				toText = formatToText();
				to_btn.setText(toText);
				break;
			case CODE_GOODS_TYPE:
				goodstype_btn.setText(value);
				break;
			case CODE_TRUCK_TYPE:
				trucktype_btn.setText(value);
				break;
			case CODE_TRUCK_LENGTH:
				
				// An id of 0 means no target came back, so no button is touched.
				int id = data.getIntExtra("id", 0);
				if(id!=0) {
					Button b = (Button) findViewById(id);
					b.setText(value);
				}
				break;
			case NUM_LETTER:
				int dotid = data.getIntExtra("id", 0);
				if(dotid!=0) {
					String str = data.getStringExtra("value");
					Button button =  (Button) findViewById(dotid);
					// A bare "0." from the number picker is stored as "0".
					if(str.equals("0."))str="0";
					button.setText(str);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Only the first array element is used. It gives "全国" when the city is "全国", the city plus
	 * district when the city is set, and otherwise the province, e.g. province P, city C, district
	 * D gives "CD". A missing key throws before text is assigned, so the result is "".
	 */
	private String formatFromText() {
		String text = "";
		try {
			if(Global.getString(froms).equals(""))return "";
			JSONArray jsonArr = new JSONArray(froms);
			if(jsonArr.length()==0)return "";
			JSONObject obj = jsonArr.getJSONObject(0);
			String prov = Global.getString(obj.getString("charProvFrom"));
			String city = Global.getString(obj.getString("charCityFrom"));
			String district = Global.getString(obj.getString("charOtherCityFrom"));
			text = prov;
			if(city.equals("全国")){
				text = "全国";
			}else if(!city.equals("")){
				text = city + district;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return text;
	}
	
	/**
	 * Each element is formatted as in formatFromText and joined with commas, e.g. [{city C1,
	 * district D1}, {province P2, empty city}] gives "C1D1,P2". Any JSON error turns the whole
	 * result into "".
	 */
	private String formatToText() {
		String to = "";
		try {
			if(Global.getString(tos).equals(""))return "";
			JSONArray jsonArr = new JSONArray(tos);
			if(jsonArr.length()==0)return "";
			for(int i=0; i<jsonArr.length(); i++) {
				JSONObject obj = jsonArr.getJSONObject(i);
				String prov = Global.getString(obj.getString("charProvTo"));
				String city = Global.getString(obj.getString("charCityTo"));
				String district = Global.getString(obj.getString("charOtherCityTo"));
				String itemText = prov;
				if(city.equals("全国")){
					itemText = "全国";
				}else if(city.equals("")){
					itemText = prov;
				}else{
					itemText = city + district;
				}
				to += (to.equals("")?"":",") + itemText;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			to = "";
		}
		
		return to;
	}
	/**
	 * JSON array strings exchanged with CommCityActivity and returned to the caller.
	 */
	private String froms="";
	private String tos="";
	
	 
	private void Search() {
	    // The origin check tests the JSON string, while the destination check tests the formatted
	    // text.
	    if(froms.equals("")) {
	    	Toast.makeText(context, "请选择出发地", Toast.LENGTH_SHORT).show();
	    	return;
	    }
	    if(toText.equals("")) {
	    	Toast.makeText(context, "请选择目的地", Toast.LENGTH_SHORT).show();
	    	return;
	    }
	 	GoodsWeight1 = Global.getString(goodsweight1_btn.getText());
	 	GoodsWeight2 = Global.getString(goodsweight2_btn.getText());
		// Each min/max pair is compared only when both ends are set, e.g. weights "10" and "5"
		// show a toast and stop the search.
		if(!GoodsWeight1.equals("")&&!GoodsWeight2.equals("")){
			float value1 = Float.parseFloat(GoodsWeight1);
			float value2 = Float.parseFloat(GoodsWeight2);
			if(value1>value2){
				Toast.makeText(context,  "载重最小值必须小于或等于最大值", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		GoodsVolumn1 = Global.getString(goodsvolumn1_edit.getText());
		GoodsVolumn2 = Global.getString(goodsvolumn2_edit.getText());
		if(!GoodsVolumn1.equals("")&&!GoodsVolumn2.equals("")){
			float value1 = Float.parseFloat(GoodsVolumn1);
			float value2 = Float.parseFloat(GoodsVolumn2);
			if(value1>value2){
				Toast.makeText(context,  "体积最小值必须小于或等于最大值", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		// Turns button text back into query values: "3米以下" becomes "0" and "4.2米" becomes "4.2".
		// Text of only "不限" leaves the field at its previous value.
		String legnth1=Global.getString(length1_btn.getText()).replace("不限", "");
		if(!legnth1.equals("")){
			if(legnth1.equals("3米以下")){
				TruckLength1 = "0";
			}else{
				TruckLength1 = legnth1.replace("米", "");
			}
		}
			
		String legnth2=Global.getString(length2_btn.getText()).replace("不限", "");
		if(!legnth2.equals("")){
			if(legnth2.equals("3米以下")){
				TruckLength2 = "0";
			}else{
				TruckLength2 = legnth2.replace("米", "");
			}
		}
		if(!TruckLength1.equals("")&&!TruckLength2.equals("")){
		float value1 = Float.parseFloat(TruckLength1);
		float value2 = Float.parseFloat(TruckLength2);
		if(value1>value2){
			Toast.makeText(context,  "车长最小值必须小于或等于最大值", Toast.LENGTH_SHORT).show();
			return;
		}
		}
		// GetSearchJson must run first because it sets GoodsType and TruckType, which the
		// background save reads. ConditionForSearch finishes the activity, so it comes last.
		GetSearchJson();
		saveSearchOfenInfo();
		ConditionForSearch();
	}
	
	
	/**
	 * Runs on an AsyncTask so the database writes stay off the UI thread. Both length texts are
	 * saved with "不限" removed.
	 */
	private void saveSearchOfenInfo() {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				// 保存历史记录
				saveOfenInfo(GoodsType, CODE_GOODS_TYPE);
				saveOfenInfo(TruckType, CODE_TRUCK_TYPE);
				saveOfenInfo(Global.getString(length1_btn.getText()).replace("不限", ""), CODE_TRUCK_LENGTH);
				saveOfenInfo(Global.getString(length2_btn.getText()).replace("不限", ""), CODE_TRUCK_LENGTH);
				
				return null;
			}
		}.execute();
		
	}
	
	/**
	 * Empty or null text is skipped. An entry found by text with tag 200 has its use count
	 * updated; otherwise a new row is inserted with count 1 and the given type.
	 */
	public  void saveOfenInfo(String info,int type) {
		if(info!=null && !"".equals(info)) {
			Map<String, Object> map = ofenInfoDao.loadOfenInfo(info, 200);
			if(map!=null && map.size()>0) {
				ofenInfoDao.updateOfenInfoTimes(map);
			}else {
				ofenInfoDao.insertOfenInfo(info, type, 1,200);
			}
		}
	}
	
	/**
	 * The query always starts a first page: lastRecordId is empty and pageSize is 10. fastjson
	 * serialises the map into info, and the goods keys are blank unless intCol is "1".
	 */
	private void GetSearchJson() {
		GoodsType = Global.getString(goodstype_btn.getText());
		TruckType = Global.getString(trucktype_btn.getText());
		HashMap<String, Object> jsonMaps = new HashMap<String, Object>();
		
		jsonMaps.put("lastRecordId", "");
		jsonMaps.put("pageSize", "10");
		jsonMaps.put("intCol", intCol);
		jsonMaps.put("GoodsType", (intCol.equals("1")?GoodsType:""));
		jsonMaps.put("GoodsWeight1", (intCol.equals("1")?GoodsWeight1:""));
		jsonMaps.put("GoodsWeight2", (intCol.equals("1")?GoodsWeight2:""));
		jsonMaps.put("GoodsVolumn1", (intCol.equals("1")?GoodsVolumn1:""));
		jsonMaps.put("GoodsVolumn2", (intCol.equals("1")?GoodsVolumn2:""));
		jsonMaps.put("TruckType", TruckType);
		jsonMaps.put("TruckLength1", TruckLength1);	
		jsonMaps.put("TruckLength2", TruckLength2);	
		info = JSON.toJSONString(jsonMaps);
	}
	
	

	/**
	 * Returns the route, the filter JSON and the tab to the caller, then closes the screen.
	 */
	private void ConditionForSearch() {
		Intent intent = new Intent();
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("fromText", fromText);
		intent.putExtra("toText", toText);
		intent.putExtra("info", info);
		intent.putExtra("froms", froms);
		intent.putExtra("tos", tos);
		intent.putExtra("intCol", intCol);
		setResult(requestCode, intent);
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back or home finishes the activity, and the event is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK|| keyCode == KeyEvent.KEYCODE_HOME) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Request codes shared by the pickers and onActivityResult; each must be distinct so the
	 * switch can tell the replies apart.
	 */
	private static final int CODE_TRUCK_TYPE = 1;
	private static final int CODE_TRUCK_LENGTH = 2;
	private static final int CODE_GOODS_TYPE = 201;
	private static final int NUM_LETTER = 333;
}
