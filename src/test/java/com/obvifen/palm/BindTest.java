/*
 * Binds a new user to palm 21 without opening any account list first. It checks that the progress
 * ring reaches 100 and stays visible, and that the capture screen finishes with RESULT_OK and a
 * JSON result of code 200 naming that user.
 */
package com.obvifen.palm;

import android.app.Activity;
import android.view.View;

import com.obvifen.palm.capture.CaptureActivity;
import com.obvifen.palm.capture.ProgressRing;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A calling app binds a palm to its user; the ring shows the enrolment, the result goes back */
@RunWith(RobolectricTestRunner.class)
public class BindTest {

	@Test
	public void bindsPalmAndReturnsResult() throws Exception {
		ActivityController<CaptureActivity> c = Palm.capture(Palm.bind("b1", "小明"));
		ProgressRing ring = (ProgressRing) c.get().findViewById(R.id.yxpalm_progress);
		// With no condition, the scan runs until the capture screen finishes or 15 s pass; a
		// timeout returns false and fails the assert.
		assertTrue(Palm.scan(c.get(), 21, null));
		assertEquals(100, ring.getProgress());
		assertEquals(View.VISIBLE, ring.getVisibility());
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		JSONObject result = new JSONObject(shadowOf(c.get()).getResultIntent().getStringExtra("result"));
		assertEquals(200, result.getInt("code"));
		assertEquals("b1", result.getJSONObject("data").getString("app_user_id"));
		Palm.close(c);
	}
}
