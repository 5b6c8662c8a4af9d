/*
 * Robolectric tests drive SettingActivity and the screens it opens against a replacement ImServer
 * that is started once for the class and shared by every test. Before each test a fresh user is
 * created, logged in through the real login form and shown the settings screen, and the test waits
 * until the first binding row carries a tag. The tests then click through the screen and check the
 * UI, the stored data and the requests the server recorded. Helper methods wrap the repeated steps
 * of logging in, changing the password, finding an alert and counting server calls.
 */
package com.calnotia.core.activity.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.Replacement;
import com.calnotia.core.SyncThread;
import com.calnotia.core.activity.BaseActivity;
import com.calnotia.core.activity.FeedbackActivity;
import com.calnotia.core.activity.HomeActivity;
import com.calnotia.core.activity.login.LoginActivity;
import com.calnotia.core.common.FilesCommon;
import com.calnotia.core.db.dao.ChatDao;
import com.calnotia.core.db.dao.MessageDao;
import com.calnotia.core.db.model.ChatInfo;
import com.calnotia.core.db.model.MessageInfo;
import com.calnotia.core.service.AppUpgradeService;
import com.calnotia.core.wxapi.WXEntryActivity;
import com.calnotia.server.HomeMethods;
import com.calnotia.server.ImServer;
import com.calnotia.server.User;
import com.evvilio.common.utils.FileUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** SettingActivity's jobs, as my page opens it for a signed-in user, against the replacement. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * Shared by all tests; it is started before the first test and stopped after the last.
	 */
	private static ImServer server;
	/**
	 * Bumped once per test so each user gets its own phone number and nickname.
	 */
	private static int accounts;
	/**
	 * The user created for the current test; later logins reuse its phone and password.
	 */
	private User me;
	/**
	 * Controller of the settings screen under test; the night-reminder test replaces it with a
	 * freshly built one.
	 */
	private ActivityController<SettingActivity> settings;

	@BeforeClass
	public static void startServer() {
		server = Replacement.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void signIn() {
		me = server.newUser();
		// Worked example: the first test raises accounts to 1, giving 1000 + 1 = 1001 and the
		// phone "13800001001"; the second gets "13800001002".
		me.phone = "1380000" + (1000 + ++accounts);
		me.password = "old123";
		me.nickname = "设置" + accounts;
		me.profile.put("profile_completion", 1);
		// The login must reach HomeActivity before settings are opened, or the test fails here.
		assertEquals(HomeActivity.class.getName(), logIn(me.password).getComponent().getClassName());
		// BaseUserFragment's settings entry on my page
		settings = Robolectric.buildActivity(SettingActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)).setup();
		// tv_btn1 gets a tag only once settings has its reply, and several tests read these tags.
		Replacement.idleUntil("the reply", () -> tag(R.id.tv_btn1) != null);
	}

	@After
	public void stopPolling() {
		// Stops the SyncThread timer started by the login, so its polling does not run on into the
		// next test.
		SyncThread.getInstance().stopTimerSchedule();
	}

	@Test
	public void nightReminderIsSavedAndShownAgain() {
		CheckBox box = (CheckBox) settings.get().findViewById(R.id.checkBox);
		// A new user's reminder box starts checked.
		assertTrue(box.isChecked());
		box.performClick();
		// This flag going false is the sign that the click has been handled.
		Replacement.idleUntil("the reply", () -> !IMApplication.isPermissonChecked());
		settings.pause().stop().destroy();
		// This is a new activity built without the old intent, so the unchecked box can only come
		// from the saved setting.
		settings = Robolectric.buildActivity(SettingActivity.class).setup();
		Replacement.idleUntil("the reply", () -> tag(R.id.tv_btn1) != null);
		assertFalse(((CheckBox) settings.get().findViewById(R.id.checkBox)).isChecked());
	}

	@Test
	public void weiboQqAndWeixinRowsShowBoundAfterBinding() {
		Activity screen = settings.get();
		// Before any binding, the Weibo row offers "绑定".
		assertEquals("绑定", text(R.id.tv_btn1));
		screen.findViewById(R.id.rl_weibo).performClick();
		// A tag of 1 marks the row as bound, and its label then changes to the unbind text.
		Replacement.idleUntil("the reply", () -> Integer.valueOf(1).equals(tag(R.id.tv_btn1)));
		assertEquals("解除绑定", text(R.id.tv_btn1));
		screen.findViewById(R.id.rl_tencent).performClick();
		Replacement.idleUntil("the reply", () -> Integer.valueOf(1).equals(tag(R.id.tv_btn2)));
		assertEquals("解除绑定", text(R.id.tv_btn2));

		// WeChat answers through WXEntryActivity; back on the settings screen its code is exchanged
		screen.findViewById(R.id.rl_WeiXin).performClick();
		ShadowLooper.idleMainLooper();
		// The WeChat click starts its activity through the application, so the intent is taken
		// from there.
		Intent wx = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		settings.pause();
		// WXEntryActivity must finish during setup after handling the intent.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, wx).setup().get().isFinishing());
		settings.resume();
		Replacement.idleUntil("the reply", () -> Integer.valueOf(1).equals(tag(R.id.tv_btn4)) && "解除绑定".equals(text(R.id.tv_btn4)));
		// By now the server has recorded three bindings: Weibo, QQ and WeChat.
		assertEquals(3, me.bound.size());
	}

	@Test
	public void passwordChangeRefusesBadInputThenOnlyTheNewOneLogsIn() {
		settings.get().findViewById(R.id.textPasswordModify).performClick();
		Intent next = shadowOf(settings.get()).getNextStartedActivity();
		BaseActivity screen = Robolectric.buildActivity(PasswordModifyActivity.class, next).setup().get();
		// Kept so the test can show that a successful change replaces the auth code.
		String auth = IMApplication.getAuthCode();
		assertEquals("原密码错误", changePassword(screen, "wrong", "new456", "new456"));
		assertEquals("新密码不能为空", changePassword(screen, "old123", "", ""));
		assertEquals("两次输入的新密码不一致", changePassword(screen, "old123", "new456", "new789"));
		// None of the three refusals closes the screen.
		assertFalse(screen.isFinishing());
		assertEquals("密码修改成功", changePassword(screen, "old123", "new456", "new456"));
		assertTrue(screen.isFinishing());
		// The successful change issued a different auth code.
		assertNotEquals(auth, IMApplication.getAuthCode());

		IMApplication.clearCache();
		// With the old password the form stays open, so logIn returns null and a refusal toast is
		// shown.
		assertNull(logIn("old123"));
		assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(HomeActivity.class.getName(), logIn("new456").getComponent().getClassName());
	}

	@Test
	public void feedbackIsRefusedEmptyAndSentWithContent() {
		settings.get().findViewById(R.id.textFeedback).performClick();
		Intent next = shadowOf(settings.get()).getNextStartedActivity();
		BaseActivity screen = Robolectric.buildActivity(FeedbackActivity.class, next).setup().get();
		// The title's right text acts as the send button.
		screen.getTitleView().getRightText().performClick();
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.editFeedback)).setText("消息提醒能否按群设置？");
		screen.getTitleView().getRightText().performClick();
		Replacement.idleUntil("the feedback", screen::isFinishing);
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
		// Exactly one feedback request with this content reached the server.
		assertEquals(1, count("user.feedback", "消息提醒能否按群设置？"));
	}

	@Test
	public void versionCheckSaysLatestOrOffersTheNewerPackage() throws Exception {
		// Per the toast that follows, a version 31 release with one byte counts as no newer than
		// the app.
		HomeMethods.of(server).release(31, new byte[] {1});
		settings.get().findViewById(R.id.layout_update).performClick();
		Replacement.idleUntil("the reply", () -> "当前已经是最新版本!".equals(ShadowToast.getTextOfLatestToast()));

		byte[] apk = "新版本安装包".getBytes("UTF-8");
		// Version 32 carries a recognisable payload, so the download can be compared byte for
		// byte.
		HomeMethods.of(server).release(32, apk);
		// Clears services started earlier, so getNextStartedService returns the one started by
		// this click.
		shadowOf(settings.get()).clearStartedServices();
		settings.get().findViewById(R.id.layout_update).performClick();
		alert("发现新版本,建议立即更新使用.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent upgrade = shadowOf(settings.get()).getNextStartedService();
		assertEquals(AppUpgradeService.class.getName(), upgrade.getComponent().getClassName());
		// Robolectric does not run started services by itself, so the test creates the service and
		// calls startCommand.
		Robolectric.buildService(AppUpgradeService.class, upgrade).create().startCommand(0, 1);
		File downloaded = new File(FilesCommon.getAppDir(), settings.get().getPackageName() + ".apk");
		Replacement.idleUntil("the download", downloaded::exists);
		assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
		// the installer is handed the package through the app's provider, as a phone requires
		Intent[] install = new Intent[1];
		// Other activity intents may have been started first, so this loop drains them and keeps
		// the first ACTION_VIEW one. The one-element array lets the lambda store its result.
		Replacement.idleUntil("the installer", () -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			install[0] = next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : install[0];
			return install[0] != null;
		});
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals("content", install[0].getData().getScheme());
		// Reading through the content resolver proves the content URI resolves to the downloaded
		// bytes.
		try (InputStream in = settings.get().getContentResolver().openInputStream(install[0].getData())) {
			assertArrayEquals(apk, in.readAllBytes());
		}
	}

	@Test
	public void cacheCleanEmptiesFilesAndStoredMessages() {
		// One file is written into each of the three app directories, so emptiness afterwards
		// proves they were cleaned.
		String[] dirs = {FilesCommon.getLogDir(), FilesCommon.getImageDir(), FilesCommon.getCacheDir()};
		for (String dir : dirs) {
			FileUtils.writeFile(dir + File.separator + "kept", "x", false);
		}
		// Chat 5 and a message in it are stored, giving the clean something to remove from the
		// database.
		ChatInfo chat = new ChatInfo();
		chat.chatId = 5;
		chat.lastMsg = "在吗";
		new ChatDao(settings.get()).insertOrUpdate(chat);
		MessageInfo msg = new MessageInfo();
		msg.messageId = 9;
		msg.chatId = 5;
		msg.message = "在吗";
		new MessageDao(settings.get()).insertOrupdate(msg);

		settings.get().findViewById(R.id.textCacheClean).performClick();
		// tv_right is the confirm button of the dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
		assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
		for (String dir : dirs) {
			assertEquals(0, new File(dir).list().length);
		}
		assertTrue(new MessageDao(settings.get()).getAll().isEmpty());
		// The chat row stays, but its last message is blanked rather than deleted.
		assertEquals("", new ChatDao(settings.get()).getChatInfoById(5).lastMsg);
	}

	@Test
	public void logoutClearsTheSessionStopsPollingAndLoginWorksAgain() throws Exception {
		// Waits for at least one polling request, so the later count comparison has something to
		// compare against.
		Replacement.idleUntil("the polling", () -> polls() > 0);
		String auth = IMApplication.getAuthCode();

		settings.get().findViewById(R.id.textLogout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
		// Logout is complete once the server no longer knows the old auth code.
		Replacement.idleUntil("the reply", () -> server.session(auth) == null);
		assertTrue(settings.get().isFinishing());
		assertFalse(IMApplication.isLogined());
		assertEquals("", IMApplication.getAuthCode());
		Intent next = shadowOf(settings.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// LoginActivity is started with the no_anim extra set to true.
		assertTrue(next.getBooleanExtra("no_anim", false));

		Robolectric.buildActivity(LoginActivity.class, next).setup();
		// Counts the polls, waits 2.5 seconds and expects no new ones, which shows logout stopped
		// the polling.
		long seen = polls();
		Thread.sleep(2500);
		assertEquals(seen, polls());
		assertEquals(HomeActivity.class.getName(), logIn(me.password).getComponent().getClassName());
	}

	@Test
	public void aLapsedSessionAsksToLogInAgain() {
		// The server drops the session while the app still holds the now-invalid code; pause and
		// resume make the screen meet it.
		server.signOut(IMApplication.getAuthCode());
		settings.pause().resume();
		// Confirming the expired-login alert logs the app out and opens LoginActivity.
		alert("登录已失效，请重新登录").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(IMApplication.isLogined());
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	/** Logs in on the login form; the screen it goes on to, or null when it stays. */
	private Intent logIn(String password) {
		// Builds a new login form on every call; the phone always comes from me.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.textUserName)).setText(me.phone);
		((EditText) login.findViewById(R.id.textPassword)).setText(password);
		// The baseline lets the wait end either on success, when the form finishes, or on refusal,
		// when a new toast appears.
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.btnLogin).performClick();
		Replacement.idleUntil("the reply", () -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
		return login.isFinishing() ? shadowOf(login).getNextStartedActivity() : null;
	}

	/** Types the three passwords, sends them, and returns the server's answer as shown. */
	private static String changePassword(BaseActivity screen, String old, String password, String confirm) {
		((EditText) screen.findViewById(R.id.textPwdOld)).setText(old);
		((EditText) screen.findViewById(R.id.textPwdNew)).setText(password);
		((EditText) screen.findViewById(R.id.textPwdConfirm)).setText(confirm);
		// Every outcome, whether a refusal or the success, shows a toast, so the wait ends on the
		// first new toast.
		int toasts = ShadowToast.shownToastCount();
		screen.getTitleView().getRightImg().performClick();
		Replacement.idleUntil("the reply", () -> ShadowToast.shownToastCount() > toasts);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The alert dialog showing this message, once it shows. */
	private static AlertDialog alert(String message) {
		// getMessage returns a CharSequence, so String.valueOf turns it into a string for an exact
		// match against the message.
		Replacement.idleUntil(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null && message.equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private Object tag(int id) {
		// Returns null until the screen has set a tag on that row.
		return settings.get().findViewById(id).getTag();
	}

	private String text(int id) {
		return ((TextView) settings.get().findViewById(id)).getText().toString();
	}

	/** The polling's requests so far: pm.listen in the foreground, user.app_leave in the background. */
	private static long polls() {
		// Both request kinds are counted, so polling shows up whether the app is in the foreground
		// or the background.
		return count("pm.listen", null) + count("user.app_leave", null);
	}

	/** The requests of this method (with this content, if given) the replacement received. */
	private static long count(String method, String content) {
		// Holds the server's monitor while streaming its recorded calls. A null content matches
		// calls with any content.
		synchronized (server) {
			return server.calls().stream().filter(c -> method.equals(c.get("method"))
					&& (content == null || content.equals(c.get("content")))).count();
		}
	}
}
