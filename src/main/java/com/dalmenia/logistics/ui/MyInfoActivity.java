/*
 * Shows the current user's own posted records in a paged pull-to-refresh list and lets the user
 * mark one open record as done. Response builds a search request, LoadDataTask posts it off the
 * main thread, and onPostExecute passes good replies to DoResult. DoResult hands the parsed page
 * to the handler, which appends the rows to the static dataList and its parallel boolList of check
 * flags. Done, Ok and Cancel switch a selection mode (visflag) on and off. In that mode,
 * confirming the dialog sends a status update. When that update returns status "0",
 * EPHInfoStatusSuccess marks the checked row done locally and leaves the mode.
 */
package com.dalmenia.logistics.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.dalmenia.logistics.db.FavHistoryDao;
import com.dalmenia.logistics.ui.sub.XListView;
import com.dalmenia.logistics.ui.sub.XListViewFooter;
import com.dalmenia.logistics.util.CountSp;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.HttpUtil;
import com.dalmenia.logistics.util.JsonUtil;
import com.dalmenia.logistics.util.LoadKeyTask;
import com.dalmenia.logistics.util.ResponseUtils;
import com.dalmenia.logistics.util.StringUtil;
import com.dalmenia.logistics.util.TipUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets pull-down refresh and pull-up load-more callbacks from the XListView through onRefresh and
 * onLoadMore.
 */
public class MyInfoActivity extends BaseActivity implements XListView.IXListViewListener {
	private Context context = this;
	
	private MyInfoAdapter adapter = null;
	
	/**
	 * The two lists are parallel: each row appended to dataList gets a false flag in boolList, and
	 * both are cleared together. They are static, so the rows outlive this activity instance.
	 */
	public static ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
	public static List<Boolean> boolList = new ArrayList<Boolean>();
	
	@ViewInject(R.id.myinfo_lv)
	private XListView myinfo_lv;
	
	@ViewInject(R.id.done_btn)
	private Button done_btn;
	
	@ViewInject(R.id.ok_btn)
	private Button ok_btn;
	
	@ViewInject(R.id.cancel_btn)
	private Button cancel_btn;
	
	
	/**
	 * Records whether the last request asked for the first page; the handler and onResume read it
	 * to decide when to show the "finished loading" toast.
	 */
	private boolean isNew = true;
	
	/**
	 * total is the server's row count from the last page reply; onResume scrolls the list back to
	 * position.
	 */
	public static int total = 0;
	public static int position = 0;
	/**
	 * True while in selection mode; checkboxes then show for open rows, and taps toggle a check
	 * instead of opening the detail screen.
	 */
	private boolean visflag = false;
	
	/**
	 * Null means no loading dialog is showing; the show and hide helpers use this as their flag.
	 */
	private ProgressDialog progressDialog = null;
	
	private LayoutInflater inflater;
	
	@OnClick(R.id.ok_btn)
	public void okBtnClick(View v){
		Ok();
	}
	
	@OnClick(R.id.cancel_btn)
	public void cancelBtnClick(View v){
		Cancel();
	}
	
	@OnClick(R.id.done_btn)
	public void doneBtnClick(View v){
		Done();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myinfo_activity);
		BaseApp.addActivity(this);
		// Injection fills the annotated view fields, so it must run before myinfo_lv or the
		// buttons are touched below.
		ViewUtils.inject(this);
		
