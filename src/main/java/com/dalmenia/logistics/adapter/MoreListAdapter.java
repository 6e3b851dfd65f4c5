/*
 * Adapts an array of settings labels into list rows, each a single TextView inflated from
 * child_more_list and reused through a ViewHolder tag. Every bind sets the label, a right-hand
 * icon chosen by position, and text size and colour read from Global, so changes to those globals
 * show up the next time rows are redrawn. Any exception while binding is reported through LogDo
 * and the view is returned as far as it got.
 */
package com.dalmenia.logistics.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.log.LogDo;
import com.dalmenia.logistics.ui.MoreActivity;

public class MoreListAdapter extends BaseAdapter {

	private Context context = null;
	private LayoutInflater inflater;
	private Drawable drawableRight, drawableNew;
	private String[] settings;

	public MoreListAdapter(Context context, String[] settings) {

		this.context = context;
		this.settings = settings;
		inflater = LayoutInflater.from(context);

		// Both icons are loaded once here and given bounds from their minimum size, because
		// setCompoundDrawables draws nothing for a drawable whose bounds are empty.
		drawableRight = context.getResources().getDrawable(R.drawable.arrow_right);
		drawableNew = context.getResources().getDrawable(R.drawable.new_edition);
		drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
		drawableNew.setBounds(0, 0, drawableNew.getMinimumWidth(), drawableNew.getMinimumHeight());
	}

	@Override
	public int getCount() {
		return settings.length;
	}

	@Override
	public Object getItem(int position) {

		// Returns a newly built row view for the position rather than the label string, since
		// getView is called with no view to reuse.
		return getView(position, null, null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		try {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.child_more_list, null);

				holder.item_tv = (TextView) convertView.findViewById(R.id.item_tv);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String name = settings[position];
			holder.item_tv.setText(name);
			// 底部“检测新版本”有个新版本提示的图标
			if (position == 6) {
				if (MoreActivity.hasNew)
				{
					holder.item_tv.setCompoundDrawables(null, null, drawableNew, null);
				}
				else
				{
					holder.item_tv.setCompoundDrawables(null, null, null, null);
				}
			} else {
				holder.item_tv.setCompoundDrawables(null, null, drawableRight, null);
			}

			holder.item_tv.setTextSize(Global.fontSize);
			holder.item_tv.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);

		} catch (Exception e) {
			LogDo.uploadErrorLog(context, Global.LoginName, e.getMessage() + LogDo.getErrorClassMethod());
		}
		return convertView;
	}

	class ViewHolder {
		TextView item_tv;
	}
}
