/*
 * Shows a person's recent posts one at a time and lets the user comment on the one on display.
 * onCreate reads the "people" extra, wires the views and starts GetDataTask, which fills the
 * shared data list and on success sets pageCnt and calls showData(0). The prev and next buttons
 * move mPage through showData, which fills the text views and then either draws a cached image
 * file or starts GetImageTask to download it. The image view's tag holds the page on display, so a
 * download that finishes after the user has paged away is not drawn. SendCommentTask posts the
 * typed text against the id of the post that was on mPage when send was clicked.
 */
package com.quatetra.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetra.android.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SayHiActivity extends Activity implements OnClickListener {
	People mPeople;

	/**
	 * Filled by GetDataTask on a background thread and read afterwards on the UI thread; page
	 * numbers and image cache file names are positions in this list.
	 */
	ArrayList<WeiboData> data = new ArrayList<SayHiActivity.WeiboData>();
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_say_hi);

		// A null people value closes the activity instead of loading anything.
		mPeople = (People) getIntent().getExtras().get("people");
		if (mPeople == null)
			finish();
		else {
			mProgressBar = (ProgressBar) findViewById(android.R.id.progress);
			mImageProgress = (ProgressBar) findViewById(R.id.img_progress);
			mPrevBtn = (ImageButton) findViewById(R.id.prev_btn);
			mNextBtn = (ImageButton) findViewById(R.id.next_btn);

			mPrevBtn.setOnClickListener(this);
			mNextBtn.setOnClickListener(this);

			mScrollView = (ScrollView) findViewById(R.id.show_scroll_view);
			mTimeTV = (TextView) findViewById(R.id.hi_time);
			mContentTV = (TextView) findViewById(R.id.hi_content);
			mContentTV.setAutoLinkMask(Linkify.WEB_URLS);
			weiboImage = (ImageView) findViewById(R.id.hi_image);

			mSendBtn = (ImageButton) findViewById(R.id.hi_send_btn);
			// Stays disabled until at least one post is loaded, so a comment always has a post id
			// to attach to.
			mSendBtn.setEnabled(false);
			mSendBtn.setOnClickListener(this);
			mSendContent = (EditText) findViewById(R.id.hi_send_content);
			
			new GetDataTask().execute();
		}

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

	
	ProgressBar mProgressBar;
	ProgressBar mImageProgress;

	class WeiboData {
		public File image;
		public String id;
		public String text;
		public String create_date;
		public String image_url;
	}

	ImageButton mPrevBtn;
	ImageButton mNextBtn;
	TextView mTimeTV;
	TextView mContentTV;
	ScrollView mScrollView;
	ImageButton mSendBtn;
	EditText mSendContent;
	ImageView weiboImage;

	/**
	 * mPage is the index into data now on display; pageCnt is set to data.size() only after a
	 * successful load and stays 0 otherwise, which makes showData do nothing.
	 */
	int mPage;
	int pageCnt;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prev_btn:
			// Out-of-range pages are ignored by showData; for example, prev on page 0 calls
			// showData(-1) and nothing changes.
			showData(mPage - 1);
			break;
		case R.id.next_btn:
			showData(mPage + 1);
			break;
		case R.id.hi_send_btn:
			String send = mSendContent.getText().toString().trim();
			if (TextUtils.isEmpty(send))
				Toast.makeText(this, "不能发空评论哦～", Toast.LENGTH_LONG).show();
			else
				new SendCommentTask(send, mPage).execute();
			break;
		}

	}

	class GetDataTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Starts true so that a null page from getURLPage, which skips the try block, counts as a
		 * failure.
		 */
		boolean failed = true;

		@Override
		protected Void doInBackground(Void... params) {
			String url = "http://open.service.example/itr/weibo?luid=" + Global.UIDs
					+ "&tuid=" + mPeople.email + "&count=5";
			String page = Utils.getURLPage(url);
			if (page != null) {
				try {
					JSONArray jdata = new JSONObject(page)
							.getJSONArray("data");
					for (int i = 0; i < jdata.length(); i++) {
						JSONObject item = jdata.getJSONObject(i);

						WeiboData weibo = new WeiboData();
						weibo.id = item.getString("id");
						weibo.text = item.getString("text");
						weibo.create_date = item.getString("create_date");
						// getString throws when a key is missing, so one malformed item fails the
						// whole load, although items added before it remain in data.
						weibo.image_url = item.getString("image_url");
						data.add(weibo);
					}

					failed = false;
				} catch (Exception e) {
					failed = true;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mProgressBar.setVisibility(View.GONE);
			if (failed)
				Toast.makeText(SayHiActivity.this, "获取失败，请稍后重试",
						Toast.LENGTH_LONG).show();
			else {
				// This is the only place pageCnt is set, so paging works only after this callback.
				pageCnt = data.size();
				if(pageCnt==0)
					Toast.makeText(SayHiActivity.this, "Ta没有微博，以后再来看看吧",
							Toast.LENGTH_LONG).show();
				else {
					mSendBtn.setEnabled(true);
					showData(0);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	class GetImageTask extends AsyncTask<Void, Void, Void> {
		String url;
		File file;
		int index;

		public GetImageTask(int index) {
			this.index = index;
			// The URL is read on the UI thread at construction, before the background work starts.
			this.url = data.get(index).image_url;
		}

		@Override
		protected Void doInBackground(Void... params) {
			File dir = SayHiActivity.this.getCacheDir();
			// There is one cache file per page index; for example, page 2 uses tmp_weibo_2.
			file = new File(dir, "tmp_weibo_" + index);
			file = Utils.getImage(file, url);

			if (file != null) {
				// Storing the file on the post lets showData reuse it without a new download when
				// the user returns to this page.
				if (file.exists())
					data.get(index).image = file;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// If the user has moved to another page, setImageView's tag check skips drawing, but
			// the file stays cached on its post.
			setImageView(index, file);

			mImageProgress.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mImageProgress.setVisibility(View.VISIBLE);
		}

	}

	class SendCommentTask extends AsyncTask<Void, Void, Void> {
		String sendData;
		int index;
		boolean failed = true;

		public SendCommentTask(String data, int index) {
			sendData = data;
			this.index = index;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The bounds check keeps a stale or out-of-range index from reaching data.get.
			if (index >= 0 && index < data.size()) {
				String url = "http://open.service.example/itr/sayhi?luid="
						+ Global.UIDs + "&tuid=" + mPeople.email + "&id="
						+ data.get(index).id;
				String post = "comment=" + URLEncoder.encode(sendData);
				String ret = Utils.doURLPost(url, post);
				// Success is judged only by the response text containing "success".
				if (ret != null && ret.contains("success"))
					failed = false;
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mProgressBar.setVisibility(View.GONE);
			if (failed)
				Toast.makeText(SayHiActivity.this, "发送失败，请稍后重试",
						Toast.LENGTH_LONG).show();
			else {
				Toast.makeText(SayHiActivity.this, "发送成功", Toast.LENGTH_SHORT)
						.show();
				mSendContent.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mSendContent.getWindowToken(), 0);
			}
		}
	}

	// Only shows the image if the given page is still the one on display
	void setImageView(int index, File file) {
		// showData sets the tag before it calls this method or starts any GetImageTask, so the tag
		// is an Integer whenever this runs.
		if (index == (Integer) weiboImage.getTag()) {
			if (file != null) {
				if (file.exists()) {
					byte[] bytes = new byte[(int) file.length()];
					try (FileInputStream fis = new FileInputStream(file)) {
						fis.read(bytes);
						Bitmap img = BitmapFactory.decodeByteArray(bytes, 0,
								bytes.length, null);
						// Any read or decode exception is swallowed, which leaves the view hidden,
						// as showData left it.
						weiboImage.setImageBitmap(img);
						weiboImage.setVisibility(View.VISIBLE);
					} catch (Exception e) {
					}

				}
			}
		}
	}

	void showData(int page) {
		if (page >= 0 && page < pageCnt) {
			mPage = page;
			// The buttons are enabled by position; with pageCnt 5 and page 4, prev is enabled and
			// next is disabled.
			mPrevBtn.setEnabled(page > 0);
			mNextBtn.setEnabled(page < pageCnt - 1);

			WeiboData w = data.get(page);
			mTimeTV.setText(w.create_date);
			mContentTV.setText(w.text);

			// The view is cleared first, so a post without image_url never shows the previous
			// page's picture.
			weiboImage.setVisibility(View.GONE);
			weiboImage.setImageDrawable(null);
			weiboImage.setTag(Integer.valueOf(mPage));
			if (!TextUtils.isEmpty(w.image_url)) {

				// w.image is set only after a successful download; a file removed from the cache
				// since then is fetched again.
				if (w.image != null) {
					if (w.image.exists())
						setImageView(mPage, w.image);
					else
						new GetImageTask(page).execute();
				} else
					new GetImageTask(page).execute();
			}
		}
	}

}
