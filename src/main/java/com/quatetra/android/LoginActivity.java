/*
 * Lets the user sign each service's account in or out. A tap on a service button signs that
 * account out if it is present, and otherwise runs the OAuth sign-in. Either way Global.UIDs and
 * its saved preference are rewritten, and the buttons and label are refreshed. The done button
 * leaves only when an account is signed in. Unless the screen was opened for account management,
 * it starts MainActivity on the way out.
 */
package com.quatetra.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetra.android.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;

import oauth.OAuthSignIn;

/**
 * Signs the Sina Weibo ("w") and Tencent Weibo ("q") accounts in and out. With the extra
 * "AccountManager" it was opened from MainActivity's menu and only finishes when done.
 */
public class LoginActivity extends Activity implements View.OnClickListener
{
	TextView mLoginText;
	View mWeiboBtn;
	View mQQWeiboBtn;
	boolean mAccountManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mAccountManager = getIntent().getBooleanExtra("AccountManager", false);
		mLoginText = (TextView) findViewById(R.id.login_text);
		mWeiboBtn = findViewById(R.id.login_weibo_btn);
		mQQWeiboBtn = findViewById(R.id.login_qqweibo_btn);
		mWeiboBtn.setOnClickListener(this);
		mQQWeiboBtn.setOnClickListener(this);
		findViewById(R.id.login_done_btn).setOnClickListener(this);
		updateViews();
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
	
	/** The signed-in account of the service with this prefix, or null. */
	static String account(String prefix)
	{
		// The first match wins; with UIDs "w1001,q2001", prefix "q" yields "q2001".
		if (Global.UIDs != null)
			for (String uid : Global.UIDs.split(","))
				if (uid.startsWith(prefix)) return uid;
		return null;
	}
	
	/**
	 * Signs out when the prefix already has an account and signs in otherwise. The list is rebuilt
	 * from UIDs each time, so the other service's entry keeps its place.
	 */
	void toggle(String prefix, String service)
	{
		String uid = account(prefix);
		ArrayList<String> uids = new ArrayList<String>();
		if (Global.UIDs != null) uids.addAll(Arrays.asList(Global.UIDs.split(",")));
		if (uid != null) {
			uids.remove(uid);
		} else {
			String id = OAuthSignIn.signIn(service);
			// A null or empty id means sign-in did not finish, so nothing is saved and the views
			// stay as they were.
			if (TextUtils.isEmpty(id)) {
				Toast.makeText(this, "登录已取消", Toast.LENGTH_SHORT).show();
				return;
			}
			uids.add(prefix + id);
		}
		// Signing out the last account stores null, the same state Global starts with when nothing
		// was saved.
		Global.UIDs = uids.isEmpty() ? null : TextUtils.join(",", uids);
		// commit() writes synchronously, so Global.onCreate in a later process reads this list.
		getSharedPreferences(Utils.PREF_NAME, MODE_PRIVATE).edit().putString("UIDs", Global.UIDs).commit();
		updateViews();
	}
	
	void updateViews()
	{
		boolean weibo = account("w") != null, qqweibo = account("q") != null;
		mWeiboBtn.setSelected(weibo);
		mQQWeiboBtn.setSelected(qqweibo);
		if (!weibo && !qqweibo)
			mLoginText.setText("请登录新浪微博或腾讯微博");
		else
			mLoginText.setText("已登录：" + (weibo ? "新浪微博 " : "") + (qqweibo ? "腾讯微博" : ""));
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.login_weibo_btn:
			toggle("w", "weibo");
			break;
		case R.id.login_qqweibo_btn:
			toggle("q", "qqweibo");
			break;
		case R.id.login_done_btn:
			// With no account, the activity stays open and shows a prompt instead of moving on.
			if (Global.UIDs == null || Global.UIDs.length() < 3) {
				Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
				break;
			}
			// When opened from the account menu, finishing returns to the MainActivity below it;
			// otherwise a new MainActivity is started first.
			if (!mAccountManager)
				startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		}
	}
}
