package com.quatetra.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws a horizontal bar chart of label and value pairs, with right-aligned labels, bars scaled to
 * the first entry's value, and the value after each bar. setData must run before the first measure
 * so the label column can fit the longest label, and before the first draw, since titles is read
 * without a null check. Sizes are fixed on the first measure.
 */
public class TitlesView extends View {
	ArrayList<Pair<String,Integer>> titles;
	Paint mPaint;
	float lineHeight,spaceV,spaceH,lineWidth,textWidth,textHeight,valueStrWidth;
	int maxValue,mType;
	String mLongestStr;
	private int mHeight;
	private int mWidth=0;

	public TitlesView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint = new Paint();
	}
	public TitlesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
	}
	public TitlesView(Context context) {
		super(context);
		mPaint = new Paint();
	}

	public void setData(ArrayList<Pair<String,Integer>> data, int type, String longestStr){
		titles = data;
		mType = type;
		mLongestStr = longestStr;
		// Bars are scaled against the first entry's value, so a larger later value yields a bar
		// wider than the bar area. An empty list falls back to 400.
		if(data.size()>0)
			maxValue=data.get(0).second;
		else
			maxValue = 400;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(mWidth==0){
			mWidth = getMeasuredWidth();
			// At width 480: lineHeight is 24, the vertical gap 6 and the horizontal gap 24. The
			// height of 24*10+6*13 = 318 holds ten rows.
			lineHeight=getMeasuredWidth()/20;
			spaceV = lineHeight/4;
			spaceH = lineHeight;
			mHeight = (int)(lineHeight*10+spaceV*13);

			mPaint.setTextSize(lineHeight*0.9f);
			mPaint.setAntiAlias(true);
			if(mLongestStr!=null)
				textWidth = (int) mPaint.measureText(mLongestStr)+spaceH;
			// Space is reserved for a five-digit value after the bar, and the bar area takes
			// whatever width remains.
			valueStrWidth = mPaint.measureText("88888")+spaceV;
			lineWidth = mWidth-textWidth-spaceH-valueStrWidth;
			textHeight = lineHeight - mPaint.getFontMetrics().bottom;
		}
		int width = resolveSize(mWidth, widthMeasureSpec);
	    int height = resolveSize(mHeight, heightMeasureSpec);
	    setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With three or more entries, entry 0 is drawn in the middle row, between entries 1 and 2.
		if(titles.size()<3)
			for(int i=0;i<titles.size();i++)
				drawRow(canvas,i,i);
		else {
			drawRow(canvas, 0, 1);
			drawRow(canvas, 1, 2);
			drawRow(canvas, 2, 0);
			for (int i = 3; i < titles.size() ; i++)
				drawRow(canvas, i ,i);
		}
	}
	void drawRow(Canvas canvas, int row, int index){
		// Row 0 starts at 12 and row 1 at 42 when lineHeight is 24.
		float top = row*(lineHeight+spaceV)+spaceV*2;
		// Type 0 highlights entry 0 with an orange label and a yellow bar. Type 1 uses yellow bars
		// throughout, and any other case uses green bars.
		if(mType==0&&index==0)
			mPaint.setColor(Color.parseColor("#ff9966"));
		else
			mPaint.setColor(Color.parseColor("#333333"));
		Pair<String,Integer> pair = titles.get(index);
		String label = pair.first;
		int value = pair.second;
		float strWidth = mPaint.measureText(label);
		float left = textWidth - strWidth;
		canvas.drawText(label, left, textHeight+top, mPaint);

		left = textWidth+spaceH;
		if((mType==0&&index==0)||mType==1)
			mPaint.setColor(Color.parseColor("#ffcc33"));
		else
			mPaint.setColor(Color.parseColor("#66cc66"));
		// The bar length is proportional to the value. For example, value 50 with a maximum of 200
		// and a 300-wide area gives 75.
		float rectWidth = (lineWidth * value) / maxValue;
		canvas.drawRect(left, top, left + rectWidth, top + lineHeight, mPaint);
		mPaint.setColor(Color.parseColor("#333333"));
		label = Integer.toString(value);
		canvas.drawText(label, left+rectWidth+spaceV, textHeight+top, mPaint);
	}
}
