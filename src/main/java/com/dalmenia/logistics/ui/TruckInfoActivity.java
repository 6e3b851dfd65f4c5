/*
 * Shows the driver's stored truck record and lets the driver switch a loading status. On create it
 * sends a truck query and a status query to Global.API_URL through ResponseUtils.
 * DoTruckInfoResult parses the truck reply and saves each field into DataSp. LoadTruckInfo then
 * reloads DataSp and fills the views, so the screen shows stored values rather than the raw reply.
 * The status button asks for the opposite of isLoading, and isLoading is flipped only when the
 * switch reply reports status "0".
 */
package com.dalmenia.logistics.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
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
import com.dalmenia.logistics.entity.JsonData;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.JsonUtil;
import com.dalmenia.logistics.util.ResponseUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆信息
 */
public class TruckInfoActivity extends BaseActivity {
	
	private Context context = TruckInfoActivity.this;
	
	@ViewInject(R.id.carno_tv)
	private TextView carno_tv;
	@ViewInject(R.id.carprov_tv)
	private TextView carprov_tv;
	@ViewInject(R.id.carinfo_tv)
	private TextView carinfo_tv;
	@ViewInject(R.id.engineno_tv)
	private TextView engineno_tv;
	@ViewInject(R.id.caruser_tv)
	private TextView caruser_tv;
	@ViewInject(R.id.carmobile_tv)
	private TextView carmobile_tv;
	@ViewInject(R.id.carcarid_tv)
	private TextView carcarid_tv;
	@ViewInject(R.id.caruser1_tv)
	private TextView caruser1_tv;
	@ViewInject(R.id.carmobile1_tv)
	private TextView carmobile1_tv;
	@ViewInject(R.id.carcardid1_tv)
	private TextView carcardid1_tv;
	@ViewInject(R.id.checkdate_tv)
	private TextView checkdate_tv;
	@ViewInject(R.id.buydate_tv)
	private TextView buydate_tv;
	@ViewInject(R.id.expectto_tv)
	private TextView expectto_tv;
	@ViewInject(R.id.status_btn)
	private Button status_btn;
	@ViewInject(R.id.status_lab)
	private TextView status_lab;
	@ViewInject(R.id.edit_btn)
	private Button edit_btn;
	
	@OnClick(R.id.edit_btn)
	public void editBtnClick(View v) {
		startActivity(new Intent(context, TruckEditActivity.class));
	}
	
	@OnClick(R.id.status_btn)
	public void statusBtnClick(View v) {
		// The button stays disabled until EPHLoadStateSwitchSuccess or EPHLoadStateSwitchFailure
		// re-enables it. This stops a second tap from sending another update while isLoading still
		// holds the old value, which would request the same state twice.
		status_lab.setText("配载状态切换中...");
		status_btn.setEnabled(false);
		UpdateState();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.truckinfo_activity);
		BaseApp.addActivity(this);
		
		// Must run after setContentView and before any view field is used, or the @ViewInject
		// fields are still null when the label and LoadTruckInfo touch them.
		ViewUtils.inject(this);
		
