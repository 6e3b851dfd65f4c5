/*
 * Turns saved search records, each a map of string fields, into one-line list rows with an icon on
 * the left. For each row it picks the most specific non-empty origin and destination name, then
 * appends either the goods type or the truck type and length depending on intCol. It also applies
 * the global font size and skin colour. Rows are reused through a ViewHolder tag, and any
 * exception, such as one from a missing map key, is logged through LogDo instead of being thrown.
 */
package com.dalmenia.logistics.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.log.LogDo;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchHistoryListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> list;

	public SearchHistoryListAdapter(Context context, ArrayList<HashMap<String, String>> list) {

		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {

		// Builds a fresh row view for the position rather than returning the stored map.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		try {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.child_list, null);
				viewHolder = new ViewHolder();
				viewHolder.msg_tv = (TextView) convertView.findViewById(R.id.msg_tv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, String> map = list.get(position);
			// 0：表示找车源，1：表示找货源
			Drawable drawableTop = context.getResources().getDrawable(map.get("intCol").equals("1") ? R.drawable.huo : R.drawable.che);
			drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
			viewHolder.msg_tv.setCompoundDrawables(drawableTop, null, null, null);// 画在左边

			// 原则：优先取最细一级的非空地名，为空再取上一级
			String charProvFrom = map.get("charProvFrom");
			// Stripping 全国 makes a whole-country city value count as empty, so the fallback below
			// drops to the province, which is not stripped; for example city 全国 with an empty
			// other-city and province P gives P as the origin.
			String charCityFrom = map.get("charCityFrom").replace("全国", "");
			String charOtherCityFrom = map.get("charOtherCityFrom").replace("全国", "");
			String charProvTo = map.get("charProvTo");
			String charCityTo = map.get("charCityTo").replace("全国", "");
			String charOtherCityTo = map.get("charOtherCityTo").replace("全国", "");
			// If all three levels are empty the side stays an empty string, so the text can read
			// like "-->B".
			String from = "", to = "";
			if (TextUtils.isEmpty(charOtherCityFrom) == false) {
				from = charOtherCityFrom;
			} else if (TextUtils.isEmpty(charCityFrom) == false) {
				from = charCityFrom;
			} else if (TextUtils.isEmpty(charProvFrom) == false) {
				from = charProvFrom;
			}
			if (TextUtils.isEmpty(charOtherCityTo) == false) {
				to = charOtherCityTo;
			} else if (TextUtils.isEmpty(charCityTo) == false) {
				to = charCityTo;
			} else if (TextUtils.isEmpty(charProvTo) == false) {
				to = charProvTo;
			}

			String GoodsType = "";
			String TruckType = "";
			String TruckLength = "";
			// 如果找货源，就只提取出GoodsType字段，如果找车源，就提取出TruckType和truckLength字段 如果用户什么都没选，GoodsType,TruckType等于“不限”,那就不从“不限”取提示文字
			if (TextUtils.isEmpty(map.get("GoodsType").replace("不限", "")) == false) {
				GoodsType = "," + map.get("GoodsType");// 如果字符串为“不限”，就往GoodsType存放""
			}
			if (TextUtils.isEmpty(map.get("TruckType").replace("不限", "")) == false) {
				TruckType = "," + map.get("TruckType");
			}
			if (TextUtils.isEmpty(map.get("TruckLength").replace("不限", "")) == false) {
				TruckLength = "," + map.get("TruckLength");
			}
			// Concatenation binds tighter than ?:, so a truck search gets TruckType + TruckLength
			// together; for example TruckType X and TruckLength 不限 give ",X" and the row reads
			// "A-->B,X".
			String msg = map.get("intCol").equals("1") ? GoodsType : TruckType + TruckLength;// 0：表示找车源，1：表示找货源
			viewHolder.msg_tv.setText(from + "-->" + to + msg); // 填充

			viewHolder.msg_tv.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);
			viewHolder.msg_tv.setTextSize(Global.fontSize);
		} catch (Exception e) {
			LogDo.uploadErrorLog(context, Global.LoginName, e.getMessage() + LogDo.getErrorClassMethod());
		}

		return convertView;
	}

	static class ViewHolder {
		TextView msg_tv;
	}
}
