/*
 * Shows and edits the signed-in user's profile. On creation the views are filled from the DataSp
 * cache when it holds a profile; otherwise the profile is requested from the server, and
 * DoUserInfoResult fills the views and the cache from the reply. Phone buttons open
 * CommNumActivity for a result, and onActivityResult writes the chosen value back to the button
 * whose id returns. save checks the fields, sends an edit command and rewrites the cache, while
 * the server's message for that edit is shown by DoEditUserResult.
 */
package com.dalmenia.logistics.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.BaseConfig;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.entity.JsonData;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.JsonUtil;
import com.dalmenia.logistics.util.ResponseUtils;
import com.dalmenia.logistics.util.StringUtil;
import com.dalmenia.logistics.util.TipUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEditActivity extends BaseActivity{

	@ViewInject(R.id.save_btn)
	private Button save_btn;
	
	@ViewInject(R.id.province_tv)
	private TextView province_tv;
	
	@ViewInject(R.id.city_tv)
	private TextView city_tv;
	
	@ViewInject(R.id.district_tv)
	private TextView district_tv;
	
	@ViewInject(R.id.tel_tv)
	private TextView tel_tv;
	
	@ViewInject(R.id.contact_edit)
	private EditText contact_edit;
	
	@ViewInject(R.id.unitname_edit)
	private EditText unitname_edit;
	
	@ViewInject(R.id.thrudate_tv)
	private TextView thrudate_tv;
	
	@ViewInject(R.id.usertype_tv)
	private TextView usertype_tv;

	@ViewInject(R.id.charphone1_btn)
	private Button charphone1_btn;

	@ViewInject(R.id.charphone2_btn)
	private Button charphone2_btn;

	@ViewInject(R.id.charphone3_btn)
	private Button charphone3_btn;

	@ViewInject(R.id.charmobile_btn)
	private Button charmobile_btn;
	
	/**
	 * The activity itself, held as a Context for tips, intents and DataSp calls.
	 */
	private Context context = this;
	
	@OnClick(R.id.charmobile_btn)
	public void charmobileBtnClick(View v){
		// INPUT_PHONE is both the request code and the picker type for the mobile number; the
		// view id travels along so the result can be written back to the same button.
		ToCheckNumLetter(v.getId(),Global.getString(charmobile_btn.getText().toString()),BaseConfig.INPUT_PHONE,"选择手机号");
	}
	
	@OnClick(R.id.charphone1_btn)
	public void   charphone1BtnClick(View v){
		// All three landline buttons share INPUT_TEL; onActivityResult tells them apart by the
		// returned id, not by the code.
		ToCheckNumLetter(v.getId(),Global.getString(charphone1_btn.getText().toString()),BaseConfig.INPUT_TEL,"选择固定电话");
	}

	@OnClick(R.id.charphone2_btn)
	public void charphone2BtnClick(View v){
		ToCheckNumLetter(v.getId(),Global.getString(charphone2_btn.getText().toString()),BaseConfig.INPUT_TEL,"选择电话号码");
	}

	@OnClick(R.id.charphone3_btn)
	public void charphone3BtnClick(View v){
		ToCheckNumLetter(v.getId(),Global.getString(charphone3_btn.getText().toString()),BaseConfig.INPUT_TEL,"选择电话电话");
	}

	/**
	 * Sends the button's current value, a title and the view id to CommNumActivity. requestCode is
	 * also sent as "type", so the picker's kind and the case chosen in onActivityResult always
	 * agree.
	 */
	private void  ToCheckNumLetter(int id,String value,int requestCode,String title){
		Intent i = new Intent(context,CommNumActivity.class);
		i.putExtra("requestCode",requestCode);
		i.putExtra("type",requestCode);
		i.putExtra("title",title);
		i.putExtra("value",value);
		i.putExtra("id",id);
		startActivityForResult(i,requestCode);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.useredit_activity);
		BaseApp.addActivity(UserEditActivity.this);
		ViewUtils.inject(UserEditActivity.this); //注入view和事件
		initData();
	}
	
	/**
	 * Either branch ends by enabling save only when the cached isBitChangeUserInfo flag is set.
	 * The network branch fills the views later, when the reply arrives, not before this method
	 * returns.
	 */
	private void initData(){
		DataSp dataSp = DataSp.getInstance();
		dataSp.load(UserEditActivity.this);
		if(dataSp.isHasInfo()) {
			//用户已登录并有完整的用户信息时，直接读取用户信息并显示在界面上
			tel_tv.setText(dataSp.getCharLoginName());
			province_tv.setText(dataSp.getCharProv());
			city_tv.setText(dataSp.getCharCity());
			district_tv.setText(dataSp.getCharOtherCity());
			// getDtThruDate must hold a numeric millisecond string, or Long.parseLong throws.
			// Unlike DoUserInfoResult, this path neither marks an expired date nor colours it.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 显示到什么格式
			//到期时间显示到天
			String str = sdf.format(new Date(Long.parseLong(dataSp.getDtThruDate())));
			// The pattern gives 19 characters, such as "yyyy-MM-dd HH:mm:ss"; substring(0, 10)
			// keeps only the "yyyy-MM-dd" part.
			if(!str.equals("") && str.length() > 10){
				thrudate_tv.setText(str.substring(0, 10));
			}
			thrudate_tv.setTag(dataSp.getDtThruDate());
			usertype_tv.setText(dataSp.getUserTypeName());
			contact_edit.setText(dataSp.getCharName());
			charmobile_btn.setText(dataSp.getCharMobile());
			charphone1_btn.setText(dataSp.getCharPhone1());

			charphone2_btn.setText(dataSp.getCharPhone2());

			charphone3_btn.setText(dataSp.getCharPhone3());
			unitname_edit.setText(dataSp.getUnitName());
		} else {
			LoadUserInfo();
		}
		save_btn.setEnabled(dataSp.isBitChangeUserInfo());
	}
	
	/**
	 * Checks run in a fixed order, and the first failure shows a tip and returns before anything
	 * is sent. The name must be at least 2 characters, all Chinese. Only the length of the mobile
	 * number is checked. Landline 1 and the unit name are also checked, but phones 2 and 3 are
	 * sent as entered.
	 */
	public void save(View v) {
		String charName = Global.getString(contact_edit.getText().toString().trim());
		String charPhone1 = Global.getString(charphone1_btn.getText().toString().trim());
		String charPhone2 = Global.getString(charphone2_btn.getText().toString().trim());
		String charPhone3 = Global.getString(charphone3_btn.getText().toString().trim());
		String charMobile = Global.getString(charmobile_btn.getText().toString().trim());
		if(charName.equals("")) {
			TipUtil.ShowTip(context, "联系人不能为空");
			return;
		}
		
		if(charName.length() < 2) {
			TipUtil.ShowTip(context, "联系人不能少于2个汉字");
			return;
		}
		
		if(!StringUtil.IsAllChinese(charName)) {
			TipUtil.ShowTip(context, "联系人请全部输入汉字");
			return;
		}
		
		if(charMobile.equals("")) {
			TipUtil.ShowTip(context, "手机号不能为空");
			return;
		}
		
		if(charMobile.length() != 11) {
			TipUtil.ShowTip(context, "手机号必须是11位数字");
			return;
		}
		
		charPhone1 = Global.getString(charPhone1);
		// Landline 1 is optional: an empty value skips both the length check and the pattern
		// check.
		if(!charPhone1.equals("") && charPhone1.length() > 13){
			TipUtil.ShowTip(context, "固定电话最长为13位");
			return ;
		}
		// Optional area code of 0 plus 2 or 3 digits and a hyphen, a number of 7 or 8 digits
		// starting 2 to 9, and an optional hyphen with a 1 to 4 digit extension. For example
		// "010-62345678" is area "010-" plus the 8-digit "62345678", 12 characters, so both checks
		// pass.
		String regexp = "^(0[0-9]{2,3}-)?([2-9][0-9]{6,7})+(-[0-9]{1,4})?$";
		if(!charPhone1.equals("") &&  !charPhone1.matches(regexp) ){
			TipUtil.ShowTip(context, "固定电话格式不正确，正确格式为[区号+号码]");
			return ;
		}
		
		String unitName = unitname_edit.getText().toString().trim();
		if(TextUtils.isEmpty(unitName)){
			TipUtil.ShowTip(context, "企业名称不能为空");
			return ;
		}
		// Login name, region and user type are not sent to the server. They are read only so that
		// updateLocalUserInfo can rewrite the whole cached profile.
		String charLoginName = tel_tv.getText().toString().trim();
		String charProv = province_tv.getText().toString().trim();
		String charCity = city_tv.getText().toString().trim();
		String charOtherCity = district_tv.getText().toString().trim();
		// The tag holds the raw millisecond value, because the text shows only the truncated date
		// or carries the "(已到期)" suffix. It is unset while no profile has been shown.
		String dtThruDate = Global.getString(thrudate_tv.getTag());
		String userTypeName = usertype_tv.getText().toString();
		
		DataSp dataSp = DataSp.getInstance();
		dataSp.load(context);
		// The record ID comes from the cache, while the envelope's key and user id come from
		// Global.
		HashMap<String,Object> msgMap = new HashMap<String,Object>();
		msgMap.put("ID", dataSp.getUserId());
		msgMap.put("charName", charName);
		msgMap.put("charMobile", charMobile);
		msgMap.put("charPhone1", charPhone1);
		msgMap.put("charPhone2", charPhone2);
		msgMap.put("charPhone3", charPhone3);
		msgMap.put("charUnitName", unitName);
		String data = JsonUtil.map2Json(msgMap);
		JsonData jsondata = new JsonData();
		jsondata.setKey(Global.KEY);
		jsondata.setUserId(Global.USERID);
		// The command is the part after the first "|" in the code constant. For a code "A|B" it is
		// "B"; a constant without "|" would throw ArrayIndexOutOfBoundsException.
		jsondata.setCmd(Global.CODE_EDITUSER.split("[|]")[1]);
		jsondata.setData(data);
		String json = JsonUtil.object2Json(jsondata);
		new ResponseUtils(context,Global.CODE_EDITUSER).Response(Global.API_URL, json,true);
		
		// The local cache is overwritten as soon as the request is sent, without waiting for the
		// reply; a failure reply does not roll it back. Without a shown profile it is left as it is.
		if(!dtThruDate.equals("")) {
			updateLocalUserInfo(charLoginName,charProv,charCity,charOtherCity,charName,dtThruDate,userTypeName,charMobile,charPhone1,charPhone2,charPhone3,unitName);
		}
	}

	/**
	 * Passes an edit reply to DoEditUserResult; EPHUserEditFailure shows nothing.
	 */
	public void EPHUserEditSuccess(String info) {
		DoEditUserResult(info);
	}
	public void EPHUserEditFailure(String info) {
	}
	/**
	 * Only the reply's "msg" is shown, whatever its status. A reply that is not JSON, or has no
	 * "msg", only prints a stack trace.
	 */
	private void DoEditUserResult(String info) {
		try {
			JSONObject jo = new JSONObject(info);
			TipUtil.ShowTip(context, jo.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same envelope as save, with only the user ID as payload and the command taken from
	 * CODE_MYINFO.
	 */
	private void LoadUserInfo() {
		DataSp dataSp = DataSp.getInstance();
		dataSp.load(UserEditActivity.this);
		HashMap<String,Object> msgMap = new HashMap<String,Object>();
		msgMap.put("ID", dataSp.getUserId());
		String data = JsonUtil.map2Json(msgMap);
		JsonData jsondata = new JsonData();
		jsondata.setKey(Global.KEY);
		jsondata.setUserId(Global.USERID);
		jsondata.setCmd(Global.CODE_MYINFO.split("[|]")[1]);
		jsondata.setData(data);
		String json = JsonUtil.object2Json(jsondata);
		new ResponseUtils(context,Global.CODE_MYINFO).Response(Global.API_URL, json,true);
	}

	public void EPHUserInfoSuccess(String info) {
		DoUserInfoResult(info);
	}
	/**
	 * Status "0" means success; any other status shows the reply's "msg" in a Toast. Every field
	 * except charMobile is required: a missing one throws JSONException, so nothing is shown or
	 * cached.
	 */
	private void DoUserInfoResult(String info) {
		try {
			JSONObject jo = new JSONObject(info);
			String status = jo.getString("status");
			JSONObject dataObj = jo.getJSONObject("data");
			if(status.equals("0")) {
				String charLoginName = dataObj.getString("charLoginName");
				String charProv = dataObj.getString("charProv");
				String charCity = dataObj.getString("charCity");
				String charOtherCity = dataObj.getString("charOtherCity");
				String charName = dataObj.getString("charName");
				String dtThruDate = dataObj.getString("dtThruDate");
				String userTypeName = dataObj.getString("userTypeName");
				String charMobile = "";
				if(dataObj.has("charMobile")){
					charMobile = dataObj.getString("charMobile");
				}
				String charPhone1 = dataObj.getString("charPhone1");
				String charPhone2 = dataObj.getString("charPhone2");
				String charPhone3 = dataObj.getString("charPhone3");
				String charUnitName = dataObj.getString("charUnitName");
				
				tel_tv.setText(charLoginName);
				province_tv.setText(charProv);
				city_tv.setText(charCity);
				district_tv.setText(charOtherCity);
				
				// The raw milliseconds go into the tag before the text is formatted, so save can
				// resend them unchanged.
				thrudate_tv.setTag(dtThruDate);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 显示到什么格式
				String str = sdf.format(new Date(Long.parseLong(dtThruDate)));
				// An expiry time earlier than now gets the "(已到期)" suffix and red text. Unlike the
				// cached path, this path shows the full date and time.
				if(Long.parseLong(dtThruDate) < System.currentTimeMillis()) {
					str+="(已到期)";
					thrudate_tv.setTextColor(Color.RED);
				}
				thrudate_tv.setText(str);
				
				usertype_tv.setText(userTypeName);
				contact_edit.setText(charName);
				charmobile_btn.setText(charMobile);
				charphone1_btn.setText(charPhone1);

				charphone2_btn.setText(charPhone2);

				charphone3_btn.setText(charPhone3);
				unitname_edit.setText(charUnitName);
				
				// Setting hasInfo makes the next initData read this cache instead of calling the
				// server.
				DataSp dataSp = DataSp.getInstance();
				dataSp.load(UserEditActivity.this);
				dataSp.setHasInfo(true);
				dataSp.setCharLoginName(charLoginName);
				dataSp.setCharProv(charProv);
				dataSp.setCharCity(charCity);
				dataSp.setCharOtherCity(charOtherCity);
				dataSp.setCharName(charName);
				dataSp.setDtThruDate(dtThruDate);
				dataSp.setUserTypeName(userTypeName);
				dataSp.setCharMobile(charMobile);
				dataSp.setCharPhone1(charPhone1);
				dataSp.setCharPhone2(charPhone2);
				dataSp.setCharPhone3(charPhone3);
				dataSp.setUnitName(charUnitName);
				dataSp.save(UserEditActivity.this);
			} else {
				Toast.makeText(UserEditActivity.this, jo.getString("msg"), Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void EPHUserInfoFailure(String info) {
		
	}
	
	/**
	 * Writes the same cache fields as DoUserInfoResult, but from the values on screen. It loads
	 * first so that cache fields set nowhere here keep their stored values.
	 */
	private void updateLocalUserInfo(String charLoginName,String charProv,
			String charCity,String charOtherCity,String charName,String dtThruDate,
			String userTypeName,String charMobile,String charPhone1,
			String charPhone2,String charPhone3,String charUnitName){
		DataSp dataSp = DataSp.getInstance();
		dataSp.load(UserEditActivity.this);
		dataSp.setHasInfo(true);
		dataSp.setCharLoginName(charLoginName);
		dataSp.setCharProv(charProv);
		dataSp.setCharCity(charCity);
		dataSp.setCharOtherCity(charOtherCity);
		dataSp.setCharName(charName);
		dataSp.setDtThruDate(dtThruDate);
		dataSp.setUserTypeName(userTypeName);
		dataSp.setCharMobile(charMobile);
		dataSp.setCharPhone1(charPhone1);
		dataSp.setCharPhone2(charPhone2);
		dataSp.setCharPhone3(charPhone3);
		dataSp.setUnitName(charUnitName);
		dataSp.save(UserEditActivity.this);
	}

	/**
	 * 返回
	 */
	public void back(View v){
		this.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 101 finishes this activity, but a returned value is still written back
		// below.
		if (resultCode == 101) {
			finish();
		}
		// super.onActivityResult is reached only when data is non-null.
		if(data!=null) {

			switch(requestCode){
				// Both cases are handled the same way. The returned id picks the button, and an id
				// of 0 means no id came back, so nothing changes.
				case BaseConfig.INPUT_PHONE:
					int phoneid = data.getIntExtra("id",0);
					if(phoneid!=0){
						String str = Global.getString(data.getStringExtra("value"));
						// The id must belong to a Button in this layout; it is the one sent by
						// ToCheckNumLetter.
						Button tv =(Button) findViewById(phoneid);
						tv.setText(str);
					}
					break;
				case BaseConfig.INPUT_TEL:
					int telid = data.getIntExtra("id",0);
					if(telid!=0){
						String str = Global.getString(data.getStringExtra("value"));
						Button tv =(Button) findViewById(telid);
						tv.setText(str);
					}
					break;
				default:
					break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
