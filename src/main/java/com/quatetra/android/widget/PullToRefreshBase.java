/*
 * Tracks a vertical drag from its touch-down point. Once the drag passes the touch slop in a
 * direction the subclass allows, this layout intercepts the gesture and shows the header or footer
 * label. If the finger is released past the threshold, the listener fires and the layout stays
 * refreshing until onRefreshComplete. Subclasses supply the wrapped view and the two readiness
 * checks. createRefreshableView runs inside this constructor, so a subclass's own fields are not
 * yet initialised when it is called.
 */
package com.quatetra.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatetra.android.R;

/**
 * Wraps a refreshable view between a header and a footer. Dragging down at the top (or, in
 * Mode.BOTH, up at the bottom) past the threshold and letting go starts a refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode { PULL_DOWN_TO_REFRESH, BOTH }

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);
		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	T mRefreshableView;
	TextView mHeader;
	TextView mFooter;
	Mode mMode = Mode.PULL_DOWN_TO_REFRESH;
	OnRefreshListener2<T> mOnRefreshListener;
	boolean mRefreshing = false;
	/** 1 while pulling down from the top, -1 while pulling up from the bottom, 0 otherwise. */
	int mPulling = 0;
	/**
	 * True when the last move went farther than mThreshold; on release it decides between starting
	 * a refresh and just hiding the label.
	 */
	boolean mPastThreshold = false;
	float mStartY;
	final int mTouchSlop;
	final int mThreshold;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Sixty density-independent pixels; at density 2.0, a drag must exceed 120 px before
		// release refreshes.
		mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
		mHeader = newHeader();
		mRefreshableView = createRefreshableView(context, attrs);
		// The children are ordered header, list, footer. The list takes all the spare height
		// through weight 1 and a zero base height. The labels take no space while they are GONE.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		mFooter = newHeader();
	}

	TextView newHeader() {
		TextView tv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_header, this, false);
		tv.setVisibility(View.GONE);
		addView(tv);
		return tv;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener = listener;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	/** Shows the refreshing header; the caller starts the load itself. */
	public void setRefreshing(boolean doScroll) {
		// While this flag is set, pullDirection refuses new pulls until onRefreshComplete clears
		// it.
		mRefreshing = true;
		showLabel(1, R.string.pull_to_refresh_refreshing_label);
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(View.GONE);
		mFooter.setVisibility(View.GONE);
	}

	void showLabel(int direction, int label) {
		// A positive direction uses the top header; anything else uses the bottom footer.
		TextView tv = direction > 0 ? mHeader : mFooter;
		tv.setText(label);
		tv.setVisibility(View.VISIBLE);
	}

	int pullDirection(float dy) {
		// No new pull can start while a refresh is running.
		if (mRefreshing) return 0;
		// dy is positive when the finger moved down. With a slop of 16, dy 20 at the list top
		// gives 1. dy -20 gives -1 only in Mode.BOTH with the list at its bottom.
		if (dy > mTouchSlop && isReadyForPullDown()) return 1;
		if (dy < -mTouchSlop && mMode == Mode.BOTH && isReadyForPullUp()) return -1;
		return 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mStartY = ev.getY();
			mPulling = 0;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && mPulling == 0) {
			mPulling = pullDirection(ev.getY() - mStartY);
		}
		// Once a pull starts, the wrapped view stops receiving moves and onTouchEvent handles the
		// rest of the gesture.
		return mPulling != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dy = ev.getY() - mStartY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = ev.getY();
			mPulling = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// The direction is also chosen here for gestures that reach this view without being
			// intercepted first.
			if (mPulling == 0)
				mPulling = pullDirection(dy);
			if (mPulling != 0) {
				// The distance is measured from the down point, slop included. With threshold 120,
				// a 130 px drag shows the release label, and moving back to 100 restores the pull
				// label.
				mPastThreshold = Math.abs(dy) > mThreshold;
				if (mPulling > 0)
					showLabel(1, mPastThreshold ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
				else
					showLabel(-1, mPastThreshold ? R.string.pull_to_refresh_from_bottom_release_label : R.string.pull_to_refresh_from_bottom_pull_label);
			}
			break;
		case MotionEvent.ACTION_UP:
		// A cancel is handled exactly like a release.
		case MotionEvent.ACTION_CANCEL:
			if (mPulling != 0 && mPastThreshold) {
				mRefreshing = true;
				if (mPulling > 0) {
					showLabel(1, R.string.pull_to_refresh_refreshing_label);
					if (mOnRefreshListener != null) mOnRefreshListener.onPullDownToRefresh(this);
				} else {
					showLabel(-1, R.string.pull_to_refresh_from_bottom_refreshing_label);
					if (mOnRefreshListener != null) mOnRefreshListener.onPullUpToRefresh(this);
				}
			} else if (mPulling != 0) {
				// A pull let go short of the threshold only hides the label again.
				onRefreshComplete();
			}
			// Both flags are reset so the next gesture starts fresh.
			mPulling = 0;
			mPastThreshold = false;
			break;
		}
		// Every event is consumed, so the later moves of a gesture keep arriving here.
		return true;
	}
}
