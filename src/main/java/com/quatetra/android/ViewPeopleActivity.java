/*
 * Shows one person's profile: avatar, gender, name, title line, headline and two counts. It also
 * routes buttons to the tags, close-friends, titles, path and say-hi screens. Every target gets
 * the same person under EXTRA_PEOPLE, which is the "people" key the show activities read. When the
 * person's email is in Global.UIDs, the buttons use self-view labels and the path button is
 * hidden.
 */
package com.quatetra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;

public class ViewPeopleActivity extends Activity implements View.OnClickListener{
	public static final String EXTRA_PEOPLE = "people";
	People mPeople;
	ImageView mAvatar;
	ImageView mGender;
	TextView mName;
	TextView mTitle;
	TextView mHeadline;
	TextView mFC;
	TextView mDFC;
	ImageButton mGoWeiboBtn;
	ImageButton mSayHiBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_view_people);
		mPeople = (People) getIntent().getExtras().get(EXTRA_PEOPLE);
		if (mPeople == null)
			finish();
		else {
			boolean my = Arrays.asList(Global.UIDs.split(",")).contains(mPeople.email);
			mAvatar = (ImageView) findViewById(R.id.avatar);
			// The person is stored as the view's tag before the photo loader is called.
			mAvatar.setTag(mPeople);
			PeoplePhotoLoader.getInstance(ViewPeopleActivity.this).loadPhoto(mAvatar, mPeople);

			mGender = (ImageView) findViewById(R.id.gender);
			mName = (TextView) findViewById(R.id.name);
			mTitle = (TextView) findViewById(R.id.title);
			mHeadline = (TextView) findViewById(R.id.headline);
			mFC = (TextView) findViewById(R.id.view_fc_1);
			mDFC = (TextView) findViewById(R.id.view_fc_2);
			mGoWeiboBtn = (ImageButton)findViewById(R.id.go_weibo_btn);
			mGoWeiboBtn.setOnClickListener(this);
			if (mPeople.email.startsWith("q"))
				mGoWeiboBtn.setImageResource(R.drawable.go_txweibo_btn);

			mSayHiBtn = (ImageButton)findViewById(R.id.go_hi_btn);
			mSayHiBtn.setOnClickListener(this);

			Button btn1 = (Button)findViewById(R.id.view_people_btn1);
			if (my)
				btn1.setText("我的好友印象");
			btn1.setOnClickListener(this);
			Button btn2 = (Button)findViewById(R.id.view_people_btn2);
			if (my)
				btn2.setText("我的密友圈");
			btn2.setOnClickListener(this);
			Button btn3 = (Button)findViewById(R.id.view_people_btn3);
			if (my)
				btn3.setText("我的人脉职业分布");
			btn3.setOnClickListener(this);
			Button btn4 = (Button)findViewById(R.id.view_people_btn4);
			if (my)
				btn4.setVisibility(View.GONE);
			btn4.setOnClickListener(this);			
			fillData();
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
	
	void fillData() {
		mName.setText(mPeople.username);
		
		// Builds the title line as the title text, a space, then the province. When the title is
		// empty, the line is just the province.
		String mt = mPeople.matle;
		if (!TextUtils.isEmpty(mt)) {
			mt += " ";
		}
		mFC.setText(Integer.toString(mPeople.bi_followers_count));
		mDFC.setText(Integer.toString(mPeople.dist2_count));
		mt += mPeople.province;
		mTitle.setText(mt);
		String hl = mPeople.verified;
		// Verified text takes priority, and the plain headline is shown only when the verified
		// text is empty.
		if (TextUtils.isEmpty(hl)) hl = mPeople.headline;
		mHeadline.setText(hl);
		// The boolean gender field maps true to the male icon and false to the female icon.
		if (mPeople.gender)
			mGender.setImageResource(R.drawable.male);
		else
			mGender.setImageResource(R.drawable.female);
	}

	@Override
	public void onClick(View v) {
		Intent i = null;
		int id = v.getId();
		if (id == R.id.go_weibo_btn) {
			try {
				i = new Intent(Intent.ACTION_VIEW);
				// The first character of the email is an account-kind prefix, "w" or "q". The rest
				// is the id placed in the profile address, and the prefix picks which address form
				// is used.
				String uid = mPeople.email.substring(1);
				Uri u = null;
				if (mPeople.email.startsWith("w")) {
					u = Uri.parse("http://weibo.cn/" + uid);
				} else if (mPeople.email.startsWith("q")) {
					u = Uri.parse("http://ti.3g.qq.com/touch/iphone/index.jsp?#guest_home/u=" + uid);
				}
				i.setData(u);
				startActivity(i);
			} catch (Exception e) {
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setTitle("错误");
				ab.setMessage("启动浏览器失败");
				ab.create().show();
				MobclickAgent.reportError(this, Log.getStackTraceString(e));
			}
		} else if (id == R.id.view_people_btn1) {
			i = new Intent(this, ShowTagsActivity.class);
			i.putExtra(EXTRA_PEOPLE, mPeople);
			startActivity(i);
		} else if (id == R.id.view_people_btn2){
			i = new Intent(this, ShowClosedFriendsActivity.class);
			i.putExtra(EXTRA_PEOPLE, mPeople);
			startActivity(i);
		} else if (id == R.id.view_people_btn3){
			i = new Intent(this, ShowTitleActivity.class);
			i.putExtra(EXTRA_PEOPLE, mPeople);
			startActivity(i);
		} else if (id == R.id.view_people_btn4){
			i = new Intent(this, ShowPathActivity.class);
			i.putExtra(EXTRA_PEOPLE, mPeople);
			startActivity(i);
		} else if (id == R.id.go_hi_btn){
			i = new Intent(this, SayHiActivity.class);
			i.putExtra(EXTRA_PEOPLE, mPeople);
			startActivity(i);
		}
	}
}
