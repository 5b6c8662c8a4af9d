/*
 * Registers through the real screens. The login form's register button opens RegisterActivity, the
 * SMS code is read from the server replacement, and submitting goes through the title bar's right
 * text. type, nextIntent and next are the helpers the other login tests import.
 */
package com.calnotia.core.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.Replacement;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.server.ImServer;
import com.calnotia.server.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Register with a phone number and the SMS code, then on to the profile step. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	private ImServer server;

	@Before
	public void setUp() {
		server = Replacement.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void registerWithTheSmsCode() {
		Activity login = LaunchTest.launch();
		LaunchTest.run(login, 3000);
		login.findViewById(R.id.btnRegister).performClick();
		// next pops the started intent, checks its class and builds that activity with it.
		BaseActivity register = (BaseActivity) next(RegisterActivity.class);

		type(register, R.id.mobileNum, "13800000001");
		register.findViewById(R.id.btnCode).performClick();
		Replacement.idleUntil("the code's reply", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		// The server records the code it sent, so the test can type the real one.
		String code = server.smsCode("13800000001");
		assertNotNull(code);

		// a wrong code: the server's message, and the form stays
		type(register, R.id.textVerifyCode, code.equals("1000") ? "1001" : "1000");
		type(register, R.id.textPassword, "secret1");
		register.getTitleView().getRightText().performClick();
		Replacement.idleUntil("the refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// The form stays open, and no account exists yet for the number.
		assertTrue(!register.isFinishing() && server.byPhone("13800000001") == null);

		type(register, R.id.textVerifyCode, code);
		register.getTitleView().getRightText().performClick();
		Replacement.idleUntil("the account", register::isFinishing);
		User user = server.byPhone("13800000001");
		assertEquals("secret1", user.password);
		assertEquals(user.id, IMApplication.getUserId_2());
		assertEquals(user, server.session(IMApplication.getAuthCode()));
		assertTrue(IMApplication.isLogined());
		assertEquals(ActivityVertLogin.class.getName(), nextIntent().getComponent().getClassName());
		// The statistics post is waited for separately, after the screen has finished.
		Replacement.idleUntil("the statistics post", () -> server.stats().stream()
				.anyMatch(s -> "tongji.user_reg".equals(s.get("method")) && "3".equals(s.get("type"))));
		Replacement.endCountdown(register);
	}

	@Test
	public void anEmptyFieldSendsNothing() {
		// Built directly, without the login form, since only the form's checks are tested here.
		Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		register.findViewById(R.id.btnCode).performClick();
		assertEquals(register.getString(R.string.toast_text_mobile_num_null), ShadowToast.getTextOfLatestToast());
		type(register, R.id.mobileNum, "13800000002");
		((BaseActivity) register).getTitleView().getRightText().performClick();
		assertEquals(register.getString(R.string.toast_text_verify_code_null), ShadowToast.getTextOfLatestToast());
		// No phone. or register. method reached the server, because both empty fields were stopped
		// before any request.
		for (java.util.Map<String, String> call : server.calls()) {
			assertTrue(call.toString(), !call.get("method").startsWith("phone.") && !call.get("method").startsWith("register."));
		}
	}

	/**
	 * Sets the text directly with no key events; the view must be an EditText.
	 */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static Intent nextIntent() {
		// Pops the next started activity intent, or returns null if none is queued.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static Activity next(Class<? extends Activity> expected) {
		Intent intent = nextIntent();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}
}
