/*
 * Shows business messages in a paged, pull-to-refresh XListView. Response builds a JSON request
 * holding a command, the key, the user id and a nested data payload with page size and paging
 * cursor, then LoadSysMsgTask posts it off the main thread and checks the reply's status on the UI
 * thread. A "0" status goes to DoResult, which passes the parsed rows and the total count to
 * msgHandler. msgHandler appends the rows to dataList and decides whether loading more stays
 * enabled. dataList and isNew are shared by the request builder, the handler and the adapter, so
 * each new request must set isNew before its reply arrives.
 */
package com.dalmenia.logistics.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.ui.sub.XListView;
import com.dalmenia.logistics.ui.sub.XListViewFooter;
import com.dalmenia.logistics.util.CountSp;
import com.dalmenia.logistics.util.HttpUtil;
import com.dalmenia.logistics.util.JsonUtil;
import com.dalmenia.logistics.util.LoadKeyTask;
import com.dalmenia.logistics.util.StringUtil;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessMsgActivity extends BaseActivity  implements XListView.IXListViewListener{

	private Context context = this;
	@ViewInject(R.id.businessmsg_lv) private XListView businessmsg_lv;
	private ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
	private MessageListAdapter adapter;
	/**
	 * True when the current request replaces the list rather than extending it. The handler uses
	 * it to tell an empty first page apart from the end of paging.
	 */
	private boolean isNew = true;
	/**
	 * Non-null only while a loading dialog is on screen.
	 */
	private ProgressDialog progressDialog = null;
	private LayoutInflater inflater;
	private XListViewFooter footerView;
	/**
	 * The footer's hint text, reused to show how many messages remain.
	 */
	private TextView page_tv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.businessmsg_activity);
		BaseApp.addActivity(this);
		
		ViewUtils.inject(this);
		inflater = LayoutInflater.from(this);
		
		// The footer is taken from XListView's own field, so its hint view can be rewritten here.
		footerView = businessmsg_lv.mFooterView;
		page_tv = (TextView)footerView.findViewById(R.id.xlistview_footer_hint_textview);
		adapter = new MessageListAdapter();
		businessmsg_lv.setAdapter(adapter);
		businessmsg_lv.setPullLoadEnable(true);
		businessmsg_lv.setXListViewListener(this);
		
		Response(isNew);
	}
	
	public void back(View v) {
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * A new request clears dataList first, so the cursor check below then sees an empty list and
	 * sends an empty lastTime. A load-more request sends the sendTime of the last row already
	 * shown. For example, with 10 rows loaded, lastTime is row 10's sendTime.
	 */
	private void Response(boolean isNew) {
		this.isNew = isNew;
		if (isNew) {
			dataList.clear();
		}
		HashMap<String, Object> JsonObj = new HashMap<String, Object>();
		JsonObj.put("cmd", Global.CODE_SYS_MSG);
		JsonObj.put("key", Global.KEY);
		JsonObj.put("userId", Global.USERID);
		JsonObj.put("sysType", "android");

		HashMap<String, Object> DataObj = new HashMap<String, Object>();
		DataObj.put("pageSize", "10");
		if(dataList.size() > 0) {
			DataObj.put("lastTime", isNew ? "" : Global.getString(dataList.get(dataList.size() - 1).get("sendTime")));
		} else {
			DataObj.put("lastTime", "");
		}
		DataObj.put("msgType", "0,2");		
		// The data map is serialized to a string and nested inside the outer JSON, so the payload
		// is encoded twice.
		JsonObj.put("data", JSON.toJSONString(DataObj));
		String json = JSON.toJSONString(JsonObj);	
		new LoadSysMsgTask().execute(json);
	}
	
	private class LoadSysMsgTask extends AsyncTask<String, Integer, String> {
		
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
		protected String doInBackground(String... params) {
			String result = null;
			// Any other argument count leaves result null, which onPostExecute reports as a
			// network error.
			if (params.length == 1) {
				try {
					ArrayList<BasicNameValuePair> _params = new ArrayList<BasicNameValuePair>();
					_params.add(new BasicNameValuePair("json", URLEncoder.encode(params[0], "UTF-8")));	
					//开始计数
					CountSp.getInstance().save(context, Global.CODE_SYS_MSG);
					InputStream is = HttpUtil.getInputStream(Global.API_URL_EGC, _params, HttpUtil.METHOD_POST);
					result = StringUtil.Inputstr2Str_Reader(is, "utf-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		
		}
		@Override
		protected void onPostExecute(String result) {
			// The dialog and the list's refresh indicators are reset before the result is
			// inspected, so they stop even on error paths.
			HiddenLodingDialog();
			onLoadFinish();
			if (!Global.getString(result).equals("")) {
				try {
					JSONObject jo = new JSONObject(result);
					String status = jo.getString("status");
					String msg = jo.getString("msg");
					
					// A "-2" status starts LoadKeyTask and drops this response; the list is not
					// reloaded here.
					if (jo.getString("status").equals("-2")) {
						new LoadKeyTask(context).execute();
						return;
					}
					if (status.equals("0")) {
						DoResult(result);	
					}else {
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else {
				// A null or empty body means no usable reply was received.
				Toast.makeText(context, "网络异常，请检查网络设置", Toast.LENGTH_SHORT).show();
			}
			
			super.onPostExecute(result);
		}
		
	}
	/**
	 * A dialog is only created when none is showing, so overlapping loads share one dialog.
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
	
	private void onLoadFinish() {
		businessmsg_lv.stopRefresh();
		businessmsg_lv.stopLoadMore();
		businessmsg_lv.setRefreshTime("刚刚");
	}
	
	/**
	 * Re-parses the reply. With a data field, the rows and the total count go to msgHandler as
	 * what 0. Without one, the server's msg is toasted. Any status other than "-2" or "0" is sent
	 * to the handler as what 1.
	 */
	private void DoResult(String result) {
		// Load-more is re-enabled first; the handler then decides whether it stays on.
		businessmsg_lv.setPullLoadEnable(true);
		try {
			JSONObject jo = new JSONObject(result);
			String text = jo.getString("msg");
			String status = jo.getString("status");
			if (status.equals("-2")) {
				new LoadKeyTask(context).execute();				
			}else if (status.equals("0")) {
				Message msg = Message.obtain();
				Bundle data = new Bundle();
				if (jo.has("data")) {
					data.putSerializable("data", JsonUtil.getList(jo.getString("data")));	
					data.putInt("count", Integer.parseInt(jo.getString("count")));
					msg.what = 0;
					msg.setData(data);
					msgHandler.sendMessage(msg);
				}else {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}			
			}else {
				Message msg = Message.obtain();
				msg.what = 1;
				Bundle data = new Bundle();
				data.putString("text", text);
				msg.setData(data);
				msgHandler.sendMessage(msg);
			}
		} catch (JSONException e) {
			Toast.makeText(context, "数据解析错误", Toast.LENGTH_SHORT).show();
		}
	}
		
	@SuppressLint("HandlerLeak")
	private Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			if (data != null) {
				switch (msg.what) {
				case 0:
					@SuppressWarnings("unchecked")
					ArrayList<HashMap<String, String>> tempList = (ArrayList<HashMap<String, String>>) data.getSerializable("data");
					int count = data.getInt("count");
					
					// An empty page on load-more marks the end of paging. An empty first page
					// falls through and shows an empty list.
					if (tempList.size() == 0 && !isNew) {
						Toast.makeText(context, "加载完毕", Toast.LENGTH_SHORT).show();
						businessmsg_lv.setPullLoadEnable(false);
						return;
					}
					for (int i = 0; i < tempList.size(); i++) {
						dataList.add(tempList.get(i));
					}
					adapter.notifyDataSetChanged();
					// For example, with a count of 25 and 20 rows shown, load-more stays on and
					// the footer reports 5 remaining. At 25 rows it is turned off.
					if (adapter.getCount() < count) {
						businessmsg_lv.setPullLoadEnable(true);
						page_tv.setText("点击查看下10条，剩余" + (count - adapter.getCount()) + "条");
					}else {
						businessmsg_lv.setPullLoadEnable(false);
					}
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
	 * Binds each row of dataList to a recycled row view.
	 */
	private class MessageListAdapter extends BaseAdapter {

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
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflates the row once and caches its child views in a ViewHolder stored as the
			// view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.child_businessmsg_list, null);				
				
				holder.msgtime_tv = (TextView)convertView.findViewById(R.id.msgtime_tv);
				holder.msgtitle_tv = (TextView)convertView.findViewById(R.id.msgtitle_tv);
				holder.message_web = (WebView)convertView.findViewById(R.id.message_web);
				
				holder.operate_rl = (RelativeLayout)convertView.findViewById(R.id.operate_rl);
				holder.ok_btn = (Button)convertView.findViewById(R.id.ok_btn);
				holder.no_btn = (Button)convertView.findViewById(R.id.no_btn);
								
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			HashMap<String, String> obj = dataList.get(position);
			
			String timestr = Global.getString(obj.get("sendTime"));
			// Drops the last two characters of sendTime when the value is non-empty.
			holder.msgtime_tv.setText(timestr.equals("") ? "" : timestr.substring(0, timestr.length() - 2));
			
			String title = Global.getString(obj.get("charTitle"));
			String sysType = Global.getString(obj.get("sysType"));

			// Known sysType codes replace charTitle with fixed labels; any other code keeps
			// charTitle.
			if (sysType.equals("1")) {
				title = "系统公告";
			}else if (sysType.equals("51")) {
				title = "报价消息";
			}else if (sysType.equals("52")) {
				title = "任务消息";
			}else if (sysType.equals("53")) {
				title = "车辆消息";
			}else if (sysType.equals("54")) {
				title = "人脉消息";
			}else if (sysType.equals("55")) {
				title = "添加个体车申请";
			}else if (sysType.equals("2")) {
				title = "软件升级消息";
			}			
			
			holder.msgtitle_tv.setText(title);
			
			// Colours follow Global.openSkin and sizes follow Global.fontSize. These are reapplied
			// on every bind because row views are recycled.
			holder.msgtime_tv.setTextColor(Global.openSkin?Color.WHITE:Color.GRAY);
			holder.msgtime_tv.setTextSize(Global.fontSize);
			holder.msgtitle_tv.setTextColor(Global.openSkin?Color.WHITE:Color.BLACK);
			holder.msgtitle_tv.setTextSize(Global.fontSize);
			
			String text = Global.getString(obj.get("messageInfo"));
			// messageInfo is rendered as HTML with no base URL and with JavaScript enabled.
			holder.message_web.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
			holder.message_web.getSettings().setJavaScriptEnabled(true); 				
			holder.message_web.setWebChromeClient(new WebChromeClient());
			
			String applyStatus = Global.getString(obj.get("applyStatus"));
			// The accept and reject row is shown only when applyStatus is "0".
			holder.operate_rl.setVisibility(applyStatus.equals("0") ? View.VISIBLE : View.GONE);
			
			return convertView;
		}
		
		class ViewHolder {
			TextView msgtime_tv;
			TextView msgtitle_tv;
			WebView  message_web;
			
			RelativeLayout operate_rl;
			Button ok_btn;
			Button no_btn;

		}
	}

	@Override
	public void onRefresh() {
		// When offline, the spinners are stopped and the current list is kept.
		if (!Global.netCheck(context)) {
			Toast.makeText(context,R.string.errorcode_net, Toast.LENGTH_SHORT).show();
			onLoadFinish();
			return;
		}
		// Clears the list on screen at once and disables load-more until the first page arrives.
		businessmsg_lv.setPullLoadEnable(false);
		dataList.clear();
		adapter.notifyDataSetChanged();
		Response(true);
	}

	@Override
	public void onLoadMore() {
		if (!Global.netCheck(context)) {
			Toast.makeText(context,R.string.errorcode_net, Toast.LENGTH_SHORT).show();
			onLoadFinish();
			return;
		}
		// Keeps the existing rows and sends the last row's sendTime as the cursor.
		Response(false);
	}
}
