/*
 * onTouchEvent drives everything. It tracks raw Y between moves, grows the header (damped by
 * OFFSET_RADIO) when the list is at its top or raises the footer's bottom margin when it is at its
 * end, and on release decides whether to start a refresh or a load-more. mPullRefreshing and
 * mPullLoading block repeat callbacks until the owner calls stopRefresh or stopLoadMore. The
 * header height threshold is learned from layout, and the footer is added on the first setAdapter.
 */
package com.dalmenia.logistics.ui.sub;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalmenia.logistics.R;

/**
 * ListView with a pull-down refresh header (always list position 0, so data rows start at 1) and
 * a load-more footer. Pulling the header past its full height and releasing calls onRefresh;
 * clicking the footer, or pulling it up and releasing, calls onLoadMore.
 */
public class XListView extends ListView {

	/** How far (px) the footer must be pulled up before releasing loads more. */
	private final static int PULL_LOAD_MORE_DELTA = 50;
	/** Pulls are damped so the header follows the finger more slowly. */
	private final static float OFFSET_RADIO = 1.8f;

	/**
	 * -1 means no gesture is in progress; the first event of a gesture replaces it.
	 */
	private float mLastY = -1;
	private IXListViewListener mListViewListener;

	public XListViewHeader mHeaderView;
	private View mHeaderViewContent;
	/**
	 * Full height of the header content, measured after layout. It stays 0 until then, which keeps
	 * a release from starting a refresh.
	 */
	private int mHeaderViewHeight;
	private boolean mEnablePullRefresh = true;
	/**
	 * True from a triggered refresh until stopRefresh. While it is true the header stays open at
	 * full height and further pulls do not resize it.
	 */
	private boolean mPullRefreshing = false;

	public XListViewFooter mFooterView;
	/**
	 * Defaults to false, so the footer ignores pulls and clicks until setPullLoadEnable(true).
	 */
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private boolean mIsFooterReady = false;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mHeaderView = new XListViewHeader(context);
		mHeaderViewContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		addHeaderView(mHeaderView, null, false);

		mFooterView = new XListViewFooter(context);

		mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener runs on every layout, and only nonzero heights are stored, so a
				// collapsed header never resets the threshold.
				if (mHeaderViewContent.getHeight() > 0) {
					mHeaderViewHeight = mHeaderViewContent.getHeight();
				}
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes in once, on the first adapter, so it stays the last row.
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			// Later setAdapter calls skip this, so the footer is never added twice.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// INVISIBLE keeps the content's layout space, so the measured header height is unaffected.
		mHeaderViewContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Enabling shows the footer with its default text and makes it clickable; disabling hides it.
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!mEnablePullLoad) {
			mFooterView.hide();
			mFooterView.setOnClickListener(null);
		} else {
			// Enabling clears any pending load, so the next pull or click can start one.
			mPullLoading = false;
			mFooterView.show();
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
		}
	}

	public void stopRefresh() {
		// Acts only while a refresh runs. The header then closes, because resetHeaderHeight reads
		// the flag after it has been cleared.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderView.setState(XListViewHeader.STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		// Resets state only; the footer margin already went back to 0 on release.
		if (mPullLoading) {
			mPullLoading = false;
			mFooterView.setState(XListViewFooter.STATE_NORMAL);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderView.setRefreshTime(time);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private void updateHeaderHeight(float delta) {
		// delta is negative when the finger moves back up, which shrinks the header.
		mHeaderView.setVisiableHeight((int) delta + mHeaderView.getVisiableHeight());
		if (mEnablePullRefresh && !mPullRefreshing) {
			// Passing the measured full height switches the header to ready. With
			// mHeaderViewHeight 60, a visible height of 61 shows ready, while 60 stays normal.
			mHeaderView.setState(mHeaderView.getVisiableHeight() > mHeaderViewHeight
					? XListViewHeader.STATE_READY : XListViewHeader.STATE_NORMAL);
		}
		// Selecting row 0 keeps the list pinned to the top while the header grows.
		setSelection(0);
	}

	/** Closes the header, or keeps it at full height while a refresh runs. */
	private void resetHeaderHeight() {
		mHeaderView.setVisiableHeight(mPullRefreshing ? mHeaderViewHeight : 0);
	}

	private void updateFooterHeight(float delta) {
		// The pull distance is stored as the footer's bottom margin. setBottomMargin ignores
		// negative values, so a margin pushed below 0 keeps its old value.
		int height = mFooterView.getBottomMargin() + (int) delta;
		if (mEnablePullLoad && !mPullLoading) {
			// A margin of 51 shows ready and 50 stays normal, matching the release check.
			mFooterView.setState(height > PULL_LOAD_MORE_DELTA
					? XListViewFooter.STATE_READY : XListViewFooter.STATE_NORMAL);
		}
		mFooterView.setBottomMargin(height);
	}

	private void startLoadMore() {
		// Keeps a click during loading, or a second release, from calling onLoadMore twice.
		if (mPullLoading) return;
		mPullLoading = true;
		mFooterView.setState(XListViewFooter.STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// If ACTION_DOWN never reached this view, the first event seen here seeds mLastY, so its
		// delta is 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A positive deltaY means the finger moved down.
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header wins when both branches could apply. It grows on a downward pull at the
			// top, and once open it keeps following the finger, even upward.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (mHeaderView.getVisiableHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1
					&& (mFooterView.getBottomMargin() > 0 || deltaY < 0)) {
				// The sign is flipped so an upward drag, which gives a negative deltaY, grows the
				// footer margin.
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		// Up, cancel and every other action end the gesture.
		default:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0 && mHeaderView.getVisiableHeight() > 0) {
				// A refresh starts only if the header was released past its full measured height;
				// otherwise the header just closes.
				if (mEnablePullRefresh && !mPullRefreshing && mHeaderViewHeight > 0
						&& mHeaderView.getVisiableHeight() > mHeaderViewHeight) {
					mPullRefreshing = true;
					mHeaderView.setState(XListViewHeader.STATE_REFRESHING);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				// Runs after the flag is set, so a triggered refresh keeps the header open at full
				// height.
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == getCount() - 1 && mFooterView.getBottomMargin() > 0) {
				// A load-more needs more than PULL_LOAD_MORE_DELTA; a shorter pull only snaps
				// back.
				if (mEnablePullLoad && mFooterView.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				mFooterView.setBottomMargin(0);
			}
			break;
		}
		// Every event is also passed to ListView, which still handles scrolling and item clicks.
		return super.onTouchEvent(ev);
	}

	/**
	 * Callbacks for the two gestures.
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
