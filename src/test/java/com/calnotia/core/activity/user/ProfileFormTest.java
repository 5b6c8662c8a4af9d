/*
 * Tests the sign-up profile form and the later profile editor, each driven through its views
 * against a fresh server. Each test starts from a signed-in user and fills rows through list
 * pickers and through child screens opened for a result. The test builds each child screen from
 * the captured intent and hands its result back by hand. After the screen finishes, the test
 * checks what reached the server's user record. Every request travels over the server started in
 * signIn, so signIn must run before any screen is built.
 */
package com.calnotia.core.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calnotia.core.R;
import com.calnotia.core.Replacement;
import com.calnotia.core.activity.DomainActivity;
import com.calnotia.core.activity.HomeActivity;
import com.calnotia.core.activity.ProvinceCityListActivity;
import com.calnotia.core.activity.ProvinceListActivity;
import com.calnotia.core.widget.EditItemView;
import com.calnotia.core.widget.ListDialogFragment;
import com.calnotia.core.widget.TextItemView;
import com.calnotia.core.widget.title.TitleView;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.List;
import java.util.Map;

/** My profile completed after sign-up (UserInfoAddActivity) and edited later (UserInfoEditActivity). */
@RunWith(RobolectricTestRunner.class)
public class ProfileFormTest {
	/**
	 * Started anew before each test and stopped after it, so users and profiles never carry over
	 * between tests.
	 */
	private ImServer server;
	/**
	 * The signed-in user. The screens write to it through the server, so its phone and profile map
	 * are what the tests read after a save.
	 */
	private User me;

