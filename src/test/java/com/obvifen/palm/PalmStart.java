/*
 * Opens the account list as a calling app that shows only its own accounts, runs the main looper
 * for 3 s, and draws the window's decor view into a bitmap. It writes that bitmap out as a PNG and
 * prints which fragment the accounts container holds. Native graphics mode makes the drawing
 * produce real pixels.
 */
package com.obvifen.palm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obvifen.palm.accountslist.ActivityListAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The palm app's start: a calling app opens the account list with its app id and session key; the
 * main looper runs a few seconds and the screen reached is saved as target/palm-start.png.
 * Run it with: mvn -B test-compile surefire:test@palm-test -Dtest=PalmStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PalmStart {

	@Test
	public void start() throws Exception {
		Activity a = Robolectric.buildActivity(ActivityListAccounts.class, Palm.list("com.calling.app", false)).setup().get();
		// idle pumps the main looper for three seconds so the list's loading has run before the
		// screen is drawn.
		Palm.idle(3000);
		View decor = a.getWindow().getDecorView();
		// The decor size comes from Robolectric's display after setup; a zero size would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if target
		// doesn't exist.
		File png = new File("target/palm-start.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("palm start: " + a.getClass().getSimpleName() + " showing "
				+ ((ActivityListAccounts) a).getSupportFragmentManager().findFragmentById(R.id.yxpalm_accounts_container) + ", screenshot " + png.getAbsolutePath());
	}
}
