/*
 * Shows the close-friends circle of the People passed as the "people" extra and routes taps to a
 * share screen or a friend's profile. onCreate titles the header when the target is the user,
 * wires FriendsTop, FriendsBottom and the share button to this activity's onClick, then starts
 * GetDataTask. The task fills the friends field in the background, and onPostExecute hands it to
 * both widgets or shows a failure toast.
 */
package com.quatetra.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetra.android.utils.Utils;
import com.quatetra.android.widget.FriendsBottom;
import com.quatetra.android.widget.FriendsTop;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowClosedFriendsActivity extends Activity implements View.OnClickListener
{
    People mPeople; 
    ArrayList<People> friends = null;
    GridView mGridView = null;
    ProgressBar mProgressBar;
    ScrollView mScrollView;
    FriendsBottom mFB = null;
    FriendsTop mFT = null;
    ImageButton mShareBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_show_closed_friends);
        
        mPeople = (People)getIntent().getExtras().get("people");
        // Without a target there is nothing to load, so the activity finishes before any view or
        // task is set up.
        if (mPeople == null) {
        	finish();
        	return;
        }
        
        TextView header = (TextView)findViewById(R.id.header);
        if (Arrays.asList(Global.UIDs.split(",")).contains(mPeople.email)) {
        	header.setText("我的密友圈");
        }
        
        mScrollView = (ScrollView)findViewById(R.id.show_scroll_view);
        mProgressBar = (ProgressBar)findViewById(android.R.id.progress);
        
        mFB = (FriendsBottom)findViewById(R.id.friends_bottom);
        // Both widgets report image taps to onClick, which reads the tapped People from the view's
        // tag.
        mFB.setImageOnClickListener(this);
        mFT = (FriendsTop)findViewById(R.id.friends_top);
        mFT.setImageOnClickListener(this);
        
        mShareBtn = (ImageButton)findViewById(R.id.share_to_weibo_btn);
        mShareBtn.setOnClickListener(this);
        // An email starting with "q" only changes the share button image; the action behind it
        // stays the same.
        if (mPeople.email.startsWith("q")) {
            mShareBtn.setImageResource(R.drawable.share_to_txweibo_btn);
        }
        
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
    	if (v.getId() == R.id.share_to_weibo_btn)
    	{
    		Intent intent = new Intent(ShowClosedFriendsActivity.this, ShareToWeiboActivity.class);
        	// CLOSE_FRIENDS selects the preset text and request in ShareToWeiboActivity; the shown
        	// person, not a friend, is the share target.
        	intent.putExtra(ShareToWeiboActivity.EXTRA_TYPE, ShareToWeiboActivity.CLOSE_FRIENDS);
        	intent.putExtra(ShareToWeiboActivity.EXTRA_TARGET_PEOPLE, mPeople);
        	startActivity(intent);
    	}    		
    	else
    	{
	        // Any other clicked view is a friend image; views without a People tag are ignored.
	        People p = (People)v.getTag();
	        if (p != null) {
	            Intent intent = new Intent(ShowClosedFriendsActivity.this, ViewPeopleActivity.class);
	            intent.putExtra("people", p);
	            startActivity(intent);
	        }
    	}
    }
    
    class GetDataTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            
            mProgressBar.setVisibility(View.VISIBLE);
            // The scroll view stays hidden until data arrives, and stays hidden after a failure.
            mScrollView.setVisibility(View.GONE);
        }
        
        @Override
        protected Void doInBackground(Void... params) 
        {
            String url = "http://open.social.example/profile/closedfriends?tuid=" + mPeople.email + "&luid=" + Global.UIDs;
            String page = Utils.getURLPage(url);
            // A null page skips parsing, so friends keeps its earlier value, null on the first
            // run, and the failure toast follows.
            if (page != null) {
                try {
                    JSONObject root = new JSONObject(page);
                    // The target's avatar is loaded here on the background thread, before mPeople
                    // reaches FriendsTop.
                    Utils.getAvatar(mPeople);
                    JSONArray jfriends = root.getJSONArray("users");
                    // The list is assigned before the loop, so an error part way through resets it
                    // to null in the catch instead of showing part of the list.
                    friends = new ArrayList<People>(jfriends.length());
                    for (int i = 0; i < jfriends.length(); i++) {
                        JSONObject o = jfriends.getJSONObject(i);
                        People p = People.extractFromJSON(o);
                        friends.add(p);
                    }
                } catch (JSONException e) {
                    Log.e("SocialApp", Log.getStackTraceString(e));
                    friends = null;
                }
            }
            return null;
        }
        
        @Override 
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (null == friends) {
                Toast.makeText(ShowClosedFriendsActivity.this, "获取密友失败，请稍后重试", Toast.LENGTH_LONG).show();
            } else {
            	mScrollView.setVisibility(View.VISIBLE);
            	
            	// The top widget gets the target as well as the list; the bottom one gets only the
            	// list.
            	mFT.setData(friends, mPeople);
            	mFB.setData(friends);
            }
            
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
