/*
 * String ArrayAdapter whose constructor passes the context, row layout resource and item list
 * unchanged to ArrayAdapter, which draws every row itself.
 */
package com.dalmenia.logistics.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Text list for a choice dialog: one row per item, drawn with the given row layout.
 */
public class MySpinnerAdapter extends ArrayAdapter<String> {

	public MySpinnerAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
		super(context, textViewResourceId, items);
	}
}
