/*
 * Drives the contacts and friends screens end to end under Robolectric, with every server call
 * answered by the in-process ImServer that Replacement.start returns. Each test seeds users and
 * friendships directly on the server's User objects, opens screens the way the app opens them,
 * clicks through rows, list menus and dialog fragments, then checks both the views and the
 * server-side state (friend sets, new-friend lists, recorded calls). signIn runs before every test
 * to start a server, store the login and empty the local user table, and stop shuts that server
 * afterwards. The private helpers post forms as any user, find rows, buttons and dialogs, and
 * bring Home up on its contacts page.
 */
package com.calnotia.core.activity.chat;

import static com.calnotia.core.Replacement.idle;
import static com.calnotia.core.Replacement.text;
import static com.calnotia.core.Replacement.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnotia.core.R;
import com.calnotia.core.Replacement;
import com.calnotia.core.SyncThread;
import com.calnotia.core.activity.AddAcquaintancesUserListActivity;
import com.calnotia.core.activity.HomeActivity;
import com.calnotia.core.activity.MobileContactListActivity;
import com.calnotia.core.activity.SearchUserActivity;
import com.calnotia.core.activity.login.SplashActivity;
import com.calnotia.core.activity.user.UserFriendListActivity;
import com.calnotia.core.activity.user.UserPageActivity;
import com.calnotia.core.activity.user.VisitorListActivity;
import com.calnotia.core.db.dao.ChatDao;
import com.calnotia.core.db.dao.MessageDao;
import com.calnotia.core.db.dao.UserDao;
import com.calnotia.core.db.model.ChatInfo;
import com.calnotia.core.db.model.UserInfo;
import com.calnotia.core.wxapi.WXEntryActivity;
import com.calnotia.server.ImServer;
import com.calnotia.server.User;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Contacts and friends, for signed-in users, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	/**
	 * Replaced before every test, so the users and recorded calls of one test never reach the
	 * next.
	 */
	private ImServer server;
	/**
	 * The signed-in user; every screen in these tests acts as this user.
	 */
	private User me;
	private Application app;

	@Before
	public void signIn() {
		server = Replacement.start();
		// The user is created on the server before the login is stored, so the stored login names
		// a user the server knows.
		me = person("小明", "13800000001");
		app = RuntimeEnvironment.getApplication();
		// stored the way a login stores them
		Replacement.signIn(server, me);
		// The map is reached through the class, so it is static and would otherwise carry counts
		// over from an earlier test.
		SyncThread.chatCountMap.clear();
		// the database on the SD card outlives a test: no friends from an earlier one
		UserDao users = new UserDao(app);
		// Rows are removed one by one through the DAO; only the user table is emptied here.
		for (UserInfo user : users.getAll()) {
			users.deleteById(user.userId);
		}
	}

	@After
	public void stop() {
		// Runs after each test so the next @Before can start a fresh server.
		server.stop();
	}

	@Test
	public void contactsListIndexSearchOpenRemarkAndDelete() {
		// Two named friends plus the 23 letter friends from 'A' to 'W' give the 25 rows waited for
		// below.
		User zhang = befriend(person("张三", "13800000002"));
		User wang = befriend(person("老王", "13800000003"));
		for (char c = 'A'; c <= 'W'; c++) {
			befriend(person(c + "nna", null));
		}
		// Created but never befriended, so the list must leave this person out.
		person("路人", null);
		// A local chat of type 1 between me and the first friend, stored under id 77 so the delete
		// further down can be seen to remove it.
		ChatInfo chat = new ChatInfo();
		chat.chatId = 77;
		chat.usersId = me.id + "," + zhang.id;
		chat.type = 1;
		new ChatDao(app).insertOrUpdate(chat);

		HomeActivity home = contactsTab();
		View contacts = home.findViewById(R.id.cc_contact_root);
		ListView list = (ListView) contacts.findViewById(R.id.lv_list);
		// The friend list arrives asynchronously, so the test polls until all 25 rows are there.
		Replacement.idleUntil("the friends", () -> rows(list) == 25);
		assertFalse(text(list).contains("路人"));

		// the index bar jumps to a letter's first friend; its letters stand beside the rows, between
		// the search bar and the tabs
		ViewGroup bar = (ViewGroup) contacts.findViewById(R.id.sliderBar);
		View searchBar = home.findViewById(R.id.cc_search_bar);
		// A height of zero means the bar is not laid out yet; once it is, the bar's inner edges,
		// padding excluded, must lie below the search bar's bottom and above the top of
		// frameLayout.
		Replacement.idleUntil("the letters between the search bar and the tabs", () -> bar.getHeight() > 0
				&& y(bar) + bar.getPaddingTop() >= y(searchBar) + searchBar.getHeight()
				&& y(bar) + bar.getHeight() - bar.getPaddingBottom() <= y(home.findViewById(R.id.frameLayout)));
		// The last letter is Z although no friend starts with it, so the bar shows the full
		// alphabet and not just the letters in use; child 5 is F, counting A as 0.
		assertEquals("Z", ((TextView) bar.getChildAt(bar.getChildCount() - 1)).getText().toString());
		assertEquals("F", ((TextView) bar.getChildAt(5)).getText().toString());
		bar.getChildAt(5).performClick();
		// at the top (out of touch mode the list keeps the row above the selection in sight)
		Replacement.idleUntil("F's first friend on top", () -> "Fnna".equals(top(list, 0)) || "Fnna".equals(top(list, 1)));

		EditText search = (EditText) home.findViewById(R.id.cc_search_bar).findViewById(R.id.tv_text);
		// Filtering is checked with no idling in between, so it must happen synchronously; only
		// one friend's name contains this character.
		search.setText("老");
		assertEquals(1, rows(list));
		search.setText("");
		assertEquals(25, rows(list));

		// row returns the rl_user child when the row has one, and clicking it must start
		// UserPageActivity with the friend's id.
		row(list, "张三").performClick();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(UserPageActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(zhang.id, page.getLongExtra("userId", 0));

		// delete a friend, with the local chat
		row(list, "张三").performLongClick();
		choose("删除");
		confirm(home);
		Replacement.idleUntil("the friend gone", () -> rows(list) == 24);
		// The delete takes the friendship off both users on the server and drops the local chat
		// 77.
		assertFalse(me.friends.contains(zhang.id));
		assertFalse(zhang.friends.contains(me.id));
		assertNull(new ChatDao(app).getChatInfoById(77));

		// a remark name (after the delete: the remark sends a refresh of the list, whose reply
		// could otherwise come back after the delete's)
		row(list, "老王").performLongClick();
		choose("备注名");
		// The remark dialog is found by its prompt text, the latest shown dialog first.
		Dialog remark = shown("请输入备注名");
		((EditText) remark.findViewById(R.id.et_text)).setText("王哥");
		remark.findViewById(R.id.tv_right).performClick();
		// The remark is shown after the nickname, two spaces and then in parentheses; the
		// friendship itself is unchanged.
		Replacement.idleUntil("the remark", () -> text(list).contains("老王  (王哥)"));
		assertTrue(me.friends.contains(wang.id));
	}

	@Test
	public void deletingAFriendRemovesTheChatIStarted() {
		// Only a server-side friendship; the chat screen below is opened with this friend's id.
		User li = befriend(person("李四", null));
		ChatDetailActivity chat = Robolectric.buildActivity(ChatDetailActivity.class, new Intent(app, ChatDetailActivity.class).putExtra("userId", li.id)).setup().get();
		((EditText) chat.findViewById(R.id.editText)).setText("你好");
		// The test waits for exactly one local chat after this click, so sending the typed text is
		// what creates it.
		chat.findViewById(R.id.img_add).performClick();
		Replacement.idleUntil("our chat", () -> new ChatDao(app).getAll().size() == 1);
		// The chat id is not set by the test, so it is read back from the only chat in the table.
		long plid = new ChatDao(app).getAll().get(0).chatId;
		HomeActivity home = contactsTab();
		ListView list = (ListView) home.findViewById(R.id.cc_contact_root).findViewById(R.id.lv_list);
		Replacement.idleUntil("the friend", () -> rows(list) == 1);
		row(list, "李四").performLongClick();
		choose("删除");
		confirm(home);
		Replacement.idleUntil("the friend gone", () -> rows(list) == 0);
		// Both the chat row and its messages must be gone once the friend is deleted.
		assertNull(new ChatDao(app).getChatInfoById(plid));
		assertTrue(new MessageDao(app).getListByChatId(plid).isEmpty());
	}

	@Test
	public void newFriendsAcceptAndRemoveRequests() throws Exception {
		User wang = person("老王", null);
		User li = person("李四", null);
		// Two kinds of request reach me: a greeting sent with is_reply=0 and a friend_add carrying
		// a message.
		post(wang, "method=user.sayhi&user_id=" + me.id + "&msg=" + enc("我是老王") + "&is_reply=0");
		post(li, "method=user.friend_add&targetid=" + me.id + "&msg=" + enc("我是李四"));
		// greeting him back leaves his request to pass
		post(me, "method=user.sayhi&user_id=" + wang.id + "&msg=" + enc("你好老王") + "&is_reply=0");
		HomeActivity home = contactsTab();
		home.findViewById(R.id.fl_new_friend).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(NewFriendListActivity.class.getName(), next.getComponent().getClassName());
		NewFriendListActivity screen = Robolectric.buildActivity(NewFriendListActivity.class, next).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_list);
		// Both requests come back, so my own greeting in reply does not take the first request off
		// the list.
		Replacement.idleUntil("the requests", () -> rows(list) == 2);
		assertTrue(text(list).contains("我是老王"));

		// The second item after the headers; getView with a null convertView builds a fresh row
		// from the adapter's data.
		View wangRow = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
		assertTrue(text(wangRow).contains("老王"));
		TextView pass = (TextView) wangRow.findViewById(R.id.tv_btn);
		assertEquals("通过", pass.getText().toString());
		pass.performClick();
		// Passing turns the same button's text into the accepted label in place, and the server
		// records the friendship on both sides.
		Replacement.idleUntil("accepted", () -> "已通过".contentEquals(pass.getText()));
		assertTrue(me.friends.contains(wang.id) && wang.friends.contains(me.id));
		// a request already handled shows as handled when the list is opened again
		ListView reopened = (ListView) Robolectric.buildActivity(NewFriendListActivity.class, next).setup().get().findViewById(R.id.lv_list);
		Replacement.idleUntil("the handled request", () -> rows(reopened) == 2 && "已通过".contentEquals(((TextView) reopened.getAdapter()
				.getView(reopened.getHeaderViewsCount() + 1, null, reopened).findViewById(R.id.tv_btn)).getText()));

		// Calls the list's own long-click listener with the first row's position and id, as a long
		// press on the list would.
		list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), list.getAdapter().getItemId(list.getHeaderViewsCount()));
		choose("删除");
		confirm(screen);
		Replacement.idleUntil("the request removed", () -> rows(list) == 1);
		// The server's new-friends list no longer holds that request, and removing it adds no
		// friendship.
		assertFalse(post(me, "method=user.getNewFriendsList").contains("我是李四"));
		assertFalse(me.friends.contains(li.id));
	}

	@Test
	public void sayHiOnAPersonsPageIsTheirRequest() throws Exception {
		User wang = person("老王", null);
		Intent intent = new Intent(app, UserPageActivity.class).putExtra("userId", wang.id).putExtra("userName", wang.nickname);
		UserPageActivity page = Robolectric.buildActivity(UserPageActivity.class, intent).setup().get();
		// The page loads asynchronously, so the test waits until the SayHi view exists and is
		// shown.
		Replacement.idleUntil("the page", () -> page.findViewById(R.id.SayHi) != null && page.findViewById(R.id.SayHi).isShown());
		assertEquals("打招呼", ((TextView) page.findViewById(R.id.HiContent)).getText().toString());
		page.findViewById(R.id.SayHi).performClick();
		// The idle lets the dialog fragment be added; find then searches the activity's fragments
		// and their children.
		idle(100);
		Dialog hi = find(page.getSupportFragmentManager().getFragments()).getDialog();
		((EditText) hi.findViewById(R.id.et_text)).setText("想认识你");
		hi.findViewById(R.id.tv_right).performClick();
		Replacement.idleUntil("the greeting", () -> post(wang, "method=user.getNewFriendsList").contains("想认识你"));
		// The request stored for the other user carries my id.
		assertTrue(post(wang, "method=user.getNewFriendsList").contains("\"id\":" + me.id));
		assertFalse(me.friends.contains(wang.id));
		// a friend's page offers the chat instead
		befriend(wang);
		UserPageActivity again = Robolectric.buildActivity(UserPageActivity.class, intent).setup().get();
		Replacement.idleUntil("the friend's page", () -> again.findViewById(R.id.HiContent) != null
				&& "聊天".contentEquals(((TextView) again.findViewById(R.id.HiContent)).getText()));
	}

	@Test
	public void mayKnowFiltersAndSaysHi() throws Exception {
		User wang = befriend(person("老王", null));
		User li = person("李四", null);
		// Shares one friend with me, which the row shows as one mutual friend.
		li.friends.add(wang.id);
		wang.friends.add(li.id);
		User zhao = person("赵六", null);
		// Shares my 'shi' value of 2 and no friends with me; the two rows are expected with the
		// mutual-friend match first.
		zhao.profile.put("shi", 2);
		me.profile.put("shi", 2);
		HomeActivity home = contactsTab();
		home.findViewById(R.id.tv_may_know).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MayKnowUserListActivity.class.getName(), next.getComponent().getClassName());
		MayKnowUserListActivity screen = Robolectric.buildActivity(MayKnowUserListActivity.class, next).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_list);
		Replacement.idleUntil("the people", () -> rows(list) == 2);
		assertTrue(text(list).indexOf("李四") < text(list).indexOf("赵六"));
		assertTrue(text(list).contains("1个共同好友"));

		screen.getTitleView().getRightImg().performClick();
		// The popup is private to the screen and read by reflection; menu item 1 is expected to
		// leave only the user who shares my 'shi' value.
		ListView menu = (ListView) ((PopupWindow) ReflectionHelpers.getField(screen, "mPopMenu")).getContentView().findViewById(R.id.lv_list);
		shadowOf(menu).performItemClick(1);
		Replacement.idleUntil("the same city", () -> rows(list) == 1 && text(list).contains("赵六"));

		// The row button on the first row after the headers opens the greeting dialog.
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.tv_btn).performClick();
		idle(100);
		Dialog hi = find(screen.getSupportFragmentManager().getFragments()).getDialog();
		((EditText) hi.findViewById(R.id.et_text)).setText("同城交个朋友");
		hi.findViewById(R.id.tv_right).performClick();
		Replacement.idleUntil("the greeting", () -> post(zhao, "method=user.getNewFriendsList").contains("同城交个朋友"));

		// no one left to know
		befriend(li);
		befriend(zhao);
		MayKnowUserListActivity none = Robolectric.buildActivity(MayKnowUserListActivity.class, next).setup().get();
		Replacement.idleUntil("the tip", () -> text(none.findViewById(R.id.lv_list)).contains("暂时没有可能认识的人"));
	}

	@Test
	public void mutualFriendsAndMyVisitors() {
		User wang = person("老王", null);
		// Two of my friends who are also the other user's friends; the third friend below is mine
		// only.
		User li = befriend(person("李四", null));
		User zhao = befriend(person("赵六", null));
		befriend(person("孙七", null));
		li.friends.add(wang.id);
		zhao.friends.add(wang.id);
		wang.friends.add(li.id);
		wang.friends.add(zhao.id);
		// as UserDetailFragment opens them from a person's page and from mine
		Intent together = new Intent(app, UserFriendListActivity.class).putExtra(UserFriendListActivity.KEY_USER_ID, wang.id);
		UserFriendListActivity friends = Robolectric.buildActivity(UserFriendListActivity.class, together).setup().get();
		ListView list = (ListView) friends.findViewById(R.id.list_view);
		// Opening the friend list with another user's id shows only the friends we share, so two
		// rows.
		Replacement.idleUntil("the mutual friends", () -> rows(list) == 2);
		assertTrue(text(list).contains("李四") && text(list).contains("赵六") && !text(list).contains("孙七"));

		// Each profile2 call as another user records a visit to me: one user twice and last, the
		// other once in between.
		post(wang, "method=user.profile2&user_id=" + me.id);
		post(li, "method=user.profile2&user_id=" + me.id);
		post(wang, "method=user.profile2&user_id=" + me.id);
		VisitorListActivity visitors = Robolectric.buildActivity(VisitorListActivity.class, new Intent(app, VisitorListActivity.class)).setup().get();
		ListView seen = (ListView) visitors.findViewById(R.id.list_view);
		// Repeated visits by the same user make one row, so two rows, with the twice-seen visitor
		// first.
		Replacement.idleUntil("the visitors", () -> rows(seen) == 2);
		assertTrue(text(seen).indexOf("老王") < text(seen).indexOf("李四"));
	}

	@Test
	public void phoneContactsSayHiAndInvite() throws Exception {
		User wang = person("老王", "13800000003");
		// no phone contacts readable: nothing is sent
		Robolectric.buildActivity(MobileContactListActivity.class).setup();
		idle(300);
		assertFalse(called("user.phone_contacts"));

		// The first number holds spaces yet names the same digits as an existing user's phone; the
		// second number belongs to no user.
		MatrixCursor book = new MatrixCursor(new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID, Phone.CONTACT_ID });
		book.addRow(new Object[] { "王总", "138 0000 0003", 0, 1 });
		book.addRow(new Object[] { "小芳", "13900000009", 0, 2 });
		// The provider answers every query with the same cursor, whatever the URI, projection or
		// selection.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return book;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		HomeActivity home = contactsTab();
		home.findViewById(R.id.tv_add_acquaintances).performClick();
		AddAcquaintancesUserListActivity add = Robolectric.buildActivity(AddAcquaintancesUserListActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		add.findViewById(R.id.tv_contact).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MobileContactListActivity.class.getName(), next.getComponent().getClassName());
		MobileContactListActivity screen = Robolectric.buildActivity(MobileContactListActivity.class, next).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_list);
		Replacement.idleUntil("the contacts", () -> text(list).contains("王总") && text(list).contains("小芳"));

		// A contact who is a user gets a greeting button.
		TextView hello = button(list, "王总");
		assertEquals("打招呼", hello.getText().toString());
		hello.performClick();
		idle(100);
		Dialog hi = find(screen.getSupportFragmentManager().getFragments()).getDialog();
		((EditText) hi.findViewById(R.id.et_text)).setText("通讯录里看到你");
		hi.findViewById(R.id.tv_right).performClick();
		Replacement.idleUntil("the greeting", () -> post(wang, "method=user.getNewFriendsList").contains("通讯录里看到你"));

		// A contact who is not a user is invited by SMS instead.
		button(list, "小芳").performClick();
		Replacement.idleUntil("the invite", () -> {
			// Peek rather than get, so the intent stays queued until it matches and can then be
			// read for its body.
			Intent sms = shadowOf(app).peekNextStartedActivity();
			return sms != null && "smsto:13900000009".equals(String.valueOf(sms.getData()));
		});
		// The invite text names me, the inviter.
		assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("sms_body").contains("小明邀请你加入"));
	}

	@Test
	public void weiboFriendsAndWeChatInvite() throws Exception {
		User wang = person("老王", null);
		// Gives this user a bound weibo entry on the server, so my Weibo friends can include him.
		wang.bound.put("weibo", "2.00wang");
		HomeActivity home = contactsTab();
		home.findViewById(R.id.tv_add_acquaintances).performClick();
		AddAcquaintancesUserListActivity add = Robolectric.buildActivity(AddAcquaintancesUserListActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// what the app hands the WeChat stand-in
		java.util.List<Object> sent = new java.util.ArrayList<Object>();
		// The real API object is kept so every call can still be passed on to it.
		IWXAPI wx = ReflectionHelpers.getField(add, "mWXApi");
		ReflectionHelpers.setField(add, "mWXApi", Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] { IWXAPI.class },
				(proxy, method, args) -> {
					// Records the first argument of each call on the API, then forwards the call
					// unchanged.
					sent.add(args[0]);
					return method.invoke(wx, args);
				}));
		add.findViewById(R.id.tv_weixin).performClick();
		Replacement.idleUntil("the invite in WeChat", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(WXEntryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The first recorded call must be the send request, addressed to a session scene.
		SendMessageToWX.Req invite = (SendMessageToWX.Req) sent.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneSession, invite.scene);
		// The invite text carries my id as the invite code.
		assertEquals("小明邀请你加入，注册时填写邀请码" + me.id, ((WXTextObject) invite.message.mediaObject).text);

		add.findViewById(R.id.tv_weibo).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(SinaWeiBoFriendListActivity.class.getName(), next.getComponent().getClassName());
		SinaWeiBoFriendListActivity screen = Robolectric.buildActivity(SinaWeiBoFriendListActivity.class, next).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_list);
		// signed in through the Weibo stand-in and bound, then the friends
		Replacement.idleUntil("the Weibo friends", () -> list.getAdapter() != null && text(list).contains("老王"));
		// Opening the Weibo screen must leave a weibo binding on my account on the server.
		assertTrue(me.bound.get("weibo") != null);
		button(list, "老王").performClick();
		idle(100);
		Dialog ask = find(screen.getSupportFragmentManager().getFragments()).getDialog();
		((EditText) ask.findViewById(R.id.et_text)).setText("微博上的老朋友");
		ask.findViewById(R.id.tv_right).performClick();
		Replacement.idleUntil("the request", () -> post(wang, "method=user.getNewFriendsList").contains("微博上的老朋友"));
	}

	@Test
	public void weiboFriendWhoIsNotAMemberIsInvited() {
		// A Weibo friend id with no account in the app.
		me.weiboFriends.put(3001L, "微博老张");
		SinaWeiBoFriendListActivity screen = Robolectric.buildActivity(SinaWeiBoFriendListActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lv_list);
		Replacement.idleUntil("the Weibo friend", () -> list.getAdapter() != null && text(list).contains("微博老张"));
		TextView invite = button(list, "微博老张");
		// A non-member's row offers an invite rather than a greeting.
		assertEquals("邀请", invite.getText().toString());
		invite.performClick();
		// The click must reach the server as user.weibo_invite and change the row's text to the
		// sent label.
		Replacement.idleUntil("the invite", () -> called("user.weibo_invite") && text(list).contains("已发送"));
	}

	@Test
	public void searchUsersPagedAndMyContacts() {
		// 25 users match the search, more than the 20 rows of the first page.
		for (int i = 1; i <= 25; i++) {
			person("创业者" + i, null);
		}
		User wang = befriend(person("老王", null));
		// nothing in the app starts these two screens: TabFindFragment.enterSearchUserActivity and
		// ContactListFragment.enterSearchContactListActivity are never called (the find tab's search
		// button and the contacts' search bar search in place): started as those two build them
		SearchUserActivity search = Robolectric.buildActivity(SearchUserActivity.class, new Intent(app, SearchUserActivity.class)).setup().get();
		ListView list = (ListView) search.findViewById(R.id.lv_list);
		((EditText) search.findViewById(R.id.edit_text)).setText("创业");
		search.findViewById(R.id.tv_search).performClick();
		Replacement.idleUntil("the first page", () -> rows(list) == 20);
		// Reports the list scrolled to its end (first row 0, 21 visible of 21), then scrolling
		// stopped, which makes the screen ask for the next page.
		search.onScroll(list, 0, 21, 21);
		search.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Replacement.idleUntil("the next page", () -> rows(list) == 25);
		// Position 24 is the last of the 25 rows and must open a user's page.
		list.performItemClick(null, 24, 24);
		assertTrue(shadowOf(app).getNextStartedActivity().getLongExtra("userId", 0) > 0);
		((EditText) search.findViewById(R.id.edit_text)).setText("没有这个人");
		search.findViewById(R.id.tv_search).performClick();
		// A search with no match empties the list rather than keeping the previous rows.
		Replacement.idleUntil("an empty result", () -> rows(list) == 0);

		// The friend is written into the local table by hand, since this screen is checked without
		// waiting for anything from the server.
		UserInfo friend = new UserInfo();
		friend.userId = wang.id;
		friend.nickName = wang.nickname;
		friend.relation = 2;
		friend.firstChar = "L";
		new UserDao(app).insertOrUpdate(friend);
		SearchContactListActivity contacts = Robolectric.buildActivity(SearchContactListActivity.class).setup().get();
		ListView found = (ListView) contacts.findViewById(R.id.lv_list);
		((EditText) contacts.findViewById(R.id.edit_text)).setText("王");
		// Counted right after typing, so this search filters synchronously.
		assertEquals(1, rows(found));
		found.performItemClick(null, 0, 0);
		assertEquals(wang.id, shadowOf(app).getNextStartedActivity().getLongExtra("userId", 0));
	}

	/** Sends a request to the replacement as the user, the way the app does; its reply. */
	private String post(User as, String form) {
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(server.url()).openConnection();
			http.setDoOutput(true);
			http.getOutputStream().write((form + "&auth=" + server.signIn(as)).getBytes(StandardCharsets.UTF_8));
			try (InputStream in = http.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Holds the server's lock while it walks the recorded calls; true once any call has this
	 * method parameter.
	 */
	private boolean called(String method) {
		synchronized (server) {
			for (java.util.Map<String, String> call : server.calls()) {
				if (method.equals(call.get("method"))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The forms carry Chinese text, so values are URL-encoded as UTF-8 before they go into the
	 * body.
	 */
	private static String enc(String text) throws Exception {
		return URLEncoder.encode(text, "UTF-8");
	}

	/**
	 * Every user gets profile_completion 1 and is not a friend of anyone until befriend is called.
	 */
	private User person(String nickname, String phone) {
		User user = server.newUser();
		user.nickname = nickname;
		user.phone = phone;
		user.profile.put("profile_completion", 1);
		return user;
	}

	/**
	 * Friendship on both sides, on the server only; the app learns of it when it loads its
	 * friends.
	 */
	private User befriend(User user) {
		me.friends.add(user.id);
		user.friends.add(me.id);
		return user;
	}

	/** Home as SplashActivity opens it for a signed-in user. */
	/** Home from the start, on the contacts page of its chats-and-contacts tab. */
	private HomeActivity contactsTab() {
		HomeActivity home = startHome();
		home.findViewById(R.id.tab2).performClick();
		idle(100);
		home.findViewById(R.id.cc_tab_contact).performClick();
		return home;
	}

	/**
	 * The splash screen is started from the launch intent and the looper runs for a second so the
	 * splash can start Home; Home is then built from that intent and given time to load.
	 */
	private HomeActivity startHome() {
		Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = shadowOf(app).getNextStartedActivity();
		HomeActivity screen = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		idle(300);
		return screen;
	}

	/** Picks the item of the latest list dialog. */
	private static void choose(String item) {
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (item.equals(String.valueOf(items.getItemAtPosition(i)))) {
				shadowOf(menu).clickOnItem(i);
				idle(100);
				return;
			}
		}
		throw new AssertionError("no item " + item);
	}

	/** The shown dialog, the latest first, whose text holds this. */
	private static Dialog shown(String with) {
		java.util.List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing() && text(dialogs.get(i).getWindow().getDecorView()).contains(with)) {
				return dialogs.get(i);
			}
		}
		throw new AssertionError("no dialog " + with);
	}

	/** Confirms the ConfirmDialog shown in the screen's fragments. */
	private static void confirm(android.support.v4.app.FragmentActivity screen) {
		idle(100);
		DialogFragment dialog = find(screen.getSupportFragmentManager().getFragments());
		if (dialog.getDialog() instanceof AlertDialog) {
			((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		} else {
			dialog.getDialog().findViewById(R.id.tv_right).performClick();
		}
		idle(100);
	}

	/**
	 * Depth-first search through the fragments and their child managers for the first
	 * DialogFragment whose dialog exists; a null list counts as empty, null entries are skipped,
	 * and it returns null when nothing is found.
	 */
	private static DialogFragment find(java.util.List<Fragment> fragments) {
		for (Fragment fragment : fragments == null ? new java.util.ArrayList<Fragment>() : fragments) {
			if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
				return (DialogFragment) fragment;
			}
			DialogFragment child = fragment == null ? null : find(fragment.getChildFragmentManager().getFragments());
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	/** The row view (as laid out by the adapter) whose text holds the name. */
	private static View row(ListView list, String name) {
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row).contains(name)) {
				View clickable = row.findViewById(R.id.rl_user);
				return clickable != null ? clickable : row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** The row's button (its tv_btn), found from the row's name upwards. */
	private static TextView button(ListView list, String name) {
		View row = row(list, name);
		while (row.findViewById(R.id.tv_btn) == null) {
			row = (View) row.getParent();
		}
		return (TextView) row.findViewById(R.id.tv_btn);
	}

	/** The view's top in its window. */
	private static int y(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		return at[1];
	}

	/** The name of the friend in the list's row shown at this place from the top, or null. */
	private static String top(ListView list, int row) {
		Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + row);
		return item instanceof UserInfo ? ((UserInfo) item).nickName : null;
	}
}
