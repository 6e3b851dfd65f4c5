/*
 * A registration screen that gathers a phone number, password, contact name, registration place,
 * contact phone, ID number and optional referrer, checks them in a fixed order, and posts them as
 * a JSON command through ResponseUtils. Phone and ID values are picked on CommNumActivity and the
 * place on CommCityActivity, both started for a result. The picked button's view id travels in the
 * intent, so onActivityResult can write the returned text back onto that same button. The
 * province, city and district fields are shared by initView, CheckCity, onActivityResult and
 * register. EPHRegistSuccess passes the server reply to DoRegistResult, which saves the login on
 * success and returns to LoginActivity.
 */
package com.dalmenia.logistics.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.dalmenia.logistics.BaseConfig;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.entity.JsonData;
import com.dalmenia.logistics.service.LocationService;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.DialogUtil;
import com.dalmenia.logistics.util.JsonUtil;
import com.dalmenia.logistics.util.ResponseUtils;
import com.dalmenia.logistics.util.StringUtil;
import com.dalmenia.logistics.util.SystemApi;
import com.dalmenia.logistics.util.TipUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
	
	/**
	 * Set in onCreate and cleared in onDestroy. Every tip, dialog, inflater and intent in this
	 * class uses it, so it is null once the activity is destroyed.
	 */
	static Context context;
	
	/**
	 * Start empty. They are seeded from the location map, overwritten by the city picker, and sent
	 * as charProv, charCity and charOtherCity.
	 */
	private String province="",city="",district="";
	
	@ViewInject(R.id.parent)
	private LinearLayout parent;	//活动根布局对象

	@ViewInject(R.id.help_btn)
	private Button help_btn;
	
	@ViewInject(R.id.link_btn)
	private Button link_btn;
	
	@ViewInject(R.id.agree_cb)
	private CheckBox agree_cb;
	
	@ViewInject(R.id.reg_id_btn)
	private Button reg_id_btn;
	
	@ViewInject(R.id.reg_pwd_edit)
	private EditText reg_pwd_edit;
	
	@ViewInject(R.id.reg_repwd_edit)
	private EditText reg_repwd_edit;
	
	@ViewInject(R.id.reg_contact_edit)
	private EditText reg_contact_edit;
	
	@ViewInject(R.id.reg_place_btn)
	private Button reg_place_btn;

	@ViewInject(R.id.reg_contacttel_btn)
	private Button reg_contacttel_btn;

	@ViewInject(R.id.reg_question_btn)
	private Button reg_question_btn;
	
	@ViewInject(R.id.recomphone_btn)
	private Button recomphone_btn;
	
	@ViewInject(R.id.register_btn)
	private Button register_btn;
	
	/**
	 * Read once in onCreate and consulted only by initView. It may be null when no location is
	 * known.
	 */
	private HashMap<String,String> locationMap;
	
	/**
	 * Phone numbers are picked on a separate screen, not typed here. The button's own id is passed
	 * along so the result returns to this button.
	 */
	@OnClick(R.id.reg_id_btn)
	public void regidBtnClick(View v)
	{
		closeKeyBoard();
		
		// The button's current text goes along as the starting value for the picker.
		ToCheckNumLetter(v.getId(),Global.getString(reg_id_btn.getText().toString()),BaseConfig.INPUT_PHONE,"选择手机号");
	}
	
	@OnClick(R.id.reg_contacttel_btn)
	public void regcontacttelBtnClick(View v)
	{
		ToCheckNumLetter(v.getId(),Global.getString(reg_contacttel_btn.getText().toString()),BaseConfig.INPUT_PHONE,"选择联系人手机号");
	}
	
	@OnClick(R.id.recomphone_btn)
	public void recomphoneBtnClick(View v)
	{
		closeKeyBoard();
		
		ToCheckNumLetter(v.getId(),Global.getString(recomphone_btn.getText().toString()),BaseConfig.INPUT_PHONE,"选择推荐人手机号");
	}
	
	@OnClick(R.id.reg_question_btn)
	public void caridBtnClick(View v)
	{
		closeKeyBoard();
		
		// INPUT_CARDID routes the reply to the ID-number case in onActivityResult.
		ToCheckNumLetter(v.getId(),Global.getString(reg_question_btn.getText().toString()),BaseConfig.INPUT_CARDID,"选择身份证号");
	}
	
	@OnClick(R.id.reg_place_btn)
	public void regplaceBtnClick(View v)
	{
		CheckCity(v.getId(),"选择注册地");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.register_activity);
		BaseApp.addActivity(this);
		
		// Must follow setContentView. Until it runs, every @ViewInject field is null and no
		// @OnClick handler is bound.
		ViewUtils.inject(this);
		
		context = this;
		
		// Only read here, so location changes after creation never reach this screen.
		locationMap = LocationService.locationMap;
		
		initView();
	}
	
	private void initView()
	{
		// The place is prefilled only when both province and city are non-empty; district is
		// optional. For example, Province "浙江", City "杭州" and District "" show as "浙江 杭州".
		if(locationMap != null && !Global.getString(locationMap.get("Province")).equals("") && !Global.getString(locationMap.get("City")).equals(""))
		{
			province = Global.getString(locationMap.get("Province"));
			province = province.equals("")?"":province;
			
			city = Global.getString(locationMap.get("City"));
			city = city.equals("")?"":city;
			
			district = Global.getString(locationMap.get("District"));
			district = district.equals("")?"":district;
			
			reg_place_btn.setText(province + (city.equals("")?"":" "+city) + (district.equals("")?"":" "+district));
		}
		
		// The box is checked before the listener is attached, so the listener does not fire. That
		// is why checkAgree is called directly to style the link.
		agree_cb.setChecked(true);
		checkAgree(true,"同意物流中国产品服务协议");
		
		agree_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked)
			{
				if(arg0.getId() == R.id.agree_cb)
				{
					// Unchecking the box disables the register button, so register cannot be
					// reached without agreeing.
					register_btn.setEnabled(checked);
					
					checkAgree(checked,"同意物流中国产品服务协议");
				}
			}
		});
	}
	
	/**
	 * Checked shows the text underlined in blue; unchecked shows it plain in gray.
	 */
	private void checkAgree(boolean flag,String s)
	{
		link_btn.setText(flag?Html.fromHtml("<u>"+s+"</u>"):s);
		link_btn.setTextColor(flag?Color.BLUE:Color.GRAY);
	}
	
	/**
	 * Shows the agreement page in a dialog with a WebView. The loading text tracks progress, and
	 * the tip row hides at 100.
	 */
	public void linkAgree(View v)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
		builder.setTitle("物流中国产品服务协议");
		getLayoutInflater();
		View view = LayoutInflater.from(context).inflate(R.layout.webview_loading, null);
		
		final LinearLayout tip_ll = (LinearLayout)view.findViewById(R.id.tip_ll);
		final TextView loading_tv = (TextView)view.findViewById(R.id.loading_tv);
		WebView webView = (WebView)view.findViewById(R.id.content_web);
		
		webView.setWebChromeClient(new WebChromeClient()
        {
        	@Override
        	public void onProgressChanged(WebView view, int progress)
        	{
        		Log.e("PROGRESS", progress+"");
        		loading_tv.setText("页面加载中，请稍候..." + "(" + progress + "%)");
        		
        		if(progress == 100)
        		{
        			tip_ll.setVisibility(View.GONE);
        		}
        		
        		RegisterActivity.this.setProgress(progress * 1000);
         	}
         });
		
		webView.loadUrl("http://service.example/eph_protocol.htm");  
		builder.setView(view);
		
		builder.setPositiveButton("关闭",new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		
		AlertDialog noticeDialog = builder.create();
		// The window attributes are changed after create and before show, so the dialog opens at
		// full width.
		WindowManager.LayoutParams lp = noticeDialog.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		noticeDialog.getWindow().setAttributes(lp);
		noticeDialog.show();
	}
	
	/**
	 * Finishing here keeps this screen off the back stack after returning to login.
	 */
	public void back(View v)
	{
		Intent intent = new Intent(this,LoginActivity.class);
		startActivity(intent);

		finish();
	}
	
	/**
	 * Each check shows a tip and returns on its first failure, so nothing is sent until every
	 * field passes.
	 */
	public void register(View v)
	{
		String reg_id = Global.getString(reg_id_btn.getText());
		
		if(reg_id.equals(""))
		{
			TipUtil.ShowTip(context, "请输入手机号");
			return;
		}
			
		// Only the length is tested here; a 10-character value is rejected.
		if(reg_id.length() != 11)
		{
			TipUtil.ShowTip(context, "手机号必须是11位数字");
			return;
		}
		
		String reg_pwd = Global.getString(reg_pwd_edit.getText());

		if(reg_pwd.equals(""))
		{
			TipUtil.ShowTip(context, "请输入密码");
			return;
		}
		
		// Allows 6 to 20 characters drawn from letters, digits and @!#$%^&*.~ only. "abc12" fails
		// for being too short, "abc123!" passes, and any space fails.
		String reg = "^[@A-Za-z0-9!#$%^&*.~]{6,20}$";
		boolean isOk = reg_pwd.matches(reg);

		if (!isOk)
		{
			TipUtil.ShowTip(context, "密码为6-20位的数字、字母及特殊符号的组合");

			return;
		}
		
		String reg_repwd = Global.getString(reg_repwd_edit.getText());

		if(reg_repwd.equals(""))
		{
			TipUtil.ShowTip(context, "请输入确认密码");
			return;
		}
		
		if(!reg_pwd.equals(reg_repwd))
		{
			TipUtil.ShowTip(context, "确认密码不正确");
			return;
		}
		
		String reg_contact = Global.getString(reg_contact_edit.getText());
		if(reg_contact.equals(""))
		{
			TipUtil.ShowTip(context, "请输入联系人");
			return;
		}
		
		// Length counts characters, so one Chinese character fails here before the all-Chinese
		// test.
		if(reg_contact.length() < 2)
		{
			TipUtil.ShowTip(context, "联系人不能少于2个汉字");
			return;
		}
		
		if(!StringUtil.IsAllChinese(reg_contact)){
			TipUtil.ShowTip(context, "联系人请全部输入汉字");
			return;
		}
		
		// The button text is checked, not the province field. onActivityResult blanks this text
		// when a pick is rejected, which stops submission here.
		String reg_place = reg_place_btn.getText().toString();
		
		if(reg_place.equals(""))
		{
			TipUtil.ShowTip(context, "请选择注册地");
			return;
		}
		
		// The contact phone and, below, the referrer are optional. They are sent even when empty.
		String reg_contacttel = Global.getString(reg_contacttel_btn.getText());
		
		String reg_question = Global.getString(reg_question_btn.getText());
		
		if(reg_question.equals(""))
		{
			TipUtil.ShowTip(context, "请输入身份证号");
			return;
		}
		
		int length = reg_question.length();
		
		// Only 15 or 18 characters pass; 16 is rejected.
		if(length != 15 && length != 18)
		{
			TipUtil.ShowTip(context, "请输入正确身份证号，长度为15位或18位");
			return;
		}
		
		String recommendUser = Global.getString(recomphone_btn.getText());
		
		HashMap<String,Object> msgMap= new HashMap<String,Object>();
		msgMap.put("IMSI", Global.IMSI);
		msgMap.put("IMEI", Global.IMEI);
		msgMap.put("charLoginName",reg_id);
		// Uses the confirmation field, which equals reg_pwd after the check above.
		msgMap.put("charPwd",reg_repwd);
		msgMap.put("charProv",province);
		msgMap.put("charCity",city);
		msgMap.put("charOtherCity",district);
		msgMap.put("charName",reg_contact);
		msgMap.put("charMobile",reg_contacttel);
		msgMap.put("charQuestion",reg_question);
		msgMap.put("recommendUser", recommendUser);
		msgMap.put("dataFrom", "eph-android");
		
		// The fields are serialized to a JSON string first, then embedded as the data member of
		// the JsonData envelope, which is serialized again.
		String data = JsonUtil.map2Json(msgMap);
		
		JsonData jsondata = new JsonData();
		jsondata.setKey(Global.KEY);
		jsondata.setUserId(Global.USERID);
		// The command is the second segment of CODE_REGISTER split on '|'. For example, "X|Y"
		// gives "Y"; a code with no '|' would throw ArrayIndexOutOfBoundsException.
		jsondata.setCmd(Global.CODE_REGISTER.split("[|]")[1]);
		jsondata.setData(data);
		String json = JsonUtil.object2Json(jsondata);
		
		new ResponseUtils(context,Global.CODE_REGISTER).Response(Global.API_URL, json,true);
	}
	
	public void EPHRegistSuccess(String result)
	{
		DoRegistResult(result);
	}
	
	public void EPHRegistFailure(String result)
	{
		
	}
	
	/**
	 * Status "0" means success; "2" shows the message as a tip; any other status opens a notice
	 * dialog with an optional tel value. Missing keys or malformed JSON raise JSONException, which
	 * is only printed, so the user sees nothing.
	 */
	public void DoRegistResult(String result)
	{
		DataSp sp = DataSp.getInstance();
		sp.load(context);
		
		try
		{
			JSONObject jo = new JSONObject(result);
			
			String status = jo.getString("status");
		    String msg = jo.getString("msg");
		    
		    // Read from the widgets when the reply arrives, so the saved password comes from the
		    // first password field.
		    String loginName = reg_id_btn.getText().toString();
			String loginPwd = reg_pwd_edit.getText().toString();
			reg_place_btn.getText().toString();
			
			if(status.equals("0"))
			{
				// Stored only on success, so the login screen can start with these credentials.
				sp.setHasRegister(true);
	        	sp.setLoginName(loginName);
	        	sp.setLoginPwd(loginPwd);
	        	sp.save(context);
	        	
	        	TipUtil.ShowTip(context,msg);
				
				Intent intent = new Intent(context,LoginActivity.class);
		    	startActivity(intent);
		    	
		    	finish();
			}
			else if(status.equals("2"))
			{
				TipUtil.ShowTip(context,msg);
			}
			else
			{
				DialogUtil.showNoticerDialog(context,msg,jo.has("tel")?jo.getString("tel"):"");
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public void help(View v) 
	{
		// The number to dial comes from the view's tag; a view without a tag throws
		// NullPointerException here.
		SystemApi.dial(this, v.getTag().toString());
	}

	/**
	 * Serves as the request code for the city picker and is also sent as its type. The switch in
	 * onActivityResult tells results apart by this code, so it must differ from the BaseConfig
	 * input codes.
	 */
	private static final int ADD_FROM = 11;//出发
	/**
	 * Hold the JSON last sent to the city picker.
	 */
	private String froms = "";
	private String tos = "";
	
	/**
	 * Sends the current place to the picker twice, as a one-element "from" list and a matching
	 * "to" list with the same values.
	 */
	private void CheckCity(int id,String title)
	{
		// Empty values default to 北京. These writes stay in the fields, so a later register sends
		// them if the picker result does not replace them.
		city = city.equals("")?"北京":city;
		province = province.equals("")?"北京":province;
		
		HashMap<String,String> fromMap = new HashMap<String, String>();
		fromMap.put("charProvFrom", province);
		fromMap.put("charCityFrom", city);
		fromMap.put("charOtherCityFrom", district);
		
		ArrayList<HashMap<String,String>> fromList = new ArrayList<HashMap<String,String>>();
		fromList.add(fromMap);
		
		// For example, this gives
		// [{"charProvFrom":"北京","charCityFrom":"北京","charOtherCityFrom":""}].
		froms = JSON.toJSONString(fromList);

		HashMap<String,String> toMap = new HashMap<String, String>();
		toMap.put("charProvTo", province);
		toMap.put("charCityTo", city);
		toMap.put("charOtherCityTo", district);
		
		ArrayList<HashMap<String,String>> toList = new ArrayList<HashMap<String,String>>();
		toList.add(toMap);
		
		tos = JSON.toJSONString(toList);
		
		Intent intent = new Intent(context,CommCityActivity.class);
		intent.putExtra("type", ADD_FROM);
		intent.putExtra("citys", froms);
		intent.putExtra("temp", tos);
		intent.putExtra("id",id);
		intent.putExtra("title",title);
		startActivityForResult(intent,ADD_FROM);//携带请求值跳转到省市页面
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		// Result code 101 finishes the screen, but any returned data is still handled below.
		if (resultCode == 101) {
			finish();
		}
		if (data != null) {
			switch (requestCode) {
			case ADD_FROM:
				if (data != null) {
					// An id of 0 means no target button, and the result is ignored.
					int id = data.getIntExtra("id",0);
					if (id != 0)
					{
						((Button)findViewById(id)).setText(data.getStringExtra("cityNames"));
						String citys = data.getStringExtra("citys");
						TipUtil.PrintLog("citys", citys);
						try {
							JSONArray arr = new JSONArray(citys);
							if (arr.length() > 0)
							{
								JSONObject jsonObj = arr.getJSONObject(0);
								
								// Only the place button updates province, city and district. The
								// picker's first array element supplies them under the "From"
								// keys.
								if(id == R.id.reg_place_btn)
								{
									province = Global.getString(jsonObj.getString("charProvFrom"));
									city = Global.getString(jsonObj.getString("charCityFrom"));
									district = Global.getString(jsonObj.getString("charOtherCityFrom"));
									
									// A nationwide pick (全国) is refused and the button is blanked,
									// so register will ask for a place again.
									if(province.equals("全国"))
									{
										Toast.makeText(this,"注册地不能为全国",Toast.LENGTH_SHORT).show();
										
										reg_place_btn.setText("");
										return;
									}
									
									// A pick that stops at province level is refused the same way.
									if(city.equals(""))
									{
										Toast.makeText(this,"注册地至少选择到市级",Toast.LENGTH_SHORT).show();
										
										reg_place_btn.setText("");
										
										return;
									}
									
									reg_place_btn.setText(province + (city.equals("")?"":" "+city) + (district.equals("")?"":" "+district));
								}
							}	
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else
					{
						return;
					}
				}
				break;
				
			// Phone and ID results are written onto the button whose id came back with the result.
			case BaseConfig.INPUT_PHONE://号码校验
				{
					int id = data.getIntExtra("id", 0);
					
					if(id != 0)
					{
						String s = Global.getString(data.getStringExtra("value"));
						
						((Button)findViewById(id)).setText(s);
					}
				}
				
				break;
			
			case BaseConfig.INPUT_CARDID://身份证校验
				{
					int id = data.getIntExtra("id", 0);
					
					if(id != 0)
					{
						String s = Global.getString(data.getStringExtra("value"));
						
						((Button)findViewById(id)).setText(s);
					}
				}
				
				break;
				
			// A bare "0." is shown as "0"; any other value is shown unchanged.
			case BaseConfig.INPUT_NUM_DOT:
				{
					int id = data.getIntExtra("id", 0);
					
					if(id != 0)
					{
						String s = data.getStringExtra("value");
						
						((Button)findViewById(id)).setText(s.equals("0.")?"0":s);
					}
				}
				
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * The request code doubles as the "type" extra and as the result code, so onActivityResult
	 * routes the reply by it.
	 */
	private void ToCheckNumLetter(int id,String value,int requestCode,String title)
	{
		Intent intent = new Intent(context,CommNumActivity.class);
		intent.putExtra("requestCode", requestCode);
		intent.putExtra("type", requestCode);
		intent.putExtra("title",title);
		intent.putExtra("value",value);
		intent.putExtra("id",id);
		startActivityForResult(intent,requestCode);//携带请求值跳转到整数页面
	}
	
	/**
	 * Runs on every resume, so font-size or skin changes made elsewhere appear on return. openSkin
	 * only switches the background between black and white; the text color is the same either way.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		reg_id_btn.setTextSize(Global.fontSize);
		reg_id_btn.setBackgroundColor(Global.openSkin?Color.BLACK:Color.WHITE);
		reg_id_btn.setTextColor(Global.openSkin?Color.parseColor("#3C82E1"):Color.parseColor("#3C82E1"));
		
		reg_pwd_edit.setTextSize(Global.fontSize);
		reg_pwd_edit.setBackgroundColor(Global.openSkin?Color.BLACK:Color.WHITE);
		reg_pwd_edit.setTextColor(Global.openSkin?Color.parseColor("#3C82E1"):Color.parseColor("#3C82E1"));
		
		reg_repwd_edit.setTextSize(Global.fontSize);
		reg_repwd_edit.setBackgroundColor(Global.openSkin?Color.BLACK:Color.WHITE);
		reg_repwd_edit.setTextColor(Global.openSkin?Color.parseColor("#3C82E1"):Color.parseColor("#3C82E1"));
		
		reg_contact_edit.setTextSize(Global.fontSize);
		reg_contact_edit.setBackgroundColor(Global.openSkin?Color.BLACK:Color.WHITE);
		reg_contact_edit.setTextColor(Global.openSkin?Color.parseColor("#3C82E1"):Color.parseColor("#3C82E1"));
		
		reg_question_btn.setTextSize(Global.fontSize);
		reg_question_btn.setBackgroundColor(Global.openSkin?Color.BLACK:Color.WHITE);
		reg_question_btn.setTextColor(Global.openSkin?Color.parseColor("#3C82E1"):Color.parseColor("#3C82E1"));
		
		reg_contacttel_btn.setTextSize(Global.fontSize);
		reg_contacttel_btn.setBackgroundColor(Global.openSkin?Color.BLACK:Color.WHITE);
		reg_contacttel_btn.setTextColor(Global.openSkin?Color.parseColor("#3C82E1"):Color.parseColor("#3C82E1"));
		
		reg_place_btn.setTextSize(Global.fontSize);
		reg_place_btn.setBackgroundColor(Global.openSkin?Color.BLACK:Color.WHITE);
		reg_place_btn.setTextColor(Global.openSkin?Color.parseColor("#3C82E1"):Color.parseColor("#3C82E1"));
		
		recomphone_btn.setTextSize(Global.fontSize);
		recomphone_btn.setBackgroundColor(Global.openSkin?Color.BLACK:Color.WHITE);
		recomphone_btn.setTextColor(Global.openSkin?Color.parseColor("#3C82E1"):Color.parseColor("#3C82E1"));
		
		register_btn.setTextSize(Global.fontSize);
	}
	
	@Override
	protected void onDestroy() {
		// Clearing the static reference keeps the destroyed activity from staying reachable
		// through it.
		context = null;
		super.onDestroy();
	}
}
