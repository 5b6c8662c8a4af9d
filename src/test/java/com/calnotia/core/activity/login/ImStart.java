/*
 * Drives a full app start against the server replacement and saves what it ends on. The optional
 * sign-in runs before LaunchTest.launch, so the splash routes on the stored state. LaunchTest.run
 * then advances the looper while drawing, and the last frame is painted into a bitmap sized from
 * the decor view. The server is stopped only after the file is written.
 */
package com.calnotia.core.activity.login;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.calnotia.core.Replacement;
import com.calnotia.server.ImServer;
import com.calnotia.server.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The IM app's start: the server replacement started and the app pointed at it, then the
 * manifest's launcher on a device with its SD card mounted; the main looper runs past the splash
 * delay and a few seconds more, and the screen reached is saved as target/im-start.png.
 * Run it with: mvn -B test-compile surefire:test@default-test -Dtest=ImStart
 * (with -Dim.signedIn=true a signed-in user starts it, and reaches Home).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImStart {

	@Test
	public void start() throws Exception {
		ImServer server = Replacement.start();
		System.out.println("IM start: server replacement at " + server.url());
		// Boolean.getBoolean is true only when the system property reads "true" in any case.
		// Without it a new user starts, and the launch ends on the login form.
		if (Boolean.getBoolean("im.signedIn")) {
			signIn(server);
		}
		Activity a = LaunchTest.launch();
		LaunchTest.run(a, 3000);
		View decor = a.getWindow().getDecorView();
		// A picture drawn outside a frame sees ended animations at their start: take them off.
		clearAnimations(decor);
		// The decor's size comes from the layout that setup and the looper run gave it; a zero
		// width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/im-start.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality of 100 has no effect on the file.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("IM start: " + a.getClass().getSimpleName() + ", screenshot " + png.getAbsolutePath());
		server.stop();
	}

	/** A user with a complete profile, signed in and stored the way a login stores one: the start reaches Home. */
	private static void signIn(ImServer server) {
		User user = server.newUser();
		user.nickname = "小明";
		user.profile.put("sheng", 1);
		user.profile.put("_sheng", "北京");
		user.profile.put("profile_completion", 1);
		Replacement.signIn(server, user);
	}

	/**
	 * Walks the whole view tree depth first and clears the animation of every view, not only the
	 * decor's.
	 */
	private static void clearAnimations(View view) {
		view.clearAnimation();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				clearAnimations(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
