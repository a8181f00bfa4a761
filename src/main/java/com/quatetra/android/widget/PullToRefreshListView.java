/*
 * Allows a pull on a plain ListView only when its content is scrolled fully to the top or bottom.
 * This is judged by comparing the first or last child's edge with the list padding, and an empty
 * adapter counts as ready both ways.
 */
package com.quatetra.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView lv = mRefreshableView;
		View first = lv.getChildAt(0);
		// Before layout a non-empty list has no child yet, so it is not ready to pull.
		return lv.getCount() == 0 || (lv.getFirstVisiblePosition() == 0 && first != null && first.getTop() >= lv.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView lv = mRefreshableView;
		View last = lv.getChildAt(lv.getChildCount() - 1);
		return lv.getCount() == 0 || (lv.getLastVisiblePosition() == lv.getCount() - 1 && last != null && last.getBottom() <= lv.getHeight() - lv.getPaddingBottom());
	}
}
