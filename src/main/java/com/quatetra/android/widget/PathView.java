/*
 * Draws the chain of people linking the user to another person. It uses up to three rows of
 * intermediaries between fixed tiles for the two endpoints, over a background picked by the row
 * count. setData stores the rows, chooses the background and rebuilds the PeopleView children, one
 * per intermediary plus two. onLayout then binds each person to a tile and positions it from
 * fractions of the first measured size. Because the tiles are created inside setData, the click
 * listener must be set before setData to reach them.
 */
package com.quatetra.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.quatetra.android.People;
import com.quatetra.android.PeoplePhotoLoader;
import com.quatetra.android.R;

import java.util.ArrayList;

public class PathView extends ViewGroup {
    PeopleView[] mButtons;
    OnClickListener mOnClickListener = null;
    private int mButtonWidth;
    private int mWidth = 0;
    private int mButtonHeight;
    private int mHeight;
    ArrayList<ArrayList<People>> mData;
    PeoplePhotoLoader mPeoplePhotoLoader;
    People me;
    People you;
    int degree;

    public PathView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mData = new ArrayList<ArrayList<People>>();
    }

    public PathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mData = new ArrayList<ArrayList<People>>();
    }

    public PathView(Context context) {
        super(context);
        mData = new ArrayList<ArrayList<People>>();
    }

    public void setImageOnClickListener(OnClickListener listener){
        mOnClickListener = listener;
    }
    void addChilds(){
        mPeoplePhotoLoader = PeoplePhotoLoader.getInstance(getContext());
        // The listener is attached at creation, so a listener set after setData is not applied to
        // existing tiles.
        for(int i=0;i<mButtons.length;i++){
            mButtons[i] = new PeopleView(getContext());
            if(mOnClickListener!=null)
                mButtons[i].setOnClickListener(mOnClickListener);
            addView(mButtons[i]);
        }
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(mWidth==0){
            mWidth = getMeasuredWidth();
            // Computed once from the first width; at width 480 the view is 375 tall with 80 by 100
            // tiles.
            mHeight = mWidth*375/480;
            mButtonWidth = mWidth/6;
            mButtonHeight = mButtonWidth*5/4;
        }
        int width = resolveSize(mWidth, widthMeasureSpec);
        int height = resolveSize(mHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Until setData runs, mButtons is null and nothing is laid out.
        if(mButtons!=null){
            // k walks the tiles in order: all intermediaries row by row, then me, then you.
            int k=0;
            int rowSize = mData.size();
            for(int i=0;i<rowSize;i++){
                ArrayList<People> path = mData.get(i);
                float top = 0,left;
                // Row tops are chosen by row count. One row sits at 147/375 of the height. Two
                // rows sit at 15/375 and 278/375, and three rows use all three values. Any other
                // row index keeps top 0.
                if(i==0&&rowSize>1)
                    top = (float)(mHeight*15)/375;
                if((i==0&&rowSize==1)||(i==1&&rowSize==3))
                    top = (float)(mHeight*147)/375;
                if((i==1&&rowSize==2)||(i==2&&rowSize==3))
                    top = (float)(mHeight*278)/375;
                int colSize = path.size();
                for (int j=0; j< colSize; j++) {
                    left = 0;
                    // Column positions are in 48ths of the width. At 480, one tile sits at 200,
                    // two tiles at 150 and 250, and three at 110, 200 and 290.
                    if(colSize==1||(colSize==3&&j==1))
                        left = (float)(mWidth*20)/48;
                    if(colSize==2&&j==0)
                        left = (float)(mWidth*15)/48;
                    if(colSize==2&&j==1)
                        left = (float)(mWidth*25)/48;
                    if(colSize==3&&j==0)
                        left = (float)(mWidth*11)/48;
                    if(colSize==3&&j==2)
                        left = (float)(mWidth*29)/48;
                    // People are bound to tiles on every layout pass, so the loader is asked for
                    // each photo again whenever layout runs.
                    setPeopleOnButton(path.get(j),mButtons[k]);
                    mButtons[k].layout((int)left, (int)top, (int)(left+mButtonWidth), (int)(top+mButtonHeight));
                    k++;
                }
            }
            // The user's tile is filled only when me is set, but it is always placed. Its tag is
            // cleared so clicks on either endpoint carry no People.
            if(me!=null)
                setPeopleOnButton(me,mButtons[k]);
            mButtons[k].setTag(null);
            // The two endpoints share the middle row height. At width 480 they sit at x 18 and x
            // 382.
            float left = (float)(mWidth*18)/480;
            float top = (float)(mHeight*147)/375;
            mButtons[k].layout((int)left, (int)top, (int)(left+mButtonWidth), (int)(top+mButtonHeight));
            k++;
            // you is dereferenced without a check, so it must be non-null.
            setPeopleOnButton(you,mButtons[k]);
            mButtons[k].setTag(null);
            left = (float)(mWidth*382)/480;
            mButtons[k].layout((int)left, (int)top, (int)(left+mButtonWidth), (int)(top+mButtonHeight));
        }
    }
    void setPeopleOnButton(People p, PeopleView b){
        b.setText(p.username);
        b.setTag(p);
        mPeoplePhotoLoader.loadPhoto(b,p);
    }

    public void setData(ArrayList<ArrayList<People>> data, People meInfo, People youInfo, int degreeValue) {
        mData = data;
        me = meInfo;
        you = youInfo;
        degree = degreeValue;
        // One tile per intermediary plus two endpoints. For example, rows of sizes 2 and 3 give 7
        // tiles.
        int cnt = 2;
        int lines = data.size();
        for(int i=0;i<data.size();i++)
            cnt+=data.get(i).size();
        // The background follows the row count. Zero rows use path_t0 when degreeValue is -1 and
        // path_t1 otherwise. Counts above three leave the background unchanged.
        switch (lines){
            case 0:
                if(degreeValue==-1)
                    setBackgroundResource(R.drawable.path_t0);
                else
                    setBackgroundResource(R.drawable.path_t1);
                break;
            case 1:
                setBackgroundResource(R.drawable.path_t1);
                break;
            case 2:
                setBackgroundResource(R.drawable.path_t2);
                break;
            case 3:
                setBackgroundResource(R.drawable.path_t3);
                break;
        }
        // Old children are removed before new ones are added, so repeated calls do not pile up
        // tiles.
        mButtons = new PeopleView[cnt];
        removeAllViews();
        addChilds();
    }
}
