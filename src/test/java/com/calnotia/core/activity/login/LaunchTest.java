/*
 * Holds the launch helpers the other login tests share, and checks the two routes the splash
 * takes. launch plays the launcher through SplashActivity and follows the intent it starts. run
 * then advances the main looper, drawing between steps so view animations move on.
 */
package com.calnotia.core.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Starts the manifest's launcher and the screen it routes to after the splash delay. */
	static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		// The launcher intent resolved from the manifest is handed to SplashActivity, so the
		// splash sees a real start.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(SplashActivity.class, launcher).setup();
		// One second must cover the splash's delay. If the splash starts nothing in that time,
		// next is null and classOf fails.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = shadowOf(app).getNextStartedActivity();
		// Built with the intent itself so its extras reach the next screen.
		return Robolectric.buildActivity(classOf(next), next).setup().get();
	}

	/** Runs the main looper for the given time, drawing the screen as a device would. */
	static void run(Activity screen, int millis) {
		View decor = screen.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// Steps of 100 ms, one draw each: 3000 ms makes 30 draws, and a value like 250 rounds up
		// to three steps, or 300 ms.
		for (int t = 0; t < millis; t += 100) {
			decor.draw(canvas);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// A started class that can't be loaded fails the test as an assertion rather than as
			// an exception of its own.
			throw new AssertionError(e);
		}
	}

	@Test
	public void newUserReachesTheLoginForm() {
		Activity screen = launch();
		assertEquals(LoginActivity.class, screen.getClass());
		run(screen, 3000);
		assertFalse(screen.findViewById(R.id.splash).isShown());
		assertTrue(screen.findViewById(R.id.textUserName).isShown());
		assertTrue(screen.findViewById(R.id.btnLogin).isShown());
	}

	@Test
	public void loggedInUserWithACompleteProfileReachesHome() {
		// Stored before the launch, since the splash routes on these preferences when it starts.
		IMApplication.saveLoginState(true);
		IMApplication.saveUserId(7);
		IMApplication.saveUserInfoState(true);
		IMApplication.saveUserInfoRegisterState(true);
		IMApplication.saveNeedChoisePanelTime(System.currentTimeMillis());
		Activity screen = launch();
		assertEquals(HomeActivity.class, screen.getClass());
		View tab = screen.findViewById(R.id.tab1);
		assertTrue(tab.isSelected());
		assertTrue(screen.findViewById(R.id.viewTabContent).isShown());
	}
}
