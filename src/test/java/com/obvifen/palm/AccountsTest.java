/*
 * Tests the accounts screen that a calling app opens through the intent from Palm.list. The screen
 * shows either an empty-state fragment or a list of bound accounts. open waits for the expected
 * fragment, names reads the list in order, and pick taps a row by name. Bindings are added through
 * Palm.bound before the screen opens. Each screen is closed with Palm.close before the next one is
 * opened.
 */
package com.obvifen.palm;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvifen.palm.accountslist.ActivityListAccounts;
import com.obvifen.palm.accountslist.FragmentEmptyAccountList;
import com.obvifen.palm.accountslist.FragmentExistAccountList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A calling app asks for its accounts bound to a palm: the empty state or the list */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * Builds the screen and waits up to 3000 for the given fragment to fill the container. The
	 * assertion fails if it never does.
	 */
	static ActivityController<ActivityListAccounts> open(String appId, boolean remote, final Class<?> shown) throws Exception {
		final ActivityController<ActivityListAccounts> c = Robolectric.buildActivity(ActivityListAccounts.class, Palm.list(appId, remote)).setup();
		assertTrue(Palm.until(() -> shown.isInstance(shownIn(c.get())), 3000));
		return c;
	}

	static Fragment shownIn(ActivityListAccounts a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.yxpalm_accounts_container);
	}

	/** The names in the list shown, in order */
	static String names(Activity a) {
		// Each row is built through the adapter, and its name view is read. The result is the
		// names joined by commas, which callers split back apart.
		ListView lv = (ListView) a.findViewById(R.id.yxpalm_listview_accounts);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			TextView name = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.yxpalm_textview_account_name);
			sb.append(i > 0 ? "," : "").append(name.getText());
		}
		return sb.toString();
	}

	/** Picks the account shown as name; returns what the list starts with it */
	static ShadowActivity.IntentForResult pick(final ActivityListAccounts a, final String name) throws Exception {
		assertTrue(Palm.until(() -> names(a).contains(name), 3000));
		// The row index is the position of the name in that joined order.
		int row = Arrays.asList(names(a).split(",")).indexOf(name);
		ListView lv = (ListView) a.findViewById(R.id.yxpalm_listview_accounts);
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		// The row's click starts an activity for a result, and that request is returned.
		return shadowOf(a).getNextStartedActivityForResult();
	}

	@Test
	public void noAccountShowsEmptyStateAndReturnsToLogin() throws Exception {
		ActivityController<ActivityListAccounts> c = open("app.empty", false, FragmentEmptyAccountList.class);
		c.get().findViewById(R.id.yxpalm_btnEmptyReturnLogin).performClick();
		assertTrue(c.get().isFinishing());
		// Returning to login cancels and finishes the screen.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
		Palm.close(c);
	}

	@Test
	public void listsAccountsBoundToPalm() throws Exception {
		Palm.bound("app.acc", "a1", "阿一", 11);
		// A binding for another app, which the local list for "app.acc" must leave out.
		Palm.bound("app.other", "o1", "别人", 12);
		ActivityController<ActivityListAccounts> c = open("app.acc", false, FragmentExistAccountList.class);
		assertEquals("阿一", names(c.get()));
		ListView lv = (ListView) c.get().findViewById(R.id.yxpalm_listview_accounts);
		ImageView logo = (ImageView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.yxpalm_imageview_account_icon);
		// The account icon is loaded as a bitmap.
		assertTrue(logo.getDrawable() instanceof BitmapDrawable);
		Palm.close(c);
		final ActivityController<ActivityListAccounts> remote = open("app.acc", true, FragmentExistAccountList.class);
		// with other apps' accounts too (the other tests' among them)
		assertTrue(Palm.until(() -> Arrays.asList(names(remote.get()).split(",")).containsAll(Arrays.asList("阿一", "别人")), 3000));
		Palm.close(remote);
		// the list saved last time shows first; the fresh one replaces it
		Palm.bound("app.acc", "a2", "阿二", 13);
		final ActivityController<ActivityListAccounts> cached = open("app.acc", false, FragmentExistAccountList.class);
		// The saved list with one account may show first, so the test waits until the fresh list
		// with both accounts, in order, has replaced it.
		assertTrue(Palm.until(() -> names(cached.get()).equals("阿一,阿二"), 3000));
		Palm.close(cached);
	}
}
