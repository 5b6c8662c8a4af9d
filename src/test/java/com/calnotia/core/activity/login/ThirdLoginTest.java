/*
 * Drives third-party sign-in from the login form under Robolectric, against a server started
 * before each test and stopped after it. Each test clicks a provider's button and waits for
 * LoginActivity to finish. It then checks the intent that activity started. For an account the
 * server has not bound yet, profileStep checks the login_type and tongjiType extras and the token
 * extra, builds ActivityVertLogin from that intent and waits until the provider's nickname
 * appears. The tests follow the profile save to HomeActivity or UserInfoAddActivity. They also
 * compare the User the server keeps for the auth code that IMApplication stored.
 */
package com.calnotia.core.activity.login;

import static com.calnotia.core.activity.login.PhoneLoginTest.loginForm;
import static com.calnotia.core.activity.login.RegisterTest.next;
import static com.calnotia.core.activity.login.RegisterTest.nextIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.Replacement;
import com.calnotia.core.activity.HomeActivity;
import com.calnotia.core.activity.user.UserInfoAddActivity;
import com.calnotia.core.wxapi.WXEntryActivity;
import com.calnotia.server.ImServer;
import com.calnotia.server.User;
import com.tencent.connect.auth.QQAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Log in with Weibo, QQ or WeChat through their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ThirdLoginTest {
	/**
	 * Started in setUp and stopped in tearDown, so no user, session or binding on it carries from
	 * one test to the next.
	 */
	private ImServer server;

	@Before
	public void setUp() {
		server = Replacement.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The unbound account's profile step, as LoginActivity opens it after the 404. */
	private Activity profileStep(Activity login, int loginType, int tongjiType) {
		// The login finishing is the sign that its reply was handled, so the intent read next is
		// the one that reply started.
		Replacement.idleUntil("the login's reply", login::isFinishing);
		Intent intent = nextIntent();
		// The extras must match the provider: the callers pass 2 and 7 for QQ, 4 and 11 for Weibo,
		// and 16 and 25 for WeChat, with -1 as the default so a missing extra fails the check.
		assertEquals(ActivityVertLogin.class.getName(), intent.getComponent().getClassName());
		assertEquals(loginType, intent.getIntExtra("login_type", -1));
		assertEquals(tongjiType, intent.getIntExtra("tongjiType", -1));
		// The server's session for the stored auth code is the new account; its bound map holds
		// the provider binding, and thirdToken must end with ':' plus the first bound value, so
		// the intent carries the token the server bound.
		User user = server.session(IMApplication.getAuthCode());
		assertTrue(intent.getStringExtra("thirdToken").endsWith(":" + user.bound.values().iterator().next()));
		Activity vert = Robolectric.buildActivity(ActivityVertLogin.class, intent).setup().get();
		EditText name = (EditText) vert.findViewById(R.id.editNickName);
		// The nickname fills in only after the provider's profile request answers, so the method
		// returns once the field is non-empty and callers can read it.
		Replacement.idleUntil("the provider's nickname", () -> name.length() > 0);
		return vert;
	}

	@Test
	public void qqTakesItsPictureAndSavesThenLogsInAgain() {
		Activity login = loginForm();
		login.findViewById(R.id.img_qq).performClick();
		Activity vert = profileStep(login, 2, 7);
		// Read before the save so the very same User can be compared after the second login below.
		User user = server.session(IMApplication.getAuthCode());
		// QQ's nickname and picture (one the replacement serves) fill the profile and save it at once
		Replacement.idleUntil("the saved profile", vert::isFinishing);
		assertTrue(user.nickname.startsWith("QQ用户") && user.avatar != null);
		assertEquals(HomeActivity.class.getName(), nextIntent().getComponent().getClassName());

		// the same QQ session again: now the bound account logs in
		IMApplication.saveLoginState(false);
		login = loginForm();
		login.findViewById(R.id.img_qq).performClick();
		// The bound account needs no profile step this time: the login finishes straight into
		// HomeActivity.
		Replacement.idleUntil("the login", login::isFinishing);
		assertEquals(HomeActivity.class.getName(), nextIntent().getComponent().getClassName());
		// Equal to the first session's User, so the binding was reused and no second account was
		// made.
		assertEquals(user, server.session(IMApplication.getAuthCode()));
	}

	@Test
	public void weiboWithoutAPictureThenTheProfile() throws Exception {
		// Cleared before the login, so the provider's answer carries no picture URL for the
		// profile to use.
		System.clearProperty("third.picture.url");
		Activity login = loginForm();
		login.findViewById(R.id.img_sina).performClick();
		Activity vert = profileStep(login, 4, 11);
		// The default nickname ends with the Weibo uid passed in the intent.
		assertTrue(((EditText) vert.findViewById(R.id.editNickName)).getText().toString()
				.endsWith(vert.getIntent().getStringExtra("weibo_uid")));
		// the provider knows no picture: the user picks one
		Dialog loading = ShadowDialog.getLatestDialog();
		// The latest dialog is the loading one; cancelling it frees the screen so the picture can
		// be picked.
		loading.cancel();
		ProfileTest.pickPicture(vert, R.id.btn_pick_photo);
		vert.findViewById(R.id.continue_info).performClick();
		Replacement.idleUntil("the saved profile", vert::isFinishing);
		Intent add = nextIntent();
		assertEquals(UserInfoAddActivity.class.getName(), add.getComponent().getClassName());
		// the gender LoginActivity passed on reaches the profile form (0, as the server knows none)
		assertEquals(0L, add.getLongExtra("gender", -1));
		Activity form = Robolectric.buildActivity(UserInfoAddActivity.class, add).setup().get();
		// Gender 0 shows as the female radio button checked.
		assertTrue(((RadioButton) form.findViewById(R.id.radioFemale)).isChecked());
	}

	@Test
	public void weixin() {
		// The controller is kept here because the login must be paused and resumed once WeChat's
		// answer has come.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		Activity login = controller.get();
		LaunchTest.run(login, 3000);
		login.findViewById(R.id.img_weixin).performClick();
		// WeChat answers through the app's WXEntryActivity, which hands over the code
		Replacement.idleUntil("WeChat's answer", () -> !login.isFinishing() && hasWxAnswer());
		Activity entry = next(WXEntryActivity.class);
		assertTrue(entry.isFinishing());
		// The entry activity finishes itself and leaves a non-empty code in IMApplication.
		assertFalse(IMApplication.getWeiXinCode().isEmpty());
		// After the resume the login goes on with the stored code, which profileStep then waits
		// on.
		controller.pause().resume();
		Activity vert = profileStep(login, 16, 25);
		// The code is emptied once it is used.
		assertEquals("", IMApplication.getWeiXinCode());
		// WeChat's nickname and picture fill the profile and save it at once
		User user = server.session(IMApplication.getAuthCode());
		Replacement.idleUntil("the saved profile", vert::isFinishing);
		assertEquals(vert.getIntent().getStringExtra("nickName"), user.nickname);
		assertTrue(user.nickname.startsWith("微信用户") && user.avatar != null);
		assertEquals(HomeActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void aProviderProfileThatFailsLeavesNameAndPictureToTheUser() {
		// QQ's session has lapsed: its profile request answers with an error
		LoginActivity.mQQAuth = QQAuth.createInstance("101021353", RuntimeEnvironment.getApplication());
		LoginActivity.mQQAuth.getQQToken().setAccessToken("lapsed", "0");
		IMApplication.saveRegisterType(2);
		Activity vert = Robolectric.buildActivity(ActivityVertLogin.class).setup().get();
		// The loading dialog closing shows that the failed request was handled and the form was
		// left to the user.
		Replacement.idleUntil("the loading closed", () -> !ShadowDialog.getLatestDialog().isShowing());
		((EditText) vert.findViewById(R.id.editNickName)).setText("小明");
		vert.findViewById(R.id.startApp).performClick();
		// With a name but no picture, starting is refused with a toast and the screen stays open.
		assertEquals("请设置你的头像", ShadowToast.getTextOfLatestToast());
		assertFalse(vert.isFinishing());

		// Weibo's, with no Weibo session stored, the same
		Intent weibo = new Intent(RuntimeEnvironment.getApplication(), ActivityVertLogin.class)
				.putExtra(ActivityVertLogin.PARAM_LOGIN_TYPE, 4).putExtra(ActivityVertLogin.PARAM_LOGIN_WEIBO_UID, "1234567");
		Robolectric.buildActivity(ActivityVertLogin.class, weibo).setup();
		Replacement.idleUntil("the loading closed", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	private static boolean hasWxAnswer() {
		// Peeks at the application's next started activity without removing it, so the intent
		// stays queued for later reads.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
	}
}
