/*
 * Starts each test in the state a sign-up leaves: a user with phone and password but no nickname,
 * with its auth code, id and login state stored. From there, launch goes straight to
 * ActivityVertLogin. The tests fill in the nickname and get a picture through pickPicture, which
 * plays the camera or gallery and then the crop app. They then check what the server stored.
 * started and pickPicture are shared with the other login tests.
 */
package com.calnotia.core.activity.login;

import static com.calnotia.core.activity.login.RegisterTest.nextIntent;
import static com.calnotia.core.activity.login.RegisterTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.PopupWindow;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.Replacement;
import com.calnotia.core.activity.HomeActivity;
import com.calnotia.core.activity.user.UserInfoAddActivity;
import com.calnotia.server.ImServer;
import com.calnotia.server.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** Nickname and picture after signing up (ActivityVertLogin, register.saveAvatarName). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private ImServer server;
	private User user;

	@Before
	public void setUp() {
		server = Replacement.start();
		// signed up, as RegisterActivity leaves it
		user = server.newUser();
		user.phone = "13800000011";
		user.password = "secret1";
		// Saved as the app's auth code, so the server's session maps it to this user.
		IMApplication.saveAuthCode(server.signIn(user));
		IMApplication.saveUserId(user.id);
		IMApplication.saveLoginState(true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void pictureFromTheGalleryThenHome() throws IOException {
		// No run here: the profile step is checked without waiting out the splash.
		Activity vert = LaunchTest.launch();
		assertEquals(ActivityVertLogin.class, vert.getClass());
		vert.findViewById(R.id.startApp).performClick();
		// The checks run in order, nickname length first and then the picture. 小明 has two
		// characters, the lowest length the message allows.
		assertEquals("名字必须在2-15个字", ShadowToast.getTextOfLatestToast());
		type(vert, R.id.editNickName, "小明");
		vert.findViewById(R.id.startApp).performClick();
		assertEquals("请设置你的头像", ShadowToast.getTextOfLatestToast());

		byte[] picture = pickPicture(vert, R.id.btn_pick_photo);
		vert.findViewById(R.id.startApp).performClick();
		Replacement.idleUntil("the saved profile", vert::isFinishing);
		assertEquals("小明", user.nickname);
		// The uploaded picture must match the cropped file byte for byte, fetched back from the
		// avatar URL the server holds.
		assertArrayEquals(picture, download(user.avatar));
		assertEquals(user.avatar, IMApplication.getUserImgUrl());
		Intent home = nextIntent();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("isRegister", false));
		assertNotNull(started(LoginServer.class));
	}

	@Test
	public void pictureFromTheCameraThenTheFullProfile() throws IOException {
		Activity vert = LaunchTest.launch();
		type(vert, R.id.editNickName, "小红");
		pickPicture(vert, R.id.btn_take_photo);
		// continue_info saves like startApp but leads to the full profile form instead of Home.
		vert.findViewById(R.id.continue_info).performClick();
		Replacement.idleUntil("the saved profile", vert::isFinishing);
		assertEquals("小红", user.nickname);
		assertEquals(UserInfoAddActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	/** The intent that started the service, or null. */
	static Intent started(Class<?> service) {
		// Every intent read is removed from the queue, matching or not, so a later call will not
		// see the ones skipped here. Returns null once the queue is empty.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** Taps the picture, then the menu's button; the camera or gallery and the crop answer as apps do. */
	static byte[] pickPicture(Activity activity, int button) throws IOException {
		activity.findViewById(R.id.gravatar).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(button).performClick();
		// Choosing a button must close the menu.
		assertFalse(menu.isShowing());
		ShadowActivity shadow = shadowOf(activity);
		// The first activity started for a result is the camera or the gallery, as the button
		// chose.
		Intent picker = shadow.getNextStartedActivityForResult().intent;
		if (button == R.id.btn_take_photo) {
			// The camera writes to the EXTRA_OUTPUT URI the app supplied and returns no data. The
			// gallery returns its file's URI as the data.
			writePicture(picker.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT), 0xFF3366CC);
			shadow.receiveResult(picker, Activity.RESULT_OK, null);
		} else {
			File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
			writePicture(Uri.fromFile(shot), 0xFF33CC66);
			shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
		}
		// After either one, the app asks for a crop. The crop's output holds the final picture, in
		// a third colour so it differs from the source.
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] cropped = writePicture(out, 0xFFCC3366);
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
		return cropped;
	}

	/**
	 * Fills a 30 by 30 bitmap with one colour and writes it as JPEG at quality 90 to the URI's
	 * path, which must be a file path. Returns the bytes as written.
	 */
	private static byte[] writePicture(Uri uri, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(uri.getPath());
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return Files.readAllBytes(file.toPath());
	}

	private static byte[] download(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads to the end of the stream, 4096 bytes at a time.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}
}
