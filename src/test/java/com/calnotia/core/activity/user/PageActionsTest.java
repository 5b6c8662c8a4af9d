/*
 * Drives the "more" menu on another person's page, against a local replacement server started
 * before each test with two mutual friends, the second being the page owner. The friend test
 * deletes the friendship through a confirm dialog, then blacklists and removes from the blacklist,
 * each time checking what the menu offers. It also reopens the page to see the blacklist stored.
 * The report test needs a reason before the report goes out, then checks the server's last report
 * call. menu() opens the menu and taps a matching row; menuHas() opens it, reads it and closes it
 * again, so calls can alternate freely.
 */
package com.calnotia.core.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calnotia.core.R;
import com.calnotia.core.Replacement;
import com.calnotia.core.activity.TipOffActivity;
import com.calnotia.core.widget.title.TitleView;
import com.calnotia.server.ImServer;
import com.calnotia.server.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The "more" menu on another person's page: delete the friend, blacklist and back, share, report. */
@RunWith(RobolectricTestRunner.class)
public class PageActionsTest {
	private ImServer server;
	private User me;
	private User friend;

	@Before
	public void signIn() {
		server = Replacement.start();
		me = server.newUser();
		me.nickname = "小明";
		friend = server.newUser();
		friend.nickname = "老王";
		friend.profile.put("_gender", "男");
		me.profile.put("_gender", "男");
		// Both sides list each other, so the page opens as a friend's page and the menu offers to
		// delete the friend.
		me.friends.add(friend.id);
		friend.friends.add(me.id);
		Replacement.signIn(server, me);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void deleteTheFriendThenBlacklistAndBack() {
		BaseUserFragment page = UserPageTest.open(friend);
		menu(page, "删除好友");
		// Waits for a showing dialog whose title row carries the delete text, since an earlier
		// dialog may still be the latest.
		Replacement.idleUntil("the confirm dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.tv_title) != null
				&& "删除好友".contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_title)).getText()));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
		// The friend is gone from my list and the menu now offers the blacklist instead.
		Replacement.idleUntil("the friend deleted", () -> !me.friends.contains(friend.id) && menuHas(page, "加入黑名单"));

		menu(page, "加入黑名单");
		Replacement.idleUntil("the blacklist dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Blacklisting is confirmed in an alert dialog rather than the custom confirm dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Replacement.idleUntil("the blacklist", () -> menuHas(page, "移出黑名单"));
		BaseUserFragment again = UserPageTest.open(friend);
		// A page opened afresh loads black == 1, so the blacklist is stored and not only shown.
		Replacement.idleUntil("the stored blacklist", () -> again.mProfileInfo.black == 1);

		menu(page, "移出黑名单");
		Replacement.idleUntil("out of the blacklist", () -> menuHas(page, "加入黑名单"));
	}

	@Test
	public void reportNeedsAReason() {
		menu(UserPageTest.open(friend), "举报");
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TipOffActivity.class.getName(), next.getComponent().getClassName());
		TipOffActivity tipOff = Robolectric.buildActivity(TipOffActivity.class, next).setup().get();
		tipOff.getTitleView().getRightText().performClick();
		// Without a checked reason, the report is refused with a toast and the screen stays open.
		Replacement.idleUntil("the missing reason", () -> "请选择举报原因".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(tipOff.isFinishing());

		((RadioButton) tipOff.findViewById(R.id.rb_002)).setChecked(true);
		((TextView) tipOff.findViewById(R.id.edit_text)).setText("冒充别人");
		tipOff.getTitleView().getRightText().performClick();
		Replacement.idleUntil("the report", tipOff::isFinishing);
		Map<String, String> sent = null;
		// Keeps the last matching report call, so an earlier report cannot be checked by mistake.
		for (Map<String, String> call : server.calls()) {
			sent = "user.jubao".equals(call.get("method")) ? call : sent;
		}
		assertEquals(String.valueOf(friend.id), sent.get("user_id"));
		// The reason sent is the checked radio button's label text.
		assertEquals(((RadioButton) tipOff.findViewById(R.id.rb_002)).getText().toString(), sent.get("reason"));
	}

	@Test
	public void aSharedPageNamesItsPerson() {
		// Runs once for a person who is not my friend and once for my friend; the share text must
		// name each one.
		for (User person : new User[] { UserPageTest.person(server, "张三"), friend }) {
			BaseUserFragment page = UserPageTest.open(person);
			menu(page, "分享");
			// Clears earlier toasts so a previous round's success toast cannot end this round's
			// wait.
			ShadowToast.reset();
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sina_weibo).performClick();
			Replacement.idleUntil("the Weibo post", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("我分享了创业者 " + person.nickname + "，感觉他还满靠谱的，有意向的朋友要不要跟他聊聊？点击查看更多信息：", page.getShareContent());
		}
	}

	/** Opens the title's "more" menu and taps the item. */
	private static void menu(BaseUserFragment page, String item) {
		((TitleView) page.getView().findViewById(R.id.TitleBar)).getRightImg().performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.lv_list);
		// Renders each adapter row to read its text and taps the first row that contains the item;
		// if no row matches, it throws an AssertionError naming the item.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (Replacement.text(list.getAdapter().getView(i, null, list)).contains(item)) {
				list.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no " + item + " in the menu");
	}

	private static boolean menuHas(BaseUserFragment page, String item) {
		((TitleView) page.getView().findViewById(R.id.TitleBar)).getRightImg().performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.lv_list);
		// Closes the popup after reading it, so the next menu or menuHas call opens a fresh one.
		popup.dismiss();
		return Replacement.text(list).contains(item);
	}
}
