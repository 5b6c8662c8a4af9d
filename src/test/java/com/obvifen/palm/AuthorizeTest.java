/*
 * Drives an agent login from start to end. A user of app.y is bound to palm 51. app.x opens its
 * account list with remote accounts shown and picks that user. The capture screen scans palm 51 in
 * app Y's name and starts the authorize screen, and the grant comes back through the capture
 * screen to the list. Robolectric only records activities started for a result and never runs
 * them, so each hand-off is rebuilt by hand with buildActivity and receiveResult. A second test
 * checks that the authorize screen refuses an intent without the caller's parameters.
 */
package com.obvifen.palm;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.obvifen.palm.accountslist.ActivityListAccounts;
import com.obvifen.palm.accountslist.FragmentExistAccountList;
import com.obvifen.palm.activities.ActivityAuthorize;
import com.obvifen.palm.capture.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Log in to app X with the account app Y bound to a palm, and grant X its permissions */
@RunWith(RobolectricTestRunner.class)
public class AuthorizeTest {

	@Test
	public void agentLoginAndGrant() throws Exception {
		// The same palm number is scanned at 41, so the verify scan meets the palm bound here.
		Palm.bound("app.y", "y1", "阿Y", 51);
		final ActivityController<ActivityListAccounts> list = AccountsTest.open("app.x", true, FragmentExistAccountList.class);
		// pick returns the intent the list started for a result; that same intent goes back to
		// receiveResult at 59 so the list can pair the answer with its request.
		ShadowActivity.IntentForResult toY = AccountsTest.pick(list.get(), "阿Y");
		assertEquals("com.example.palmsdktest", toY.intent.getComponent().getPackageName());
		assertNotNull(toY.intent.getByteArrayExtra("callerLogoBytes"));

		// app Y scans its user's palm with what it was sent, and its own session key
		Intent scan = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class).putExtras(toY.intent)
				.putExtra("isLogin", true).putExtra("action", "agentLogin").putExtra("agentSessionKey", "sk-app.y");
		// putExtras copies every extra the list sent to Y, and the login extras and Y's session
		// key are added on top.
		final ActivityController<CaptureActivity> c = Palm.capture(scan);
		// Scanning stops once the capture screen has started the authorize screen, not when it
		// finishes; it stays open, waiting for that result.
		assertTrue(Palm.scan(c.get(), 51, () -> shadowOf(c.get()).peekNextStartedActivityForResult() != null));
		ShadowActivity.IntentForResult toAuth = shadowOf(c.get()).getNextStartedActivityForResult();

		ActivityController<ActivityAuthorize> auth = Robolectric.buildActivity(ActivityAuthorize.class, toAuth.intent).setup();
		LinearLayout permissions = (LinearLayout) auth.get().findViewById(R.id.yxpalm_layout_permissions);
		// The first row is disabled, so it can't be unchecked; unchecking the second leaves only
		// the first to be granted.
		assertEquals(2, permissions.getChildCount());
		assertFalse(permissions.getChildAt(0).isEnabled());
		((CheckBox) permissions.getChildAt(1)).setChecked(false);
		auth.get().findViewById(R.id.yxpalm_btn_authorize).performClick();
		Intent granted = shadowOf(auth.get()).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(auth.get()).getResultCode());
		assertEquals("登录并授权成功", granted.getStringExtra("msg"));
		assertNotNull(granted.getStringExtra("agentAccessToken"));
		Palm.close(auth);

		// Handing the grant back to the capture screen makes it finish with RESULT_OK and pass the
		// grant on.
		shadowOf(c.get()).receiveResult(toAuth.intent, Activity.RESULT_OK, granted);
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		Palm.close(c);
		shadowOf(list.get()).receiveResult(toY.intent, Activity.RESULT_OK, new Intent(granted));
		// The default false makes this fail when the extra is missing, so the list must set remote
		// to true.
		assertTrue(shadowOf(list.get()).getResultIntent().getBooleanExtra("remote", false));
		Palm.close(list);
	}

	@Test
	public void badParametersAreRefused() throws Exception {
		// Only agentUserId is given and no caller app, so setup alone makes the screen finish
		// cancelled with its error message.
		Intent noCaller = new Intent(RuntimeEnvironment.getApplication(), ActivityAuthorize.class).putExtra("agentUserId", "y1");
		ActivityController<ActivityAuthorize> auth = Robolectric.buildActivity(ActivityAuthorize.class, noCaller).setup();
		assertTrue(auth.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(auth.get()).getResultCode());
		assertEquals("授权页收到Intent参数错误", shadowOf(auth.get()).getResultIntent().getStringExtra("msg"));
	}
}
