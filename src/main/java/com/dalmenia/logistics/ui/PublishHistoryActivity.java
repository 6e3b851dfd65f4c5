/*
 * Shows the stored publish records in a list and lets the user either pick one row to hand back to
 * the calling screen or select rows and delete them. Records are loaded off the UI thread by
 * LoadDataTask through PublishHistoryDao. Two parallel lists back the screen: data holds one map
 * per record and boolList holds a checked flag at the same index, so every removal must hit both
 * at the same position. The adapter reads both lists and visflag each time it draws a row, so any
 * change to them is followed by a notify call. A single row can also be deleted through the
 * long-press menu.
 */
package com.dalmenia.logistics.ui;

import android.app.AlertDialog;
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
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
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
import com.dalmenia.logistics.db.PublishHistoryDao;
import com.dalmenia.logistics.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PublishHistoryActivity extends BaseActivity implements OnClickListener {
	/**
	 * Menu id of the one "删除" entry that onCreateContextMenu adds and onContextItemSelected
	 * matches.
	 */
	private static final int ITEM1 = Menu.FIRST;
	private static final int ITEM2 = Menu.FIRST + 1;
	private Button back_btn;
	private Button delete_btn;
	private Button delete_btnaction;
	private Button cancel_btn;
	private TextView title_tv;
	private ListView history_lv;

	private ProgressDialog progressDialog;
	private HistoryListAdapter adapter;
	/**
	 * One map per stored record, keyed by column name such as "id", "charName" and "PublishTime".
	 * LoadDataTask replaces it before the adapter exists; after that it only shrinks in place, so
	 * the adapter keeps drawing from the same list.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	private PublishHistoryDao dao;
	/**
	 * When true, row check boxes are shown and a tap toggles the row's flag instead of returning
	 * the row to the caller.
	 */
	boolean visflag = false;
	private boolean delete = false; // 标记是否是删除状态
	private LinearLayout deletelayout;
	/**
	 * Checked flag per row, at the same index as data. It is filled with false once, when the
	 * adapter is first built, and getView calls boolList.get(position), so both lists must keep
	 * equal sizes.
	 */
	private List<Boolean> boolList = new ArrayList<Boolean>();
	private AlertDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		BaseApp.addActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_history_activity);
		initView();
		// Loading starts after initView so the task's callbacks find the list view, title and
		// buttons already bound.
		new LoadDataTask().execute();
	}

	private void initView() {
		title_tv = (TextView) findViewById(R.id.title_tv);
		back_btn = (Button) findViewById(R.id.back_btn);
		delete_btn = (Button) findViewById(R.id.delete_btn);
		delete_btn.setOnClickListener(this);
		deletelayout = (LinearLayout) findViewById(R.id.deletelayout);

		delete_btnaction = (Button) findViewById(R.id.delete_btnaction);
		delete_btnaction.setOnClickListener(this);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(this);
		history_lv = (ListView) findViewById(R.id.history_lv);
		// long click menu
		registerForContextMenu(history_lv);

		// The background follows the global skin flag: black when Global.openSkin is set, white
		// otherwise. Rows repeat the same choice in getView.
		history_lv.setBackgroundColor(Global.openSkin ? Color.BLACK
				: Color.WHITE);
	}

	/**
	 * Asks for confirmation before a batch delete. Only the "确认删除" button, set in the negative
	 * slot, starts DeleteTask; "取消" just closes the dialog.
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("删除提示");
		builder.setMessage("确认要删除吗？");
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("确认删除",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						new DeleteTask().execute();
					}
				});
		dialog = builder.create();
		// The window attributes are edited after create() so the dialog spans the full width while
		// its height fits the content.
		LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
	}

	/**
	 * Closes the screen without calling setResult, so the caller receives no row.
	 */
	public void back(View view) {
		finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("操作");
		menu.add(0, ITEM1, 0, "删除");
	}

	/**
	 * Deletes the long-pressed row from the store first. Only on success does it remove the row
	 * from data and boolList at the same position; a failed delete leaves the list unchanged.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case ITEM1:
			if (dao.delete(data.get(info.position).get("id"))) {
				data.remove(info.position);
				// The size check keeps remove from throwing if boolList holds fewer entries than
				// data.
				if (info.position < boolList.size()) {
					boolList.remove(info.position);
				}
				this.adapter.notifyDataSetChanged();
				// Setting the adapter again after the notify rebinds the list view to the
				// shortened list.
				history_lv.setAdapter(adapter);
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Handles the three buttons of the select-and-delete mode; notifyDataSetInvalidated makes
	 * getView reapply check state and visibility.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// A batch delete needs at least one checked row; otherwise a toast asks the user to choose
		// rows.
		case R.id.delete_btn:
			if (hasChecked())
				showDeleteDialog();
			else
				Toast.makeText(this, "请选择您要删除的选项", Toast.LENGTH_SHORT).show();
			break;
		// Leaves selection mode: clears every flag, hides the check boxes and the bottom bar, and
		// restores the action label to "删除".
		case R.id.cancel_btn:
			visflag = false;
			for (int i = 0; i < boolList.size(); i++) {
				boolList.set(i, false);
			}
			delete_btnaction.setText("删除");
			adapter.notifyDataSetInvalidated();
			deletelayout.setVisibility(View.GONE);
			delete = false;
			break;
		case R.id.delete_btnaction:
			// The button's own label is the mode switch. "删除" enters selection mode with nothing
			// checked and relabels the button "全选", after which each press checks every row. An
			// empty list returns early, so selection mode never opens with no rows.
			if (delete_btnaction.getText().toString().equals("删除")) {
				if (boolList.size() == 0)
					return;
				visflag = true;
				for (int i = 0; i < boolList.size(); i++) {
					boolList.set(i, false);
				}
				adapter.notifyDataSetInvalidated();
				delete = true;
				deletelayout.setVisibility(View.VISIBLE);
				delete_btnaction.setText("全选");

			} else {
				for (int i = 0; i < boolList.size(); i++) {
					boolList.set(i, true);
				}
				adapter.notifyDataSetInvalidated();
			}
		}
	}

	/**
	 * Stops at the first true flag; an empty list gives false.
	 */
	private boolean hasChecked() {
		boolean has = false;
		for (int i = 0; i < boolList.size(); i++) {
			if (boolList.get(i)) {
				has = true;
				break;
			}
		}
		return has;
	}

	/**
	 * Reads all records off the UI thread and reports whether any came back.
	 */
	private class LoadDataTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// The DAO is created here and kept in the field, so the context menu and DeleteTask
			// rely on this task having run first.
			dao = new PublishHistoryDao(PublishHistoryActivity.this);

			data = dao.findPublish();
			// Null or empty gives false, which onPostExecute turns into the "暂无数据" toast.
			if (data == null || data.size() <= 0) {
				return false;
			} else {
				return data.size() > 0 ? true : false;
			}
		}

		@Override
		protected void onPreExecute() {
			// The dialog cannot be dismissed by touching outside it, so the screen stays blocked
			// until the load ends.
			progressDialog = new ProgressDialog(PublishHistoryActivity.this);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("正在加载...");
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			if (progressDialog != null)
				progressDialog.dismiss();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null)
				progressDialog.dismiss();
			if (result) {
				// The first successful load seeds one false flag per row and builds the adapter on
				// the current data list; a later run only notifies.
				if (adapter == null) {
					for (int i = 0; i < data.size(); i++) {
						boolList.add(false);
					}
					adapter = new HistoryListAdapter(
							PublishHistoryActivity.this, data);
					history_lv.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				title_tv.setText("发布历史(" + data.size() + ")");

				history_lv
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// In selection mode the row's check box is toggled through the
								// view holder, and its new state is copied into boolList at the
								// same position so redraws keep it.
								if (visflag) {
									ViewHolder viewHolder = (ViewHolder) view
											.getTag();
									viewHolder.cb.toggle();
									if (viewHolder.cb.isChecked()) {
										boolList.set(position, true);
									} else {
										boolList.set(position, false);
									}
								} else {
									// Outside selection mode the whole row map goes into a Bundle
									// as a Serializable, which HashMap is, and the screen closes.
									Intent intent = new Intent();
									Bundle bundle = new Bundle();
									bundle.putSerializable("obj",
											data.get(position));
									intent.putExtras(bundle);
									// The caller gets the row under the key "obj" with result code 20.
									setResult(20, intent);
									finish();
								}
							}
						});
				if (data.size() == 0) {
					delete_btnaction.setVisibility(View.GONE);
				} else {
					delete_btnaction.setVisibility(View.VISIBLE);
				}
				// Each successful load ends with the same reset as the cancel button: no rows
				// checked, check boxes hidden, bottom bar gone.
				visflag = false;
				for (int i = 0; i < boolList.size(); i++) {
					boolList.set(i, false);
				}
				delete_btnaction.setText("删除");
				adapter.notifyDataSetInvalidated();
				deletelayout.setVisibility(View.GONE);
				delete = false;
			} else {
				// With no rows the action button is hidden, so selection mode cannot be entered.
				delete_btnaction.setVisibility(View.GONE);
				Toast.makeText(PublishHistoryActivity.this, "暂无数据",
						Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Deletes every checked row from the store, then removes the same rows from the in-memory
	 * lists.
	 */
	private class DeleteTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// Only the stored rows go here. The lists that the list view draws from shrink in
			// onPostExecute, on the UI thread.
			for (int i = 0; i < boolList.size(); i++) {
				if (boolList.get(i)) {
					// The indexes of data and boolList still match here, because nothing removes
					// from either list until onPostExecute.
					dao.delete(data.get(i).get("id"));
				}
			}
			return true;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(PublishHistoryActivity.this);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("正在删除...");
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			if (progressDialog != null)
				progressDialog.dismiss();
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null)
				progressDialog.dismiss();
			// The index advances only when nothing was removed. With flags [true, false, true],
			// index 0 is removed, leaving [false, true]; index 0 is then kept and index 1 removed,
			// leaving one row. data gets the same removals, so the lists stay aligned.
			for (int i = 0; i < boolList.size();) {
				if (boolList.get(i)) {
					boolList.remove(i);
					data.remove(i);
				} else {
					i++;
				}
			}
			if (!result) {
				Toast.makeText(PublishHistoryActivity.this, "删除失败",
						Toast.LENGTH_SHORT).show();
			} else {
				// The title count and the action button are recomputed from the shortened list,
				// and selection mode is reset as after a load.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					Toast.makeText(PublishHistoryActivity.this, "已删除",
							Toast.LENGTH_SHORT).show();
					title_tv.setText("发布历史(" + data.size() + ")");
					if (data.size() == 0) {
						delete_btnaction.setVisibility(View.GONE);
					} else {
						delete_btnaction.setVisibility(View.VISIBLE);
					}
					visflag = false;
					for (int i = 0; i < boolList.size(); i++) {
						boolList.set(i, false);
					}
					delete_btnaction.setText("删除");
					adapter.notifyDataSetInvalidated();
					deletelayout.setVisibility(View.GONE);
					delete = false;
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Draws each record from the same list object the activity shrinks, using the activity's
	 * boolList and visflag for the check boxes.
	 */
	private class HistoryListAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<HashMap<String, String>> list;
		private LayoutInflater inflater;

		public HistoryListAdapter(Context context,
				ArrayList<HashMap<String, String>> list) {
			this.context = context;
			this.list = list;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns a newly inflated row view for the position, not the record map.
			return getView(position, null, null);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position, so ids shift after any removal.
			return position;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when no recycled view is supplied. The holder is stored in
			// the view's tag, so recycled rows skip the lookups, and the item click listener reads
			// the same tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.child_publishhistory_list, null);
				holder = new ViewHolder();
				holder.info_tv = (TextView) convertView
						.findViewById(R.id.info_tv);
				holder.from_tv = (TextView) convertView
						.findViewById(R.id.from_tv);
				holder.to_tv = (TextView) convertView.findViewById(R.id.to_tv);
				holder.time_tv = (TextView) convertView
						.findViewById(R.id.time_tv);
				holder.info_iv = (ImageView) convertView
						.findViewById(R.id.info_iv);
				holder.cb = (CheckBox) convertView.findViewById(R.id.checkBox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, String> item = list.get(position);

			// The map must hold "intCol", since equals is called on its value: "1" picks huo_done
			// and any other value picks che_done.
			holder.info_iv
					.setBackgroundResource(item.get("intCol").equals("1") ? R.drawable.huo_done
							: R.drawable.che_done);

			String charName = Global.getString(item.get("charName"));
			// The info text is everything after the first full-width comma, so "X→Y，Z" shows "Z".
			// With no comma, indexOf gives -1 and the whole name is shown.
			String infoText = charName.substring(charName.indexOf("，") + 1);
			holder.info_tv.setText(infoText);
			holder.info_tv.setTextSize(Global.fontSize);
			holder.info_tv.setTextColor(Global.openSkin ? Color.WHITE
					: Color.BLACK);

			String provFrom = Global.getString(item.get("charProvFrom"));
			String cityFrom = Global.getString(item.get("charCityFrom"));
			String districtFrom = Global.getString(item
					.get("charOtherCityFrom"));

			// The origin prefers city plus district, then the city alone, then the province. With
			// city "A" and an empty district it shows "A".
			String fromText = "";
			if (!districtFrom.equals(""))
				fromText = cityFrom + districtFrom;
			else if (!cityFrom.equals(""))
				fromText = cityFrom;
			else
				fromText = provFrom;

			holder.from_tv.setText(fromText);
			holder.from_tv.setTextSize(Global.fontSize);
			holder.from_tv.setTextColor(Global.openSkin ? Color.WHITE
					: Color.BLACK);

			// The destination sits between the arrow and the first full-width comma. For "X→Y，Z"
			// the arrow is at 1 and the comma at 3, giving substring(2, 3) = "Y"; with no comma it
			// runs to the end. An arrow at index 0, or none, shows "全国".
			int index = charName.indexOf("→");
			int comma = charName.indexOf("，");
			String toText = "";
			if (index > 0)
				toText = charName.substring(index + 1, comma < 0 ? charName.length() : comma);
			else
				toText = "全国";
			holder.to_tv.setText(toText);
			holder.to_tv.setTextSize(Global.fontSize);
			holder.to_tv.setTextColor(Global.openSkin ? Color.WHITE
					: Color.BLACK);

			// An empty publish time shows only the label; any other value is formatted by
			// StringUtil.getDate.
			String timeText = Global.getString(item.get("PublishTime"));
			holder.time_tv.setText("发布日期 "
					+ (timeText.equals("") ? "" : StringUtil.getDate(timeText)));
			holder.time_tv.setTextSize(Global.fontSize);
			holder.time_tv.setTextColor(Global.openSkin ? Color.WHITE
					: Color.BLACK);

			// The check state comes from boolList rather than the recycled view, so a reused row
			// never carries another row's tick. INVISIBLE rather than GONE keeps the row layout
			// the same in both modes.
			holder.cb.setChecked(boolList.get(position));
			if (visflag)
				holder.cb.setVisibility(View.VISIBLE);
			else
				holder.cb.setVisibility(View.INVISIBLE);
			holder.cb.setButtonDrawable(R.drawable.fh_checkbox_button);
			convertView.setBackgroundColor(Global.openSkin ? Color.BLACK
					: Color.WHITE);
			return convertView;
		}
	}

	/**
	 * Per-row cache of child views, stored as the row view's tag.
	 */
	static class ViewHolder {
		TextView info_tv;
		TextView from_tv;
		TextView to_tv;
		TextView time_tv;
		ImageView info_iv;
		CheckBox cb;
	}
}
