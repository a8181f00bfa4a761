/*
 * Routes taps on any child through selectTab, which marks only that child selected and passes it
 * to the stored listener.
 */
package com.quatetra.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The tab bar. Its children are the tabs; the listener given to setOnClickListener receives the
 * selected child, on a tap and on selectTab.
 */
public class Tab extends LinearLayout implements View.OnClickListener {
	OnClickListener mListener;

	public Tab(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		mListener = l;
		// Only children present at this call get the tap listener, so call it after the tabs
		// exist.
		for (int i = 0; i < getChildCount(); i ++)
			getChildAt(i).setOnClickListener(this);
	}

	/**
	 * A direct call notifies the listener just as a tap does; an index outside the children
	 * deselects all of them.
	 */
	public void selectTab(int index) {
		for (int i = 0; i < getChildCount(); i ++)
			getChildAt(i).setSelected(i == index);
		if (mListener != null)
			mListener.onClick(getChildAt(index));
	}

	@Override
	public void onClick(View v) {
		selectTab(indexOfChild(v));
	}
}
