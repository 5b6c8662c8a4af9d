/*
 * Robolectric tests of HomeActivity for a signed-in user. Each test gets a fresh ImServer and user
 * in signIn, seeds them through HomeMethods and the person and blog helpers, and opens Home the
 * way SplashActivity does with start. It then acts through tap, pick, pull, scrollToEnd and touch,
 * which run the main looper briefly afterwards. Before asserting on views, started intents or the
 * server's recorded posts, it waits with Replacement.idleUntil for the server's replies. The
 * static counters of SyncThread and PushMessageReceiver are reset before each test because they
 * outlive activities and tests.
 */
package com.calnotia.core.activity;

import static com.calnotia.core.Replacement.idle;
import static com.calnotia.core.Replacement.text;
import static com.calnotia.core.Replacement.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.Replacement;
import com.calnotia.core.SyncThread;
import com.calnotia.core.activity.NeedModule.EditPublishNeedActivity;
import com.calnotia.core.activity.NeedModule.NeedListActivity;
import com.calnotia.core.activity.login.SplashActivity;
import com.calnotia.core.activity.setting.SettingActivity;
import com.calnotia.core.activity.trends.MicroblogNotificationsActivity;
import com.calnotia.core.activity.trends.TrendPageActivity;
import com.calnotia.core.activity.user.QRCodeActivity;
import com.calnotia.core.activity.user.TabMyFragment;
import com.calnotia.core.activity.user.UserInfoEditActivity;
import com.calnotia.core.activity.user.UserPageActivity;
import com.calnotia.core.common.FilesCommon;
import com.calnotia.core.push.PushMessageReceiver;
import com.calnotia.core.service.AppUpgradeService;
import com.calnotia.core.widget.title.TitleView;
import com.calnotia.server.HomeMethods;
import com.calnotia.server.ImServer;
import com.calnotia.server.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The home screen and its five tabs, for a signed-in user, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private ImServer server;
	private HomeMethods home;
	private User me;
	private Application app;

	@Before
	public void signIn() {
		server = Replacement.start();
		home = HomeMethods.of(server);
		// Province 1 is the one the find-tab tests give their local partners, so those partners
		// count as being in my province.
		me = person("小明", 1, "北京");
		app = RuntimeEnvironment.getApplication();
		// stored the way a login stores them
		Replacement.signIn(server, me);
		// Static fields stay set between tests in one run, so the badge and notification counts
		// are zeroed here.
		SyncThread.chatCountMap.clear();
		SyncThread.friendRequestList.clear();
		SyncThread.noticeTrend = 0;
		PushMessageReceiver.mNotificationsCount = 0;
	}

	@After
	public void stop() {
		// Stops the server started for this test; failedNextPageShowsTheFailureFooter stops it
		// earlier as well.
		server.stop();
	}

	@Test
	public void tabsSwitchAndBadgesFollowTheCounters() {
		// Set before Home opens so its first reading shows them: an entry of 2 gives the chat
		// badge "2", and noticeTrend 4 gives the comment badge "4".
		SyncThread.chatCountMap.put(3L, 2);
		SyncThread.noticeTrend = 4;
		HomeActivity screen = start();
		assertTrue(screen.findViewById(R.id.tab1).isSelected());
		assertTrue(screen.trendListFragment.getView().isShown());
		// The chat badge is set some time after Home opens, so the test waits for it rather than
		// asserting at once.
		Replacement.idleUntil("the chat badge", () -> "2".contentEquals(((TextView) screen.findViewById(R.id.newFriendCount)).getText()));
		assertTrue(screen.findViewById(R.id.newFriendCount).isShown());
		assertEquals("4", ((TextView) screen.findViewById(R.id.blogCommentCount)).getText().toString());

		// Each tab tap shows its own fragment; by the fifth tab the feed is hidden and tab1 is no
		// longer selected.
		tap(screen, R.id.tab2);
		assertTrue(screen.tabFragmentChatAndContact.getView().isShown());
		assertEquals("2", ((TextView) screen.findViewById(R.id.cc_chat_count)).getText().toString());
		tap(screen, R.id.tab3);
		assertTrue(screen.tabFindFragment.getView().isShown());
		tap(screen, R.id.tab4);
		assertTrue(screen.tabFinderFragment.getView().isShown());
		tap(screen, R.id.tab5);
		assertTrue(screen.tabMyFragment.getView().isShown());
		assertFalse(screen.trendListFragment.getView().isShown());
		assertFalse(screen.findViewById(R.id.tab1).isSelected());
		// read again on the next tick of Home's 5 s timer
		SyncThread.chatCountMap.clear();
		SyncThread.noticeTrend = 0;
		Replacement.idleUntil("the badges to clear", () -> !screen.findViewById(R.id.newFriendCount).isShown());
		assertFalse(screen.findViewById(R.id.blogCommentCount).isShown());

		// Opening with KEY_TAB_INDEX selects the finder tab directly, and the feed fragment is
		// then never created.
		Intent intent = new Intent(app, HomeActivity.class).putExtra(HomeActivity.KEY_TAB_INDEX, HomeActivity.TAB_FINDER);
		HomeActivity finder = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		assertTrue(finder.findViewById(R.id.tab4).isSelected());
		assertTrue(finder.tabFinderFragment.getView().isShown());
		assertNull(finder.trendListFragment);
	}

	@Test
	public void feedFiltersRefreshesAndPages() {
		User other = person("老王", 2, "上海");
		// One need trend comes first, then 30 microblogs; the first page holds 30 rows without the
		// need, which arrives on the next page, so the rows go from 30 to 31.
		home.addNeed(other, "有技能", "求加入", "找一个做安卓的团队", "Android");
		for (int i = 1; i <= 30; i++) {
			home.addTrend(other, "microblog", blog(other, "第" + i + "条创业说"));
		}
		HomeActivity screen = start();
		ListView list = (ListView) screen.trendListFragment.getView().findViewById(R.id.listView);
		Replacement.idleUntil("the first page", () -> rows(list) == 30);
		assertTrue(text(list).contains("第30条创业说"));
		assertFalse(text(list).contains("找一个做安卓的团队"));
		scrollToEnd(list);
		Replacement.idleUntil("the next page", () -> rows(list) == 31);

		// The need filter leaves only the one need trend.
		tap(screen, R.id.type_need);
		Replacement.idleUntil("the need trends", () -> rows(list) == 1);
		assertTrue(text(list).contains("找一个做安卓的团队"));

		// Added while the need filter is on, so it shows only after a pull-to-refresh, which
		// brings the rows to 2.
		home.addNeed(me, "有项目", "求资本", "天使轮融资", "");
		pull(list);
		Replacement.idleUntil("the refreshed feed", () -> rows(list) == 2);
		assertTrue(text(list).contains("天使轮融资"));

		// No project trends exist, so the list empties and the content area shows the empty-feed
		// text.
		tap(screen, R.id.type_project);
		Replacement.idleUntil("the empty feed", () -> rows(list) == 0);
		assertTrue(text(screen.findViewById(R.id.content)).contains("还没有动态"));
	}

	@Test
	public void feedRowOpensTheTrendAndTheIconTheNotices() {
		User other = person("老王", 2, "上海");
		String trendId = (String) home.addTrend(other, "microblog", blog(other, "今天上线了")).get("trend_id");
		HomeActivity screen = start();
		ListView list = (ListView) screen.trendListFragment.getView().findViewById(R.id.listView);
		Replacement.idleUntil("the trend", () -> rows(list) == 1);
		// Adapter positions count the headers, so the first trend sits at the header count.
		int position = list.getHeaderViewsCount();
		// The click must start TrendPageActivity with the trend's id and the author's name as
		// extras.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(TrendPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(trendId, page.getStringExtra("trend_id"));
		assertEquals("老王", page.getStringExtra("user_name"));

		// The first view inside the title's first child group is the left icon, which opens the
		// notices screen.
		TitleView title = (TitleView) screen.trendListFragment.getView().findViewById(R.id.TitleBar);
		((ViewGroup) title.getChildAt(0)).getChildAt(0).performClick();
		assertEquals(MicroblogNotificationsActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void findPartnersFiltersPagesAndOpensAPerson() {
		// One partner is in province 2 and 21 are in province 1, the signed-in user's; only the
		// first of them gets phase 2.
		person("上海创业者", 2, "上海");
		for (int i = 1; i <= 21; i++) {
			User user = person("北京创业者" + i, 1, "北京");
			// the phases of config.json
			user.profile.put("startup_phases", i == 1 ? 2 : 1);
			user.profile.put("_startup_phases", i == 1 ? "准备创业" : "正在创业");
		}
		HomeActivity screen = start();
		tap(screen, R.id.tab3);
		ListView list = (ListView) screen.tabFindFragment.getView().findViewById(R.id.list_view);
		// my province first
		Replacement.idleUntil("my province's partners", () -> rows(list) == 20);
		assertFalse(text(list).contains("上海创业者"));
		assertEquals("北京", ((TextView) screen.findViewById(R.id.tab_area)).getText().toString());
		scrollToEnd(list);
		Replacement.idleUntil("the next page", () -> rows(list) == 21);

		// Only the partner with phase 2 carries this label, which leaves one row.
		pick(screen, R.id.tab_status, "准备创业");
		Replacement.idleUntil("the phase filter", () -> rows(list) == 1);
		assertTrue(text(list).contains("北京创业者1"));

		View row = list.getChildAt(list.getHeaderViewsCount());
		// A press and release on the row itself must open the user page, and an item click on the
		// same row must carry the same userId; the defaults 0 and -1 differ, so a missing extra
		// fails.
		touch(row, MotionEvent.ACTION_DOWN);
		touch(row, MotionEvent.ACTION_UP);
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(UserPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("北京创业者1", page.getStringExtra("userName"));
		list.performItemClick(row, list.getHeaderViewsCount(), 0);
		assertEquals(page.getLongExtra("userId", 0), shadowOf(app).getNextStartedActivity().getLongExtra("userId", -1));
	}

	@Test
	public void withoutMyProvinceEveryPartnerShowsAndNoFieldReadsNull() {
		// signed up without a province; 小明 has no city or position
		Replacement.signIn(server, Replacement.person(server, "小红"));
		HomeActivity screen = start();
		tap(screen, R.id.tab3);
		ListView list = (ListView) screen.tabFindFragment.getView().findViewById(R.id.list_view);
		Replacement.idleUntil("every partner", () -> text(list).contains("小明"));
		// Missing profile fields must never be rendered as the text null anywhere in the tab.
		assertFalse(text(screen.tabFindFragment.getView()).contains("null"));
	}

	@Test
	public void eachPositionFindsThePeopleWhoShowIt() {
		// the orientations of config.json
		String[] orientations = { "技术", "产品", "设计", "运营", "市场" };
		// One partner per orientation, with ids 1 to 5 in the order of the labels.
		for (int i = 0; i < orientations.length; i++) {
			User user = person("北京创业者" + i, 1, "北京");
			user.profile.put("startup_orientation", i + 1);
			user.profile.put("_startup_orientation", orientations[i]);
		}
		// the find tab's one-time guide, a popup of its own, seen before
		IMApplication.saveSearchUserGuide(true);
		HomeActivity screen = start();
		tap(screen, R.id.tab3);
		ListView list = (ListView) screen.tabFindFragment.getView().findViewById(R.id.list_view);
		Replacement.idleUntil("the partners", () -> rows(list) == orientations.length);
		String[] positions = app.getResources().getStringArray(R.array.filter_position);
		// Entry 0 of the filter list is skipped; every other label must leave exactly one row
		// whose text holds ", label" followed by a newline.
		for (int i = 1; i < positions.length; i++) {
			String position = positions[i];
			pick(screen, R.id.tab_position, position);
			Replacement.idleUntil("the people of " + position, () -> rows(list) == 1 && text(list).contains(", " + position + "\n"));
		}
	}

	@Test
	public void searchFindsByNameAndBackClosesIt() {
		person("张三丰", 3, "广东");
		person("李四", 1, "北京");
		HomeActivity screen = start();
		tap(screen, R.id.tab3);
		// The title's right icon opens the search layout, which has its own list, sortListView.
		screen.tabFindFragment.getTitleView().getRightImg().performClick();
		((EditText) screen.findViewById(R.id.edit_text)).setText("三丰");
		tap(screen, R.id.tv_search);
		ListView list = (ListView) screen.findViewById(R.id.sortListView);
		Replacement.idleUntil("the search result", () -> rows(list) == 1);
		assertTrue(text(list).contains("张三丰"));
		int position = list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(position), position, 0);
		assertEquals("张三丰", shadowOf(app).getNextStartedActivity().getStringExtra("userName"));

		// Back first closes the search and restores the tab content; unlike back on the plain home
		// screen, it must not move the task to the back.
		screen.onBackPressed();
		assertFalse(screen.findViewById(R.id.layoutSort).isShown());
		assertTrue(screen.findViewById(R.id.frameLayout).isShown());
		assertFalse(shadowOf(screen).isTaskMovedToBack());
	}

	@Test
	public void failedNextPageShowsTheFailureFooter() {
		for (int i = 1; i <= 21; i++) {
			person("北京创业者" + i, 1, "北京");
		}
		HomeActivity screen = start();
		tap(screen, R.id.tab3);
		ListView list = (ListView) screen.tabFindFragment.getView().findViewById(R.id.list_view);
		Replacement.idleUntil("the first page", () -> rows(list) == 20);
		// With the server gone, the next-page request fails: the footer shows the retry text and
		// the 20 loaded rows stay.
		server.stop();
		scrollToEnd(list);
		Replacement.idleUntil("the failure footer", () -> text(list).contains("加载失败，点击重试"));
		assertEquals(20, rows(list));
	}

	@Test
	public void discoverShowsTheTopNeedsAndOpensTheMarkets() {
		HomeActivity screen = start();
		tap(screen, R.id.tab4);
		// none published yet: the first three in the app's order, in place of the placeholders
		Replacement.idleUntil("the top needs", () -> "他们想交流创意想法".contentEquals(((TextView) screen.findViewById(R.id.Need1)).getText()));
		assertEquals("他们想加入创业团队", ((TextView) screen.findViewById(R.id.Need0)).getText().toString());
		assertEquals("他们的项目在寻求创业搭档", ((TextView) screen.findViewById(R.id.Need2)).getText().toString());

		// Need0 opens the need list filtered by its label, while the Need entry opens it with no
		// type extra at all.
		tap(screen, R.id.Need0);
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(NeedListActivity.class.getName(), market.getComponent().getClassName());
		assertEquals("他们想加入创业团队", market.getStringExtra("PARAM_NEED_TYPE"));
		tap(screen, R.id.Need);
		assertFalse(shadowOf(app).getNextStartedActivity().hasExtra("PARAM_NEED_TYPE"));
		// ProjectListActivity is in this test's own package, so it needs no import.
		tap(screen, R.id.project);
		assertEquals(ProjectListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		((TitleView) screen.tabFinderFragment.getView().findViewById(R.id.TitleView)).getRightImg().performClick();
		assertEquals(EditPublishNeedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void myPageShowsMeWithSettingsEditAndQr() {
		// One need of mine, so the need button shows a count of 1.
		home.addNeed(me, "有项目", "求搭档", "找个技术合伙人", "");
		HomeActivity screen = start();
		tap(screen, R.id.tab5);
		TabMyFragment my = screen.tabMyFragment;
		Replacement.idleUntil("my profile", () -> "小明".contentEquals(((TextView) my.getView().findViewById(R.id.Name)).getText()));
		assertEquals("需求(1)", ((TextView) my.getView().findViewById(R.id.btn_need)).getText().toString());
		assertTrue(my.getView().findViewById(R.id.MiniQR).isShown());

		// As on the feed, the first view of the title's first child group is the left icon, here
		// opening settings; the right icon opens the editor for my id.
		TitleView title = (TitleView) my.getView().findViewById(R.id.TitleBar);
		((ViewGroup) title.getChildAt(0)).getChildAt(0).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		title.getRightImg().performClick();
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(UserInfoEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(me.id, edit.getLongExtra("userId", 0));
		my.getView().findViewById(R.id.MiniQR).performClick();
		Intent qr = shadowOf(app).getNextStartedActivity();
		assertEquals(QRCodeActivity.class.getName(), qr.getComponent().getClassName());
		// The QR screen receives my user info as a string that includes my nickname.
		assertTrue(qr.getStringExtra("USER_INFO").contains("小明"));
	}

	@Test
	public void aNewerVersionIsOfferedAndDownloaded() throws Exception {
		byte[] apk = "a new package".getBytes("UTF-8");
		// Version 32 is newer than 31, the version theSameVersionSaysNothing treats as the app's
		// own, so an update dialog appears.
		home.release(32, apk);
		start();
		Replacement.idleUntil("the update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		Intent upgrade = shadowOf(app).getNextStartedService();
		// Other services may have been started first, so started intents are skipped until the
		// upgrade service's intent comes up.
		while (!AppUpgradeService.class.getName().equals(upgrade.getComponent().getClassName())) {
			upgrade = shadowOf(app).getNextStartedService();
		}
		// Robolectric does not run a started service by itself, so the test creates it and
		// delivers the start command.
		Robolectric.buildService(AppUpgradeService.class, upgrade).create().startCommand(0, 1);
		File downloaded = new File(FilesCommon.getAppDir(), app.getPackageName() + ".apk");
		// The service writes the download to the app directory, named after the package with .apk,
		// and its bytes must match the release.
		Replacement.idleUntil("the download", downloaded::exists);
		assertEquals(new String(apk, "UTF-8"), new String(Files.readAllBytes(downloaded.toPath()), "UTF-8"));
	}

	@Test
	public void theSameVersionSaysNothing() {
		home.release(31, new byte[] { 1 });
		start();
		// A full second gives any update check time to answer; no dialog may appear.
		idle(1000);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aPushMessageIsCountedAndOpensTheContactsTab() {
		// The push payload asks for tab 2, and receiving it counts one notification.
		Intent message = new Intent("com.baidu.android.pushservice.action.MESSAGE")
				.putExtra("message_string", "{\"title\":\"新朋友\",\"description\":\"老王请求加你为好友\",\"custom_content\":{\"tabid\":\"2\"}}");
		new PushMessageReceiver().onReceive(app, message);
		assertEquals(1, PushMessageReceiver.mNotificationsCount);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		// Opening the notification's saved intent must select tab 2 and its contacts sub-tab, and
		// opening it zeroes the notification count.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();

		HomeActivity screen = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
		assertTrue(screen.findViewById(R.id.tab2).isSelected());
		assertTrue(screen.findViewById(R.id.cc_tab_contact).isSelected());
		assertTrue(screen.findViewById(R.id.cc_contact_root).isShown());
		assertEquals(0, PushMessageReceiver.mNotificationsCount);
	}

	@Test
	public void statisticsReachTheReplacement() {
		HomeActivity screen = start();
		tap(screen, R.id.tab3);
		tap(screen, R.id.tab4);
		// Both start posts must reach the server before a second Home is opened.
		Replacement.idleUntil("the start and app posts", () -> posted("tongji.tongjiQidong") && posted("tongji.tongjiApp"));
		// the tab visits, sent the next time Home opens
		Robolectric.buildActivity(HomeActivity.class).setup();
		Replacement.idleUntil("the action line", () -> posted("tongji.userOp2"));
		String actions = "";
		for (Map<String, String> post : server.stats()) {
			if ("tongji.userOp2".equals(post.get("method"))) {
				actions = post.get("actions");
			}
		}
		// The last userOp2 post's actions must hold the checked tab entry, and the last recorded
		// post must carry my user id.
		assertTrue(actions, actions.contains("/创业者"));
		assertEquals(String.valueOf(me.id), server.stats().get(server.stats().size() - 1).get("userid"));
	}

	@Test
	public void backLeavesTheAppAndMovesToTheBack() {
		HomeActivity screen = start();
		screen.onBackPressed();
		// Back on the plain home screen must report the leave to the server and move the task to
		// the back.
		Replacement.idleUntil("user.app_leave", () -> home.leftAt(me.id) != null);
		assertTrue(shadowOf(screen).isTaskMovedToBack());
	}

	/** A person with a profile, as the replacement keeps one. */
	private User person(String nickname, int provinceId, String province) {
		User user = server.newUser();
		user.nickname = nickname;
		// Each field is stored as an id plus an underscore-prefixed label, the same pairing the
		// other profile fields use.
		user.profile.put("sheng", provinceId);
		user.profile.put("_sheng", province);
		user.profile.put("gender", 1);
		user.profile.put("_gender", "男");
		user.profile.put("profile_completion", 1);
		return user;
	}

	private static Map<String, Object> blog(User user, String content) {
		// The microblog body goes under the "microblog" key, matching the type that addTrend is
		// given.
		Map<String, Object> blog = new HashMap<String, Object>();
		blog.put("type", "创业笔记");
		blog.put("content", content);
		blog.put("userinfo", user.toMap());
		Map<String, Object> part = new HashMap<String, Object>();
		part.put("microblog", blog);
		return part;
	}

	/** Home as SplashActivity opens it for a signed-in user. */
	private HomeActivity start() {
		// Splash is started from the launcher intent and given a second of looper time; it must
		// then have started Home, which is built from that very intent so its extras match.
		Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		HomeActivity screen = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		// 300 ms lets Home's first posted work run before the test acts.
		idle(300);
		return screen;
	}

	private static void tap(HomeActivity screen, int id) {
		screen.findViewById(id).performClick();
		// 100 ms of looper time lets the click's posted work run.
		idle(100);
	}

	/** Opens the filter's menu and picks the row that shows the label. */
	private void pick(HomeActivity screen, int filter, String label) {
		tap(screen, filter);
		ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_list);
		for (int i = 0; i < menu.getCount(); i++) {
			// text gives a single-TextView row as its label plus a newline, so only an exact label
			// matches.
			if ((label + "\n").equals(text(menu.getAdapter().getView(i, null, menu)))) {
				// No view is passed; the menu's listener gets i as both the position and the id.
				menu.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no " + label + " in " + text(menu));
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	/** Pulls the list down from its top and lets go. */
	private static void pull(ListView list) {
		long now = SystemClock.uptimeMillis();
		// A 590 px downward drag from near the top, all at one timestamp.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 600, 0));
	}

	private static void scrollToEnd(ListView list) {
		// Selecting the last position, footer included, brings the end of the list into view; 300
		// ms lets a next-page load start.
		list.setSelection(list.getCount() - 1);
		idle(300);
	}

	private boolean posted(String method) {
		// Iterates while holding the list's monitor; a post recorded later is seen on the next
		// idleUntil round.
		synchronized (server.stats()) {
			for (Map<String, String> post : server.stats()) {
				if (method.equals(post.get("method"))) {
					return true;
				}
			}
		}
		return false;
	}
}
