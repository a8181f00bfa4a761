/*
 * Drives a PullToRefreshListView in a bare Robolectric activity with synthetic drags and records
 * each refresh callback. It checks the pull threshold, that a list still refreshing ignores
 * further pulls, and that upward pulls call back only once the mode allows both ends.
 */
package com.quatetra.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {
	List<String> calls = new ArrayList<String>();
	PullToRefreshListView list;

	/**
	 * Sends one whole gesture at x 50, each event 10 ms apart: down at fromY, a move to the
	 * midpoint, a move to toY, then up.
	 */
	void drag(float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, toY, 0));
	}

	@Test
	public void pullsCallTheListenerPastTheThresholdOnly() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new PullToRefreshListView(activity, null);
		activity.setContentView(list);
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ListView> v) {
				calls.add("down");
			}

			public void onPullUpToRefresh(PullToRefreshBase<ListView> v) {
				calls.add("up");
			}
		});
		// A 30-pixel pull falls short and calls nothing, while the 200-pixel pull below calls
		// onPullDownToRefresh.
		drag(100, 130);
		assertTrue(calls.isEmpty());
		drag(100, 300);
		assertEquals("[down]", calls.toString());
		assertEquals("正在刷新…", list.mHeader.getText().toString());
		// The list is still refreshing, so the same pull calls nothing more.
		drag(100, 300);
		assertEquals("[down]", calls.toString());
		list.onRefreshComplete();
		// After the refresh is done, an upward drag still calls nothing until setMode(BOTH).
		drag(300, 100);
		assertEquals("[down]", calls.toString());
		list.setMode(PullToRefreshBase.Mode.BOTH);
		drag(300, 100);
		assertEquals("[down, up]", calls.toString());
		assertEquals("正在加载…", list.mFooter.getText().toString());
	}
}
