package com.calnotia.core;

import android.app.Activity;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotia.core.db.OrmHelper;
import com.calnotia.core.utils.DBUtils;
import com.calnotia.server.ImServer;
import com.calnotia.server.User;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * For the tests: the server replacement started on a free loopback port with the app pointed at
 * it (the device's running task following the app's screens), and the main looper run until a
 * reply has done its work.
 */
public class Replacement {

	public static ImServer start() {
		// The feed shows its need-choice panel from a Timer thread 500 ms after it opens; a test
		// ending before then would have it post into the next test, so it counts as shown just now.
		IMApplication.saveNeedChoisePanelTime(System.currentTimeMillis());
		RunningTask.follow(RuntimeEnvironment.getApplication());
		// each test mounts a new SD card, where a phone keeps one for the process: the file
		// provider's roots, kept from an earlier test, go
		ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());
		ImServer server = ImServer.start().setAppProperties();
		// the QQ and Weibo stand-ins' profile picture, one the replacement serves
		try {
			System.setProperty("third.picture.url", server.savePicture(Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png"))));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return server;
	}

	/** Signs the user in on the replacement and stores the session the way a login stores it. */
	public static void signIn(ImServer server, User user) {
		IMApplication.saveAuthCode(server.signIn(user));
		IMApplication.saveUserId(user.id);
		IMApplication.saveUserNickName(user.nickname);
		IMApplication.saveLoginUser(new Gson().toJson(user.toMap()));
		IMApplication.saveLoginState(true);
		IMApplication.saveUserInfoState(true);
		IMApplication.saveUserInfoRegisterState(true);
		// the database helper of an earlier test keeps its connection to that test's file: let go
		// first, as a logout does
		OrmHelper.getInstance().release();
		DBUtils.initDB();
	}

	/** Runs the main looper (its clock going with the real one) until the condition holds, 10 s at most. */
	public static void idleUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The rows a list holds, its headers and footers left out. */
	public static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The text a view shows, a list's rows as its adapter makes them. */
	public static String text(View view) {
		StringBuilder text = new StringBuilder();
		if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				text.append(text(list.getAdapter().getView(i, null, list)));
			}
		} else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			text.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(text(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	/** The first view under this one (a list's rows as its adapter makes them) showing the text, or of the class. */
	public static View find(View view, Object what) {
		if (what instanceof Class ? ((Class<?>) what).isInstance(view)
				: view instanceof TextView && ((TextView) view).getText().toString().contains((String) what)) {
			return view;
		}
		if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View found = find(list.getAdapter().getView(i, null, list), what);
				if (found != null) {
					return found;
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), what);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The view itself or the nearest one above it that takes a click. */
	public static View clickable(View view) {
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** A user of the replacement with the nickname and a completed profile. */
	public static User person(ImServer server, String nickname) {
		User user = server.newUser();
		user.nickname = nickname;
		user.profile.put("profile_completion", 1);
		return user;
	}

	/** A request of another signed-in user. */
	public static String as(ImServer server, User user, String method, String... params) throws Exception {
		StringBuilder form = new StringBuilder("method=" + method + "&auth=" + server.signIn(user));
		for (int i = 0; i < params.length; i += 2) {
			form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url()).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		try (java.io.InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Runs the main looper through the given time, 50 ms at a step. */
	public static void idle(long millis) {
		for (long t = 0; t < millis; t += 50) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Ends the SMS code countdown's Timer of a screen, which the app never cancels, as the ended
	 * process would on a phone: left running, it posts into the following tests, and one post that
	 * lands while Robolectric sets up the next test lays out a gone window with no application.
	 */
	public static void endCountdown(Activity screen) {
		ReflectionHelpers.<Timer>getField(screen, "mTimer").cancel();
	}
}
