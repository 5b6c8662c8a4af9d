package com.calnotia.core.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnotia.core.IMApplication;
import com.calnotia.core.R;
import com.calnotia.core.Replacement;
import com.calnotia.core.SyncThread;
import com.calnotia.core.db.dao.MessageDao;
import com.calnotia.core.utils.DBUtils;
import com.calnotia.server.ImServer;
import com.calnotia.server.User;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Chat between the signed-in user (the app) and peers (their posts sent straight to the replacement). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private ImServer server;
	private User me;
	private User peer;
	private String peerAuth;

	@Before
	public void signIn() {
		server = Replacement.start();
		me = person("小明");
		peer = person("老王");
		peerAuth = server.signIn(peer);
		IMApplication.saveAuthCode(server.signIn(me));
		IMApplication.saveUserId(me.id);
		IMApplication.saveUserNickName(me.nickname);
		IMApplication.saveLoginUser(new Gson().toJson(me.toMap()));
		IMApplication.saveLoginState(true);
		IMApplication.saveUserInfoState(true);
		IMApplication.saveUserInfoRegisterState(true);
		DBUtils.initDB();
		SyncThread.chatCountMap.clear();
	}

	@After
	public void stop() {
		SyncThread.getInstance().stopTimerSchedule();
		server.stop();
	}

	@Test
	public void textGoesToThePeerAndTheAnswerComesBackRead() {
		ChatDetailActivity chat = Robolectric.buildActivity(ChatDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class).putExtra("userId", peer.id)).setup().get();
		send(chat, "你好[微笑]");
		Replacement.idleUntil("the message sent", () -> text(chat).contains("你好"));
		Map<?, ?> data = peerPoll();
		List<?> chats = (List<?>) data.get("pm_lists");
		assertEquals(1, chats.size());
		Map<?, ?> pm = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ((List<?>) data.get("pm")).get(0)).get("pm_list")).get(0);
		assertEquals("你好[微笑]", pm.get("message"));
		long plid = ((Number) ((Map<?, ?>) chats.get(0)).get("plid")).longValue();
		// confirmed: the next poll has nothing new
		assertEquals("", peerPoll().get("md5"));

		peerPost("pm.save_pm", "plid", "" + plid, "content", "收到");
		SyncThread.getInstance().start();
		Replacement.idleUntil("the answer shown", () -> text(chat).contains("收到"));
		peerPost("pm.save_pm", "plid", "" + plid, "content", "再见");
		SyncThread.getInstance().start();
		Replacement.idleUntil("the second answer shown", () -> text(chat).contains("再见"));
		Replacement.idleUntil("the read receipt", () -> !((List<?>) peerPoll().get("pm_lists_push")).isEmpty());
	}

	private static void send(ChatDetailActivity chat, String text) {
		((EditText) chat.findViewById(R.id.editText)).setText(text);
		chat.findViewById(R.id.img_add).performClick();
	}

	private User person(String nickname) {
		User user = server.newUser();
		user.nickname = nickname;
		user.profile.put("profile_completion", 1);
		return user;
	}

	/** The peer's poll, confirmed as its app confirms it. */
	private Map<?, ?> peerPoll() {
		Map<?, ?> data = (Map<?, ?>) peerPost("pm.listen").get("data");
		if (!"".equals(data.get("md5"))) {
			peerPost("pm.listen_confirm", "md5", (String) data.get("md5"));
		}
		return data;
	}

	private Map<?, ?> peerPost(String method, String... params) {
		try {
			return post(method, params);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private Map<?, ?> post(String method, String... params) throws java.io.IOException {
		StringBuilder form = new StringBuilder("method=" + method + "&auth=" + peerAuth);
		for (int i = 0; i < params.length; i += 2) {
			form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection http = (HttpURLConnection) new URL(server.url()).openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = http.getInputStream()) {
			Map<?, ?> reply = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
			assertEquals(reply.toString(), 200.0, reply.get("code"));
			return reply;
		}
	}

	/** The text the chat's rows show. */
	private static String text(ChatDetailActivity chat) {
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		ListView list = (ListView) chat.findViewById(R.id.list_view);
		StringBuilder text = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			text.append(text(list.getAdapter().getView(i, null, list)));
		}
		return text.toString();
	}

	private static String text(View view) {
		StringBuilder text = new StringBuilder();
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
