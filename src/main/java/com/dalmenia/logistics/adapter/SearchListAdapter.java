/*
 * Shows search results as rows with a name line and a time line, where the left icon reflects both
 * intCol and whether intStatus is "1". When a condition map is given, each row's name text gets
 * red spans over the first match of every non-empty condition value, built by msg from a per-row
 * copy of that map. Row background marks the row whose index equals SearchActivity.position unless
 * the list is the user's own, and bind errors are logged through LogDo.
 */
package com.dalmenia.logistics.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.log.LogDo;
import com.dalmenia.logistics.ui.SearchActivity;
import com.dalmenia.logistics.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SearchListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> list;
	/**
	 * Search conditions used for highlighting; null turns highlighting off and the name is shown
	 * as plain text.
	 */
	private HashMap<String, String> map;

	// 这里传入map是由于找货找车，需要根据被搜索的关键字高亮显示（变成红色）
	public SearchListAdapter(Context context, ArrayList<HashMap<String, String>> list, HashMap<String, String> map, boolean own) {

		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
		this.map = map;
		// When own is true, no row is ever given the selected background colour.
		this.own = own;
	}

	@Override
	public int getCount() {
		return list.size();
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
	}

	private boolean own = false;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;

		try {
			if (convertView == null) {

				viewHolder = new ViewHolder();

				convertView = inflater.inflate(R.layout.child_search_list, null);
				viewHolder.msg_tv = (TextView) convertView.findViewById(R.id.msg_tv);
				viewHolder.time_tv = (TextView) convertView.findViewById(R.id.time_tv);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, String> data = list.get(position);

			String intStatus = Global.getString(data.get("intStatus"));// 0未成交，1成交
			// Four icons in all: huo or che for intCol "1" or not, each switching to its _done
			// form when intStatus is "1".
			Drawable drawableTop = context.getResources().getDrawable(
			// intCol 0：表示找车源，1：表示找货源；已成交的显示深色图标
					data.get("intCol").equals("1") ? (intStatus.equals("1") ? R.drawable.huo_done : R.drawable.huo) : (intStatus.equals("1")
							? R.drawable.che_done : R.drawable.che));
			drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());

			viewHolder.msg_tv.setCompoundDrawables(drawableTop, null, null, null);// 画在左边

			if (map != null) {// 某个条件被选上了，就需要高亮显示，否则不用
				// Copying into a new map keeps the shared condition map unchanged while
				// row-specific weight and length values are added for this row only.
				HashMap<String, String> conditionMap = new HashMap<String, String>();
				conditionMap.putAll(map);

				if (!Global.getString(conditionMap.get("goodsWeight1")).equals("") || !Global.getString(conditionMap.get("goodsWeight2")).equals("")) {
					// 重量条件有值时，用本条数据的重量来高亮
					conditionMap.put("goodsWeight", data.get("goodsWeight"));
				}

				if (!Global.getString(conditionMap.get("truckLength1")).equals("") || !Global.getString(conditionMap.get("truckLength2")).equals("")) {
					// 车长条件有值时，用本条数据的车长来高亮
					conditionMap.put("truckLength", data.get("truckLength"));
				}
				// 传入map是由于找货找车，需要根据被查询的关键字高亮显示（变成红色）
				viewHolder.msg_tv.setText(msg(data.get("charName"), conditionMap));
			} else {
				viewHolder.msg_tv.setText(data.get("charName"));
			}
			viewHolder.time_tv.setText(StringUtil.getTime(data.get("dtInfo")));

			viewHolder.msg_tv.setTextSize(Global.fontSize);
			viewHolder.msg_tv.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);
			viewHolder.time_tv.setTextColor(Global.openSkin ? Color.WHITE : Color.BLACK);
			viewHolder.time_tv.setTextSize(Global.fontSize);

			// A background colour is set on both branches in every bind, since a reused view would
			// otherwise keep the orange from the row it last showed.
			if (!own)// 自己发布的货源和车源不会显示为选中，其它的才可以
				convertView.setBackgroundColor(position == SearchActivity.position ? Color.parseColor("#FFB64E") : Color.parseColor(Global.openSkin
						? "#000000" : "#FFFFFF")); // 被选中的颜色
			else
				convertView.setBackgroundColor(Color.parseColor(Global.openSkin ? "#000000" : "#FFFFFF"));

		} catch (Exception e) {
			LogDo.uploadErrorLog(context, Global.LoginName, e.getMessage() + LogDo.getErrorClassMethod());
		}
		return convertView;
	}

	/**
	 * 高亮显示被搜索中到内容
	 * 
	 * @param oldName
	 *            原内容
	 * @param conditionMap
	 *            查询关键字
	 */
	public SpannableString msg(String oldName, HashMap<String, String> conditionMap) {
		// Walks every key of conditionMap and, for each non-empty value, colours only its first
		// occurrence in oldName; for example oldName ABCAB and value AB give a red span from 0 to
		// 2 and leave 3 to 5 plain. Spans from different keys may overlap, and since all are red
		// the HashMap's key order does not change the result.
		SpannableString ss = new SpannableString(oldName);

		if (conditionMap != null) {
			try {
				Set<String> set = conditionMap.keySet();
				for (Iterator<String> it = set.iterator(); it.hasNext();) {
					String key = it.next();
					String value = conditionMap.get(key);

					if (TextUtils.isEmpty(value) == false) {
						// end is computed before the check, so when start is -1 its value is never
						// used.
						int start = oldName.indexOf(value);// 只定位第一次出现的位置
						int end = start + value.length();

						if (start > -1) {// start可能等于0，所以用start>-1
							ss.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}

				}
			} catch (Exception ep) {
				// An exception here still returns ss with whatever spans were added before it.
				LogDo.uploadErrorLog(context, Global.LoginName, ep.getMessage() + LogDo.getErrorClassMethod());
			}
		}
		return ss;
	}

	static class ViewHolder {
		TextView msg_tv, time_tv;
		View view;
	}

}
