/*
 * Each test gets a fresh server with one registered user and goes through the real login form;
 * loginForm and logIn are shared with the other login tests. The checks then look at both sides.
 * On the server, the session for the saved auth code. In the app, the preferences, the database
 * and the started intents it left behind.
 */
package com.calnotia.core.activity.login;

import static com.calnotia.core.activity.login.ProfileTest.started;
import static com.calnotia.core.activity.login.RegisterTest.next;
import static com.calnotia.core.activity.login.RegisterTest.nextIntent;
import static com.calnotia.core.activity.login.RegisterTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.Replacement;
import com.calnotia.core.activity.HomeActivity;
import com.calnotia.core.db.dao.UserDao;
import com.calnotia.server.ImServer;
import com.calnotia.server.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4 and 7: log in with phone and password, with a temporary password, and come back. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {
	private ImServer server;
	private User user;

	@Before
	public void setUp() {
		server = Replacement.start();
		user = server.newUser();
		user.phone = "13800000021";
		user.password = "secret1";
		user.nickname = "老王";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The login form after the splash. */
	static Activity loginForm() {
		// A new user lands on the login form. Running three seconds takes the splash off it, so
		// the fields are shown.
		Activity login = LaunchTest.launch();
		LaunchTest.run(login, 3000);
		return login;
	}

	static void logIn(Activity login, String phone, String password) {
		type(login, R.id.textUserName, phone);
		type(login, R.id.textPassword, password);
		// Empty-field checks answer at once with a toast, while the server's reply comes later.
		// This is why some tests wait and others assert straight away.
		login.findViewById(R.id.btnLogin).performClick();
	}

	@Test
	public void logInThenComeBackLater() {
		Activity login = loginForm();
		logIn(login, "13800000021", "secret1");
		Replacement.idleUntil("the login", login::isFinishing);
		// The auth code the app stored must map to this user in the server's sessions.
		assertEquals(user, server.session(IMApplication.getAuthCode()));
		assertEquals(user.id, IMApplication.getUserId_2());
		assertEquals("老王", IMApplication.getUserNickName());
		assertEquals("老王", new UserDao(RuntimeEnvironment.getApplication()).getUserInfoById(user.id).nickName);
		assertEquals(HomeActivity.class.getName(), nextIntent().getComponent().getClassName());
		// The login also started LoginServer. started consumes the queued service intents while it
		// looks for that one.
		assertNotNull(started(LoginServer.class));

		// the app started again goes straight to Home
		assertEquals(HomeActivity.class, LaunchTest.launch().getClass());
	}

	@Test
	public void anIncompleteProfileGoesToTheProfileStep() {
		// A missing nickname makes the profile incomplete, so the login routes to the profile step
		// instead of Home.
		user.nickname = null;
		Activity login = loginForm();
		logIn(login, "13800000021", "secret1");
		Replacement.idleUntil("the login", login::isFinishing);
		assertEquals(ActivityVertLogin.class.getName(), nextIntent().getComponent().getClassName());
		// so does the app started again
		assertEquals(ActivityVertLogin.class, LaunchTest.launch().getClass());
	}

	@Test
	public void aWrongPasswordOrAnEmptyFieldStaysOnTheForm() {
		Activity login = loginForm();
		logIn(login, "13800000021", "");
		assertEquals(login.getString(R.string.toast_text_password_null), ShadowToast.getTextOfLatestToast());
		logIn(login, "", "secret1");
		assertEquals(login.getString(R.string.toast_text_mobile_num_null), ShadowToast.getTextOfLatestToast());
		logIn(login, "13800000021", "secret2");
		Replacement.idleUntil("the refusal", () -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(IMApplication.isLogined());
		// Exactly one user.login call is expected. The two empty-field attempts never reached the
		// server; only the wrong password did.
		assertEquals(1, server.calls().stream().filter(c -> "user.login".equals(c.get("method"))).count());
	}

	@Test
	public void aTemporaryPasswordLogsIn() {
		Activity login = loginForm();
		login.findViewById(R.id.btnForget).performClick();
		Activity forget = next(ForgetPasswordActivity.class);
		forget.findViewById(R.id.btnConfirm).performClick();
		// An empty number is refused by the form itself, without a request.
		assertEquals("手机号码不能为空!", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.mobileNum, "13800000029");
		forget.findViewById(R.id.btnConfirm).performClick();
		Replacement.idleUntil("the refusal", () -> "该手机号尚未注册".equals(ShadowToast.getTextOfLatestToast()));
		// No SMS code is recorded for the unregistered number.
		assertNull(server.smsCode("13800000029"));

		type(forget, R.id.mobileNum, "13800000021");
		forget.findViewById(R.id.btnConfirm).performClick();
		Replacement.idleUntil("the SMS", () -> "临时密码已发送到您的手机".equals(ShadowToast.getTextOfLatestToast()));
		String temporary = server.smsCode("13800000021");
		// The forget screen is closed and its countdown ended before going back to the login form.
		forget.finish();
		Replacement.endCountdown(forget);

		// Once the temporary password is sent, the old password is refused and only the temporary
		// one logs in.
		logIn(login, "13800000021", "secret1");
		Replacement.idleUntil("the refusal", () -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		logIn(login, "13800000021", temporary);
		Replacement.idleUntil("the login", login::isFinishing);
		assertEquals(user, server.session(IMApplication.getAuthCode()));
	}
}
