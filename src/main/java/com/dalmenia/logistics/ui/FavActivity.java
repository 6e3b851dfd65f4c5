/*
 * Favorites list backed by FavHistoryDao. onResume reloads data from findFav along with a parallel
 * boolList of checkbox flags, and endSelection resets the title count, the buttons and the list. A
 * row tap either toggles its flag while visflag is set or opens SearchDetailActivity with that
 * row's map. deleteaction_btn either enters selection mode or checks every row, delete_btn asks
 * for confirmation, and deleteChecked removes checked rows from the database and from both lists
 * together so the indexes stay aligned.
 */
package com.dalmenia.logistics.ui;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmenia.logistics.BaseActivity;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.db.FavHistoryDao;
import com.dalmenia.logistics.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的收藏: the postings saved from the detail screen (tb_favhistory), newest first. A tap opens the
 * detail with extra "favObj"; "删除" enters selection mode like the search history screen. Runs as
 * tab 3 of IndexActivity (no back button there) and on its own from the account screen.
 */
public class FavActivity extends BaseActivity implements OnClickListener {

	private Button back_btn;
	private Button delete_btn;
	private Button deleteaction_btn;
	private Button cancel_btn;
	private TextView title_tv;
	private ListView fav_lv;
	/**
	 * Bar shown only while selection mode is on.
	 */
	private LinearLayout deletelayout;

