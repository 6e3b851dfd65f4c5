/*
 * A settings screen that loads stored preferences from the DataSp singleton into five checkboxes
 * and three font-size radio buttons. Each change is saved at once, and font size and skin are also
 * copied into Global fields that refreshSkin reads when it repaints every view in the window. The
 * update button sends a city request and a base-data request through ResponseUtils. The public EPH
 * success methods pass each response string to a Do parser, which replaces tables through baseDao
 * and stores version strings. Those parsers depend on updatebaseBtnClick having created baseDao
 * first. The exit button asks for confirmation, then sends a logout request or exits straight
 * away.
 */
package com.dalmenia.logistics.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableRow;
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
import com.dalmenia.logistics.entity.JsonData;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.JsonUtil;
import com.dalmenia.logistics.util.LoadKeyTask;
import com.dalmenia.logistics.util.NetUtil;
import com.dalmenia.logistics.util.ResponseUtils;
import com.dalmenia.logistics.util.TipUtil;
import com.dalmenia.logistics.util.ViewControllerUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OnCheckedChangeListener lets the one onCheckedChanged method serve all five
 * checkboxes, told apart by view id.
 */
public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 *  皮肤开关
	 */
	@ViewInject(R.id.skin_switch)
	private CheckBox skin_switch;
	/**
	 *  提示音开关
	 */
	@ViewInject(R.id.ring_switch)
	private CheckBox ring_switch;
	/**
	 *  震动开关
	 */
	@ViewInject(R.id.vibrator_switch)
	private CheckBox vibrator_switch;
	/**
	 *  接收新消息开关
	 */
	@ViewInject(R.id.receivemsg_switch)
	private CheckBox receivemsg_switch;
	/**
	 *  自动登录开关
	 */
	@ViewInject(R.id.autologin_switch)
	private CheckBox autologin_switch;
	/**
	 *  字体大小点击组
	 */
	@ViewInject(R.id.font_radiogroup)
	private RadioGroup font_radiogroup;
	/**
	 * 小号字体
	 */
	@ViewInject(R.id.smallfont_radio)
	private RadioButton smallfont_radio;
	/**
	 * 中号字体
	 */
	@ViewInject(R.id.middlefont_radio)
	private RadioButton middlefont_radio;
	/**
	 * 大号字体
	 */
	@ViewInject(R.id.largefont_radio)
	private RadioButton largefont_radio;
	/**
	 * 更新省市区数据按钮
	 */
	@ViewInject(R.id.updatebase_btn)
	private Button updatebase_btn;
	/**
	 * 自动登录外围布局
	 */
	@ViewInject(R.id.auto_ll)
	private LinearLayout auto_ll;
	
	/**
	 * Held as a field so the anonymous listeners can reach the activity, since inside them "this"
	 * is the listener.
	 */
	private Context context = this;
	/**
	 * Stays null until updatebaseBtnClick assigns it, and DoCityResult and DoBaseResult call it,
	 * so they only work after that click.
	 */
	private BaseDao baseDao;
	
	/**
	 * 进度条
	 */
	private ProgressDialog progressDialog;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		BaseApp.addActivity(this);
		// Fills the @ViewInject fields and binds the @OnClick methods; it must follow
		// setContentView so the views exist, and precede initView, which uses the fields.
		ViewUtils.inject(this);
		
		initView();
	}
	
	/**
	 * 消息网关---更新城市接口成功
	 */
	public void EPHBaseCitySuccess(String result) {
		// The failure handlers are empty, so a failed update leaves every stored version
		// unchanged.
		DoCityResult(result);
	}

	/**
	 * 消息网关---更新城市接口失败
	 */
	public void EPHBaseCityFailure(String result) {
		
	}
	
	/**
	 * 消息网关---更新基础数据接口成功
	 */
	public void EPHBaseDataSuccess(String result) {
		DoBaseResult(result);
	}

	/**
	 * 消息网关---更新基础数据接口失败
	 */
	public void EPHBaseDataFailure(String result) {
		
	}
	
	/**
	 * 初始化操作
	 */
	private void initView(){
		// load refreshes the singleton from storage before any getter is read.
		final DataSp settings = DataSp.getInstance();
		settings.load(this);
		
		// Each radio button is drawn at its own size, and only the one equal to the stored size is
		// checked; a stored value other than 16, 18 or 20 leaves none checked.
		smallfont_radio.setTextSize(16);
		smallfont_radio.setChecked(settings.getFontSize() == 16 ? true : false);		
		
		middlefont_radio.setTextSize(18);
		middlefont_radio.setChecked(settings.getFontSize() == 18 ? true : false);
		
		largefont_radio.setTextSize(20);
		largefont_radio.setChecked(settings.getFontSize() == 20 ? true : false);
		
		//字体大小选择事件
		font_radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// This listener is added after the initial setChecked calls, so restoring the
				// saved size does not save or repaint. Picking the middle button sets
				// Global.fontSize to 18, saves 18, and refreshSkin then resizes the TextViews.
				switch (checkedId) {
				case R.id.smallfont_radio:
					Global.fontSize = 16;
					settings.setFontSize(16);
					settings.save(context);
					refreshSkin();
					break;
				case R.id.middlefont_radio:
					Global.fontSize = 18;
					settings.setFontSize(18);
					settings.save(context);
					refreshSkin();
					break;
				case R.id.largefont_radio:
					Global.fontSize = 20;
					settings.setFontSize(20);
					settings.save(context);
					refreshSkin();
					break;
				default:
					break;
				}
			}
		});
		
		// The listeners are attached before the states are restored, so any setChecked that
		// changes a box calls onCheckedChanged. That saves the same value back, and for the skin
		// box it also sets Global.openSkin and repaints.
		skin_switch.setOnCheckedChangeListener(this);
		ring_switch.setOnCheckedChangeListener(this);
		vibrator_switch.setOnCheckedChangeListener(this);
		receivemsg_switch.setOnCheckedChangeListener(this);
		autologin_switch.setOnCheckedChangeListener(this);
		
		skin_switch.setChecked(settings.isOpenSkin());
		ring_switch.setChecked(settings.isOpenRing());
		vibrator_switch.setChecked(settings.isOpenVibrator());
		receivemsg_switch.setChecked(settings.isReceiveMsg());
		
		((TextView)this.findViewById(R.id.account_label)).setVisibility(settings.isHasRemember() ? View.VISIBLE : View.GONE);
		auto_ll.setVisibility(settings.isHasRemember() ? View.VISIBLE : View.GONE);		
		autologin_switch.setChecked(settings.isHasAutoLogin());
	}
	
	public void back(View v){
		finish();
	}
	
	/**
	 * 更新省份信息数据
	 * @return
	 */
	private String UploadCityInfo(){
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		// All three versions are sent empty, while UploadBaseInfo sends the stored dataVer.
		dataMap.put("provVer", "");
		dataMap.put("cityVer", "");
		dataMap.put("areaVer", "");
		String data = JsonUtil.map2Json(dataMap);
		JsonData jsondata = new JsonData();
		// The command is the text after the first "|" in the code string, so "A|B" gives "B". A
		// code with no "|" would throw ArrayIndexOutOfBoundsException.
		jsondata.setCmd(Global.CODE_CITY.split("[|]")[1]);
		jsondata.setKey(Global.KEY);
		jsondata.setUserId(Global.USERID);
		jsondata.setData(data);
		return JsonUtil.object2Json(jsondata);
	}
	
	/**
	 * 处理城市更新数据返回值
	 * @param result
	 */
	private void DoCityResult(String result){
		TipUtil.PrintLog("UpdateCity", result + "");
		try {
			JSONObject jo = new JSONObject(result);
			String status = jo.getString("status"); // 错误编码
			
			// Status "-2" only starts LoadKeyTask and stores nothing; every other status goes on
			// to read the versions.
			if(status.equals("-2")){
				new LoadKeyTask(context).execute();
			}else {
				DataSp settings = DataSp.getInstance();
				settings.load(context);
				// A missing version field becomes "" through the has() check.
				String provVer = Global.getString(jo.has("provVer") ? jo.getString("provVer") : ""); // 省份版本号
				String cityVer = Global.getString(jo.has("cityVer") ? jo.getString("cityVer") : ""); // 地市版本号
				String areaVer = Global.getString(jo.has("areaVer") ? jo.getString("areaVer") : ""); // 地区版本号
				
				// On status "0", province, city and area are handled separately. A non-empty list
				// deletes node level "1", "2" or "3" and inserts the new rows. Its version is
				// saved only if the insert succeeded; otherwise "" is stored.
				if(status.equals("0")){
					JSONObject dataObj = new JSONObject(jo.getString("data"));
					String provStr = Global.getString(dataObj.has("prov") ? dataObj.getString("prov") : ""); // 省份数据
					String cityStr = Global.getString(dataObj.has("city") ? dataObj.getString("city") : ""); // 地市数据
					String areaStr = Global.getString(dataObj.has("area") ? dataObj.getString("area") : ""); // 地区数据
					
					if(!provStr.equals("")){
						baseDao.DeleteCityByNode("1");
						boolean provResult = baseDao.InsertCity(new JSONArray(provStr));
						settings.setProvVer(provResult ? provVer : "");
						settings.save(context);
						TipUtil.PrintLog("更新省", provResult + "");
					}
					
					if(!cityStr.equals("")){
						baseDao.DeleteCityByNode("2");
						boolean cityResult = baseDao.InsertCity(new JSONArray(cityStr));
						settings.setCityVer(cityResult ? cityVer : "");
						settings.save(context);
						TipUtil.PrintLog("更新市", cityResult + "");
					}
					
					if(!areaStr.equals("")){
						baseDao.DeleteCityByNode("3");
						boolean areaResult = baseDao.InsertCity(new JSONArray(areaStr));
						settings.setAreaVer(areaResult ? areaVer : "");
						settings.save(context);
						TipUtil.PrintLog("更新区", areaResult + "");
					}
				}else{
					// Any status other than "0" and "-2" clears all three stored versions.
					settings.setProvVer("");
					settings.setCityVer("");
					settings.setAreaVer("");
					settings.save(context);
				}
			}
		} catch (JSONException e) {
			// On a JSONException, for example a missing status or an unparsable list, work already
			// saved for earlier levels stays, and the later levels are skipped.
			TipUtil.PrintLog("SettingActivity-UploadPhoneInfoTask", e.getMessage());
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Repainting on resume applies the current Global font size and skin whenever the screen
		// comes back.
		refreshSkin();
	}
	
	private void refreshSkin(){
		// Every descendant of the decor view is visited. Tags are compared through
		// Global.getString, and backgrounds and colours are chosen by tag and view type.
		List<View> list = ViewControllerUtils.getAllChildViews(getWindow().getDecorView());
		for (int i=0;i<list.size();i++){
			View v = list.get(i);
			if(v instanceof RelativeLayout){
				RelativeLayout rl = (RelativeLayout)v;
				if(Global.getString(v.getTag()).equals("TITLE")){
					// TITLE bars get a dark grey or a blue background; ROW layouts get black or
					// white.
					rl.setBackgroundColor(Global.openSkin ? Color.parseColor("#101010") : Color.parseColor("#2E557E"));
				}
				if(Global.getString(v.getTag()).equals("ROW")){
					rl.setBackgroundColor(Global.openSkin ? Color.BLACK : Color.WHITE);
				}
				
			}else if (v instanceof RadioGroup) {
				// RadioGroup is a LinearLayout subclass, so it must be tested before the
				// LinearLayout branch to keep its ROW handling here.
				RadioGroup rg = (RadioGroup)v;
				if(Global.getString(v.getTag()).equals("ROW")){
					rg.setBackgroundColor(Global.openSkin ? Color.BLACK : Color.WHITE);
				}
			}else if (v instanceof TableRow) {
				// TableRow extends LinearLayout too, so it is tested before that branch.
				TableRow tr = (TableRow)v;
				tr.setBackgroundColor(Global.openSkin ? Color.BLACK : Color.WHITE);
			}else if(v instanceof LinearLayout){
				LinearLayout ll = (LinearLayout)v;
				if(Global.getString(v.getTag()).equals("BODY")){
					ll.setBackgroundColor(Global.openSkin ? Color.BLACK : Color.WHITE);
				}
				if(Global.getString(v.getTag()).equals("ROW")){
					ll.setBackgroundColor(Global.openSkin ? Color.BLACK : Color.WHITE);
				}
			}else if(v instanceof TextView){
				// Every view reaching this branch takes Global.fontSize. NOSKIN and BLUEWRITE tags
				// both switch the text between white and black with the skin.
				TextView tv = (TextView)v;
				tv.setTextSize(Global.fontSize);
				if(Global.getString(v.getTag()).equals("NOSKIN")){
					tv.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);
				}
				if(Global.getString(v.getTag()).equals("BLUEWRITE")){
					tv.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);
				}
			}else if(v instanceof EditText){
				EditText et = (EditText)v;
				et.setTextSize(Global.fontSize);
			}else if(v instanceof Button){
				Button btn = (Button)v;
				btn.setTextSize(Global.fontSize);
				if(Global.getString(v.getTag()).equals("NOSKIN")){
					btn.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);
				}
			}
			
		}
		
		// Invalidating the root asks for a redraw after all the colour and size changes.
		getWindow().getDecorView().invalidate();
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean checkState) {
		// Reloading before changing a field keeps the save from writing stale values for the other
		// settings.
		DataSp settings = DataSp.getInstance();
		settings.load(this);
		
		switch (v.getId()) {
		case R.id.skin_switch:
			// Only the skin switch updates a Global field and repaints; the other four are just
			// saved.
			Global.openSkin = checkState;
			settings.setOpenSkin(checkState);
			settings.save(this);
			refreshSkin();
			break;
		case R.id.ring_switch:
			settings.setOpenRing(checkState);
			settings.save(this);
			break;
		case R.id.vibrator_switch:
			settings.setOpenVibrator(checkState);
			settings.save(this);
			break;
		case R.id.receivemsg_switch:
			settings.setReceiveMsg(checkState);
			settings.save(this);
			break;
		case R.id.autologin_switch:
			settings.setHasAutoLogin(checkState);
			settings.save(this);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 更新基础数据接口
	 */
	@OnClick(value={R.id.updatebase_btn})
	public void updatebaseBtnClick(View v){
		Toast.makeText(context, "开始更新数据...", Toast.LENGTH_SHORT).show();
		
		// A new BaseDao is made before the two requests go out, so both response parsers can use
		// it. The city and base-data requests are sent one after the other, and neither waits for
		// the other.
		baseDao = new BaseDao(context);
		
		// 省市区数据
		new ResponseUtils(context, Global.CODE_CITY).Response(Global.API_URL, UploadCityInfo(), false);
		
		// 基础数据
		new ResponseUtils(context, Global.CODE_BASE_DATA).Response(Global.API_URL, UploadBaseInfo(), false);
	}
	
	/**
	 * 上送基础数据信息
	 * @return
	 */
	private String UploadBaseInfo(){
		DataSp settings = DataSp.getInstance();
		settings.load(context);
		
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		// The stored base-data version is sent, unlike the empty versions in UploadCityInfo.
		dataMap.put("dataVer", Global.getString(settings.getDataVer()));
		String data = JsonUtil.map2Json(dataMap);
		JsonData jsondata = new JsonData();
		jsondata.setCmd(Global.CODE_BASE_DATA.split("[|]")[1]);
		jsondata.setKey(Global.KEY);
		jsondata.setUserId(Global.USERID);
		jsondata.setData(data);
		return JsonUtil.object2Json(jsondata);
	}
	
	/**
	 * 处理基础更新数据返回值
	 * @param result
	 */
	private void DoBaseResult(String result){
		try {
			JSONObject jo = new JSONObject(result);
			String status = jo.getString("status");
			
			// Status "-2" reloads the key, "0" updates the data, and any other status changes
			// nothing, unlike DoCityResult, which clears its versions.
			if(status.equals("-2")){
				new LoadKeyTask(context).execute();
			}else if(status.equals("0")) {
				// getString throws if dataVer is missing, which jumps to the catch before anything
				// is deleted or saved.
				String dataVer = jo.getString("dataVer"); // base数据版本号
				
				// Without a data field only the version is saved. With one, the base table is
				// cleared and filled again from the inner "data" array.
				if(jo.has("data")){
					JSONObject dataObj = new JSONObject(jo.getString("data"));
					JSONArray arr = dataObj.getJSONArray("data");
					baseDao.DeleteBase();
					baseDao.InsertBase(arr);
				}
				
				DataSp settings = DataSp.getInstance();
				settings.setDataVer(Global.getString(dataVer));
				settings.save(context);
			}
		} catch (JSONException e) {
			TipUtil.PrintLog("SettingActivity-UploadPhoneInfoTask", e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * 退出
	 */
	@OnClick(value = {R.id.exit_btn})
	public void exitBtnClick(View v) {
		showTips();
	}

	private void showTips() {
		// Confirming calls exitResponse; the cancel button only closes the dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(context)
		.setTitle("物流中国-e配货")
		.setMessage("是否退出程序")
		.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitResponse();
					}
				})
		.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).create();

		// Width and height are set after create() and before show(), so the dialog opens full
		// width and wraps its content.
		WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		alertDialog.getWindow().setAttributes(lp);
		alertDialog.show();
	}

	/**
	 * @categroy 应答
	 */
	private void exitResponse() {
		NetUtil netUtil = new NetUtil(context);
		// With a network, a logout request carrying the user id is sent and the exit waits for its
		// reply; without one, the app exits at once.
		if (netUtil.isNetworkAvailable()) {
			DataSp settings = DataSp.getInstance();

			HashMap<String, Object> msgMap = new HashMap<String, Object>();
			msgMap.put("intUserID", settings.getUserId());
			String data = JsonUtil.map2Json(msgMap);
			JsonData jsondata = new JsonData();
			// Only the command and data are set here; key and userId are not set, unlike the two
			// update requests.
			jsondata.setCmd(Global.CODE_LOGOUT.split("[|]")[1]);
			jsondata.setData(data);
			String json = JsonUtil.object2Json(jsondata);

			new ResponseUtils(context, Global.CODE_LOGOUT).Response(
					Global.API_URL, json, true);
		} else {
			BaseApp.exitApplication(getApplicationContext());
		}
	}

	/**
	 * @categroy 消息网关返回-退出
	 */
	public void EPHExitSuccess(String result) {
		// The message from the reply is shown, and the app exits only when the status is "0".
		DoExitResult(result);
	}

	/**
	 * @categroy 消息网关返回-退出
	 */
	public void EPHExitFailure(String result) {
		// A failed logout request still exits the app.
		BaseApp.exitApplication(context);
	}

	/**
	 * @categroy 处理退出返回
	 */
	public void DoExitResult(String result) {
		try {
			JSONObject jo = new JSONObject(result);
			String status = jo.getString("status");
			// If msg or status is missing, the JSONException skips both the toast and the exit, so
			// the app stays open.
			String msg = jo.getString("msg");

			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();

			if (status.equals("0")) {
				BaseApp.exitApplication(context);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