		inflater = LayoutInflater.from(context);
		footerView =  myinfo_lv.mFooterView;
		// The footer's hint text later shows how many rows remain to load.
		page_tv = (TextView)footerView.findViewById(R.id.xlistview_footer_hint_textview);
		adapter = new MyInfoAdapter();
		myinfo_lv.setPullLoadEnable(true);
		myinfo_lv.setXListViewListener(this);
		// Sends the first-page request as soon as the screen is built.
		Response(isNew);
	}
	
	/**
	 * Mirrors selection mode: Done sets it, and Cancel and DoDoneResult clear it.
	 */
	private boolean delete = false;

	/**
	 * Returns the infoid of the first checked row, or "" when none is checked. Item clicks keep at
	 * most one flag true, so this is the selected row; e.g. flags [false,true,false] give
	 * dataList[1]'s infoid.
	 */
	private String hasCheckedId(){
		String id = "";
		for(int i = 0; i < boolList.size(); i++){
			if(boolList.get(i)){
				id = Global.getString(dataList.get(i).get("infoid"));
				break;
			}
		}
		return id;
	}
	
	@SuppressWarnings("deprecation")
	private void showDoneDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("成交提示");
		builder.setMessage("确定要成交吗？");
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton("确认成交", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new ResponseUtils(context,Global.CODE_INFODONE).Response(Global.API_URL, getDoneJson(),true);
			}
		});
		dialog = builder.create();
		dialog.show();
	}
	
	// 成交请求成功回调
	public void EPHInfoStatusSuccess(String result) {
		try {
			JSONObject jo=new JSONObject(result);
			String status=jo.getString("status");
			String msg=jo.getString("msg");
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			if(status.equals("0")){
				DoDoneResult();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks the matching row's intStatus as "1", so the adapter draws the done icon and hides its
	 * checkbox, and updates the local favourite record if one exists. It then leaves selection
	 * mode. The match must happen before the flags are cleared, because hasCheckedId reads
	 * boolList.
	 */
	private void DoDoneResult(){
		FavHistoryDao dao=new FavHistoryDao(context);
		for(int i=0;i<dataList.size();i++){
			String infoid=this.hasCheckedId();
			String itemId=String.valueOf(dataList.get(i).get("infoid"));
			if(itemId.equals(infoid)){
				dataList.get(i).put("intStatus", "1");
				adapter.notifyDataSetInvalidated();
				if(dao.favIsExists(infoid)){
					dao.updateStatus(infoid);
				}
				break;
			}
		}
		done_btn.setVisibility((dataList.size() == 0)?View.GONE:View.VISIBLE);
		visflag = false;
		for (int i = 0; i < boolList.size(); i++) {
			boolList.set(i, false);
		}
		donelayout.setVisibility(View.GONE);
		// With visflag now false, the button shows only if some row is still open.
		done_btn.setVisibility((canShowDoneBtn())?View.VISIBLE:View.GONE);
		delete = false;
	}
	
	public void EPHInfoStatusFailure(String result) {
		Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * cmd is the text after the first '|' in CODE_INFODONE, e.g. "a|b" gives "b". The data map is
	 * serialized to a string and nested inside the outer JSON.
	 */
	private String getDoneJson(){
		HashMap<String,Object> jsonObj = new HashMap<String, Object>();
		jsonObj.put("cmd", Global.CODE_INFODONE.split("[|]")[1]);
		jsonObj.put("key", Global.KEY);
		jsonObj.put("userId", Global.USERID);
		HashMap<String,Object> dataObj = new HashMap<String, Object>();
		String infoid = hasCheckedId();
		dataObj.put("id", infoid);
		dataObj.put("intStatus", "1");
		jsonObj.put("data", JSON.toJSONString(dataObj));
		return JSON.toJSONString(jsonObj);
	}
	
	/**
	 * Builds the same search body as Response for a next page without touching the lists. The
	 * cursor is the last row's "id", or "" when the list is empty.
	 */
	public static String NextPageJson(){
		HashMap<String,Object> jsonObj = new HashMap<String, Object>();
		jsonObj.put("cmd", Global.CODE_SEARCH);
		jsonObj.put("key", Global.KEY);
		jsonObj.put("userId", Global.USERID);
		
		HashMap<String,Object> infoObj = new HashMap<String, Object>();
		infoObj.put("pageSize", "10");
		String id = "";
		if(dataList != null && dataList.size() > 0){
			id = String.valueOf(dataList.get(dataList.size()-1).get("id"));
		}
		infoObj.put("lastRecordId", id);
		infoObj.put("intCol", "");
		infoObj.put("GoodsType", "");
		infoObj.put("GoodsWeight1", "");
		infoObj.put("GoodsWeight2", "");
		infoObj.put("GoodsVolumn1", "");
		infoObj.put("GoodsVolumn2", "");
		infoObj.put("TruckType", "");
		infoObj.put("TruckLength1", "");
		infoObj.put("TruckLength2", "");
		
		ArrayList<HashMap<String,Object>> fromList = new ArrayList<HashMap<String,Object>>();
		HashMap<String,Object> fromObj = new HashMap<String, Object>();
		fromObj.put("charProvFrom", "");
		fromObj.put("charCityFrom", "");
		fromObj.put("charOtherCityFrom", "");
		fromList.add(fromObj);
		
		ArrayList<HashMap<String,Object>> toList = new ArrayList<HashMap<String,Object>>();
		HashMap<String,Object> toObj = new HashMap<String, Object>();
		toObj.put("charProvTo", "");
		toObj.put("charCityTo", "");
		toObj.put("charOtherCityTo", "");
		toList.add(toObj);
		
		HashMap<String,Object> dataObj = new HashMap<String, Object>();
		dataObj.put("info", JSON.toJSONString(infoObj));
		dataObj.put("froms", JSON.toJSONString(fromList));
		dataObj.put("tos", JSON.toJSONString(toList));
		dataObj.put("intUserID", Global.USERID);
		
		jsonObj.put("data", JSON.toJSONString(dataObj));
		return JSON.toJSONString(jsonObj);
	}
	
	/**
	 * No-op on an empty list. Otherwise it clears all checks and redraws so checkboxes appear,
	 * shows the ok/cancel bar and hides the done button.
	 */
	private void Done(){
		if(boolList.size() == 0)
			return;
		visflag = true;
		for (int i = 0; i < boolList.size(); i++) {
			boolList.set(i, false);
		}
		adapter.notifyDataSetInvalidated();
		donelayout.setVisibility(View.VISIBLE);
		done_btn.setVisibility(View.GONE);
		delete = true;
	}
	
	/**
	 * Confirmation is offered only once a row is checked; otherwise the user is asked to pick one.
	 */
	private void Ok(){
		String infoid = hasCheckedId();
		if(!infoid.equals("")){
			showDoneDialog();
		}else{
			Toast.makeText(context, "请选择您要成交的信息", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Leaves selection mode without sending anything. The final done-button visibility comes from
	 * canShowDoneBtn.
	 */
	private void Cancel(){
		done_btn.setVisibility(View.VISIBLE);
		visflag = false;
		for (int i = 0; i < boolList.size(); i++) {
			boolList.set(i, false);
		}
		adapter.notifyDataSetInvalidated();
		donelayout.setVisibility(View.GONE);
		done_btn.setVisibility((canShowDoneBtn())?View.VISIBLE:View.GONE);
		delete = false;
	}
	
	@ViewInject(R.id.donelayout)
	private LinearLayout donelayout;
	
	private AlertDialog dialog;
	
	public void back(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(adapter!=null){
			adapter.notifyDataSetChanged();
			myinfo_lv.setSelection(position);
			
			if (!isNew && adapter.getCount() == MyInfoActivity.total) {
				Toast.makeText(context, "加载完毕", Toast.LENGTH_SHORT).show();
				myinfo_lv.setPullLoadEnable(false);
			} else {
				if (adapter.getCount() < MyInfoActivity.total) {
					myinfo_lv.setPullLoadEnable(true);
					page_tv.setText("点击查看下10条，剩余" + (MyInfoActivity.total - adapter.getCount()) + "条");
				} else
					myinfo_lv.setPullLoadEnable(false);
			}
			
		}
	}
	
	/**
	 * isNew clears dataList and boolList and sends an empty lastRecordId to get the first page.
	 * Otherwise the "id" of the last loaded row is the cursor for the next page.
	 */
	private void Response(boolean isNew) {
		// The parameter shadows the field; storing it tells the handler and onResume which kind of
		// request is pending.
		this.isNew = isNew; 
		HashMap<String,Object> jsonObj = new HashMap<String, Object>();
		jsonObj.put("cmd", Global.CODE_SEARCH);
		jsonObj.put("key", Global.KEY);
		jsonObj.put("userId", Global.USERID);
		HashMap<String,Object> infoObj = new HashMap<String, Object>();
		// A page size of 10 matches the "next 10" wording in the footer hint.
		infoObj.put("pageSize", "10");
		if (isNew) {
			dataList.clear();
			boolList.clear();
			infoObj.put("lastRecordId", "");
		} else {
			if(dataList.size() > 0){
				infoObj.put("lastRecordId", (isNew ? "" : Global.getString(dataList.get(dataList.size() - 1).get("id"))));
			}else{
				infoObj.put("lastRecordId","");
			}
		}
		
		// Every filter goes out empty; only the paging cursor and intUserID change between
		// requests.
		infoObj.put("intCol", "");
		infoObj.put("GoodsType", "");
		infoObj.put("GoodsWeight1", "");
		infoObj.put("GoodsWeight2", "");
		infoObj.put("GoodsVolumn1", "");
		infoObj.put("GoodsVolumn2", "");
		infoObj.put("TruckType", "");
		infoObj.put("TruckLength1", "");
		infoObj.put("TruckLength2", "");
		
		ArrayList<HashMap<String,Object>> fromList = new ArrayList<HashMap<String,Object>>();
		HashMap<String,Object> fromObj = new HashMap<String, Object>();
		fromObj.put("charProvFrom", "");
		fromObj.put("charCityFrom", "");
		fromObj.put("charOtherCityFrom", "");
		fromList.add(fromObj);
		
		ArrayList<HashMap<String,Object>> toList = new ArrayList<HashMap<String,Object>>();
		HashMap<String,Object> toObj = new HashMap<String, Object>();
		toObj.put("charProvTo", "");
		toObj.put("charCityTo", "");
		toObj.put("charOtherCityTo", "");
		toList.add(toObj);
		
		HashMap<String,Object> dataObj = new HashMap<String, Object>();
		// Each nested part is itself a JSON string, so data is JSON inside JSON.
		dataObj.put("info", JSON.toJSONString(infoObj));
		dataObj.put("froms", JSON.toJSONString(fromList));
		dataObj.put("tos", JSON.toJSONString(toList));
		dataObj.put("intUserID", Global.USERID);
		
		jsonObj.put("data", JSON.toJSONString(dataObj));
		String json = JSON.toJSONString(jsonObj);
		TipUtil.PrintLog("json", json);
		new LoadDataTask().execute(json);
	}
	
	/**
	 * The null check keeps a single dialog; calls made while one is showing do nothing.
	 */
	private void ShowLodingDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getResources().getString(R.string.xlistview_header_hint_loading));
			progressDialog.show();
		}
	}
	
	private void HiddenLodingDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	private TextView page_tv;
	
	private XListViewFooter footerView;
	
	/**
	 * Stops both the refresh and the load-more animations, whichever one started the request.
	 */
	private void onLoadFinish() {
		myinfo_lv.stopRefresh();
		myinfo_lv.stopLoadMore();
	}
	
	/**
	 * what 0 carries a page of rows plus the total count; what 1 carries a message to toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Bundle data = msg.getData();
			if (data != null) {
				switch (msg.what) {
					case 0:
						ArrayList<HashMap<String, String>> tempList = (ArrayList<HashMap<String, String>>) data.getSerializable("data");
						MyInfoActivity.total = data.getInt("count");
						// An empty page on load-more ends paging and returns before the
						// done-button update. An empty first page still goes on to bind the
						// adapter.
						if (tempList.size() == 0 && !isNew) {
							Toast.makeText(context, "加载完毕", Toast.LENGTH_SHORT).show();
							myinfo_lv.setPullLoadEnable(false);
							return;
						} else {
							for (int i = 0; i < tempList.size(); i++) {
								dataList.add(tempList.get(i));
								boolList.add(false);
							}
							adapter.notifyDataSetChanged();
							//赋值
							myinfo_lv.setAdapter(adapter);
							// E.g. total 23 with 20 rows loaded leaves load-more on with 3
							// remaining; at 23 it is turned off.
							if (adapter.getCount() < MyInfoActivity.total) {
								myinfo_lv.setPullLoadEnable(true);
								page_tv.setText("点击查看下10条，剩余" + (MyInfoActivity.total - adapter.getCount()) + "条");
							} else {
								myinfo_lv.setPullLoadEnable(false);
							}
							myinfo_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								
								@Override
								public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
									// The click position is one ahead of the dataList index:
									// position 1 maps to row 0.
									final int index = position - 1;
									// Tapping a checked row unchecks it; otherwise only this row
									// is checked. This keeps at most one flag true, which
									// hasCheckedId relies on.
									if (visflag) {
										boolean isCheck = boolList.get(index);
										if (isCheck) {
											boolList.set(index, false);
										} else {
											for (int j = 0; j < boolList.size(); j++) {
												if (j != index) {
													boolList.set(j, false);
												} else {
													boolList.set(j, true);
												}
											}
										}
										adapter.notifyDataSetInvalidated();
									} else {
										// Outside selection mode, opens the detail screen for this
										// row's index with an empty condition map.
										DataSp settings = DataSp.getInstance();
										settings.load(context);
										Intent intent = new Intent(context, SearchDetailActivity.class);
										HashMap<String, String> conditionMap = new HashMap<String, String>();
										intent.putExtra("condition", conditionMap);
										intent.putExtra("position", index);
										intent.putExtra("own", true);
										intent.putExtra("fav", false);
										intent.putExtra("page", true);
										startActivity(intent);
									}
								}
							});
						}
						// The done button appears only when a row is still open and selection mode
						// is off.
						done_btn.setVisibility((canShowDoneBtn())?View.VISIBLE:View.GONE);
					break;
					case 1:
						Toast.makeText(context, data.getString("text"), Toast.LENGTH_SHORT).show();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Status "-2" only starts a LoadKeyTask and shows no rows. Status "0" with data sends the
	 * parsed list and count to the handler; without data it toasts msg. Only JSONException is
	 * caught, so a non-numeric count throws out of this method.
	 */
	private void DoResult(String result) {
		TipUtil.PrintLog("resutl", result + "");
		// Load-more is turned back on before parsing; the handler turns it off again when paging
		// is complete.
		myinfo_lv.setPullLoadEnable(true);
		try {
			JSONObject jo = new JSONObject(result);
			String text = jo.getString("msg");
			String status = jo.getString("status");
			if(status.equals("-2")){
				new LoadKeyTask(context).execute();
			}else if(status.equals("0")){
				Message msg = Message.obtain();
				Bundle data = new Bundle();
				if (jo.has("data")) {
					data.putSerializable("data", (Serializable) JsonUtil.getList(jo.getString("data")));
					data.putInt("count", Integer.parseInt(jo.getString("count")));
					msg.what = 0;
					msg.setData(data);
					handler.sendMessage(msg);
				} else {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
			}else{
				Message msg = Message.obtain();
				msg.what = 1;
				Bundle data = new Bundle();
				data.putString("text", text);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		} catch(JSONException e) {
			Toast.makeText(context, "数据解析错误", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sends the JSON URL-encoded as a form field named "json" in a POST. It returns null when the
	 * argument count is not one or when any exception occurs.
	 */
	private  class LoadDataTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String s = null;
			if(params.length==1)
			try {
				ArrayList<BasicNameValuePair> _params = new ArrayList<BasicNameValuePair>();
				_params.add(new BasicNameValuePair("json", URLEncoder.encode(params[0], "UTF-8")));
				// Stores CODE_MYINFO through CountSp before each request is sent.
				CountSp.getInstance().save(context, Global.CODE_MYINFO);
				InputStream is = HttpUtil.getInputStream(Global.API_URL, _params, HttpUtil.METHOD_POST);
				s = StringUtil.Inputstr2Str_Reader(is, "utf-8");
			} catch(Exception e) {
				e.printStackTrace();
			}
			return s;
		}
		@Override
		protected void onPreExecute() {
			ShowLodingDialog();
			super.onPreExecute();
		}
		
		@Override
		protected void onCancelled() {
			HiddenLodingDialog();
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Hiding the dialog and stopping the list animations first ensures they end for every
			// outcome. A null or empty reply shows the network-error toast.
			HiddenLodingDialog();
			onLoadFinish();
			// Status "0" and the stale-key "-2" reach DoResult. Any other status just shows the
			// server's msg.
			if (!Global.getString(result).equals("")) {
				try {
					JSONObject jo = new JSONObject(result);
					String status = jo.getString("status");
					String msg = jo.getString("msg");
					if(status.equals("0") || status.equals("-2")){
						DoResult(result);
					}else{
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
				} catch(JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(context, "网络异常，请检查网络设置", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Reads the static lists directly; boolList must be at least as long as dataList, or getView
	 * fails on the missing flag.
	 */
	public class MyInfoAdapter extends BaseAdapter{
	
		class ViewHolder {
			TextView msg_tv;
			TextView time_tv;
			CheckBox cb;
		}
		
		@Override
		public int getCount() {
			return dataList.size();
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
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		/**
		 * Reuses the tagged ViewHolder for recycled rows. Icon choice: intCol "1" picks the huo
		 * pair and anything else the che pair; intStatus "1" picks the done variant. E.g. intCol
		 * "1" with intStatus "0" gives huo. A row without intCol throws.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView==null){
				convertView=inflater.inflate(R.layout.child_list, null);
				holder = new ViewHolder();
				holder.msg_tv = (TextView) convertView.findViewById(R.id.msg_tv);
				holder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
				holder.cb = (CheckBox) convertView.findViewById(R.id.checkBox);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String,String> item = dataList.get(position);
			String intStatus = Global.getString(item.get("intStatus"));
			int id = R.drawable.che_done;
			if(item.get("intCol").equals("1")){
				if(intStatus.equals("1")){
					id = R.drawable.huo_done;
				}else{
					id = R.drawable.huo;
				}
			}else{ //如果是车源
				if(intStatus.equals("1")){
					id = R.drawable.che_done;
				}else{
					id = R.drawable.che;
				}
			}
			Drawable drawableLeft = context.getResources().getDrawable(id);
		    // setCompoundDrawables draws using the drawable's bounds, so they are set to its
		    // minimum size first.
		    drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
			holder.msg_tv.setCompoundDrawables(drawableLeft, null, null, null); 
	        holder.msg_tv.setText(item.get("charName"));
	        holder.msg_tv.setTextSize(Global.fontSize);
	        holder.msg_tv.setTextColor(Global.openSkin?Color.WHITE:Color.BLACK);
	        
			holder.cb.setChecked(boolList.get(position));
			
			// In selection mode only rows with intStatus "0" show a checkbox, so done rows offer
			// no visible check.
			if(visflag){
				holder.cb.setVisibility((intStatus.equals("0"))?View.VISIBLE:View.GONE);
			}else{
				holder.cb.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		/**
		 * Colours red the first occurrence in charName of each non-empty map value. E.g. "Beijing
		 * to Tianjin" with a value "Tianjin" colours characters 11 up to 18.
		 */
		public SpannableString msg(HashMap<String,String> map,String charName){
			SpannableString ss = new SpannableString(charName);
			Set<String> set = map.keySet();  
	        for (Iterator<String> iter = set.iterator(); iter.hasNext();) {  
	        	String key = iter.next();
	        	String value = map.get(key);
	        	if(!TextUtils .isEmpty(value)){
	        		int start = charName.indexOf(value);
		            int end = start + value.length();
		            if(start>-1){
		            	ss.setSpan(new ForegroundColorSpan(Color.RED), start, end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		            }
	        	}
	        }
	        return ss;
		}
	}

	@Override
	public void onRefresh() {
		if(!Global.netCheck(context)){
			Toast .makeText(context, R.string.errorcode_net, Toast.LENGTH_SHORT).show();
			onLoadFinish();
		}else{
			myinfo_lv.setPullLoadEnable(false);
			dataList.clear();
			boolList.clear();
			adapter.notifyDataSetChanged();
			Response(true);
		}
	}

	@Override
	public void onLoadMore() {
		if(!Global.netCheck(context)){
			Toast .makeText(context, R.string.errorcode_net, Toast.LENGTH_SHORT).show();
			onLoadFinish();
		}else{
			Response(false);
		}
	}
	
	/**
	 * True only when selection mode is off and at least one row has intStatus "0". E.g. statuses
	 * ["1","0"] with visflag false give true, and an empty list gives false.
	 */
	private boolean canShowDoneBtn(){
		boolean show = false;
		if(dataList.size()>0){
			for(int i=0;i<dataList.size();i++){
				if(Global.getString(dataList.get(i).get("intStatus")).equals("0")){
					show =  (visflag)?false:true;
					break;
				}
			}
		}
		return show;
	}
}
