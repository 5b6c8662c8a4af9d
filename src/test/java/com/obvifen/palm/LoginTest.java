/*
 * Logs in with a palm bound to the calling app's own user. The list starts a localLogin capture,
 * and the bound palm yields an access token. Passing the capture's result back makes the list
 * return that token with remote false. A second test scans another palm and expects the capture
 * screen to stay open and offer a retry. GuideTest reuses login and refused.
 */
package com.obvifen.palm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obvifen.palm.accountslist.ActivityListAccounts;
import com.obvifen.palm.accountslist.FragmentExistAccountList;
import com.obvifen.palm.capture.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Log in to the calling app by palm, picked from the list; another palm is refused */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/** What the list sends to log in its own user */
	static Intent login(String userId, String sessionKey) {
		// These are the extras the list sends, as the first test checks for action; the session
		// key is passed exactly as given.
		return new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class).putExtra("isLogin", true)
				.putExtra("userId", userId).putExtra("sessionKey", sessionKey).putExtra("action", "localLogin");
	}

	/** Scans palm {@code palm} until the capture screen gives up and offers to retry */
	static void refused(ActivityController<CaptureActivity> c, int palm) throws Exception {
		// The view is looked up once, so the condition only reads its visibility on each tick.
		final View retry = c.get().findViewById(R.id.yxpalm_linearlayout_restart);
		// A finish would also end the scan, so isFinishing is asserted false to tell a refusal
		// from a finish.
		assertTrue(Palm.scan(c.get(), palm, () -> retry.getVisibility() == View.VISIBLE));
		assertFalse(c.get().isFinishing());
	}

	@Test
	public void logsInWithTheBoundPalm() throws Exception {
		Palm.bound("app.login", "l1", "小李", 31);
		ActivityController<ActivityListAccounts> list = AccountsTest.open("app.login", false, FragmentExistAccountList.class);
		ShadowActivity.IntentForResult sent = AccountsTest.pick(list.get(), "小李");
		assertEquals("localLogin", sent.intent.getStringExtra("action"));

		ActivityController<CaptureActivity> c = Palm.capture(sent.intent);
		assertTrue(Palm.scan(c.get(), 31, null));
		Intent result = shadowOf(c.get()).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		assertEquals("l1", result.getStringExtra("userId"));
		assertNotNull(result.getStringExtra("accessToken"));
		Palm.close(c);

		shadowOf(list.get()).receiveResult(sent.intent, Activity.RESULT_OK, result);
		// The default true makes this fail when the extra is missing, so the extra must be present
		// and false.
		assertFalse(shadowOf(list.get()).getResultIntent().getBooleanExtra("remote", true));
		// The list passes on the capture screen's token unchanged.
		assertEquals(result.getStringExtra("accessToken"), shadowOf(list.get()).getResultIntent().getStringExtra("accessToken"));
		Palm.close(list);
	}

	@Test
	public void anotherPalmIsRefused() throws Exception {
		Palm.bound("app.login", "l2", "小王", 32);
		ActivityController<CaptureActivity> c = Palm.capture(login("l2", "sk-app.login"));
		// 33 is not the palm bound to l2, so the scan ends in a refusal.
		refused(c, 33);
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.yxpalm_result_view).getVisibility());
		Palm.close(c);
	}
}
