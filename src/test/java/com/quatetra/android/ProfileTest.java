/*
 * Exercises the profile screen and the screens it opens: tags, close friends, title charts,
 * relation paths, say-hi posts and sharing to weibo. People are built from the backend's JSON for
 * an account id. Most tests sign in as w1001, open a profile and follow the started activity with
 * next. Setting the HTTP proxy port to 1 makes requests fail, and PausedExecutorService holds
 * AsyncTask work so a test controls when answers land.
 */
package com.quatetra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatetra.android.widget.PathView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.Backend;

public class ProfileTest extends AppTestBase {
	static People people(String uid) throws Exception {
		// Parsed the same way the app parses it, so the fields match the backend record.
		return People.extractFromJSON(Backend.person(uid));
	}

	/** Opens uid's profile as w1001 and taps the view with the given id. */
	static Activity open(String uid, int id) throws Exception {
		// Signing in as w1001 means w1001's own profile shows the self labels.
		signIn("w1001");
		// The person travels as the serializable extra "people", which the later taps also pass
		// on.
		Intent intent = new Intent().putExtra("people", people(uid));
		Activity profile = Robolectric.buildActivity(ViewPeopleActivity.class, intent).setup().get();
		profile.findViewById(id).performClick();
		// Returns the activity that the tapped view started.
		return next(profile);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void profileShowsThePersonAndOpensTheirWeibo() throws Exception {
		signIn("w1001");
		Activity a = Robolectric.buildActivity(ViewPeopleActivity.class, new Intent().putExtra("people", people("w1006"))).setup().get();
		assertEquals("杨帆", text(a, R.id.name));
		assertEquals("工程师 北京", text(a, R.id.title));
		assertEquals("认证：互联网工程师", text(a, R.id.headline));
		// view_fc_1 shows a count from the person's record; here it is 3.
		assertEquals("3", text(a, R.id.view_fc_1));
		assertEquals("Ta的好友印象", text(a, R.id.view_people_btn1));
		assertEquals(View.VISIBLE, a.findViewById(R.id.view_people_btn4).getVisibility());
		a.findViewById(R.id.go_weibo_btn).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The weibo button sends a view intent for the account's weibo.cn URL.
		assertEquals("http://weibo.cn/1006", view.getDataString());

		// Another person's profile labels its buttons with Ta and shows the fourth button; one's
		// own profile uses 我的 and hides it.
		Activity mine = Robolectric.buildActivity(ViewPeopleActivity.class, new Intent().putExtra("people", people("w1001"))).setup().get();
		assertEquals("我的好友印象", text(mine, R.id.view_people_btn1));
		assertEquals("我的密友圈", text(mine, R.id.view_people_btn2));
		assertEquals("我的人脉职业分布", text(mine, R.id.view_people_btn3));
		assertEquals(View.GONE, mine.findViewById(R.id.view_people_btn4).getVisibility());
	}

	@Test
	public void tagsShowTheThreeGroups() throws Exception {
		// The tags are laid out to the frame's width, so the answer is let in after the first layout.
		PausedExecutorService network = new PausedExecutorService();
		// From here on, AsyncTask background work waits in the paused executor until runAll.
		ShadowPausedAsyncTask.overrideExecutor(network);
		ShowTagsActivity a = (ShowTagsActivity) open("w1002", R.id.view_people_btn1);
		// The first layout runs while the request is still held.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		network.runAll();
		// friend_tags gets text only once the released answer has been applied.
		waitFor(() -> text(a, R.id.friend_tags).length() > 0);
		// Each group's tags appear in that group's view, each with a space on both sides.
		for (String group : new String[] {"sina_tags", "friend_tags", "public_tags"}) {
			JSONArray tags = Backend.person("w1002").getJSONArray(group);
			String shown = text(a, a.getResources().getIdentifier(group, "id", a.getPackageName()));
			for (int i = 0; i < tags.length(); i ++)
				assertTrue(shown, shown.contains(" " + tags.getString(i) + " "));
		}
		assertEquals("Ta的好友印象", text(a, R.id.header));
	}

	@Test
	public void closeFriendsFillTopAndBottomAndOpenTheirProfile() throws Exception {
		Activity a = open("w1002", R.id.view_people_btn2);
		ViewGroup top = (ViewGroup) a.findViewById(R.id.friends_top);
		// A tag on the first slot shows that the friend slots have been filled.
		waitFor(() -> top.getChildAt(0).getTag() != null);
		// Slot 5 holds the profile's own person, w1002, and slot 0 holds the first friend, w1003.
		assertEquals("w1002", ((People) top.getChildAt(5).getTag()).email);
		assertEquals("w1003", ((People) top.getChildAt(0).getTag()).email);
		assertTrue(((ViewGroup) a.findViewById(R.id.friends_bottom)).getChildAt(0).getTag() != null);
		top.getChildAt(0).performClick();
		// Tapping a slot opens that friend's profile with the person as the extra.
		assertEquals("w1003", ((People) shadowOf(a).getNextStartedActivity().getSerializableExtra("people")).email);
	}

	@Test
	public void titlesChartsGetTheCountedPairs() throws Exception {
		ShowTitleActivity a = (ShowTitleActivity) open("w1001", R.id.view_people_btn3);
		// Waits on sub_titles as the sign that the chart data arrived.
		waitFor(() -> a.sub_titles != null);
		assertEquals("我的人脉职业分布", text(a, R.id.header));
		assertEquals(4, a.titles.size());
		assertEquals("互联网", a.titles.get(0).first);
		// titles holds label and count pairs; here the first is 互联网 with a count of 2.
		assertEquals(2, (int) a.titles.get(0).second);
		assertEquals("工程师", a.sub_titles.get(0).first);
		assertEquals(View.VISIBLE, a.findViewById(R.id.show_scroll_view).getVisibility());
	}

	@Test
	public void pathPagesAndOpensAPersonOnIt() throws Exception {
		Activity a = open("w1008", R.id.view_people_btn4);
		waitFor(() -> text(a, R.id.path_page_text).length() > 0);
		// Two pages of paths: prev is disabled on the first page and next on the last.
		assertEquals("1/2", text(a, R.id.path_page_text));
		assertEquals("你可以通过以上关系链认识Ta", text(a, R.id.path_intro_text));
		assertFalse(a.findViewById(R.id.prev_btn).isEnabled());
		assertTrue(a.findViewById(R.id.next_btn).isEnabled());
		// With the proxy on port 1, the next page request fails, a toast shows, and the page stays
		// 1/2.
		System.setProperty("http.proxyPort", "1");
		a.findViewById(R.id.next_btn).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("获取失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		assertEquals("1/2", text(a, R.id.path_page_text));
		// After Backend.start, the same tap loads page 2.
		Backend.start();
		a.findViewById(R.id.next_btn).performClick();
		waitFor(() -> text(a, R.id.path_page_text).equals("2/2"));
		assertTrue(a.findViewById(R.id.prev_btn).isEnabled());
		assertFalse(a.findViewById(R.id.next_btn).isEnabled());
		ViewGroup path = (ViewGroup) a.findViewById(R.id.path_view);
		path.getChildAt(0).performClick();
		// Tapping the path's first node opens that person's profile, w1017.
		assertEquals("w1017", ((People) shadowOf(a).getNextStartedActivity().getSerializableExtra("people")).email);
	}

	@Test
	public void pathFetchesEachPageItsTapAskedFor() throws Exception {
		// w1014 becomes a mutual friend of w1005, w1006 and w1008: 8 paths of degree 3, 3 pages.
		for (String uid : new String[] {"w1005", "w1006", "w1008"}) {
			// Both follow lists are changed, so each of the three pairs is mutual.
			Backend.person("w1014").getJSONArray("follows").put(uid);
			Backend.person(uid).getJSONArray("follows").put("w1014");
		}
		ShowPathActivity a = (ShowPathActivity) open("w1014", R.id.view_people_btn4);
		// Page 1 arrives before the executor is paused.
		waitFor(() -> text(a, R.id.path_page_text).equals("1/3"));
		PausedExecutorService network = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(network);
		// Two taps are queued before any answer lands, so each must fetch the page it asked for.
		// The screen ends on 3/3 with all 8 paths.
		a.findViewById(R.id.next_btn).performClick();
		a.findViewById(R.id.next_btn).performClick();
		network.runAll();
		waitFor(() -> text(a, R.id.path_page_text).equals("3/3"));
		assertEquals(8, a.mPaths.size());
	}

	@Test
	public void pathFailureToastsAndShowsNoPath() throws Exception {
		signIn("w1001");
		People stranger = people("w1014");
		stranger.email = "w9999";
		// An id the backend does not know makes the path load fail: the progress hides, a toast
		// shows, and the scroll view stays hidden.
		Activity a = Robolectric.buildActivity(ShowPathActivity.class, new Intent().putExtra("people", stranger)).setup().get();
		waitFor(() -> a.findViewById(android.R.id.progress).getVisibility() == View.GONE);
		assertEquals("获取失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.show_scroll_view).getVisibility());
	}

	@Test
	public void pathViewLaysOutBeforeItsData() {
		// A PathView measured at width 480 and laid out with no data adds no children and does not
		// throw.
		PathView v = new PathView(Robolectric.buildActivity(Activity.class).setup().get());
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, 480, 375);
		assertEquals(0, v.getChildCount());
	}

	@Test
	public void sayHiPagesPostsAndSendsAComment() throws Exception {
		Activity a = open("w1002", R.id.go_hi_btn);
		waitFor(() -> text(a, R.id.hi_content).length() > 0);
		// The first post's text shows first, and prev is disabled on the first post.
		assertEquals(Backend.person("w1002").getJSONArray("posts").getJSONObject(0).getString("text"), text(a, R.id.hi_content));
		assertFalse(a.findViewById(R.id.prev_btn).isEnabled());
		ImageView image = (ImageView) a.findViewById(R.id.hi_image);
		waitFor(() -> image.getVisibility() == View.VISIBLE);
		// The image becomes visible only after it has downloaded.
		assertEquals(16, image.getDrawable().getIntrinsicWidth());
		a.findViewById(R.id.next_btn).performClick();
		// Next moves to the second post, identified here by its create_date.
		assertEquals(Backend.person("w1002").getJSONArray("posts").getJSONObject(1).getString("create_date"), text(a, R.id.hi_time));
		assertTrue(a.findViewById(R.id.prev_btn).isEnabled());

		a.findViewById(R.id.hi_send_btn).performClick();
		// An empty comment is refused with a toast, and nothing reaches the backend.
		assertEquals("不能发空评论哦～", ShadowToast.getTextOfLatestToast());
		assertNull(Backend.person("w1002").getJSONArray("posts").getJSONObject(1).optJSONArray("comments"));
		((EditText) a.findViewById(R.id.hi_send_content)).setText("你好，认识一下");
		a.findViewById(R.id.hi_send_btn).performClick();
		waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		// On success the input is cleared, and the comment lands on the post being shown, the
		// second one.
		assertEquals("", text(a, R.id.hi_send_content));
		assertEquals("你好，认识一下", Backend.person("w1002").getJSONArray("posts").getJSONObject(1).getJSONArray("comments").getJSONObject(0).getString("text"));

		// An image that is not found leaves the image hidden, not the one cached for w1002.
		Backend.person("w1004").getJSONArray("posts").getJSONObject(0).put("image_url", "http://img.app.example/gone.png");
		// A fresh sign-in and profile are used for w1004, with its first post's image URL pointing
		// nowhere.
		Activity b = open("w1004", R.id.go_hi_btn);
		// The test waits for the progress to hide as well as for the text, so the image attempt
		// has finished.
		waitFor(() -> text(b, R.id.hi_content).length() > 0 && b.findViewById(R.id.img_progress).getVisibility() == View.GONE);
		assertEquals(View.GONE, b.findViewById(R.id.hi_image).getVisibility());

		// With requests failing, the send shows the failure toast and keeps the typed text.
		System.setProperty("http.proxyPort", "1");
		((EditText) a.findViewById(R.id.hi_send_content)).setText("在吗");
		a.findViewById(R.id.hi_send_btn).performClick();
		waitFor(() -> "发送失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("在吗", text(a, R.id.hi_send_content));
	}

	static ShareToWeiboActivity share(People p, int type) {
		Intent intent = new Intent().putExtra("target_people", p).putExtra("type", type);
		return Robolectric.buildActivity(ShareToWeiboActivity.class, intent).setup().get();
	}

	@Test
	public void sharePresetsCountsAndPosts() throws Exception {
		signIn("w1001");
		// Each share type fills its own preset; PATH with distance 542 puts that distance into the
		// text.
		assertEquals("不同人眼中的我原来是这样！你们也来玩玩~", text(share(people("w1001"), ShareToWeiboActivity.TAGS), R.id.weibo_content));
		People near = people("w1002");
		near.distance = 542;
		assertEquals("@王芳 ，原来我们微关系如此之近，还经常看到你出现在我方圆542米内，好想认识一下~", text(share(near, ShareToWeiboActivity.PATH), R.id.weibo_content));
		ShareToWeiboActivity a = share(people("q2002"), ShareToWeiboActivity.TITLES);
		// A q account shares to Tencent Weibo, as the header shows.
		assertEquals("分享到腾讯微博", text(a, R.id.header));
		String preset = "@何雪 的人脉职业分布，好牛哦！";
		assertEquals(preset, text(a, R.id.weibo_content));
		// The counter shows 140 minus the text length; this 16-character preset shows 124.
		assertEquals(Integer.toString(140 - preset.length()), text(a, R.id.weibo_count));
		a.findViewById(R.id.share_to_weibo_btn).performClick();
		waitFor(() -> a.isFinishing());
		// A successful post finishes the activity, and the text becomes w1001's first post.
		assertEquals(preset, Backend.person("w1001").getJSONArray("posts").getJSONObject(0).getString("text"));
	}

	@Test
	public void shareTooLongShowsTheErrMsg() throws Exception {
		signIn("w1001");
		ShareToWeiboActivity a = share(people("w1002"), ShareToWeiboActivity.CLOSE_FRIENDS);
		((EditText) a.findViewById(R.id.weibo_content)).setText(new String(new char[141]).replace('\0', '哈'));
		// 141 characters give a count of -1. The send then fails with the ErrMsg toast, and the
		// activity stays open.
		assertEquals("-1", text(a, R.id.weibo_count));
		a.findViewById(R.id.share_to_weibo_btn).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("分享失败，请稍后重试\r\nErrMsg:内容须为1到140个字", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}
}
