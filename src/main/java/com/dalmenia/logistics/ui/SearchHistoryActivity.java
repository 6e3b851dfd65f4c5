/*
 * Lists the saved search history rows, lets the user delete them one at a time from a long-press
 * menu or several at once through a checkbox selection mode, and hands a tapped row back to the
 * calling activity. LoadDataTask reads the rows through SearchHistoryDao off the UI thread, then
 * builds the adapter and click handlers. The adapter, the click handlers and DeleteTask all share
 * the parallel lists data and boolList, indexed by list position. The visflag field decides
 * whether checkboxes show, and the label of deleteaction_btn records whether selection mode is on.
 */
package com.dalmenia.logistics.ui;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.db.SearchHistoryDao;
import com.dalmenia.logistics.util.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 搜索历史 SearchHistoryActivity
 */
public class SearchHistoryActivity extends BaseActivity implements OnClickListener{
	
	/**
	 * Passed to setResult as the result code and also put into the returned intent under
	 * "requestCode".
	 */
	private static final int HISTORY=88;
	//按钮
	private Button back_btn;
	private Button delete_btn;
	private Button deleteaction_btn;
	private Button cancel_btn;
	
	//文本域
	private TextView title_tv;
	
	//列表
	private ListView history_lv;
	
	//布局
	private LinearLayout deletelayout;
	
	//数据集
	private ArrayList<HashMap<String,String>> data = new ArrayList<HashMap<String,String>>();
	/**
	 * Entry i tells whether row i of data is ticked, so this list must keep the same size and
	 * order as data because getView reads it by position.
	 */
	private List<Boolean> boolList=new ArrayList<Boolean>();
	
	//适配器
	private HistoryListAdapter adapter;
	
	//加载框
	private ProgressDialog progressDialog;
	
	//历史数据库
	private SearchHistoryDao historyDao;
	
