/*
 * Recovers a palm password by user name. The find fragment is opened from the account list, and an
 * unknown name raises an alert. The bound user's name makes the list start a localVerify capture
 * for that user id. Sending the matching scan's result back returns the list to the
 * existing-accounts fragment.
 */
package com.obvifen.palm;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.obvifen.palm.accountslist.ActivityListAccounts;
import com.obvifen.palm.accountslist.FragmentExistAccountList;
import com.obvifen.palm.accountslist.FragmentFindPalmPWD;
import com.obvifen.palm.capture.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Recover the palm password by user name, then a verify scan */
@RunWith(RobolectricTestRunner.class)
public class FindPalmPwdTest {

	@Test
	public void recoversByUserNameThenVerifies() throws Exception {
		Palm.bound("app.find", "f1", "小芳", 61);
		// false lists only this app's own accounts.
		final ActivityController<ActivityListAccounts> list = AccountsTest.open("app.find", false, FragmentExistAccountList.class);
		list.get().findViewById(R.id.yxpalm_btn_find_palm_password).performClick();
		// The fragment change runs on the main looper, so until pumps it and checks shownIn every
		// 20 ms for up to 1 s.
		assertTrue(Palm.until(() -> AccountsTest.shownIn(list.get()) instanceof FragmentFindPalmPWD, 1000));
		EditText name = (EditText) list.get().findViewById(R.id.yxpalm_et_enter_user_name);

		name.setText("没这个人");
		list.get().findViewById(R.id.yxpalm_btn_find_palm_pwd_by_user_name).performClick();
		// getLatestAlertDialog gives the newest dialog shown, here the one for the failed name
		// check.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("用户名验证失败！", shadowOf(dialog).getTitle().toString());
		dialog.dismiss();

		name.setText("小芳");
		list.get().findViewById(R.id.yxpalm_btn_find_palm_pwd_by_user_name).performClick();
		// getNextStartedActivityForResult also takes the intent off the list's queue, unlike peek.
		ShadowActivity.IntentForResult sent = shadowOf(list.get()).getNextStartedActivityForResult();
		assertEquals("localVerify", sent.intent.getStringExtra("action"));
		assertEquals("f1", sent.intent.getStringExtra("userId"));
		ActivityController<CaptureActivity> c = Palm.capture(sent.intent);
		// Palm 61 is the one bound at 138, so the verify scan ends with code 200.
		assertTrue(Palm.scan(c.get(), 61, null));
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		assertEquals(200, new JSONObject(shadowOf(c.get()).getResultIntent().getStringExtra("result")).getInt("code"));
		Palm.close(c);

		// The list gets the capture screen's own result intent and has up to 3 s of looper time to
		// go back to the accounts fragment.
		shadowOf(list.get()).receiveResult(sent.intent, Activity.RESULT_OK, shadowOf(c.get()).getResultIntent());
		assertTrue(Palm.until(() -> AccountsTest.shownIn(list.get()) instanceof FragmentExistAccountList, 3000));
		Palm.close(list);
	}
}
