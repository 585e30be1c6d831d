/*
 * Watches each touch before passing it on unchanged, giving pull-to-refresh at both ends of the
 * ScrollView sv. A downward drag while sv is at its top moves the header through states 2 and 3,
 * and an upward drag at its bottom does the same for the footer. Lifting in state 3 sets that side
 * to 4 and calls the listener, and finishRefresh returns both sides to 1. sv and mfooterViewText
 * must be set before touches arrive.
 */
package com.raltedex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Pull down at the top of sv to refresh, pull up at its bottom to load more. */
public class TryRefreshableView extends LinearLayout {
	public interface RefreshListener {
		void onRefresh();
	}

	private static final String[] HEADER_TEXTS = { "下拉刷新", "下拉刷新", "松开刷新", "正在刷新..." };
	private static final String[] FOOTER_TEXTS = { "上拉加载更多", "上拉加载更多", "松开加载更多", "正在加载..." };
	public ScrollView sv;
	public View mfooterView;
	public TextView mfooterViewText;
	/** 1 tap, 2 pull, 3 release, 4 refreshing */
	public int mRefreshState = 1, mfooterRefreshState = 1;
	private TextView mheaderViewText;
	private RefreshListener refreshListener;
	private float startY;

	public TryRefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mheaderViewText = new TextView(context);
		mheaderViewText.setGravity(Gravity.CENTER);
		mheaderViewText.setVisibility(GONE);
		addView(mheaderViewText, LayoutParams.MATCH_PARENT, 100);
	}

	public void setRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// dy is measured from the last ACTION_DOWN; a pull of more than 100 pixels either way
		// reaches state 3.
		float dy = ev.getY() - startY;
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN)
			startY = ev.getY();
		else if (mRefreshState == 4 || mfooterRefreshState == 4)
			;
		else if (action == MotionEvent.ACTION_MOVE && dy > 0 && sv.getScrollY() == 0)
			setState(false, dy > 100 ? 3 : 2);
		else if (action == MotionEvent.ACTION_MOVE && dy < 0 && sv.getScrollY() + sv.getHeight() >= sv.getChildAt(0).getHeight())
			setState(true, dy < -100 ? 3 : 2);
		else if (action == MotionEvent.ACTION_UP && (mRefreshState == 3 || mfooterRefreshState == 3)) {
			// If both sides reached 3, the footer is the one refreshed.
			setState(mfooterRefreshState == 3, 4);
			refreshListener.onRefresh();
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			finishRefresh();
		return super.dispatchTouchEvent(ev);
	}

	public void finishRefresh() {
		setState(false, 1);
		setState(true, 1);
	}

	private void setState(boolean footer, int state) {
		if (footer) {
			mfooterRefreshState = state;
			// States index the text arrays one-based: state 3 shows the third entry.
			mfooterViewText.setText(FOOTER_TEXTS[state - 1]);
		} else {
			mRefreshState = state;
			mheaderViewText.setText(HEADER_TEXTS[state - 1]);
			mheaderViewText.setVisibility(state == 1 ? GONE : VISIBLE);
		}
	}
}