	/**
	 * Row maps from findFav; the keys read here are id, intStatus, intCol, charName and dtInfo.
	 */
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	/** Checkbox state of each row, index-aligned with data. */
	private ArrayList<Boolean> boolList = new ArrayList<Boolean>();
	private FavListAdapter adapter;
	private FavHistoryDao favDao;
	/**
	 * True in selection mode: taps toggle checkboxes instead of opening details, and the
	 * checkboxes are visible.
	 */
	private boolean visflag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fav_activity);
		BaseApp.addActivity(this);
		favDao = new FavHistoryDao(this);
		initView();
	}

	private void initView() {
		title_tv = (TextView) findViewById(R.id.title_tv);
		back_btn = (Button) findViewById(R.id.back_btn);
		// Inside the tab host there is nothing to go back to.
		back_btn.setVisibility(getParent() == null ? View.VISIBLE : View.GONE);
		delete_btn = (Button) findViewById(R.id.delete_btn);
		delete_btn.setOnClickListener(this);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(this);
		deleteaction_btn = (Button) findViewById(R.id.deleteaction_btn);
		deleteaction_btn.setOnClickListener(this);
		deletelayout = (LinearLayout) findViewById(R.id.deletelayout);
		fav_lv = (ListView) findViewById(R.id.fav_lv);
		adapter = new FavListAdapter(this);
		fav_lv.setAdapter(adapter);
		fav_lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (visflag) {
					// boolList is the only record of checkbox state. The CheckBox views are
					// redrawn from it, so recycled rows never show stale checks.
					boolList.set(position, !boolList.get(position));
					adapter.notifyDataSetChanged();
				} else {
					Intent intent = new Intent(FavActivity.this, SearchDetailActivity.class);
					// HashMap is Serializable, so the whole row map travels as the extra.
					intent.putExtra("favObj", data.get(position));
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Reloaded on every resume, so postings saved meanwhile (the tab stays alive) show up.
	 */
	@Override
	protected void onResume() {
		// The background follows Global.openSkin and is read on every resume, so a change made on
		// another screen applies when the user comes back.
		fav_lv.setBackgroundColor(Global.openSkin ? Color.BLACK : Color.WHITE);
		loadData();
		super.onResume();
	}

	private void loadData() {
		ArrayList<HashMap<String, String>> list = favDao.findFav();
		data.clear();
		boolList.clear();
		// A null result counts as an empty list.
		if (list != null) {
			data.addAll(list);
		}
		// One false flag per row keeps boolList index-aligned with data; getView reads
		// boolList.get(position) and would throw on a shorter list.
		for (int i = 0; i < data.size(); i++) {
			boolList.add(false);
		}
		// Every reload also leaves selection mode.
		endSelection();
	}

	/** Leaves selection mode and refreshes title, list and buttons. */
	private void endSelection() {
		visflag = false;
		// Flags are reset in place without resizing, which keeps the alignment with data.
		for (int i = 0; i < boolList.size(); i++) {
			boolList.set(i, false);
		}
		title_tv.setText("我的收藏(" + data.size() + ")");
		deleteaction_btn.setText("删除");
		// With no rows there is nothing to delete, so the action button is hidden. For example,
		// after the last favorite is deleted the title reads 我的收藏(0) and the button disappears.
		deleteaction_btn.setVisibility(data.size() == 0 ? View.GONE : View.VISIBLE);
		deletelayout.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
	}

	public void back(View view) {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete_btn:
			// The confirmation appears only when at least one flag is true.
			if (boolList.contains(true)) {
				showDeleteDialog();
			} else {
				Toast.makeText(this, "请选择您要删除的选项", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.cancel_btn:
			endSelection();
			break;
		case R.id.deleteaction_btn:
			// "删除" enters selection mode; "全选" then checks every row.
			if (deleteaction_btn.getText().toString().equals("删除")) {
				// Selection mode is never entered on an empty list.
				if (data.size() != 0) {
					visflag = true;
					deletelayout.setVisibility(View.VISIBLE);
					deleteaction_btn.setText("全选");
				}
			} else {
				// In 全选 mode every flag is set to true; nothing here unchecks a row.
				for (int i = 0; i < boolList.size(); i++) {
					boolList.set(i, true);
				}
			}
			adapter.notifyDataSetChanged();
			break;
		}
	}

	private void showDeleteDialog() {
		Builder builder = new Builder(this);
		builder.setTitle("删除提示");
		builder.setMessage("确认要删除吗？");
		// The positive button is 取消 and only dismisses, while the negative button confirms;
		// swapping them would change which button deletes.
		builder.setPositiveButton("取消", null);
		builder.setNegativeButton("确认删除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteChecked();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void deleteChecked() {
		// The index advances only when nothing is removed, because a removal shifts the next row
		// into i. For flags [true, true, false], i stays 0 for two removals, then the false row
		// moves i to 1 and the loop ends.
		for (int i = 0; i < boolList.size();) {
			if (boolList.get(i)) {
				// Each database row is deleted by the id value stored in its map.
				favDao.delete(data.get(i).get("id"));
				// boolList and data lose the same index, so they stay aligned.
				boolList.remove(i);
				data.remove(i);
			} else {
				i++;
			}
		}
		Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
		// Rows are removed in memory rather than reloaded, so the list reflects the delete without
		// a new query.
		endSelection();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// As a tab, back keeps the app alive like the other tabs do.
		if (keyCode == KeyEvent.KEYCODE_BACK && getParent() != null) {
			// moveTaskToBack keeps the tab activity and its host alive instead of finishing them.
			moveTaskToBack(true);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads data, boolList and visflag from the outer activity directly, so notifyDataSetChanged
	 * is the only step needed to redraw after they change.
	 */
	private class FavListAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public FavListAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled through ViewHolder, and every field below is set again on each
			// call so a reused view keeps no old state.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.child_list, null);
				holder = new ViewHolder();
				holder.msg_tv = (TextView) convertView.findViewById(R.id.msg_tv);
				holder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);
				holder.cb = (CheckBox) convertView.findViewById(R.id.checkBox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, String> item = data.get(position);
			// intStatus "1" selects the _done icon variant, and intCol "1" selects the huo icons.
			// Any other value, including a missing one, selects the che icons.
			boolean done = Global.getString(item.get("intStatus")).equals("1");
			int icon = Global.getString(item.get("intCol")).equals("1") ? (done ? R.drawable.huo_done : R.drawable.huo)
					: (done ? R.drawable.che_done : R.drawable.che);
			Drawable drawableLeft = context.getResources().getDrawable(icon);
			// setCompoundDrawables draws a drawable only within the bounds it already has, so the
			// bounds are set first.
			drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
			holder.msg_tv.setCompoundDrawables(drawableLeft, null, null, null);
			holder.msg_tv.setText(Global.getString(item.get("charName")));
			// Text size and colors are read from Global on every bind, so a settings change shows
			// on the next redraw.
			holder.msg_tv.setTextSize(Global.fontSize);
			holder.msg_tv.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);
			holder.time_tv.setText(StringUtil.getTime(item.get("dtInfo")));
			holder.time_tv.setTextSize(Global.fontSize);
			holder.time_tv.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);
			holder.cb.setChecked(boolList.get(position));
			holder.cb.setVisibility(visflag ? View.VISIBLE : View.GONE);
			holder.cb.setButtonDrawable(R.drawable.fh_checkbox_button);
			return convertView;
		}
	}

	/**
	 * Caches the three child views of a recycled row so findViewById does not run on every bind.
	 */
	static class ViewHolder {
		TextView msg_tv;
		TextView time_tv;
		CheckBox cb;
	}
}
