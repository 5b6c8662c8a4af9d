/*
 * Exercises the chat screens end to end under Robolectric against the local server replacement,
 * while a second user acts directly on that server. signIn starts the replacement and creates two
 * users. It signs the app in as me, signs the peer in on the server only, clears the shared unread
 * counts and makes the two users friends; stop shuts the replacement down after each test. Tests
 * drive the app through its views and recorded intents. They check the peer's side with peerPoll
 * and peerPost, which post forms under peerAuth, and the app's side through text helpers that
 * first run the main looper. Each started screen is built from its recorded intent, and results
 * between screens are handed over by hand.
 */
package com.calnotia.core.activity.chat;

import static com.calnotia.core.Replacement.person;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calnotia.core.R;
import com.calnotia.core.Replacement;
import com.calnotia.core.SyncThread;
import com.calnotia.core.activity.HomeActivity;
import com.calnotia.core.activity.ProjectModule.ProjectPageActivity;
import com.calnotia.core.activity.login.SplashActivity;
import com.calnotia.core.db.dao.ChatDao;
import com.calnotia.core.db.dao.MessageDao;
import com.calnotia.core.db.dao.UserDao;
import com.calnotia.core.db.model.ChatInfo;
import com.calnotia.core.db.model.UserInfo;
import com.calnotia.core.widget.title.TitleView;
import com.calnotia.server.ChatMethods;
import com.calnotia.server.ImServer;
import com.calnotia.server.ProjectMethods;
import com.calnotia.server.User;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Chat between the signed-in user (the app) and peers (their posts sent straight to the replacement). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private ImServer server;
	private User me;
	private User peer;
	/**
	 * The peer's session token; every direct request uses it so that the server treats those posts
	 * and polls as the peer's.
	 */
	private String peerAuth;

	@Before
	public void signIn() {
		server = Replacement.start();
		me = person(server, "小明");
		peer = person(server, "老王");
		// The peer is signed in on the server only; the session the app stores belongs to me.
		peerAuth = server.signIn(peer);
		Replacement.signIn(server, me);
		// chatCountMap is static and outlives a test, so counts left by an earlier test would
		// break the unread count of 2 checked in chatListCountsOpensAndDeletes.
		SyncThread.chatCountMap.clear();
		friend(peer);
	}

	/** A friend, on the replacement and stored as the contact list stores one. */
	private void friend(User user) {
		me.friends.add(user.id);
		user.friends.add(me.id);
		Map<String, Object> info = user.toMap();
		// follow_state and first_case are set on the map before it becomes a stored UserInfo;
		// first_case is L for the peer and A for anyone else.
		info.put("follow_state", 2);
		info.put("first_case", user == peer ? "L" : "A");
		// Round-tripping the map through Gson turns it into a UserInfo, which insertOrUpdate
		// writes to the local database, so calling friend again for the same user updates that
		// row.
		new UserDao(RuntimeEnvironment.getApplication()).insertOrUpdate(new Gson().fromJson(new Gson().toJson(info), UserInfo.class));
	}

	@After
	public void stop() {
		// Each test starts its own replacement in signIn, and it is stopped here before the next
		// test starts another.
		server.stop();
	}

	@Test
	public void textGoesToThePeerAndTheAnswerComesBackRead() {
		ActivityController<ChatDetailActivity> screen = Robolectric.buildActivity(ChatDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class).putExtra("userId", peer.id)).setup();
		ChatDetailActivity chat = screen.get();
		EditText edit = (EditText) chat.findViewById(R.id.editText);
		edit.setText("你好");
		// two smileys from the panel, the second taken back by its delete key
		chat.findViewById(R.id.img_smiley).performClick();
		// The panel becomes visible through posted work, so the looper has to run before the panel
		// shows.
		Replacement.idleUntil("the smileys", () -> chat.findViewById(R.id.ll_viewpager).getVisibility() == View.VISIBLE);
		// the panel as tall as its smileys, the messages in the rest
		Replacement.idleUntil("the smileys beside the messages", () -> chat.findViewById(R.id.pager).getHeight() > 0
				&& chat.findViewById(R.id.list_view).getHeight() > 0);
		// Child 0 of the pager is its first page, and that page's child 0 is the grid of smileys.
		GridView smileys = (GridView) ((ViewGroup) ((ViewGroup) chat.findViewById(R.id.pager)).getChildAt(0)).getChildAt(0);
		// Position 0 appends one bracketed smiley token.
		smileys.performItemClick(null, 0, 0);
		// This snapshot is taken after exactly one smiley, so the text can be compared after the
		// second smiley is added and deleted.
		String typed = edit.getText().toString();
		smileys.performItemClick(null, 1, 1);
		// The last position of the grid is its delete key, and it removes the whole second token,
		// not a single character.
		smileys.performItemClick(null, smileys.getAdapter().getCount() - 1, 0);
		// The greeting must be followed by exactly one bracketed token.
		assertTrue(typed, typed.matches("你好\\[.+\\]"));
		assertEquals(typed, edit.getText().toString());
		// With text in the field, img_add sends it; takePhoto clicks the same view on an empty
		// field to open the attachments.
		chat.findViewById(R.id.img_add).performClick();
		// Exactly one pm.save_pm is required, so a duplicate send would keep this waiting until it
		// times out.
		Replacement.idleUntil("the message sent", () -> text(chat).contains("你好") && calls("pm.save_pm") == 1);
		// peerPoll confirms what it reads, so the next poll returns an empty md5 only if this poll
		// took everything.
		Map<?, ?> data = peerPoll();
		List<?> chats = (List<?>) data.get("pm_lists");
		assertEquals(1, chats.size());
		// pm is a list of chats, each with a pm_list of messages, and this takes the first message
		// of the first chat.
		Map<?, ?> pm = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) data.get("pm")).get(0)).get("pm_list")).get(0);
		assertEquals(typed, pm.get("message"));
		// Gson parses the number as a Double, so it is read through Number to get the long chat
		// id.
		long plid = ((Number) ((Map<?, ?>) chats.get(0)).get("plid")).longValue();
		// confirmed: the next poll has nothing new
		assertEquals("", peerPoll().get("md5"));

		// the app's own poll brings the answers while the chat is open
		peerPost("pm.save_pm", "plid", "" + plid, "content", "收到");
		Replacement.idleUntil("the answer shown", () -> text(chat).contains("收到"));
		peerPost("pm.save_pm", "plid", "" + plid, "content", "再见");
		Replacement.idleUntil("the second answer shown", () -> text(chat).contains("再见"));
		// The receipt reaches the peer only after the app's own poll has run, so the loop keeps
		// polling, and each pass confirms what it read.
		Replacement.idleUntil("the read receipt", () -> !((List<?>) peerPoll().get("pm_lists_push")).isEmpty());
		// Taking the screen through the rest of its lifecycle keeps it from staying resumed into
		// the next test.
		screen.pause().stop().destroy();
	}

	@Test
	public void firstMessageOfANewChatShowsWhenTheChatIsOpenedAgain() {
		ActivityController<ChatDetailActivity> screen = Robolectric.buildActivity(ChatDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class).putExtra("userId", peer.id)).setup();
		send(screen.get(), "李四你好");
		// Waiting for the sent status, not just the text, makes sure the chat exists on the server
		// before the screen closes.
		Replacement.idleUntil("the message sent", () -> text(screen.get()).contains("已发送"));
		screen.pause().stop().destroy();
		HomeActivity home = home();
		ListView list = chatList(home);
		Replacement.idleUntil("the chat", () -> rowText(list).contains("李四你好"));
		// The first chat row follows the list headers, so its adapter position equals the header
		// count.
		int row = list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		// The screen is built from the intent the row click recorded, so it gets exactly the
		// extras the chat list sets.
		ActivityController<ChatDetailActivity> again = Robolectric.buildActivity(ChatDetailActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		Replacement.idleUntil("the first message", () -> text(again.get()).contains("李四你好"));
		again.pause().stop().destroy();
		home.finish();
	}

	@Test
	public void failedSendIsResentFromItsIcon() {
		ActivityController<ChatDetailActivity> screen = Robolectric.buildActivity(ChatDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class).putExtra("userId", peer.id)).setup();
		ChatDetailActivity chat = screen.get();
		// Starting a replacement and stopping it at once leaves a url that refuses connections;
		// pointing API_URL at it makes every send fail.
		ImServer gone = ImServer.start();
		System.setProperty(ImServer.API_URL, gone.url());
		gone.stop();
		send(chat, "发不出去");
		Replacement.idleUntil("the failed icon", () -> lastRow(chat).findViewById(R.id.img_send_failed).getVisibility() == View.VISIBLE);
		// setAppProperties points the app back at the live replacement before the retry.
		server.setAppProperties();
		// The row is built fresh, and clicking its failed icon resends that message.
		lastRow(chat).findViewById(R.id.img_send_failed).performClick();
		Replacement.idleUntil("the message sent", () -> text(chat).contains("已发送"));
		assertEquals("发不出去", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) peerPoll().get("pm")).get(0)).get("pm_list")).get(0)).get("message"));
		screen.pause().stop().destroy();
	}

	@Test
	public void aTextTheServerRefusesIsMarkedFailedAfterItsWait() throws Exception {
		// a contact whose account the server no longer has
		ActivityController<ChatDetailActivity> screen = Robolectric.buildActivity(ChatDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class).putExtra("userId", 987654L)).setup();
		ChatDetailActivity chat = screen.get();
		send(chat, "有人吗");
		// The server counts the call even though it refuses the message, which is why waiting on
		// the call count works here.
		Replacement.idleUntil("the refusal", () -> calls("pm.save_pm") == 1);
		// the refused text stays in sending until the screen's 11 s wait for its reply is over
		Thread.sleep(11000);
		// The failed icon shows only after the sleep above, once the screen's own wait has run
		// out.
		Replacement.idleUntil("the failed icon", () -> lastRow(chat).findViewById(R.id.img_send_failed).getVisibility() == View.VISIBLE);
		screen.pause().stop().destroy();
	}

	@Test
	public void photoFromTheCameraReachesThePeer() throws Exception {
		ActivityController<ChatDetailActivity> screen = Robolectric.buildActivity(ChatDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class).putExtra("userId", peer.id)).setup();
		ChatDetailActivity chat = screen.get();
		takePhoto(chat);
		Replacement.idleUntil("the photo sent", () -> text(chat).contains("已发送"));
		Map<?, ?> pm = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) peerPoll().get("pm")).get(0)).get("pm_list")).get(0);
		// Gson reads JSON numbers as Double, so type is compared with 3.0.
		assertEquals(3.0, pm.get("type"));
		// A picture message carries the url under which the replacement stored the upload, on the
		// loopback address.
		assertTrue(((String) pm.get("message")).startsWith("http://127.0.0.1:"));
		screen.pause().stop().destroy();
	}

	@Test
	public void aPhotoThatFailedIsDeletedFromItsMenu() throws Exception {
		ActivityController<ChatDetailActivity> screen = Robolectric.buildActivity(ChatDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class).putExtra("userId", peer.id)).setup();
		ChatDetailActivity chat = screen.get();
		// The same refused-url setup as in failedSendIsResentFromItsIcon makes the photo upload
		// fail.
		ImServer gone = ImServer.start();
		System.setProperty(ImServer.API_URL, gone.url());
		gone.stop();
		// the menu of a failed message offers more for one sent after the screen opened, by the second
		Thread.sleep(1000);
		// The photo is taken after the second has passed, so the menu offers the three entries
		// listed below.
		takePhoto(chat);
		Replacement.idleUntil("the failed icon", () -> lastRow(chat).findViewById(R.id.img_send_failed).getVisibility() == View.VISIBLE);
		server.setAppProperties();
		ListView list = (ListView) chat.findViewById(R.id.list_view);
		// The count is taken before the delete, so the check is for exactly one row fewer.
		int rows = list.getAdapter().getCount();
		// A long click on the message bubble opens its menu, and item 1 is the delete entry.
		lastRow(chat).findViewById(R.id.img_send).performLongClick();
		// 复制, 删除, 重发
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The row disappears through posted work, so the test waits for it instead of asserting at
		// once.
		Replacement.idleUntil("the photo deleted", () -> list.getAdapter().getCount() == rows - 1);
		screen.pause().stop().destroy();
	}

	/** Takes a photo with the chat's camera. */
	private static void takePhoto(ChatDetailActivity chat) throws Exception {
		chat.findViewById(R.id.img_add).performClick();
		chat.findViewById(R.id.tv_camera).performClick();
		// No camera runs here. Robolectric records the intent, and its EXTRA_OUTPUT names the file
		// the app will read.
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes a 48 by 48 PNG at the path where a camera would save the photo.
		try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
			Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// RESULT_OK with null data, as a camera that wrote to EXTRA_OUTPUT returns it, makes the
		// app load the file itself.
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
	}

	@Test
	public void picturesFromTheGalleryAndThePeerShowAndOpenLarge() throws Exception {
		ActivityController<ChatDetailActivity> screen = Robolectric.buildActivity(ChatDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class).putExtra("userId", peer.id)).setup();
		ChatDetailActivity chat = screen.get();
		chat.findViewById(R.id.img_add).performClick();
		chat.findViewById(R.id.tv_photo).performClick();
		Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// the gallery's picture, in the media store
		ContentValues media = new ContentValues();
		media.put(MediaStore.Images.Media.DISPLAY_NAME, "gallery.png");
		media.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// Inserting into MediaStore yields a content uri, and the DATA column of that row is the
		// path the app resolves the picture from.
		Uri picked = chat.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
		Cursor row = chat.getContentResolver().query(picked, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
		row.moveToFirst();
		// The picture has to be written at the path the store assigned, because the app reads that
		// path.
		File file = new File(row.getString(0));
		row.close();
		// The directory of the assigned path may not exist yet.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The pick result carries the media uri as its data, as a gallery returns it.
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		Replacement.idleUntil("the picture sent", () -> text(chat).contains("已发送"));
		Map<?, ?> chats = (Map<?, ?>) ((List<?>) peerPoll().get("pm")).get(0);
		assertEquals(3.0, ((Map<?, ?>) ((List<?>) chats.get("pm_list")).get(0)).get("type"));

		// the peer's picture back: its row loads the thumbnail, a tap shows it large
		peerPicture(((Number) chats.get("plid")).longValue());
		// Returns the bitmap of the last row's image view, or null until the loader has set a
		// BitmapDrawable.
		Supplier<Bitmap> thumbnail = () -> {
			BitmapDrawable shown = (BitmapDrawable) ((ImageView) lastRow(chat).findViewById(R.id.fl_img)).getDrawable();
			return shown == null ? null : shown.getBitmap();
		};
		Replacement.idleUntil("the peer's picture", () -> thumbnail.get() != null);
		// 48 is the width of the bitmap the peer uploaded, so the decoded thumbnail has kept its
		// full size.
		assertEquals(48, thumbnail.get().getWidth());
		lastRow(chat).findViewById(R.id.fl_img).performClick();
		Dialog large = ShadowDialog.getLatestDialog();
		assertTrue(large.isShowing());
		// the picture fills the screen until tapped
		View big = large.findViewById(R.id.img_view);
		((View) big.getParent()).performClick();
		// Tapping the parent of the large image dismisses the dialog.
		assertFalse(large.isShowing());
		screen.pause().stop().destroy();
	}

	private static View lastRow(ChatDetailActivity chat) {
		// Pending main-looper work runs first so the adapter is current; the row is built fresh
		// from the adapter, not taken from the screen.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		ListView list = (ListView) chat.findViewById(R.id.list_view);
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	@Test
	public void chatListCountsOpensAndDeletes() {
		// Both posts address me by user_id. The first creates the chat and the second lands in the
		// same one, as the single chat id checked below shows.
		peerPost("pm.save_pm", "user_id", "" + me.id, "content", "在吗");
		peerPost("pm.save_pm", "user_id", "" + me.id, "content", "有个项目");
		HomeActivity home = home();
		ListView list = chatList(home);
		Replacement.idleUntil("the chat with its count", () -> rowText(list).contains("老王\n") && rowText(list).contains("在吗"));
		// There is exactly one chat, holding two unread messages.
		assertEquals(Integer.valueOf(2), SyncThread.chatCountMap.values().iterator().next());
		// The unread count is the first text of the row.
		assertTrue(rowText(list).startsWith("2\n"));
		int row = list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChatDetailActivity.class.getName(), open.getComponent().getClassName());
		// The opened chat id must be the only chat the server holds.
		long plid = open.getLongExtra("chatId", 0);
		assertEquals(server.chats().keySet().iterator().next().longValue(), plid);
		// Opening a chat clears its unread count.
		assertTrue(SyncThread.chatCountMap.isEmpty());

		// The listener is called directly with a null view, and item 0 of the menu it shows
		// deletes the chat.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Replacement.idleUntil("the chat deleted", () -> !rowText(list).contains("老王"));

		// a message of a chat the database doesn't hold (e.g. after a new install)
		new ChatDao(home).deleteByChatId(plid);
		// Posting by plid puts a message into a chat that the local database no longer holds.
		peerPost("pm.save_pm", "plid", "" + plid, "content", "还在吗");
		Replacement.idleUntil("the chat back", () -> rowText(list).contains("还在吗"));
		// nothing new: the list stays as it is
		poll();
		// The extra poll must leave the restored chat in the list.
		assertTrue(rowText(list).contains("还在吗"));
		home.finish();
	}

	@Test
	public void serviceChatOpensInTheServiceScreen() {
		peerPost("pm.save_pm", "user_id", "" + me.id, "content", "欢迎使用");
		// Setting type 3 on the server's chat record before Home opens makes the list open the
		// chat in ChatServerActivity.
		server.chats().values().iterator().next().type = 3;
		HomeActivity home = home();
		ListView list = chatList(home);
		Replacement.idleUntil("the service chat", () -> rowText(list).contains("欢迎使用"));
		int row = list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The class of the intent shows which screen the row chose.
		assertEquals(ChatServerActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<ChatServerActivity> screen = Robolectric.buildActivity(ChatServerActivity.class, open).setup();
		Replacement.idleUntil("the notice shown", () -> text(screen.get()).contains("欢迎使用"));
		screen.pause().stop().destroy();
		home.finish();
	}

	@Test
	public void serviceUserInTheContactsOpensHisChat() {
		// utype 2 makes the peer a service user.
		peer.profile.put("utype", 2);
		// Storing the peer again writes the changed profile into the contacts.
		friend(peer);
		peerPost("pm.save_pm", "user_id", "" + me.id, "content", "欢迎使用");
		long plid = server.chats().keySet().iterator().next();
		HomeActivity home = home();
		// Waiting until the app's poll has stored the welcome means ChatServerActivity can find it
		// locally.
		Replacement.idleUntil("his welcome stored", () -> new MessageDao(home).getLastMessageInfoByChatId(plid) != null);
		home.findViewById(R.id.tab2).performClick();
		// Lets the work posted by the tab switch run before the contacts sub-tab is clicked.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		home.findViewById(R.id.cc_tab_contact).performClick();
		ListView contacts = (ListView) home.findViewById(R.id.cc_contact_root).findViewById(R.id.lv_list);
		Replacement.idleUntil("the service user", () -> Replacement.find(contacts, "老王") != null);
		// The nickname's TextView has no click listener, so clickable climbs to the row view that
		// has one.
		Replacement.clickable(Replacement.find(contacts, "老王")).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(peer.id, open.getLongExtra("userId", 0));
		ActivityController<ChatServerActivity> screen = Robolectric.buildActivity(ChatServerActivity.class, open).setup();
		Replacement.idleUntil("his welcome", () -> text(screen.get()).contains("欢迎使用"));
		send(screen.get(), "怎么认证？");
		Replacement.idleUntil("my question sent", () -> text(screen.get()).contains("已发送"));
		Map<?, ?> chat = (Map<?, ?>) ((List<?>) peerPoll().get("pm")).get(0);
		// The question goes into the same chat that the welcome started, not into a new one.
		assertEquals(plid, ((Number) chat.get("plid")).longValue());
		assertEquals("怎么认证？", ((Map<?, ?>) ((List<?>) chat.get("pm_list")).get(0)).get("message"));
		screen.pause().stop().destroy();
		home.finish();
	}

	@Test
	public void tickedContactsStartAChatOrAGroup() {
		User third = person(server, "阿强");
		friend(third);
		HomeActivity home = home();
		home.findViewById(R.id.tab2).performClick();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		// The loop climbs from the chat tab's root to the ancestor that holds the title bar; the
		// right image of that bar starts the picker.
		View tab = home.findViewById(R.id.cc_chat_root);
		while (tab.findViewById(R.id.TitleBar) == null) {
			tab = (View) tab.getParent();
		}
		((TitleView) tab.findViewById(R.id.TitleBar)).getRightImg().performClick();
		Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChatUserListActivity.class.getName(), pick.getComponent().getClassName());

		// Two pickers are built from the same intent: one tick starts a one-to-one chat and two
		// ticks create a group.
		ActivityController<ChatUserListActivity> one = Robolectric.buildActivity(ChatUserListActivity.class, pick).setup();
		tick(one.get(), 1);
		confirm(one);
		Intent single = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChatDetailActivity.class.getName(), single.getComponent().getClassName());
		assertTrue(single.getLongExtra("userId", 0) > 0);

		// A fresh picker is built so that the tick from the first one does not carry over.
		ActivityController<ChatUserListActivity> group = Robolectric.buildActivity(ChatUserListActivity.class, pick).setup();
		tick(group.get(), 2);
		confirm(group);
		// The group is created through the server, so the started activity appears only after its
		// reply.
		Replacement.idleUntil("the group opened", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		long plid = opened.getLongExtra("chatId", 0);
		// Three members: me plus the two ticked contacts.
		assertEquals(3, server.chats().get(plid).members.size());
		assertEquals("小明、阿强、老王", new ChatDao(home).getChatInfoById(plid).name);
		// The first message the peer sees in the new group is the creation notice.
		assertEquals("小明发起了群聊", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) peerPoll().get("pm")).get(0)).get("pm_list")).get(0)).get("message"));
		// and its creator, by the app's poll
		Replacement.idleUntil("the notice stored", () -> new MessageDao(home).getLastMessageInfoByChatId(plid) != null);
		ActivityController<ChatDetailActivity> screen = Robolectric.buildActivity(ChatDetailActivity.class, opened).setup();
		Replacement.idleUntil("the notice", () -> text(screen.get()).contains("小明发起了群聊"));
		screen.pause().stop().destroy();
		home.finish();
	}

	@Test
	public void groupIsRenamedAndLosesAMember() {
		friend(person(server, "阿强"));
		Application app = RuntimeEnvironment.getApplication();
		// Built without an intent, the picker opens the same way it does from the chat tab's title
		// bar.
		ActivityController<ChatUserListActivity> pick = Robolectric.buildActivity(ChatUserListActivity.class).setup();
		tick(pick.get(), 2);
		confirm(pick);
		Replacement.idleUntil("the group made", () -> shadowOf(app).peekNextStartedActivity() != null);
		long plid = shadowOf(app).getNextStartedActivity().getLongExtra("chatId", 0);
		// Consumes the peer's pending data, so the later polls see only the rename and the
		// removal.
		peerPoll();
		GroupChatListActivity groups = Robolectric.buildActivity(GroupChatListActivity.class).setup().get();
		ListView list = (ListView) groups.findViewById(R.id.listView);
		int row = list.getHeaderViewsCount();
		assertTrue(text(list.getAdapter().getView(row, null, list)).contains("小明、阿强、老王"));
		// The adapter's item id is passed with the click, and the opened chat id must match the
		// group.
		list.performItemClick(null, row, list.getAdapter().getItemId(row));
		assertEquals(plid, shadowOf(app).getNextStartedActivity().getLongExtra("chatId", 0));

		EditChatActivity edit = Robolectric.buildActivity(EditChatActivity.class, new Intent(app, EditChatActivity.class).putExtra("chatId", plid)).setup().get();
		edit.findViewById(R.id.text_group_name).performClick();
		EditChatGroupNameActivity name = Robolectric.buildActivity(EditChatGroupNameActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		((EditText) name.findViewById(R.id.editText)).setText("创业小组");
		((TitleView) name.findViewById(R.id.TitleBar)).getRightText().performClick();
		// The name screen finishes once the rename has gone through.
		Replacement.idleUntil("the rename", name::isFinishing);
		assertEquals("创业小组", new ChatDao(app).getChatInfoById(plid).name);
		// The peer learns the new subject through pm_lists_update.
		assertEquals("创业小组", ((Map<?, ?>) ((List<?>) peerPoll().get("pm_lists_update")).get(0)).get("subject"));

		GridView grid = (GridView) edit.findViewById(R.id.user_grid_view);
		int count = grid.getAdapter().getCount();
		// The last tile is clicked before any member's delete button is pressed.
		grid.performItemClick(null, count - 1, count - 1);
		for (int i = 0; i < count; i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			// Each tile is built fresh from the adapter, and only the tile that shows the peer's
			// nickname gets its img_del clicked.
			if ("老王".contentEquals(((TextView) tile.findViewById(R.id.text_name)).getText())) {
				tile.findViewById(R.id.img_del).performClick();
			}
		}
		// The removal is visible locally once the stored usersId no longer contains the peer's id.
		Replacement.idleUntil("the member removed", () -> !new ChatDao(app).getChatInfoById(plid).usersId.contains("" + peer.id));
		assertEquals(2, server.chats().get(plid).members.size());
		// The peer receives the group's plid in pm_lists_del.
		assertEquals(plid, ((Number) ((List<?>) peerPoll().get("pm_lists_del")).get(0)).longValue());
	}

	@Test
	public void projectGroupShowsItsProjectTakesAFriendAndIsMuted() {
		Application app = RuntimeEnvironment.getApplication();
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("title", "校园跑腿");
		// Adding a project on the server creates its group, and the project id is kept to check
		// the card and the peer's chat.
		String projectId = (String) ProjectMethods.of(server).addProject(me, fields).get("project_id");
		// the picker's "select one group", its project groups (the new one brought by the app's poll), the group
		ActivityController<ChatUserListActivity> pick = Robolectric.buildActivity(ChatUserListActivity.class).setup();
		// At this point the project group is the only chat on the server.
		long group = server.chats().keySet().iterator().next();
		Replacement.idleUntil("the project group", () -> new ChatDao(app).getChatInfoById(group) != null);
		ListView contacts = (ListView) pick.get().findViewById(R.id.listView);
		// Row 0 of the picker holds the entry that selects a group.
		contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.text_select_group).performClick();
		GroupChatSelectActivity groups = Robolectric.buildActivity(GroupChatSelectActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ListView list = (ListView) groups.findViewById(R.id.listView);
		// The tab shown first has no rows here.
		assertEquals(0, Replacement.rows(list));
		((RadioGroup) groups.findViewById(R.id.title_change)).check(R.id.ProjectChatGroup);
		assertTrue(Replacement.text(list).contains("校园跑腿"));
		// Clicks position 1 of the list, using the adapter's item id for that position.
		list.performItemClick(null, 1, list.getAdapter().getItemId(1));
		ActivityController<ChatDetailActivity> screen = Robolectric.buildActivity(ChatDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		ChatDetailActivity chat = screen.get();
		long plid = chat.getIntent().getLongExtra("chatId", 0);
		View card = chat.findViewById(R.id.eventCard);
		Replacement.idleUntil("the project card", () -> card.getVisibility() == View.VISIBLE);
		// The card shows nothing but the project title.
		assertEquals("校园跑腿\n", Replacement.text(card));
		card.performClick();
		Intent project = shadowOf(app).getNextStartedActivity();
		assertEquals(ProjectPageActivity.class.getName(), project.getComponent().getClassName());
		assertEquals(projectId, project.getStringExtra("projectId"));

		// its settings: reminder off, then a friend added (the reminder stays off)
		((TitleView) chat.findViewById(R.id.TitleBar)).getRightImg().performClick();
		EditChatActivity edit = Robolectric.buildActivity(EditChatActivity.class, shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
		edit.findViewById(R.id.offPush).performClick();
		// pushOn 1 is the stored state of a chat whose reminder is off.
		Replacement.idleUntil("the reminder off", () -> new ChatDao(app).getChatInfoById(plid).pushOn == 1);
		assertTrue(ChatMethods.of(server).isMuted(me, server.chats().get(plid)));
		GridView grid = (GridView) edit.findViewById(R.id.user_grid_view);
		// The last tile of the member grid opens the friend selection.
		int add = grid.getAdapter().getCount() - 1;
		grid.performItemClick(null, add, add);
		ActivityController<GroupUserSelectActivity> select = Robolectric.buildActivity(GroupUserSelectActivity.class, shadowOf(edit).getNextStartedActivityForResult().intent).setup();
		tick(select.get(), 1);
		((TitleView) select.get().findViewById(R.id.TitleBar)).getRightText().performClick();
		Replacement.idleUntil("the friend added", select.get()::isFinishing);
		ChatInfo stored = new ChatDao(app).getChatInfoById(plid);
		// usersId holds the member ids joined by commas, with me first.
		assertEquals(me.id + "," + peer.id, stored.usersId);
		// Adding a member keeps the reminder off.
		assertEquals(1, stored.pushOn);
		Map<?, ?> data = peerPoll();
		// The peer's new chat carries the project id.
		assertEquals(projectId, ((Map<?, ?>) ((List<?>) data.get("pm_lists")).get(0)).get("project_id"));
		assertEquals("小明邀请老王加入了群聊", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) data.get("pm")).get(0)).get("pm_list")).get(0)).get("message"));
		screen.pause().stop().destroy();
	}

	@Test
	public void friendAddedToATwoPersonChatMakesAGroup() {
		friend(person(server, "阿强"));
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<ChatDetailActivity> screen = Robolectric.buildActivity(ChatDetailActivity.class, new Intent(app, ChatDetailActivity.class).putExtra("userId", peer.id)).setup();
		ChatDetailActivity chat = screen.get();
		// A message is sent first so the two-person chat exists on the server before its settings
		// open.
		send(chat, "拉个群吧");
		Replacement.idleUntil("the two-person chat", () -> text(chat).contains("已发送"));
		((TitleView) chat.findViewById(R.id.TitleBar)).getRightImg().performClick();
		Intent settings = shadowOf(chat).getNextStartedActivityForResult().intent;
		EditChatActivity edit = Robolectric.buildActivity(EditChatActivity.class, settings).setup().get();
		GridView grid = (GridView) edit.findViewById(R.id.user_grid_view);
		int add = grid.getAdapter().getCount() - 1;
		grid.performItemClick(null, add, add);
		Intent adding = shadowOf(edit).getNextStartedActivityForResult().intent;
		GroupUserSelectActivity select = Robolectric.buildActivity(GroupUserSelectActivity.class, adding).setup().get();
		tick(select, 1);
		((TitleView) select.findViewById(R.id.TitleBar)).getRightText().performClick();
		Replacement.idleUntil("the group made", select::isFinishing);
		// the new group goes back through the settings to the chat screen, which opens it
		shadowOf(edit).receiveResult(adding, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		// Going back from the settings sets the result that the chat screen receives next.
		edit.onBackPressed();
		shadowOf(chat).receiveResult(settings, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		long group = shadowOf(app).getNextStartedActivity().getLongExtra("chatId", 0);
		// The chat screen finishes after it opens the new group.
		assertTrue(chat.isFinishing());
		assertEquals(3, server.chats().get(group).members.size());
		// Here the peer's nickname comes before the added friend's, the reverse of the group made
		// by ticking.
		assertEquals("小明、老王、阿强", new ChatDao(app).getChatInfoById(group).name);
		screen.pause().stop().destroy();
	}

	/** Ticks the first n contacts of the picker. */
	private static void tick(Activity pick, int n) {
		ListView list = (ListView) pick.findViewById(R.id.listView);
		for (int i = 0, ticked = 0; ticked < n; i++) {
			// Rows whose item id is negative are skipped and not counted; only the first n rows
			// with an id of 0 or more are ticked.
			if (list.getAdapter().getItemId(i) >= 0) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				ticked++;
			}
		}
	}

	/** Taps confirm; a page that finishes is then destroyed, as the system does. */
	private static void confirm(ActivityController<ChatUserListActivity> pick) {
		((TitleView) pick.get().findViewById(R.id.TitleBar)).getRightText().performClick();
		// The picker is destroyed only when confirming finished it; otherwise it stays as it is
		// for the test.
		if (pick.get().isFinishing()) {
			pick.pause().stop().destroy();
		}
	}

	/** The app's own next poll (SyncThread's timer, every 2 s while one of its screens is resumed). */
	private void poll() {
		// Takes the current count of pm.listen calls and waits for one more, so the check that
		// follows comes after a later poll.
		long polls = calls("pm.listen");
		Replacement.idleUntil("a poll", () -> calls("pm.listen") > polls);
	}

	private long calls(String method) {
		// calls() lists the requests the replacement received, and this counts those whose method
		// field matches.
		return server.calls().stream().filter(call -> method.equals(call.get("method"))).count();
	}

	/** Home as SplashActivity opens it for a signed-in user. */
	private HomeActivity home() {
		Application app = RuntimeEnvironment.getApplication();
		// Splash is set up with the launcher intent, and running the looper for 1 s lets it start
		// Home.
		Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		// Home is then built from the intent that Splash recorded.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return Robolectric.buildActivity(HomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	/** Opens Home's chat tab and returns its list of chats. */
	private static ListView chatList(HomeActivity home) {
		home.findViewById(R.id.tab2).performClick();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		ViewGroup root = (ViewGroup) home.findViewById(R.id.cc_chat_root);
		// The chat list is the first child of the tab's root.
		return (ListView) root.getChildAt(0);
	}

	private static String rowText(ListView list) {
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		StringBuilder text = new StringBuilder();
		// Header and footer positions are skipped, so only chat rows give text; a null adapter
		// gives an empty string.
		for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			text.append(text(list.getAdapter().getView(i, null, list)));
		}
		return text.toString();
	}

	private static void send(ChatDetailActivity chat, String text) {
		((EditText) chat.findViewById(R.id.editText)).setText(text);
		chat.findViewById(R.id.img_add).performClick();
	}

	/** The peer's poll, confirmed as its app confirms it. */
	private Map<?, ?> peerPoll() {
		Map<?, ?> data = (Map<?, ?>) peerPost("pm.listen").get("data");
		// An empty md5 means there is nothing new; otherwise the md5 is confirmed so the next poll
		// does not hand out the same data again.
		if (!"".equals(data.get("md5"))) {
			peerPost("pm.listen_confirm", "md5", (String) data.get("md5"));
		}
		return data;
	}

	/** The peer sends a picture to the chat, as its app does (multipart, the file as img). */
	private void peerPicture(long plid) throws java.io.IOException {
		// Method, auth and plid travel in the query string, while the body carries the multipart
		// picture.
		HttpURLConnection http = (HttpURLConnection) new URL(server.url() + "method=pm.save_pm&auth=" + peerAuth + "&plid=" + plid).openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "multipart/form-data; boundary=picture");
		try (OutputStream out = http.getOutputStream()) {
			// The boundary opens a single part, a file field named img.
			out.write("--picture\r\nContent-Disposition: form-data; name=\"img\"; filename=\"a.png\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.write("\r\n--picture--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = http.getInputStream()) {
			// Only checks that the raw reply contains code 200, where post parses the reply into a
			// Map.
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"code\":200"));
		}
	}

	private Map<?, ?> peerPost(String method, String... params) {
		try {
			// IOException becomes an AssertionError, so lambdas and helpers can call this without
			// a throws clause.
			return post(method, params);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private Map<?, ?> post(String method, String... params) throws java.io.IOException {
		StringBuilder form = new StringBuilder("method=" + method + "&auth=" + peerAuth);
		for (int i = 0; i < params.length; i += 2) {
			// Params come as name and value pairs; values are URL-encoded as UTF-8 and names go in
			// as given.
			form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection http = (HttpURLConnection) new URL(server.url()).openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = http.getInputStream()) {
			// Gson reads the reply into a Map, so numbers become Doubles and code is compared with
			// 200.0.
			Map<?, ?> reply = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
			// The whole reply is the failure message, so a refusal shows what the server said.
			assertEquals(reply.toString(), 200.0, reply.get("code"));
			return reply;
		}
	}

	/** The text the chat's rows show. */
	private static String text(ChatDetailActivity chat) {
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		ListView list = (ListView) chat.findViewById(R.id.list_view);
		StringBuilder text = new StringBuilder();
		// Every adapter position counts here, unlike rowText, which leaves out headers and
		// footers.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			text.append(text(list.getAdapter().getView(i, null, list)));
		}
		return text.toString();
	}

	private static String text(View view) {
		StringBuilder text = new StringBuilder();
		// Only visible views contribute, and a hidden group hides all its children. Each TextView
		// adds its text plus a newline, which row checks such as a nickname followed by a newline
		// rely on. Unlike Replacement.text, a nested ListView is not expanded.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			text.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(text(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}
}
