/*
 * Shows one listing record in detail. The record is either a favourite passed in the launching
 * Intent or the entry at a position in the static dataList of SearchActivity or MyInfoActivity,
 * chosen by the "own" extra. initData fills the text views and builds one dial button per
 * comma-separated phone number. It then uses the DataSp settings to decide whether the contact and
 * phones are shown, masked, or replaced by a tappable notice. Prev and Next move position through
 * the shared list; when Next passes the loaded entries, LoadDataTask posts the next-page query,
 * and its handler appends the returned records to that list before showing the new position.
 */
package com.dalmenia.logistics.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.db.FavHistoryDao;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.DialogUtil;
import com.dalmenia.logistics.util.HttpUtil;
import com.dalmenia.logistics.util.JsonUtil;
import com.dalmenia.logistics.util.StringUtil;
import com.dalmenia.logistics.util.SystemApi;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索结果信息详情显示
 */
public class SearchDetailActivity extends BaseActivity implements OnClickListener{
	private TextView infoid_tv,detail_tv,publishtime_tv,person_tv,page_tv,datetip_tv;
	private LinearLayout tel_ll,content_ll;
	private Button back_btn,next_btn,prev_btn,fav_btn;
	private ScrollView scroll;
	private TableRow tel_tr;
	private RelativeLayout page_ll;
	private Context context = this;
	/**
	 * conditionMap holds the search conditions whose values msg() colours in the detail text;
	 * favObj, when set, is a favourite record that replaces the list entry and turns off paging.
	 */
	private HashMap<String, String> conditionMap = null,favObj = null;
	/**
	 * Index of the shown record in the shared dataList; Next and Prev change it before calling
	 * initData, and LoadDataTask's failure paths step it back.
	 */
	private int position = 0;
	/**
	 * The list record currently shown, kept so onSaveInstanceState can store it; being static, it
	 * is shared by every instance of this activity.
	 */
	static HashMap<String, String> obj;
	private boolean pageNext = true;
	/**
	 * allFav and allPage come from the launching Intent and set the initial visibility of the
	 * favourite button and the bottom paging bar in initView.
	 */
	private boolean allFav = false;
	private boolean allPage = false;
	/**
	 * Picks MyInfoActivity (true) or SearchActivity (false) as the source of dataList, total,
	 * position and NextPageJson.
	 */
	private boolean own = false;
	private FavHistoryDao dao;
	/**
	 * Service phone shown in the notice; kept in a field so the notice's click listener dials the
	 * value read most recently in initData.
	 */
	private String tel = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_detail_activity);
		BaseApp.addActivity(this);
		//全局变量判断此次请求为收藏记录查询的详细
		favObj = (HashMap<String, String>) getIntent().getSerializableExtra("favObj");
		// Search conditions used by msg() to colour matching text; when absent, msg() leaves the
		// text uncoloured.
		conditionMap = (HashMap<String, String>) getIntent().getSerializableExtra("condition");
		position = getIntent().getIntExtra("position", 0);
		allFav = getIntent().getBooleanExtra("fav", false);
		allPage = getIntent().getBooleanExtra("page", false);
		//判断请求的信息为我的信息还是查询信息
		own = getIntent().getBooleanExtra("own", false);
		// Extras must be read before initView, which uses allFav, allPage and position for initial
		// visibility, and initView must run before initData, which writes into the views it looks
		// up.
		dao = new FavHistoryDao(this);
		initView();
		initData(position);
	}
	
	
	/**
	 * 检查权限
	 */
	private void checkPower(){
		DataSp settings = DataSp.getInstance();
		settings.load(context);
		int diffDay = settings.getDiffDay();
		String tel = Global.getString(settings.getTel());
		if(diffDay != -100000000){
			if(diffDay <= 0){
				DialogUtil.showDiffDayNotice(context,"服务已到期，请联系"+tel+"续费。","关闭","马上续费",tel);
			}else if(diffDay <= 7){
				DialogUtil.showDiffDayNotice(context,"您距服务到期还有"+diffDay+"天，请联系"+tel+"续费。","关闭","马上续费",tel);
			}
		}
	}
	
	
	
	/**
	 * 初始化列表数据
	 * @param position
	 */
	private void initData(int position) {
		// Favourite mode: the record comes from the Intent, so neither the shared list nor paging
		// is used.
		if(favObj != null){
			infoid_tv.setText(favObj.get("id"));//编号
			detail_tv.setText(favObj.get("oldName"));//所有条件--详细
			String favPerson = favObj.get("charContactor") +"("+favObj.get("charPostCity") + ")";
			person_tv.setText(favPerson);//联系人
			publishtime_tv.setText(StringUtil.getDate(favObj.get("dtInfo")));//信息发布时间
			//联系电话处理
			String tels = favObj.get("charTel");
			if (!TextUtils.isEmpty(tels)) {
				tel_ll.removeAllViews();
				// Each comma-separated number becomes its own full-width button; empty pieces are
				// skipped, so "123,,456" yields two buttons.
				final String[] arrays = tels.split(",");
				for(int i=0;i<arrays.length;i++){
					final String number=arrays[i];
					if(!TextUtils.isEmpty(number)){
						Button but=new Button(this);
						but.setText(number);
						but.setTextColor(Color.BLACK);
						but.setTextSize(Global.fontSize);
						
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						lp.setMargins(0, 8, 0, 0);
						but.setLayoutParams(lp);

						but.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								try {
									// A failure of SystemApi.dial is reported with a toast instead
									// of ending the screen.
									SystemApi.dial(SearchDetailActivity.this , number);
								} catch (Exception e) {
									Toast.makeText(SearchDetailActivity.this, "调用拨号盘失败", Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
							}
						});
						but.invalidate();
						tel_ll.addView(but);
					}
				}
			}
			person_tv.setText(favPerson);//联系人 + 电话隐藏
			DataSp settings = DataSp.getInstance();
			settings.load(this);
			int diffDay = settings.getDiffDay();
			// Contacts are shown only when the settings allow phone viewing and diffDay is
			// positive; otherwise the name is masked and a notice with the service phone is shown.
			if(settings.isBitIfLookPhone() && diffDay > 0){
				String intStatus = Global.getString(favObj.get("intStatus"));//1-成交
				// intStatus "1" marks a closed deal, so contact and phones stay hidden even for
				// users allowed to see them.
				if(intStatus.equals("1")){
					person_tv.setText("***");
					person_tv.setTextColor(Color.GRAY);
					tel_tr.setVisibility(View.GONE);//电话区域隐藏
					person_tv.setText("***");
					page_ll.setVisibility(View.VISIBLE);//底部工具栏显示
					datetip_tv.setVisibility(View.VISIBLE);//提示内容显示
					datetip_tv.setText("该信息已成交");
					datetip_tv.setTextColor(Color.GRAY);
					datetip_tv.setGravity(Gravity.CENTER);
				}else{
					person_tv.setText(favPerson);
					person_tv.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);
					tel_tr.setVisibility(View.VISIBLE);//电话区域显示
					datetip_tv.setVisibility(View.GONE);//提示内容隐藏
				}
			}else{
				person_tv.setText("***");
				person_tv.setTextColor(Color.GRAY);
				tel_tr.setVisibility(View.GONE);//电话区域隐藏
				datetip_tv.setVisibility(View.VISIBLE);//提示内容显示
				datetip_tv.setTextColor(Color.GRAY);
				tel = Global.getString(settings.getTel());
				String longStr = "您没有查看联系电话权限，请联系电话"+tel+"咨询。";
				// The expiry wording replaces the no-permission wording when diffDay is zero or
				// negative, except for exactly -100000000, which keeps the no-permission text.
				if(diffDay <= 0 && diffDay > -100000000){
					longStr = "服务已到期，请联系电话"+tel+"续费。";	
				}
				SpannableString ss = new SpannableString(longStr);
				// Colours and underlines the first occurrence of the service phone so it reads as
				// a link; no span is added when the phone is not found in the text.
				int start = longStr.indexOf(tel);
				int end = start + tel.length();
				if(start > -1){
					ss.setSpan(new ForegroundColorSpan(Color.parseColor("#47AAEC")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ss.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				datetip_tv.setText(ss);
		    	datetip_tv.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_DIAL, 
					    		 Uri.parse("tel:"+tel));
			    	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			    	    startActivity(intent);
					}
		    	});
			}
			// Runs after every branch above, so in favourite mode the paging bar ends hidden even
			// where the closed-deal branch made it visible.
			page_ll.setVisibility(View.GONE);
		}else{
			try {
				// Writing position back to the list activity's static field keeps that screen on
				// the record last viewed here.
				if(own){
					MyInfoActivity.position = position;
				}else{
					SearchActivity.position = position;
				}
				// An index outside dataList throws here and is caught below, which closes the
				// activity.
				obj = own ? MyInfoActivity.dataList.get(position) : SearchActivity.dataList.get(position);
				infoid_tv.setText(Global.getString(obj.get("infoid")));//编号
				detail_tv.setText(msg(obj.get("oldName"), conditionMap));//所有条件--详细
				String person = obj.get("charContactor") + "("+obj.get("charPostCity")+")";
				publishtime_tv.setText(StringUtil.getDate(obj.get("dtInfo")));//信息发布时间
				//联系电话处理
				String tels = obj.get("charTel");
				// Cleared before the emptiness check because paging reuses this container; without
				// it a record with no phones would still show the previous record's buttons.
				tel_ll.removeAllViews();
				if (!TextUtils.isEmpty(tels)) {
					final String[] arrays = tels.split(",");
					for(int i=0;i<arrays.length;i++){
						final String number=arrays[i];
						if(!TextUtils.isEmpty(number)){
							Button but=new Button(this);
							but.setText(number);
							but.setTextColor(Color.BLACK);
							but.setTextSize(Global.fontSize);
							
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							lp.setMargins(0, 8, 0, 0);
							but.setLayoutParams(lp);

							but.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									try {
										SystemApi.dial(SearchDetailActivity.this , number);
									} catch (Exception e) {
										Toast.makeText(SearchDetailActivity.this, "调用拨号盘失败", Toast.LENGTH_SHORT).show();
										e.printStackTrace();
									}
								}
							});
							but.invalidate();
							tel_ll.addView(but);
						}
					}
				}
				person_tv.setText(person);//联系人 + 电话隐藏
				DataSp settings = DataSp.getInstance();
				settings.load(this);
				int diffDay = settings.getDiffDay();
				if(settings.isBitIfLookPhone() && diffDay > 0){
					String intStatus = Global.getString(obj.get("intStatus"));//1-成交
					if(intStatus.equals("1")){
						person_tv.setText("***");
						person_tv.setTextColor(Color.GRAY);
						tel_tr.setVisibility(View.GONE);//电话区域隐藏
						person_tv.setText("***");
						page_ll.setVisibility(View.VISIBLE);//底部工具栏显示
						datetip_tv.setVisibility(View.VISIBLE);//提示内容显示
						datetip_tv.setText("该信息已成交");
						datetip_tv.setTextColor(Color.GRAY);
						datetip_tv.setGravity(Gravity.CENTER);
					}else{
						person_tv.setText(person);
						person_tv.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);
						tel_tr.setVisibility(View.VISIBLE);//电话区域显示
						page_ll.setVisibility(View.VISIBLE);//底部工具栏显示
						datetip_tv.setVisibility(View.GONE);//提示内容隐藏
					}
				}else{
					person_tv.setText("***");
					person_tv.setTextColor(Color.GRAY);
					tel_tr.setVisibility(View.GONE);//电话区域隐藏
					page_ll.setVisibility(View.VISIBLE);//底部工具栏显示
					datetip_tv.setVisibility(View.VISIBLE);//提示内容显示
					datetip_tv.setTextColor(Color.GRAY);
					tel = Global.getString(settings.getTel());
					String longStr = "您没有查看联系电话权限，请联系电话"+tel+"咨询。";
					if(diffDay <= 0 && diffDay > -100000000){
						longStr = "服务已到期，请联系电话"+tel+"续费。";	
					}
					SpannableString ss = new SpannableString(longStr);
					int start = longStr.indexOf(tel);
					int end = start + tel.length();
					if(start > -1){
						ss.setSpan(new ForegroundColorSpan(Color.parseColor("#47AAEC")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ss.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					datetip_tv.setText(ss);
			    	datetip_tv.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_DIAL, 
						    		 Uri.parse("tel:"+tel));
				    	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				    	    startActivity(intent);
						}
			    	});
				}
				// For example, position 0 with total 25 shows "1/25"; at position 24 the test 25
				// >= 25 hides Next, and Prev is hidden only at position 0.
				page_tv.setText((position + 1) + "/" +(own ? MyInfoActivity.total : SearchActivity.total));//页码
				next_btn.setVisibility(position + 1 >= (own ? MyInfoActivity.total : SearchActivity.total) ? View.GONE : View.VISIBLE);
				prev_btn.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
				// Paging reuses the same scroll view, so it is reset to the top for each record.
				scroll.scrollTo(0, 0);
			} catch (Exception e) {
				// Any failure while reading or showing the list entry ends the activity instead of
				// leaving a partly filled screen.
				finish();
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the mode flags, position and current record so onRestoreInstanceState can rebuild
		// the screen.
		outState.putSerializable("favObj", favObj);
		outState.putSerializable("conditionMap", conditionMap);
		outState.putInt("position", position);
		outState.putBoolean("allFav", allFav);
		outState.putBoolean("allPage", allPage);
		outState.putBoolean("own", own);
		outState.putSerializable("obj", obj);
		super.onSaveInstanceState(outState);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		favObj = (HashMap<String, String>) savedInstanceState.getSerializable("favObj");
		conditionMap = (HashMap<String, String>) savedInstanceState.getSerializable("conditionMap");
		obj = (HashMap<String, String>) savedInstanceState.getSerializable("obj");
		position = savedInstanceState.getInt("position");
		allFav = savedInstanceState.getBoolean("allFav");
		allPage = savedInstanceState.getBoolean("allPage");
		own = savedInstanceState.getBoolean("own");
		// Views already exist from onCreate, so initData can refill them; in list mode it re-reads
		// the entry from dataList at the restored position.
		initData(position);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		scroll = (ScrollView) findViewById(R.id.scroll);
		content_ll = (LinearLayout) findViewById(R.id.content_ll);
		infoid_tv = (TextView) findViewById(R.id.infoid_tv);
		detail_tv = (TextView) findViewById(R.id.detail_tv);
		publishtime_tv = (TextView) findViewById(R.id.publishtime_tv);
		person_tv = (TextView) findViewById(R.id.person_tv);
		tel_ll = (LinearLayout) findViewById(R.id.tel_ll);
		back_btn = (Button) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		fav_btn = (Button) findViewById(R.id.fav_btn);
		fav_btn.setOnClickListener(this);
		fav_btn.setVisibility(allFav ? View.VISIBLE : View.GONE);//0 正常显示  8控件隐藏
		page_ll = (RelativeLayout) findViewById(R.id.page_ll);
		page_ll.setVisibility(allPage ? View.VISIBLE : View.GONE);
		prev_btn = (Button) findViewById(R.id.prev_btn);
		prev_btn.setOnClickListener(this);
		// Prev gets its initial state from the starting position here, while Next's visibility is
		// left to initData, which compares against total.
		prev_btn.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
		next_btn = (Button) findViewById(R.id.next_btn);
		next_btn.setOnClickListener(this);
		page_tv = (TextView) findViewById(R.id.page_tv);
		datetip_tv = (TextView) findViewById(R.id.datetip_tv);
		tel_tr = (TableRow) findViewById(R.id.tel_tr);
		page_ll = (RelativeLayout) findViewById(R.id.page_ll);
		// SetFont touches page_tv, prev_btn and next_btn, so it must stay after they are looked
		// up.
		SetFont();
	}
	
	/**
	 * 设置控件字体大小
	 */
	private void SetFont(){
		//此TableLayout为包含TextView的布局
		TableLayout table= (TableLayout) findViewById(R.id.table);
		// Only views that are direct children of a TableRow directly under the table are resized,
		// Buttons included since Button extends TextView; deeper views keep their size.
		for(int i=0;i<table.getChildCount();i++) {
			View rowView = table.getChildAt(i);
			if (rowView instanceof TableRow) {//获取TableLayout的直接下属节点，确定是否是TableRow
				TableRow rowv = (TableRow) rowView;///如果是TableRow的话继续遍历
				for(int j=0;j<rowv.getChildCount();j++) {
					if(rowv.getChildAt(j) instanceof TextView ){//获取到TextView对象
						((TextView) rowv.getChildAt(j)).setTextSize(Global.fontSize);//设置大小
					} 
				}
			}
		}
		page_tv.setTextSize(Global.fontSize);
		prev_btn.setTextSize(Global.fontSize);
		next_btn.setTextSize(Global.fontSize);
	}
	
	
	/**
	 * Returns oldName with the first occurrence of each non-empty condition value coloured red;
	 * for example "A to B 10t" with a value "B" gets a span from 5 to 6. Empty values and values
	 * not found add no span, and a null conditionMap returns the text unchanged.
	 */
	public SpannableString msg(String oldName,HashMap<String, String> conditionMap){
		SpannableString ss = new SpannableString(oldName);
		if(conditionMap != null){
			Set<String> set = conditionMap.keySet(); 
			Iterator<String> iter=set.iterator();
			while(iter.hasNext()){   
				String key = iter.next();
				String value = conditionMap.get(key);
				if(TextUtils.isEmpty(value)){
				}else{
					int start = oldName.indexOf(value);
					int end = start + value.length();
					if(start > -1){
						ss.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		return ss;
	}
	
	
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.prev_btn:
			pageNext = false;
			Prev();
			break;
		case R.id.next_btn:
			pageNext = true;
			Next();
			break;
		case R.id.fav_btn:
			// This local obj shadows the static field and reads the record straight from the
			// shared list at position.
			HashMap<String, String> obj;
			if(own){
				obj = MyInfoActivity.dataList.get(position);
			}else{
				obj = SearchActivity.dataList.get(position);
			}
			boolean favResult = dao.insert(obj);
			// A false result from insert is shown as "已收藏" (already favourited) instead of a
			// failure message.
			Toast.makeText(this, favResult ? "收藏成功" :"已收藏", Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	
	/**
	 * @Title: Next
	 * @Description: 下一页
	 */
	private void Next(){
		// Without a network Next returns early, leaving position unchanged, since the next record
		// might have to be fetched.
		if (!Global.netCheck(context)){
			Toast.makeText(context, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
		}else{
			position ++;
			// The advanced position is shown at once if it is inside the loaded entries, triggers
			// a next-page fetch if it is exactly one past them, and reports the last record at or
			// beyond total. For example, with 20 of 45 loaded, moving from 19 to 20 fetches, and
			// the handler shows 20 once the page is appended.
			if(position < (own ? MyInfoActivity.total : SearchActivity.total)){
				if(position < (own ? MyInfoActivity.dataList.size() : SearchActivity.dataList.size())){
					initData(position);//继续显示
				}else if(position == ((own ? MyInfoActivity.dataList.size() : SearchActivity.dataList.size()))){
					new LoadDataTask().execute(own ? MyInfoActivity.NextPageJson() : SearchActivity.NextPageJson());
				}
			}else{
				Toast.makeText(this, "已经是最后一条", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * @Title: Prev
	 * @Description: 上一页
	 */
	private void Prev(){
		// position is decremented first; only a non-negative result is displayed.
		position --;
		if(position >= 0){
			initData(position);
		}else{
			Toast.makeText(this, "已经是第一条", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * 异步请求网络数据
	 */
	private class LoadDataTask extends AsyncTask<String, Integer, String> {
		private ProgressDialog progressDialog;
		@Override
		protected String doInBackground(String... params) {
			String result = null;
			// Exactly one argument, the query JSON, is expected; any other count returns null,
			// which onPostExecute treats as no data.
			if (params.length == 1) {
				try {
					ArrayList<BasicNameValuePair> _params = new ArrayList<BasicNameValuePair>();
					// The JSON is URL-encoded and sent as the "json" form field of a POST to
					// Global.API_URL; the reply is read as UTF-8 text, and any exception leaves
					// result null.
					_params.add(new BasicNameValuePair("json", URLEncoder.encode(params[0],"UTF-8")));
					result = StringUtil.Inputstr2Str_Reader(HttpUtil.getInputStream(Global.API_URL, _params, HttpUtil.METHOD_POST), "utf-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPreExecute() {
			// The dialog ignores outside touches, so the screen stays blocked while the request
			// runs.
			if(progressDialog==null){
				progressDialog = new ProgressDialog(SearchDetailActivity.this);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage("正在请求...");
				progressDialog.show();		
			}
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog=null;
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog=null;
			}
			if (result != null && !TextUtils.isEmpty(result)){
				// doSearchResult hands a successful page to handler, which shows the advanced
				// position; its failure paths undo Next's increment.
				doSearchResult(result);
				super.onPostExecute(result);
			} else {
				position--; // back to the record still shown, which Next had passed
				Toast.makeText(SearchDetailActivity.this, "没有请求到数据",Toast.LENGTH_SHORT).show();
			}
		}

		private void doSearchResult(String result) {
			try {
				JSONObject jo = new JSONObject(result);
				String text = jo.getString("msg");
				String status = jo.getString("status");
				// Status "0" marks success. Any other status shows the server's msg text, and a
				// malformed reply is only logged; both keep the record still shown.
				if (status.equals("0")) {
					// The parsed page goes to handler as message 101, with the count under "total"
					// and the records under "data"; the handler reads only "data".
					Message msg = Message.obtain();
					msg.what = 101;
					Bundle _data = new Bundle();
					_data.putInt("total", Integer.parseInt(jo.getString("count")));
					_data.putSerializable("data", JsonUtil.getList(jo.getString("data")));
					msg.setData(_data);
					handler.sendMessage(msg);
				} else {
					position--;
					Toast.makeText(SearchDetailActivity.this, text,Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				position--;
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs on the main thread; for message 101 it appends the fetched page to the shared list and
	 * shows position, which now falls inside the enlarged list.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 101:				
				Bundle _data = msg.getData();
				ArrayList<HashMap<String,String>> tempList = (ArrayList<HashMap<String,String>>) _data.getSerializable("data");// 得到list{}对象
				for(int i=0;i<tempList.size();i++){
					if(own){
						MyInfoActivity.dataList.add(tempList.get(i));
						// boolList gets one false per appended record, so it stays index-aligned
						// with MyInfoActivity.dataList.
						MyInfoActivity.boolList.add(false);
					}else{
						SearchActivity.dataList.add(tempList.get(i));
					}
				}
				initData(position);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
