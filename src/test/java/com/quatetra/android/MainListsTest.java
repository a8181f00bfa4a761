/*
 * Runs MainActivity's three list tabs against the backend. The tests cover nearby from a GPS fix
 * or a Wi-Fi scan, the friends and idols tabs, paging by pulling up, the gender filter, reloading
 * after account management, the saved list at the next start, and avatar download. Adapters and
 * list views are read straight from MainActivity's fields. waitFor pumps the looper until
 * background loads land.
 */
package com.quatetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quatetra.android.utils.Utils;
import com.quatetra.android.utils.WifiReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainListsTest extends AppTestBase {
	MainActivity main;

	/** Signs w1001 in and starts MainActivity, with a GPS fix at lat/lon when lat is not null. */
	void start(Double lat, Double lon) {
		// The fix is delivered by calling the shared listener directly, the same path a location
		// provider uses.
		signIn("w1001");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		if (lat != null) {
			Location l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(lat);
			l.setLongitude(lon);
			Utils.locationListener.onLocationChanged(l);
		}
	}

	List<String> names(int tab) {
		List<String> names = new ArrayList<String>();
		// Usernames are collected in adapter order so a test can check both order and count.
		for (int i = 0; i < main.adapters[tab].getCount(); i ++)
			names.add(main.adapters[tab].getItem(i).username);
		return names;
	}

	ListView listView(int tab) {
		return main.list[tab].getRefreshableView();
	}

	/**
	 * Scrolls to the last row and lets layout settle. It then replays a drag at x 50 from y 300 to
	 * 100: the first move of -100 passes the slop and starts the pull up, and the total of -200 is
	 * meant to clear the release threshold so the up event starts loading.
	 */
	void pullUpAtBottom(int tab) {
		listView(tab).setSelection(main.adapters[tab].getCount() - 1);
		// Layout has to run so isReadyForPullUp finds the last row on screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long t = SystemClock.uptimeMillis();
		for (float[] e : new float[][] {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}})
			main.list[tab].dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], 50, e[1], 0));
	}

	@Test
	public void nearbyRowsShowNamesAndDistances() {
		start(39.9, 116.4);
		// The first nearby page holds 20 rows.
		waitFor(() -> main.adapters[0].getCount() == 20);
		assertEquals("王芳", names(0).get(0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		String rows = texts(listView(0));
		// Rows show the distance in metres or kilometres followed by 以内.
		assertTrue(rows, rows.contains("542米以内"));
		assertTrue(rows, rows.matches("(?s).*\\d+公里以内.*"));
	}

	@Test
	public void nearbyWithoutLocationShowsTheErrMsg() {
		start(null, null);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// With no fix at all the load fails, and the toast appends the error after a CRLF and
		// "ErrMsg:".
		assertEquals("获取失败，请稍后重试\r\nErrMsg:无法获取您的位置", ShadowToast.getTextOfLatestToast());
		assertEquals(0, main.adapters[0].getCount());
	}

	@Test
	public void pullUpLoadsTheNextPageUntilAnEmptyOne() {
		start(39.9, 116.4);
		waitFor(() -> main.adapters[0].getCount() == 20);
		pullUpAtBottom(0);
		// A pull up at the bottom appends the next page: 4 more rows, 24 in all.
		waitFor(() -> main.adapters[0].getCount() == 24);
		assertEquals("曹颖", names(0).get(23));
		pullUpAtBottom(0);
		// An empty page leaves the count unchanged and shows the all-loaded toast.
		waitFor(() -> "已经加载完毕".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(24, main.adapters[0].getCount());
		pullUpAtBottom(0);
		// After that, a pull up no longer shows the loading label.
		assertFalse(texts(main.list[0]).contains("正在加载"));
	}

	@Test
	public void tabsShowFriendsAndIdols() {
		start(39.9, 116.4);
		main.findViewById(R.id.tab2).performClick();
		assertTrue(main.findViewById(R.id.tab2).isSelected());
		assertFalse(main.findViewById(R.id.tab1).isSelected());
		// Only the selected tab's list is visible; the other two are GONE.
		assertEquals(View.GONE, main.list[0].getVisibility());
		assertEquals(View.VISIBLE, main.list[1].getVisibility());
		assertEquals(View.GONE, main.list[2].getVisibility());
		waitFor(() -> main.adapters[1].getCount() > 0);
		assertEquals(Arrays.asList("林涛", "王芳", "李娜", "刘洋", "唐亮"), names(1));
		main.findViewById(R.id.tab3).performClick();
		assertEquals(View.GONE, main.list[1].getVisibility());
		waitFor(() -> main.adapters[2].getCount() > 0);
		assertEquals(Arrays.asList("宋佳", "陈静", "周杰"), names(2));
	}

	@Test
	public void genderFilterIsOnTabZeroAndReloadsIt() {
		start(39.9, 116.4);
		waitFor(() -> main.adapters[0].getCount() == 20);
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertTrue(menu.getItem(0).isEnabled());
		shadowOf(main).clickMenuItem(3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The third dialog item stores filter "F", and tab 0 reloads with only rows whose gender
		// flag is false.
		shadowOf(dialog).clickOnItem(2);
		assertEquals("F", Utils.getFilterGender(main));
		// Waits for the first row to change, not just for any count, since the old rows are still
		// present at first.
		waitFor(() -> main.adapters[0].getCount() > 0 && !main.adapters[0].getItem(0).gender);
		for (int i = 0; i < main.adapters[0].getCount(); i ++)
			assertFalse(main.adapters[0].getItem(i).gender);
		main.findViewById(R.id.tab2).performClick();
		main.onPrepareOptionsMenu(menu);
		// On other tabs the filter item is disabled.
		assertFalse(menu.getItem(0).isEnabled());
	}

	@Test
	public void backFromAccountManagementReloadsTheShownTab() {
		start(39.9, 116.4);
		waitFor(() -> main.adapters[0].getCount() == 20);
		shadowOf(main).clickMenuItem(10);
		Intent manage = shadowOf(main).getNextStartedActivityForResult().intent;
		// Account management is started for a result with AccountManager set.
		assertTrue(manage.getBooleanExtra("AccountManager", false));
		shadowOf(main).receiveResult(manage, Activity.RESULT_OK, null);
		// After RESULT_OK, tab 1 stays empty while tab 0, the one shown, reloads to 20 rows.
		assertEquals(0, main.adapters[1].getCount());
		waitFor(() -> main.adapters[0].getCount() == 20);
	}

	@Test
	public void savedListShowsAtTheNextStart() {
		start(39.9, 116.4);
		waitFor(() -> main.adapters[0].getCount() == 20);
		// A second activity gets the 20 rows from the list saved by the first, without waiting for
		// the network.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(20, again.adapters[0].getCount());
		assertEquals("王芳", again.adapters[0].getItem(0).username);
	}

	@Test
	public void avatarsAreDownloadedAndSet() {
		start(39.9, 116.4);
		waitFor(() -> main.adapters[0].getCount() == 20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ImageView avatar = (ImageView) listView(0).getChildAt(0).findViewById(R.id.avatar);
		waitFor(() -> avatar.getDrawable().getIntrinsicWidth() == 8);
		// The downloaded avatar is stored in AVATAR_DIR under the row's account id.
		assertTrue(new File(Utils.AVATAR_DIR, "w1002").exists());
	}

	@Test
	public void wifiScanGivesTheLocationThatNearbyIsAskedWith() {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// One access point is in the scan; the broadcast makes WifiReceiver store the results.
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("office", "00:1a:2b:3c:4d:01", "", 0, 2412)));
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, WifiReceiver.results.size());
		// With no GPS fix, nearby still loads 20 rows from the scan, and the first row then shows
		// within 1 km rather than the GPS distance.
		start(null, null);
		waitFor(() -> main.adapters[0].getCount() == 20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		String row = texts(listView(0).getChildAt(0));
		assertTrue(row, row.startsWith("王芳\n") && row.endsWith(" 1公里以内\n"));
	}
}
