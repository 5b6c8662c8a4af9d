/*
 * Exercises the project screens of a signed-in user under Robolectric, against a server started
 * before each test. It covers the market list with its filters, sort and search, creating and
 * editing a project, and the project page's tabs. It also covers milestones with likes and
 * comments, feed sharing, and picking a project for a need. Data is seeded straight on the server
 * through ProjectMethods and HomeMethods, with the person and project helpers at the end supplying
 * fixed fields. Several tests read the maps the seeding calls returned after the UI saved, so the
 * server is expected to update those maps in place. Activities are built from the intents the
 * previous screen started, and results are handed back by hand with receiveResult.
 */
package com.calnotia.core.activity.project;

import static com.calnotia.core.Replacement.clickable;
import static com.calnotia.core.Replacement.find;
import static com.calnotia.core.Replacement.idle;
import static com.calnotia.core.Replacement.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.Replacement;
import com.calnotia.core.activity.HomeActivity;
import com.calnotia.core.activity.NeedModule.EditPublishNeedActivity;
import com.calnotia.core.activity.ProjectListActivity;
import com.calnotia.core.activity.ProjectModule.ChoiseMyProjectListActivity;
import com.calnotia.core.activity.ProjectModule.EditProjectActivity;
import com.calnotia.core.activity.ProjectModule.ProjectCreateActivity;
import com.calnotia.core.activity.ProjectModule.ProjectTagActivity;
import com.calnotia.core.activity.ProvinceCityListActivity;
import com.calnotia.core.activity.ProvinceListActivity;
import com.calnotia.core.activity.ProjectModule.ProjectBusinessModelActivity;
import com.calnotia.core.activity.ProjectModule.ProjectCreateMarkActivity;
import com.calnotia.core.widget.ListDialogFragment;
import com.calnotia.core.widget.TextItemView;
import com.calnotia.core.wxapi.WXEntryActivity;
import com.calnotia.core.activity.common.EditTextActivity;
import com.calnotia.core.widget.title.TitleView;
import com.calnotia.core.activity.ProjectModule.ProjectPageActivity;
import com.calnotia.core.activity.user.UserPageActivity;
import com.calnotia.core.activity.trends.TrendPageActivity;
import com.calnotia.server.HomeMethods;
import com.calnotia.server.ImServer;
import com.calnotia.server.ProjectMethods;
import com.calnotia.server.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The projects, for a signed-in user, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ProjectTest {
	private ImServer server;
	private ProjectMethods projects;
	/**
	 * The signed-in user; owner-only screens are opened on projects seeded for me.
	 */
	private User me;
	/**
	 * Owner of most seeded projects, so me sees them as another user's.
	 */
	private User other;
	private Application app;

	@Before
	public void signIn() {
		server = Replacement.start();
		projects = ProjectMethods.of(server);
		// person gives both users Beijing (sheng 1) as their province.
		me = person("小明");
		other = person("老王");
		app = RuntimeEnvironment.getApplication();
		// Signs in after both users exist; every activity built later runs as me.
		Replacement.signIn(server, me);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void theMarketListsApprovedProjectsOnly() {
		projects.addProject(other, project("云端记账", 1, "北京"));
		Map<String, Object> waiting = project("审核中的项目", 1, "北京");
		// isallow 0 marks a project waiting for approval, so of the three projects only two rows
		// show.
		waiting.put("isallow", 0);
		projects.addProject(other, waiting);
		projects.addProject(me, project("校园跑腿", 2, "上海"));
		// Opens home on its finder tab, whose project entry starts the market.
		Intent intent = new Intent(app, HomeActivity.class).putExtra(HomeActivity.KEY_TAB_INDEX, HomeActivity.TAB_FINDER);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		idle(300);
		home.findViewById(R.id.project).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ProjectListActivity.class.getName(), next.getComponent().getClassName());
		ProjectListActivity market = Robolectric.buildActivity(ProjectListActivity.class, next).setup().get();
		ListView list = (ListView) market.findViewById(R.id.list_view);
		Replacement.idleUntil("the projects", () -> rows(list) == 2);
		// The first row after the headers is me's project, the newest of the approved two.
		assertEquals("校园跑腿", ((TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.projectName)).getText().toString());
		// by province
		filter(market, R.id.tab_area, "北京");
		Replacement.idleUntil("Beijing's projects", () -> rows(list) == 1 && find(list, "云端记账") != null);
	}

	@Test
	public void theDomainFindsTheProjectsThatShowIt() {
		projects.addProject(other, project("云端记账", 1, "北京"));
		Map<String, Object> band = project("乐队排练室", 1, "北京");
		// the domains of config.json
		band.put("domain", "7");
		band.put("_domain", "文化娱乐");
		projects.addProject(other, band);
		ProjectListActivity market = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
		ListView list = (ListView) market.findViewById(R.id.list_view);
		Replacement.idleUntil("the projects", () -> rows(list) == 2);
		// the market's 领域 is its status tab, relabelled
		filter(market, R.id.tab_status, "文化娱乐");
		// Only the band has domain 7; 云端记账 keeps domain 1 from the project helper.
		Replacement.idleUntil("the domain's projects", () -> rows(list) == 1 && find(list, "乐队排练室") != null);
	}

	/** Opens a filter's menu of the market and picks the row that shows the label. */
	private void filter(ProjectListActivity market, int tab, String label) {
		market.findViewById(R.id.ChoiseProjectView).findViewById(tab).performClick();
		// A short idle lets the menu popup open before its content is searched for a ListView.
		idle(100);
		ListView menu = (ListView) find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
		for (int i = 0; i < menu.getCount(); i++) {
			// Rows are rendered through the adapter rather than read from the list's children, so
			// rows outside the visible part are matched too.
			if (find(menu.getAdapter().getView(i, null, menu), label) != null) {
				menu.performItemClick(null, i, i);
				return;
			}
		}
		// Reached only when no row shows the label; the error names the label.
		throw new AssertionError("no " + label);
	}

	@Test
	public void theMarketSortsByHeatAndFiltersByNeedTypeShowingANeed() {
		// Seeded oldest first; the market shows the newest first, so 校园跑腿 leads until the sort
		// changes.
		String older = (String) projects.addProject(other, project("云端记账", 1, "北京")).get("project_id");
		String newer = (String) projects.addProject(me, project("校园跑腿", 2, "上海")).get("project_id");
		// Following the older project is what lifts it to the top under 最热.
		projects.follow(older, me);
		HomeMethods home = HomeMethods.of(server);
		// as need.add keeps a 有项目 need
		home.addNeed(other, "有项目", "求搭档", "找一位技术合伙人", "").put("project_id", older);
		home.addNeed(me, "有项目", "求资本", "寻找天使投资", "").put("project_id", newer);
		// The first-run tip counts as seen, so it does not cover the list.
		IMApplication.saveProjectGuide(true);
		ProjectListActivity market = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
		ListView list = (ListView) market.findViewById(R.id.list_view);
		Replacement.idleUntil("the newest first", () -> rows(list) == 2 && firstRow(list).contains("校园跑腿"));
		// A project with a 求资本 need shows it as [寻求项目投资] followed by the need's text.
		assertTrue(firstRow(list).contains("[寻求项目投资]寻找天使投资"));
		View bar = market.findViewById(R.id.ChoiseProjectView);
		bar.findViewById(R.id.tab_position).performClick();
		idle(100);
		((ListView) find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class)).performItemClick(null, 2, 2);
		Replacement.idleUntil("the followed one first (最热)", () -> rows(list) == 2 && firstRow(list).contains("云端记账"));
		bar.findViewById(R.id.tab_need).performClick();
		idle(100);
		// The view showing 求资本 is clicked directly, not through an item click.
		find(shadowOf(app).getLatestPopupWindow().getContentView(), "求资本").performClick();
		// Only 校园跑腿 has a 求资本 need.
		Replacement.idleUntil("the one seeking capital", () -> rows(list) == 1 && firstRow(list).contains("校园跑腿"));
	}

	@Test
	public void theMarketsFirstTipWaitsForAMarketLeftAtOnce() {
		ActivityController<ProjectListActivity> market = Robolectric.buildActivity(ProjectListActivity.class).setup();
		// The market is torn down at once, before its first-run tip could show.
		market.pause().stop().destroy();
		idle(600);
		// After 600 ms the guide flag is still false, so the tip was not marked as seen for a
		// market left at once.
		assertFalse(IMApplication.getProjectGuide());
	}

	@Test
	public void searchByHotAndTypedKeywords() {
		projects.addProject(other, project("云端记账", 1, "北京"));
		projects.addProject(other, project("校园跑腿", 2, "上海"));
		// stored the way a sign-in stores project.project_hotsearch
		IMApplication.saveProjectHotTopKeyWord("[\"跑腿\"]");
		// the market's first-run tip seen before
		IMApplication.saveProjectGuide(true);
		ProjectListActivity market = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
		ListView all = (ListView) market.findViewById(R.id.list_view);
		Replacement.idleUntil("the projects", () -> rows(all) == 2);
		((TitleView) market.findViewById(R.id.TitleView)).getRightImg().performClick();
		idle(500);
		// Picking a hot keyword runs the search at once.
		find(shadowOf(app).getLatestPopupWindow().getContentView(), "跑腿").performClick();
		// Results go to list_view2, while list_view keeps the full market.
		ListView found = (ListView) market.findViewById(R.id.list_view2);
		Replacement.idleUntil("the hot keyword's project", () -> rows(found) == 1 && find(found, "校园跑腿") != null);
		((EditText) market.findViewById(R.id.edit_text)).setText("记账");
		market.findViewById(R.id.tv_search).performClick();
		Replacement.idleUntil("the typed keyword's project", () -> rows(found) == 1 && find(found, "云端记账") != null);
		// The recent keywords are stored newest first: 记账, typed after 跑腿 was picked, gives
		// ["记账","跑腿"].
		assertEquals("[\"记账\",\"跑腿\"]", IMApplication.getProjectLastTopKeyWord());
		// Back leaves the search and shows the full list again.
		market.onBackPressed();
		assertTrue(all.isShown());
	}

	@Test
	public void createAProjectFromTheMarket() throws Exception {
		IMApplication.saveProjectGuide(true);
		ProjectListActivity market = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
		idle(300);
		clickable(find(market.findViewById(R.id.list_view), "创建项目")).performClick();
		ProjectCreateActivity create = Robolectric.buildActivity(ProjectCreateActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// The same commit button is clicked after each step; the toasts show the checks run in
		// order, the logo before the name.
		View commit = ((TitleView) create.findViewById(R.id.TitleBar)).getRightImg();
		commit.performClick();
		assertEquals("项目logo不能为空", ShadowToast.getTextOfLatestToast());
		// the logo from the gallery, cropped
		create.findViewById(R.id.prj_photo).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
		// The gallery result is fed back, after which the form starts a crop request whose
		// EXTRA_OUTPUT names the file to fill.
		ShadowActivity.IntentForResult gallery = shadowOf(create).getNextStartedActivityForResult();
		shadowOf(create).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		ShadowActivity.IntentForResult crop = shadowOf(create).getNextStartedActivityForResult();
		Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A few bytes are written to the crop output so that the form has a logo file.
		Files.write(new File(out.getPath()).toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
		shadowOf(create).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		commit.performClick();
		assertEquals("项目名称不能为空", ShadowToast.getTextOfLatestToast());
		create.findViewById(R.id.prj_name).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_text)).setText("校园跑腿");
		dialog.findViewById(R.id.tv_right).performClick();
		create.findViewById(R.id.prj_step).performClick();
		idle(100);
		// Row 0 of the step list; the saved row later shows it as 原型构建阶段.
		pick(create, 0);
		// the picked value drawn in the form's text size
		assertTrue(((TextItemView) create.findViewById(R.id.prj_step)).getRightTextView().getTextSize() > 0);
		create.findViewById(R.id.prj_keyword).performClick();
		ShadowActivity.IntentForResult keywords = shadowOf(create).getNextStartedActivityForResult();
		ProjectTagActivity tags = Robolectric.buildActivity(ProjectTagActivity.class, keywords.intent).setup().get();
		GridView offered = (GridView) tags.findViewById(R.id.gridViewDefault);
		// Checks the first offered keyword through its row's checkbox.
		offered.getAdapter().getView(0, null, offered).findViewById(R.id.checkBox).performClick();
		((TitleView) tags.findViewById(R.id.TitleBar)).getRightText().performClick();
		// Activities built apart do not deliver results to each other, so the tag screen's code
		// and intent are passed back by hand.
		shadowOf(create).receiveResult(keywords.intent, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
		create.findViewById(R.id.prj_city).performClick();
		ShadowActivity.IntentForResult area = shadowOf(create).getNextStartedActivityForResult();
		ProvinceListActivity provinces = Robolectric.buildActivity(ProvinceListActivity.class, area.intent).setup().get();
		ListView provinceList = (ListView) provinces.findViewById(R.id.list_view);
		// Picks the second province; with that province's first city, the saved row reads 上海-黄浦区.
		provinceList.performItemClick(null, 1 + provinceList.getHeaderViewsCount(), 1);
		ShadowActivity.IntentForResult city = shadowOf(provinces).getNextStartedActivityForResult();
		ProvinceCityListActivity cities = Robolectric.buildActivity(ProvinceCityListActivity.class, city.intent).setup().get();
		ListView cityList = (ListView) cities.findViewById(R.id.list_view);
		cityList.performItemClick(null, cityList.getHeaderViewsCount(), 0);
		// Results go back in reverse order: the city list to the province list, then the province
		// list to the form.
		shadowOf(provinces).receiveResult(city.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		shadowOf(create).receiveResult(area.intent, shadowOf(provinces).getResultCode(), shadowOf(provinces).getResultIntent());
		((com.calnotia.core.widget.EditText) create.findViewById(R.id.editBrief)).getEditText().setText("帮同学跑腿");
		commit.performClick();
		Replacement.idleUntil("the project created", create::isFinishing);
		assertEquals("创建项目成功", ShadowToast.getTextOfLatestToast());
		// A new market shows only this project, since none was seeded.
		ProjectListActivity again = Robolectric.buildActivity(ProjectListActivity.class).setup().get();
		ListView list = (ListView) again.findViewById(R.id.list_view);
		Replacement.idleUntil("the new project", () -> rows(list) == 1);
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("校园跑腿", ((TextView) row.findViewById(R.id.projectName)).getText().toString());
		assertEquals("上海-黄浦区", ((TextView) row.findViewById(R.id.projectCity)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.projectDomain)).getText().toString().contains("原型构建阶段"));
	}

	@Test
	public void thePageReportsItsTabsCountsAndOpensAFollower() throws Exception {
		Map<String, Object> project = projects.addProject(other, project("云端记账", 1, "北京"));
		String id = (String) project.get("project_id");
		projects.follow(id, me);
		projects.follow(id, person("阿强"));
		// Calls user.add_tag over the server's URL with other's sign-in, giving the publisher the
		// skill 产品; the stream is opened only to send the request.
		new URL(server.url() + "method=user.add_tag&user_id=" + other.id + "&tag=" + URLEncoder.encode("产品", "UTF-8")
				+ "&auth=" + server.signIn(other)).openStream().close();
		ProjectPageActivity page = open(id);
		Replacement.idleUntil("the project", () -> "云端记账".contentEquals(((TextView) page.findViewById(R.id.prj_page_title)).getText()));
		// The page draws two spaces between 技能 and 产品.
		Replacement.idleUntil("the publisher's skills", () -> Replacement.text(page.findViewById(R.id.textOrientation)).contains("技能  产品"));
		// Added after the page loaded, so a count of 1 shows that the tab reloads when clicked.
		projects.addMark(other, id, 2, System.currentTimeMillis() / 1000, "上线第一版");
		page.findViewById(R.id.prj_page_tab_mark).performClick();
		TextView markTab = (TextView) page.findViewById(R.id.prj_page_tab_mark);
		Replacement.idleUntil("the milestone count", () -> markTab.getText().toString().equals("里程碑(1)"));
		page.findViewById(R.id.prj_page_tab_focus).performClick();
		TextView focusTab = (TextView) page.findViewById(R.id.prj_page_tab_focus);
		// Two followers: me and 阿强.
		Replacement.idleUntil("the follower count", () -> focusTab.getText().toString().equals("关注(2)"));
		ListView list = (ListView) page.findViewById(R.id.TitleList);
		int first = list.getHeaderViewsCount();
		// The first follower row is me, and its id reaches the user page as userId.
		list.performItemClick(null, first, list.getItemIdAtPosition(first));
		Intent person = shadowOf(app).getNextStartedActivity();
		assertEquals(UserPageActivity.class.getName(), person.getComponent().getClassName());
		assertEquals(me.id, person.getLongExtra("userId", 0));
	}

	@Test
	public void theOwnerEditsTheCanvas() {
		Map<String, Object> project = projects.addProject(me, project("云端记账", 1, "北京"));
		ProjectPageActivity page = open((String) project.get("project_id"));
		Replacement.idleUntil("the project", () -> "云端记账".contentEquals(((TextView) page.findViewById(R.id.prj_page_title)).getText()));
		page.findViewById(R.id.Business).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		ProjectBusinessModelActivity canvas = Robolectric.buildActivity(ProjectBusinessModelActivity.class, intent).setup().get();
		// The canvas starts from the project's jzdw, 帮小店记账 from the project helper.
		assertEquals("帮小店记账", ((TextView) canvas.findViewById(R.id.et3)).getText().toString());
		canvas.findViewById(R.id.ct2).performClick();
		// Editing a field goes through EditTextActivity for a result.
		ShadowActivity.IntentForResult edit = shadowOf(canvas).getNextStartedActivityForResult();
		EditTextActivity text = Robolectric.buildActivity(EditTextActivity.class, edit.intent).setup().get();
		((EditText) text.findViewById(R.id.Content)).setText("小店老板");
		((TitleView) text.findViewById(R.id.TitleBar)).getRightText().performClick();
		shadowOf(canvas).receiveResult(edit.intent, shadowOf(text).getResultCode(), shadowOf(text).getResultIntent());
		((TitleView) canvas.findViewById(R.id.TitleBar)).getRightText().performClick();
		Replacement.idleUntil("the save", canvas::isFinishing);
		// Read from the map addProject returned: the edit lands under yfxf and jzdw keeps its
		// value.
		assertEquals("小店老板", project.get("yfxf"));
		assertEquals("帮小店记账", project.get("jzdw"));
	}

	@Test
	public void theOwnerAddsAMilestone() {
		String id = (String) projects.addProject(me, project("云端记账", 1, "北京")).get("project_id");
		// The controller is kept so that pause and resume can reload the page after the save.
		ActivityController<ProjectPageActivity> shown = Robolectric.buildActivity(ProjectPageActivity.class,
				new Intent(app, ProjectPageActivity.class).putExtra("projectId", id)).setup();
		ProjectPageActivity page = shown.get();
		Replacement.idleUntil("the project", () -> "云端记账".contentEquals(((TextView) page.findViewById(R.id.prj_page_title)).getText()));
		page.findViewById(R.id.prj_page_tab_mark).performClick();
		TextView markTab = (TextView) page.findViewById(R.id.prj_page_tab_mark);
		Replacement.idleUntil("no milestones", () -> markTab.getText().toString().equals("里程碑(0)"));
		View entry = find(page.findViewById(R.id.TitleList), "发布项目里程碑");
		// The clickable view may be an ancestor of the text, so the loop climbs parents until one
		// has a click listener.
		while (!entry.hasOnClickListeners()) {
			entry = (View) entry.getParent();
		}
		entry.performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		ProjectCreateMarkActivity create = Robolectric.buildActivity(ProjectCreateMarkActivity.class, intent).setup().get();
		TitleView title = (TitleView) create.findViewById(R.id.TitleBar);
		title.getRightText().performClick();
		// Without a time, saving is refused before anything else is checked.
		assertEquals("请选择时间", ShadowToast.getTextOfLatestToast());
		// as the date picker writes it
		((TextView) create.findViewById(R.id.text_time)).setText("2026年03月01日");
		create.findViewById(R.id.text_type).performClick();
		idle(100);
		// The type list dialog is the first support fragment, and its ListView is the first child
		// of the dialog's content.
		ListDialogFragment types = (ListDialogFragment) create.getSupportFragmentManager().getFragments().get(0);
		ListView typeList = (ListView) ((android.view.ViewGroup) types.getDialog().findViewById(android.R.id.content)).getChildAt(0);
		typeList.performItemClick(null, 1, 1);
		((com.calnotia.core.widget.EditText) create.findViewById(R.id.text_content)).getEditText().setText("上线第一版");
		// the server out of reach: the failure is told and the form is free again
		ImServer gone = ImServer.start();
		System.setProperty(ImServer.API_URL, gone.url());
		gone.stop();
		title.getRightText().performClick();
		Replacement.idleUntil("the failure", () -> create.getString(R.string.save_data_failed).equals(ShadowToast.getTextOfLatestToast()));
		// The loading dialog is closed again after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// After this call the save succeeds, so the app talks to the test server again.
		server.setAppProperties();
		title.getRightText().performClick();
		Replacement.idleUntil("the milestone saved", create::isFinishing);
		shown.pause().resume();
		Replacement.idleUntil("the milestone", () -> markTab.getText().toString().equals("里程碑(1)"));
		assertTrue(find(page.findViewById(R.id.TitleList), "上线第一版") != null);
	}

	@Test
	public void aMilestoneShowsInTheFeedsProjectFilterAndOnItsTrendPage() {
		String id = (String) projects.addProject(other, project("云端记账", 1, "北京")).get("project_id");
		// addMark returns the stored milestone, whose trend_id names the trend page opened below.
		String mark = (String) projects.addMark(other, id, 2, System.currentTimeMillis() / 1000, "上线第一版").get("trend_id");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView feed = (ListView) home.findViewById(R.id.listView);
		home.findViewById(R.id.type_project).performClick();
		// Two rows: the project's own trend and the milestone's.
		Replacement.idleUntil("the project trends", () -> rows(feed) == 2 && Replacement.text(feed).contains("老王 发布了项目里程碑：上线第一版"));
		TrendPageActivity page = Robolectric.buildActivity(TrendPageActivity.class,
				new Intent(app, TrendPageActivity.class).putExtra("trend_id", mark)).setup().get();
		Replacement.idleUntil("the milestone's page", () -> find(page.getWindow().getDecorView(), "老王 发布了项目里程碑：上线第一版") != null);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aMilestoneIsLikedCommentedRepliedToAndDeleted() {
		String id = (String) projects.addProject(me, project("云端记账", 1, "北京")).get("project_id");
		Map<String, Object> mark = projects.addMark(me, id, 2, System.currentTimeMillis() / 1000, "上线第一版");
		// The live list on the stored milestone: adding to it seeds 老王's comment, and reading it
		// checks what the UI posted.
		List<Map<String, Object>> comments = (List<Map<String, Object>>) mark.get("comments");
		comments.add(comment(other, "恭喜"));
		ProjectPageActivity page = open(id);
		Replacement.idleUntil("the project", () -> "云端记账".contentEquals(((TextView) page.findViewById(R.id.prj_page_title)).getText()));
		page.findViewById(R.id.prj_page_tab_mark).performClick();
		TextView markTab = (TextView) page.findViewById(R.id.prj_page_tab_mark);
		Replacement.idleUntil("the milestone", () -> markTab.getText().toString().equals("里程碑(1)"));
		ListView list = (ListView) page.findViewById(R.id.TitleList);
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		row.findViewById(R.id.good).performClick();
		// The stored goods list gains one entry for the like.
		Replacement.idleUntil("the like", () -> ((List<?>) mark.get("goods")).size() == 1);
		Replacement.idleUntil("the like shown", () -> "(1)".contentEquals(((TextView) row.findViewById(R.id.good)).getText()));
		// a reply to 老王's comment
		ViewGroup shown = (ViewGroup) row.findViewById(R.id.CommentContent);
		shown.getChildAt(0).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		EditText box = (EditText) input.findViewById(R.id.et_text);
		assertEquals("回复老王:", box.getText().toString());
		// append keeps the 回复老王: prefix, yet the stored reply holds only 谢谢, with reply_user_id
		// set to other's id.
		box.append("谢谢");
		input.findViewById(R.id.tv_right).performClick();
		Replacement.idleUntil("the reply", () -> comments.size() == 2);
		assertEquals("谢谢 " + other.id, comments.get(1).get("content") + " " + comments.get(1).get("reply_user_id"));
		// my reply, shown first, deleted
		Replacement.idleUntil("the reply shown", () -> shown.getChildCount() == 2);
		shown.getChildAt(0).performClick();
		// Confirming the dialog deletes my own reply.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
		Replacement.idleUntil("the reply deleted", () -> comments.size() == 1);
		row.findViewById(R.id.comment).performClick();
		input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.et_text)).setText("下一版见");
		input.findViewById(R.id.tv_right).performClick();
		// A plain comment, not a reply, is stored with reply_user_id "0".
		Replacement.idleUntil("the comment", () -> comments.size() == 2 && "0".equals(comments.get(1).get("reply_user_id")));
		row.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
		// Deleting the milestone brings the tab back to 里程碑(0).
		Replacement.idleUntil("the milestone deleted", () -> markTab.getText().toString().equals("里程碑(0)"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theNeedsAndDiscussionTabsShowWhatIsStored() {
		Map<String, Object> project = projects.addProject(other, project("云端记账", 1, "北京"));
		String id = (String) project.get("project_id");
		HomeMethods home = HomeMethods.of(server);
		// as need.add keeps a 有项目 need
		home.addNeed(other, "有项目", "求搭档", "找一位技术合伙人", "").put("project_id", id);
		home.addNeed(other, "有技能", "求加入", "想加入团队", "");
		// The project's own trend is found by its trend_id, and a comment added there is what the
		// discussion tab shows.
		for (Map<String, Object> trend : home.trends()) {
			if (trend.get("trend_id").equals(project.get("trend_id"))) {
				((List<Object>) trend.get("comments")).add(comment(person("阿强"), "想了解一下"));
			}
		}
		ProjectPageActivity page = open(id);
		Replacement.idleUntil("the project", () -> "云端记账".contentEquals(((TextView) page.findViewById(R.id.prj_page_title)).getText()));
		ListView list = (ListView) page.findViewById(R.id.TitleList);
		TextView needTab = (TextView) page.findViewById(R.id.prj_page_tab_need);
		needTab.performClick();
		Replacement.idleUntil("the project's need", () -> "需求(1)".contentEquals(needTab.getText()));
		assertTrue(Replacement.text(list).contains("找一位技术合伙人"));
		// The 有技能 need is not linked to the project, so it does not show.
		assertFalse(Replacement.text(list).contains("想加入团队"));
		TextView discussion = (TextView) page.findViewById(R.id.prj_page_tab_comment);
		discussion.performClick();
		Replacement.idleUntil("the discussion", () -> "讨论(1)".contentEquals(discussion.getText()));
		// Discussion rows read nickname:content.
		assertTrue(Replacement.text(list).contains("阿强:想了解一下"));
	}

	@Test
	public void theOwnerRenamesTheProject() {
		Map<String, Object> project = projects.addProject(me, project("云端记账", 1, "北京"));
		ActivityController<ProjectPageActivity> shown = Robolectric.buildActivity(ProjectPageActivity.class,
				new Intent(app, ProjectPageActivity.class).putExtra("projectId", (String) project.get("project_id"))).setup();
		ProjectPageActivity page = shown.get();
		TextView title = (TextView) page.findViewById(R.id.prj_page_title);
		Replacement.idleUntil("the project", () -> "云端记账".contentEquals(title.getText()));
		((TitleView) page.findViewById(R.id.TitleBar)).getRightText().performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		EditProjectActivity edit = Robolectric.buildActivity(EditProjectActivity.class, intent).setup().get();
		// made without a start time: the day it was made
		assertEquals(new SimpleDateFormat("yyyy年MM月").format(new Date()), ((TextItemView) edit.findViewById(R.id.prj_time)).getRightText());
		edit.findViewById(R.id.prj_name).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_text)).setText("云端记账宝");
		dialog.findViewById(R.id.tv_right).performClick();
		((TitleView) edit.findViewById(R.id.TitleBar)).getRightImg().performClick();
		Replacement.idleUntil("the save", edit::isFinishing);
		assertEquals("项目修改成功", ShadowToast.getTextOfLatestToast());
		// _shi, empty from the project helper, is 东城区 after the save.
		assertEquals("东城区", project.get("_shi"));
		// Pause and resume reload the page so that it shows the new title.
		shown.pause().resume();
		Replacement.idleUntil("the new name", () -> "云端记账宝".contentEquals(title.getText()));
	}

	@Test
	public void aFeedRowOpensAndSharesTheProjectUnlessUnapproved() {
		String id = (String) projects.addProject(other, project("云端记账", 1, "北京")).get("project_id");
		Map<String, Object> waiting = project("审核中的项目", 1, "北京");
		waiting.put("isallow", 0);
		projects.addProject(other, waiting);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView feed = (ListView) home.findViewById(R.id.listView);
		Replacement.idleUntil("the feed", () -> rows(feed) == 2);
		// newest first
		int first = feed.getHeaderViewsCount();
		// first + 1 is the older, approved project; first is the unapproved one, added later.
		feed.getAdapter().getView(first + 1, null, feed).findViewById(R.id.card).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ProjectPageActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(id, next.getStringExtra("projectId"));
		feed.getAdapter().getView(first, null, feed).findViewById(R.id.card).performClick();
		// The unapproved project's card only shows a toast.
		assertEquals("抱歉，该项目未通过审核，暂时无法访问哦", ShadowToast.getTextOfLatestToast());

		// shared from its row to WeChat and into my own feed
		share(feed.getAdapter().getView(first + 1, null, feed), R.id.weixin);
		idle(100);
		Intent wx = shadowOf(app).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), wx.getComponent().getClassName());
		// WXEntryActivity finishes once it is built.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, wx).setup().get().isFinishing());
		// chuangyeshuo shares into my own feed, which the server records as a project.share call
		// carrying this project_id.
		share(feed.getAdapter().getView(first + 1, null, feed), R.id.chuangyeshuo);
		Replacement.idleUntil("the share", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.calls().stream().anyMatch(c -> "project.share".equals(c.get("method")) && id.equals(c.get("project_id"))));
		// and from its trend's page to Weibo
		feed.performItemClick(null, first + 1, feed.getItemIdAtPosition(first + 1));
		TrendPageActivity trendPage = Robolectric.buildActivity(TrendPageActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		Replacement.idleUntil("the trend", () -> trendPage.getTitleView().getRightText().isShown());
		assertTrue(trendPage.getShareProjectContent().contains("】：云端记账的简介，"));
		trendPage.getTitleView().getRightText().performClick();
		// Cleared so that the earlier 分享成功 toast cannot satisfy the next wait.
		ShadowToast.reset();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.sina_weibo).performClick();
		Replacement.idleUntil("the Weibo post", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void anUnapprovedProjectIsClosedToOthers() {
		Map<String, Object> waiting = project("审核中的项目", 1, "北京");
		waiting.put("isallow", 0);
		String id = (String) projects.addProject(other, waiting).get("project_id");
		// Opened by someone other than its owner, the page answers with the 项目审核中 toast.
		open(id);
		Replacement.idleUntil("the refusal", () -> "项目审核中".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aNeedGetsOneOfMyProjects() {
		projects.addProject(me, project("云端记账", 1, "北京"));
		Map<String, Object> waiting = project("校园跑腿", 2, "上海");
		waiting.put("isallow", 0);
		projects.addProject(me, waiting);
		projects.addProject(other, project("老王的项目", 1, "北京"));
		EditPublishNeedActivity publish = Robolectric.buildActivity(EditPublishNeedActivity.class).setup().get();
		assertTrue(((TextItemView) publish.findViewById(R.id.needKeyWords)).getRightTextView().getTextSize() > 0);
		publish.findViewById(R.id.projectName).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(publish).getNextStartedActivityForResult();
		assertEquals(ChoiseMyProjectListActivity.class.getName(), pick.intent.getComponent().getClassName());
		ChoiseMyProjectListActivity choice = Robolectric.buildActivity(ChoiseMyProjectListActivity.class, pick.intent).setup().get();
		ListView list = (ListView) choice.findViewById(R.id.list_view);
		// Two rows: both of my projects, including the unapproved one, and not other's.
		Replacement.idleUntil("my projects", () -> rows(list) == 2);
		// The second row after the headers is the one whose name comes back as 云端记账.
		int second = list.getHeaderViewsCount() + 1;
		list.performItemClick(null, second, list.getItemIdAtPosition(second));
		// Back is what sets the choice as the result, which is then passed to the publish form.
		choice.onBackPressed();
		shadowOf(publish).receiveResult(pick.intent, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
		TextView name = (TextView) publish.findViewById(R.id.projectName);
		assertEquals("云端记账", name.getText().toString());
	}

	private ProjectPageActivity open(String id) {
		// No controller is kept, so callers cannot pause or resume this page.
		Intent intent = new Intent(app, ProjectPageActivity.class).putExtra("projectId", id);
		return Robolectric.buildActivity(ProjectPageActivity.class, intent).setup().get();
	}

	/** The text of a list's first row. */
	private static String firstRow(ListView list) {
		// Rendered through the adapter at the first position after the headers.
		return Replacement.text(list.getAdapter().getView(list.getHeaderViewsCount(), null, list));
	}

	/** Picks the row of the list dialog the screen shows. */
	private static void pick(FragmentActivity screen, int row) {
		// The list dialog must be the first support fragment; its ListView is the first child of
		// the dialog's content view.
		ListDialogFragment dialog = (ListDialogFragment) screen.getSupportFragmentManager().getFragments().get(0);
		ListView list = (ListView) ((ViewGroup) dialog.getDialog().findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(null, row, row);
	}

	/** Shares the feed row's item to where the share popup's button leads. */
	private void share(View row, int to) {
		// Opens the row's share popup, then clicks the target button in the latest popup.
		row.findViewById(R.id.share).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(to).performClick();
	}

	/** A comment stored on a trend, as trend.comment_add keeps it. */
	private static Map<String, Object> comment(User by, String content) {
		Map<String, Object> comment = new HashMap<String, Object>();
		// Every comment made here has trend_comment_id 100 and the same add_time.
		comment.put("trend_comment_id", "100");
		comment.put("user_id", String.valueOf(by.id));
		// "0" marks a plain comment rather than a reply.
		comment.put("reply_user_id", "0");
		comment.put("nickname", by.nickname);
		comment.put("content", content);
		comment.put("add_time", "1700000000");
		return comment;
	}

	private User person(String nickname) {
		User user = Replacement.person(server, nickname);
		// Every person made gets province 1 (北京) in their profile.
		user.profile.put("sheng", 1);
		user.profile.put("_sheng", "北京");
		return user;
	}

	private static Map<String, Object> project(String title, int provinceId, String province) {
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("title", title);
		fields.put("logo", "");
		fields.put("summary", title + "的简介");
		fields.put("tags", "记账 理财");
		fields.put("sheng", String.valueOf(provinceId));
		fields.put("_sheng", province);
		// The city id comes from the province id: 101 for province 1, 201 for province 2. _shi is
		// left empty.
		fields.put("shi", String.valueOf(provinceId * 100 + 1));
		fields.put("_shi", "");
		// Without an isallow field the market lists the project as approved; tests that need one
		// waiting put isallow 0 themselves.
		fields.put("domain", "1");
		fields.put("_domain", "移动互联网");
		fields.put("status", "2");
		fields.put("_status", "原型构建阶段");
		fields.put("jzdw", "帮小店记账");
		fields.put("scale", "2");
		fields.put("_scale", "5-10人");
		return fields;
	}
}
