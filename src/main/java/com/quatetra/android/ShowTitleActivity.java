/*
 * Shows two ranked lists of job titles for one person, each paired with a number, drawn by two
 * TitlesView widgets. onCreate reads the person from the intent, binds the views and starts
 * GetDataTask. The task fetches JSON on a worker thread, parses both arrays and tracks the widest
 * title string. The UI-thread callback hands each list and that string to its view. The share
 * button opens ShareToWeiboActivity with the titles type.
 */
package com.quatetra.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetra.android.utils.Utils;
import com.quatetra.android.widget.TitlesView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowTitleActivity extends Activity implements View.OnClickListener {
	People mPeople;
	ScrollView mScrollView;
	ProgressBar mProgressBar;
	TitlesView mTitleView;
	TitlesView mSubTitleView;
	ImageButton mShareBtn;

	/**
	 * Filled by GetDataTask on the worker thread and read in onPostExecute. Each pair holds a
	 * title and its integer count.
	 */
	ArrayList<Pair<String, Integer> > titles;
	ArrayList<Pair<String, Integer> > sub_titles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_show_title);
		
		mPeople = (People) getIntent().getExtras().get("people");
		if (mPeople == null)
			finish();
		else {
			TextView header = (TextView) findViewById(R.id.header);
			if (Arrays.asList(Global.UIDs.split(",")).contains(mPeople.email))
				header.setText("我的人脉职业分布");
			mScrollView = (ScrollView)findViewById(R.id.show_scroll_view);
			mProgressBar = (ProgressBar)findViewById(android.R.id.progress);
			mTitleView = (TitlesView)findViewById(R.id.titles_view);
			mSubTitleView = (TitlesView)findViewById(R.id.subtitles_view);
			mShareBtn = (ImageButton)findViewById(R.id.share_to_weibo_btn);
			mShareBtn.setOnClickListener(this);
			if (mPeople.email.startsWith("q"))
				mShareBtn.setImageResource(R.drawable.share_to_txweibo_btn);
			(new GetDataTask()).execute();
		}
	}

	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
	
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}

	class GetDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Created in onPreExecute on the UI thread before doInBackground runs. It keeps the
		 * default text size, so it is used only to compare widths, not to lay text out.
		 */
		Paint mPaint;
		/**
		 * Shared across both getTitles calls, so it ends as the widest title across the main list
		 * and the sub-list together. Both views receive this one value.
		 */
		String longestStr = null;

		@Override
		protected Void doInBackground(Void... params) {
			String json = Utils.getURLPage("http://api.app.example/profile/title?tuid=" + mPeople.email + "&luid=" + Global.UIDs);
			if (json != null) {
				try {
					JSONObject o = new JSONObject(json);

					titles = getTitles(o.getJSONArray("title"));
					sub_titles = getTitles(o.getJSONArray("sub_title"));
				} catch (Exception e) {
					// sub_titles is parsed last, so clearing it on any error makes onPostExecute
					// report a failure. A null reply also leaves it null.
					sub_titles = null;
					Log.e("Taou", Log.getStackTraceString(e));
				}
			}

			return null;
		}

		/**
		 * Each element must be a two-item array of [string, int]. A shorter or mistyped element
		 * throws, and the whole fetch is treated as failed.
		 */
		ArrayList<Pair<String, Integer> > getTitles(JSONArray a) throws JSONException {
			ArrayList<Pair<String, Integer> > ret = new ArrayList<Pair<String, Integer> >();
			for (int i = 0; i < a.length(); i ++) {
				JSONArray ai = a.getJSONArray(i);
				Pair<String, Integer> p = new Pair<String, Integer>(ai.getString(0), ai.getInt(1));
				ret.add(p);

				// The first title seen becomes the initial widest. Later ones replace it only when
				// their measured width is strictly larger, so ties keep the earlier title.
				if (longestStr == null)
					longestStr = ai.getString(0);
				else {
					float len1 = mPaint.measureText(longestStr);
					float len2 = mPaint.measureText(ai.getString(0));

					if (len2 > len1)
						longestStr = ai.getString(0);
				}
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mPaint = new Paint();
			mProgressBar.setVisibility(View.VISIBLE);
			mScrollView.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (sub_titles == null) {
				Toast.makeText(ShowTitleActivity.this, "获取标签失败，请稍后重试", Toast.LENGTH_LONG).show();
			} else {
				mScrollView.setVisibility(View.VISIBLE);
				mTitleView.setData(titles, 0, longestStr);
				mSubTitleView.setData(sub_titles, 1, longestStr);
			}
			mProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.share_to_weibo_btn) {
			Intent i = new Intent(this, ShareToWeiboActivity.class);
			i.putExtra(ShareToWeiboActivity.EXTRA_TYPE, ShareToWeiboActivity.TITLES);
			i.putExtra(ShareToWeiboActivity.EXTRA_TARGET_PEOPLE, mPeople);
			startActivity(i);
		}
	}
}
