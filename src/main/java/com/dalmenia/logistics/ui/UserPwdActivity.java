/*
 * Lets the signed-in user change the password. save checks the old, new and confirmation fields in
 * that order and stops at the first failing check with a tip, then UpdatePwd sends the change
 * through ResponseUtils. The reply reaches EPHPwdSuccess, which passes it to DoPwdResult; on
 * status "0" the remembered password and auto-login flags are cleared in the DataSp settings
 * loaded in onCreate, and the server's msg is shown.
 */
package com.dalmenia.logistics.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.entity.JsonData;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.JsonUtil;
import com.dalmenia.logistics.util.ResponseUtils;
import com.dalmenia.logistics.util.TipUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPwdActivity extends BaseActivity {
	private EditText old_pwd_edit,new_pwd_edit,confirm_pwd_edit;
	
	/**
	 * Loaded once in onCreate; save reads the login name from it and DoPwdResult writes to it.
	 */
	private DataSp settings;
	
	private Context context=this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userpwd_activity);
		BaseApp.addActivity(this);
		
		settings=DataSp.getInstance();
		settings.load(this);
		
		initView();
	}
	
	private void initView(){
		old_pwd_edit=(EditText) findViewById(R.id.old_pwd_edit);
		new_pwd_edit=(EditText) findViewById(R.id.new_pwd_edit);
		confirm_pwd_edit=(EditText) findViewById(R.id.confirm_pwd_edit);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public void back(View v) {
		finish();
	}
	
	public void save(View v){
		// The login name comes from the cached settings, not from any field on this screen.
		String charLoginName=settings.getLoginName();
		String charPwd=Global.getString(old_pwd_edit.getText().toString().trim());
		if(charPwd.equals("")){
			TipUtil.ShowTip(context, "原密码不能为空");
		}else if(charPwd.length()<6||charPwd.length()>20){
			TipUtil.ShowTip(context, "原密码6-20位字符");
		}else{
			String newPwd=Global.getString(new_pwd_edit.getText().toString().trim());
			if(newPwd.equals("")){
				TipUtil.ShowTip(context, "新密码不能为空");
			}else{
				// 6 to 20 characters, drawn only from letters, digits and @!#$%^&*.~. Spaces
				// inside are rejected, and spaces at either end were already trimmed.
				String reg = "^[@A-Za-z0-9!#$%^&*.~]{6,20}$";
				boolean isOk = newPwd.matches(reg);
				if(!isOk){
					TipUtil.ShowTip(context, "密码为6-20位的数字、字母及特殊符号的组合");
				}else{
					String confirmPwd=Global.getString(confirm_pwd_edit.getText().toString().trim());
					if(confirmPwd.equals("")){
						TipUtil.ShowTip(context, "确认密码不能为空");
					}else if(!newPwd.equals(confirmPwd)){
						TipUtil.ShowTip(context, "确认密码不正确");
					}else{
						//EPH 修改密码
						UpdatePwd(charLoginName,charPwd,newPwd);
					}
				}
			}
		}
	}

	
	/**
	 * Sends the login name with the old and new passwords in the data JSON; the command is the
	 * part of CODE_PWD after its '|' separator.
	 */
	private void UpdatePwd(String charLoginName,String charPwd,String newPwd){
		//*** 请求参数json数据
		HashMap<String,Object> msgMap = new HashMap<String,Object>();
		msgMap.put("charLoginName", charLoginName);
		msgMap.put("charPwd", charPwd);
		msgMap.put("newPwd", newPwd);
		
		String data = JsonUtil.map2Json(msgMap);
		JsonData jsondata = new JsonData();
		jsondata.setKey(Global.KEY);
		jsondata.setUserId(Global.USERID);
		jsondata.setCmd(Global.CODE_PWD.split("[|]")[1]);
		jsondata.setData(data);
		String json = JsonUtil.object2Json(jsondata);
		
		new ResponseUtils(context,Global.CODE_PWD).Response(Global.API_URL, json, true);
	}
	
	/**
	 * 修改密码请求成功
	 */
	public void EPHPwdSuccess(String result){
		DoPwdResult(result);
	}
	/**
	 * 修改密码请求失败
	 */
	public void EPHPwdFailure(String result){
		
	}
	
	public void DoPwdResult(String result){
		String status="";
		String msg="";
		JSONObject jo;
		try {
			jo = new JSONObject(result);
			// status and msg are both required; if either is missing the exception is only logged,
			// no toast appears and the settings stay unchanged.
			status=jo.getString("status");
			msg=jo.getString("msg");
			if(status.equals("0")){
				//修改密码成功要清空原来的密码
				settings.setHasRemember(false);//清空原来的密码
				settings.setLoginPwd(null);
				settings.setHasAutoLogin(false);
				settings.save(context);
			}
			// The server's msg is shown for every status, success or not.
			Toast.makeText(context,msg, Toast.LENGTH_SHORT).show();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
