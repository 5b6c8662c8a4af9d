/*
 * Tests a person's page against a fresh server, covering header counts, needs and posts tabs,
 * projects tabs, the QR card and visitors. open and person are also used by the other tests in
 * this package. open builds the page and waits for the profile, and person creates a user with a
 * gender filled in. Data is seeded straight into the server before the page is opened, so each
 * page load reflects it.
 */
package com.calnotia.core.activity.user;

import static com.calnotia.core.Replacement.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotia.core.R;
import com.calnotia.core.Replacement;
import com.calnotia.core.activity.ProjectModule.ProjectPageActivity;
import com.calnotia.core.utils.QRIDUtil;
import com.calnotia.server.HomeMethods;
import com.calnotia.server.ImServer;
import com.calnotia.server.ProjectMethods;
import com.calnotia.server.User;
import com.google.zxing.client.android.MipcaActivityCapture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** A person's page, signed in, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class UserPageTest {
	/**
	 * Started before each test and stopped after it.
	 */
	private ImServer server;
	private User me;
	private User other;

	@Before
	public void signIn() {
		server = Replacement.start();
		me = person(server, "小明");
		// The person whose page most tests open, while the first user stays signed in.
		other = person(server, "老王");
		Replacement.signIn(server, me);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void aPersonsPageShowsHeaderCountsNeedsAndPosts() throws Exception {
		HomeMethods home = HomeMethods.of(server);
		// A need created by the other user, which is the one his needs tab must list.
		home.addNeed(other, "有项目", "求搭档", "找个技术合伙人", "");
		Map<String, Object> blog = new HashMap<String, Object>();
		blog.put("type", "创业笔记");
		blog.put("content", "今天见了投资人");
		Map<String, Object> part = new HashMap<String, Object>();
		part.put("microblog", blog);
		// A post created by the other user, which is the one his posts tab must list.
		home.addTrend(other, "microblog", part);
		// what he responded to: a need and a post of mine
		Replacement.as(server, other, "trend.comment_add", "trend_id", (String) home.addNeed(me, "有项目", "求资本", "找天使投资", "").get("trend_id"), "content", "我来");
		// The post body is copied before it is changed, so the other user's post keeps its text.
		// The same part map is then reused for the signed-in user's post.
		Map<String, Object> mine = new HashMap<String, Object>(blog);
		mine.put("content", "产品上线了");
		part.put("microblog", mine);
		// A comment by the other user on the signed-in user's post, which is the one the
		// commented-posts list must show.
		Replacement.as(server, other, "trend.comment_add", "trend_id", (String) home.addTrend(me, "microblog", part).get("trend_id"), "content", "恭喜");

		View page = open(other).getView();
		// The header counts include only his own need and post, not the items he commented on, so
		// each is 1.
		assertEquals("需求(1)", ((TextView) page.findViewById(R.id.btn_need)).getText().toString());
		assertEquals("创业说(1)", ((TextView) page.findViewById(R.id.btn_blog)).getText().toString());
		ListView list = (ListView) page.findViewById(R.id.TitleList);

		page.findViewById(R.id.root_btn_need).performClick();
		Replacement.idleUntil("the needs tab", () -> text(list).contains("他发布的需求(1)") && text(list).contains("找个技术合伙人"));
		// Each tab has a second list, which is reached by tapping the header row found by its
		// text.
		Replacement.find(list, "他响应过的需求").performClick();
		Replacement.idleUntil("the needs he responded to", () -> text(list).contains("他响应过的需求(1)") && text(list).contains("找天使投资"));
		page.findViewById(R.id.root_btn_blog).performClick();
		Replacement.idleUntil("the posts tab", () -> text(list).contains("他发布的创业说(1)") && text(list).contains("今天见了投资人"));
		Replacement.find(list, "他评论的创业说").performClick();
		Replacement.idleUntil("the posts he commented on", () -> text(list).contains("他评论的创业说(1)") && text(list).contains("产品上线了"));
	}

	@Test
	public void aPersonsProjectsTabShowsThoseFollowedThenThoseCreated() {
		ProjectMethods projects = ProjectMethods.of(server);
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("title", "云端记账");
		fields.put("_domain", "移动互联网");
		// The project he created, whose id is checked when its row is opened.
		String created = (String) projects.addProject(other, fields).get("project_id");
		fields.put("title", "校园跑腿");
		// A project created by the signed-in user and followed by the other, which is the only
		// project in his followed list.
		projects.follow((String) projects.addProject(me, fields).get("project_id"), other);

		View page = open(other).getView();
		// The header counts only the created project.
		assertEquals("项目(1)", ((TextView) page.findViewById(R.id.btn_proj)).getText().toString());
		page.findViewById(R.id.root_btn_proj).performClick();
		ListView list = (ListView) page.findViewById(R.id.TitleList);
		// The projects tab opens on the followed list first.
		Replacement.idleUntil("the projects he follows", () -> text(list).contains("他关注的项目 (1)") && text(list).contains("校园跑腿"));
		Replacement.find(list, "他创建的").performClick();
		Replacement.idleUntil("the projects he created", () -> text(list).contains("他创建的 (1)") && text(list).contains("云端记账"));
		// The first row after the headers is the project he created.
		int row = list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
		Intent project = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ProjectPageActivity.class.getName(), project.getComponent().getClassName());
		// The project page receives the created project's id.
		assertEquals(created, project.getStringExtra("projectId"));
	}

	@Test
	public void myQrCardAndScanningAnotherCardOpensTheirPage() {
		open(me).getView().findViewById(R.id.MiniQR).performClick();
		Intent card = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, card).setup().get();
		assertEquals("小明", ((TextView) qr.findViewById(R.id.name)).getText().toString());
		assertNotNull(((ImageView) qr.findViewById(R.id.QRCode)).getDrawable());

		// The scan screen's text is taken from this system property, which holds a card link
		// carrying the other user's encoded id. It is cleared in the finally block so no later
		// test sees it.
		System.setProperty("mipca.scan.text", "http://www.qrcard.example/?" + QRIDUtil.encode(other.id));
		try {
			qr.getTitleView().getRightImg().performClick();
			Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
			// Building the scan screen is what starts the person's page.
			Robolectric.buildActivity(MipcaActivityCapture.class, scan).setup();
		} finally {
			System.clearProperty("mipca.scan.text");
		}
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UserPageActivity.class.getName(), page.getComponent().getClassName());
		// The page is opened by the other user's id, passed as a long extra.
		assertEquals(other.id, page.getLongExtra("userId", 0));
	}

	@Test
	public void myPageShowsMyVisitorsAndTheirList() throws Exception {
		// 老王 opens my page in his app
		new java.net.URL(server.url() + "method=user.profile2&user_id=" + me.id + "&auth=" + server.signIn(other)).openStream().close();
		open(me).getView().findViewById(R.id.layoutFriends).performClick();
		Intent visitors = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VisitorListActivity.class.getName(), visitors.getComponent().getClassName());
		VisitorListActivity list = Robolectric.buildActivity(VisitorListActivity.class, visitors).setup().get();
		// The visitor list loads after it opens, so the test waits for his name to appear.
		Replacement.idleUntil("my visitors", () -> text(list.findViewById(R.id.list_view)).contains("老王"));
	}

	/** UserPageActivity as a user list row opens it, once the profile has arrived. */
	static BaseUserFragment open(User user) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserPageActivity.class);
		intent.putExtra("userId", user.id);
		intent.putExtra("userName", user.nickname);
		UserPageActivity screen = Robolectric.buildActivity(UserPageActivity.class, intent).setup().get();
		BaseUserFragment fragment = (BaseUserFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment);
		Replacement.idleUntil("the profile", () -> user.nickname.contentEquals(((TextView) fragment.getView().findViewById(R.id.Name)).getText()));
		return fragment;
	}

	/** A man of the replacement with the nickname and a completed profile. */
	static User person(ImServer server, String nickname) {
		User user = Replacement.person(server, nickname);
		user.profile.put("gender", 1);
		user.profile.put("_gender", "男");
		return user;
	}

}
