/*
 * Base class for the Robolectric tests. Each test begins with a fresh backend and cleared location
 * and Wi-Fi statics. Helpers sign in by writing the same field and preference the app reads, pump
 * the main looper until background work shows, follow started activities, and read the screen as
 * text.
 */
package com.quatetra.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatetra.android.utils.Utils;
import com.quatetra.android.utils.WifiReceiver;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.Backend;

/** Starts the backend replacement and clears the app's static state before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Before
	public void startBackend() throws Exception {
		Backend.start();
		// Static state outlives a test in the same JVM, so a fix or scan left by an earlier test
		// would change what the next one sees.
		Utils.locationListener.location = null;
		WifiReceiver.results = null;
	}

	static void signIn(String uids) {
		Global.UIDs = uids;
		// The accounts are also written to preferences, so activities built later in the test see
		// them.
		RuntimeEnvironment.getApplication().getSharedPreferences(Utils.PREF_NAME, 0).edit().putString("UIDs", uids).commit();
	}

	/** Runs the main looper until the condition holds; background tasks land meanwhile. */
	static void waitFor(BooleanSupplier condition) {
		// Gives up after 20 seconds. Each round runs queued main-thread work, checks the
		// condition, and sleeps 20 ms so background threads can progress.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interruption ends the wait early without failing the test.
				return;
			}
		}
		fail("timed out");
	}

	/** Starts the activity the given one asked for last. */
	static Activity next(Activity from) throws Exception {
		// The caller must have started an activity. Its intent is reused, so the extras reach the
		// new activity.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	/** The visible texts under v, one per line. */
	static String texts(View v) {
		// Hidden views and empty texts add nothing, so two visible labels "a" and "b" give
		// "a\nb\n".
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) return ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() + "\n" : "";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i ++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
