/*
 * Arranges the user and up to five other people as six photo-and-name tiles on a fixed,
 * proportional arc. The tiles are created once in the constructor. onMeasure derives the tile size
 * and view height from the first measured width, and onLayout places each tile by index using
 * those cached sizes. setData fills tiles 0 to 4 from the list and tile 5 with the user, loading
 * each photo through the shared PeoplePhotoLoader.
 */
package com.quatetra.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.quatetra.android.People;
import com.quatetra.android.PeoplePhotoLoader;

import java.util.List;

public class FriendsTop extends ViewGroup {
    PeopleView[] mButtons;
    OnClickListener mOnClickListener = null;
    private int mButtonWidth;
    private int mWidth = 0;
    private int mButtonHeight;
    private int mHeight;
    List<People> mData;
    PeoplePhotoLoader mPeoplePhotoLoader;
    People me;

    public FriendsTop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mButtons = new PeopleView[6];
        addChilds();
    }

    public FriendsTop(Context context, AttributeSet attrs) {
        super(context, attrs);
        mButtons = new PeopleView[6];
        addChilds();
    }

    public FriendsTop(Context context) {
        super(context);
        mButtons = new PeopleView[6];
        addChilds();
    }

    public void setImageOnClickListener(OnClickListener listener){
        mOnClickListener = listener;
    }
    void addChilds(){
        mPeoplePhotoLoader = PeoplePhotoLoader.getInstance(getContext());
        for(int i=0;i<6;i++){
            mButtons[i] = new PeopleView(getContext());
            addView(mButtons[i]);
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Computed once from the first width. At width 480, tiles are 80 by 100 and the view is
        // 272 tall.
        if(mWidth==0){
            mWidth = getMeasuredWidth();
            mButtonWidth = mWidth/6;
            mButtonHeight = mButtonWidth*5/4;
            mHeight = mWidth*272/480;
        }
        int width = resolveSize(mWidth, widthMeasureSpec);
        int height = resolveSize(mHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Tile 5 (the user) is centred on the bottom edge, and tile 2 is centred near the top. At
        // width 480 both have x 200, and tile 2 sits at y 15.
        int x = (mWidth-mButtonWidth)/2;
        int y = mWidth/32;
        mButtons[5].layout(x, mHeight-mButtonHeight, x+mButtonWidth, mHeight);
        mButtons[2].layout(x, y, x+mButtonWidth, mButtonHeight+y);

        // Tiles 0 and 4 sit in the bottom corners, inset by width/24 sideways and width/64 from
        // the bottom. At 480 these are x 20 and 380, with tops at 272-7-100 = 165.
        y = (int)(mWidth/64.0f);
        x = mWidth/24;
        mButtons[0].layout(x, mHeight-y-mButtonHeight, x+mButtonWidth, mHeight-y);
        mButtons[4].layout(mWidth-x-mButtonWidth, mHeight-y-mButtonHeight, mWidth-x, mHeight-y);

        // Tiles 1 and 3 sit between the corners and the top centre. At 480, x is 106 (480/4.5
        // truncated) and y is 65, which puts tile 3 at x 294.
        x = (int)(mWidth/4.5f);
        y = (int)(mWidth/7.3846f);
        mButtons[1].layout(x, y, x+mButtonWidth, mButtonHeight+y);
        mButtons[3].layout(mWidth-x-mButtonWidth, y, mWidth-x, mButtonHeight+y);
    }

    /**
     * me must be non-null because its username is read unconditionally. The listener is attached
     * only to tiles 0 to 4, so the user's tile is never clickable through it.
     */
    public void setData(List<People> data, People me) {
        mData = data;
        this.me = me;
        for(int i=0;i<5&&i<data.size();i++){
            People p = data.get(i);
            mButtons[i].setText(p.username);
            mButtons[i].setTag(p);
            mPeoplePhotoLoader.loadPhoto(mButtons[i],p);
            if(mOnClickListener!=null)
                mButtons[i].setOnClickListener(mOnClickListener);
        }
        mButtons[5].setText(me.username);
        mButtons[5].setTag(me);
        mPeoplePhotoLoader.loadPhoto(mButtons[5],me);
    }
}
