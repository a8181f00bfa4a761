/*
 * Drives LoginActivity through sign-in, cancelled sign-in and signing out. The signin.weibo system
 * property supplies the sign-in answer. The tests check the label, the saved preference, the
 * toasts and which activity comes next.
 */
package com.quatetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.quatetra.android.utils.Utils;
import com.quatetra.android.widget.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {
	@After
	public void cancelSignIn() {
		// Without this property the weibo sign-in ends cancelled, which the second test relies on.
		System.clearProperty("signin.weibo");
	}

	@Test
	public void signingInReachesMainWithFirstTabSelected() throws Exception {
		System.setProperty("signin.weibo", "1001");
		// With nobody signed in, starting MainActivity sends the user to LoginActivity first.
		Activity login = next(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertTrue(login instanceof LoginActivity);
		login.findViewById(R.id.login_weibo_btn).performClick();
		assertTrue(login.findViewById(R.id.login_weibo_btn).isSelected());
		// Only weibo is signed in, so the label ends with the space after its name.
		assertEquals("已登录：新浪微博 ", ((TextView) login.findViewById(R.id.login_text)).getText().toString());
		assertEquals("w1001", login.getSharedPreferences(Utils.PREF_NAME, 0).getString("UIDs", null));
		login.findViewById(R.id.login_done_btn).performClick();
		assertTrue(login.isFinishing());
		// Not opened for account management, so done starts MainActivity, which opens on the first
		// tab already refreshing.
		MainActivity main = (MainActivity) next(login);
		assertTrue(main.findViewById(R.id.tab1).isSelected());
		assertFalse(main.findViewById(R.id.tab2).isSelected());
		PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.list1);
		assertTrue(texts(list).contains("正在刷新"));
	}

	@Test
	public void cancelledSignInAndDoneWithNobodyStayOnLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_weibo_btn).performClick();
		// With the property unset, the tap shows the cancelled toast and saves nothing.
		assertEquals("登录已取消", ShadowToast.getTextOfLatestToast());
		assertNull(Global.UIDs);
		login.findViewById(R.id.login_done_btn).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void signingOutEveryAccountThenBackClosesMain() throws Exception {
		signIn("w1001,q2001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(10);
		// The account screen is started for a result; the same intent builds it and later carries
		// the result back.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		assertTrue(login.findViewById(R.id.login_qqweibo_btn).isSelected());
		login.findViewById(R.id.login_weibo_btn).performClick();
		// Signing out weibo leaves only the Tencent entry in UIDs.
		assertEquals("q2001", Global.UIDs);
		login.findViewById(R.id.login_qqweibo_btn).performClick();
		assertNull(Global.UIDs);
		login.onBackPressed();
		assertTrue(login.isFinishing());
		// Coming back with no account left makes MainActivity finish too.
		shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}
}
