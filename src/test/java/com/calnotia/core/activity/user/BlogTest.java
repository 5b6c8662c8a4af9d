/*
 * Exercises the posts tab of my own page against a local replacement server that is started and
 * signed into before each test. One test writes a post through the editor: its length limit, type
 * popup and four-picture limit, fed by gallery and camera results the test delivers itself. It
 * then follows the post to its trend page and shares it. The other test seeds a post and another
 * user's comment on the server, then likes, comments, replies, deletes and shares from the post's
 * row. posts() opens the tab and waits for its rows; picture() writes the image files the picker
 * and camera results point at.
 */
package com.calnotia.core.activity.user;

import static com.calnotia.core.Replacement.clickable;
import static com.calnotia.core.Replacement.find;
import static com.calnotia.core.Replacement.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnotia.core.R;
import com.calnotia.core.Replacement;
import com.calnotia.core.activity.EditMicroblogActivity;
import com.calnotia.core.activity.trends.TrendPageActivity;
import com.calnotia.core.widget.EditText;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/** Posting to my blog and acting on the posts of my page's posts tab. */
@RunWith(RobolectricTestRunner.class)
public class BlogTest {
	private ImServer server;
	private User me;

	@Before
	public void signIn() {
		// A new server per test keeps the posts and trends of one test out of the other.
		server = Replacement.start();
		me = UserPageTest.person(server, "小明");
		Replacement.signIn(server, me);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void aPostWithATypeAndFourPicturesAtMost() throws IOException {
		View page = posts(UserPageTest.open(me));
		// The top row of the posts tab opens the editor; its intent goes through the application
		// rather than an activity.
		clickable(find(page, "我要对大家说")).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		EditMicroblogActivity edit = Robolectric.buildActivity(EditMicroblogActivity.class, intent).setup().get();
		edit.getTitleView().getRightImg().performClick();
		// Sending with an empty body is refused before anything is sent.
		assertEquals("创业说内容不能为空!", ShadowToast.getTextOfLatestToast());
		EditText content = (EditText) edit.findViewById(R.id.edit_text);
		// Types 301 copies of one character; the editor keeps only 300, so the limit is 300.
		content.getEditText().setText(new String(new char[301]).replace('\0', '字'));
		assertEquals(300, content.getEditValue().length());
		content.getEditText().setText("第一次路演，被问住了");
		edit.findViewById(R.id.btn_type).performClick();
		PopupWindow types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView typeList = (ListView) types.getContentView().findViewById(R.id.lv_list);
		// Picks position 1 in the type popup; the post later shows under that type's bracketed
		// label.
		typeList.performItemClick(null, 1, 1);

		// three from the gallery grid, one from the camera; then it is full
		edit.findViewById(R.id.photo).performClick();
		ShadowActivity.IntentForResult grid = shadowOf(edit).getNextStartedActivityForResult();
		// The gallery request carries the 4-picture cap in its max_pic extra.
		assertEquals(4, grid.intent.getIntExtra("max_pic", 0));
		String[] paths = new String[3];
		for (int i = 0; i < 3; i++) {
			// Writes three files with distinct colors: i = 2 gives 0xFF336699 + 0x2000 =
			// 0xFF338699.
			paths[i] = picture(new File(edit.getCacheDir(), "gallery" + i + ".jpg"), 0xFF336699 + i * 0x1000);
		}
		// The result data carries the three file paths, so the chosen pictures come from the
		// gallery result.
		shadowOf(edit).receiveResult(grid.intent, Activity.RESULT_OK, new Intent().putExtra("data", paths));
		edit.findViewById(R.id.camera).performClick();
		Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
		// The camera is expected to write where EXTRA_OUTPUT points, so the test writes the
		// picture to that path before returning RESULT_OK with no data.
		picture(new File(camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath()), 0xFFCC3366);
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		// With three gallery pictures and one camera picture, a fifth pick is refused with a
		// toast.
		edit.findViewById(R.id.photo).performClick();
		assertEquals("最多只能添加4张图片", ShadowToast.getTextOfLatestToast());

		edit.getTitleView().getRightImg().performClick();
		Replacement.idleUntil("the post sent", edit::isFinishing);
		// Reopens my page so the tab loads the new post from the server rather than from local
		// state.
		View again = posts(UserPageTest.open(me));
		Replacement.idleUntil("my post", () -> find(again, "【创业困惑】第一次路演，被问住了") != null);
		UserBlogItem row = (UserBlogItem) find(again, UserBlogItem.class);
		// All four pictures show in the row's picture grid.
		assertEquals(4, ((LinearLayout) row.findViewById(R.id.gridView)).getChildCount());
		// its trend names the type, as does its share text; shared into my feed, its card too
		TrendPageActivity trend = trendPage();
		// The trend text for the post names the chosen type, as does the share text checked next.
		Replacement.idleUntil("the post's page", () -> find(trend.getWindow().getDecorView(), "发布了创业说：【创业困惑】第一次路演") != null);
		assertTrue(trend.getShareMicroContent().contains("的创业说【创业困惑】：第一次路演"));
		trend.getTitleView().getRightText().performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.chuangyeshuo).performClick();
		// Sharing to the blog adds a new newest trend, of type blog_share.
		Replacement.idleUntil("the share", () -> "blog_share".equals(HomeMethods.of(server).trends().get(0).get("type")));
		TrendPageActivity shared = trendPage();
		Replacement.idleUntil("the shared post's card", () -> find(shared.getWindow().getDecorView(), "【创业困惑】第一次路演") != null);
	}

