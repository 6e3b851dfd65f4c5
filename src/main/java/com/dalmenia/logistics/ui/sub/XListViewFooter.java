/*
 * Footer view that inflates xlistview_footer into itself and exposes its content, spinner and
 * hint. XListView drives it: setState chooses between spinner and hint, the content's bottom
 * margin doubles as the pull-up distance, and hide and show toggle only the content, so the outer
 * layout stays a list row.
 */
package com.dalmenia.logistics.ui.sub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmenia.logistics.R;

/**
 * Load-more footer of XListView (layout xlistview_footer). Screens write their own page text into
 * mHintView (R.id.xlistview_footer_hint_textview).
 */
public class XListViewFooter extends LinearLayout {

	/**
	 * States used by XListView. Any other value hides the spinner and shows the hint without
	 * changing its text.
	 */
	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_LOADING = 2;

	private View mContentView;
	private View mProgressBar;
	public TextView mHintView;

	public XListViewFooter(Context context) {
		super(context);
		initView(context);
	}

	public XListViewFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LinearLayout moreView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		addView(moreView);
		// The root is inflated with a null parent, so it carries no layout params from XML; the
		// width is forced to fill the footer here.
		moreView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mContentView = moreView.findViewById(R.id.xlistview_footer_content);
		mProgressBar = moreView.findViewById(R.id.xlistview_footer_progressbar);
		mHintView = (TextView) moreView.findViewById(R.id.xlistview_footer_hint_textview);
	}

	/**
	 * Normal and ready show the hint text (reset to the default wording); loading shows only the
	 * spinner.
	 */
	public void setState(int state) {
		mProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		mHintView.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		if (state == STATE_READY) {
			mHintView.setText(R.string.xlistview_footer_hint_ready);
		} else if (state == STATE_NORMAL) {
			mHintView.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	public void setBottomMargin(int height) {
		// Negative heights are ignored, so the margin never drops below 0 and XListView's checks
		// for a margin above 0 stay meaningful.
		if (height < 0) return;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContentView.getLayoutParams();
		lp.bottomMargin = height;
		mContentView.setLayoutParams(lp);
	}

	public int getBottomMargin() {
		// This margin is the value XListView compares with PULL_LOAD_MORE_DELTA on release.
		return ((LinearLayout.LayoutParams) mContentView.getLayoutParams()).bottomMargin;
	}

	public void hide() {
		// GONE collapses only the content; the footer itself stays in the list.
		mContentView.setVisibility(View.GONE);
	}

	public void show() {
		mContentView.setVisibility(View.VISIBLE);
	}
}
