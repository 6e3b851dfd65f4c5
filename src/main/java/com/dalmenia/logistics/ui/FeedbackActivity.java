/*
 * Shows the feedback questions from a string-array resource as a grid of checkboxes, keeps each
 * box's checked state in bList at the same index as questions, and on submit joins the checked
 * questions into one comma-separated string. That string, the login name and device status values
 * are put in a map, serialized to JSON, wrapped in a JsonData envelope and passed to
 * ResponseUtils. onCreate must inject views, then fill questions and bList, then attach the
 * adapter, because the adapter reads both arrays. The two EPHUploadFeedBack methods show the
 * outcome as a toast.
 */
package com.dalmenia.logistics.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.entity.JsonData;
import com.dalmenia.logistics.util.CountSp;
import com.dalmenia.logistics.util.DataSp;
import com.dalmenia.logistics.util.ResponseUtils;
import com.dalmenia.logistics.util.StringUtil;
import com.dalmenia.logistics.util.SystemUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件名：FeedbackActivity.java
 * 功能：问题反馈Activity
 */
public class FeedbackActivity extends BaseActivity{
	private Context context;
	private String[] questions;									//问题数组
	private ArrayList<Boolean> bList;							//问题是否被选 集合
	private LayoutInflater inflater;									//定义LayoutInflater对象
	private QuestionsAdapter adapter;							//适配器对象
	@ViewInject(R.id.questions_gv)private GridView questions_gv;//问题GridView
	@ViewInject(R.id.log_tv)private TextView log_tv;			//日志TextView
	@ViewInject(R.id.back_btn)private Button back_btn;			//返回Button
	@ViewInject(R.id.submit_btn)private Button submit_btn;	//提交Button
	/**
	 * Runs before onCreate, so questions is still null here; the adapter reads it only once the
	 * grid asks for items, after initData.
	 */
	public FeedbackActivity() {
		context = this;
		bList = new ArrayList<Boolean>();
		adapter = new QuestionsAdapter();
	}
	/**
	 * 返回键
	 * */
	@OnClick(R.id.back_btn)
	public void backBtnClick(View v){
		KeyBack();
	}
	private void KeyBack(){
		this.finish();
	}
	/**
	 * 上传问题反馈信息
	 */
	@OnClick(R.id.submit_btn)
	public void submitBtnClick(View V){
		// getProblems returns an empty string only when no box is checked, so a request is sent
		// only for at least one question.
		if(getProblems().equals("")){
			Toast.makeText(context,
					"请选择您要反馈的问题",
					Toast.LENGTH_SHORT).show();
		}else{
			new ResponseUtils(context,Global.CODE_FEEDBACK).
				Response(Global.API_URL_LOG,  
					 	getFeedbackJson(),  
					 	true);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.feedback_activity);
		// Injection must come before initView, which uses questions_gv and log_tv.
		ViewUtils.inject(this);
		initData();
		initView();
	}
	/**
	 * 初始化视图
	 */
	private void initView(){
		// Set before setAdapter, because the grid's calls to getView inflate through this object.
		inflater = LayoutInflater.from(context);
		questions_gv.setAdapter(adapter);
		log_tv.setText(CountSp.getInstance().OperationLog(context));
	}
	/**
	 * 获取JSON数据
	 * @return	返回JSON字符串
	 */
	private String getFeedbackJson(){
		JsonData jsonData = new JsonData();
		HashMap<String,String> dataMap = new HashMap<String,String>();
		dataMap.put("loginId", DataSp.getInstance().getLoginName());
		dataMap.put("problem", getProblems());
		dataMap.put("networkStatus", SystemUtil.getNetStatus(context));
		dataMap.put("gpsStatus", SystemUtil.getGpsStatus(context));
		dataMap.put("serviceStatus",SystemUtil.getServiceStatus(context));
		dataMap.put("memoryStatus", SystemUtil.getMemoryStatus(context));
		dataMap.put("bufferStatus", SystemUtil.getBatteryStatus(context));
		dataMap.put("productType", "eph_android");
		dataMap.put("productVer", Global.VERSION);
		dataMap.put("submitTime", StringUtil.getDate(String.valueOf(System.currentTimeMillis())));
		dataMap.put("area", SystemUtil.getArea());
		String data = JSON.toJSONString(dataMap);
		jsonData.setData(data);
		// The command is the piece after the first '|', so "a|b" gives "b"; a value without '|'
		// throws ArrayIndexOutOfBoundsException.
		jsonData.setCmd(Global.CODE_FEEDBACK.split("[|]")[1]);
		return JSON.toJSONString(jsonData);
	}
	/**
	 * 初始化数据
	 */
	private void initData(){
		questions = context.getResources().getStringArray(R.array.feedback_questions);
		// Cleared first so a repeat call cannot append a second set; one false per question keeps
		// bList index-aligned with questions.
		bList.clear();
		for(int i=0; i<questions.length; i++){
			bList.add(false);
		}
	}
	/**
	 * 获取问题反馈信息
	 * @return 以逗号分隔的已选问题
	 */
	private String getProblems(){
		String problems = "";
		for(int i=0; i<bList.size(); i++){
			if(bList.get(i)){
				// With questions A, B, C and only 0 and 2 checked, this builds "A" then "A,C".
				problems += (problems.equals("") ? "" : ",") + questions[i];
			}
		}
		return problems;
	}
	/**
	 * 成功回调函数
	 * @param result
	 */
	public void EPHUploadFeedBackSuccess(String result){
		JSONObject jo;
		try {
			jo = new JSONObject(result);
			// getString throws JSONException when the key is missing, so a reply without status or
			// msg shows no toast.
			jo.getString("status");
			String msg = jo.getString("msg");
			Toast.makeText(context,
					msg,
					Toast.LENGTH_SHORT).show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 失败回调函数
	 * @param result
	 */
	public void EPHUploadFeedBackFailure(String result){
		Toast.makeText(context,
				"提交反馈失败",
				Toast.LENGTH_SHORT).show();
	}
	/**
	 * 问题反馈Adapter
	 */
	private class QuestionsAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return questions.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the question text.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.child_feedback_gv, null);
				holder.question_cb = (CheckBox)convertView.findViewById(R.id.question_cb);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			holder.question_cb.setText(questions[position]);
			// A fresh listener is set on every bind, before setChecked, so a recycled checkbox
			// writes to its current position rather than the one it last showed.
			holder.question_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					bList.set(position, isChecked);
				}
			});
			// Recycled views keep the old checked state, so it is restored from bList on each
			// bind.
			holder.question_cb.setChecked(bList.get(position));
			return convertView;
		}
		
	}
	/**
	 * Stored as the row's tag so a recycled row skips findViewById.
	 */
	class ViewHolder{
		CheckBox question_cb;
	}
}
