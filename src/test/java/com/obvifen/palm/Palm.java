/*
 * Shared test helpers: builders for the intents a calling app sends, a main-looper pump with a
 * timeout, and the device side, meaning the preview surface callbacks and camera frames fed
 * through PalmCamera. The static block serves logo bytes over HTTP and puts the URL in the system
 * property palm.logo.url before any test runs. scan feeds one frame per 20 ms tick. bound runs a
 * whole bind so that other tests start with a palm on record. close idles briefly before it tears
 * an activity down.
 */
package com.obvifen.palm;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obvifen.palm.accountslist.ActivityListAccounts;
import com.obvifen.palm.capture.CaptureActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the start and the tests share: the intents a calling app sends, the device (the preview
 * surface, the camera's frames) and the main looper.
 */
public class Palm {

	/** The apps' logos, served on a free loopback port as the palm server serves them */
	static {
		try {
			// The path is relative, so tests must run from the project root.
			final byte[] logo = Files.readAllBytes(Paths.get("src/palm/res/drawable/yxpalm_guide_pager_ok.png"));
			InetAddress loopback = InetAddress.getLoopbackAddress();
			// Port 0 asks the system for a free port, which is read back at 341; a backlog of 0
			// takes the system default.
			HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
			server.createContext("/logo/", exchange -> {
				// Every path under /logo/ gets the same image, whatever app id it names.
				exchange.sendResponseHeaders(200, logo.length);
				exchange.getResponseBody().write(logo);
				exchange.close();
			});
			server.start();
			System.setProperty("palm.logo.url", "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/logo/");
		} catch (Exception e) {
			// Failing here fails class initialization, so every test that touches Palm errors out.
			throw new IllegalStateException(e);
		}
	}

	/** A calling app asks for its accounts bound to a palm */
	static Intent list(String appId, boolean showRemote) {
		return new Intent(RuntimeEnvironment.getApplication(), ActivityListAccounts.class).putExtra("appId", appId)
				.putExtra("sessionKey", "sk-" + appId).putExtra("showRemoteAccounts", showRemote);
	}

	/** A calling app binds a palm to its user */
	static Intent bind(String userId, String userName) {
		return new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class).putExtra("userId", userId)
				.putExtra("userName", userName);
	}

	/** Runs the main looper until cond holds or ms pass; returns cond */
	static boolean until(Callable<Boolean> cond, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// Each tick advances the main looper by 20 ms and sleeps 20 ms of real time so that
		// background threads can progress too; the deadline is wall-clock time.
		while (!cond.call() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		// cond is read once more so the result reflects the state after the last tick, true if it
		// came true just as time ran out.
		return cond.call();
	}

	static void idle(long ms) throws Exception {
		// A condition that never holds makes until run for the full ms.
		until(() -> false, ms);
	}

	/** Starts the capture screen; the device then creates its preview surface */
	static ActivityController<CaptureActivity> capture(Intent intent) throws Exception {
		ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
		// Idling first lets work the screen posted during setup run before its surface appears.
		idle(100);
		surface(c.get(), true);
		return c;
	}

	/** The device creates or destroys the capture screen's preview surface, as it does on showing or covering it */
	static void surface(Activity a, boolean created) {
		SurfaceView preview = (SurfaceView) a.findViewById(R.id.yxpalm_preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder();
		// The callbacks are iterated over a copy, so a callback that adds or removes callbacks
		// can't disturb the loop.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			if (created) {
				cb.surfaceCreated(holder);
			} else {
				cb.surfaceDestroyed(holder);
			}
		}
	}

	/** Holds palm {@code palm} before the camera until the activity finishes or cond holds (at most 15 s) */
	static boolean scan(final Activity a, final int palm, final Callable<Boolean> cond) throws Exception {
		// A one-element array lets the lambda count frames; the count shifts each frame's
		// brightness.
		final int[] n = { 0 };
		return until(() -> {
			// feed returns false while the camera isn't previewing or has no free buffer, and that
			// tick then passes with no frame.
			PalmCamera.feed(palm, n[0]++);
			return a.isFinishing() || (cond != null && cond.call());
		}, 15000);
	}

	/** Binds palm {@code palm} to a user of app appId (the app has asked for its accounts first) */
	static Intent bound(String appId, String userId, String userName, int palm) throws Exception {
		close(Robolectric.buildActivity(ActivityListAccounts.class, list(appId, false)).setup());
		ActivityController<CaptureActivity> c = capture(bind(userId, userName));
		// The scan's return value is ignored, so a bind that times out isn't caught here and the
		// result intent reflects whatever happened.
		scan(c.get(), palm, null);
		Intent result = shadowOf(c.get()).getResultIntent();
		close(c);
		return result;
	}

	static void close(ActivityController<?> c) throws Exception {
		// 50 ms of looper time lets posted work finish before pause, stop and destroy run in
		// lifecycle order.
		idle(50);
		c.pause().stop().destroy();
	}
}