	//状态标识
	boolean visflag = false;
	/**
	 * Set true on entering selection mode and false whenever selection mode is left.
	 */
	private boolean delete = false;
	
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.search_history_activity);
		BaseApp.addActivity(this);
		initView();
		// Until this task's onPostExecute runs, historyDao and adapter are still null.
		new LoadDataTask().execute();
	}
	
	//删除提示
	private void showDeleteDialog(){
		Builder builder = new Builder(this);
		builder.setTitle("删除提示");
		builder.setMessage("确认要删除吗？");
		// The positive slot carries the cancel label and only dismisses, while the negative slot
		// confirms and starts DeleteTask.
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}});
		builder.setNegativeButton("确认删除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				new DeleteTask().execute();
			}});
		
		dialog=builder.create();
		// The window attributes are changed after create() so the dialog spans the full screen
		// width while its height fits the content.
		WindowManager.LayoutParams layoutParams= dialog.getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.FILL_PARENT;  
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;  
		dialog.getWindow().setAttributes(layoutParams);  
		dialog.show();
	}
	
	//初始化控件
	private void initView(){
		title_tv = (TextView) findViewById(R.id.title_tv);
		back_btn = (Button) findViewById(R.id.back_btn);
		
		delete_btn = (Button) findViewById(R.id.delete_btn);
		delete_btn.setOnClickListener(this);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(this);
		
		history_lv = (ListView) findViewById(R.id.history_lv);
		history_lv.setBackgroundColor(Global.openSkin ? Color.BLACK : Color.WHITE);
		
		deletelayout = (LinearLayout) findViewById(R.id.deletelayout);
		deleteaction_btn = (Button) findViewById(R.id.deleteaction_btn);
		deleteaction_btn.setOnClickListener(this);
		
	}
	
	private final static int ITEM1 = Menu.FIRST;
	private final static int ITEM2 = Menu.FIRST + 1;

	public void back(View view) {
		finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {

		menu.setHeaderTitle("操作");
		// Only ITEM1 is added, so onContextItemSelected handles that one id.
		menu.add(0, ITEM1, 0, "删除");

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case ITEM1:
			// The row leaves memory only if the stored delete reports success, and both lists drop
			// the same index so they stay aligned.
			if (historyDao.delete(data.get(info.position).get("id"))) {
				data.remove(info.position);
				boolList.remove(info.position);
				adapter.notifyDataSetChanged();
				history_lv.setAdapter(adapter);
				title_tv.setText("搜索历史("+data.size()+")");
				// Once the last row is gone the selection toggle is hidden, because there is
				// nothing left to select.
				deleteaction_btn.setVisibility(data.size() == 0 ? View.GONE : View.VISIBLE);
			}
			break;
		}

		return true;
	}
	
	/**
	 * 按钮监听事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete_btn:
			// The confirm dialog opens only when at least one checkbox is ticked, otherwise a hint
			// toast is shown.
			if (hasChecked()) {
				showDeleteDialog();
			}else{
				Toast.makeText(this, "请选择您要删除的选项", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.cancel_btn:
			// Leaves selection mode by hiding the checkboxes, clearing every tick, restoring the
			// toggle label and hiding the bottom bar.
			visflag = false;
			for (int i = 0; i < boolList.size(); i++) {
				boolList.set(i, false);
			}
			deleteaction_btn.setText("删除");
			adapter.notifyDataSetInvalidated();
			deletelayout.setVisibility(View.GONE);
			delete = false;
			break;
		case R.id.deleteaction_btn:
			// The button switches on its own label. The first press enters selection mode, and
			// only when rows exist; later presses tick every row. With 3 rows, the first press
			// shows three unticked boxes and relabels the button, and the second sets all three to
			// true.
			if (deleteaction_btn.getText().toString().equals("删除")) {
				if (boolList.size() != 0) {
					visflag = true;
					for (int i = 0; i < boolList.size(); i++) {
						boolList.set(i, false);
					}
					adapter.notifyDataSetInvalidated();
					delete = true;
					deletelayout.setVisibility(View.VISIBLE);
					deleteaction_btn.setText("全选");
				}
			}else {
				for (int i = 0; i < boolList.size(); i++) {
					boolList.set(i, true);
				}
				adapter.notifyDataSetInvalidated();
			}

			break;
		default:
			break;
		}
	}
	
	//判断是否选择了删除项
	private boolean hasChecked(){
		// Stops at the first tick found, and returns false for an empty list.
		boolean has=false;
		for (int i = 0; i < boolList.size(); i++) {
			if(boolList.get(i)){
				has=true;
				break;
			}
		}
		return has;
	}
	
	/**
	 * 历史数据适配器
	 * 
	 */
	private class HistoryListAdapter extends BaseAdapter {
		private Context context;
		/**
		 * The same list object as the activity's data field at construction, so removals from data
		 * show up here after a notify.
		 */
		private ArrayList<HashMap<String,String>> list;
		private LayoutInflater inflater;
		
		public HistoryListAdapter(Context context,ArrayList<HashMap<String,String>> list) {
			this.context=context;
			this.list=list;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns a freshly inflated row view for the position rather than the row's map.
			return getView(position,null,null);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, which is why context-menu and click positions index
			// data directly.
			return position;
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row keeps its child views in the tag, so the lookups happen once per
			// inflated view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.child_searchhistory_list, null);
				holder = new ViewHolder();
				holder.type_iv= (ImageView) convertView.findViewById(R.id.type_iv);
				holder.from_tv= (TextView) convertView.findViewById(R.id.from_tv);
				holder.to_tv= (TextView) convertView.findViewById(R.id.to_tv);
				holder.condition_tv= (TextView) convertView.findViewById(R.id.condition_tv);

				holder.cb = (CheckBox) convertView.findViewById(R.id.checkBox);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String,String> item=list.get(position);
			// An intCol of "1" picks one icon, and any other value picks the other.
			holder.type_iv.setImageResource(item.get("intCol").equals("1")?R.drawable.huo_done:R.drawable.che_done);
			holder.from_tv.setText(item.get("fromText"));
			holder.from_tv.setTextSize(Global.fontSize);
			holder.from_tv.setTextColor(Global.openSkin ? Color.RED : Color.RED);
			holder.to_tv.setText(item.get("toText"));
			holder.to_tv.setTextSize(Global.fontSize);
			holder.to_tv.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);
			// The keyword is wrapped in parentheses only when it is non-empty, so "steel" shows as
			// "(steel)" and an empty keyword shows nothing.
			String text=Global.getString(item.get("keyWord")).equals("") ? "" : "("+Global.getString(item.get("keyWord"))+")";
			holder.condition_tv.setText(text);
			holder.condition_tv.setTextSize(Global.fontSize);

			//判断checkbox是否被打勾
			holder.cb.setChecked(boolList.get(position));

			//这里判断是否显示checkbox
			if (visflag) {
				holder.cb.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the checkbox's space, so row layout does not
				// shift when selection mode toggles.
				holder.cb.setVisibility(View.INVISIBLE);
			}
			holder.cb.setButtonDrawable(R.drawable.fh_checkbox_button);

			return convertView;
		}

	}

	static class ViewHolder {
		ImageView type_iv;
		TextView from_tv;
		TextView to_tv;
		TextView condition_tv;
		CheckBox cb;
	}
	
	/**
	 * 加载历史数据
	 *
	 */
	private class LoadDataTask extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			// The DAO is created here and kept in the field, and the context-menu delete and
			// DeleteTask both depend on it.
			historyDao = new SearchHistoryDao(SearchHistoryActivity.this);
			data=historyDao.findSearch();
			// True only when at least one stored row exists.
			return data.size()>0 ? true : false;
		}

		@Override
		protected void onPreExecute() {
			progressDialog=new ProgressDialog(SearchHistoryActivity.this);
			// The dialog cannot be dismissed by touching outside it, so it stays up until the task
			// finishes or is cancelled.
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("正在加载...");
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			if (result) {
				// On the first load boolList gets one false per row so its size matches data.
				if (adapter == null) {
					for (int i = 0; i < data.size(); i++) {
						boolList.add(false);
					}
					
					adapter = new HistoryListAdapter(SearchHistoryActivity.this,data);
					history_lv.setAdapter(adapter);
					title_tv.setText("搜索历史("+data.size()+")");
					history_lv.setOnItemClickListener(new OnItemClickListener() {

						/**
						 * 条目点击监听事件
						 */
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							if (visflag) {
								// In selection mode a tap flips the tapped row's checkbox and
								// mirrors the new state into boolList at the same position.
								ViewHolder viewHolder = (ViewHolder) view.getTag();
								viewHolder.cb.toggle();
								if (viewHolder.cb.isChecked()) {
									boolList.set(position, true);
								} else {
									boolList.set(position, false);
								}
							}else{
								// Outside selection mode the row's fields go back to the caller
								// only when the network is available, and the activity then
								// finishes.
								NetUtil netUtil=new NetUtil(getApplicationContext());
								if(netUtil.isNetworkAvailable()){
									Intent intent=new Intent();
									HashMap<String, String> map = data.get(position);
									intent.putExtra("intCol", map.get("intCol"));
									intent.putExtra("info", map.get("info"));
									intent.putExtra("froms", map.get("froms"));
									intent.putExtra("tos", map.get("tos"));
									intent.putExtra("fromText", map.get("fromText"));
									intent.putExtra("toText", map.get("toText"));
									intent.putExtra("requestCode", HISTORY);
									setResult(HISTORY, intent);
									finish();
								}else{
									Toast.makeText(getApplicationContext(), "网络不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
					
					// Registering the list makes a long press open the menu built in
					// onCreateContextMenu.
					registerForContextMenu(history_lv);// 注册上下文菜单
				} else {
					adapter.notifyDataSetChanged();
				}
				
				if (data.size() == 0) {
					deleteaction_btn.setVisibility(View.GONE);
				}else{
					deleteaction_btn.setVisibility(View.VISIBLE);
				}
				
				// Resets selection state the same way the cancel button does.
				visflag = false;
				for (int i = 0; i < boolList.size(); i++) {
					boolList.set(i, false);
				}
				deleteaction_btn.setText("删除");
				adapter.notifyDataSetInvalidated();
				deletelayout.setVisibility(View.GONE);
				delete = false;
				
			}else{
				// With no rows the adapter stays null and the title keeps its layout text.
				deleteaction_btn.setVisibility(View.GONE);
				Toast.makeText(SearchHistoryActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}


	/**
	 * 删除历史数据
	 *
	 */
	private class DeleteTask extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			// Only the stored rows go here. The lists that the list view draws from shrink in
			// onPostExecute, on the UI thread.
			for (int i = 0; i < boolList.size(); i++) {
				// Each ticked index removes its stored row by id. The return value of each delete
				// is not checked, and the task reports true.
				if (boolList.get(i)) {
					historyDao.delete(data.get(i).get("id"));
				}
			}
			return true;
		}

		@Override
		protected void onPreExecute() {
			progressDialog=new ProgressDialog(SearchHistoryActivity.this);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("正在删除...");
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			// The index advances only when a row is kept, because each removal shifts later
			// entries down. Flags [T,T,F]: i=0 removes one, i=0 removes the next, i=0 keeps the
			// last, and i=1 ends the loop.
			for (int i = 0; i < boolList.size();) {
				if (boolList.get(i)) {
					boolList.remove(i);
					data.remove(i);
				}else{
					i++;
				}
			}
			// The in-memory lists are pruned above whichever branch runs.
			if (!result) {
				Toast.makeText(SearchHistoryActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
			}else{
				// Updates the count in the title, shows or hides the toggle, and leaves selection
				// mode exactly as the cancel button does.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					Toast.makeText(SearchHistoryActivity.this, "已删除", Toast.LENGTH_SHORT).show();
					title_tv.setText("搜索历史("+data.size()+")");
					if (data.size() == 0) {
						deleteaction_btn.setVisibility(View.GONE);
					}else{
						deleteaction_btn.setVisibility(View.VISIBLE);
					}
					
					visflag = false;
					for (int i = 0; i < boolList.size(); i++) {
						boolList.set(i, false);
					}
					deleteaction_btn.setText("删除");
					adapter.notifyDataSetInvalidated();
					deletelayout.setVisibility(View.GONE);
					delete = false;
				}
				
			}
			super.onPostExecute(result);
		}
		
	}
	

}