		//数据请求
		new ResponseUtils(context,Global.CODE_TRUCK).Response(Global.API_URL,truckJson(),true);
		status_lab.setText("正在读取车辆配载状态...");
		InitState();
	}
	
	/**
	 * Builds a two-level request. The inner data is the JSON of {"UserID": stored user id}, and it
	 * is wrapped with the key, user id and cmd. The cmd is the part of CODE_TRUCK after the first
	 * "|": a code "x|y" gives "y", and a code with no "|" throws ArrayIndexOutOfBoundsException.
	 */
	public String truckJson(){
		DataSp settings = DataSp.getInstance();
		// Loads from storage before reading, so the user id is the saved one rather than whatever
		// the singleton last held.
		settings.load(context);
		Map<String,Object> msgMap = new HashMap<String,Object>();
    	msgMap.put("UserID", settings.getUserId());
    	String data = JsonUtil.map2Json(msgMap);
    	JsonData jsondata = new JsonData();
    	jsondata.setKey(Global.KEY);
    	jsondata.setUserId(Global.USERID);
    	jsondata.setCmd(Global.CODE_TRUCK.split("[|]")[1]);
    	jsondata.setData(data);
		return JsonUtil.object2Json(jsondata);
	}
	
	/** 处理车辆信息结果 */
	private void DoTruckInfoResult(String result) {
		// Only status "0" is handled; any other status leaves storage and screen unchanged with no
		// message. A reply missing "status" or "msg", or a status-0 reply missing "data", throws
		// JSONException and shows the parse-error toast.
		try {
			JSONObject jo = new JSONObject(result);
			String status = jo.getString("status");
			jo.getString("msg");
			if (status.equals("0")) {
				JSONObject dataObj = jo.getJSONObject("data");
				// Each optional field defaults to "" when its key is absent, so a partial reply
				// still overwrites every stored field, clearing those it lacks.
				String carNo = "";
				if (dataObj.has("carNo"))
					carNo = dataObj.getString("carNo");
				String carType = "";
				if (dataObj.has("carType"))
					carType = dataObj.getString("carType");
				String carWeight = "";
				if (dataObj.has("carWeight"))
					carWeight = dataObj.getString("carWeight");
				String carLength = "";
				// Strips any 米 and then appends one, so both "9.6" and "9.6米" are stored as "9.6米"
				// without a doubled unit.
				if (dataObj.has("carLength"))
					carLength = dataObj.getString("carLength").replace("米", "")
							+ "米";
				String carMobile = "";
				if (dataObj.has("carMobile"))
					carMobile = dataObj.getString("carMobile");
				String carUser = "";
				if (dataObj.has("carUser"))
					carUser = dataObj.getString("carUser");
				String carID = "";
				// The id is read from the key "cardID", and the second one below from "cardID1".
				if (dataObj.has("cardID"))
					carID = dataObj.getString("cardID");
				String carMobile1 = "";
				if (dataObj.has("carMobile1"))
					carMobile1 = dataObj.getString("carMobile1");
				String carUser1 = "";
				if (dataObj.has("carUser1"))
					carUser1 = dataObj.getString("carUser1");
				String carID1 = "";
				if (dataObj.has("cardID1"))
					carID1 = dataObj.getString("cardID1");
				String engineNo = "";
				if (dataObj.has("engineNo"))
					engineNo = dataObj.getString("engineNo");
				String checkDate = "";
				if (dataObj.has("checkDate"))
					checkDate = dataObj.getString("checkDate");
				// Keeps only the first 10 characters, so "yyyy-MM-dd HH:mm:ss" becomes
				// "yyyy-MM-dd". A value of 10 characters or fewer is kept as it is.
				if (Global.getString(checkDate).length()>10){
					checkDate = checkDate.substring(0,10);
				}
				String buyDate = "";
				if (dataObj.has("buyDate"))
					buyDate = dataObj.getString("buyDate");
				// Same 10-character cut as checkDate.
				if (Global.getString(buyDate).length()>10){
					buyDate = buyDate.substring(0,10);
				}
				String expectTo = "";
				if (dataObj.has("expectTo"))
					expectTo = dataObj.getString("expectTo");
				String imgCheckStatus = "";
				if (dataObj.has("imgCheckStatus"))
					imgCheckStatus = dataObj.getString("imgCheckStatus");
				String imgCheckResult = "";
				if (dataObj.has("imgCheckResult"))
					imgCheckResult = dataObj.getString("imgCheckResult");
				
				DataSp settings = DataSp.getInstance();	
				// Any status-0 reply marks the user as having a car, even when every field came
				// back empty.
				settings.setHasCar(true);
				settings.setCarNo(carNo);
				settings.setCarType(carType);
				settings.setCarLength(carLength);
				settings.setCarWeight(carWeight);
				settings.setCarUser(carUser);
				settings.setCarMobile(carMobile);
				settings.setCarID(carID);
				settings.setCarUser1(carUser1);
				settings.setCarMobile1(carMobile1);
				settings.setCarID1(carID1);
				settings.setEngineNo(engineNo);
				settings.setCheckDate(checkDate);
				settings.setBuyDate(buyDate);
				settings.setExpectTo(expectTo);
				settings.setImgCheckStatus(imgCheckStatus);
				settings.setImgCheckResult(imgCheckResult);
				// Saves before LoadTruckInfo, because that method reloads DataSp from storage and
				// would otherwise replace these unsaved values.
				settings.save(context);
				
				LoadTruckInfo();
			}
		} catch (JSONException e) {
			Toast.makeText(context, "数据解析错误", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Hands the text straight to DoTruckInfoResult.
	 */
	public void EPHTruckInfoSuccess(String result) {
		DoTruckInfoResult(result);
	}
	
	public void EPHTruckInfoFailure(String result) {
		
	}

	
	@Override
	protected void onResume() {
		// Redraws from whatever DataSp currently holds, so the screen fills before any network
		// reply arrives.
		LoadTruckInfo();
		super.onResume();
	}
	
	/** 加载车辆信息 */
	private void LoadTruckInfo() {
		DataSp settings = DataSp.getInstance();
		settings.load(context);
		
		String carNo = settings.getCarNo();
		carno_tv.setText(carNo);
		// The province label is set only for plates longer than two characters and shows the first
		// two, so "京A12345" shows "京A". Shorter plates leave the label's previous text in place.
		if (carNo.length() > 2) {
			carprov_tv.setText(carNo.subSequence(0, 2));
		}
		// A stored length of "0" (after trimming) is shown as blank. For example, "9.6米" and type
		// T display as "9.6米  T".
		String length = settings.getCarLength().trim().equals("0")?"":settings.getCarLength();
		String carType = settings.getCarType().equals("")?"":settings.getCarType();
		carinfo_tv.setText(length +"  "+ carType);
		// An empty second driver name or mobile falls back to getCharName and getCharMobile; the
		// id fields below have no fallback.
		String caruser1 = Global.getString(settings.getCarUser1());
		if(caruser1.equals("")){
			caruser1 = Global.getString(settings.getCharName());
		}
		caruser1_tv.setText(caruser1);
		String carmobile1 = Global.getString(settings.getCarMobile1());
		if(carmobile1.equals("")){
			carmobile1 = Global.getString(settings.getCharMobile());
		}
		carmobile1_tv.setText(carmobile1);
		carcardid1_tv.setText(settings.getCarID1());
		String caruser = Global.getString(settings.getCarUser());
		if(caruser.equals("")){
			caruser = Global.getString(settings.getCharName());
		}
		caruser_tv.setText(caruser);
		String carmobile = Global.getString(settings.getCarMobile());
		if(carmobile.equals("")){
			carmobile = Global.getString(settings.getCharMobile());
		}
		carmobile_tv.setText(carmobile);
		carcarid_tv.setText(settings.getCarID());
		engineno_tv.setText(settings.getEngineNo());
		checkdate_tv.setText(settings.getCheckDate());
		buydate_tv.setText(settings.getBuyDate());
		expectto_tv.setText(settings.getExpectTo());
		
	}
	
	// ------------------------------------------------------------------
	private boolean isLoading = false;
	
	private void UpdateState() {
		Map<String, Object> msgMap = new HashMap<String, Object>();
		// Requests "0" when isLoading is true and "1" otherwise, which is always the opposite of
		// the state currently shown.
		msgMap.put("intCarStatus", isLoading ? "0" : "1");

		Map<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("cmd", Global.CODE_STATE_UPDATE.split("[|]")[1]);
		jsonMap.put("key", Global.KEY);
		jsonMap.put("userId", Global.USERID);
		// The data payload is itself a JSON string nested inside the outer JSON.
		jsonMap.put("data", JSON.toJSONString(msgMap));

		String json = JSON.toJSONString(jsonMap);
		new ResponseUtils(context, Global.CODE_STATE_UPDATE).Response(Global.API_URL, json, false);
	}
	
	public void EPHLoadStateSuccess(String result) {
		status_lab.setText("配载状态");
		// An empty reply only resets the label. A status-0 reply sets isLoading from intCarStatus,
		// where "1" means true and a missing key counts as "0".
		if (!Global.getString(result).equals("")) {
			try {
				JSONObject jo = new JSONObject(result);
				String status = jo.getString("status");
				if (status.equals("0")) {
					JSONObject obj = jo.getJSONObject("data");
					isLoading = Global.getString(obj.has("intCarStatus")?obj.getString("intCarStatus"):"0").equals("1");
					status_btn.setBackgroundResource(isLoading?R.drawable.status_mz:R.drawable.status_jh);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void EPHLoadStateSwitchFailure(String result) {
		status_lab.setText("配载状态");
		status_btn.setEnabled(true);
		
	}
	
	public void EPHLoadStateSwitchSuccess(String result) {
		status_lab.setText("配载状态");
		status_btn.setEnabled(true);
		try {
			JSONObject jo = new JSONObject(result);
			if (jo.getString("status").equals("0")){
				// Flips the local flag only after the server accepts the switch, matching the
				// value UpdateState requested.
				isLoading = !isLoading?true:false;
				status_btn.setBackgroundResource(isLoading?R.drawable.status_mz:R.drawable.status_jh);
			}
			// The server message is toasted whether or not the switch succeeded. If "msg" is
			// missing, the JSONException path skips the toast, but the button is already
			// re-enabled.
			Toast.makeText(context, jo.getString("msg"), Toast.LENGTH_SHORT).show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void EPHLoadStateFailure(String result) {
		status_lab.setText("配载状态");
	}
	
	/**
	 * Unlike the truck query, this request carries no data field, only cmd, key and userId.
	 */
	void InitState(){
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("cmd", Global.CODE_STATE.split("[|]")[1]);
		jsonMap.put("key", Global.KEY);
		jsonMap.put("userId", Global.USERID);

		String json = JSON.toJSONString(jsonMap);
		new ResponseUtils(context, Global.CODE_STATE).Response(Global.API_URL, json, false);
	}
	
	/**
	 * Back moves the whole task to the background instead of closing this screen, and the event is
	 * not passed on to super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
