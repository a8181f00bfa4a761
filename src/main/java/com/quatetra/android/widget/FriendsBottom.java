/*
 * Shows up to ten people as two rows of five photo-and-name tiles, each a PeopleView child created
 * once in the constructor. onMeasure fixes the tile and total sizes from the first measured width,
 * and onLayout places the tiles from those cached values. setData binds entries 5 to 14 of the
 * list to the tiles and asks the shared PeoplePhotoLoader for each photo. The click listener must
 * be set before setData, since it is attached only there.
 */
package com.quatetra.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.quatetra.android.People;
import com.quatetra.android.PeoplePhotoLoader;

import java.util.List;

public class FriendsBottom extends ViewGroup{
    PeopleView[] mButtons;
    OnClickListener mOnClickListener = null;
    private int mButtonWidth;
    private int mWidth=0;
    private int mButtonHeight;
    private int mHeight;
    List<People> mData;
    PeoplePhotoLoader mPeoplePhotoLoader;
    public FriendsBottom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mButtons = new PeopleView[10];
        addChilds();
    }
    public FriendsBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
        mButtons = new PeopleView[10];
        addChilds();
    }
    public FriendsBottom(Context context) {
        super(context);
        mButtons = new PeopleView[10];
        addChilds();
    }
    public void setImageOnClickListener(OnClickListener listener){
        mOnClickListener = listener;
    }
    void addChilds(){
        mPeoplePhotoLoader = PeoplePhotoLoader.getInstance(getContext());
        for(int i=0;i<10;i++){
            mButtons[i] = new PeopleView(getContext());
            addView(mButtons[i]);
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Sizes are computed on the first pass only; later passes reuse them even if the width
        // changes. At width 480, tiles are 80 by 100 and the view is 210 tall (80 times 2.625).
        if(mWidth==0){
            mWidth = getMeasuredWidth();
            mButtonWidth = mWidth/6;
            mButtonHeight = mButtonWidth*5/4;
            mHeight = (int)(mButtonWidth*(1.5f+1.125f));
        }
        int width = resolveSize(mWidth, widthMeasureSpec);
        int height = resolveSize(mHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The row starts a quarter tile in from the left, and the gap is half that. At width 480
        // the left edge is 20 and the gap 10, so tile i spans 20+90i to 100+90i.
        int x = mButtonWidth/4;
        int space = x/2;
        // The second row sits flush with the bottom edge: 210-100 gives a top of 110 at width 480.
        int secY = mHeight-mButtonHeight;
        for(int i=0;i<5;i++){
            mButtons[i].layout(x+i*(mButtonWidth+space), 0, x+(i+1)*(mButtonWidth+space)-space, mButtonHeight);
            mButtons[i+5].layout(x+i*(mButtonWidth+space), secY, x+(i+1)*(mButtonWidth+space)-space, mHeight);
        }
    }

    public void setData(List<People> data) {
        mData = data;

        // List entries 5 to 14 map to tiles 0 to 9; the first five are not used here. With a
        // shorter list, the remaining tiles keep their earlier content.
        for(int i=5;i<15&&i<data.size();i++){
            People p = data.get(i);
            mButtons[i-5].setText(p.username);
            mButtons[i-5].setTag(p);
            mPeoplePhotoLoader.loadPhoto(mButtons[i-5],p);
            if(mOnClickListener!=null)
                mButtons[i-5].setOnClickListener(mOnClickListener);
        }
    }
}