	@Before
	public void signIn() {
		server = Replacement.start();
		me = server.newUser();
		me.nickname = "小明";
		// The binding pairs with the thirdToken extra "weibo:w1" that the first test hands to the
		// form.
		me.bound.put("weibo", "w1");
		// Runs after the fields are set, so the session belongs to the finished user.
		Replacement.signIn(server, me);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void afterAWeiboSignUpTheFormAsksEachRowChecksTheMobileAndSaves() {
		// A second user already holds the first number the form will try, so the mobile check must
		// report it as taken.
		User taken = server.newUser();
		taken.phone = "13800000022";
		// as ActivityVertLogin's continue_info hands it on after a Weibo sign-up
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoAddActivity.class)
				.putExtra("tongjiType", 11).putExtra("thirdToken", "weibo:w1").putExtra("gender", 0L).putExtra("brief", "做过两年产品");
		// setup() runs the screen through create, start and resume, so its views and intent extras
		// are in place before any click.
		UserInfoAddActivity form = Robolectric.buildActivity(UserInfoAddActivity.class, intent).setup().get();
		// The gender extra 0L shows as the female button checked; later it is saved as "0".
		assertTrue(((RadioButton) form.findViewById(R.id.radioFemale)).isChecked());
		// Committing before any row is chosen is refused, and the toast names the status row
		// first.
		form.findViewById(R.id.tv_commit).performClick();
		assertEquals("请选择*目前状态", ShadowToast.getTextOfLatestToast());

		// Entry 0 of the status picker saves as "正在创业", and entry 0 of the orientation picker
		// saves as "技术".
		pick(form, R.id.tiv_status, 0);
		pick(form, R.id.tiv_orientation, 0);
		form.findViewById(R.id.tiv_domain).performClick();
		// The domain row starts DomainActivity for a result, and Robolectric only records that
		// start. The test therefore builds that screen itself from the captured intent.
		ShadowActivity.IntentForResult domain = shadowOf(form).getNextStartedActivityForResult();
		DomainActivity domains = Robolectric.buildActivity(DomainActivity.class, domain.intent).setup().get();
		ListView domainList = (ListView) domains.findViewById(R.id.listView);
		// Rows 0 and 3 are toggled, and they are saved later as the two-element list "[移动互联网,
		// 教育]".
		for (int row : new int[] {0, 3}) {
			domainList.performItemClick(domainList.getAdapter().getView(row, null, domainList), row, row);
		}
		// The title's right image confirms the choice and sets the result. The next line passes
		// that result to the form along with the original request intent.
		domains.getTitleView().getRightImg().performClick();
		shadowOf(form).receiveResult(domain.intent, shadowOf(domains).getResultCode(), shadowOf(domains).getResultIntent());
		// Status, orientation and domain are now set, so the commit stops at the next required
		// row, the mobile number.
		form.findViewById(R.id.tv_commit).performClick();
		assertEquals("请输入*手机号", ShadowToast.getTextOfLatestToast());

		EditText mobile = ((EditItemView) form.findViewById(R.id.eiv_mobile)).getEditText();
		mobile.setText("13800000022");
		// The number is checked when the field loses focus, so the test calls the focus listener
		// by hand.
		mobile.getOnFocusChangeListener().onFocusChange(mobile, false);
		// The number belongs to the user created above, so the check reports it as registered.
		Replacement.idleUntil("the mobile checked", () -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		// A free number is typed in, and it is the one the final save must store.
		mobile.setText("13800000033");
		// Entry 2 of the age picker saves as "80后".
		pick(form, R.id.tiv_age, 2);
		// The area is chosen in two levels. The province list starts the city list for a result,
		// and results are handed back from the innermost screen outward, so the province list has
		// a result to pass on to the form.
		form.findViewById(R.id.tiv_area).performClick();
		ShadowActivity.IntentForResult area = shadowOf(form).getNextStartedActivityForResult();
		ProvinceListActivity provinces = Robolectric.buildActivity(ProvinceListActivity.class, area.intent).setup().get();
		ListView provinceList = (ListView) provinces.findViewById(R.id.list_view);
		// ListView positions count header rows, so the position at the header count is the first
		// province.
		provinceList.performItemClick(null, provinceList.getHeaderViewsCount(), 0);
		ShadowActivity.IntentForResult city = shadowOf(provinces).getNextStartedActivityForResult();
		ProvinceCityListActivity cities = Robolectric.buildActivity(ProvinceCityListActivity.class, city.intent).setup().get();
		ListView cityList = (ListView) cities.findViewById(R.id.list_view);
		// The position is the header count plus 3, which is the fourth city. With the first
		// province, the row reads "北京 海淀区".
		cityList.performItemClick(null, cityList.getHeaderViewsCount() + 3, 3);
		shadowOf(provinces).receiveResult(city.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
		shadowOf(form).receiveResult(area.intent, shadowOf(provinces).getResultCode(), shadowOf(provinces).getResultIntent());
		assertEquals("北京 海淀区", ((TextItemView) form.findViewById(R.id.tiv_area)).getRightText());

		form.findViewById(R.id.tv_commit).performClick();
		// The form finishing is the sign that the save has been answered.
		Replacement.idleUntil("the saved profile", form::isFinishing);
		assertEquals("13800000033", me.phone);
		assertEquals("0", me.profile.get("gender"));
		// Every saved field is joined with spaces into one string, so a single comparison covers
		// them all. The brief extra comes back as "introduction".
		assertEquals("正在创业 技术 [移动互联网, 教育] 80后 北京 海淀区 做过两年产品", me.profile.get("_startup_phases") + " " + me.profile.get("_startup_orientation")
				+ " " + me.profile.get("_startup_domain") + " " + me.profile.get("_age_range") + " " + me.profile.get("_sheng") + " "
				+ me.profile.get("_shi") + " " + me.profile.get("introduction"));
		// Robolectric records activity starts application-wide, so the home screen started by the
		// form is read from the application. Its isRegister flag marks the sign-up path.
		Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("isRegister", false));
	}

	@Test
	public void editingFromMyPageAddsEducationWorkAndBackground() throws Exception {
		// Seeds a saved profile by calling the server's URL directly as the signed-in user, so the
		// editor has coded values to load. The wait and assertion below check how two of them come
		// back as display text.
		new URL(server.url() + "method=user.save_profile2&whichcase=register&startup_phases=2&startup_orientation=1&startup_domain=1"
				+ "&gender=1&age_range=3&sheng=2&shi=201&introduction=hi&auth=" + server.signIn(me)).openStream().close();
		// UserPageTest.open returns only once the page shows the nickname.
		BaseUserFragment page = UserPageTest.open(me);
		((TitleView) page.getView().findViewById(R.id.TitleBar)).getRightImg().performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		UserInfoEditActivity edit = Robolectric.buildActivity(UserInfoEditActivity.class, intent).setup().get();
		TextItemView status = (TextItemView) edit.findViewById(R.id.tiv_status);
		// The editor loads the profile after it opens, so the test waits for the status row to
		// fill before reading any row.
		Replacement.idleUntil("my profile", () -> "准备创业".equals(status.getRightText()));
		assertEquals("上海 黄浦区", ((TextItemView) edit.findViewById(R.id.tiv_area)).getRightText());

		records(edit, R.id.tiv_edu, "复旦大学", "计算机");
		records(edit, R.id.tiv_work, "小米", "工程师");
		pick(edit, R.id.tiv_income, 1);
		// The editor saves from the title's right text, whereas the sign-up form saves from
		// tv_commit.
		edit.getTitleView().getRightText().performClick();
		Replacement.idleUntil("the saved profile", edit::isFinishing);
		// Education is stored as a list of maps, and the school typed into the first field lands
		// under "schoolname".
		assertEquals("复旦大学", ((Map<?, ?>) ((List<?>) me.profile.get("education")).get(0)).get("schoolname"));
		assertEquals("5万-10万", me.profile.get("_income"));
		// The work editor reuses the education editor's fields, and what is typed into its first
		// field is stored as "company".
		assertEquals("小米", ((Map<?, ?>) ((List<?>) me.profile.get("work_experience")).get(0)).get("company"));
	}

	/** Taps the row, then the picker's entry. */
	private static void pick(Activity form, int row, int entry) {
		form.findViewById(row).performClick();
		// The picker is shown by a fragment transaction, and idling the main looper lets it run
		// before the fragment is looked up by its "listDialog" tag.
		ShadowLooper.idleMainLooper();
		// The same cast is applied when this helper is given the editor, so the editor must also
		// be a UserInfoAddActivity for these tests to run.
		ListDialogFragment dialog = (ListDialogFragment) ((UserInfoAddActivity) form).getSupportFragmentManager().findFragmentByTag("listDialog");
		// The picker's list is the first child of the dialog's content view.
		ListView list = (ListView) ((ViewGroup) dialog.getDialog().findViewById(android.R.id.content)).getChildAt(0);
		// The list has no header rows, so the entry index serves as both position and id.
		list.performItemClick(null, entry, entry);
	}

	/** Opens the education or work editor from its row, fills its record and confirms. */
	private static void records(UserInfoEditActivity edit, int row, String first, String second) {
		edit.findViewById(row).performClick();
		ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		// The assignment compiles only if WorkRecordsActivity extends EditEducationActivity. That
		// is why both editors are filled through the same two field ids.
		Class<? extends EditEducationActivity> type = row == R.id.tiv_edu ? EditEducationActivity.class : WorkRecordsActivity.class;
		EditEducationActivity editor = Robolectric.buildActivity(type, started.intent).setup().get();
		((TextView) editor.findViewById(R.id.editSchoolName)).setText(first);
		((TextView) editor.findViewById(R.id.editSpecialty)).setText(second);
		// Confirming from the title's right image sets the result. The next line returns it to the
		// editor with the original request.
		editor.getTitleView().getRightImg().performClick();
		shadowOf(edit).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}
}
