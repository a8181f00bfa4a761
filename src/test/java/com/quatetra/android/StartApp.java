/*
 * Builds the launcher activity under Robolectric, hands it to next() if it is already finishing,
 * waits, then prints the class name and texts of whichever activity shown holds.
 */
package com.quatetra.android;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: launches MainActivity, the launcher, and prints the screen that shows. */
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
		if (shown.isFinishing()) shown = next(shown);
		waitFor(() -> true);
		System.out.println("Showing: " + shown.getClass().getSimpleName());
		System.out.print(texts(shown.getWindow().getDecorView()));
	}
}
