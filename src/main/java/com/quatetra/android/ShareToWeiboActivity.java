/*
 * Lets the user edit and send a prefilled share message about the People passed in the intent, for
 * one of four content kinds picked by the type extra. onCreate picks a preset text by whether the
 * target's email is one of the comma-separated Global.UIDs, meaning the user's own page, and for
 * other targets also by distance. The text watcher keeps a remaining-character count. A share
 * click runs ShareTask, which builds a request whose path follows mType. A response containing
 * "success" closes the activity; anything else shows a toast and keeps the text for another try.
 */
package com.quatetra.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetra.android.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.Arrays;

public class ShareToWeiboActivity extends Activity implements TextWatcher, View.OnClickListener 
{	
	public static final String EXTRA_TARGET_PEOPLE = "target_people";
	public static final String EXTRA_TYPE          = "type";
	public static final String EXTRA_INDEX         = "index";
	
	/**
	 * Values of the type extra; each one selects a preset text branch and a request path in
	 * ShareTask.
	 */
	public static final int CLOSE_FRIENDS = 0;
	public static final int TAGS          = 1;
	public static final int PATH          = 2;
	public static final int TITLES        = 3;
	
	TextView mTextCount;
	EditText mTextContent;
	ProgressBar mProgressBar;
    TextView header;
    View ok_btn;

