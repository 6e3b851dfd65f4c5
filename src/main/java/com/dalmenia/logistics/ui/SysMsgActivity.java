/*
 * Shows a paged list of system messages fetched from the server and opens a detail screen for a
 * tapped message. Response builds the request and starts LoadSysMsgTask, whose result goes through
 * DoResult to msgHandler, which appends rows to dataList and updates the footer. Pull-to-refresh
 * and load-more on the XListView call back into Response with isNew true or false. The isNew field
 * is shared between the request and the handler, so it must be set before each load.
 */
package com.dalmenia.logistics.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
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

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SysMsgActivity extends BaseActivity implements XListView.IXListViewListener {

	private Context context = this;
	private LayoutInflater inflater;

	private XListViewFooter footerView;
	private TextView page_tv;
	@ViewInject(R.id.message_lv)
	private XListView message_lv;

	private MessageListAdapter adapter;
	/**
	 * Backs the adapter; refresh clears it and each successful page appends to the end.
	 */
	private ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
	/**
	 * Records whether the latest request was a fresh load or a load-more, so the handler can tell
	 * an empty first page from the end of the list.
	 */
	private boolean isNew = true;

	private ProgressDialog progressDialog = null;

	@OnItemClick(R.id.message_lv)
	public void messageLvItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		DoItemClick(position);
	}

	/**
	 * List positions are one more than dataList indexes, so position 1 opens the first message;
	 * nothing happens while the list is empty.
	 */
	private void DoItemClick(int position) {
		if (dataList != null && dataList.size() > 0) {
			HashMap<String, String> map = dataList.get(position - 1);
			Intent intent = new Intent(context, SysMsgDetailActivity.class);
			Bundle data = new Bundle();
			data.putString("title", map.get("charTitle"));
			data.putString("time", map.get("sendTime"));
			data.putString("content", map.get("messageInfo"));
			intent.putExtra("data", data);
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sysmsg_activity);
		BaseApp.addActivity(this);
		ViewUtils.inject(this);

		inflater = LayoutInflater.from(this);
		footerView = message_lv.mFooterView;
		page_tv = (TextView) footerView
				.findViewById(R.id.xlistview_footer_hint_textview);
		adapter = new MessageListAdapter();
		message_lv.setAdapter(adapter);
		message_lv.setPullLoadEnable(true);
		message_lv.setXListViewListener(this);

		// The first load runs at startup without the network check that refresh and load-more do.
		Response(isNew);
	}

	public void back(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private class MessageListAdapter extends BaseAdapter {

		class ViewHolder {
			TextView time_tv;
			TextView title_tv;
			TextView detail_tv;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.child_sysmsg_list, null);
				holder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
				holder.title_tv = (TextView) convertView.findViewById(R.id.title_tv);
				holder.detail_tv = (TextView) convertView.findViewById(R.id.detail_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, String> obj = dataList.get(position);

			String timestr = Global.getString(obj.get("sendTime"));
			// Drops the last two characters of sendTime, so a 10-character value shows its first
			// 8; an empty value stays empty.
			holder.time_tv.setText(timestr.equals("") ? "" : timestr.substring(
					0, timestr.length() - 2));
			holder.time_tv.setTextColor(Global.openSkin ? Color.WHITE
					: Color.GRAY);
			holder.time_tv.setTextSize(Global.fontSize);
			
			holder.title_tv.setText(Global.getString(obj.get("charTitle")));
			holder.title_tv.setTextColor(Global.openSkin ? Color.WHITE
					: Color.BLACK);
			holder.title_tv.setTextSize(Global.fontSize);

			holder.detail_tv.setTextColor(Global.openSkin ? Color.WHITE
					: Color.BLACK);
			holder.detail_tv.setTextSize(Global.fontSize);

			return convertView;
		}
	}

	/**
	 * Paging uses the last loaded item's sendTime as a cursor: a fresh load sends an empty
	 * lastTime, and a load-more after 10 rows sends the 10th row's sendTime with pageSize 10.
	 */
	private void Response(boolean isNew) {
		this.isNew = isNew;
		// Clearing here makes dataList.size() zero below, so a fresh load always sends an empty
		// lastTime.
		if (isNew)
			dataList.clear();
		HashMap<String, Object> jsonObj = new HashMap<String, Object>();
		jsonObj.put("cmd", Global.CODE_SYS_MSG);
		jsonObj.put("key", Global.KEY);
		jsonObj.put("userId", Global.USERID);
		jsonObj.put("sysType", "android");
		HashMap<String, Object> dataObj = new HashMap<String, Object>();
		dataObj.put("pageSize", "10");
		if (dataList.size() > 0) {
			dataObj.put("lastTime",
					isNew ? "" : Global.getString(dataList.get(
							dataList.size() - 1).get("sendTime")));
		} else {
			dataObj.put("lastTime", "");
		}
		dataObj.put("msgType", "1");
		// The inner map is serialized to a JSON string first, so "data" is a string nested inside
		// the outer JSON.
		jsonObj.put("data", JSON.toJSONString(dataObj));
		String json = JSON.toJSONString(jsonObj);
		new LoadSysMsgTask().execute(json);
	}

	// 加载数据
	private class LoadSysMsgTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			if (params.length == 1) {
				try {
					ArrayList<BasicNameValuePair> _params = new ArrayList<BasicNameValuePair>();
					// The whole JSON request goes as one URL-encoded form field named "json" in a
					// POST.
					_params.add(new BasicNameValuePair("json", URLEncoder
							.encode(params[0], "UTF-8")));
					CountSp.getInstance().save(context,Global.CODE_SYS_MSG);
					result = StringUtil.Inputstr2Str_Reader(HttpUtil
							.getInputStream(Global.API_URL_EGC, _params, HttpUtil.METHOD_POST),
							"utf-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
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
			HiddenLodingDialog();
			// Stops the list's refresh and load-more indicators before parsing, so they also stop
			// on errors.
			onLoadFinish();
			if (!Global.getString(result).equals("")) {
				try {
					JSONObject jo = new JSONObject(result);
					String status = jo.getString("status");
					String msg = jo.getString("msg");
					// Status "-2" starts LoadKeyTask and returns without touching the list.
					if (jo.getString("status").equals("-2")) {
						new LoadKeyTask(context).execute();
						return;
					}
					if (status.equals("0")) {
						DoResult(result);
					} else {
						Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(context, "网络异常，请检查网络设置", Toast.LENGTH_SHORT)
						.show();
			}
			super.onPostExecute(result);
		}
	}

	private void ShowLodingDialog() {
		// Only one dialog exists at a time; a second show call while one is open does nothing.
		if (progressDialog == null) { // 如果 dialog 尚未被实例化
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getResources().getString(
					R.string.xlistview_header_hint_loading));
			progressDialog.show();
		}
	}

	private void HiddenLodingDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss(); // 将 进度条 dialog 取消掉
			// Resetting to null lets the next ShowLodingDialog create a new dialog.
			progressDialog = null;
		}
	}

	private void onLoadFinish() {
		message_lv.stopRefresh();
		message_lv.stopLoadMore();
		message_lv.setRefreshTime("刚刚");
	}

	@SuppressLint("HandlerLeak") private Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			if (data != null) {
				switch (msg.what) {
				case 0:
					ArrayList<HashMap<String, String>> tempList = (ArrayList<HashMap<String, String>>) data
							.getSerializable("data");
					int count = data.getInt("count");
					// An empty page counts as the end of the list only on load-more; an empty
					// fresh load falls through, appends nothing and updates the footer from the
					// total.
					if ((tempList.size() == 0) && !isNew) {
						Toast.makeText(context, "加载完毕", Toast.LENGTH_SHORT).show();
						message_lv.setPullLoadEnable(false);
					} else {
						for (int i = 0; i < tempList.size(); i++) {
							dataList.add(tempList.get(i));
						}
						adapter.notifyDataSetChanged();
						// The server's count is the total, so with count 25 and 10 rows shown,
						// load-more stays on and the footer reads 剩余15条; at 25 rows it turns off.
						if (adapter.getCount() < count) {
							message_lv.setPullLoadEnable(true);
							page_tv.setText("点击查看下10条，"
									+ "剩余"
									+ (count - adapter.getCount())
									+ "条");
						} else {
							message_lv.setPullLoadEnable(false);
						}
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

	private void DoResult(String result) {
		// Load-more is turned back on before parsing; the handler may turn it off again when the
		// last page is reached.
		message_lv.setPullLoadEnable(true);
		try {
			JSONObject jo = new JSONObject(result);
			String text = jo.getString("msg");
			String status = jo.getString("status");
			if (status.equals("-2")) {
				new LoadKeyTask(context).execute();
			} else if (status.equals("0")) {
				Message msg = Message.obtain();
				Bundle data = new Bundle();
				if (jo.has("data")) {
					data.putSerializable("data", JsonUtil.getList(jo
							.getString("data")));
					// A non-numeric count throws NumberFormatException, which this JSONException
					// catch does not handle.
					data.putInt("count",
							Integer.parseInt(jo.getString("count")));
					msg.what = 0;
					msg.setData(data);
					// The list and total travel in a Bundle to msgHandler, which appends them to
					// dataList.
					msgHandler.sendMessage(msg);
				} else {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
			} else {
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

	@Override
	public void onRefresh() {
		if (!Global.netCheck(context)) {
			Toast.makeText(context, R.string.errorcode_net, Toast.LENGTH_SHORT)
					.show();
			onLoadFinish();
		} else {
			// Load-more stays off while the fresh load runs, and the list is emptied at once so
			// stale rows are not shown.
			message_lv.setPullLoadEnable(false);
			dataList.clear();
			adapter.notifyDataSetChanged();
			Response(true);
		}
	}

	@Override
	public void onLoadMore() {
		if (!Global.netCheck(context)) {
			Toast.makeText(context, R.string.errorcode_net, Toast.LENGTH_SHORT)
					.show();
			onLoadFinish();
		} else {
			Response(false);
		}
	}
}
