/*
 * Shows the screen the user sees after submitting verification documents, with a support phone
 * number taken from DataSp. On creation it also sends a truck-info request, and a successful reply
 * is parsed into DataSp and saved. The search button finishes every open UserInfoActivity in
 * BaseApp.mActivityList, returns result 101 and switches IndexActivity's tab host to tab 0. The
 * back key and the back view return 100 instead. The dial button opens the phone dialer with the
 * stored number.
 */
package com.dalmenia.logistics.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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

import org.json.JSONException;
import org.json.JSONObject;

public class UserRzResultActivity extends BaseActivity {
	
	/**
	 * Holds this activity; used as the Context for DataSp load/save and for ResponseUtils.
	 */
	private Context context = this;
	
	@ViewInject(R.id.tiptext_tv)
	private TextView tiptext_tv;
	@ViewInject(R.id.search_btn)
	private Button search_btn;
	@ViewInject(R.id.dial_btn)
	private Button dial_btn;
	/**
	 * Empty until onCreate copies it from DataSp; dialBtnClick builds its tel: URI from this
	 * value.
	 */
	private String tel = "";
	
	@OnClick(R.id.search_btn)
	public void searchBtnClick(View v){
		//结束个人信息界面
		for (int i = 0; i < BaseApp.mActivityList.size(); i++) {
			Activity activity = BaseApp.mActivityList.get(i);
			// Matches by the fully qualified class name as a string, so moving or renaming
			// UserInfoActivity makes this match nothing, with no compile error.
			if(activity.getClass().getName().equals("com.dalmenia.logistics.ui.UserInfoActivity")){
				activity.finish();
			}
		}
		// Result 101 lets the caller tell this exit apart from the back path, which returns 100.
		setResult(101);
		finish();
		// finish() only schedules the teardown, so this line still runs; it needs
		// IndexActivity.tabhost to be set already.
		IndexActivity.tabhost.setCurrentTab(0);
	}
	

	@OnClick(R.id.dial_btn)
	public void dialBtnClick(View v){
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
		// Adds NEW_TASK to the dialer intent before it is started.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_rzresult_activity);
		// Registering here lets other screens find and finish this activity through BaseApp's
		// list, the same way searchBtnClick finishes UserInfoActivity.
		BaseApp.addActivity(this);
		ViewUtils.inject(this);
		DataSp sp = DataSp.getInstance();
		// Must run before getTel, or the tip text and dial URI would use whatever the singleton
		// held in memory.
		sp.load(context);
		tel = sp.getTel();
		tiptext_tv.setText("亲，您已成功提交认证资料，请耐心等待示例公司审核。如需帮助请直接拨打电话："+tel);
		
		// The body comes from GetTruckJson; a successful reply reaches DoTruckInfoResult through
		// EPHTruckInfoSuccess.
		new ResponseUtils(context, Global.CODE_TRUCK).Response(Global.API_URL, GetTruckJson(),false);
	}
	
