/*
 * Pages through relationship paths between the user and the People from the "people" extra, three
 * paths per page. Each page change runs a new GetDataTask for mPage. The task fetches only when
 * mPaths, which keeps every fetched path in page order, does not yet hold that page; onPostExecute
 * then slices three paths out and gives them to PathView. degree, pageCnt and gOwnUser come from
 * responses and are shared across tasks, and degree picks the intro text or the failure case. The
 * share button passes the current page as the index.
 */
package com.quatetra.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetra.android.utils.Utils;
import com.quatetra.android.widget.PathView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPathActivity extends Activity implements View.OnClickListener
{
    PathView mPathView;
    TextView mPageText;
    TextView mIntroText;
    ImageButton mPrevBtn;
    ImageButton mNextBtn;
    ProgressBar mProgressBar;
    ScrollView mScrollView;
    ImageButton mShareBtn;

    /**
     * Page n is read from indices 3n to 3n+2, relying on pages being appended one step at a time
     * as prev and next move.
     */
    ArrayList<ArrayList<People>> mPaths = new ArrayList<ArrayList<People>>();
    int mPage;
    int pageCnt;
    People mPeople; 
    int degree;
    int total_cnt = 0;
    People gOwnUser = null;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_show_path);
        
        mPeople = (People)getIntent().getExtras().get("people");
        if (mPeople == null) {
        	finish();
        	return;
        }
        
        mScrollView = (ScrollView)findViewById(R.id.show_scroll_view);
        mProgressBar = (ProgressBar)findViewById(android.R.id.progress);
        mPathView = (PathView)findViewById(R.id.path_view);
        mPageText = (TextView)findViewById(R.id.path_page_text);
        mIntroText = (TextView)findViewById(R.id.path_intro_text);
        mPrevBtn = (ImageButton)findViewById(R.id.prev_btn);
        mNextBtn = (ImageButton)findViewById(R.id.next_btn);
        
        mShareBtn = (ImageButton)findViewById(R.id.share_to_weibo_btn);
        mShareBtn.setOnClickListener(this);
        if (mPeople.email.startsWith("q")) {
            mShareBtn.setImageResource(R.drawable.share_to_txweibo_btn);
        }
        
        mPrevBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        mPathView.setImageOnClickListener(this);
        new GetDataTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.prev_btn) {
            // Prev and next move one page and rely on the enabled states set in onPostExecute to
            // keep mPage between 0 and pageCnt - 1.
            mPage--;
            new GetDataTask().execute();
        }
        else if (id == R.id.next_btn) {
            mPage++;
            new GetDataTask().execute();
        }
        else if (id == R.id.share_to_weibo_btn) 
        {
        	Intent intent = new Intent(ShowPathActivity.this, ShareToWeiboActivity.class);
        	intent.putExtra(ShareToWeiboActivity.EXTRA_TARGET_PEOPLE, mPeople);
        	intent.putExtra(ShareToWeiboActivity.EXTRA_TYPE, ShareToWeiboActivity.PATH);
        	// The shown page goes along as EXTRA_INDEX for the PATH share request.
        	intent.putExtra(ShareToWeiboActivity.EXTRA_INDEX, mPage);
        	startActivity(intent);
        }
        else {
            People p = (People)v.getTag();
            if (p != null) {
                Intent intent = new Intent(ShowPathActivity.this, ViewPeopleActivity.class);
                intent.putExtra("people", p);
                startActivity(intent);
            }
        }
    }

    class GetDataTask extends AsyncTask<Void, Void, Void>
    {
        // The page this task was started for; a later tap changes mPage, not this.
        int index = mPage;

        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            
            mProgressBar.setVisibility(View.VISIBLE);
            mScrollView.setVisibility(View.GONE);
        }
        
        @Override
        protected Void doInBackground(Void... params) 
        {
            // Only fetch when the current page is not cached yet
            if (mPaths.size() < index * 3 + 1) {
                // E.g. for index 1, 3 cached paths are short of the needed 4, so page 1 is
                // fetched; with 6 cached nothing is fetched, and degree and pageCnt keep the
                // values from the last fetch.
                fillData();
            }
            return null;
        }

        void fillData()
        {
            String url = "http://open.social.example/profile/path?luid=" + Global.UIDs + "&tuid=" + mPeople.email + "&index=" + index;
            String page = Utils.getURLPage(url);
            // Below -1, so the failure toast shows, until an answer parses.
            degree = -2;
            if (page != null) {
                try {
                    JSONObject root = new JSONObject(page);
                    // The user's own record is taken from the first successful answer only and
                    // reused for every page.
                    if (gOwnUser == null)
                        gOwnUser = People.extractFromJSON(root.getJSONObject("login_user"));
                    total_cnt = root.getInt("total_cnt");
                    degree = root.getInt("degree");
                    // Rounds up, e.g. total_cnt 7 gives (7+2)/3 = 3; 0 would give no pages, so it
                    // is raised to 1 to show "1/1".
                    pageCnt = (total_cnt + 2) / 3;
                    if (pageCnt == 0)
                        pageCnt = 1;
                    JSONArray paths = root.getJSONArray("paths");
                    for (int i = 0; i < paths.length(); i++) 
                    {
                        ArrayList<People> pathData = new ArrayList<People>();
                        JSONArray aPath = paths.getJSONArray(i);
                        for (int j = 0; j < aPath.length(); j++) {
                            // Null entries are skipped, so a stored path can be shorter than its
                            // JSON array.
                            if (!aPath.isNull(j)) {
                                People p = People.extractFromJSON(aPath.getJSONObject(j));
                                pathData.add(p);
                            }
                        }
                        mPaths.add(pathData);
                    }
                } catch (JSONException e) {
                    Log.e("SocialApp", Log.getStackTraceString(e));
                    // A parse error after degree was read puts it back below -1; paths added
                    // before the error stay in mPaths.
                    degree = -2;
                }
            }
        }
        
        @Override 
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            
            mProgressBar.setVisibility(View.GONE);
            if (degree < -1) {
                Toast.makeText(ShowPathActivity.this, "获取失败，请稍后重试", Toast.LENGTH_LONG).show();
                // With nothing loaded yet the scroll view stays hidden; otherwise the earlier page
                // stays visible.
                if (mPaths.size() > 0) {
                	mScrollView.setVisibility(View.VISIBLE);
                	// Back to the page still shown, so that next asks for the failed page again.
                	mPage = index - 1;
                }
            } 
            else 
            {
            	mScrollView.setVisibility(View.VISIBLE);
            	
                ArrayList<ArrayList<People>> r = new ArrayList<ArrayList<People>>();
                // Takes at most three paths, e.g. index 2 takes entries 6 to 8 where they exist.
                for (int i = index * 3; i < (index + 1) * 3 && i < mPaths.size(); i++) {
                    r.add(mPaths.get(i));
                }
                mPathView.setData(r, gOwnUser, mPeople, degree);
                String pages = Integer.toString(index + 1);
                pages += "/" + pageCnt;
                mPageText.setText(pages);
                
                // Enabling only within 0 to pageCnt - 1 is what keeps prev and next from leaving
                // that range.
                mPrevBtn.setEnabled(index > 0);
                mNextBtn.setEnabled(index < pageCnt - 1);
                // Each degree from -1 upward picks one intro text; values below -1 never reach
                // here.
                if (degree == -1)
                    mIntroText.setText("亲，Ta的粉丝太少\r\n你只能通过火星人宝宝找Ta了");
                else if (degree == 0)
                    mIntroText.setText("这个貌似是你自己耶");
                else if (degree == 1)
                    mIntroText.setText("你们已经是好友了");
                else if (degree > 1)
                    mIntroText.setText("你可以通过以上关系链认识Ta");
            }
        }
    }
    
}