	/** The page of the newest trend. */
	private TrendPageActivity trendPage() {
		// Trends are read newest first, so index 0 is the trend made last.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrendPageActivity.class)
				.putExtra("trend_id", (String) HomeMethods.of(server).trends().get(0).get("trend_id"));
		return Robolectric.buildActivity(TrendPageActivity.class, intent).setup().get();
	}

	@Test
	public void aPostIsLikedCommentedRepliedToAndShared() throws IOException {
		User other = server.newUser();
		other.nickname = "老王";
		Map<String, Object> blog = new HashMap<String, Object>();
		blog.put("microblog_id", "7");
		blog.put("type", "1");
		blog.put("content", "今天见了投资人");
		Map<String, Object> part = new HashMap<String, Object>();
		part.put("microblog", blog);
		// Seeds a post of type "1" as a trend on my page, so no editor is needed here.
		Object trendId = HomeMethods.of(server).addTrend(me, "microblog", part).get("trend_id");
		// The other user comments over plain HTTP with their own session, so their comment is on
		// the server before my page loads.
		new URL(server.url() + "method=trend.comment_add&trend_id=" + trendId + "&content=" + URLEncoder.encode("恭喜", "UTF-8")
				+ "&auth=" + server.signIn(other)).openStream().close();
		View page = posts(UserPageTest.open(me));
		Replacement.idleUntil("my post", () -> find(page, "【创业笔记】今天见了投资人") != null);
		UserBlogItem row = (UserBlogItem) find(page, UserBlogItem.class);

		row.findViewById(R.id.good).performClick();
		// The like count in the row becomes "(1)" after the server answers.
		Replacement.idleUntil("the like", () -> "(1)".contentEquals(((TextView) row.findViewById(R.id.good)).getText()));
		assertTrue(text(row).contains("【创业笔记】今天见了投资人"));
		row.findViewById(R.id.comment).performClick();
		send("路演顺利");
		LinearLayout comments = (LinearLayout) row.findViewById(R.id.CommentContent);
		Replacement.idleUntil("my comment", () -> text(comments).contains("小明：路演顺利"));
		// 老王's comment, tapped: a reply to him
		clickable(find(comments, "老王：恭喜")).performClick();
		send("回复老王:谢谢");
		Replacement.idleUntil("my reply", () -> text(comments).contains("小明：回复@老王: 谢谢"));
		// Tapping my own comment opens a delete confirm, not a reply.
		clickable(find(comments, "小明：路演顺利")).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
		Replacement.idleUntil("my comment deleted", () -> !text(comments).contains("路演顺利"));

		row.findViewById(R.id.share).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.chuangyeshuo).performClick();
		// Waits until the share call reaches the server, then checks that it names the seeded post
		// id "7".
		Replacement.idleUntil("the share sent", () -> server.calls().stream().anyMatch(c -> "blog.share".equals(c.get("method"))));
		Map<String, String> share = server.calls().stream().filter(c -> "blog.share".equals(c.get("method"))).findFirst().get();
		assertEquals("7", share.get("microblog_id"));
	}

	/** Types into the comment dialog open and sends it. */
	private static void send(String text) {
		// Assumes the latest dialog is the comment dialog that the tap before this call opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.et_text)).setText(text);
		dialog.findViewById(R.id.tv_right).performClick();
	}

	/** The page's posts tab, once its rows have arrived. */
	private static View posts(BaseUserFragment fragment) {
		View page = fragment.getView();
		// Switches to the posts tab, then waits for its entry row, which shows that the tab's list
		// is in place.
		page.findViewById(R.id.root_btn_blog).performClick();
		ListView list = (ListView) page.findViewById(R.id.TitleList);
		Replacement.idleUntil("the posts tab", () -> find(list, "我要对大家说") != null);
		return list;
	}

	private static String picture(File file, int color) throws IOException {
		// Writes a 30 by 30 image of one color as a JPEG at quality 90 and returns its path for
		// the result intents.
		Bitmap bitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getPath();
	}
}
