package com.quatetra.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom tile that draws a square picture filling the view's width, with a centred one-line name
 * in the space below. Sizing and name shortening happen lazily in onDraw and are cached in
 * imageRect and mWidth.
 */
public class PeopleView extends View {
	Paint mPaint;
	String mText;
	Drawable mDrawable;
	Bitmap mBitmap;
	Rect imageRect;
	int mWidth,mHeight;
	
	public PeopleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	public PeopleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public PeopleView(Context context) {
		super(context);
		init();
	}

	void init(){
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until both a name and a picture are set.
		if(mText==null||mDrawable==null)
			return;
		
		// Setting a picture clears imageRect and forces this block to run again. setText does
		// neither, so a new name is shortened only after the next picture change.
		if(mWidth==0||imageRect==null){
			mWidth = getWidth();
			mHeight = getHeight();
			int w = mWidth;
			imageRect = new Rect(0,0,w,w);
			// Text uses 90% of the band below the square. An 80 by 100 view gets a text size of
			// 18.
			float textSize = (mHeight-mWidth) *0.9f;
			mPaint.setTextSize(textSize);
			float textWidth = mPaint.measureText(mText);
			if(textWidth>w){
				String placeHolder = "1";
				float minWidth = mPaint.measureText(placeHolder);
				// The width of "1" gives a rough upper bound on how many characters fit. The loop
				// below then drops characters until the text plus an ellipsis fits the width.
				int num = (int)(w/minWidth);
				StringBuilder sb = new StringBuilder(mText);
				if(sb.length()>num)
					sb.setLength(num);
				while(mPaint.measureText((sb.toString())+'…')>w)
					sb.setLength(sb.length()-1);
				mText = sb.toString()+'…';
			}
		}
		if(mDrawable!=null){
			mDrawable.setBounds(imageRect);
			mDrawable.draw(canvas);
		}

		// The baseline is lifted by the font's bottom metric so that descenders stay inside the
		// view.
		float textHeight = mHeight-mPaint.getFontMetrics().bottom;
		float textWidth = mPaint.measureText(mText);
		canvas.drawText(mText, (mWidth-textWidth)/2, textHeight, mPaint);
	}
	public void setText(String t){
		mText = t;
	}
	/**
	 * A null bitmap is ignored and leaves the current picture in place.
	 */
	public void setImageBitmap(Bitmap bm){
		if(bm!=null) {
			mDrawable = new BitmapDrawable(getResources(),bm);
			imageRect = null;
			invalidate();
		}
	}
	/**
	 * Unlike setImageBitmap, this does not invalidate, so the new picture appears at the next
	 * redraw.
	 */
	public void setImageResource(int res){
		imageRect = null;
		mDrawable = getContext().getResources().getDrawable(res);
	}
}
