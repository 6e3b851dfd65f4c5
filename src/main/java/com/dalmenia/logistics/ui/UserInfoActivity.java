/*
 * Shows the signed-in user's account details, an icon for the cached check status, a count from
 * FavDao and a count of the user's listings, and routes taps to related screens. onCreate and
 * onResume both send the account-info command through ResponseUtils. Its success callback
 * EPHUserInfoSuccess hands the reply to DoUserInfoResult, which fills the text views and caches
 * the fields in the DataSp singleton. The listings count is fetched separately: MyInfoResponse
 * builds a search request, LoadDataTask posts it off the main thread, and DoResult shows the
 * count. DataSp is reloaded before each read, so values saved by other screens are seen.
 */
package com.dalmenia.logistics.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.dalmenia.logistics.db.FavDao;
import com.dalmenia.logistics.entity.JsonData;
import com.dalmenia.logistics.util.CountSp;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.HttpUtil;
import com.dalmenia.logistics.util.JsonUtil;
import com.dalmenia.logistics.util.LoadKeyTask;
import com.dalmenia.logistics.util.ResponseUtils;
import com.dalmenia.logistics.util.StringUtil;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity{
	@ViewInject(R.id.myinfo_rl)
	private RelativeLayout myinfo_rl;
	@ViewInject(R.id.fav_rl)
	private RelativeLayout fav_rl;
	@ViewInject(R.id.rz_rl)
	private RelativeLayout rz_rl;
	@ViewInject(R.id.tel_tv)
	private TextView tel_tv;
	@ViewInject(R.id.province_tv)
	private TextView province_tv;
	@ViewInject(R.id.city_tv)
	private TextView city_tv;
	@ViewInject(R.id.thrudate_tv)
	private TextView thrudate_tv;
	@ViewInject(R.id.usertype_tv)
	private TextView usertype_tv;
	@ViewInject(R.id.contact_tv)
	private TextView contact_tv;
	@ViewInject(R.id.charmobile_tv)
	private TextView charmobile_tv;
	@ViewInject(R.id.charphone1_tv)
	private TextView charphone1_tv;
	@ViewInject(R.id.charphone2_tv)
	private TextView charphone2_tv;
	@ViewInject(R.id.charphone3_tv)
	private TextView charphone3_tv;
	@ViewInject(R.id.unitname_tv)
	private TextView unitname_tv;
	@ViewInject(R.id.rzstate_iv)
	private ImageView rzstate_iv;
	@ViewInject(R.id.rzstate_tv)
	private TextView rzstate_tv;
	@ViewInject(R.id.favcount_tv)
	private TextView favcount_tv;
	@ViewInject(R.id.myinfocunt_tv)
	private TextView myinfocunt_tv;
	
	@ViewInject(R.id.edit_btn)
	private Button edit_btn;
	
	/**
	 * Holds this activity as a Context for the anonymous dialog listeners and the inner task; it
	 * is assigned at construction, before onCreate runs.
	 */
	private Context context=this;
	@OnClick(R.id.rz_rl)
    public void rzBtnClick(View v){
		// The singleton is reloaded here so a change saved elsewhere since the screen opened is
		// seen; when isHasCar is false the prompt dialog is shown instead of the next screen.
		DataSp sp=DataSp.getInstance();
		sp.load(context);
		if(sp.isHasCar()){
		  Intent i=new Intent(context,UserRzActivity.class);
		  // Request code 101 is used here; onActivityResult closes this screen when a child
		  // returns a result code of 101.
		  startActivityForResult(i,101);
		}else{
			showNoticerDialog();
		}
    }
	@OnClick(R.id.myinfo_rl)
    public void myinfoBtnClick(View v){
		startActivity(new Intent(context,MyInfoActivity.class));
    }
	@OnClick(R.id.fav_rl)
    public void favBtnClick(View v){
		startActivity(new Intent(context,FavActivity.class));
    }
	@OnClick(R.id.edit_btn)
    public void editBtnClick(View v){
		startActivity(new Intent(context,UserEditActivity.class));
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_activity);
		BaseApp.addActivity(this);
		// The ViewInject fields are bound and the OnClick methods wired only by this call, so it
		// must follow setContentView and come before any view is used.
		ViewUtils.inject(this);
		
		//EPH帐户信息
		ResponseUtils ru=new ResponseUtils(context,Global.CODE_MYINFO);
		// Because onResume always runs after onCreate, a first opening sends this request twice,
		// once here with true and once from onResume with false.
		ru.Response(Global.API_URL, LoadUserInfoJson(), true);
		
		//已有物流信息
		if(Global.netCheck(context)) MyInfoResponse();
		// The favourites row is hidden, so favBtnClick cannot be reached from it, although
		// initData still fills favcount_tv.
		fav_rl.setVisibility(View.GONE);
	}
	private void showNoticerDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("示例应用");
		builder.setMessage("请完善车辆信息");
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Only this button, labelled 确定, opens TruckEditActivity; the one labelled 取消 just closes
		// the dialog.
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startActivity(new Intent(context,TruckEditActivity.class));
			}
		});
		AlertDialog noticeDialog = builder.create();
		// The window attributes are changed after create() and before show(), stretching the
		// dialog to full width with height fitted to its content.
		WindowManager.LayoutParams lp=noticeDialog.getWindow().getAttributes();
		lp.width=WindowManager.LayoutParams.MATCH_PARENT;
		lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
		noticeDialog.getWindow().setAttributes(lp);
		noticeDialog.show();
	}
	
	private void initData(){
		DataSp sp=DataSp.getInstance();
		sp.load(this);
		
		// equals is called on the cached status, so it must not be null; any text other than the
		// three listed, including an empty one, shows the rzstate_wrz icon.
		String state = sp.getImgCheckStatus();
		if(state.equals("已通过")){
			rzstate_iv.setImageResource(R.drawable.rzstate_yrz);
		}else if(state.equals("审核中")){
			rzstate_iv.setImageResource(R.drawable.rzstate_shz);
		}else if(state.equals("未通过")){
			rzstate_iv.setImageResource(R.drawable.rzstate_wtg);
		}else{
			rzstate_iv.setImageResource(R.drawable.rzstate_wrz);
		}
		
		FavDao favDao=new FavDao(context);
		// The count gets the 条 suffix, so 3 is shown as 3条.
		favcount_tv.setText(favDao.findFavCount()+"条");
	}
	/**
	 * Builds the account-info request: data is the JSON text of a map holding only ID, set to the
	 * cached user id, wrapped in a JsonData envelope with the global key and user id.
	 */
	private String LoadUserInfoJson(){
		//初始化Sp数据
		DataSp sp=DataSp.getInstance();
		sp.load(this);
					
		HashMap<String,Object> msgMap = new HashMap<String,Object>();
		msgMap.put("ID", sp.getUserId());
		String data = JsonUtil.map2Json(msgMap);
		JsonData jsondata = new JsonData();
		jsondata.setKey(Global.KEY);
		jsondata.setUserId(Global.USERID);
		// CODE_MYINFO must hold a '|' separator; the part after the first one is the command, so
		// "a|b" gives "b", and with no separator the index 1 access throws.
		jsondata.setCmd(Global.CODE_MYINFO.split("[|]")[1]);
		jsondata.setData(data);
		return JsonUtil.object2Json(jsondata);
	}
	
	public void EPHUserInfoSuccess(String result){
		DoUserInfoResult(result);
	}
	/**
	 * Status "0" fills the views and cache; any other status shows the server's msg as a toast.
	 * Every field but charMobile is required, and a missing one makes getString throw before any
	 * view changes, the exception being only logged.
	 */
	private void DoUserInfoResult(String result){
		String status="";
		JSONObject jo;
		try {
			jo = new JSONObject(result);
			status=jo.getString("status");
			if (status.equals("0")) {
				JSONObject dataObj=jo.getJSONObject("data");
				String charLoginName=dataObj.getString("charLoginName");
				String charProv=dataObj.getString("charProv");
				String charCity=dataObj.getString("charCity");
				String charOtherCity=dataObj.getString("charOtherCity");
				String charName=dataObj.getString("charName");
				String dtThruDate=dataObj.getString("dtThruDate");
				String userTypeName=dataObj.getString("userTypeName");
				String charMobile="";
				// charMobile alone is optional and becomes an empty string when absent.
				if(dataObj.has("charMobile")) charMobile=dataObj.getString("charMobile");
				String charPhone1=dataObj.getString("charPhone1");
				String charPhone2=dataObj.getString("charPhone2");
				String charPhone3=dataObj.getString("charPhone3");
				String charUnitName=dataObj.getString("charUnitName");
				
				//显示
				tel_tv.setText(charLoginName);
				province_tv.setText(charProv);
				city_tv.setText(charCity);
				// The raw value is kept as the view's tag, while its text shows the formatted day.
				thrudate_tv.setTag(dtThruDate);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				// dtThruDate is read as epoch milliseconds and formatted in the device's time
				// zone, so "0" gives 1970-01-01 where the zone is UTC.
				String date = format.format(new Date(Long.parseLong(dtThruDate)));
				DataSp sp=DataSp.getInstance();
				sp.load(context);
				// The expiry mark uses the day difference cached in DataSp rather than the date
				// just received; -100000000 is skipped, and 0 or a negative value appends (已到期)
				// and turns the text red.
				int diffDay = sp.getDiffDay();
				if(diffDay!=-100000000 && diffDay<=0){
					date+="(已到期)";
					thrudate_tv.setTextColor(Color.RED);
				}
				thrudate_tv.setText(date);
				usertype_tv.setText("("+userTypeName+")");
				contact_tv.setText(charName);
				charmobile_tv.setText(charMobile);
				charphone1_tv.setText(charPhone1);
				charphone2_tv.setText(charPhone2);
				charphone3_tv.setText(charPhone3);
				unitname_tv.setText(charUnitName);
				
				//保存至快取
				sp.setHasInfo(true);
				sp.setCharLoginName(charLoginName);
				sp.setCharProv(charProv);
				sp.setCharCity(charCity);
				sp.setCharOtherCity(charOtherCity);
				sp.setCharName(charName);
				sp.setDtThruDate(dtThruDate);
				sp.setUserTypeName(userTypeName);
				sp.setCharMobile(charMobile);
				sp.setCharPhone1(charPhone1);
				sp.setCharPhone2(charPhone2);
				sp.setCharPhone3(charPhone3);
				sp.setUnitName(charUnitName);
				
				sp.save(context);
			} else {
				Toast.makeText(context, jo.getString("msg"), Toast.LENGTH_SHORT).show();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Failures are ignored; the views keep whatever they showed before.
	 */
	public void EPHUserInfoFailure(String result){}
	
	public void back(View v) {
		finish();
	}
	
	/**
	 * initData runs on every return to the screen so the icon and FavDao count reflect changes
	 * made elsewhere, then account info is requested again.
	 */
	@Override
	protected void onResume() {
		initData();
		
		//EPH帐户基本信息
		new ResponseUtils(context,Global.CODE_MYINFO).Response(Global.API_URL, LoadUserInfoJson(), false);
		super.onResume();
	}
	
	/**
	 * Asks the search command for one record with every filter empty, only to read the total count
	 * from the reply. info, froms and tos are each serialised to JSON strings inside data, and
	 * data is itself a string inside the outer object.
	 */
	private void MyInfoResponse(){	
		HashMap<String,Object> jsonObj = new HashMap<String,Object>();
		jsonObj.put("cmd", Global.CODE_SEARCH);
		jsonObj.put("key", Global.KEY);
		jsonObj.put("userId", Global.USERID);
		
		//data
		HashMap<String,Object> infoObj = new HashMap<String,Object>();
		infoObj.put("pageSize", "1");
		infoObj.put("lastRecordId", "");
		infoObj.put("intCol", "");
		infoObj.put("GoodsType", "");
		infoObj.put("GoodsWeight1", "");
		infoObj.put("GoodsWeight2", "");
		infoObj.put("GoodsVolumn1", "");
		infoObj.put("GoodsVolumn2", "");
		infoObj.put("TruckType", "");
		infoObj.put("TruckLength1", "");
		infoObj.put("TruckLength2", "");
		
		//from

		ArrayList<HashMap<String, Object>> fromList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> fromObj = new HashMap<String, Object>();
		fromObj.put("charProvFrom", "");
		fromObj.put("charCityFrom", "");
		fromObj.put("charOtherCityFrom", "");
		fromList.add(fromObj);
		
		//to
		ArrayList<HashMap<String, Object>> toList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> toObj = new HashMap<String, Object>();
		toObj.put("charProvTo", "");
		toObj.put("charCityTo", "");
		toObj.put("charOtherCityTo", "");
		toList.add(toObj);
		
		HashMap<String,Object> dataObj = new HashMap<String,Object>();
		dataObj.put("info", JSON.toJSONString(infoObj));
		dataObj.put("froms", JSON.toJSONString(fromList));
		dataObj.put("tos", JSON.toJSONString(toList));
		// intUserID repeats Global.USERID, the same id sent in the outer userId.
		dataObj.put("intUserID", Global.USERID);
					
		jsonObj.put("data", JSON.toJSONString(dataObj));
		String json = JSON.toJSONString(jsonObj);
		
		// The request runs on a background thread and its result returns to onPostExecute on the
		// main thread.
		new LoadDataTask().execute(json);
	}
	
	//加载异步任务
	private class LoadDataTask extends AsyncTask<String, Integer, String>{
		
	    @Override
	    protected String doInBackground(String... params) {
	    	// Stays null when the call did not get exactly one argument or when encoding, the
	    	// request or reading the stream throws; onPostExecute passes it through
	    	// Global.getString before comparing.
	    	String result=null;
			if(params.length==1){
				try {
					ArrayList<BasicNameValuePair> _params = new ArrayList<BasicNameValuePair>();
					// The JSON is URL-encoded as UTF-8 and posted as the single form field named
					// json.
					_params.add(new BasicNameValuePair("json",URLEncoder.encode(params[0],"UTF-8")));
					//userlog
					CountSp.getInstance().save(context, Global.CODE_SEARCH);
					
					InputStream	_inputStream = HttpUtil.getInputStream(Global.API_URL,_params,HttpUtil.METHOD_POST);
					//整理输入流success
					result=StringUtil.Inputstr2Str_Reader(_inputStream, "utf-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
	    }
	    @Override
	    protected void onPreExecute() {
	    	// Blanks the count on the main thread before the request starts.
	    	myinfocunt_tv.setText("");
	    	super.onPreExecute();
	    }
	    @Override
	    protected void onCancelled() {
	    	super.onCancelled();
	    }
	    @Override
	    protected void onPostExecute(String result) {
	    	// An empty answer blanks the count. Status "0" and the stale-key "-2" reach DoResult,
	    	// another status shows 0条, and a parse error leaves the text as onPreExecute set it.
	    	if(!Global.getString(result).equals("")){
		    	String status="";
				JSONObject jo;
				try {
					jo = new JSONObject(result);
					status=jo.getString("status");
					// msg is read only so that a reply without it throws and is treated as a parse
					// error.
					jo.getString("msg");
					if (status.equals("0") || status.equals("-2")) {
						DoResult(result);
					} else {
						myinfocunt_tv.setText("0条");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}else{
	    		myinfocunt_tv.setText("");
	    	}
	        super.onPostExecute(result);
	    }
	}
	
	/**
	 * Parses the reply again and requires msg. Status "-2" starts LoadKeyTask to fetch a new key
	 * and leaves the count blank; "0" shows count with 条, so "12" gives 12条, or 0条 when there is
	 * no data key; a JSON error, such as data without count, blanks the text.
	 */
	private void DoResult(String result){
		String status="";
		myinfocunt_tv.setText("");//清空
		try {
			JSONObject jo = new JSONObject(result);
			jo.getString("msg");
			status=jo.getString("status");
			if(status.equals("-2")){
				//key错误，重新获取key
				new LoadKeyTask(context).execute();
			}else if (status.equals("0")) {
				Message info = Message.obtain();
				Bundle b = new Bundle();
				if(!jo.has("data")){
					myinfocunt_tv.setText("0条");//没有数据
					return;
				}
				
				String myinfocount = jo.getString("count");
				
				myinfocunt_tv.setText(myinfocount+"条");
			}else{
				myinfocunt_tv.setText("0条");
			}
		} catch (JSONException e) {
			myinfocunt_tv.setText("");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 101 from any started screen closes this one too, whatever the request
		// code.
		if(resultCode==101){
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
		
}
