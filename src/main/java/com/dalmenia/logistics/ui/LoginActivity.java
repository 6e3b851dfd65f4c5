/*
 * Signs a user in: the screen prefills stored credentials, checks the typed name and password, and
 * sends them with device identifiers as a JSON command through ResponseUtils. The login reply goes
 * to DoLoginResult. It either shows the server's message, or it stores the session settings in the
 * DataSp singleton and in Global, opens MainActivity, starts the alarm and closes this screen.
 * saveConfig then sends a second request for the account profile, and DoUserInfoResult writes that
 * reply into DataSp. onCheckedChanged keeps the remember and auto-login boxes consistent, and
 * their state is saved only on a successful login.
 */
package com.dalmenia.logistics.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.entity.JsonData;
import com.dalmenia.logistics.log.LogDo;
import com.dalmenia.logistics.util.AlarmManagerUtil;
import com.dalmenia.logistics.util.DataCleanManager;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.DialogUtil;
import com.dalmenia.logistics.util.JsonUtil;
import com.dalmenia.logistics.util.ResponseUtils;
import com.dalmenia.logistics.util.SystemApi;
import com.dalmenia.logistics.util.TipUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面类
 */
public class LoginActivity extends Activity implements
		CompoundButton.OnCheckedChangeListener {
	
	
	@ViewInject(R.id.login_id_edit)
	private EditText login_id_edit;
	
	@ViewInject(R.id.login_pwd_edit)
	private EditText login_pwd_edit;
	
	@ViewInject(R.id.showpwd_btn)
	private Button showpwd_btn;
	
	@ViewInject(R.id.remember_cbx)
	private CheckBox remember_cbx;
	
	@ViewInject(R.id.autologin_cbx)
	private CheckBox autologin_cbx;
	
	@ViewInject(R.id.findpwd_tv)
	private TextView findpwd_tv;
	
	@ViewInject(R.id.register_tv)
	private TextView register_tv;

	/**
	 * Shared settings object; it is loaded in onCreate before initState reads it, and saveConfig
	 * takes it again from getInstance.
	 */
	private DataSp sp;
	
	private Context context = this;

	private final String TAG = "LoginActivity";
	
	/**
	 * Support phone number: first taken from the launching intent's "tel" extra, then overwritten
	 * by the server's tel in every login reply that parses, and stored by saveConfig.
	 */
	private String tel = "";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		
		BaseApp.addActivity(this);
		
		// Fills the @ViewInject fields; it must run after setContentView so the ids resolve, and
		// before initState touches the views.
		ViewUtils.inject(this);
				
		sp =DataSp.getInstance();
		sp.load(this);
		
		tel = getIntent().getStringExtra("tel");

		initState();	
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initState() {		
				
		// The login name is always prefilled, but the password only when remember was saved as on.
		login_id_edit.setText(sp.getLoginName());
		login_pwd_edit.setText(sp.isHasRemember() ? sp.getLoginPwd() : "");
		
		// Reveals the password only while the button is held: down switches to a visible-password
		// type, and up restores the masked text type. Returning true consumes every event, so the
		// button never gets a click.
		showpwd_btn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					login_pwd_edit
							.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					break;
				case MotionEvent.ACTION_UP:
					login_pwd_edit
							.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
									| InputType.TYPE_CLASS_TEXT);
					break;
				}
				return true;
			}
		});
		
		// The listeners are attached before the stored states are applied, so the coupling in
		// onCheckedChanged runs on them. Example: stored remember off and auto-login on ends with
		// both checked, because checking auto-login forces remember back on.
		remember_cbx.setOnCheckedChangeListener(this);
		remember_cbx.setChecked(sp.isHasRemember());
		autologin_cbx.setOnCheckedChangeListener(this);
		autologin_cbx.setChecked(sp.isHasAutoLogin());
		
		findpwd_tv.setText(Html.fromHtml("<u>找回密码</u>"));
		findpwd_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogUtil.showNoticerDialog(LoginActivity.this,"忘记密码，请拨打电话010-00000000找回密码","010-00000000");
			}
		});
		
		register_tv.setText(Html.fromHtml("<u>新用户注册</u>"));
		// Registering leaves the login screen: it is finished after RegisterActivity starts.
		register_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
	
	/**
	 * Click handler with the android:onClick signature; it dials the support number through
	 * SystemApi.
	 */
	public void help(View v){
		SystemApi.dial(this, "010-00000000");
	}
	
	
	/**
	 * 登录事件入口
	 * 
	 * @param v
	 */
	public void login(View v) {
		// Checks run in order and stop at the first failure: empty name, empty password, then
		// length. Example: a 5-character password is rejected, 6 and 20 characters are accepted,
		// and 21 is rejected.
		String login_id = Global.getString(login_id_edit.getText().toString());
		if (login_id.equals("")) { 
			Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
			return;
		}
		String login_pwd = Global.getString(login_pwd_edit.getText().toString());
		if (login_pwd.equals("")) {
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
		} else if (login_pwd.length() < 6 || login_pwd.length() > 20) {
			Toast.makeText(this, "密码为6-20位字符", Toast.LENGTH_SHORT).show();
		}else{
			// An empty version blocks the request; the emptiness test goes through
			// Global.getString, while the map below sends Global.VERSION as is.
			String version = Global.getString(Global.VERSION);
			if(version.equals("")){
				Toast.makeText(this, "版本号为空", Toast.LENGTH_SHORT).show();
				return;
			}else{
				HashMap<String, Object> msgMap = new HashMap<String, Object>();
				
				msgMap.put("IMSI", Global.IMSI);
				msgMap.put("IMEI", Global.IMEI);
				msgMap.put("charLoginName", login_id);
				msgMap.put("charPwd", login_pwd);
				msgMap.put("charVersion", Global.VERSION);
				msgMap.put("sysType", "eph-android");
				
				String data = JsonUtil.map2Json(msgMap);
				
				JsonData jsondata  =new JsonData();
				// The cmd is the second field of the pipe-separated code. "[|]" matches a literal
				// pipe, since a bare "|" would be read as regex alternation. For a code shaped
				// "A|B" the cmd is "B".
				jsondata.setCmd(Global.CODE_LOGIN.split("[|]")[1]);
				jsondata.setData(data);
				
				String json =JsonUtil.object2Json(jsondata);
				
				new ResponseUtils(context,Global.CODE_LOGIN).Response(Global.API_URL,json,true);
			}
		}

	}
	
	/**
	 * Success entry for the login reply; all parsing happens in DoLoginResult.
	 */
	public void EPHLoginSuccess(String result) {
		DoLoginResult(result);
	}
	
	/**
	 * Failure entry: the reply text is ignored and only a network-error tip is shown.
	 */
	public void EPHLoginFailure(String result) {
		
		TipUtil.ShowTip(context,"网络异常，请检查网络设置");
	}
		
		
	/**
	 * 处理返回后的结果数据
	 * @param result
	 */
	public void DoLoginResult(String result) {
		
		TipUtil.PrintLog("登录结果", Global.getString(result));
		
		try {
			JSONObject jo = new JSONObject(result);
			
			// status, msg and tel are required: if any is missing, getString throws and the catch
			// only logs it, so nothing is saved and the screen stays open.
			String status = jo.getString("status");
			String msg = jo.getString("msg");
			tel = jo.getString("tel");//获取运维电话号码
			String diffDay;
			// diffDay is optional; when it is absent, a fixed fallback string is used so that
			// saveConfig can still parse an int.
			if(jo.has("diffDay")){
			   diffDay = jo.getString("diffDay");
			}else{
			   diffDay = "-100000000";
			}
			// Status "0" is success; any other status shows msg in a dialog that offers the tel
			// number just read.
			if(status.equals("0")){
				String loginName = Global.getString(login_id_edit.getText());
				String loginPwd = Global.getString(login_pwd_edit.getText());
				// Compares the typed name with the name stored by the last profile fetch in
				// DoUserInfoResult. An empty stored name, as before any profile was saved, counts
				// as a match.
				String loginid = sp.getCharLoginName();
				// 如果和上次登录的用户名不一致，则清除之前的缓存
				if (loginid.equals("") || loginName.equals(loginid)) {
							saveConfig(jo,diffDay,loginid,loginName,loginPwd);
						}else{
							// For a different user, application data is wiped first. When
							// cleanApplicationData returns false, nothing is saved and the screen
							// does not change.
							boolean cleaned = DataCleanManager.cleanApplicationData(context);
							if(cleaned){
								saveConfig(jo,diffDay,loginid,loginName,loginPwd);
							}
						}
			}else{
				DialogUtil.showNoticerDialog(context, msg,tel);
				return;
			}
		} catch (JSONException e) {
			TipUtil.PrintLog("CommonAllViewHandler-_loginHandler-JSONException",
					e.getMessage());
			e.printStackTrace();
		}
	
	}
   
	/**
	 * Persists the login outcome and switches to the main screen. Any exception, such as a missing
	 * flag key or a non-numeric interval, skips every later step, including save and navigation,
	 * and is reported through LogDo with the typed name.
	 */
	private void saveConfig(JSONObject jo,String diffDay,String loginid,String loginName,String loginPwd){
		try {
				sp = DataSp.getInstance();
				// This is parsed first, so a non-numeric diffDay aborts before any other setting
				// is touched.
				sp.setDiffDay(Integer.parseInt(diffDay));
				// 保存相关数据
				sp.setLoginName(loginName);

				sp.setLoginPwd(loginPwd);
				// The checkbox states are stored only here, so toggling them without a successful
				// login changes nothing persistent.
				boolean hasRemember = remember_cbx.isChecked();
				sp.setHasRemember(hasRemember);

				sp.setTel(tel);

				boolean hasAutoLogin = autologin_cbx.isChecked();
				sp.setHasAutoLogin(hasAutoLogin);
				
				// data arrives as a string holding JSON, so it is parsed a second time; intUserID
				// is required.
				JSONObject dataObj = new JSONObject(jo.getString("data"));
				sp.setUserId(dataObj.getString("intUserID"));
				
				// Each interval falls back to a default when its key is absent or blank: 5, 10 and
				// 300. Example: intPublishTimeDept "" keeps 5, while "8" gives 8. The first two
				// values are also copied into BaseApp.
				int resendTime = 5;
				if (dataObj.has("intPublishTimeDept")
						&& !Global.getString(dataObj.getString("intPublishTimeDept")).equals("")) {
					resendTime = Integer.parseInt(dataObj
							.getString("intPublishTimeDept"));
				}
				sp.setResendTime(resendTime);
				BaseApp.sendDept = resendTime;

				int reresendTime = 10;
				if (dataObj.has("intRePubTimeDept")
						&& !Global.getString(dataObj.getString("intRePubTimeDept")).equals("")) {
					reresendTime = Integer.parseInt(dataObj
							.getString("intRePubTimeDept"));
				}
				sp.setReResendTime(reresendTime);
				BaseApp.resendDept = reresendTime;
				
				int getGpsTime = 300;
				if (dataObj.has("intGpsTimeDept")
						&& !Global.getString(dataObj.getString("intGpsTimeDept")).equals("")) {
					getGpsTime = Integer.parseInt(dataObj
							.getString("intGpsTimeDept"));
				}
				sp.setGetGpsTime(getGpsTime);

				TipUtil.PrintLog("sendtime", resendTime + "," + reresendTime);
				

					// A flag is true only for the exact string "1". These three keys are required,
					// and a missing one throws into the catch.
					boolean bitChangeUserInfo = dataObj
							.getString("bitChangeUserInfo").equals("1");
					sp.setBitChangeUserInfo(bitChangeUserInfo);
				
					boolean bitIfLookPhone = dataObj
							.getString("bitIfLookPhone").equals("1");
					sp.setBitIfLookPhone(bitIfLookPhone);
					
					/**
					 * 判断是否为临时账号
					 */
					boolean bitIfTemp =  dataObj
							.getString("bitIfTemp").equals("1");
					sp.setBitIfTemp(bitIfTemp);
					
					// netTime is optional and defaults to "1".
					sp.setNetTime(dataObj.has("netTime") ? dataObj.getString("netTime") : "1");
					
					
					// Saved before Global is updated and before navigation, so the stored settings
					// are in place when MainActivity opens.
					sp.save(context);
					
					// KEY and USERID must be set before GetUserJson runs below, because that
					// request reads them from Global.
					Global.KEY = dataObj.getString("key");
					Global.USERID = dataObj.getString("intUserID");
					Global.LoginName = loginName;
					
					Intent intent = new Intent(context, MainActivity.class);
					startActivity(intent);

					AlarmManagerUtil.getIntance(context).startAlarmReceiver();
					
					// finish only schedules the screen to close; the profile request below is
					// still issued from this activity.
					finish();
					
					//获取个人资料信息
					Log.i("LoginActivity","获取个人资料信息----------->");
					new ResponseUtils(context,Global.CODE_MYINFO).Response(Global.API_URL,GetUserJson(),false);
					
			} catch (Exception e) {
				LogDo.uploadErrorLog(getApplicationContext(), loginName, e.getMessage()+LogDo.getErrorClassMethod());
			}
	}
		
    /**
     * 请求账号资料
     * @return json
     */
	private String GetUserJson(){
		// Builds the profile request: data carries only the user id, and the envelope adds
		// Global.KEY and Global.USERID as set by saveConfig.
		HashMap<String, Object> msgMap = new HashMap<String, Object>();
		
		msgMap.put("ID", Global.USERID);
		
		String data = JsonUtil.map2Json(msgMap);
		
		JsonData jsondata  =new JsonData();
		jsondata.setKey(Global.KEY);
		jsondata.setUserId(Global.USERID);
		jsondata.setCmd(Global.CODE_MYINFO.split("[|]")[1]);
		jsondata.setData(data);
		
		return JsonUtil.object2Json(jsondata);
	}
	
	public void EPHUserInfoSuccess(String result){
		DoUserInfoResult(result);
	}
	
	public void EPHUserInfoFailure(String result){
	   //获取失败不处理
	}
	
	/**
	 * Stores the profile only when data is present and status is "0"; the other cases are only
	 * logged. Every field is optional and becomes "" when it is missing.
	 */
	private void DoUserInfoResult(String result){
		try {
			JSONObject jo = new JSONObject(result);
			String status = jo.getString("status");
			if(jo.has("data")){
				JSONObject dataObj = jo.getJSONObject("data");
				if(status.equals("0")){
						String charLoginName;
						if(dataObj.has("charLoginName"))
							charLoginName = dataObj.getString("charLoginName");
						else
							charLoginName = "";
						
						String charProv;
						if(dataObj.has("charProv"))
							charProv = dataObj.getString("charProv");
						else charProv ="";
						
						String charCity;
						if(dataObj.has("charCity"))
							charCity = dataObj.getString("charCity");
						else
							charCity ="";
						
						String charOtherCity;
						if(dataObj.has("charOtherCity"))
							charOtherCity = dataObj.getString("charOtherCity");
						else
							charOtherCity ="";
						
						String charName;
						if(dataObj.has("charName"))
							charName = dataObj.getString("charName");
						else
							charName ="";
						
						String dtThruDate;
						if(dataObj.has("dtThruDate"))
							dtThruDate = dataObj.getString("dtThruDate");
						else
							dtThruDate ="";
						
						String userTypeName;
						if(dataObj.has("userTypeName"))
							userTypeName = dataObj.getString("userTypeName");
						else
							userTypeName ="";
						
						String charMobile;
						if(dataObj.has("charMobile"))
							charMobile = dataObj.getString("charMobile");
						else
							charMobile ="";
						
						String charPhone1;
						if(dataObj.has("charPhone1"))
							charPhone1 = dataObj.getString("charPhone1");
						else
							charPhone1 ="";
						
						String charPhone2;
						if(dataObj.has("charPhone2"))
							charPhone2 = dataObj.getString("charPhone2");
						else
							charPhone2 ="";
						
						String charPhone3;
						if(dataObj.has("charPhone3"))
							charPhone3 = dataObj.getString("charPhone3");
						else
							charPhone3 ="";
						
						String unitName;
						if(dataObj.has("charUnitName"))
							unitName = dataObj.getString("charUnitName");
						else
							unitName ="";
						
						//保存账号资料
						DataSp settings = DataSp.getInstance();
						// Reloads the shared settings before writing and marks the profile as
						// present. The saved charLoginName is the value DoLoginResult compares
						// against on the next login.
						settings.load(context);
						
						settings.setHasInfo(true);
						
						settings.setCharLoginName(charLoginName);
						settings.setCharProv(charProv);
						settings.setCharCity(charCity);
						settings.setCharOtherCity(charOtherCity);
						settings.setCharName(charName);
						settings.setDtThruDate(dtThruDate);
						settings.setUserTypeName(userTypeName);
						settings.setCharMobile(charMobile);
						settings.setCharPhone1(charPhone1);
						settings.setCharPhone2(charPhone2);
						settings.setCharPhone3(charPhone3);
						settings.setUnitName(unitName);
						
						settings.save(context);
						
						Log.i("LoginActivity","个人资料已获取------------>");
				}else{
					Log.i("LoginActivity","个人资料获取失败------------->");
				}
				
			}else{
				Log.i("LoginActivity","个人资料 data is null------------->");
			}
			 
		} catch (Exception e) {
			// Errors, such as data not being an object, are reported with the Global login name
			// instead of being thrown.
			LogDo.uploadErrorLog(getApplicationContext(), Global.LoginName, e.getMessage()+LogDo.getErrorClassMethod());
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean checked) {
		// Keeps auto-login implying remember: unchecking remember clears auto-login, and checking
		// auto-login sets remember. Each forced change re-enters this method once and then stops,
		// since the second call meets no further condition.
		switch (v.getId()) {
		case R.id.remember_cbx:
			if (!checked) {
				autologin_cbx.setChecked(false);
			}
			break;
		case R.id.autologin_cbx:
			if (checked) {
				remember_cbx.setChecked(true);
			}
		default:
			break;
		}
	}

}
