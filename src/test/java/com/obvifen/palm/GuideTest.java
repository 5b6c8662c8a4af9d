/*
 * Makes a login time out with a foreign palm, then opens the guide from the retry screen. It
 * imitates the device covering the capture screen: the screen is paused and stopped, and its
 * surface is destroyed. Paging to the last guide page finishes the guide with RESULT_OK. The
 * capture screen is then restarted, given that result, resumed and handed a new surface, and the
 * bound palm logs in.
 */
package com.obvifen.palm;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.obvifen.palm.capture.CaptureActivity;
import com.obvifen.palm.guide.GuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** After a scan times out, the capture screen opens the guide; back from it (the screen covered meanwhile), the scan starts again */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

	@Test
	public void guideAfterTimeoutThenScanAgain() throws Exception {
		Palm.bound("app.guide", "g1", "小高", 41);
		ActivityController<CaptureActivity> c = Palm.capture(LoginTest.login("g1", "sk-g"));
		// Palm 42 differs from the bound 41, so the scan is refused until the retry view shows.
		LoginTest.refused(c, 42);
		c.get().findViewById(R.id.yxpalm_btn_guide).performClick();
		ShadowActivity.IntentForResult sent = shadowOf(c.get()).getNextStartedActivityForResult();
		assertEquals("capture", sent.intent.getStringExtra("from"));
		// the guide covers the capture screen: paused, stopped, its preview surface destroyed
		c.pause().stop();
		Palm.surface(c.get(), false);

		ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class, sent.intent).setup();
		// Runs the main looper for 100 ms so that work the guide posts during setup has run before
		// its text is read.
		Palm.idle(100);
		TextView desc = (TextView) guide.get().findViewById(R.id.yxpalm_textview_guide_pic_desc);
		assertEquals("掌心离摄像头距离正好", desc.getText().toString());
		ViewPager pager = (ViewPager) guide.get().findViewById(R.id.yxpalm_guide_pager);
		// The loop starts at page 1 and stops on the last page; the guide must finish on reaching
		// that page, since no button is pressed.
		for (int page = 1; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page);
		}
		assertTrue(guide.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(guide.get()).getResultCode());
		Palm.close(guide);

		// Restart, result, then resume is the order Android uses to deliver a result to an
		// activity coming back to the front; the new surface comes last, as the device gives it
		// once the screen shows.
		c.restart();
		shadowOf(c.get()).receiveResult(sent.intent, Activity.RESULT_OK, null);
		c.resume();
		Palm.surface(c.get(), true);
		assertTrue(Palm.scan(c.get(), 41, null));
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		assertEquals("g1", shadowOf(c.get()).getResultIntent().getStringExtra("userId"));
		assertNotNull(shadowOf(c.get()).getResultIntent().getStringExtra("accessToken"));
		Palm.close(c);
	}
}
