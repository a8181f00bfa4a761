/*
 * Loads the saved account list into the static UIDs when the process starts, so activities can
 * share it without reading preferences; LoginActivity keeps the field and the preference in step.
 */
package com.quatetra.android;

import android.app.Application;

import com.quatetra.android.utils.Utils;

public class Global extends Application
{
	/**
	 * Signed-in accounts, each the service prefix ("w" Sina Weibo, "q" Tencent Weibo) plus its
	 * account id, joined by ",". Null when nobody is signed in.
	 */
	public static String UIDs = null;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		UIDs = getSharedPreferences(Utils.PREF_NAME, MODE_PRIVATE).getString("UIDs", null);
		Utils.getIconDir(this);
	}
}
