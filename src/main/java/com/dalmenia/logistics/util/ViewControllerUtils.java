/*
 * Flattens a view tree into a list by recursion.
 */
package com.dalmenia.logistics.util;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 视图遍历
 */
public class ViewControllerUtils {

	/**
	 * 取 view 下的全部子孙视图(不含 view 本身)，先父后子
	 */
	public static List<View> getAllChildViews(View view) {
		List<View> allchildren = new ArrayList<View>();
		if (view instanceof ViewGroup) {
			ViewGroup vp = (ViewGroup) view;
			for (int i = 0; i < vp.getChildCount(); i++) {
				View child = vp.getChildAt(i);
				// Each child is added before its own descendants, so a root with children A
				// (holding A1) and B gives [A, A1, B]. A view that is not a ViewGroup gives an
				// empty list.
				allchildren.add(child);
				allchildren.addAll(getAllChildViews(child));
			}
		}
		return allchildren;
	}
}
