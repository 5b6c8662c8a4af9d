/*
 * Robolectric tests that drive the need market, need publishing, keyword suggestions, trend pages,
 * the home feed, notices and home badges against a server that Replacement starts before each test
 * and the test stops after it. Each test seeds data through HomeMethods (addNeed, addTrend) or
 * through Replacement.as calls made as the other user. It then opens an activity with an intent
 * built the way the app builds it and waits with Replacement.idleUntil on a condition over rows,
 * text or the stored maps. Assertions check the screen and the live lists HomeMethods holds, which
 * grow as requests land. The helpers send, share, shareOut and blog hold the dialog, popup and
 * payload steps that several tests repeat.
 */
package com.calnotia.core.activity;

import static com.calnotia.core.Replacement.person;
import static com.calnotia.core.Replacement.text;
import static com.calnotia.core.Replacement.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calnotia.core.R;
import com.calnotia.core.Replacement;
import com.calnotia.core.SyncThread;
import com.calnotia.core.activity.NeedModule.EditPublishNeedActivity;
import com.calnotia.core.activity.NeedModule.NeedFinishActivity;
import com.calnotia.core.activity.NeedModule.NeedListActivity;
import com.calnotia.core.activity.NeedModule.NeedTagActivity;
import com.calnotia.core.activity.login.SplashActivity;
import com.calnotia.core.activity.trends.MicroblogNotificationsActivity;
import com.calnotia.core.activity.trends.TrendPageActivity;
import com.calnotia.core.activity.user.UserPageActivity;
import com.calnotia.core.wxapi.WXEntryActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The need market, publishing a need, a trend's detail and the notices, against the replacement. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class NeedTrendTest {
	/**
	 * The server started in signIn; home and both users are built on it, so every test works on
	 * its own server and its own data.
	 */
	private ImServer server;
	private HomeMethods home;
	private User me;
	private User other;
	private Application app;
	/**
	 * Counter for the microblog ids that blog() issues; JUnit makes a new instance per test, so
	 * each test's first blog gets id "1".
	 */
	private int blogs;

	@Before
	public void signIn() {
		// The server must exist before HomeMethods and the users are made on it, and both users
		// exist before me is signed in.
		server = Replacement.start();
		home = HomeMethods.of(server);
		me = person(server, "小明");
		other = person(server, "老王");
		app = RuntimeEnvironment.getApplication();
		Replacement.signIn(server, me);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void needMarketOfOneTypePagesAndOpensATrend() {
		// Twenty-one needs of one type: a first page of 20 leaves exactly one for the next page.
		for (int i = 1; i <= 21; i++) {
			home.addNeed(other, "有技能", "求加入", "找团队" + i, "Android");
		}
		// A need of another type, which the filtered market must never show.
		home.addNeed(other, "有项目", "求资本", "找天使轮", "");
		// as TabFinderFragment opens it from a top-need chip
		Intent intent = new Intent(app, NeedListActivity.class).putExtra(NeedListActivity.PARAM_NEED_TYPE, "他们想加入创业团队");
		NeedListActivity screen = Robolectric.buildActivity(NeedListActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.list_view);
		// "找团队21", the last one added, is on the first page, so the market lists newest first.
		Replacement.idleUntil("the first page", () -> rows(list) == 20);
		assertTrue(text(list).contains("找团队21"));
		assertFalse(text(list).contains("找天使轮"));
		// the paging row at the list's end
		((View) list.getTag(R.id.page_footer)).performClick();
		Replacement.idleUntil("the next page", () -> rows(list) == 21);

		// Adapter positions count the header views, so this is the first real row.
		int position = list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(position), position, 0);
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(TrendPageActivity.class.getName(), page.getComponent().getClassName());
		// home.needs() is newest first: index 0 is the other-type need added last, so index 1 is
		// "找团队21", the top row of this type.
		assertEquals(home.needs().get(1).get("trend_id"), page.getStringExtra("trend_id"));
		// the need deleted on its page
		shadowOf(screen).receiveResult(page, 1, new Intent().putExtra("delete", page.getStringExtra("trend_id")));
		assertEquals(20, rows(list));
		assertFalse(text(list).contains("找团队21"));
	}

	@Test
	public void needMarketFiltersByTypeAndRefreshes() {
		home.addNeed(other, "有技能", "求加入", "找团队", "");
		home.addNeed(other, "有项目", "求搭档", "找技术合伙人", "");
		home.addNeed(other, "有项目", "求资本", "找天使轮", "");
		// as TabFinderFragment opens it from the chip of a project's need
		Intent intent = new Intent(app, NeedListActivity.class).putExtra(NeedListActivity.PARAM_NEED_TYPE, "他们的项目在寻求投资");
		NeedListActivity screen = Robolectric.buildActivity(NeedListActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.list_view);
		// Of the three needs only the one of the chip's type is listed.
		Replacement.idleUntil("the market of that type", () -> rows(list) == 1);
		assertTrue(text(list).contains("找天使轮"));
		// the need filter opens with that type chosen
		screen.findViewById(R.id.tab_need).performClick();
		View choice = shadowOf(app).getLatestPopupWindow().getContentView();
		assertTrue(((RadioButton) choice.findViewById(R.id.have_project)).isChecked());
		// The need tab's label shows the need half of the chosen type.
		assertEquals("求资本", text(screen.findViewById(R.id.tab_need)).trim());
		// answered before the next choice (the app asks for all, then for the type)
		long answered = System.currentTimeMillis() + 500;
		// Waits until at least two list requests with type "3 2" were made and 500 ms have passed,
		// so their replies are in before the filter changes.
		Replacement.idleUntil("its requests", () -> listed("3 2") >= 2 && System.currentTimeMillis() > answered);

		// Choosing have_skill and then need_join sends one request with type "1 1"; the wait needs
		// exactly one so that answer is the one shown.
		choice.findViewById(R.id.have_skill).performClick();
		choice.findViewById(R.id.need_join).performClick();
		Replacement.idleUntil("the market filtered", () -> listed("1 1") == 1 && text(list).contains("找团队") && rows(list) == 1);
		// pulled down: refreshed with the filter kept
		home.addNeed(other, "有技能", "求加入", "找新团队", "");
		View.OnTouchListener pull = shadowOf(list).getOnTouchListener();
		// A pull-down: down at y 0, move to y 400, up at y 400, all at x 10; MotionEvent.obtain
		// takes downTime, eventTime, action, x, y and metaState.
		for (int[] move : new int[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } }) {
			pull.onTouch(list, MotionEvent.obtain(0, 0, move[0], 10, move[1], 0));
		}
		// The refresh keeps the "1 1" filter: the new need joins the old one, giving 2 rows.
		Replacement.idleUntil("the refresh", () -> rows(list) == 2 && text(list).contains("找新团队"));
		screen.findViewById(R.id.tab_need).performClick();
		choice.findViewById(R.id.need_all).performClick();
		choice.findViewById(R.id.need_join).performClick();
		// need_all then need_join removes the filter: all four needs (three seeded, one added) are
		// listed.
		Replacement.idleUntil("the whole market", () -> rows(list) == 4);
	}

	/** How many need.needlistscreen requests asked for that type ("have need" numbers; null: none). */
	private long listed(String type) {
		// Counts need.needlistscreen calls whose type_have and type_need, joined by a space, equal
		// type; with type null it counts calls that sent no type_have, since Objects.equals(null,
		// null) is true.
		return server.calls().stream().filter(c -> "need.needlistscreen".equals(c.get("method"))
				&& java.util.Objects.equals(type, c.get("type_have") == null ? null : c.get("type_have") + " " + c.get("type_need"))).count();
	}

	@Test
	public void myNeedDeletedFromItsRowLeavesTheMarket() {
		home.addNeed(other, "有技能", "求加入", "他的需求", "");
		home.addNeed(me, "有技能", "求加入", "我的需求", "");
		// Without a PARAM_NEED_TYPE extra the market opens unfiltered.
		NeedListActivity screen = Robolectric.buildActivity(NeedListActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.list_view);
		Replacement.idleUntil("the market", () -> rows(list) == 2);
		// The top row is my need, the newer one, so it has a delete button; the dialog's tv_right
		// confirms the delete.
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		row.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
		Replacement.idleUntil("the row gone", () -> rows(list) == 1);
		assertFalse(text(list).contains("我的需求"));
		// The need is gone from the server too, not only from the list.
		assertEquals(1, home.needs().size());
	}

	@Test
	public void needRowRespondsRepliesDeletesAndShares() throws Exception {
		Map<String, Object> need = home.addNeed(other, "有技能", "求加入", "找团队", "");
		// A comment by the other user seeds the stored list with one entry.
		Replacement.as(server, other, "trend.comment_add", "trend_id", (String) need.get("trend_id"), "content", "欢迎");
		// trends() index 0 is this need's trend; its comments list is live and grows as the app's
		// requests are stored.
		List<Map<String, Object>> stored = (List<Map<String, Object>>) home.trends().get(0).get("comments");
		NeedListActivity screen = Robolectric.buildActivity(NeedListActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.list_view);
		Replacement.idleUntil("the market", () -> rows(list) == 1);
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		ViewGroup comments = (ViewGroup) row.findViewById(R.id.CommentContent);
		// The comment button opens the input dialog with nothing prefilled; send checks that and
		// sends the text.
		row.findViewById(R.id.comment).performClick();
		send("", "我有兴趣");
		Replacement.idleUntil("the response", () -> stored.size() == 2 && text(comments).contains("我有兴趣"));
		// The tapped comment is 老王's, so the dialog opens prefilled to reply to him, and the
		// stored reply carries his id as reply_user_id.
		comments.getChildAt(1).performClick();
		send("回复老王:", "好的");
		Replacement.idleUntil("the reply", () -> stored.size() == 3 && text(comments).contains("好的"));
		assertEquals("好的 " + other.id, stored.get(2).get("content") + " " + stored.get(2).get("reply_user_id"));
		// Tapping my own response opens a delete confirmation instead of a reply box; confirming
		// drops it from storage and from the row.
		comments.getChildAt(1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
		Replacement.idleUntil("my response deleted", () -> stored.size() == 2 && !text(comments).contains("我有兴趣"));

		// Sharing inside the app stores a new trend of type need_share at index 0 that holds the
		// need's content.
		share(row, R.id.chuangyeshuo);
		Replacement.idleUntil("the share", () -> home.trends().size() == 2);
		assertEquals("need_share 找团队", home.trends().get(0).get("type") + " " + ((Map<?, ?>) home.trends().get(0).get("need")).get("content"));
		shareOut(screen, () -> row.findViewById(R.id.share).performClick());
	}

	@Test
	public void publishANeedForAProjectThenSeeWhoFits() {
		home.addNeed(other, "有技能", "求加入", "想加入一个团队", "");
		// as NeedFragment opens it: "publish a need for this project"
		Intent intent = new Intent(app, EditPublishNeedActivity.class).putExtra("has_project", true)
				.putExtra(EditPublishNeedActivity.PROJECT_NAME, "好项目").putExtra(EditPublishNeedActivity.PROJECT_ID, "77");
		EditPublishNeedActivity screen = Robolectric.buildActivity(EditPublishNeedActivity.class, intent).setup().get();
		// need_member together with has_project is stored as "有项目 求搭档"; the project's name comes
		// from the PROJECT_NAME extra.
		screen.findViewById(R.id.need_member).performClick();
		assertEquals("好项目", ((TextView) screen.findViewById(R.id.projectName)).getText().toString());
		com.calnotia.core.widget.EditText input = (com.calnotia.core.widget.EditText) screen.findViewById(R.id.inputText);
		// 600 characters typed are cut to 500 by the input.
		input.getEditText().setText(new String(new char[600]).replace('\0', '字'));
		assertEquals(500, input.getEditValue().length());
		input.getEditText().setText("找一个安卓工程师");
		// The title's right image publishes; the screen finishes once the server has stored the
		// need.
		screen.getTitleView().getRightImg().performClick();

		Replacement.idleUntil("the need to be published", screen::isFinishing);
		Map<String, Object> need = home.needs().get(0);
		// project_id "77" is the PROJECT_ID extra passed through.
		assertEquals("有项目 求搭档 找一个安卓工程师 77", need.get("_type_have") + " " + need.get("_type_need") + " "
				+ need.get("content") + " " + need.get("project_id"));
		// After publishing, the app opens NeedFinishActivity; it lists the one user whose need
		// fits, and tapping him opens his page with his userId.
		Intent finish = shadowOf(screen).getNextStartedActivity();
		NeedFinishActivity done = Robolectric.buildActivity(NeedFinishActivity.class, finish).setup().get();
		ListView people = (ListView) done.findViewById(R.id.list_view);
		assertEquals(1, people.getAdapter().getCount());
		people.performItemClick(people.getAdapter().getView(0, null, people), 0, 0);
		Intent user = shadowOf(done).getNextStartedActivity();
		assertEquals(UserPageActivity.class.getName(), user.getComponent().getClassName());
		assertEquals(other.id, user.getLongExtra("userId", 0));
	}

	@Test
	public void keywordsOfThatTypeAreSuggested() {
		// Two needs of the asked type share the keyword Android; the 电商 need is of another type.
		home.addNeed(other, "有技能", "求加入", "找团队", "产品 Android");
		home.addNeed(other, "有技能", "求加入", "找团队", "Android");
		home.addNeed(other, "有项目", "求资本", "找天使轮", "电商");
		// as EditPublishNeedActivity opens it
		Intent intent = new Intent(app, NeedTagActivity.class).putExtra("default", "").putExtra("NEED_TYPE", "有技能 求加入");
		NeedTagActivity screen = Robolectric.buildActivity(NeedTagActivity.class, intent).setup().get();
		GridView suggested = (GridView) screen.findViewById(R.id.gridViewDefault);
		// Only that type's keywords are suggested, two in all, with Android first.
		Replacement.idleUntil("the suggestions", () -> suggested.getAdapter() != null && suggested.getAdapter().getCount() == 2);
		CompoundButton first = (CompoundButton) suggested.getAdapter().getView(0, null, suggested).findViewById(R.id.checkBox);
		assertEquals("Android", first.getText().toString());
		first.setChecked(true);
		// The right text returns the checked tags as the activity's result under "tags".
		screen.getTitleView().getRightText().performClick();
		assertEquals("Android", shadowOf(screen).getResultIntent().getStringExtra("tags"));
	}

	@Test
	public void aProjectNeedWithoutAProjectIsRefused() {
		EditPublishNeedActivity screen = Robolectric.buildActivity(EditPublishNeedActivity.class).setup().get();
		// find_money asks for a project, and no PROJECT_ID was passed, so publishing is refused
		// with a toast, the screen stays open and nothing is stored.
		screen.findViewById(R.id.find_money).performClick();
		((com.calnotia.core.widget.EditText) screen.findViewById(R.id.inputText)).getEditText().setText("找投资");
		screen.getTitleView().getRightImg().performClick();
		assertEquals("请选择项目", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertTrue(home.needs().isEmpty());
	}

	@Test
	public void trendDetailLikesRepliesDeletesAndReturnsTheDeletion() throws Exception {
		Map<String, Object> trend = home.addTrend(me, "microblog", blog(me, "今天上线了"));
		String trendId = (String) trend.get("trend_id");
		// The nickname is changed before the comment, so the reply prefill must show it,
		// parentheses included.
		other.nickname = "老王(北京)";
		Replacement.as(server, other, "trend.comment_add", "trend_id", trendId, "content", "我有兴趣");
		Intent intent = new Intent(app, TrendPageActivity.class).putExtra("trend_id", trendId);
		TrendPageActivity screen = Robolectric.buildActivity(TrendPageActivity.class, intent).setup().get();
		ListView comments = (ListView) screen.findViewById(R.id.listView);
		Replacement.idleUntil("the trend", () -> text(comments).contains("我有兴趣"));

		// The first tap on good adds a like and the second removes it; the second tap waits until
		// the first reply's progress dialog is gone.
		screen.findViewById(R.id.good).performClick();
		Replacement.idleUntil("the like", () -> ((List<?>) trend.get("goods")).size() == 1);
		// the reply handled: its progress dialog gone
		Replacement.idleUntil("the like shown", () -> !ShadowDialog.getLatestDialog().isShowing());
		screen.findViewById(R.id.good).performClick();
		Replacement.idleUntil("the unlike", () -> ((List<?>) trend.get("goods")).isEmpty());

		// Tapping 老王's comment prefills the box to reply to him; the text is appended after the
		// prefill.
		comments.getAdapter().getView(comments.getHeaderViewsCount(), null, comments).performClick();
		EditText box = (EditText) screen.findViewById(R.id.editText);
		assertEquals("回复老王(北京):", box.getText().toString());
		box.append("谢谢");
		screen.findViewById(R.id.btnSend).performClick();
		List<Map<String, Object>> stored = (List<Map<String, Object>>) trend.get("comments");
		Replacement.idleUntil("the reply", () -> stored.size() == 2);
		assertEquals("谢谢 " + other.id, stored.get(1).get("content") + " " + stored.get(1).get("reply_user_id"));
		Replacement.idleUntil("the reply shown", () -> text(comments).contains("谢谢"));
		// The row after 老王's comment is my reply; tapping it opens the delete confirmation.
		comments.getAdapter().getView(comments.getHeaderViewsCount() + 1, null, comments).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
		Replacement.idleUntil("the reply deleted", () -> stored.size() == 1);

		screen.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
		Replacement.idleUntil("the trend deleted", screen::isFinishing);
		assertTrue(home.trends().isEmpty());
		// Deleting the trend finishes the page with its id under "delete", the extra the market
		// and the feed both read.
		assertEquals(trendId, shadowOf(screen).getResultIntent().getStringExtra("delete"));
	}

	@Test
	public void pinMyNeedAndShareIt() {
		Map<String, Object> need = home.addNeed(me, "有技能", "求加入", "想加入团队", "");
		Intent intent = new Intent(app, TrendPageActivity.class).putExtra("trend_id", (String) need.get("trend_id"));
		TrendPageActivity screen = Robolectric.buildActivity(TrendPageActivity.class, intent).setup().get();
		Replacement.idleUntil("the need", () -> text(screen.getWindow().getDecorView()).contains("想加入团队"));
		// The title's right image opens a menu; item 1 pins the need, setting its "top" to "1" and
		// showing a toast.
		screen.getTitleView().getRightImg().performClick();
		ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_list);
		menu.performItemClick(null, 1, 1);
		Replacement.idleUntil("the pin", () -> "1".equals(need.get("top")));
		Replacement.idleUntil("the toast", () -> "置顶需求成功".equals(ShadowToast.getTextOfLatestToast()));
		// Runs 300 ms of queued main-looper work before the menu is opened again.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		// Menu item 0 opens the share popup, so share and shareOut can open it as many times as
		// they need.
		Runnable open = () -> {
			screen.getTitleView().getRightImg().performClick();
			((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_list)).performItemClick(null, 0, 0);
		};
		share(open, R.id.chuangyeshuo);
		Replacement.idleUntil("the share", () -> home.trends().size() == 2);
		assertEquals("need_share", home.trends().get(0).get("type"));
		shareOut(screen, open);
	}

	@Test
	public void feedRowsLikeRespondReplyDeleteAndShare() throws Exception {
		Map<String, Object> trend = home.addTrend(other, "microblog", blog(other, "今天上线了"));
		Replacement.as(server, other, "trend.comment_add", "trend_id", (String) trend.get("trend_id"), "content", "欢迎指教");
		home.addNeed(other, "有技能", "求加入", "找团队", "");
		HomeActivity screen = homeScreen();
		ListView list = (ListView) screen.trendListFragment.getView().findViewById(R.id.listView);
		// The feed holds the need row (newest, at the header count) and the blog row after it.
		Replacement.idleUntil("the feed", () -> rows(list) == 2);
		View row = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
		row.findViewById(R.id.good).performClick();
		Replacement.idleUntil("the like", () -> ((List<?>) trend.get("goods")).size() == 1);
		List<Map<String, Object>> stored = (List<Map<String, Object>>) trend.get("comments");
		ViewGroup comments = (ViewGroup) row.findViewById(R.id.CommentContent);
		row.findViewById(R.id.comment).performClick();
		send("", "恭喜");
		Replacement.idleUntil("the comment", () -> stored.size() == 2 && text(comments).contains("恭喜"));
		comments.getChildAt(0).performClick();
		send("回复老王:", "谢谢");
		Replacement.idleUntil("the reply", () -> stored.size() == 3 && text(comments).contains("谢谢"));
		assertEquals("谢谢 " + other.id, stored.get(2).get("content") + " " + stored.get(2).get("reply_user_id"));
		comments.getChildAt(1).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
		Replacement.idleUntil("my comment deleted", () -> stored.size() == 2 && !text(comments).contains("恭喜"));

		share(row, R.id.chuangyeshuo);
		Replacement.idleUntil("the share", () -> home.trends().size() == 3);
		// Sharing the blog stores a blog_share trend at index 0, the third trend.
		assertEquals("blog_share 今天上线了", home.trends().get(0).get("type") + " " + ((Map<?, ?>) home.trends().get(0).get("blog")).get("content"));
		// the need's row, its need without a project
		View needRow = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		shareOut(screen, () -> needRow.findViewById(R.id.share).performClick());
	}

	@Test
	public void theFeedTakesBackWhatATrendPageDid() {
		// The blog's comments list starts empty, so one stored entry is the comment made on the
		// page.
		List<?> stored = (List<?>) home.addTrend(me, "microblog", blog(me, "今天上线了")).get("comments");
		HomeActivity screen = homeScreen();
		ListView list = (ListView) screen.trendListFragment.getView().findViewById(R.id.listView);
		Replacement.idleUntil("the feed", () -> rows(list) == 1);
		TrendPageActivity page = openTrend(screen, list);
		((EditText) page.findViewById(R.id.editText)).setText("欢迎试用");
		page.findViewById(R.id.btnSend).performClick();
		Replacement.idleUntil("the comment", () -> stored.size() == 1 && text(page.findViewById(R.id.listView)).contains("欢迎试用"));
		page.onBackPressed();
		// Back on the page sets its result; handing it to the feed with request code 1 shows the
		// comment without reloading.
		shadowOf(screen).receiveResult(page.getIntent(), 1, shadowOf(page).getResultIntent());
		assertTrue(text(list).contains("欢迎试用"));

		TrendPageActivity again = openTrend(screen, list);
		again.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
		Replacement.idleUntil("the trend deleted", again::isFinishing);
		// The deletion result removes the blog's row, leaving the feed empty.
		shadowOf(screen).receiveResult(again.getIntent(), 1, shadowOf(again).getResultIntent());
		assertEquals(0, rows(list));
	}

	/** The first feed row tapped: its trend page, as the feed opens it, loaded. */
	private TrendPageActivity openTrend(HomeActivity screen, ListView list) {
		int position = list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		// The feed starts the trend page for a result, so its intent is taken from
		// getNextStartedActivityForResult.
		TrendPageActivity page = Robolectric.buildActivity(TrendPageActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
		Replacement.idleUntil("the trend", () -> text(page.getWindow().getDecorView()).contains("今天上线了"));
		return page;
	}

	/** Home, as the app starts signed in. */
	private HomeActivity homeScreen() {
		// The splash starts from the launcher intent; after a second of main-looper work its next
		// started activity is Home, as me is already signed in.
		Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return Robolectric.buildActivity(HomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	@Test
	public void notificationsListLikesAndCommentsAndOpenTheTrend() throws Exception {
		// A response to my need and a like on my blog give two notices, each with its own text.
		String trendId = (String) home.addNeed(me, "有技能", "求加入", "想加入团队", "").get("trend_id");
		Replacement.as(server, other, "trend.good", "trend_id", (String) home.addTrend(me, "microblog", blog(me, "今天上线了")).get("trend_id"), "type", "up");
		Replacement.as(server, other, "trend.comment_add", "trend_id", trendId, "content", "我有兴趣");
		MicroblogNotificationsActivity screen = Robolectric.buildActivity(MicroblogNotificationsActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.list_view);
		Replacement.idleUntil("the notices", () -> rows(list) == 2);
		assertTrue(text(list).contains("响应了你的需求:\n我有兴趣"));
		assertTrue(text(list).contains("赞了你的创业说"));
		int position = list.getHeaderViewsCount();
		// Tapping the first notice, the response on my need, opens that need's trend page.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(TrendPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(trendId, page.getStringExtra("trend_id"));
	}

	@Test
	public void aCommentAndAFriendRequestRaiseHomesBadgesThroughTheAppsOwnPoll() throws Exception {
		// These SyncThread fields are static and outlive a test, so they are reset first.
		SyncThread.noticeTrend = 0;
		SyncThread.friendRequestList.clear();
		String trendId = (String) home.addTrend(me, "microblog", blog(me, "今天上线了")).get("trend_id");
		HomeActivity screen = homeScreen();
		// Both events come after Home is up, so they can only reach it through the app's polling.
		Replacement.as(server, other, "trend.comment_add", "trend_id", trendId, "content", "恭喜");
		Replacement.as(server, other, "user.friend_add", "targetid", String.valueOf(me.id), "msg", "我是老王");
		// SyncThread's timer polls while the app is in front, Home's timer shows what it brought
		TextView notices = (TextView) screen.findViewById(R.id.blogCommentCount);
		TextView friends = (TextView) screen.findViewById(R.id.newFriendCount);
		// Waits until each badge shows 1 and the notice badge is visible.
		Replacement.idleUntil("the badges", () -> notices.isShown() && "1".contentEquals(notices.getText()) && "1".contentEquals(friends.getText()));
		assertTrue(friends.isShown());
		// The feed's title bar shows the notice count too.
		assertTrue(text(screen.trendListFragment.getView().findViewById(R.id.TitleBar)).contains("1\n"));
	}

	/** Types the text into the input dialog just opened (holding prefilled) and sends it. */
	private static void send(String prefilled, String text) {
		Dialog input = ShadowDialog.getLatestDialog();
		EditText box = (EditText) input.findViewById(R.id.et_text);
		// The dialog must open with exactly the prefill, e.g. "" for a new comment or "回复老王:" for
		// a reply; the text is appended and tv_right sends it.
		assertEquals(prefilled, box.getText().toString());
		box.append(text);
		input.findViewById(R.id.tv_right).performClick();
	}

	/** Taps a target of the share popup the share button opens. */
	private void share(View item, int target) {
		share(() -> item.findViewById(R.id.share).performClick(), target);
	}

	/**
	 * open must show the share popup; target is the id of the button tapped in it.
	 */
	private void share(Runnable open, int target) {
		open.run();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(target).performClick();
	}

	/** Shares to WeChat (answered through WXEntryActivity) and to Weibo through their stand-ins. */
	private void shareOut(Activity screen, Runnable open) {
		// Sharing to WeChat starts WXEntryActivity, which finishes as soon as it is set up.
		share(open, R.id.weixin);
		ShadowLooper.idleMainLooper();
		Intent wx = shadowOf(screen).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), wx.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, wx).setup().get().isFinishing());
		share(open, R.id.sina_weibo);
		// The Weibo share is done once the toast "分享成功" shows.
		Replacement.idleUntil("the Weibo post", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Builds the payload addTrend stores for a microblog: a "microblog" map with a fresh
	 * microblog_id, type, content and the author's userinfo.
	 */
	private Map<String, Object> blog(User user, String content) {
		Map<String, Object> blog = new HashMap<String, Object>();
		blog.put("microblog_id", String.valueOf(++blogs));
		blog.put("type", "创业笔记");
		blog.put("content", content);
		blog.put("userinfo", user.toMap());
		Map<String, Object> part = new HashMap<String, Object>();
		part.put("microblog", blog);
		return part;
	}

}
