/*
 * Shows the pull-to-refresh header, whose visible height the owning list changes while the user
 * drags. The inflated container sits inside this view at height 0 with bottom gravity, so as
 * setVisiableHeight grows it, the bottom of the layout appears first. setState switches between
 * normal, ready and refreshing: it swaps the arrow for the spinner and changes the hint text.
 * setRefreshTime fills the time line.
 */
package com.dalmenia.logistics.ui.sub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmenia.logistics.R;

/**
 * Pull-down header of XListView (layout xlistview_header). It starts with a visible height of 0;
 * XListView grows it while the list is pulled down.
 */
public class XListViewHeader extends LinearLayout {

	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_REFRESHING = 2;

	private LinearLayout mContainer;
	private ImageView mArrowImageView;
	private ProgressBar mProgressBar;
	public TextView mHintTextView;
	private TextView mTimeView;
	private int mState = STATE_NORMAL;

	public XListViewHeader(Context context) {
		super(context);
		initView(context);
	}

	public XListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		// Height 0 keeps the whole header hidden until setVisiableHeight is called, and the width
		// follows the parent.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
		mContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		addView(mContainer, lp);
		setGravity(Gravity.BOTTOM);

		mArrowImageView = (ImageView) findViewById(R.id.xlistview_header_arrow);
		mHintTextView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
		mProgressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);
		// The time line is looked up by the tag "time" in the inflated layout rather than by an
		// id.
		mTimeView = (TextView) findViewWithTag("time");
	}

	public void setState(int state) {
		// Passing the current state again does nothing, so the list can call this on every move
		// without redoing the views.
		if (state == mState) return;
		// The arrow points down while pulling and up once releasing would refresh; the spinner
		// replaces it while refreshing.
		mArrowImageView.setVisibility(state == STATE_REFRESHING ? View.INVISIBLE : View.VISIBLE);
		mProgressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.INVISIBLE);
		// Only STATE_READY turns the arrow up with a rotation of 180, and every other state resets
		// it to 0.
		mArrowImageView.setRotation(state == STATE_READY ? 180 : 0);
		switch (state) {
		case STATE_NORMAL:
			mHintTextView.setText(R.string.xlistview_header_hint_normal);
			break;
		case STATE_READY:
			mHintTextView.setText(R.string.xlistview_header_hint_ready);
			break;
		case STATE_REFRESHING:
			mHintTextView.setText(R.string.xlistview_header_hint_loading);
			break;
		}
		mState = state;
	}

	public void setRefreshTime(String time) {
		mTimeView.setText(getContext().getString(R.string.xlistview_header_last_time) + time);
	}

	public void setVisiableHeight(int height) {
		// Negative heights are clamped to 0, so the header can shrink until it is hidden but never
		// below that.
		if (height < 0) height = 0;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContainer.getLayoutParams();
		lp.height = height;
		mContainer.setLayoutParams(lp);
	}

	public int getVisiableHeight() {
		// Returns the height last stored in the layout params, not the measured height, so it
		// reads back what setVisiableHeight set even before layout has run.
		return mContainer.getLayoutParams().height;
	}
}
