/*
 * Builds a world on the server replacement first, then logs in through the real form and starts
 * LoginServer by hand with the intent the login queued. The test waits in two steps, the
 * preferences and then the chat table, because they fill separately. The assertions rest on the
 * setup made here: one friend, one chat with a non-friend member, and searches and needs made by
 * other accounts.
 */
package com.calnotia.core.activity.login;

import static com.calnotia.core.activity.login.PhoneLoginTest.logIn;
import static com.calnotia.core.activity.login.PhoneLoginTest.loginForm;
import static com.calnotia.core.activity.login.ProfileTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;

import com.calnotia.core.IMApplication;
import com.calnotia.core.Replacement;
import com.calnotia.core.db.dao.ChatDao;
import com.calnotia.core.db.dao.UserDao;
import com.calnotia.core.db.model.UserInfo;
import com.calnotia.server.Chat;
import com.calnotia.server.HomeMethods;
import com.calnotia.server.ImServer;
import com.calnotia.server.User;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/** LoginServer's work after login — friends and chats into the database, the top needs and hot words into the preferences. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {
	/**
	 * JUnit makes a new instance for each test, so every test gets its own started server, which
	 * tearDown stops.
	 */
	private final ImServer server = Replacement.start();

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void afterLogin() throws Exception {
		User me = user("13800000031", "Mei");
		User friend = user("13800000032", "Bob");
		User other = user("13800000033", "Carl");
		// Friendship goes both ways. Carl only shares the chat, so he is stored as a user but not
		// counted among the friends.
		me.friends.add(friend.id);
		friend.friends.add(me.id);
		Chat chat = server.newChat();
		chat.members.add(me.id);
		chat.members.add(other.id);
		// what other users searched for and published
		send("user.search", "keyword", "AI");
		send("user.search", "keyword", "医疗");
		send("user.search", "keyword", "AI");
		send("project.plist", "keyword", "教育");
		HomeMethods home = HomeMethods.of(server);
		home.addNeed(other, "有资本", "求项目", "投早期项目", "");
		home.addNeed(other, "有项目", "求资本", "找天使轮", "");
		home.addNeed(friend, "有项目", "求资本", "找A轮", "");

		Activity login = loginForm();
		logIn(login, "13800000031", "secret1");
		Replacement.idleUntil("the login", login::isFinishing);
		// started pops queued service intents until it meets LoginServer's. The service is then
		// created and given start id 1 with no flags.
		Robolectric.buildService(LoginServer.class, started(LoginServer.class)).create().startCommand(0, 1);
		Replacement.idleUntil("the hot words", () -> IMApplication.getUserHotTopKeyWord() != null
				&& IMApplication.getProjectHotTopKeyWord() != null && IMApplication.getFindNeedTopThree() != null);

		Context app = RuntimeEnvironment.getApplication();
		Replacement.idleUntil("the chats", () -> new ChatDao(app).getChatInfoById(chat.id) != null);
		// Members are stored as ids joined by commas, in the order they were added: me, then
		// other.
		assertEquals(me.id + "," + other.id, new ChatDao(app).getChatInfoById(chat.id).usersId);
		List<UserInfo> friends = new UserDao(app).getFriendsDescByFirstChar();
		assertEquals(1, friends.size());
		assertEquals("Bob", friends.get(0).nickName);
		assertNotNull(new UserDao(app).getUserInfoById(other.id));

		assertEquals("[\"AI\",\"医疗\"]", IMApplication.getUserHotTopKeyWord());
		assertEquals("[\"教育\"]", IMApplication.getProjectHotTopKeyWord());
		LoginServer.NeedTop top = new Gson().fromJson(IMApplication.getFindNeedTopThree(), LoginServer.NeedTop.class);
		// The pair added twice comes before the pair added once. The third pair is none of those
		// added here.
		assertEquals("有项目,求资本 有资本,求项目 有技能,求加入", pair(top, 0) + " " + pair(top, 1) + " " + pair(top, 2));
	}

	private static String pair(LoginServer.NeedTop top, int i) {
		String[] pair = top.topNeed.get(i).convert();
		return pair[0] + "," + pair[1];
	}

	private User user(String phone, String nickname) {
		User user = server.newUser();
		user.phone = phone;
		user.password = "secret1";
		user.nickname = nickname;
		return user;
	}

	/** A request from another client. */
	private void send(String method, String... params) throws Exception {
		// Params come as key, value pairs. Keys go in as they are, and values are URL-encoded as
		// UTF-8, so keyword 医疗 becomes percent-escaped bytes. An odd count would index past the
		// array.
		StringBuilder form = new StringBuilder("method=" + method);
		for (int i = 0; i < params.length; i += 2) {
			form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url()).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		// Reading the response is what sends the request and waits for the server.
		// HttpURLConnection throws here on an error status, so a refused call fails the test.
		connection.getInputStream().close();
	}
}