	People mPeople;
	int mType;
	/**
	 * Path page number from EXTRA_INDEX, defaulting to 0; only the PATH request sends it.
	 */
	int index = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_share_to_weibo);
    
        mTextCount = (TextView)findViewById(R.id.weibo_count);
        mTextContent = (EditText)findViewById(R.id.weibo_content);
        mProgressBar = (ProgressBar)findViewById(android.R.id.progress);
        header = (TextView)findViewById(R.id.header);
    
        mTextContent.addTextChangedListener(this);
        
        ok_btn = findViewById(R.id.share_to_weibo_btn);
        
        mPeople = (People)getIntent().getExtras().get(EXTRA_TARGET_PEOPLE);
        mType = getIntent().getIntExtra(EXTRA_TYPE, 0);
        index = getIntent().getIntExtra(EXTRA_INDEX, 0);
        
        // The target is required: without it the activity finishes before any view is filled, so
        // the later methods read mPeople without a check.
        if (mPeople == null) {
        	finish();
        	return;
        }
        String content;
        // The split list is matched whole-entry, so "a,b" matches an email "b" but not "a".
        if (Arrays.asList(Global.UIDs.split(",")).contains(mPeople.email)) {
            content = presetTextForSelf();
        } else {
            content = presetTextForOther();
        }
        
        // An email starting with "q" swaps the header text and its left drawable; other targets
        // keep the layout's header.
        if (mPeople.email.startsWith("q")) {
            header.setText("分享到腾讯微博");
            header.setCompoundDrawablesWithIntrinsicBounds(R.drawable.txweibo_logo, 0, 0, 0);
        }
        
        // The watcher was added before this, so setting the text already fires afterTextChanged
        // and fills the counter.
        mTextContent.setText(content);
       
        ok_btn.setOnClickListener(this);
    }

    /**
     * Returns a fixed text for mType; PATH gives an empty string, and a type outside the four
     * constants returns null.
     */
    public String presetTextForSelf()
    {    	    	
    	// 分享的是当前用户自己的页面
    	String preText = null;
    	switch(mType)
    	{
    	case CLOSE_FRIENDS:
    		preText = "我的微博密友，帅哥美女们几个都上榜了，你们的也有我吗?";    		
    		break;
    	case TAGS:
    		preText = "不同人眼中的我原来是这样！你们也来玩玩~";
    		break;
    	case PATH:
    		preText = "";
    		break;
    	case TITLES:
    		preText = "我原来有这么强大的人脉关系，你的敢晒出来看看么？";
    		break;
    	}    	
    	return preText;
    }
    
    public String presetTextForOther()
    {
    	String preText = null;
    	// 距离在2公里以内
    	if (mPeople.distance > 0 && mPeople.distance < 2000)
    	{
    		StringBuilder sb = new StringBuilder();

    		String distance_str;
    		// Below 1000 the distance is shown in metres, e.g. 850 gives "850米"; from 1000 up it
    		// is cut to whole kilometres, so 1999 gives "1公里".
    		if (mPeople.distance < 1e3)
    			distance_str = mPeople.distance + "米";
    		else {
    			long distance = mPeople.distance / 1000;
    			distance_str  = distance + "公里";
    		}

    		switch(mType)
    		{
    		case CLOSE_FRIENDS:
    			sb.append("刚发现一");
    			sb.append(mPeople.gender ? "帅哥" : "美女");
    			sb.append("@");
    			sb.append(mPeople.username);
    			sb.append(" ，");
    			sb.append(mPeople.gender ? "他" : "她");
    			sb.append( "的密友圈里帅哥美女好多~ 现在就只离我" + distance_str + "！");
    			preText = sb.toString();    		
    			break;
    		case TAGS:
    			sb.append("在我"+ distance_str + "附近发现一位");
    			sb.append(mPeople.gender ? "帅哥" : "美女");
    			sb.append("@");    		
    			sb.append(mPeople.username);    		
    			sb.append( " ，看" );       
    			sb.append(mPeople.gender ? "他" : "她");	  
    			sb.append("的好友印象，好玩~");
    			preText = sb.toString();
    			break;
    		case PATH:
    			sb.append("@");
    			sb.append(mPeople.username);
    			sb.append( " ，原来我们微关系如此之近，还经常看到你出现在我方圆" + distance_str + "内，好想认识一下~");
       			preText = sb.toString();
       			break;
    		case TITLES:
    			sb.append("我去~在我附近" + distance_str + "内竟然还有这么牛的人！看Ta的人脉分布~ @");
    			sb.append(mPeople.username);
    			sb.append(" ");
    			preText = sb.toString();
    			break;    		
    		}
    		// Returning here keeps the nearby text from being replaced by the generic one below.
    		return preText;
    	}
    	  
    	// 距离未知或较远
		switch(mType)
		{
		case CLOSE_FRIENDS:
			preText = "快看@" + mPeople.username + " 的密友圈，有好多帅哥美女哦";
			break;
		case TAGS:
			preText = "@" + mPeople.username + " 的好友印象，自己找亮点~";    		
			break;
    	case PATH:
    		preText ="看我跟@" + mPeople.username + " 的关系链，原来我跟Ta这么近！";
    		break;
    	case TITLES:
    		preText ="@" + mPeople.username + " 的人脉职业分布，好牛哦！";
    		break;
		}
		return preText;
    }
    
    @Override
    public void onResume() 
    {
    	super.onResume();
    	
    	MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() 
    {
    	super.onPause();
    	
    	MobclickAgent.onPause(this);
    }
    
	@Override
	public void afterTextChanged(Editable s) 
	{
	    String text = mTextContent.getText().toString();
	    // Counts down from 140 and goes negative for longer text, e.g. 150 characters shows -10;
	    // sending is not blocked by it.
	    int count = 140 - text.length();
	    mTextCount.setText(Integer.toString(count));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.share_to_weibo_btn) 
		{
			// A new task per click, since an AsyncTask instance runs only once.
			new ShareTask().execute();
		}
	}
	
	class ShareTask extends AsyncTask<Void, Void, Void>
	{
	    /**
	     * Set in doInBackground and read in onPostExecute; null means the request failed or threw.
	     */
	    String result = null;
		@Override
		protected Void doInBackground(Void... params) 
		{
	        String content = mTextContent.getText().toString();
	        String url = null;
	        String myuid = Global.UIDs;
	        
	        try {
	        	// Encoding before concatenation keeps spaces, '&' and '=' in the text from
	        	// breaking the query string.
	        	content = URLEncoder.encode(content, "UTF-8");	        	
	        	switch(mType)
	        	{
	        	case CLOSE_FRIENDS:
	        		url = "http://open.social.example/share/friends?luid=" + myuid +"&tuid=" + mPeople.email + "&content=" + content;
	        		break;
	        	case PATH:
	        		url = "http://open.social.example/share/paths?luid=" + myuid +"&tuid=" + mPeople.email + "&index=" + index +"&content=" + content;
	        		break;
	        	case TAGS:
	        		url = "http://open.social.example/share/tags?luid=" + myuid +"&tuid=" + mPeople.email + "&content=" + content;
	        		break;
	        	case TITLES:
	        		url = "http://open.social.example/share/titles?luid=" + myuid +"&tuid=" + mPeople.email + "&content=" + content;
	        		break;
	        	}
	        	result = Utils.getURLPage(url);
	        } catch (Exception e) {
	        	// Any exception leaves result null, so onPostExecute takes the failure branch.
	        	result = null;
				Log.e("SocialApp", Log.getStackTraceString(e));
	        }
			return null;
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
						
			mProgressBar.setVisibility(View.VISIBLE);
		}
		
		@Override 
		protected void onPostExecute(Void params)
		{
			super.onPostExecute(params);
			
			mProgressBar.setVisibility(View.GONE);
			if( (result != null) && result.contains("success")) {				
				Toast.makeText(ShareToWeiboActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
				finish();
			}
			else {
    			// The raw response goes to Utils.parseErrorMsg; a non-empty message is appended to
    			// the generic text on a new line.
    			String errmsg = Utils.parseErrorMsg(result);
    			String outmsg;
    			if(TextUtils.isEmpty(errmsg)) {
    				outmsg = "分享失败，请稍后重试";
    			}
    			else {
    				outmsg = "分享失败，请稍后重试\r\nErrMsg:" + errmsg;
    			}
    			Toast.makeText(ShareToWeiboActivity.this,  outmsg, Toast.LENGTH_LONG).show();
			}
		}
	}
}
