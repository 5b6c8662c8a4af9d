/*
 * Tests adding, endorsing and withdrawing skill tags on another person's page and on one's own.
 * Each test reads the chip row inside the tags section of a page opened with UserPageTest.open.
 * New tags are typed into the dialog that the add chip opens. Results are read back from chip text
 * or from toasts.
 */
package com.calnotia.core.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotia.core.R;
import com.calnotia.core.Replacement;
import com.calnotia.server.ImServer;
import com.calnotia.server.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Skill tags on a friend's page and on mine, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SkillTagTest {
	private ImServer server;
	private User me;
	private User friend;

	@Before
	public void signIn() {
		server = Replacement.start();
		// Both users come from UserPageTest.person, so they have completed profiles.
		me = UserPageTest.person(server, "小明");
		friend = UserPageTest.person(server, "老王");
		// The friendship is added on both sides, so either user's page treats the other as a
		// friend.
		me.friends.add(friend.id);
		friend.friends.add(me.id);
		Replacement.signIn(server, me);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void aFriendGetsATagIEndorseAndWithdrawIt() {
		// On a friend's page, the add chip is the last child of the chip row.
		ViewGroup tags = (ViewGroup) UserPageTest.open(friend).getView().findViewById(R.id.user_tags).findViewById(R.id.view);
		// Eight characters fall outside the 1-7 rule, so no tag is added and a toast reports the
		// rule.
		add(tags, tags.getChildCount() - 1, "一二三四五六七八");
		Replacement.idleUntil("the length rule", () -> "请输入1-7个字的技能标签".equals(ShadowToast.getTextOfLatestToast()));
		add(tags, tags.getChildCount() - 1, "产品");
		// Two children means the new tag plus the add chip.
		Replacement.idleUntil("the new tag", () -> tags.getChildCount() == 2);
		// A chip's text is the tag name, then its endorsement count, each on its own line.
		assertEquals("产品\n0\n", Replacement.text(tags.getChildAt(0)));

		// A tap endorses the tag and raises the count to 1, and a second tap withdraws it back to
		// 0.
		tags.getChildAt(0).performClick();
		Replacement.idleUntil("the endorsement", () -> "产品\n1\n".equals(Replacement.text(tags.getChildAt(0))));
		tags.getChildAt(0).performClick();
		Replacement.idleUntil("the withdrawal", () -> "产品\n0\n".equals(Replacement.text(tags.getChildAt(0))));

		// the page shows it from the replacement next time
		ViewGroup again = (ViewGroup) UserPageTest.open(friend).getView().findViewById(R.id.user_tags).findViewById(R.id.view);
		Replacement.idleUntil("the stored tag", () -> Replacement.text(again).contains("产品"));
	}

	@Test
	public void iCannotEndorseMyOwnTag() {
		ViewGroup tags = (ViewGroup) UserPageTest.open(me).getView().findViewById(R.id.user_tags).findViewById(R.id.view);
		// On one's own page, the add chip is second from the end, so the row reaches 3 children
		// once a tag is added.
		add(tags, tags.getChildCount() - 2, "运营");
		Replacement.idleUntil("my new tag", () -> tags.getChildCount() == 3);
		tags.getChildAt(0).performClick();
		Replacement.idleUntil("the refusal", () -> "不能赞同自己的技能标签".equals(ShadowToast.getTextOfLatestToast()));
		// The refusal leaves the count unchanged.
		assertFalse(Replacement.text(tags.getChildAt(0)).contains("1"));
	}

	/** Taps the add chip and types the tag into the dialog. */
	private static void add(ViewGroup tags, int addChip, String text) {
		tags.getChildAt(addChip).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.et_text)).setText(text);
		// The dialog's right button submits the text.
		dialog.findViewById(R.id.tv_right).performClick();
	}
}
