/*
 * Shows three lists of tags about one person, fetched from the server, each wrapped into lines and
 * drawn as padded chips. onCreate reads the person from the intent and binds the views, then
 * starts GetDataTask. The task's worker thread parses the reply into the three list fields, and
 * its UI-thread callback passes each list through formatTags into its TextView. The share button
 * opens ShareToWeiboActivity with the tags type and the same person.
 */
package com.quatetra.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetra.android.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowTagsActivity extends Activity implements View.OnClickListener {

	People mPeople;
	ScrollView mScrollView;
	TextView mSinaTags;
	TextView mFriendTags;
	TextView mPublicTags;
	ProgressBar mProgressBar;
	FrameLayout mFrame;
	ImageButton mShareBtn;
	/**
	 * Measures chip widths for line wrapping in formatTags; onCreate gives it the text size of
	 * mSinaTags, so all three lists are measured at that size.
	 */
	Paint mPaint = new Paint();
	ArrayList<String> sina_tags;
	ArrayList<String> friend_tags;
	ArrayList<String> public_tags;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_show_tags);
		
		// The "people" key matches ViewPeopleActivity.EXTRA_PEOPLE. With no person the activity
		// finishes and no views or task are set up.
		mPeople = (People) getIntent().getExtras().get("people");
		if (mPeople == null)
			finish();
		else {
			TextView header = (TextView) findViewById(R.id.header);
			// Global.UIDs is a comma-separated id list; when the viewed person's email is one of
			// them, the header text switches to the self-view wording.
			if (Arrays.asList(Global.UIDs.split(",")).contains(mPeople.email))
				header.setText("我的好友印象");
			mScrollView = (ScrollView)findViewById(R.id.show_scroll_view);
			mSinaTags = (TextView) findViewById(R.id.sina_tags);
			mFriendTags = (TextView) findViewById(R.id.friend_tags);
			mPublicTags = (TextView) findViewById(R.id.public_tags);
			mProgressBar = (ProgressBar)findViewById(android.R.id.progress);
			mFrame = (FrameLayout)findViewById(R.id.show_frame);
			mShareBtn = (ImageButton)findViewById(R.id.share_to_weibo_btn);
			mShareBtn.setOnClickListener(this);
			// An email that starts with "q" marks the other account kind, so the share button gets
			// the matching icon.
			if (mPeople.email.startsWith("q"))
				mShareBtn.setImageResource(R.drawable.share_to_txweibo_btn);
			mPaint.setTextSize(mSinaTags.getTextSize());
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
	
	/**
	 * Builds one styled text with greedy line wrapping. Each tag is padded with spaces and costs
	 * its own measured width plus a two-space gap. The tag at good_index gets a green background
	 * with white text, and all others get white with dark grey text. An index past the end
	 * highlights nothing.
	 */
	CharSequence formatTags(ArrayList<String> tags, int good_index, int width) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		int len = 0;
		for (int i = 0; i < tags.size(); i ++) {
			String s = " " + tags.get(i) + " ";

			// The cost includes the leading gap, so even the first tag on a line is preceded by
			// two spaces.
			int plus = (int)mPaint.measureText("  " + s);

			// A tag wider than a whole line on its own would never fit, so it is dropped rather
			// than given a line of its own.
			if (plus > width) { // too long
				continue;
			} else if (len + plus > width) {
				// Wrap example with width 300 and three tags costing 120 each: after two tags len
				// is 240, and the third gives 360 > 300, so a break is inserted and len restarts
				// at 120.
				ssb.append(System.getProperty("line.separator"));
				
				// Adds a spacer line drawn at 4 pixels, which opens a small vertical gap between
				// rows of chips.
				SpannableString newLine = new SpannableString(" \r\n");
				newLine.setSpan(new AbsoluteSizeSpan(4), 0, newLine.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.append(newLine);
				// The new line starts with this tag's cost. The gap spaces are not appended on
				// this path, so a wrapped line starts directly with the chip.
				len = plus;
			} else {
				ssb.append("  ");
				len += plus;
			}
			SpannableString ss = new SpannableString(s);
			if (i == good_index) {
				ss.setSpan(new BackgroundColorSpan(Color.parseColor("#66cc66")), 0, s.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				ss.setSpan(new BackgroundColorSpan(Color.WHITE), 0, s.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new ForegroundColorSpan(Color.parseColor("#333333")), 0, s.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			}	
			ssb.append(ss);
		}

		return ssb;
	}
	
	/**
	 * Runs on a worker thread and writes the activity's list fields there; onPostExecute reads
	 * them on the UI thread. A null reply leaves the fields unset, and onPostExecute then shows
	 * the failure toast.
	 */
	class GetDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			String json = Utils.getURLPage("http://api.app.example/profile/tags?tuid=" + mPeople.email + "&luid=" + Global.UIDs);
			if (json != null) {
				try {
					JSONObject o = new JSONObject(json);
					sina_tags = getTags(o, "sina_tags");
					public_tags = getTags(o, "public_tags");
					// friend_tags is parsed last, so it is non-null only if all three groups
					// parsed. onPostExecute uses it as the success flag.
					friend_tags = getTags(o, "friend_tags");
				} catch (Exception e) {
					// Clears the flag so that a partial parse (for example, a missing or non-array
					// key) is reported as a failure.
					friend_tags = null;
					Log.e("Taou", Log.getStackTraceString(e));
				}
			}

			return null;
		}

		/**
		 * getJSONArray throws when the group is missing or not an array. The error goes to
		 * doInBackground's catch.
		 */
		ArrayList<String> getTags(JSONObject o, String group) throws JSONException {
			JSONArray a = o.getJSONArray(group);
			ArrayList<String> ret = new ArrayList<String>(a.length());
			for (int i = 0; i < a.length(); i ++) {
				ret.add(a.getString(i));
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
			mScrollView.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (friend_tags == null) {
				Toast.makeText(ShowTagsActivity.this, "获取标签失败，请稍后重试", Toast.LENGTH_LONG).show();
			} else {
				mScrollView.setVisibility(View.VISIBLE);
				// The wrap width is the frame's current width minus the tag view's horizontal
				// padding.
				int width = mFrame.getWidth() - mSinaTags.getPaddingLeft() - mSinaTags.getPaddingRight();
				// The highlighted position differs per list: index 0 for the first list, 2 for
				// friend tags and 1 for public tags.
				mSinaTags.setText(formatTags(sina_tags, 0, width));
				mFriendTags.setText(formatTags(friend_tags, 2, width));
				mPublicTags.setText(formatTags(public_tags, 1, width));
			}
			mProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.share_to_weibo_btn) {
			Intent i = new Intent(this, ShareToWeiboActivity.class);
			i.putExtra(ShareToWeiboActivity.EXTRA_TYPE, ShareToWeiboActivity.TAGS);
			i.putExtra(ShareToWeiboActivity.EXTRA_TARGET_PEOPLE, mPeople);
			startActivity(i);
		}
	}
}
