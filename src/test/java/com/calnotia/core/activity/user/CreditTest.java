/*
 * Robolectric tests drive the credit and real-name screens opened from the user page, each against
 * a replacement server started before and stopped after every test. Each step clicks a view, takes
 * the next started intent from the shadow application or activity, builds the target activity from
 * it by hand, fills fields and clicks again. Replacement.idleUntil then waits for the server round
 * trip to show in a text, a toast, finishing or server state. Results from child screens are
 * handed back with receiveResult, because Robolectric does not deliver them on its own.
 */
package com.calnotia.core.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.Replacement;
import com.calnotia.core.activity.EmailVerifyActivity;
import com.calnotia.core.activity.JoinCreditActivity;
import com.calnotia.core.activity.MobileVerifyActivity;
import com.calnotia.server.ImServer;
import com.calnotia.server.ProfileMethods;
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

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/** Credit and its rows — email, mobile and real name — from my page. */
@RunWith(RobolectricTestRunner.class)
public class CreditTest {
	/**
	 * Shared by both tests: set in signIn, and the server is stopped in stop.
	 */
	private ImServer server;
	private User me;

	@Before
	public void signIn() {
		// The server must run before the person is created and signed in, as both calls take it.
		server = Replacement.start();
		// signed up with Weibo: no mobile, no password yet
		me = UserPageTest.person(server, "小明");
		Replacement.signIn(server, me);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void creditBindsMyMobileAndVerifiesMyEmail() throws IOException {
		UserPageTest.open(me).getView().findViewById(R.id.credits).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		JoinCreditActivity credit = Robolectric.buildActivity(JoinCreditActivity.class, intent).setup().get();
		TextView mobileState = (TextView) credit.findViewById(R.id.tv_state_mobile);
		TextView emailState = (TextView) credit.findViewById(R.id.tv_state_email);
		// The rows are clicked only once the loaded states show, so the later waits start from a
		// screen that has its data.
		Replacement.idleUntil("the states", () -> "未验证".contentEquals(mobileState.getText()));

		credit.findViewById(R.id.ll_mobile).performClick();
		MobileVerifyActivity mobile = Robolectric.buildActivity(MobileVerifyActivity.class,
				shadowOf(credit).getNextStartedActivity()).setup().get();
		((TextView) mobile.findViewById(R.id.mobileNum)).setText("13800000044");
		mobile.findViewById(R.id.btnCode).performClick();
		Replacement.idleUntil("the code sent", () -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		String code = server.smsCode("13800000044");
		((TextView) mobile.findViewById(R.id.textVerifyCode)).setText(code.equals("1000") ? "1001" : "1000");
		((TextView) mobile.findViewById(R.id.textPassword)).setText("secret1");
		mobile.getTitleView().getRightText().performClick();
		Replacement.idleUntil("the wrong code refused", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		((TextView) mobile.findViewById(R.id.textVerifyCode)).setText(code);
		mobile.getTitleView().getRightText().performClick();
		Replacement.idleUntil("the mobile bound", mobile::isFinishing);
		assertEquals("13800000044", me.phone);
		// Binding the mobile must leave the app's auth code still mapped to me in the server's
		// sessions.
		assertEquals(me, server.session(IMApplication.getAuthCode()));
		Replacement.endCountdown(mobile);

		credit.findViewById(R.id.ll_email).performClick();
		// The whole IntentForResult is kept because its intent is needed again when the result is
		// returned to credit.
		ShadowActivity.IntentForResult email = shadowOf(credit).getNextStartedActivityForResult();
		EmailVerifyActivity verify = Robolectric.buildActivity(EmailVerifyActivity.class, email.intent).setup().get();
		// no address yet: the screen stays to take one
		((TextView) verify.findViewById(R.id.et_email)).setText("");
		verify.findViewById(R.id.btn_send).performClick();
		assertEquals("邮件地址不能为空!", ShadowToast.getTextOfLatestToast());
		assertFalse(verify.isFinishing());
		((TextView) verify.findViewById(R.id.et_email)).setText("xiaoming@example.com");
		verify.findViewById(R.id.btn_send).performClick();
		ProfileMethods profiles = ProfileMethods.of(server);
		// Waits for both the screen finishing and the server holding a link for the address.
		Replacement.idleUntil("the mail sent", () -> verify.isFinishing() && profiles.mailLink("xiaoming@example.com") != null);
		assertEquals("xiaoming@example.com", shadowOf(verify).getResultIntent().getStringExtra("email"));
		// I open the link in the mail
		new URL(profiles.mailLink("xiaoming@example.com")).openStream().close();
		// Returns the verify screen's result code and intent to credit, matched by the intent it
		// was started with.
		shadowOf(credit).receiveResult(email.intent, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
		Replacement.idleUntil("both verified", () -> "已验证".contentEquals(emailState.getText()) && "已验证".contentEquals(mobileState.getText()));

		// once my session has lapsed, the states come back without their data
		server.signOut(IMApplication.getAuthCode());
		// Counts the user.realname calls made so far, so the wait below passes only on a new call
		// from the rebuilt screen.
		long asked = server.calls().stream().filter(c -> "user.realname".equals(c.get("method"))).count();
		Robolectric.buildActivity(JoinCreditActivity.class, intent).setup();
		Replacement.idleUntil("the states asked", () -> server.calls().stream().filter(c -> "user.realname".equals(c.get("method"))).count() > asked);
		// Keeps the looper running a while so the late answer is handled before the test ends.
		Replacement.idle(500);
	}

	@Test
	public void realNameWithAnExplanationAndTwoPictures() throws IOException {
		// The address is set before opening the page so the email row can pass it on.
		me.profile.put("email", "xiaoming@example.com");
		UserPageTest.open(me).getView().findViewById(R.id.vertify).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		VertificationActivity real = Robolectric.buildActivity(VertificationActivity.class, intent).setup().get();
		Replacement.idleUntil("the states", () -> "已完善".contentEquals(((TextView) real.findViewById(R.id.tv_info)).getText()));
		// the email row opens the verify screen with my address
		real.findViewById(R.id.ll_email).performClick();
		Intent email = shadowOf(real).getNextStartedActivityForResult().intent;
		assertEquals("xiaoming@example.com", email.getStringExtra(EmailVerifyActivity.KEY_EMAIL));

		real.findViewById(R.id.btn_commit).performClick();
		// With no explanation yet, commit is refused with the 2 to 15 character rule.
		assertEquals("认证说明必须在2-15个字之间", ShadowToast.getTextOfLatestToast());
		// This text has 18 characters, over the limit; the next one has 9, inside it.
		explain(real, "合伙人APP创始人兼首席执行官CEO");
		assertEquals("认证说明字数不能大于15个字", ShadowToast.getTextOfLatestToast());
		explain(real, "合伙人APP创始人");
		// Different colours make the two pictures differ.
		photograph(real, R.id.ll_id_card, 0xFF3366CC);
		photograph(real, R.id.ll_card, 0xFFCC6633);
		real.findViewById(R.id.btn_commit).performClick();
		Replacement.idleUntil("the request sent", real::isFinishing);
		assertEquals("已提交，请等待审核", ShadowToast.getTextOfLatestToast());

		// Rebuilding from the same intent shows the request as under review with the saved
		// explanation.
		VertificationActivity again = Robolectric.buildActivity(VertificationActivity.class, intent).setup().get();
		TextView commit = (TextView) again.findViewById(R.id.btn_commit);
		Replacement.idleUntil("the request under review", () -> "认证审核中".contentEquals(commit.getText()));
		assertEquals("合伙人APP创始人", ((TextView) again.findViewById(R.id.tv_vert)).getText().toString());
	}

	/**
	 * Taps the explanation row, types into the newest dialog and confirms with its right button.
	 */
	private static void explain(Activity real, String text) {
		real.findViewById(R.id.tv_vert).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.et_text)).setText(text);
		dialog.findViewById(R.id.tv_right).performClick();
	}

	/** Taps the row; the camera writes its picture where it was asked to. */
	private static void photograph(Activity real, int row, int color) throws IOException {
		real.findViewById(row).performClick();
		Intent camera = shadowOf(real).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertNotNull(out);
		// A 30 by 30 bitmap in the given colour is saved as JPEG at quality 90; out.getPath() is
		// used as a file path.
		Bitmap bitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream file = new FileOutputStream(out.getPath())) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, file);
		}
		// RESULT_OK with null data: the picture is at the output path, not in the result intent.
		shadowOf(real).receiveResult(camera, Activity.RESULT_OK, null);
	}
}