	public void back(View v){
		KeyBack();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sets result 100 and finishes; the event still goes on to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			KeyBack();
		}
	    return super.onKeyDown(keyCode, event);
	}
	
	private void KeyBack(){
		setResult(100);
		finish();
	}
	
	/**
	 * Builds the request envelope: data is the JSON of a map with the single key UserID, wrapped
	 * with Global.KEY, Global.USERID and a cmd taken from CODE_TRUCK. The cmd is the second piece
	 * after splitting on '|', so "A|B|C" gives "B"; a CODE_TRUCK with no '|' would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public String GetTruckJson(){
		// No load() here; relies on the state onCreate loaded into the singleton.
		DataSp settings = DataSp.getInstance();
		HashMap<String,Object> msgMap = new HashMap<String,Object>();
		msgMap.put("UserID", settings.getUserId());
		String data = JsonUtil.map2Json(msgMap);
		JsonData jsondata = new JsonData();
		jsondata.setKey(Global.KEY);
		jsondata.setUserId(Global.USERID);
		jsondata.setCmd(Global.CODE_TRUCK.split("[|]")[1]);
		jsondata.setData(data);
		return JsonUtil.object2Json(jsondata);
	}
	
	//async request Success
	public void EPHTruckInfoSuccess(String result) {
		// Hands the raw response text to DoTruckInfoResult unchanged.
		DoTruckInfoResult(result);
	}
	
	//async request Failure
	public void EPHTruckInfoFailure(String result) {
	}
	
	/**
	 * Acts only when status is "0". A missing status, msg or data throws JSONException, and the
	 * catch drops the whole reply, so nothing is saved. Each car field that is absent becomes "",
	 * so a reply without a key overwrites the stored value with an empty string.
	 */
	private void DoTruckInfoResult(String result) {
		try {
			JSONObject jo = new JSONObject(result);
			String sstatus = jo.getString("status");
			String smsg = jo.getString("msg");
			if (sstatus.equals("0")) {
				JSONObject jodata = jo.getJSONObject("data");
					String carNo = ""; 
					if (jodata.has("carNo")) { 
						carNo = jodata.getString("carNo");
					} 
					String carType = ""; 
					if (jodata.has("carType")) { 
						carType = jodata.getString("carType");
					} 
					String carWeight = ""; 
					if (jodata.has("carWeight")) { 
						carWeight = jodata.getString("carWeight");
					} 
					String carLength = ""; 
					if (jodata.has("carLength")) { 
						carLength = jodata.getString("carLength");
					} 
					String carMobile = ""; 
					if (jodata.has("carMobile")) { 
						carMobile = jodata.getString("carMobile");
					} 
					String carUser = ""; 
					if (jodata.has("carUser")) { 
						carUser = jodata.getString("carUser");
					} 
					String carID = ""; 
					// The key read is "cardID" (with a d), stored as carID; the same holds for
					// cardID1.
					if (jodata.has("cardID")) { 
						carID = jodata.getString("cardID");
					} 
					String carMobile1 = ""; 
					if (jodata.has("carMobile1")) { 
						carMobile1 = jodata.getString("carMobile1");
					} 
					String carUser1 = ""; 
					if (jodata.has("carUser1")) { 
						carUser1 = jodata.getString("carUser1");
					} 
					String carID1 = ""; 
					if (jodata.has("cardID1")) { 
						carID1 = jodata.getString("cardID1");
					} 
					String engineNo = ""; 
					if (jodata.has("engineNo")) { 
						engineNo = jodata.getString("engineNo");
					} 
					String checkDate = ""; 
					if (jodata.has("checkDate")) { 
						checkDate = jodata.getString("checkDate");
					} 
					// Keeps only the first 10 characters, so a 19-character value is cut to 10;
					// values of 10 or fewer are left as is.
					if (Global.getString(checkDate).length()>10) {
						checkDate = checkDate.substring(0, 10);
					}
					String buyDate = ""; 
					if (jodata.has("buyDate")) { 
						buyDate = jodata.getString("buyDate");
					} 
					if (Global.getString(buyDate).length()>10) {
						buyDate = buyDate.substring(0, 10);
					}
					String expectTo = ""; 
					if (jodata.has("expectTo")) { 
						expectTo = jodata.getString("expectTo");
					} 
					String imgCheckStatus = ""; 
					if (jodata.has("imgCheckStatus")) { 
						imgCheckStatus = jodata.getString("imgCheckStatus");
					} 
					String imgCheckResult = ""; 
					if (jodata.has("imgCheckResult")) { 
						imgCheckResult = jodata.getString("imgCheckResult");
					} 
					
					DataSp settings = DataSp.getInstance();
					// hasCar becomes true on any status-0 reply, even one whose data object has
					// none of these keys.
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
					// Without this call the setters only change the in-memory singleton.
					settings.save(context);
			}
		} catch (JSONException e1) {
		}
	}
}
